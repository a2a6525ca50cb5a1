/*
 * Builds a settings dialog that shows the app's current creator, partner and inventory ids, login
 * method, sign-in and phone-mode flags and base URL. It also lets the user edit these values and
 * store them through PropsLoader and UBActivity. A spinner of preset app targets fills the three
 * id fields from a parallel data table. Saving sets a static flag, and the dialog's dismiss
 * listener reads that flag to finish the activity and relaunch the app. The class also holds the
 * WebView cache hook that SplashScreen calls.
 */
package com.quanetix.android.utility;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import java.io.File;

public class TargetSpecific {
	/**
	 * Shared between saveSettings, which sets it, and the dismiss listener, which reads it;
	 * showUBAndroidOptionsDialog clears it first, so only a save during the current dialog
	 * triggers a relaunch.
	 */
	private static boolean saveButtonPressed;

	// currently applies no WebView cache settings
	public static void v10_applyWebViewCache(WebView wv, UBActivity activity) {
	}
	
	/**
	 * Login spinner positions index this array directly, both when preselecting and when saving,
	 * so the order must stay matched with getLoginMethodDescription and the fallback to the last
	 * entry.
	 */
	private static final String[] LOGIN_METHOD_FLAGS = {"up", "reg", "rego", "pre", "ck"};
	/**
	 * Index 0 is a placeholder with no data. Every later entry i maps to row i-1 of
	 * APP_TARGET_DATA in getAppTargetData, so both lists must keep the same order.
	 */
	private static final String[] APP_TARGET_NAMES = {
		"-",
		"5MCC (amzn)",
		"5MCC",
		"ACMMobile",
		"Bates",
		"Bates (pre)",
		"CCDM",
		"DDG (amzn)",
		"DDG",
		"Diagnosaurus",
		"Diagnosaurus (amzn)",
		"EmergencyCentral",
		"EmergencyCentral (amzn)",
		"EvidenceCentral",
		"EvidenceCentral (amzn)",
		"Ferri",
		"GYNOB",
		"HarrisonsManual",
		"HarrisonsManual (amzn)",
		"JohnsHopkinsABX",
		"JohnsHopkinsABX (amzn)",
		"JohnsHopkinsDiabetes (amzn)",
		"JohnsHopkinsDiabetes",
		"JohnsHopkinsHIV",
		"JohnsHopkinsHIV (amzn)",
		"JohnsHopkinsPOCIT (amzn)",
		"JohnsHopkinsPOCIT",
		"Lavoisier",
		"Medl",
		"MGHPsych",
		"MGHPsych (amzn)",
		"MedicineCentral (amzn)",
		"MedicineCentral",
		"MedicinesUK (amzn)",
		"MedicinesUK",
		"MerckManual",
		"MerckManual (amzn)",
		"NursingCentral (amzn)",
		"NursingCentral",
		"NursingDrugHandbook",
		"NursingDrugHandbook (pre)",
		"OutdoorMed",
		"PediatricsCentral",
		"PediatricsCentral (amzn)",
		"ReliefCentral",
		"ReliefCentral (amzn)",
		"Tabers (amzn)",
		"Tabers",
		"Tabers (pre)",
		"TaylorSkills",
		"TaylorSkills (amzn)",
		"WashMan (amzn)",
		"WashMan",
		"uCentral (amzn)",
		"uCentral",
	};
	
	/**
	 * Each value is read once when the dialog opens and shown twice: as a read-only TextView and
	 * as an editable control. The save buttons copy the controls into storage and refresh the
	 * TextViews. Any dismissal after a save restarts the app, and saveButtonHandler receives
	 * message 0 on each save.
	 */
	public static void showUBAndroidOptionsDialog(final UBActivity activity, final Handler saveButtonHandler) {
		saveButtonPressed = false;
		final PropsLoader props = PropsLoader.getProperties(activity);
		// The identity fields and the app target spinner are editable only when the app_name
		// string is exactly "UBAndroid"; otherwise they just show their current values.
		boolean isUBAndroid = activity.getString(R.string.app_name).equals("UBAndroid");
		
		//make a dialog box with the control flags
		final Dialog dialog = new Dialog(activity, R.style.no_heading_dialog_style);
        RelativeLayout rl = (RelativeLayout)activity.getLayoutInflater().inflate(R.layout.ubandroid_options_view_rl,null);

        String crId = PropsLoader.getCreatorId(activity);
        String partnerId = UBActivity.getPartnerId(activity);
        String inventoryId = UBActivity.getInventoryId(activity);
        boolean bypassCentralSignIn = UBActivity.getBypassCentralSignIn(activity);
        boolean forcePhoneMode = UBActivity.getForcePhoneMode(activity);
        String baseUrl = props.getBaseUrl(activity);
        
		TextView tv = (TextView)rl.findViewById(R.id.creator_id_tv);
		tv.setText(crId);
		tv = (TextView)rl.findViewById(R.id.partner_id_tv);
		tv.setText(partnerId);
		tv = (TextView)rl.findViewById(R.id.inventory_id_tv);
		tv.setText(inventoryId);
		tv = (TextView)rl.findViewById(R.id.login_method_tv);
		tv.setText( getLoginMethodDescription(activity, UBActivity.getLoginMethodFlag(activity)) );
		tv = (TextView)rl.findViewById(R.id.bypass_central_sign_in_tv);
		tv.setText( bypassCentralSignIn ? "true" : "false" );
		tv = (TextView)rl.findViewById(R.id.force_phone_mode_tv);
		tv.setText( forcePhoneMode ? "true" : "false" );
		tv = (TextView)rl.findViewById(R.id.base_url_tv);
		tv.setText( baseUrl );
		
		// Set controls that are only active if app is UBAndroid
		final Spinner appSp = (Spinner)rl.findViewById(R.id.app_sp);
		// The selection listener below can only fire from user choices when the spinner is
		// enabled.
		appSp.setEnabled(isUBAndroid);
    	appSp.setAdapter( new BaseAdapter() {
			public int getCount() {
				return APP_TARGET_NAMES.length;
			}
			public Object getItem(int position) {
				return APP_TARGET_NAMES[position];
			}
			public long getItemId(int position) {
				return position;
			}
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					// The cast assumes prof_list_item inflates to a TextView root; a recycled
					// convertView is relabelled rather than inflated again.
					convertView = (TextView) activity.getLayoutInflater().inflate(R.layout.prof_list_item, null);
				}
				((TextView) convertView).setText((String) getItem(position));
				return convertView;
			}
		} );
		appSp.setOnItemSelectedListener( new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				String[] appData = new String[3];
				// Position 0 ("-") and any name without data return false, so the fields keep what
				// they hold; any other choice overwrites all three id fields.
				if ( getAppTargetData(activity, APP_TARGET_NAMES[arg2], appData) ) {
					EditText et = (EditText)rl.findViewById(R.id.creator_id_et);
					et.setText(appData[0]);
					et = (EditText)rl.findViewById(R.id.partner_id_et);
					et.setText(appData[1]);
					et = (EditText)rl.findViewById(R.id.inventory_id_et);
					et.setText(appData[2]);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		} );

        // These editable copies start from the stored values, so saving without changes writes
        // back the same ids.
        EditText et = (EditText)rl.findViewById(R.id.creator_id_et);
		et.setText(crId);
		et.setEnabled(isUBAndroid);
		et = (EditText)rl.findViewById(R.id.partner_id_et);
		et.setText(partnerId);
		et.setEnabled(isUBAndroid);
		et = (EditText)rl.findViewById(R.id.inventory_id_et);
		et.setText(inventoryId);
		et.setEnabled(isUBAndroid);
        
        // THESE CONTROLS ARE ALWAYS ENABLED
		final Spinner loginMethodSp = (Spinner)rl.findViewById(R.id.login_method_sp);
		// Items are shown by description, while the stored value is the flag at the same position.
		loginMethodSp.setAdapter( new BaseAdapter() {
			public int getCount() {
				return LOGIN_METHOD_FLAGS.length;
			}
			public Object getItem(int position) {
				return getLoginMethodDescription(activity, LOGIN_METHOD_FLAGS[position]);
			}
			public long getItemId(int position) {
				return position;
			}
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = (TextView) activity.getLayoutInflater().inflate(R.layout.prof_list_item, null);
				}
				((TextView) convertView).setText((String) getItem(position));
				return convertView;
			}
		} );
		// An unknown stored flag preselects the last entry, as getLoginMethodFlagNum shows.
		loginMethodSp.setSelection( getLoginMethodFlagNum(activity) );
		
        CheckBox cb = (CheckBox)rl.findViewById(R.id.bypass_central_signin_cb);
		cb.setChecked(bypassCentralSignIn);
        cb = (CheckBox)rl.findViewById(R.id.force_phone_mode_cb);
		cb.setChecked(forcePhoneMode);
		et = (EditText)rl.findViewById(R.id.base_url_et);
		et.setText(baseUrl);
		
		Button b = (Button)rl.findViewById(R.id.restore_default_url_b);
		// Only fills the field; nothing is stored until one of the save buttons is pressed.
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String baseUrl = "http://www.sample-vendor.example/";
				EditText et = (EditText)rl.findViewById(R.id.base_url_et);
				et.setText(baseUrl);
			}
		} );
		
		b = (Button)rl.findViewById(R.id.cv1_url_b);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The alternative URL comes from a string resource and, like the restore button,
				// only changes the field.
				String baseUrl = activity.getString(R.string.cv1_url);
				EditText et = (EditText)rl.findViewById(R.id.base_url_et);
				et.setText(baseUrl);
			}
		} );
		
		b = (Button)rl.findViewById(R.id.save_b);
		b.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Delete the data and app dirs before saving
				UBActivity.deleteDir( new File(UBActivity.getDataDir(activity)) );
				// Both directories are removed before saveSettings runs, so the new properties are
				// saved after the deletion, not wiped by it.
				UBActivity.deleteDir( new File(UBActivity.getAppDir(activity)) );
				saveSettings(activity, rl);
				// The dialog is not dismissed here; what message 0 triggers is up to the caller's
				// handler.
				saveButtonHandler.sendEmptyMessage( 0 );
			}
		} );
		
		b = (Button)rl.findViewById(R.id.save_keep_data_b);
		b.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same save path without deleting the data and app directories.
				saveSettings(activity, rl);
				saveButtonHandler.sendEmptyMessage( 0 );
			}
		});
		
		// requestWindowFeature has to be called before setContentView, so these two lines keep
		// this order.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(rl);
		dialog.setCanceledOnTouchOutside(true);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		DisplayMetrics dm = UBActivity.getDisplayMetrics(activity);
		// The dialog is never shorter than two inches' worth of pixels, e.g. densityDpi 320 and
		// heightPixels 1280 give max(640, 1240) = 1240.
		lp.height = Math.max(dm.densityDpi*2, dm.heightPixels-40);
        lp.gravity = Gravity.CENTER;
        lp.dimAmount = 0.5f;
        // Assigning replaces any flags the window already had instead of adding to them.
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
        dialog.getWindow().setAttributes(lp);
		
		dialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// After settings were saved, finish this activity and relaunch the app
				if ( saveButtonPressed ) {
					// Finishes with result code 1 and a reset_app extra, then starts the package's
					// launch activity, so the app starts again with the saved settings.
					Intent i = new Intent();
					i.putExtra(UBActivity.IntentExtraField.reset_app.name(), UBActivity.IntentExtraField.reset_app.name());
					activity.setResult(1, i);
					activity.finish();
					Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage( activity.getPackageName() );
					activity.startActivity(launchIntent);
				}
			}
		} );
		dialog.show();
	}
	
	/**
	 * Any flag other than the first four, including "ck", reads as "Customer Key"; the Context
	 * argument is not used.
	 */
	private static String getLoginMethodDescription(Context c, String flag) {
		return
			flag.equals("up") ? "Username/Password" :
				flag.equals("reg") ? "Registration" :
					flag.equals("rego") ? "Optional Registration" :
						flag.equals("pre") ? "Preview" :
							"Customer Key";
	}
	
	/**
	 * Returns the position of the stored flag in LOGIN_METHOD_FLAGS, e.g. "rego" gives 2.
	 */
	private static int getLoginMethodFlagNum(Context c) {
		String lm = UBActivity.getLoginMethodFlag(c);
		int i = 0;
		for (String s : LOGIN_METHOD_FLAGS)
			if ( s.equals(lm) )
				return i;
			else
				i++;
		// An unmatched flag maps to the last position, "ck", which matches the Customer Key
		// default in getLoginMethodDescription.
		return LOGIN_METHOD_FLAGS.length-1;
	}
	
	/**
	 * Fills data[0..2] with the creator id, partner id and inventory id for the named target and
	 * returns true; for "-" or an unknown name it returns false and leaves data untouched. The
	 * caller must pass an array of at least three.
	 */
	private static boolean getAppTargetData(Context c, String appName, String[] data) {
		final String[] APP_TARGET_DATA = {
			"CQ59", "lww", "n",		// "5MCC (amzn)"
			"CQ59", "lww", "n",		// "5MCC"
			"Ubam", "acmmobile", "n",		// "ACMMobile"
			"Ubpe", "bates", "ita",		// "Bates"
			"Ubpe", "bates", "ktu",		// "Bates (pre)"
			"Ubcd", "ccdm", "v5r",		// "CCDM"
			"CQdd", "ddg", "8ei",		// "DDG (amzn)"
			"CQdd", "ddg", "ce8",		// "DDG"
			"CQdz", "ub", "8nz",		// "Diagnosaurus"
			"CQdz", "ub", "hz4",		// "Diagnosaurus (amzn)"
			"Ubem", "ubemerg", "crc",		// "EmergencyCentral"
			"Ubem", "ubemerg", "n",		// "EmergencyCentral (amzn)"
			"Ubev", "ubevd", "67b",		// "EvidenceCentral"
			"Ubev", "ubevd", "n",		// "EvidenceCentral (amzn)"
			"Ubmp", "ub", "j59",		// "Ferri"
			"Ubgo", "ub", "t4j",		// "GYNOB"
			"CQhm", "hmm", "n",		// "HarrisonsManual"
			"CQhm", "hmm", "p7a",		// "HarrisonsManual (amzn)"
			"Ubax", "ub", "f4j",		// "JohnsHopkinsABX"
			"Ubax", "ub", "p2d",		// "JohnsHopkinsABX (amzn)"
			"Ubdb", "ub", "ftv",		// "JohnsHopkinsDiabetes (amzn)"
			"Ubdb", "ub", "v5m",		// "JohnsHopkinsDiabetes"
			"Ubhv", "ub", "8q4",		// "JohnsHopkinsHIV"
			"Ubhv", "ub", "b9a",		// "JohnsHopkinsHIV (amzn)"
			"Ubjh", "jhu", "n",		// "JohnsHopkinsPOCIT (amzn)"
			"Ubjh", "jhu", "n",		// "JohnsHopkinsPOCIT"
			"Ubfd", "ub", "6m2",		// "Lavoisier"
			"Medl", "ub", "medl",		// "Medl"
			"Ubgp", "ub", "2fg",		// "MGHPsych"
			"Ubgp", "ub", "wks",		// "MGHPsych (amzn)"
			"Ubmc", "ubmedicine", "n",		// "MedicineCentral (amzn)"
			"Ubmc", "ubmedicine", "n",		// "MedicineCentral"
			"Ubuk", "ub", "hen",		// "MedicinesUK (amzn)"
			"Ubuk", "ub", "xrc",		// "MedicinesUK"
			"Ubmm", "mmub", "8jt",		// "MerckManual"
			"Ubmm", "mmub", "n",		// "MerckManual (amzn)"
			"Ubnc", "ubnurse", "hbs",		// "NursingCentral (amzn)"
			"Ubnc", "ubnurse", "n",		// "NursingCentral"
			"Ubnh", "ub", "77d",		// "NursingDrugHandbook"
			"Ubnh", "ub", "q6f",		// "NursingDrugHandbook (pre)"
			"Ubmo", "ub", "ywt",		// "OutdoorMed"
			"Ubpc", "ubpeds", "df4",		// "PediatricsCentral"
			"Ubpc", "ubpeds", "n",		// "PediatricsCentral (amzn)"
			"Ubrc", "ubrelief", "fgv",		// "ReliefCentral"
			"Ubrc", "ubrelief", "hq8",		// "ReliefCentral (amzn)"
			"CQta", "tol", "n",		// "Tabers (amzn)"
			"CQta", "tol", "n",		// "Tabers"
			"CQta", "tol", "gzz",		// "Tabers (pre)"
			"Ubth", "ub", "mhg",		// "TaylorSkills"
			"Ubth", "ub", "yw6",		// "TaylorSkills (amzn)"
			"Ubwm", "washman", "n",		// "WashMan (amzn)"
			"Ubwm", "washman", "n",		// "WashMan"
			"Ubub", "ub", "n",		// "uCentral (amzn)"
			"Ubub", "ub", "n",		// "uCentral"
		};
		
		// APP_TARGET_NAMES[0] ("-") has no data, so entries are offset by one
		int appNum = -1;
		int numApps = APP_TARGET_NAMES.length;
		for (int i=0; i<numApps; i++)
			if (appName.equals(APP_TARGET_NAMES[i])) {
				// A name at index 2 of APP_TARGET_NAMES gives appNum 1, which reads
				// APP_TARGET_DATA[3], [4] and [5]; the "-" entry at index 0 gives -1, the same as
				// not found.
				appNum = i - 1;
				break;
			}
		
		boolean retVal;
		if ( appNum != -1 ) {
			data[0] = APP_TARGET_DATA[appNum*3 + 0];
			data[1] = APP_TARGET_DATA[appNum*3 + 1];
			data[2] = APP_TARGET_DATA[appNum*3 + 2];
			retVal = true;
		} else
			retVal = false;
		return retVal;
	}
	
	/**
	 * Reads every editable control, stores the values, saves PropsLoader once, then refreshes the
	 * read-only TextViews so the open dialog shows what was stored.
	 */
	private static void saveSettings(Activity activity, RelativeLayout rl) {
		EditText et = (EditText)rl.findViewById(R.id.creator_id_et);
		String newCrId = et.getText().toString();
		
		et = (EditText)rl.findViewById(R.id.partner_id_et);
		String newPartnerId = et.getText().toString();
		
		et = (EditText)rl.findViewById(R.id.inventory_id_et);
		String newInventoryId = et.getText().toString();
		
		Spinner sp = (Spinner)rl.findViewById(R.id.login_method_sp);
		// The position indexes LOGIN_METHOD_FLAGS directly, because the login spinner's adapter
		// lists the flags in that order.
		int newLMNum = sp.getSelectedItemPosition();

		CheckBox cb = (CheckBox)rl.findViewById(R.id.bypass_central_signin_cb);
		boolean bypass = cb.isChecked();
		
		cb = (CheckBox)rl.findViewById(R.id.force_phone_mode_cb);
		boolean forcePhone = cb.isChecked();
		
		et = (EditText)rl.findViewById(R.id.base_url_et);
		String newBaseUrl = et.getText().toString();
		
		PropsLoader props = PropsLoader.getProperties(activity);
		
		props.setCreatorId(newCrId);
		props.setProperty( PropsLoader.Property.partner_id, newPartnerId );
		props.setProperty( PropsLoader.Property.inventory_id, newInventoryId );
		props.setProperty( PropsLoader.Property.login_method, LOGIN_METHOD_FLAGS[newLMNum] );
		UBActivity.setBypassCentralSignIn(activity, bypass);
		UBActivity.setForcePhoneMode(activity, forcePhone);
		props.setBaseUrl(activity, newBaseUrl);
		
		// props.save comes after all setters, so one write covers every PropsLoader field changed
		// above.
		props.save(activity);
		
		TextView tv = (TextView)rl.findViewById(R.id.creator_id_tv);
		tv.setText(newCrId);
		tv = (TextView)rl.findViewById(R.id.partner_id_tv);
		tv.setText(newPartnerId);
		tv = (TextView)rl.findViewById(R.id.inventory_id_tv);
		tv.setText(newInventoryId);
		tv = (TextView)rl.findViewById(R.id.login_method_tv);
		tv.setText( getLoginMethodDescription(activity, LOGIN_METHOD_FLAGS[newLMNum]) );
		
		tv = (TextView)rl.findViewById(R.id.base_url_tv);
		// The URL is read back from props instead of reusing the typed text, so the TextView shows
		// whatever setBaseUrl actually stored.
		newBaseUrl = props.getBaseUrl(activity);
		tv.setText( newBaseUrl );
		
		// Set return values so that on dialog close, app is reset
		saveButtonPressed = true;
	}
	
}
