package com.quanetix.android.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanetix.android.R;
import com.quanetix.android.SyncActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AboutView extends RelativeLayout {

	public AboutView(Context context) {
		super(context);
	}

	/**
	 * Kept as a field so updateHeight can change the same params object that was passed to
	 * addView.
	 */
	RelativeLayout.LayoutParams layoutParams;

	/**
	 * Counts logo taps from 0 to 4; the fifth tap opens the hidden panel and resets it to 0.
	 */
	int easterEggCount = 0;
	
	public AboutView(final UBActivity activity, Handler aboutRecClickHandler) {
		super(activity);
		// Inflated without a parent and then added to this view, so findViewById on this view
		// reaches the children of rootLayout.
		RelativeLayout rootLayout =  (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.about_view_rl, null);

		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, getPreferredHeight(activity));
		
		addView(rootLayout, layoutParams);
		
		TextView appNameTV = (TextView) findViewById(R.id.about_text_app_name);
		appNameTV.setText(
				activity.getString(R.string.app_name) 
				+ " " 
				+ activity.getString(R.string.build) 
				+ " " 
				+ UBActivity.getBuildString(activity)
		);
		
		TextView copyrightTV = (TextView) findViewById(R.id.about_text_copyright);
		copyrightTV.setText(
				"\u00a9" 
				+ " 2000-" 
				+ UBActivity.getCurrentYear() 
				+ " Example Vendor Co.  " 
				+ activity.getString(R.string.allrightsreserved) 
		);
		
		boolean isSyncActivity = activity instanceof SyncActivity;
		
		ArrayList<String> abtStrs = new ArrayList<String>();
		
		if (!isSyncActivity) {
			
			ArrayList<ResourceRec> abts = new ArrayList<ResourceRec>();
			// ABT resource extras and category snippets are merged into one list so they are
			// sorted together.
			ResourceDB.getResourceDB(activity).getResourcesByType(activity, "ABT", abts, false);
			for (ResourceRec abtRR : abts) {
				abtStrs.add(abtRR.getExtra());
			}
			
			CategoriesDB.getCategoriesDB(activity).collectAbts(activity, abtStrs);
	    	
	    	// sort by the text between the first '>' and the last '<'
	    	Collections.sort(abtStrs, new Comparator<String>() {
	    		 public int compare(String item1, String item2) { 
		    		// Each snippet must hold a '>' before its last '<', or substring throws; for
		    		// example a snippet of the form <a l="x">Zeta</a> sorts under Zeta.
		    		String itemString1 = item1.substring(item1.indexOf(">") + 1, item1.lastIndexOf("<"));
		    		String itemString2 = item2.substring(item2.indexOf(">") + 1, item2.lastIndexOf("<"));
		    		return itemString1.compareToIgnoreCase(itemString2);
	             } 
	        });

		}
    	
		String html = "";
		
		for (int i = 0; i < abtStrs.size(); i++) {
			html +=  
			"<font color=\"white\" size=\"4\">" 
					+ abtStrs.get(i)
			+ "</font><br>";
		}			
		
		WebView wv = (WebView) rootLayout.findViewById(R.id.about_text_abt_resource);
		// An empty list, as in a SyncActivity or when no snippets exist, hides the WebView
		// entirely.
		if (html.length() > 0) {
			wv.setVisibility(View.VISIBLE);
			
			// Every link tap is intercepted: the URL becomes a Record stamped with the current
			// time and is sent to the handler, and returning true keeps the WebView from
			// navigating itself.
			class AboutWvc extends WebViewClient{
	    		@Override
		    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Message msg = new Message();
					msg.obj = Record.createRecord(activity, url, null, null, System.currentTimeMillis());
					aboutRecClickHandler.sendMessage(msg);
	    			return true;
		    	}
	        };
	        
	        wv.setWebViewClient(new AboutWvc());
			
	        wv.setBackgroundColor(0);
			// Anchors written as <a l="12"> are rewritten to <a href="l:12"> so they render as
			// clickable links whose URL reaches shouldOverrideUrlLoading; background 0 makes the
			// WebView transparent.
			html = "<head>" + 
					"<meta http-equiv=\"Content-type\" content=\"text/html; charset=utf-8\"/>" +
					"<body link=\"white\">" +
					html.replace("<a l=\"", "<a href=\"l:") +
					"</body>"; 
			wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null); 
		} else {
			wv.setVisibility(View.GONE);
		}
		
		ImageView logoIV = (ImageView) findViewById(R.id.about_top_logo);
		logoIV.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (easterEggCount == 0) {
					easterEggCount++;
				} else if (easterEggCount == 1) {
					easterEggCount++;
				} else if (easterEggCount == 2) {
					easterEggCount++;
				} else if (easterEggCount == 3) {
					easterEggCount++;
				} else if (easterEggCount == 4) {
					
					easterEggCount = 0;
					
					final RelativeLayout eeRL = (RelativeLayout) findViewById(R.id.easter_egg_rl);
					eeRL.setVisibility(RelativeLayout.VISIBLE);
					
					PropsLoader props = PropsLoader.getProperties(activity);
					TextView customerKeyTV = (TextView) eeRL.findViewById(R.id.customer_key_tv);
					customerKeyTV.setText(
							"key: " 
							+ props.getCustomerKey()
					);

					// Sets the super-user property and asks the activity to rebuild its options
					// menu so that menu can reflect the new flag.
					props.setSuperUser("true", activity);
					activity.invalidateOptionsMenu();
					
					ListView resLV = (ListView) eeRL.findViewById(R.id.easter_egg_info_lv);
					resLV.setAdapter(ResourceDB.getResourceDB(activity).getResourcesListModel(activity));

					Button closeB = (Button) eeRL.findViewById(R.id.easter_egg_close_b);
					closeB.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							eeRL.setVisibility(RelativeLayout.GONE);
						}
					});
					
					Toast.makeText(activity, R.string.ub_super_user_activated, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		Button clearDataButton = (Button) rootLayout.findViewById(R.id.clear_data_b);
		clearDataButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Context context = v.getContext();
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(
						activity.getString(R.string.clear_all_data_msg_1) 
						+ " " 
						+ activity.getString(R.string.app_name) 
						+ " " 
						+ activity.getString(R.string.clear_all_data_msg_2)
				);
				builder.setPositiveButton(
					activity.getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Deletes both directories, returns result code 1 with a reset_app
							// extra, finishes, then starts the package's launch intent to relaunch
							// the app.
							UBActivity.deleteDir(new File(UBActivity.getDataDir(context)));
							UBActivity.deleteDir(new File(UBActivity.getAppDir(context)));
							Intent intent = new Intent();
							intent.putExtra(UBActivity.IntentExtraField.reset_app.name(), UBActivity.IntentExtraField.reset_app.name());
							activity.setResult(1, intent);
							activity.finish();
							intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
							activity.startActivity(intent);
						}
					}
				);
				builder.setNegativeButton(
					activity.getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}	
				);
				builder.create().show();			
			}
		});
	}	

	/**
	 * Changes the height of the params object already attached to this view rather than creating
	 * new params.
	 */
	public void updateHeight(UBActivity activity) {
		layoutParams.height = getPreferredHeight(activity);
		invalidate();
	}
	
	/**
	 * Example: outside tab mode with a 1920-pixel height gives 1820; tab landscape at 1200 gives
	 * max(300, 800) = 800; tab portrait at 1920 gives 960.
	 */
	private int getPreferredHeight(UBActivity activity) {
		
		DisplayMetrics dm = UBActivity.getDisplayMetrics(activity);
		
		int prefHt =
			(!activity.getTabMode()) ?
			dm.heightPixels - 100 
			: UBActivity.isLandscape(activity) ?
					Math.max(300, (int)(dm.heightPixels / 1.5F))
					: (int)(dm.heightPixels / 2);
		
		return prefHt;
		
	}
	
}
