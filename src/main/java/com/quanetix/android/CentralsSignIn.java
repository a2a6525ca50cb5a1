/*
 * Builds a sign-in screen whose buttons come from the server's appinit reply for this package,
 * each button opening a SignInWebView on its own URL. When the web view reports back through
 * overrideUrlHandler, the screen stores the returned customer key and sends
 * HANDLER_FLAG_USE_JSON_MESSAGE to the caller's signedInHandler. The constructor fetches the reply
 * asynchronously and adds one button per "action" entry, while showCentralsSignIn makes the same
 * request on the calling thread to decide whether the screen is needed at all. An opened web view
 * is added as the last child, so msiwv and removeViewAt(getChildCount() - 1) must stay in step:
 * the Done button, dismissDialog and overrideUrlHandler each remove that last child and clear
 * msiwv.
 */
package com.quanetix.android;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.SignInWebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CentralsSignIn extends RelativeLayout {
	/**
	 * Web view currently shown on top, or null when none is open; dismissDialog relies on a
	 * non-null value to know there is a child to remove.
	 */
	private SignInWebView msiwv = null;
	/**
	 * Receives HANDLER_FLAG_USE_JSON_MESSAGE once a customer key has been saved.
	 */
	private Handler signedInHandler = null;
	private UBActivity activity;
	/**
	 * Number of actions in the last appinit reply; exactly one hides the descriptive text and
	 * keeps the image visible in phone landscape. It stays 0 until the reply arrives.
	 */
	private int numButtons = 0;
	private LinearLayout ll;

	/**
	 * Sets only the context and builds no content; activity, signedInHandler and ll stay null on
	 * this path.
	 */
	public CentralsSignIn(Context context) {
		super(context);
		this.context = context;
	}
	
	public CentralsSignIn(final UBActivity activity, Handler signedInHandler) {
		super(activity);
		this.signedInHandler = signedInHandler;
		this.activity = activity;
		context = activity.getApplicationContext();
		
		PropsLoader props = PropsLoader.getProperties(activity);
		String baseUrl = props.getBaseUrl(activity);
		String appName = getResources().getString(R.string.app_name);

		setBackgroundResource(R.drawable.bg_centrals_signin_repeat);
		
		final LayoutInflater li = activity.getLayoutInflater();
	    ll = (LinearLayout)li.inflate(R.layout.centrals_sign_in_ll, null);
	    final TextView CSItv = (TextView) ll.findViewById(R.id.tv);
	    // The regex escapes both dollar signs because an unescaped $ is an end-of-input anchor and
	    // would match nothing here.
	    CSItv.setText(context.getString(R.string.centrals_sign_in_descriptive_text).replaceAll("\\$APP_NAME\\$", appName));

	    final LinearLayout centralsButtonsLL = (LinearLayout) ll.findViewById(R.id.centrals_button_group_ll);


		
		RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rllp.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(ll, rllp);
		
		String bundle_id = activity.getApplicationContext().getPackageName();
		// The path is appended directly to the base URL, with no separator added.
		String url = baseUrl + "apis/appinit?bid=" + bundle_id;
		try {
			// The Handler is bound to the constructing thread's looper, so the callback may change
			// views; msg.obj carries the response body as a String, and a null body adds no
			// buttons.
			PalmHelper.getWebDataInThread(activity, url, new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						Message m = new Message();
						
						String json =  (String) msg.obj;
						if(json!= null)
						{
							try {
								JSONObject jsonObj = new JSONObject(json);
								String status = jsonObj.getString("status");
								// Only status "1" builds buttons; a missing "status" or "action"
								// key makes getString or get throw, which is caught below and
								// leaves only the text and image.
								if(status!= null && status.equals("1"))
								{
									JSONArray jsonActions = (JSONArray) jsonObj.get("action");
									numButtons = jsonActions.length();
									
									if(numButtons == 1) {
										CSItv.setVisibility(View.GONE);
									}
									// On a phone in landscape with several buttons the image is
									// hidden; onConfigurationChanged applies the same rule after
									// rotation.
									if(!activity.getTabMode() && UBActivity.isLandscape(activity) && numButtons != 1) {
										ll.findViewById(R.id.iv).setVisibility(View.GONE);
									}
									
									for(int i = 0; i < jsonActions.length(); i++)
									{
										FrameLayout fl = (FrameLayout) li.inflate(R.layout.centrals_sign_in_buttons_fl, null);
										Button b = (Button)fl.findViewById(R.id.centrals_sign_in_b);
										b.setText(jsonActions.getJSONObject(i).getString("title"));
										
										// Each iteration captures its own final url, so every
										// button opens the URL from its own action entry.
										final String url = jsonActions.getJSONObject(i).getString("url");
										
										b.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												msiwv = new SignInWebView(activity, url, overrideUrlHandler, 0, true);
												activity.getActionBar().hide();
												addView(msiwv.getView());
												activity.getActionBar().show();
												
												msiwv.setDoneButtonListener(new OnClickListener() {
													@Override
													public void onClick(View v) {														
														// The web view was added last, so removing the last
														// child closes it.
														removeViewAt(getChildCount() - 1);
														msiwv = null;

														activity.getActionBar().show();
													}
												});
											}
										});
										
										centralsButtonsLL.addView(fl);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
							
						return true;
					}}));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the same appinit request on the calling thread and returns true only when the reply
	 * parses and its status is "1"; network failures, a null body or malformed JSON all give
	 * false.
	 */
	public static boolean showCentralsSignIn(UBActivity activity)
	{
		PropsLoader props = PropsLoader.getProperties(activity);
		String baseUrl = props.getBaseUrl(activity);
		String bundle_id = activity.getApplicationContext().getPackageName();
		String url = baseUrl + "apis/appinit?bid=" + bundle_id;
		String json;
		boolean showCentralsSignIn = false;
		try {
			json =  PalmHelper.readUrl(null, url);
			if(json!= null)
			{
				try {
					JSONObject jsonObj = new JSONObject(json);
					String status = jsonObj.getString("status");
					if(status!= null && status.equals("1"))
					{
						showCentralsSignIn = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
						
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		return showCentralsSignIn;
	}

	
	/**
	 * Closes the open web view in non-tab mode and returns whether one was closed; in tab mode or
	 * with nothing open it leaves the views alone and returns false.
	 */
	public boolean dismissDialog() {
		boolean dismissed = false;
		if(!activity.getTabMode() && msiwv != null) {			
			removeViewAt(getChildCount()-1);
			msiwv = null;
			activity.getActionBar().show();
			
			dismissed = true;
		}
		
		return dismissed;
	}
	
	/**
	 * Flag values travel in msg.arg1 to overrideUrlHandler; the value 0 is also the what sent to
	 * signedInHandler on success.
	 */
	public static final int HANDLER_FLAG_USE_JSON_MESSAGE = 0;
	public static final int HANDLER_FLAG_CREATE_ACCT = 1;
	public static final int HANDLER_FLAG_SIGN_IN = 2;
	/**
	 * Closes the web view first, whatever the reply, then acts on the JSON. optInt gives 0 for a
	 * missing status, so it counts as failure. For example {"status":0,"message":"Bad password"}
	 * shows that text, and {"status":1,"customer_key":"k"} saves k, persists the properties and
	 * notifies signedInHandler. A null or empty reply only closes the view.
	 */
	private Handler overrideUrlHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			String json = (String)msg.obj;
			int handlerFlag = msg.arg1;
			
			removeViewAt(getChildCount() - 1);
			msiwv = null;
			
			if(json!= null && json.length() > 0)
			{
				try {
					JSONObject jsonObj = new JSONObject(json);
					int status = jsonObj.optInt("status");
					if(status != 1)
					{
						// A failed account creation always shows the fixed message; sign-in
						// failures prefer the server's own message text.
						if(handlerFlag == HANDLER_FLAG_CREATE_ACCT) {
							UBActivity.showMessageDialog(activity, activity.getString(R.string.medl_create_acct_failure_message), null);
						}
						else {
							// this means there was an error logging in
							String messageStr = jsonObj.optString("message");
							if (messageStr != null && messageStr.length() > 0) {
								UBActivity.showMessageDialog(activity, messageStr, null);
							}
							else {
								UBActivity.showMessageDialog(activity, activity.getString(R.string.medl_sign_in_failure_message), null);
							}
						}
					}
					else {
						String customerKey = jsonObj.optString("customer_key");
						if(customerKey != null && customerKey.length() != 0)
						{
							PropsLoader props = PropsLoader.getProperties(activity);
							props.setCustomerKey(activity, customerKey);
							props.save(activity);
							
							signedInHandler.sendEmptyMessage(HANDLER_FLAG_USE_JSON_MESSAGE);
						}
						else
						{
							UBActivity.showMessageDialog(activity, activity.getString(R.string.medl_invalid_key_message), null);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return false;
		}
	});

	/**
	 * Recomputes the image visibility with the constructor's rule, but also restores it to visible
	 * when the rule no longer applies.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if(!activity.getTabMode() && UBActivity.isLandscape(activity) && numButtons != 1) {
			ll.findViewById(R.id.iv).setVisibility(View.GONE);
		}
		else {
			ll.findViewById(R.id.iv).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Set by both constructors; the second one stores the application context rather than the
	 * activity.
	 */
	private Context context;
	

}
