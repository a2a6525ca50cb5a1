/*
 * Flips a card view about its vertical axis in two halves on a container. The seven-view
 * constructor builds the first half, from 0 to 90 degrees with growing depth. applyRotation sets
 * that half's timing and a listener, and when the half ends SwapViews hides view1, shows view2 and
 * starts a second FlashCardAnimation from 90 to 180 degrees. Each frame, applyTransformation
 * builds a Camera matrix from the angle and depth and centres it on the container. The Camera is
 * made in initialize, which the framework calls before the first frame.
 */
package com.quanetix.android.utility;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

public class FlashCardAnimation extends Animation {
	final float mFromDegrees;
	final float mToDegrees;
	final float mCenterX;
	final float mCenterY;
	float depthZ;
	boolean reverse;
	ViewGroup container;
	View view1, view2;
	boolean switched;
	final public static int ANIMATION_TYPE_NONE = -1;
	final public static int ANIMATION_TYPE_TURN_OVER_TO_ANSWER = 0;
	final public static int ANIMATION_TYPE_TURN_OVER_TO_QUESTION = 1;
	Camera mCamera;
	
	public FlashCardAnimation (float fromDegrees, float toDegrees, ViewGroup container, View view1, View view2, 
			View vLinesQuestion, View vLinesAnswer, View vStar, View vCheck) {
		mFromDegrees = fromDegrees;
		mToDegrees = toDegrees;
		// The pivot is read from the container's size when the animation is built, so the
		// container must already be laid out; at width 0 the turn pivots on the left edge.
		mCenterX = container.getWidth() / 2f;
		mCenterY = container.getHeight() / 2f;
		initViews(container, view1, view2, vLinesQuestion, vLinesAnswer, vStar, vCheck);
		reverse = false;
		// With reverse false, z = depthZ * (1 - t) runs from depthZ to 0: here -710 at the start,
		// -355 halfway and 0 at the end.
		depthZ = -710;
	}
	public FlashCardAnimation (ViewGroup container, View view1, View view2, 
			View vLinesQuestion, View vLinesAnswer, View vStar, View vCheck) {
		mFromDegrees = 0;
		mToDegrees = 90;
		mCenterX = container.getWidth() / 2f;
		mCenterY = container.getHeight() / 2f;
		initViews(container, view1, view2, vLinesQuestion, vLinesAnswer, vStar, vCheck);
		reverse = true;
		// With reverse true, z = 710 * t grows from 0 to 710 as the card reaches 90 degrees.
		depthZ = 710;
	}
		
	private void initViews (ViewGroup container, View view1, View view2, 
			View vLinesQuestion, View vLinesAnswer, View vStar, View vCheck) {
		this.container = container;
		this.view1 = view1;
		this.view2 = view2;
	}
	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		mCamera = new Camera();
		switched = false;
	}
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		final float fromDegrees = mFromDegrees;
		float degrees = fromDegrees + (mToDegrees - fromDegrees) * interpolatedTime;
		final float centerX = mCenterX;
		final float centerY = mCenterY;
		final Camera camera = mCamera;
		float z;
		final Matrix matrix = t.getMatrix();
		if (reverse) {
			z = (depthZ * interpolatedTime);
		}
		else {
			z = (depthZ * (1 - interpolatedTime));
		}
		Log.i("ub", reverse + ", z: " + z);
		camera.save();
		camera.translate(0, 0, z);
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();
		if ((!switched) && (degrees >= 90.0)) {
			// After restore, the 180-degree turn stays on the camera itself, so each later
			// save/restore starts from it. In the 90-to-180 half, where degrees starts at 90,
			// every later frame is drawn turned degrees + 180, for example 135 as 315. initialize
			// clears switched, so this happens once per run.
			camera.rotateY(180);
			switched = true;
		}
		// Moving the origin to the centre before the camera matrix and back after it makes the
		// turn and depth act about the container's middle, not its top-left corner.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
		
	public void applyRotation() {
		// This configures the animation but does not start it. SwapViews gives the second half the
		// same 200 ms decelerating timing.
		setDuration(200);
		setFillAfter(true);
		setInterpolator(new DecelerateInterpolator());
		setAnimationListener(new DisplayNextView());			
	}
	private final class DisplayNextView implements Animation.AnimationListener {
		public void onAnimationStart(Animation animation) { }
		public void onAnimationEnd(Animation animation) {
			// Posting defers the swap until after this end callback returns, so the new animation
			// is not started on the container from inside its own listener.
			container.post(new SwapViews());
		}
		public void onAnimationRepeat(Animation animation) { }
	}
	
	private final class SwapViews implements Runnable {
	    public void run() {
            view1.setVisibility(View.GONE);
            view2.setVisibility(View.VISIBLE);
            view2.requestFocus();
	    	// The second half has no listener, so the chain stops after it. The four nulls only
	    	// reach initViews, which keeps none of them.
	    	FlashCardAnimation rotation = new FlashCardAnimation(90, 180, container, view1, view2, null, null, null, null);
	    	rotation.setDuration(200);
	    	rotation.setFillAfter(true);
	    	rotation.setInterpolator(new DecelerateInterpolator());
	    	container.startAnimation(rotation);
	    }
	}
}
