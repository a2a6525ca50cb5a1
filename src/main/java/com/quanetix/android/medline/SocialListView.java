/*
 * Builds a list of installed apps that accept a plain-text ACTION_SEND, keeping only those whose
 * label matches one of the program patterns, and shares an article with the app the user picks. A
 * tap fetches the article text from the server on a background thread. A Handler created during
 * the click then fills the share intent on the click's thread. Mail and storage apps go on to a
 * format-choice dialog built from SocialFormatListView, while other apps are started directly. The
 * dialog passed to setDialog is dismissed once the text arrives.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ShareCompat;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.quanetix.android.R;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Customizes the List View that appears for social programs.
 *
 */
public class SocialListView extends ListView implements AdapterView.OnItemClickListener {
	private String pmid;
	private Context context;
	private Dialog dialog;
	/**
	 * Each entry is a regular expression passed to String.matches, which must match the whole
	 * label; "Google\\+" escapes the plus so that the label "Google+" matches literally.
	 */
	private String[] programs =  {"Gmail", "Google Mail", "Facebook", "Twitter", "Messaging", "Google\\+", "Dropbox", "Drive", "Translate", "Evernote - Create Note", "Add to Dropbox"};
	private Activity activate;
	private String key;
	private ArrayList<ResolveInfo> listItems;
	private MedlineCategory mc;

	/*
	 * Constructor
	 *
	 * @param context
	 */
	public SocialListView(Context context) {
		super(context);
		this.context = context;
	}

    /*
     * Constructor
     *
     * @param context
     * @param act activity used for sharing
     * @param pmid pmid of article
     * @param mc medline category
     */
	public SocialListView(Context context, Activity act, String pmid, MedlineCategory mc) {
		super(context);
		this.context = context;
		dialog = null;
		this.pmid = pmid;
		this.setBackgroundColor(0xFFFFFFFF);
		this.setCacheColorHint(0xFFFFFFFF);
		key = PropsLoader.getProperties(context).getCustomerKey();
		activate = act;
		final PackageManager pm = context.getPackageManager();
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		final List<ResolveInfo> launchables = pm.queryIntentActivities(share, 0);
		// Sorting by display label sets the order in which apps appear in the list.
		Collections.sort(launchables, new ResolveInfo.DisplayNameComparator(pm));
		Iterator<ResolveInfo> its = launchables.iterator();


		listItems = new ArrayList<ResolveInfo>();
		while (its.hasNext()) {
			ResolveInfo ri = its.next();
			boolean addThis = false;
			String title = (String) ri.loadLabel(pm);

			// A label is kept when any pattern matches it; a label matching several patterns is
			// still added only once.
			for (int i = 0; i < programs.length; i++) {
				if (title.matches(programs[i])) {
					addThis = true;
				}
			}
			if (addThis) {
				listItems.add(ri);
			}
		}
		setOnItemClickListener(this);
		ListAdapter la = new ResolvePackageInfoAdapter(context, this, listItems, pm);
		this.setAdapter(la);
		this.mc = mc;

	}

	/**
	 * Sets dialog.
	 */
	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * Upon click event, grabs the article string from the server and shares it with the chosen program.
	 * @param adapter
	 * @param v View
	 * @param which int
	 * @param l long
	 */
	public void onItemClick(AdapterView<?> adapter, View v, int which, long l) {
		final ResolveInfo ri = listItems.get(which);
		// Setting the chosen package makes startActivity go straight to that app instead of
		// showing a chooser.
		final Intent share = ShareCompat.IntentBuilder.from(activate)
				.setType("text/plain").getIntent()
				.setPackage(ri.activityInfo.packageName);
		// NEW_TASK is needed because the activity is started from the view's context, which need
		// not be an Activity.
		share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		final String title = (String) ri.loadLabel(getContext().getPackageManager());

		final Handler postThreadHandler = new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				String msgStr = (String) msg.obj;
				// hasMore marks apps that continue in the format dialog; for them this handler
				// never starts the share itself and skips the empty-reply check.
				boolean hasMore = false;
				if (title.equals("Gmail") || title.equals("Google Mail")) {
					share.setType("text/html");
					share.putExtra(Intent.EXTRA_SUBJECT, "Unbound MEDLINE article");
					share.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(msgStr));
					share.putExtra("email_body", msgStr);
					showDialog(share);
					hasMore = true;
				} else if (title.equals("Dropbox") || title.equals("Add to Dropbox") || title.equals("Drive")) {
					share.setType("text/html");
					showDialog(share);
					hasMore = true;
				} else {
					share.setType("text/plain");
					share.putExtra("sms_body", msgStr);
					share.putExtra(Intent.EXTRA_TEXT, msgStr);
				}
				if (dialog != null) {
					dialog.dismiss();
				}
				if (!hasMore) {
					// An empty reply is treated as a failed fetch and shown as a toast instead of
					// sharing.
					if (msgStr.equals("")) {
						Toast.makeText(activate.getBaseContext(), "ERROR: Unable to Contact Server", Toast.LENGTH_SHORT).show();
					} else {
						getContext().startActivity(share);
					}
				}
				return false;
			}
		});

		new Thread(new Runnable() {
			public void run() {
				String mode = "text";
				// Only the exact labels Gmail, Dropbox and Drive request html; every other label,
				// including Google Mail and Add to Dropbox, requests text.
				if (title.equals("Gmail") || title.equals("Dropbox") || title.equals("Drive")) {
					mode = "html";
				}
				// The lowercased label is sent as the type, so "Twitter" becomes type=twitter.
				String url = mc.getBaseUrl() + "/ecittext?ck=" + key + "&pmid=" + pmid + "&type=" + title.toLowerCase() + "&mode=" + mode;
				String msgStr = PalmHelper.readUrl(null, url);
				Message msg = new Message();
				msg.obj = msgStr;
				postThreadHandler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Shows a dialog for choosing the format to share.
	 *
	 * @param i Intent Intent specifying chosen method of sharing
	 */
	private void showDialog(Intent i) {

		AlertDialog.Builder ad = new AlertDialog.Builder(activate);
		// The intent already carries type text/html and, for mail apps, a subject and body;
		// SocialFormatListView attaches the downloaded file and starts the intent.
		SocialFormatListView socialView = new SocialFormatListView(context, pmid, i, mc);
		ad.setTitle(R.string.social_choose_format);
		ad.setView(socialView);
		AlertDialog alert = ad.create();
		socialView.setDialog(alert);
		alert.show();
	}
}
