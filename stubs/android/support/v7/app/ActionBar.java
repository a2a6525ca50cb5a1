// Stand-in for appcompat-v7's ActionBar, which no registry here serves: MainActivity only builds its LayoutParams,
// which are the framework ActionBar's.
package android.support.v7.app;

public abstract class ActionBar {
	public static class LayoutParams extends android.app.ActionBar.LayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}
}
