/*
 * Shows the progress of a sync run and drives the sync web page. bindToSyncService hands
 * SyncService a Messenger whose handler updates the phase count, current phase, progress and phase
 * text fields, and uiRunnable copies those fields onto the views through uiHandler. On the
 * finished message it unbinds, passes the result code to the caller's handler once and turns the
 * cancel button into an OK button. The web view is looked up lazily by initWebView, and both
 * setWebViewUrl and loadWebViewHTML call it before loading. Its link clicks are sorted by
 * RecordViewClient.hitTest.
 */
package com.quanetix.android.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.sync.SyncService;
import com.quanetix.android.sync.SyncServiceConnection;
import com.quanetix.android.utility.UBUrl;

/**
 * Manages all interaction with the Sync WebKit and updates the UI if the state of the sync changes.
 */
public class SyncView {
	
	public static enum Result {
		NULL,
		INCOMPLETE,
		SUCCESS,
		FAIL_GENERIC,
		FAIL_NO_CONNECTION
	}
	
	/**
	 * Full range of the progress bar; setProg splits it into equal slices, one per phase.
	 */
	public static final float MAX_PROG = 100;
	
	/**
	 * Set true just before binding and false on the finished message, so the result is forwarded
	 * at most once even if the finished message arrives again.
	 */
	private boolean isSyncing = false;

	private WebView syncWV = null;
	
	// used if not WebKit
	private TextView phaseTextView = null;
	private String curPhaseText = null;
	private ProgressBar progressBar = null;
	private float curProg = 0;
	private int numPhases = 1;
	private int curPhase = 0;
	private TextView contentTextView = null;
	private String curContentText = null;
	
	private Button cancelOrOKB = null;
	
	/**
	 * A Handler built with no Looper posts to the thread that built this object, so uiRunnable
	 * runs there.
	 */
	private Handler uiHandler = new Handler();
	
	/**
	 * Copies the cached values onto whichever views exist; it is reposted after each progress or
	 * text change, so it always shows the latest state.
	 */
	public Runnable uiRunnable = new Runnable() {
		public void run() {
			if (phaseTextView != null) {
				phaseTextView.setText(curPhaseText);
			}
			if (progressBar != null) {
				progressBar.setProgress((int)curProg);
			}
			if (contentTextView != null) {
				contentTextView.setText(curContentText);
			}
		}
	};
	
	private SyncServiceConnection ssc = null;
	
	private Handler okBHandler = null;

	public SyncView(TextView phaseTV, ProgressBar pb, Button cancelOrOKB, Handler okBHandler) {
		this.phaseTextView = phaseTV;
		this.progressBar = pb;
		this.cancelOrOKB = cancelOrOKB;
		this.okBHandler = okBHandler;
	}

	public void bindToSyncService(Context context, Profile profile, final String baseUrl, final Handler postThreadHandler) {
		
		Messenger syncViewMsgr = new Messenger(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 4: // set number of phases
						numPhases = msg.arg1;
						break;
					case 7: // set progress within the current phase
						int x = msg.arg1;
						int n = msg.arg2;
						setProg(x, n);
						break;
					case 5: // begin next phase
						curPhase++;
						// Keeps the phase within 0..numPhases-1: with 3 phases and curPhase 2,
						// another "next phase" message gives 3, which is clamped back to 2.
						if (curPhase >= numPhases) {
							curPhase = numPhases - 1;
						}
						// Puts the bar at the start of the new phase's slice.
						setProg(0, 1);
						break;
					case 6: // jump to phase
						// A negative phase gives a negative value, which correctProg then turns
						// into 0.
						curPhase = msg.arg1;
						if (curPhase >= numPhases) {
							curPhase = numPhases - 1;
						}
						setProg(0, 1);
						break;
					case 3: // update text
						Bundle b = msg.getData();
						if (b != null) {
							String text = b.getString(SyncServiceConnection.BundleValues.SYNC_DISPLAY_TEXT.name());
							if (text != null) {
								curPhaseText = text;
							}
							// Posted even when no text came, so the views are refreshed with the
							// previous text.
							uiHandler.post(uiRunnable);
						}
						break;
					case 2: // finished
						unbind(phaseTextView.getContext());
						
						if (isSyncing) {
							if (postThreadHandler != null) {
								final Message postMsg = new Message();
								// arg1 of the finished message carries the result code on to the
								// caller's handler.
								postMsg.arg1 = msg.arg1;
								postThreadHandler.sendMessage(postMsg);
							}
						}
						isSyncing = false;
						
						cancelOrOKB.setText("OK");
						cancelOrOKB.setTextColor(Color.WHITE);
						cancelOrOKB.setBackgroundDrawable(cancelOrOKB.getContext().getResources().getDrawable(R.drawable.btn_states_blue));
						// Without okBHandler the cancel listener set during binding stays on the
						// button.
						if (okBHandler != null) {
							cancelOrOKB.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									okBHandler.sendEmptyMessage(0);
								}
							});
						}
						break;
					default:
						super.handleMessage(msg);
						break;
				}
			}
		});
		
		isSyncing = true;
		
		ssc = new SyncServiceConnection(syncViewMsgr, profile, context.getString(R.string.base_data_dir), baseUrl);
		// With flags 0 the binding does not create SyncService; it only connects if the service is
		// running or starts later.
		context.bindService(new Intent(context, SyncService.class), ssc, 0);
		
		cancelOrOKB.setText(R.string.cancel);
		cancelOrOKB.setTextColor(Color.BLACK);
		cancelOrOKB.setBackgroundDrawable(cancelOrOKB.getContext().getResources().getDrawable(R.drawable.btn_states_gray));

		// The button cancels through the connection created just above, so ssc must be set before
		// any click.
		cancelOrOKB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ssc.requestCancel();
			}
		});
	}

	private void setProg(int x, int n) {
		float phaseSize = MAX_PROG / this.numPhases;
		// Progress is the finished phases plus the fraction of the current one; n of 0 is treated
		// as 1 so it never divides by zero. With 4 phases (25 each), curPhase 2, x 3 and n 6, the
		// result is 50 + 12.5 = 62.5, shown as 62.
		this.curProg = correctProg((curPhase * phaseSize) + (x * phaseSize / (n == 0 ? 1 : n)));
		uiHandler.post(uiRunnable);
	}
	
	private float correctProg(float prog) {
		// Any value above 99 snaps to 100, so a nearly finished sync shows a full bar; for example
		// 99.5 becomes 100.
		if (prog > MAX_PROG - 1) {
			prog = MAX_PROG;
		} else if (prog < 0) {
			prog = 0;
		}
		return prog;
	}

	public void resetProgress() {
		
	}

	public void setNumPhases(int numPhases) {
		
	}

	/**
	 * ssc is never cleared, so a second call tries to unbind again. unbindService throws
	 * IllegalArgumentException for a connection that is not registered, and that is logged instead
	 * of thrown.
	 */
	public void unbind(Context context) {
		if (ssc != null) {
			try {
				context.unbindService(ssc);
			} catch (IllegalArgumentException iae) {
				Log.i("ub", "SyncView.bindToSyncService(): " + iae);
			}
		}
	}
	
	public boolean getIsSyncing() {
		return isSyncing;
	}
	
	public void setText(String text) {
		phaseTextView.setText(text);
	}
	
	/**
	 * The WebView and its client are set up only on the first call. clearCache(false) runs on
	 * every call and keeps the disk files.
	 */
	private void initWebView(final UBActivity activity) {
		if (syncWV == null) {
			syncWV = (WebView)activity.findViewById(R.id.sync_wv);
			syncWV.getSettings().setJavaScriptEnabled(true);
			class SyncWVC extends WebViewClient {
				@Override
				public boolean shouldOverrideUrlLoading(WebView wv, String url) {
					Bundle b = new Bundle();
					// A result of 1 means the link was sorted into the bundle. Then the keys are
					// tried in the order web link, internal link, mailto, phone. A result of 0
					// loads the URL in this view, and any other result does nothing.
					int hitTestResult = RecordViewClient.hitTest(activity, wv, url, b, false, false);
					if (hitTestResult == 1) {
						String s = b.getString(RecordView.BundleKey.WEB_LINK.name());
						if (s != null) {
							UBUrl.webLaunch(s, activity);
						} else {
							String iwl = b.getString(RecordView.BundleKey.INTERNAL_WEB_LINK.name());
							if (iwl != null) {
								wv.loadUrl(url);
							} else {
								String mailto = b.getString(RecordView.BundleKey.MAILTO.name());
								if (mailto != null) {
									UBActivity.emailLaunch(mailto, activity);
								} else {
									String tel = b.getString(RecordView.BundleKey.PHONE.name());
									if (tel != null) {
										UBActivity.phoneLaunch(tel, activity);
									}
								}
							}
						}
					} else if (hitTestResult == 0) {
						wv.loadUrl(url);
					}
					// Always true, so the WebView never navigates by itself; every load goes
					// through the branches above.
					return true;
				}
				@Override
				public void onPageFinished(WebView view, String url) {
					// Hides the spinner that setWebViewUrl showed before loading.
					RelativeLayout progRL = (RelativeLayout)activity.findViewById(R.id.progress_wheel_rl);
					progRL.setVisibility(View.GONE);
					super.onPageFinished(view, url);
				}
			};
			syncWV.setWebViewClient(new SyncWVC());
		}
		syncWV.clearCache(false);
	}
	
	public void setWebViewUrl(final UBActivity activity, final String url) {
		initWebView(activity);

		// show button that causes the content to be viewed in a full browser
		Button viewInBrowserB = (Button)activity.findViewById(R.id.view_in_browser_b);
		viewInBrowserB.setVisibility(View.VISIBLE);
		viewInBrowserB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the same URL outside the app.
				UBUrl.webLaunch(url, activity);
			}
		});
		
		RelativeLayout progRL = (RelativeLayout)activity.findViewById(R.id.progress_wheel_rl);
		progRL.setVisibility(View.VISIBLE);

		syncWV.loadUrl(url);
	}
	
	/**
	 * Loads the content for the web view to show. The default view is for sync. Note that the content must be stored in the assets.
	 */
	public void loadWebViewDefaultHTML(UBActivity activity) {
		loadWebViewHTML(activity, "-sync.html");
	}
	
	public void loadWebViewNoContentHTML(UBActivity activity) {
		loadWebViewHTML(activity, "-nocontent.html");
	}
	
	private void loadWebViewHTML(UBActivity activity, String assetFileNameSuffix) {
		initWebView(activity);
		
		// hide button that causes the content to be viewed in a full browser
		Button viewInBrowserButton = (Button)activity.findViewById(R.id.view_in_browser_b);
		viewInBrowserButton.setVisibility(View.GONE);
		
		syncWV.loadUrl("file:///android_asset/" + activity.getString(R.string.country_code) + assetFileNameSuffix);
	}
}
