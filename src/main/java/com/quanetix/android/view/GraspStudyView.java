/*
 * Runs a flashcard study screen that sizes a card and its wrong, turn and right buttons from the
 * display, asks a CardBox for each next card, shows the question in a WebView and rotates to the
 * answer on demand. The constructor builds the views through setNewRecordViewGroup, and setDeck
 * must run before any card is shown, since it creates the CardBox that updateCard uses.
 * loadCardData starts a background thread (run) that prepares the answer and notes in shared
 * fields. For link-type answers, updateCard blocks on this object's monitor until run sets
 * setAnswerHTML. Calling setNewRecordViewGroup again moves the card into a new layout and copies
 * visibility, text and listeners onto the new views. Double taps turn the card, and horizontal
 * flings press the wrong or right button.
 */
package com.quanetix.android.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.itemizedcontent.CardBox;
import com.quanetix.android.itemizedcontent.Deck;
import com.quanetix.android.itemizedcontent.FlashCard;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.sync.Statistics;
import com.quanetix.android.utility.FlashCardAnimation;

import java.util.HashMap;

/**
 * Acts as its own gesture listener, fed only by the question and answer WebViews' touch listeners,
 * and as the Runnable run on the background thread started by loadCardData.
 */
public class GraspStudyView implements GestureDetector.OnGestureListener, Runnable
{
	private RelativeLayout deckStudyViewRL = null;
	private RelativeLayout studyButtonsContainerRL = null;
	private RelativeLayout studyButtonsRL = null;
	private RelativeLayout fcContainerRL = null;
	private RelativeLayout fcRL = null;
	private LinearLayout doneStudyingLL = null;
	private ViewGroup viewGroup;
	private Deck deck = null;
	private FlashCard curFlashCard = null;
	private CardBox cardBox;
	/**
	 * questionHTML, answerHTML, answerRecTitle, answerCat, notes and setAnswerHTML are written by
	 * run on the background thread and read by updateCard. For link-type answers, setAnswerHTML
	 * tells the waiting updateCard that they are ready.
	 */
	private String questionHTML = "";
	private String answerHTML = "";
	private String answerRecTitle = "";
	private Category answerCat = null;
	private String notes = null;
	private boolean setAnswerHTML = false;
	/**
	 * A later layout may also lack this view, so every use checks for null.
	 */
	private TextView catTV = null;		//may be null depending on layout
	private RelativeLayout deckTitleRL = null;
	private TextView deckTV = null;
	private TextView deckProgressTV = null; 
	private ImageButton wrongIB = null;
	private ImageButton turnOverIB = null;
	private ImageButton rightIB = null;
	private Button resetB = null;
	/**
	 * Holds the answer URL with its section hash between the first data load and postLoadHandler,
	 * which reloads it once and sets it back to null.
	 */
	private String urlForLaterLoading = null;
	private UBActivity activity;
	public enum BundleKey	{ WEB_LINK, INTERNAL_WEB_LINK, MAILTO, PHONE, IMAGE_LINK_INFO, MEDIA_URL, SEARCH_LINK };
	/**
	 * Receives Record messages forwarded from the answer WebView's new_rec callback, and also
	 * serves directly as its navigation callback handler.
	 */
	private Handler navigationHandler;
	/**
	 * May be null. When set, it gets one message per new card, with the deck ID in arg1.
	 */
	private Handler progChangedHandler;
	
	private GraspCategory cat;

	/**
	 * Passed to Statistics.incrementCount by every updateCard call that does not return early.
	 */
	private static final int GRASP_STAT_CAT_CODE = 583;		//used for statistics tracking
	
	/////////////////////////////////////
	//FOR PORTRAIT METRICS
	private static final int CARD_HEIGHT_PERCENT_PORT = 60;
	/**
	 * Portrait sizes are percentages of the raw widthPixels and heightPixels. The top margin is a
	 * percent of the display height.
	 */
	private static final int CARD_WIDTH_PERCENT_PORT = 94;
	private static final int BUTTONS_LENGTH_PERCENT_PORT = 80;
	private static final int CARD_TOP_MARGIN_PERCENT = 7;
	/////////////////////////////////////
	
	////////////////////////////////////
	//FOR NON-TABLET LANDSCAPE METRICS
	private static final int CARD_HEIGHT_PERCENT_LAND = 70;
	/**
	 * Landscape phone sizes are percentages of the raw widthPixels and heightPixels. The left
	 * margin is a percent of the display width.
	 */
	private static final int CARD_WIDTH_PERCENT_LAND = 80;
	private static final int BUTTONS_LENGTH_PERCENT_LAND = 90;
	private static final int CARD_LEFT_MARGIN_PERCENT = 3;
	/////////////////////////////////////
	
	/////////////////////////////////////
	//FOR TABLET METRICS
	private static final int TABLET_CARD_HEIGHT_PERCENT = 55;
	/**
	 * Tablet card sizes are percentages of the display's longer and shorter sides. The two
	 * top-margin values, 65 and 10, are percentages of the card height, not of the display.
	 */
	private static final int TABLET_CARD_WIDTH_PERCENT = 45;
	private static final int TABLET_BUTTONS_WIDTH_PERCENT = 60;
	private static final int TABLET_CARD_TOP_MARGIN_PERCENT = 65;
	private static final int TABLET_CARD_TOP_MARGIN_PERCENT_LAND = 10;
	/////////////////////////////////////
	
	private GestureDetector gestureDetector;
	
    /**
     * Marks the card wrong: the card fades while sliding one card-width left, and a red gradient
     * flashes. When the slide ends, the next card is requested with gotItRight false. With no view
     * group or card layout, it skips the animation and requests the card at once.
     */
    private View.OnClickListener wrongOCL = new View.OnClickListener()
    {
    	public void onClick(View v)
    	{
    		if(viewGroup != null && fcRL != null)
    		{
    	    	AnimationSet set = new AnimationSet(true);
    			
    			Animation a = new AlphaAnimation(1.0f, 0.0f);
    			a.setDuration(300);
    			set.addAnimation(a);
    			
    			// X goes from 0 to -1 relative to the card's own width, so the card leaves to the
    			// left while Y stays fixed.
    			Animation tranAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -1,
    				TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
    			tranAnimation.setDuration(300);
    			set.addAnimation(tranAnimation);
    			
    			set.setAnimationListener(new Animation.AnimationListener()
    			{
    				public void onAnimationStart(Animation animation)	{	}
    				public void onAnimationRepeat(Animation animation)	{	}
    				public void onAnimationEnd(Animation animation)
    				{
    					updateCard(false, false, true);
    				}
    			});
    			
    			fcRL.startAnimation(set);
    			
    			// The gradient is visible only while its 300 ms fade runs, which is the same
    			// length as the card's slide.
    			final View redV = viewGroup.findViewById(R.id.grasp_wrong_gradient_v);
    			a = new AlphaAnimation(1.0f, 0.0f);
    			a.setDuration(300);
    			
    			a.setAnimationListener(new Animation.AnimationListener()
    			{
    				public void onAnimationStart(Animation animation)	
    				{
    					redV.setVisibility(View.VISIBLE);
    				}
    				public void onAnimationRepeat(Animation animation)	{	}
    				public void onAnimationEnd(Animation animation)
    				{
    					redV.setVisibility(View.GONE);
    				}
    			});
    			
    			redV.startAnimation(a);
    		}
    		else		//view rl is gone
    		{
    			updateCard(false, false, true);
    		}
    	}
    		
    };
    
    /**
     * Mirrors wrongOCL: the card slides one card-width right with a green flash, and the next card
     * is requested with gotItRight true.
     */
    private View.OnClickListener rightOCL = new View.OnClickListener()
    {
    	public void onClick(View v)
    	{
    		if(viewGroup != null && fcRL != null)
    		{
    	    	AnimationSet set = new AnimationSet(true);
    			
    			Animation a = new AlphaAnimation(1.0f, 0.0f);
    			a.setDuration(300);
    			set.addAnimation(a);
    			
    			Animation tranAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 1,
    				TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
    			tranAnimation.setDuration(300);
    			set.addAnimation(tranAnimation);
    			
    			set.setAnimationListener(new Animation.AnimationListener()
    			{
    				public void onAnimationStart(Animation animation)	{	}
    				public void onAnimationRepeat(Animation animation)	{	}
    				public void onAnimationEnd(Animation animation)
    				{
    		    		updateCard(false, true, true);
    				}
    			});
    			
    			fcRL.startAnimation(set);
    			
    			final View greenV = viewGroup.findViewById(R.id.grasp_right_gradient_v);
    			a = new AlphaAnimation(1.0f, 0.0f);
    			a.setDuration(300);
    			
    			a.setAnimationListener(new Animation.AnimationListener()
    			{
    				public void onAnimationStart(Animation animation)	
    				{
    					greenV.setVisibility(View.VISIBLE);
    				}
    				public void onAnimationRepeat(Animation animation)	{	}
    				public void onAnimationEnd(Animation animation)
    				{
    					greenV.setVisibility(View.GONE);
    				}
    			});
    			
    			greenV.startAnimation(a);
    		}
    		else		//view rl is gone
    		{
    			updateCard(false, true, true);
    		}
    	}
    };
    
    /**
     * Turns the current card to its answer without fetching a new card.
     */
    private final View.OnClickListener turnToAnswerOCL = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			updateCard(true, false, false);
		}
	};
	
	/**
	 * Rotates back to the question of the same card. newCard is false, so presentCard is not
	 * called.
	 */
	private final View.OnClickListener turnToQuestionOCL = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			updateCard(false, false, false);
		}
	};
	
	/**
	 * Tracks which turn action is active. updateCard swaps it on each turn, and a layout swap
	 * reattaches it so the new turn button keeps the card's current face.
	 */
	private View.OnClickListener currentTurnOverOCL = turnToAnswerOCL;
	
    /**
     * Needs deck and cardBox set, so it works only after setDeck has handled a deck with cards. It
     * resets that deck's card box, then presents a card as if after a wrong answer.
     */
    private final View.OnClickListener resetOCL = new View.OnClickListener()
    {
		public void onClick(View v) 
		{
			cardBox.resetCardbox(deck.getID());
			updateCard(false, false, true);
		}
    };
    
    
    
    /**
     * Constructor method 
     * @param aActivity
     * @param aGraspCategory
     */
	public GraspStudyView(UBActivity aActivity, GraspCategory aGraspCategory, ViewGroup aRecordViewGroup, 
		Handler aNavigationHandler, Handler aProgressChangedHandler)
	{
		activity = aActivity;
		cat = aGraspCategory;
		navigationHandler = aNavigationHandler;
		progChangedHandler = aProgressChangedHandler;
		gestureDetector = new GestureDetector(this);
		// Does the first layout, using the activity's layout configuration.
		setNewRecordViewGroup(aRecordViewGroup, RecordView.getLayoutConfig(activity));
	}

	/**
	 * On the first call (fcRL still null), it finds views in the group and inflates the buttons
	 * and card layouts. Later calls reuse fcRL, so the card's content stays, while a fresh buttons
	 * layout is inflated. Both paths then size the views and add them to the containers. Only
	 * later calls copy state from the old views to the new ones.
	 */
	public void setNewRecordViewGroup(ViewGroup newGroup, RecordView.LayoutConfig newConfig)
	{
		viewGroup = newGroup;
		
		boolean doSwap = false;
		int buttonsLayout;
		
		// Tablet mode takes priority over the layout config when choosing the buttons layout.
		if(activity.getTabMode())		{				buttonsLayout = R.layout.grasp_study_buttons_rl_tab; }
		else if(newConfig == RecordView.LayoutConfig.non_tablet_land)		{				buttonsLayout = R.layout.grasp_study_buttons_rl_land; }
		else	{				buttonsLayout = R.layout.grasp_study_buttons_rl; }
		
		if(fcRL == null)		//then doing the first layout
		{
			//get references to the views we'll need.
			deckStudyViewRL = (RelativeLayout)viewGroup.findViewById(R.id.deck_study_view_rl);
			// Inflated with no parent. Its layout params come from the addView call below.
			studyButtonsRL = (RelativeLayout)activity.getLayoutInflater().inflate(buttonsLayout, null);
			studyButtonsContainerRL = (RelativeLayout)viewGroup.findViewById(R.id.grasp_study_buttons_container_rl);
			fcContainerRL = (RelativeLayout)viewGroup.findViewById(R.id.flashcard_container_rl);
			fcRL = (RelativeLayout)activity.getLayoutInflater().inflate(R.layout.grasp_flashcard_rl, null);
			doneStudyingLL = (LinearLayout)viewGroup.findViewById(R.id.grasp_done_studying_ll);
			catTV = (TextView)viewGroup.findViewById(R.id.category_tv);
			deckTitleRL = (RelativeLayout)viewGroup.findViewById(R.id.deck_title_rl);
			deckTV = (TextView)viewGroup.findViewById(R.id.deck_title_tv);
			deckProgressTV = (TextView)viewGroup.findViewById(R.id.deck_progress_tv);
			// The wrong, right and reset listeners are bound here. turnOverIB gets its listener
			// only when updateCard runs.
			wrongIB = (ImageButton)studyButtonsRL.findViewById(R.id.grasp_got_it_wrong_b);
			wrongIB.setOnClickListener(wrongOCL);
			turnOverIB = (ImageButton)studyButtonsRL.findViewById(R.id.grasp_rotate_b);
			rightIB = (ImageButton)studyButtonsRL.findViewById(R.id.grasp_got_it_right_b);
			rightIB.setOnClickListener(rightOCL);
			resetB = (Button)doneStudyingLL.findViewById(R.id.reset_b);
			resetB.setOnClickListener(resetOCL);
		}
		else
		{
			//just clear the button and fc container rls 
			doSwap = true;

			// The old containers are emptied before the new ones are fetched, because a view that
			// still has a parent cannot be added elsewhere. This also frees fcRL for re-adding.
			studyButtonsContainerRL.removeAllViews();
			studyButtonsContainerRL = (RelativeLayout)viewGroup.findViewById(R.id.grasp_study_buttons_container_rl);
			fcContainerRL.removeAllViews();
			fcContainerRL = (RelativeLayout)viewGroup.findViewById(R.id.flashcard_container_rl);
			studyButtonsRL = (RelativeLayout)activity.getLayoutInflater().inflate(buttonsLayout, null);
		}
		
        // dispWidth is the longer side and dispHeight the shorter, whatever the orientation, and
        // only the tablet branch uses them.
        DisplayMetrics outMetrics = UBActivity.getDisplayMetrics(activity); 
        int dispWidth = Math.max(outMetrics.heightPixels, outMetrics.widthPixels);
        int dispHeight = Math.min(outMetrics.heightPixels, outMetrics.widthPixels);
        
        RelativeLayout.LayoutParams fcrllp; 
        RelativeLayout.LayoutParams buttonsrllp;
        int xMarginOffset;
        int cardWidth, cardHeight, buttonsWidth, buttonsHeight;
        
        if(activity.getTabMode())
        {
	        // Example: on a 1280x800 tablet, the card is 576x440, the buttons are 345 wide and the
	        // portrait top margin is 65*440/100=286. The buttons then sit at 726. In tablet_land
	        // the margin is 44 and the buttons sit at 484.
	        cardWidth = (dispWidth * TABLET_CARD_WIDTH_PERCENT) / 100;
	        cardHeight = (dispHeight * TABLET_CARD_HEIGHT_PERCENT) / 100;
	        buttonsWidth = ((cardWidth * TABLET_BUTTONS_WIDTH_PERCENT) / 100);

	        fcrllp = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
	        fcrllp.addRule(RelativeLayout.CENTER_HORIZONTAL);
	        fcrllp.topMargin = (newConfig == RecordView.LayoutConfig.tablet_land ? 10 : 65) * cardHeight / 100;
	
	        buttonsrllp = new RelativeLayout.LayoutParams(buttonsWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
	        buttonsrllp.addRule(RelativeLayout.CENTER_HORIZONTAL);
	        // Places the buttons directly after the card's far edge, that is, its margin plus its
	        // length.
	        xMarginOffset = fcrllp.topMargin + cardHeight;
	        buttonsrllp.topMargin = xMarginOffset;
        }
        else if(newConfig == RecordView.LayoutConfig.non_tablet_land)
        {
	        // Example at 800x480: the card is 640x336 with a left margin of 24, the buttons are
	        // 302 tall and start 664 from the left. Integer division truncates each value.
	        cardWidth = (outMetrics.widthPixels * CARD_WIDTH_PERCENT_LAND) / 100;
	        cardHeight = (outMetrics.heightPixels * CARD_HEIGHT_PERCENT_LAND) / 100;
	        buttonsHeight = ((cardHeight * BUTTONS_LENGTH_PERCENT_LAND) / 100);
	
	        fcrllp = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
	        fcrllp.leftMargin = ((outMetrics.widthPixels * CARD_LEFT_MARGIN_PERCENT) / 100);
	        fcrllp.addRule(RelativeLayout.CENTER_VERTICAL);
	
	        buttonsrllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, buttonsHeight);
	        buttonsrllp.addRule(RelativeLayout.CENTER_VERTICAL);
	        xMarginOffset = fcrllp.leftMargin + cardWidth;
	        buttonsrllp.leftMargin = xMarginOffset;
        }
        else		//Layout is for Portrait
        {
	        // Example at 480x800: the card is 451x480 with a top margin of 56, the buttons are 360
	        // wide and start 536 from the top.
	        cardWidth = (outMetrics.widthPixels * CARD_WIDTH_PERCENT_PORT) / 100;
	        cardHeight = (outMetrics.heightPixels * CARD_HEIGHT_PERCENT_PORT) / 100;
	        buttonsWidth = ((cardWidth * BUTTONS_LENGTH_PERCENT_PORT) / 100);
	
	        fcrllp = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
	        fcrllp.topMargin = (outMetrics.heightPixels * CARD_TOP_MARGIN_PERCENT) / 100;
	        fcrllp.addRule(RelativeLayout.CENTER_HORIZONTAL);
	
	        buttonsrllp = new RelativeLayout.LayoutParams(buttonsWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
	        buttonsrllp.addRule(RelativeLayout.CENTER_HORIZONTAL);
	        xMarginOffset = fcrllp.topMargin + cardHeight;
	        buttonsrllp.topMargin = xMarginOffset;
        }
        
        //add buttonsRL and fcRL with new params
        studyButtonsContainerRL.addView(studyButtonsRL, buttonsrllp);
        fcContainerRL.addView(fcRL, fcrllp);
        
        if(doSwap)
        {
        	// Each new view is looked up in the new group, given the old view's state, and then
        	// replaces the old reference in the field.
        	final RelativeLayout lcldeckStudyViewRL = (RelativeLayout)viewGroup.findViewById(R.id.deck_study_view_rl);
        	final RelativeLayout lclstudyButtonsContainerRL = (RelativeLayout)viewGroup.findViewById(R.id.grasp_study_buttons_container_rl);
        	final RelativeLayout lclfcContainerRL = (RelativeLayout)viewGroup.findViewById(R.id.flashcard_container_rl);
        	final LinearLayout lcldoneStudyingLL = (LinearLayout)viewGroup.findViewById(R.id.grasp_done_studying_ll);
        	final TextView lclcatTV = (TextView)viewGroup.findViewById(R.id.category_tv);
        	final RelativeLayout lcldeckTitleRL = (RelativeLayout)viewGroup.findViewById(R.id.deck_title_rl);
        	final TextView lcldeckTV = (TextView)viewGroup.findViewById(R.id.deck_title_tv);
        	final TextView lclprogTV = (TextView)viewGroup.findViewById(R.id.deck_progress_tv);
        	final ImageButton lclwrongIB = (ImageButton)viewGroup.findViewById(R.id.grasp_got_it_wrong_b);
        	final ImageButton lclturnOverIB = (ImageButton)viewGroup.findViewById(R.id.grasp_rotate_b);
        	final ImageButton lclrightIB = (ImageButton)viewGroup.findViewById(R.id.grasp_got_it_right_b);
        	final Button lclresetB = (Button)viewGroup.findViewById(R.id.reset_b);
        	
        	cloneLayout(lcldeckStudyViewRL, deckStudyViewRL); deckStudyViewRL = lcldeckStudyViewRL;
        	cloneLayout(lclstudyButtonsContainerRL, studyButtonsContainerRL); studyButtonsContainerRL = lclstudyButtonsContainerRL;
        	cloneLayout(lclfcContainerRL, fcContainerRL); fcContainerRL = lclfcContainerRL;
        	cloneLayout(lcldoneStudyingLL, doneStudyingLL); doneStudyingLL = lcldoneStudyingLL;
        	// The category text is copied only when both layouts have the view, but the field
        	// always takes the new value, which may be null.
        	if(lclcatTV != null && catTV != null)
        		cloneTextView(lclcatTV, catTV);
        	catTV = lclcatTV;
        	// The title container is swapped without copying its visibility.
        	deckTitleRL = lcldeckTitleRL;
        	cloneTextView(lcldeckTV, deckTV); deckTV = lcldeckTV;
        	cloneTextView(lclprogTV, deckProgressTV); deckProgressTV = lclprogTV;
        	cloneImageButton(lclwrongIB, wrongIB, wrongOCL); wrongIB = lclwrongIB;
        	// Uses currentTurnOverOCL so the new button turns the card in the right direction for
        	// the face now shown.
        	cloneImageButton(lclturnOverIB, turnOverIB, currentTurnOverOCL); turnOverIB = lclturnOverIB;
        	cloneImageButton(lclrightIB, rightIB, rightOCL); rightIB = lclrightIB;
        	cloneButton(lclresetB, resetB, resetOCL); resetB = lclresetB;
        }
	}
	
	/**
	 * Copies only the click listener. The new button keeps the visibility and enabled state it was
	 * inflated with.
	 */
	private void cloneButton(Button destB, Button srcB, android.view.View.OnClickListener ocl)
	{
		destB.setOnClickListener(ocl);
	}
	
	/**
	 * Copies visibility, enabled state and the given listener from the old button to the new one.
	 */
	private void cloneImageButton(ImageButton destB, ImageButton srcB, android.view.View.OnClickListener ocl)
	{
		destB.setVisibility(srcB.getVisibility());
		destB.setEnabled(srcB.isEnabled());
		destB.setOnClickListener(ocl);		
	}
	
	/**
	 * Copies only visibility.
	 */
	private void cloneLayout(ViewGroup destVG, ViewGroup srcVG)
	{
		destVG.setVisibility(srcVG.getVisibility());
	}
	
	/**
	 * Copies visibility and text. A TopTitleView receives the text through setTitle.
	 */
	private void cloneTextView(TextView destTV, TextView srcTV)
	{
		destTV.setVisibility(srcTV.getVisibility());
		if(destTV instanceof TopTitleView)
			((TopTitleView)destTV).setTitle((String)srcTV.getText());
		else
			destTV.setText(srcTV.getText());
	}
	
	/**
	 * Shows the header before checking the deck. A null deck only hides the header, and a deck
	 * with no cards shows a notice without creating a CardBox. Otherwise it makes a new CardBox
	 * for the category and presents the first card.
	 */
	public void setDeck(Deck newD)
	{
		deck = newD;
		
		setUpRecordHeader();
		
		if(deck != null)
		{
			//show flashcard review, updating card automatically
			if(deck.getNumFlashCards() == 0)
			{
				AlertDialog.Builder b = new AlertDialog.Builder(activity);
				b.setTitle(R.string.notice);
				b.setMessage(R.string.no_cards_message);
				b.setNeutralButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
					}
				});
				AlertDialog alert = b.create();
				alert.show();
			}
			else		//normal route
			{
				cardBox = new CardBox(activity, cat);
				deckStudyViewRL.setVisibility(View.VISIBLE);
				updateCard(false, false, true);
			}
		}
	}
	
	/**
	 * Presents the next card without marking the current one right, since gotItRight is false.
	 */
	public void showNewCard()
	{
		updateCard(false, false, true);
	}
	
	/**
	 * Has three modes. With showAnswer true, it turns the card to its answer and ignores the other
	 * flags. With newCard true, it fetches and shows the next card. With both false, it rotates
	 * back to the question. Each call that does not return early adds one to the statistics count.
	 */
	private void updateCard(boolean showAnswer, boolean gotItRight, boolean newCard)
	{
		if(showAnswer)		//then we are not asking for a new card but rather we are turning this card
		{
			// With no card yet, there is nothing to turn, and no statistics are counted.
			if(curFlashCard == null)	
			{
				return;
			}
			
			// From now on, the turn button and a double tap both go back to the question.
			currentTurnOverOCL = turnToQuestionOCL;
			turnOverIB.setOnClickListener(currentTurnOverOCL);
			
			gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener()
			{
				public boolean onDoubleTap(MotionEvent e) 
				{
					updateCard(false, false, false);
					return false;
				}
				public boolean onDoubleTapEvent(MotionEvent e) { return false;	}
				public boolean onSingleTapConfirmed(MotionEvent e) { return false; }
			});
			
			final WebView answerWV = (WebView)fcRL.findViewById(R.id.flash_card_answer_web_view);

			// The detector sees every touch on the answer page. Returning false still lets the
			// WebView handle the touch itself.
			answerWV.setOnTouchListener(new View.OnTouchListener()
			{
				public boolean onTouch(View v, MotionEvent event) 
				{
					gestureDetector.onTouchEvent(event);
					return false;
				}
			});
			answerWV.setBackgroundColor(Color.argb(0, 0, 0, 0));

			// Blocks the calling thread until run has finished preparing the answer. wait releases
			// the monitor so run can take it, and if run has already finished, the flag is true
			// and there is no wait.
			if(curFlashCard.getAnswerType().equals("application/ub-link"))
			{
	        	//need to wait for html processing to complete
	    		synchronized(this)
				{
	    			try
	    			{
						while(!setAnswerHTML)
							wait();
						
						RelativeLayout recHeaderRL = (RelativeLayout)fcRL.findViewById(R.id.record_title_rl);
						// answerCat stays null when record processing failed, so the record header
						// is hidden and the default error HTML is shown.
						if(answerCat != null)
						{
							recHeaderRL.setVisibility(View.VISIBLE);
							TopTitleView tv = (TopTitleView)recHeaderRL.findViewById(R.id.record_title_tv);
							tv.setTitle(answerRecTitle);
							
							ImageView iv = (ImageView)recHeaderRL.findViewById(R.id.flashcard_category_iv);
							CatImageCache.getCatImageCache().getCatIcon(activity, answerCat, iv, false);
						}
						else	
							recHeaderRL.setVisibility(View.GONE);
						
						String url = curFlashCard.getAnswer();
						// The URL with its section hash is the base for this load and is kept for
						// postLoadHandler to load again after the data renders.
						urlForLaterLoading = RecordUrl.appendSectionHash(url, answerHTML, -1);
						answerWV.loadDataWithBaseURL(urlForLaterLoading, answerHTML, "text/html", "utf-8", "");
	    			}
	    			catch(Exception e)
	    			{
	    				Log.e("ub", e.toString());
	    			}
	    		}
			}
			else		//to display a bmp or html, just grab contents of curFlashCard and plug it in
				answerWV.loadDataWithBaseURL("ap:answer" + curFlashCard.getAnswerId(), curFlashCard.getAnswer(), "text/html", "utf-8", "");
			
			FrameLayout notesFL = (FrameLayout)fcRL.findViewById(R.id.flash_card_notes_layout);
			// The notes overlay appears only when run found notes on the card.
			notesFL.setVisibility(notes == null ? View.GONE : View.VISIBLE);
			
			if(notes != null)
			{
				WebView notesWV = (WebView)fcRL.findViewById(R.id.flash_card_notes_web_view);
				notesWV.loadDataWithBaseURL("app:notes", notes, "text/html", "utf-8", "");
				notesWV.setBackgroundColor(0);
			}
			
			HashMap<RecordViewClient.CallbackType, Handler> handlers = new HashMap<RecordViewClient.CallbackType, Handler>();
			
			// Forwards the record from this callback to navigationHandler in a new Message instead
			// of resending the one being handled.
			handlers.put(RecordViewClient.CallbackType.new_rec, new Handler(new Handler.Callback()
			{
				public boolean handleMessage(Message msg)
				{
					Record r = (Record)msg.obj;
					Message newMsg = new Message();
					newMsg.obj = r;
					navigationHandler.sendMessage(newMsg);
					return false;
				}
			}));
			
			handlers.put(RecordViewClient.CallbackType.navigation, navigationHandler);
			
			// For link answers, it rotates to the answer and then loads the hashed URL. It clears
			// urlForLaterLoading so the load-finished callback from that second load, 400 ms
			// later, does nothing.
			final Handler postLoadHandler = new Handler(new Handler.Callback()
			{
				public boolean handleMessage(Message msg)
				{
					if(urlForLaterLoading != null)
					{
			        	RelativeLayout answerRL = (RelativeLayout)fcRL.findViewById(R.id.flash_card_answer_layout);
			        	RelativeLayout questionRL = (RelativeLayout)fcRL.findViewById(R.id.flash_card_question_layout);

			        	applyRotation(questionRL, answerRL);

			        	//now load the url with the section hash
	        			final WebView answerWV = (WebView)fcRL.findViewById(R.id.flash_card_answer_web_view);
	        			answerWV.loadUrl(urlForLaterLoading);
	        			urlForLaterLoading = null;
					}
					return false;
				}
			});

			// Link answers rotate after a 400 ms delay, through postLoadHandler. Other types
			// rotate as soon as their data finishes loading.
			handlers.put(RecordViewClient.CallbackType.loading_finished, new Handler(new Handler.Callback()
			{
				public boolean handleMessage(Message msg)
				{
					// Reads curFlashCard when the callback fires, not when it was created.
					if(curFlashCard.getAnswerType().equals("application/ub-link"))
						postLoadHandler.sendMessageDelayed(new Message(), 400);
					else
					{
						RelativeLayout answerRL = (RelativeLayout)fcRL.findViewById(R.id.flash_card_answer_layout);
			        	RelativeLayout questionRL = (RelativeLayout)fcRL.findViewById(R.id.flash_card_question_layout);
			        	
			        	applyRotation(questionRL, answerRL);
					}
					return false;
				}
			}));
		    
			answerWV.setWebViewClient(new RecordViewClient(activity, handlers));
		}
		else	//we are asking for a new card
		{	
			// A new card or a return to the question makes the next turn and double tap show the
			// answer.
			currentTurnOverOCL = turnToAnswerOCL;
			turnOverIB.setOnClickListener(currentTurnOverOCL);
			gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener()
			{
				public boolean onDoubleTap(MotionEvent e) 
				{
					updateCard(true, false, false);
					return false;
				}
				public boolean onDoubleTapEvent(MotionEvent e) { return false;	}
				public boolean onSingleTapConfirmed(MotionEvent e) { return false; }
			});
			
			
			if(newCard)
			{
				//get and set new card
				int flashcardID;
				// Before the first card there is no previous card, so ID 0 is passed as the card
				// just studied.
				if(curFlashCard == null)
					flashcardID = 0;
				else
					flashcardID = curFlashCard.getId();
				// When presentCard returns null, the call ends here, with no progress update and
				// no statistics.
				curFlashCard = cardBox.presentCard(deck, flashcardID, gotItRight);		//gotItRight indicates whether this is a new card for a wrong/turn/right
				
				if(curFlashCard == null)
				{
					return;
				}
				//set deck progress
				SQLiteDatabase cdb = CardBox.getDB(activity);
				try
				{
					deckProgressTV.setText("(" + cardBox.getProgress(cdb, deck.getID(), "###.#") + "%)");
				}
				finally
				{
					cdb.close();
				}
				
				if(progChangedHandler != null)		//tell the handler that the progress changed
				{
					Message progMsg = new Message();
					int dId = deck.getID();			//deck id goes in msg.arg1
					progMsg.arg1 = dId;
					progChangedHandler.sendMessage(progMsg);
				}
				
				// On the last card, the done view with its reset button replaces the study view.
				// No card data is loaded and no statistics are counted.
				if(curFlashCard.isLastCard())		//then we're done studying, show congrats message
				{
					deckStudyViewRL.setVisibility(View.GONE);
					doneStudyingLL.setVisibility(View.VISIBLE);
					return;		//nothing more to do
				}
				else
				{
					deckStudyViewRL.setVisibility(View.VISIBLE);
					doneStudyingLL.setVisibility(View.GONE);
				}
				
				// Must run before the question loads, since it rewrites the question HTML in place
				// and starts the answer thread.
				loadCardData();		//which starts the background thread that prepares the answer
				
				final WebView questionWV = (WebView)fcRL.findViewById(R.id.flash_card_question_web_view);
				// Link-type questions show the questionHTML field. Other types show the question
				// just formatted by loadCardData.
				questionWV.loadDataWithBaseURL("ap:question", curFlashCard.getQuestionType().equals("application/ub-link") ? questionHTML : curFlashCard.getQuestion(), "text/html", "utf-8", "");
				questionWV.setOnTouchListener(new View.OnTouchListener()
				{
					public boolean onTouch(View v, MotionEvent event) 
					{
						gestureDetector.onTouchEvent(event);
						return false;
					}
				});
				questionWV.setBackgroundColor(Color.argb(0, 0, 0, 0));
				
				//animate new card on screen
				AnimationSet set = new AnimationSet(true);
				
				Animation a = new AlphaAnimation(0.0f, 1.0f);
				a.setDuration(300);
				set.addAnimation(a);
				
				// Y goes from one card height below to 0, so the new card rises into place as it
				// fades in.
				Animation tranAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 1, TranslateAnimation.RELATIVE_TO_SELF, 0);
				tranAnimation.setDuration(300);
				set.addAnimation(tranAnimation);
				
				fcRL.startAnimation(set);
			}
			
        	RelativeLayout questionRL = (RelativeLayout)fcRL.findViewById(R.id.flash_card_question_layout);
        	RelativeLayout answerRL = (RelativeLayout)fcRL.findViewById(R.id.flash_card_answer_layout);

        	// A new card just shows its question face. Going back from the answer rotates instead.
        	if(newCard)		//just set views, no need to rotate
        	{
        		answerRL.setVisibility(View.GONE);
        		questionRL.setVisibility(View.VISIBLE);
        		questionRL.requestFocus();
        	}
        	else		//rotate back to the question
        	{
        		applyRotation(answerRL, questionRL);
        	}
		}
		
		Statistics stats = new Statistics();
		stats.incrementCount(deckStudyViewRL.getContext(), GRASP_STAT_CAT_CODE);
	}
	
	/**
	 * Rewrites the card's stored question in place by type. JPEG content is wrapped in html, plain
	 * text and HTML without a leading <html> go into a centered table, and full HTML gets that
	 * table inserted inside its body. Other types stay unchanged. Link questions are skipped.
	 * updateCard calls this once per new card.
	 */
	public void loadCardData()
	{
		String questionDataType = curFlashCard.getQuestionType();
		
		if(!questionDataType.equals("application/ub-link"))		//format question text based on type
		{
			if(questionDataType.equals("image/jpeg"))
				curFlashCard.setQuestion("<html>" + curFlashCard.getQuestion() + "</html>");
			else if(questionDataType.equals("text/html"))
			{
				if(!curFlashCard.getQuestion().startsWith("<html>"))
					curFlashCard.setQuestion("<html><table height=\"100%\" width=\"100%\"><tr><td align=\"center\"><font style=\"font-family:san-serif;\" size=4>" + curFlashCard.getQuestion() + "</td></tr></table></html>");
				else		//centers text vertically too
				{
					String question = curFlashCard.getQuestion();
					question = question.replace("<body>", "<body><table height=\"100%\" width=\"100%\"><tr><td align=\"center\"><font style=\"font-family:san-serif;\" size=4>");
					question = question.replace("</body>", "</font></td></tr></table></body>");
					curFlashCard.setQuestion(question);
				}
			}
			else if(questionDataType.equals("text/plain"))
				curFlashCard.setQuestion("<html><table height=\"100%\" width=\"100%\"><tr><td align=\"center\"><font style=\"font-family:san-serif;\" size=4>" + curFlashCard.getQuestion() + "</td></tr></table></html>");
		}
		
		//prepare the answer html on a background thread
		setAnswerHTML = false;
		
		// Clears the ready flag before the thread starts, so a turn made now waits for this card's
		// answer and not the previous one.
		Thread t = new Thread(this);
		t.start();
	}
	
	/**
	 * Defaults are set first, so a failed record load still leaves error HTML, no category and an
	 * empty title. notes must be set before addBottomSpace runs, because it uses notes. Link
	 * answers are processed while this object's monitor is held. Other types rewrite the card's
	 * answer in place, and unrecognised types are left as they are.
	 */
	public void run()
	{
		answerHTML = "<html><table height=\"100%\" width=\"100%\"><tr><td align=\"center\"><h3>Error processing HTML</h3></td></tr></table></html>";
		answerCat = null;
		answerRecTitle = "";
		notes = curFlashCard.getNotes();
		if(notes != null)
			notes = "<html>" + notes + "</html>";
		
		String dataType = curFlashCard.getAnswerType();
		if(dataType.equals("application/ub-link"))
		{
    		// Holding the monitor here makes an updateCard turn block at its synchronized entry
    		// until processing is done, if it arrives while this block runs.
    		synchronized(this)		//so that updateCard waits for the html processing to complete
			{
				try
				{
					//create record to process
					Record r = Record.createRecord(activity, curFlashCard.getAnswer(), null, null);
					
					if(r instanceof IndexRecord)
						((IndexRecord)r).processHTMLForSection(activity, null);
					else
						r.processHTML(activity);
	    			
					answerCat = r.getCategory(activity);
					answerRecTitle = r.getTitle(activity);
		    		answerHTML = addBottomSpace(r.getHTML());
				}
				catch(Exception e)
				{
					Log.e("ub", e.toString());
				}
				finally
				{
		    		// Sets the flag and notifies in finally so the waiting updateCard wakes even
		    		// when record processing throws.
		    		setAnswerHTML = true;
		    		notify();
				}
			}
		}
		else
		{
			if(dataType.equals("image/jpeg"))
				curFlashCard.setAnswer(addBottomSpace("<html>" + curFlashCard.getAnswer() + "</html>"));
			else if(dataType.equals("text/html"))
				curFlashCard.setAnswer(addBottomSpace("<html>" + curFlashCard.getAnswer() + "</html>"));
			else if(dataType.equals("text/plain"))
				curFlashCard.setAnswer(addBottomSpace("<html><table height=\"100%\" width=\"100%\"><tr><td align=\"center\"><font style=\"font-family:sans-serif;\" size=4>" + curFlashCard.getAnswer() + "</td></tr></table></html>"));
		}
	}
	
	/**
	 * Callers pass the face being left first and the face being revealed second, for example the
	 * question then the answer when turning to the answer.
	 */
	private void applyRotation(RelativeLayout questionLL, RelativeLayout answerLL)
	{
    	FlashCardAnimation rotation = new FlashCardAnimation(fcRL, questionLL, answerLL, null, null, null, null);
		rotation.applyRotation();
		fcRL.startAnimation(rotation);
	}

	/**
	 * With a deck, it shows the category name when that view exists, the deck name and the deck's
	 * stored progress in parentheses. Without a deck, it hides the category and title.
	 */
	private void setUpRecordHeader()
	{
		if(deck != null)
		{
			if(catTV != null)
			{
				catTV.setVisibility(View.VISIBLE);
				catTV.setText(cat.getName());
			}
			String title = deck.getName();
			deckTitleRL.setVisibility(View.VISIBLE);
			if(deckTV instanceof TopTitleView)
				((TopTitleView)deckTV).setTitle(title);
			else
				deckTV.setText(title);
			deckProgressTV.setText("(" + deck.getProgress() + "%)");
		}
		else
		{
			if(catTV != null)
				catTV.setVisibility(View.GONE);
			deckTitleRL.setVisibility(View.GONE);
		}
	}

	/**
	 * Checks if notes are showing and if so,
	 * adds several <br> to the bottom of the content so that nothing is behind the notes.
	 * @param html processed html to be added with extra set of new lines
	 * @return the html with the extra space added
	 */
	private String addBottomSpace(String html) 
	{
		// Five <br> go before the last </body>, or, failing that, before the last </html>. For
		// example, "<html>A</html>" becomes "<html>A<br><br><br><br><br></html>". HTML with
		// neither tag comes back unchanged.
		if(notes != null)
		{
			int endLoc = html.lastIndexOf("</body>");
			if(endLoc != -1)
			{
				html = html.substring(0, endLoc) + "<br><br><br><br><br>" + html.substring(endLoc);
			}
			else
			{
				endLoc = html.lastIndexOf("</html>");
				if(endLoc != -1)
					html = html.substring(0, endLoc) + "<br><br><br><br><br>" + html.substring(endLoc);
			}
		}
		
		return html;
	}


	public GraspCategory getCategory()
	{
		return cat;
	}
	
	public int getDeckId()
	{
		// Throws NullPointerException if no deck has been set.
		return deck.getID();
	}

	public void requestFocus() {
		viewGroup.requestFocus();
		
	}

	/**
	 * onDown and the other unused gesture callbacks do nothing and return false, leaving the event
	 * unconsumed.
	 */
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * Needs more than 200 px of horizontal travel and a horizontal speed above 1000 px/s. A left
	 * fling presses the wrong button and a right fling presses the right button, so both go
	 * through the same animation path as a tap. For example, moving from x=500 to x=250 at -1500
	 * px/s counts as wrong.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, 
			float velocityY) {
		if(Math.abs(e1.getX()-e2.getX())>200){
			if (velocityX < -1000){
				ImageButton ib = (ImageButton) viewGroup.findViewById(R.id.grasp_got_it_wrong_b);
				ib.performClick();
			}else if(velocityX >1000){
				ImageButton ib = (ImageButton) viewGroup.findViewById(R.id.grasp_got_it_right_b);
				ib.performClick();
			}
		}
		return false;
	}

	public void onLongPress(MotionEvent e) {
		
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, 
			float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
		
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
}
