/*
 * Shows two centered buttons that open a web page for creating an account or signing in. In tab
 * mode the page opens in a dialog; otherwise it is laid over this layout as a full-size child, and
 * the action bar is hidden. Both buttons stay disabled while a page is open. Every close path
 * turns them back on and clears msiwv: the done button, the dialog's dismiss listener, goBack, and
 * overrideUrlHandler. overrideUrlHandler takes the JSON result and closes the page. If status is 1
 * and customer_key is non-empty, it saves the key and sends an empty message to signedInHandler;
 * any other result shows a message dialog.
 */
package com.quanetix.android.medline;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.drawer.NavDrawer;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.SignInWebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The MedlSignIn class presents a view that allows a user to create
 * an account or sign in.  The actual sign-in or account creation
 * takes place in a web view, shown either in a dialog (tab mode) or
 * on top of this view.  On success the customer key is saved and the
 * signed-in handler is notified.
 */

public class MedlSignIn extends RelativeLayout {
    /**
     * These flags are passed to SignInWebView. overrideUrlHandler compares msg.arg1 with
     * HANDLER_FLAG_CREATE_ACCT to choose which failure message to show.
     */
    public static final int HANDLER_FLAG_CREATE_ACCT = 1;
    public static final int HANDLER_FLAG_SIGN_IN = 2;
    private NavDrawer drawer;
    private UBActivity activity;
    private Handler signedInHandler;
    private Button createAccountB, signInB;
    /**
     * Non-null while a page is open; every close path sets it back to null.
     */
    private SignInWebView msiwv = null;
    /**
     * Rebuilt on each button click: a new Dialog in tab mode, null otherwise. Close code checks it
     * for null to choose between dismissing the dialog and removing the top child view.
     */
    private Dialog dialog = null;
    
    /**
     * Leaves every field null and adds no children, so goBack on such an instance returns false.
     */
    public MedlSignIn(Context context) {
        super(context);
    }
    
    /** Create new sign-in view.
     *  @param activity           an Activity context
     *  @param signedInHandler    handler called if sign-in is successful
     */
    public MedlSignIn(UBActivity activity, Handler signedInHandler) {
        super(activity);
        
        drawer = new NavDrawer(activity.getApplicationContext());
        setBackgroundResource(R.drawable.bg_medline_search_repeat);
        
        this.activity = activity;
        this.signedInHandler = signedInHandler;
        
        // Display the linear layout snippet in the center of this object
        LinearLayout ll =
	    (LinearLayout)activity.getLayoutInflater().inflate(R.layout.medl_sign_in_ll, null);
        
        RelativeLayout.LayoutParams rllp =
	    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
	    				    RelativeLayout.LayoutParams.WRAP_CONTENT);
        rllp.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The inflated layout is child 0. Overlay pages are added after it, which is why close
        // code removes index getChildCount() - 1 and goBack tests getChildCount() > 1.
        addView(ll, rllp);
        
        final String baseUrl = PropsLoader.getProperties(activity).getBaseUrl(activity);
        
        createAccountB = (Button)ll.findViewById(R.id.create_free_account_b);
        createAccountB.setOnClickListener(
	    new OnClickListener() {
		@Override
		public void onClick(View v) {
		    // Disabling both buttons keeps a second page from opening over the first until a close
		    // path enables them again.
		    createAccountB.setEnabled(false);
		    signInB.setEnabled(false);

		    // Only the overlay covers this whole view, so only overlay mode hides the action bar;
		    // each overlay close path shows it again.
		    if (! activity.getTabMode())
			activity.getActionBar().hide();
		
		    // Reset here so a dialog left over from an earlier tab-mode opening does not decide
		    // how this page gets closed.
		    dialog = null;
		    if (activity.getTabMode())
			dialog = new Dialog(activity, R.style.no_heading_dialog_style);
			
		    msiwv = new SignInWebView(activity,
						 baseUrl + "apis/create-account",
						 overrideUrlHandler,
						 HANDLER_FLAG_CREATE_ACCT,
						 false);
		
		    if (dialog != null) {
			// Must come after dialog is assigned, because showDialog configures the dialog field
			// rather than a parameter.
			showDialog(activity, msiwv.getView());
			msiwv.setDoneButtonListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				    // Dismissing fires the listener set in showDialog, which re-enables the
				    // buttons and clears msiwv.
				    dialog.dismiss();   
				}    // end onClick() (done-clicked listener of dialog)
			    }); // end OnClickListener() (done-clicked listener of dialog)
		    }

		    else {	
			addView(msiwv.getView(),
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.MATCH_PARENT));
		    	msiwv.setDoneButtonListener(new OnClickListener() {
		    		@Override
		    		public void onClick(View v) {
		    		    // The page is the last child added, so this removes it and leaves the
		    		    // button layout in place.
		    		    removeViewAt(getChildCount() - 1);
		    		    createAccountB.setEnabled(true);
		    		    signInB.setEnabled(true);
		    		    msiwv = null;
		    		    activity.getActionBar().show();
		    		}
		    	    });
		    }
		}
	    });
        
        // Same flow as create-account; only the URL path and the flag differ.
        signInB = (Button)ll.findViewById(R.id.sign_in_b);
        signInB.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
		    createAccountB.setEnabled(false);
		    signInB.setEnabled(false);

		    if (! activity.getTabMode())
			activity.getActionBar().hide();
		
		    dialog = null;
		    if (activity.getTabMode())
			dialog = new Dialog(activity, R.style.no_heading_dialog_style);
			
		    msiwv = new SignInWebView(activity,
						 baseUrl + "apis/signin",
						 overrideUrlHandler,
						 HANDLER_FLAG_SIGN_IN,
						 false);
		    
		    if (dialog != null) {
			showDialog(activity, msiwv.getView());
			msiwv.setDoneButtonListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				    dialog.dismiss();   
				}    // end onClick() (done-clicked listener of dialog)
			    }); // end OnClickListener() (done-clicked listener of dialog)
		    }

		    else {
			addView(msiwv.getView(),
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.MATCH_PARENT));
			msiwv.setDoneButtonListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				    removeViewAt(getChildCount() - 1);
				    createAccountB.setEnabled(true);
				    signInB.setEnabled(true);
				    msiwv = null;
				    activity.getActionBar().show();
				}
			    });
		    }
		}
	    });
    }
    
    
    private void showDialog(UBActivity activity, View v) {
	
	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(v);
        dialog.setCanceledOnTouchOutside(true);

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        DisplayMetrics dm = UBActivity.getDisplayMetrics(activity);
        // Caps the size at 3 * densityDpi pixels, which is three inches, while keeping it 40
        // pixels smaller than the screen. For example, a density of 320 on a 720-pixel-wide screen
        // gives min(960, 680) = 680.
        lp.width = Math.min(3 * dm.densityDpi,
			    dm.widthPixels - 40);
        lp.height = Math.min(3 * dm.densityDpi,
			     dm.heightPixels - 40);
        lp.gravity = Gravity.CENTER;
        lp.dimAmount = 0.5f;
        lp.flags = (WindowManager.LayoutParams.FLAG_DIM_BEHIND |
		    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // This later assignment replaces the 0.5 above, so the dim amount that takes effect is
        // 0.7.
        lp.dimAmount = 0.7f;
        dialog.getWindow().setAttributes(lp);
        dialog.show();
        // Runs on every dismissal: the done button, a touch outside, goBack, or
        // overrideUrlHandler.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        	@Override
         	public void onDismiss(DialogInterface dialog) {
        	    createAccountB.setEnabled(true);
        	    signInB.setEnabled(true);	    
        	    msiwv = null;
        	}});
    }
    

    
    private Handler overrideUrlHandler = new Handler(
      new Handler.Callback() {
	  @Override
	  public boolean handleMessage(Message msg) {
	      String json = (String)msg.obj;
	      int handlerFlag = msg.arg1;
	      // Logs only the length of the result, not its content.
	      Log.i("jjj", "json received: " + (json == null ? 0 : json.length()) + " chars");
	      
	      // The page is closed before the result is read, so any message dialog appears over the
	      // buttons rather than over the page.
	      if (dialog != null)
		  dialog.dismiss();
	      
	      else {
		  removeViewAt(getChildCount() - 1);
		  createAccountB.setEnabled(true);
		  signInB.setEnabled(true);
		  msiwv = null;
		  activity.getActionBar().show();
	      }	

	      // A null or empty result just closes the page, showing no message and saving no key.
	      if (json == null || json.length() == 0) {
		  // no result to process
	      }

	      else {
		  try {
		      // If the text is not valid JSON, the empty catch below leaves the page closed and
		      // shows nothing.
		      JSONObject jsonObj = new JSONObject(json);
		      // optInt returns 0 when status is missing or not a number, so such a result counts
		      // as a failure.
		      int status = jsonObj.optInt("status");
		  
		      if (status == 1) {
			  String customerKey = jsonObj.optString("customer_key");
		
			  // optString returns an empty string when customer_key is missing, so a missing key
			  // also gets the invalid-key message.
			  if (customerKey == null || customerKey.length() == 0) {
			      UBActivity.showMessageDialog(activity,
							   activity.getString(R.string.medl_invalid_key_message),
							   null);
			  }
		
			  else {
			      PropsLoader props = PropsLoader.getProperties(activity);
			      props.setCustomerKey(activity, customerKey);
			      // The key is saved before signedInHandler is notified, so the receiver can read
			      // it from the properties.
			      props.save(activity);
			      signedInHandler.sendEmptyMessage(0);
			  }
		      }
	      
		      else {
			  // Account creation always shows a fixed failure text. Sign-in prefers the server's
			  // "message" field and falls back to the fixed text when that field is empty.
			  if (handlerFlag == HANDLER_FLAG_CREATE_ACCT)
			      UBActivity.showMessageDialog(activity, 
						   activity.getString(R.string.medl_create_acct_failure_message),
						   null); 
			  else {
			      String messageStr = jsonObj.optString("message");
			      if (messageStr != null && messageStr.length() > 0)
				  UBActivity.showMessageDialog(activity, messageStr, null);
			      else
				  UBActivity.showMessageDialog(activity, 
							       activity.getString(R.string.medl_sign_in_failure_message),
							       null);
			  }
		      }
		      
		  } catch (JSONException e) {}
	      }
	      
	      return false;
	  }     
      });	

    /**
     * Handles the back key in order: web page history first, then an open dialog, then an overlay
     * page. It returns false only when none of these applies, leaving the caller to handle back
     * itself.
     */
    public boolean goBack() {
	if (msiwv != null && msiwv.canGoBack()) {
	    msiwv.goBack();
	}
	
	else if (dialog != null && dialog.isShowing()) {
	    dialog.dismiss();
	}
	
	else if (getChildCount() > 1) {
	    // More than one child means an overlay page sits above the button layout.
	    removeViewAt(getChildCount() - 1);
	    createAccountB.setEnabled(true);
	    signInB.setEnabled(true);
	    msiwv = null;
	    activity.getActionBar().show();
	}	

	else
	    return false;
	
	return true;
    }
    
}  // end MedlSignIn
