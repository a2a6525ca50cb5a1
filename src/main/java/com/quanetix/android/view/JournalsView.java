/*
 * Shows a category's journals in a frame, and tapping one sends its title and id to the caller's
 * handler. When a UAL resource exists for the category, its blob becomes a URL for a click
 * listener. That listener shows a sized dialog in tab mode or starts a WebActivity otherwise. In
 * tab mode the top bar is shown, with a sync button for single-channel setups. Sync finishes the
 * activity with result code 1 and a sync_start extra, the same result updateJournalsFromWeb sends.
 */
package com.quanetix.android.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.WebActivity;
import com.quanetix.android.category.JournalCategory;
import com.quanetix.android.model.JournalListModel;
import com.quanetix.android.record.Journal;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;

/**
 * Lists the journals of a journal category.
 */
public class JournalsView extends FrameLayout {

	
	public JournalsView(final UBActivity activity, final JournalCategory category, final Handler journalItemHandler,
			final OnClickListener searchOCL, final Handler goHomeHandler) {
		super(activity);
		final LayoutInflater li = activity.getLayoutInflater();
		final LinearLayout indexNodeLayout = (LinearLayout)li.inflate(R.layout.index_node_layout, null);
		ListView lv = (ListView)indexNodeLayout.findViewById(R.id.index_node_lv);
		final JournalListModel jlm = new JournalListModel(activity, category);
		lv.setAdapter(jlm);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if ( activity.getTabMode() ) {
					// Only tab mode records and redraws the current selection; both modes send the
					// message.
					jlm.setCurSelectedJournal(position);
					jlm.notifyDataSetInvalidated();
				}
				final Journal j = (Journal)jlm.getItem(position);
				final Message msg = new Message();
				// The handler gets the title in msg.obj and the journal id in msg.arg1.
				msg.obj = j.getTitle(activity);
				msg.arg1 = j.id;
				journalItemHandler.sendMessage(msg);
			}
		});
		
		RelativeLayout layout = (RelativeLayout)indexNodeLayout.findViewById(R.id.top_rl);
		RelativeLayout topForTabRL = (RelativeLayout)indexNodeLayout.findViewById(R.id.top_for_tab_rl);
		ResourceDB rDB = ResourceDB.getResourceDB(activity);
		// look up the UAL resource for this category
		ResourceRec ualRR = rDB.getResourceByExtra(activity, category.getName(), "UAL");

		if ( ualRR != null ) {
			// Every %id% in the blob is replaced by the customer key from PropsLoader; a blob
			// without %id% is used as is.
			final String ualUrl = ualRR.getBlobAsString().replace("%id%", PropsLoader.getProperties(activity).getCustomerKey());
			// the UAL click handler is built but not attached to any view
			new OnClickListener() {
				public void onClick(View v) {
					// A connection type of -1 counts as no connection, so the no-connection dialog
					// is shown instead of loading.
					if ( UBActivity.getConnectionType(activity) == -1 ) {
						UBActivity.getNoConnectionDialog(activity).show();
					}
					else {
						if ( activity.getTabMode() ) {
							Dialog d = new Dialog(activity);
							d.requestWindowFeature(Window.FEATURE_NO_TITLE);
							d.setContentView(new InAppWebView(activity, ualUrl).getView());
							d.setCanceledOnTouchOutside(true);
							d.setOnDismissListener(new DialogInterface.OnDismissListener() {
								public void onDismiss(DialogInterface dialog) {
									// Closing the dialog calls updateJournalsFromWeb, which
									// finishes the activity for a sync when a connection exists.
									updateJournalsFromWeb(activity);
								}
								
							});
							WindowManager.LayoutParams lp = d.getWindow().getAttributes();
							DisplayMetrics dm = UBActivity.getDisplayMetrics(activity);
							// The dialog is a square 70 px smaller than the shorter screen side:
							// an 800x1280 screen gives 730x730.
							int dialogSize = Math.min(dm.widthPixels, dm.heightPixels) - 70;
							lp.gravity = Gravity.CENTER;
							lp.width = dialogSize;
							lp.height = dialogSize;
							lp.dimAmount = 0.5f;
							// Dims the content behind the dialog by half and keeps the dialog from
							// going fullscreen.
							lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
							d.getWindow().setAttributes(lp);
							d.show();
						}
						else {
							Intent intent = new Intent();
							// The web activity gets the category and the URL, and is started with
							// request code 0.
							intent.putExtra(UBActivity.IntentExtraField.category.name(), category);
							intent.putExtra(UBActivity.IntentExtraField.url.name(), ualUrl);
							intent.setClass(activity, WebActivity.class);
							activity.startActivityForResult(intent, 0);
						}
					}
				}
			};
		}

		if ( activity.getTabMode() ) {
			final boolean isSingleChannel = UBActivity.isSingleChannel(activity);
			topForTabRL.setVisibility(View.VISIBLE);
			Button syncB = (Button)topForTabRL.findViewById(R.id.sync_tab_b);
			// The button shows only for single-channel setups, and it gets a listener only when
			// shown.
			syncB.setVisibility(isSingleChannel ? View.VISIBLE : View.GONE);
			if ( syncB.getVisibility() == View.VISIBLE ) {
				syncB.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent();
						// The extra uses the enum name as both key and value.
						i.putExtra(UBActivity.IntentExtraField.sync_start.name(), UBActivity.IntentExtraField.sync_start.name());
						activity.setResult(1, i);
						activity.finish();
					}
				});
			}
		}
		else {
			topForTabRL.setVisibility(View.GONE);
		}

		addView(indexNodeLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		updateCatIconAndTitle(activity);
	}
		
	public void updateCatIconAndTitle(UBActivity activity) {
	}
	
	/**
	 * Does nothing without a connection; otherwise it ends the activity with the same sync result
	 * the tab-mode sync button sends.
	 */
	public static void updateJournalsFromWeb(UBActivity activity) {
		if ( UBActivity.getConnectionType(activity) != -1 ) {
			Intent i = new Intent();
			i.putExtra(UBActivity.IntentExtraField.sync_start.name(), UBActivity.IntentExtraField.sync_start.name());
			activity.setResult(1, i);
			activity.finish();
		}
	}
}
