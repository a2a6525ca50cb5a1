/*
 * Builds the favorites screen: a container holding either a "no favorites" message or a list
 * backed by SavedListModel, plus the edit-mode bar found in the parent layout. A plain click on a
 * row forwards the saved item to submitHandler. A long click shows the bar, switches the model to
 * multiple choice and toggles that row's check. The bar's delete and close buttons and the
 * selected-count text are driven from here. updateNumSelected reports to updateActionBarHandler
 * whether anything is checked. A sort dialog lets the user reorder the list by date added or by
 * title.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

public class FavoritesListViewWrapper {
	private RelativeLayout rl;
	private LinearLayout noFavsLL;
	private ListView lv;
	private SavedListModel favListModel;
	private RelativeLayout favsActionBarRL;
	private RelativeLayout parentRL;
	private Button deleteB;
	private TextView numSelectedTV;
	private String selectedStr;
	/**
	 * Receives an empty message whose what is 1 while at least one item is checked and 0
	 * otherwise, sent from updateNumSelected.
	 */
	private Handler updateActionBarHandler;
	/**
	 * Held as Activity but always set from the UBActivity constructor argument, so the cast in
	 * removeCheckedFavorites holds.
	 */
	private Activity activity;
	
	public FavoritesListViewWrapper(final UBActivity activity, RelativeLayout parentRL, final Handler submitHandler, Handler updateActionBarHandler) {
		this.updateActionBarHandler = updateActionBarHandler;
		LayoutInflater li = activity.getLayoutInflater(); 

		rl = new RelativeLayout(activity);
		this.activity = activity;

		// The empty-state layout goes in first and the list is added over it at full size;
		// updateFavsListVisibility keeps just one of the two visible.
		this.noFavsLL = (LinearLayout)li.inflate(R.layout.medl_no_favs_ll, null);
		rl.addView(noFavsLL, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		this.lv = (ListView)li.inflate(R.layout.transparent_lv, null);
		
		// The bar and its buttons are looked up in parentRL, not in rl, so parentRL must contain
		// favs_action_bar_rl, close_b, delete_b and num_selected_tv or later calls on them throw
		// NullPointerException.
		this.favsActionBarRL = (RelativeLayout)parentRL.findViewById(R.id.favs_action_bar_rl);
		this.parentRL = parentRL;

		favListModel = new SavedListModel(activity, true, this, submitHandler);
		lv.setAdapter(favListModel);
		lv.setDividerHeight(0);
		rl.addView(lv, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		Button b = (Button)parentRL.findViewById(R.id.close_b);
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideActionBar(activity);
			}
		});
		
		deleteB = (Button)parentRL.findViewById(R.id.delete_b);
		deleteB.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deleting first and then hiding the bar also returns the model to single choice
				// mode.
				favListModel.deleteCheckedItems(activity, true);
				hideActionBar(activity);
			}
		});
		
		selectedStr = activity.getString(R.string.selected);
		numSelectedTV = (TextView)parentRL.findViewById(R.id.num_selected_tv);
		
		favListModel.setSortFavsOCL(new OnClickListener() {
			// Position 0 is "date added" and 1 is "title"; getItem and onItemClick both send 1 to
			// title and every other position to date, so the two switches must change together.
			private static final int NUM_WAYS_TO_SORT = 2;

			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(activity, R.style.heading_dialog_style);
				LinearLayout rsLL = (LinearLayout)li.inflate(R.layout.list_dialog_ll, null);
				TextView headingTV = (TextView)rsLL.findViewById(R.id.heading_tv);
				headingTV.setText(activity.getString(R.string.sort_by));
				ListView lv = (ListView)rsLL.findViewById(R.id.lv);
				lv.setAdapter(new BaseAdapter() {
		            @Override
		            public View getView(int position, View convertView, ViewGroup parent) {
		                TextView tv;
		                if (convertView == null) {
		                    tv = (TextView)li.inflate(R.layout.medl_spinner_item, null);
		                } else {
		                    tv = (TextView)convertView;
		                }
		                tv.setText((String)getItem(position));
		                return tv;
		            }

		            @Override
					public long getItemId(int position) { return position; }

		            @Override
					public Object getItem(int pos) {
		            	String str = null;
		                switch (pos) {
		                    case 1 : str = activity.getString(R.string.title); break;
		                    default : str = activity.getString(R.string.date_added); break;
		                }
		                return new String(str);
		            }

		            @Override
					public int getCount() { return NUM_WAYS_TO_SORT; }
		        });		
				
				lv.setOnItemClickListener(new OnItemClickListener()  {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		            	switch (position) {
                        	case 1 : favListModel.sortByTitle(activity); break;
                        	default : favListModel.sortByDate(activity); break;
		            	}
       					dialog.dismiss();
					}									
				});			
				if (rsLL != null) {
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(rsLL);
					dialog.setCanceledOnTouchOutside(true);	
					 
					WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
					DisplayMetrics dm = UBActivity.getDisplayMetrics(activity);
					// At 320 dpi on a 720 px wide screen, width is min(672, 680) = 672 px and
					// height comes from calcDialogHeight.
					lp.height = calcDialogHeight(dm);
					lp.width = Math.min((int)(2.1 * dm.densityDpi), dm.widthPixels - 40);
				    lp.gravity = Gravity.CENTER;
				    lp.dimAmount=0.5f;
				    lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
					lp.dimAmount=0.7f;
				    dialog.getWindow().setAttributes(lp);					
				    
					dialog.show();
				}				
			}
			
			// Returns the smaller of 0.99 and 2.1 times the dpi, so at 160 dpi it picks (int)158.4
			// = 158 over 336; in practice the first value always wins.
			private int calcDialogHeight(DisplayMetrics dm) {
				int heightBasedOnNumItems = (int)(0.33 * 3 * dm.densityDpi);
				int defaultHeight = (int)(2.1 * dm.densityDpi);
				return Math.min(heightBasedOnNumItems, defaultHeight);
			}

		});
		
		favListModel.setOnClick(new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// The model puts the tapped row position in arg1; the item at that position is
				// sent on as the obj of a fresh Message before the row is marked as current.
				int position = msg.arg1;
				MedlineDBSavable s = (MedlineDBSavable)favListModel.getItem(position);
				Message m2 = new Message();
				m2.obj = s;
				submitHandler.sendMessage(m2);
				favListModel.setCurSelectedItem(position);
				return false;
			}
		}));
		
		favListModel.setOnLongClick(new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// Refreshes the options menu so it can follow the edit-mode state.
				activity.invalidateOptionsMenu();

				int position = msg.arg1;
				// Showing the bar first means the model is already in multiple choice mode when
				// the row's check is toggled.
				showActionBar(activity);
				favListModel.setItemChecked(position, !favListModel.isItemChecked(position));
				return false;
			}
		}));
		
		updateFavsListVisibility();
	}
	
	/**
	 * Does nothing unless the bar is GONE, so repeated long clicks don't restart the fade; the bar
	 * becomes visible at the start of the animation played on parentRL.
	 */
	private void showActionBar(UBActivity activity) {
		if (favsActionBarRL.getVisibility() == View.GONE) {
			Animation fadeInAnim = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
			fadeInAnim.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
					favsActionBarRL.setVisibility(View.VISIBLE);
				}				
			});
			favListModel.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			parentRL.startAnimation(fadeInAnim);								
		}
	}
	
	/**
	 * Mirrors showActionBar: the model drops back to single choice at once, but the bar stays
	 * VISIBLE until the fade-out on parentRL ends.
	 */
	private void hideActionBar(Context context) {
		if (favsActionBarRL.getVisibility() == View.VISIBLE) {
			Animation fadeOutAnim = AnimationUtils.loadAnimation(context, R.anim.fade_out);
			fadeOutAnim.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					favsActionBarRL.setVisibility(View.GONE);
				}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationStart(Animation animation) {}				
			});
			favListModel.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			parentRL.startAnimation(fadeOutAnim);
		}		
	}
		
	public RelativeLayout getView() {
		return rl;
	}
	
	public void notifyFavsListModelChanged(UBActivity activity) {
		favListModel.notifyFavsListModelChanged(activity);
		updateFavsListVisibility();
	}
	
	/**
	 * Returns true only when the bar was visible and a hide was started; it uses the bar's own
	 * context because no activity is passed in.
	 */
	public boolean exitEditMode() {
		boolean exited = false;
		if (favsActionBarRL.getVisibility() == View.VISIBLE) {
			hideActionBar(favsActionBarRL.getContext());
			exited = true;
		}		
		return exited;
	}
	
	/**
	 * Unlike the delete button, this leaves the edit bar and choice mode as they are.
	 */
	public void removeCheckedFavorites() {
		favListModel.deleteCheckedItems((UBActivity)activity, true);		
	}
	
	/**
	 * With 3 items checked the label reads "3" followed by the selected string and 1 is sent; at
	 * zero the label is left alone, edit mode is exited and 0 is sent.
	 */
	public void updateNumSelected() {
		int n = favListModel.getCheckedCount();
		if (n == 0) {
			exitEditMode();
		} else {
			numSelectedTV.setText(n + " " + selectedStr);
			deleteB.setEnabled(n > 0);				
		}
		updateActionBarHandler.sendEmptyMessage((n > 0) ? 1 : 0);
	}
	
	public int getNumSelected() {
		return favListModel.getCheckedCount();
	}
	
	/**
	 * Scrolls the list back to its first row.
	 */
	public void snapToTop() {
		lv.setSelection(0);
	}
	
	/**
	 * Runs at the end of the constructor and after each model change, so the empty-state message
	 * tracks whether any favorites remain.
	 */
	private void updateFavsListVisibility() {
		boolean hasFavs = favListModel.hasFavorites();
		if (hasFavs) {
			noFavsLL.setVisibility(View.GONE);
			lv.setVisibility(View.VISIBLE);					
		} else {
			noFavsLL.setVisibility(View.VISIBLE);
			lv.setVisibility(View.GONE);
		}
	}
}
