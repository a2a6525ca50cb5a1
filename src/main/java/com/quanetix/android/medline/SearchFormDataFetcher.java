/*
 * Loads the classic and clinical search form definitions and sends them to the caller's
 * postHandler as a two-element SearchFormData array, or null, in Message.obj. run() first reads
 * both forms from MedlineDB. If either is missing, it downloads all forms, and
 * postWebThreadHandler saves them and posts the result. Otherwise it posts the stored forms at
 * once, and versionCheckHandler later replaces any stored form whose "version" differs from the
 * downloaded one. Both inner handlers are created in the constructor, so they run on the
 * constructing thread's Looper, while run() may execute on another thread.
 */
package com.quanetix.android.medline;

import android.os.Handler;
import android.os.Message;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFormDataFetcher implements Runnable {

	private UBActivity activity;
	private MedlineCategory mc;
	private Handler postHandler;
	private Handler postWebThreadHandler;
	private Handler versionCheckHandler;
	/**
	 * Filled by run() or postWebThreadHandler and posted as Message.obj; index 0 is classic and
	 * index 1 is clinical.
	 */
	private SearchFormData[] searchFormDataArr;
	
	public SearchFormDataFetcher(UBActivity activity, MedlineCategory mc, Handler postHandler) {
		this.activity = activity;
		this.mc = mc;
		this.postHandler = postHandler;
		
		// Handles the download used when a stored form is missing. Each array element is named
		// clinical at index 1 and classic otherwise, then saved and placed in searchFormDataArr at
		// the same index. A JSON error, an empty body or offline state each post null to
		// postHandler instead.
		postWebThreadHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				String jsonArrFromWeb = (String)msg.obj;
				if (jsonArrFromWeb != null && jsonArrFromWeb.length() > 0) {

					try {
						JSONArray searchFormJSONs = new JSONArray(jsonArrFromWeb);
						int numSearchForms = searchFormJSONs.length();
						for (int i = 0; i < numSearchForms; i++) {
							JSONObject obj = (JSONObject)searchFormJSONs.get(i);
							SearchFormData sfd = new SearchFormData(i == 1 ? CLINICAL_SEARCH_FORM_NAME : CLASSIC_SEARCH_FORM_NAME, obj.toString());
							MedlineDB.getDB(SearchFormDataFetcher.this.activity).saveSavable(sfd, false);
							searchFormDataArr[i] = sfd;
						}
						msg = new Message();
						msg.obj = searchFormDataArr;
						SearchFormDataFetcher.this.postHandler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
						msg = new Message();
						msg.obj = null;
						SearchFormDataFetcher.this.postHandler.sendMessage(msg);
					}
				} else {
					msg = new Message();
					msg.obj = null;
					SearchFormDataFetcher.this.postHandler.sendMessage(msg);
				}
				// Returning false leaves the message to Handler.handleMessage as well, which does
				// nothing for a plain Handler.
				return false;
			}
		});
		
		// Background refresh run after the stored forms were already posted: it never messages
		// postHandler and only overwrites database entries whose versions differ.
		versionCheckHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				String jsonArrFromWeb = (String)msg.obj;
				if (jsonArrFromWeb != null && jsonArrFromWeb.length() > 0) {

					try {
						JSONArray searchFormJSONs = new JSONArray(jsonArrFromWeb);
						int numSearchForms = searchFormJSONs.length();
						for (int i = 0; i < numSearchForms; i++) {
							JSONObject obj = (JSONObject)searchFormJSONs.get(i);
							String jsonFromWeb = obj.toString();
							if (jsonFromWeb != null && jsonFromWeb.length() > 0) {
								MedlineDB mdb = MedlineDB.getDB(SearchFormDataFetcher.this.activity);
								String formName, dbJSON;
								// A missing stored form, unparsable JSON or an absent "version"
								// each leave the version empty. For example, a stored form with no
								// version meets a web form with version "3" and is replaced, while
								// two forms that both lack a version are left alone.
								String dbVersion = "";
								formName = (i == 1 ? CLINICAL_SEARCH_FORM_NAME : CLASSIC_SEARCH_FORM_NAME);
								SearchFormData dbSFD = (SearchFormData)mdb.getSavable(MedlineDB.SavableType.search_form, formName, false);
								if (dbSFD != null) {
									dbJSON = dbSFD.getParamsString();
									try {
										JSONObject medlineForm = new JSONObject(dbJSON);
										dbVersion = medlineForm.getString("version");
									} catch (JSONException jex) {}
								}
								
								String webVersion = "";
								try {
									JSONObject medlineForm = new JSONObject(jsonFromWeb);
									webVersion = medlineForm.getString("version");
								} catch (JSONException jex) {}
								
								if (!dbVersion.equals(webVersion)) {
									SearchFormData sfd = new SearchFormData(formName, jsonFromWeb);
									mdb.saveSavable(sfd, false);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return false;
			}
		});
	}

	private final String API_NAME = "msfapi";

	private static final String CLASSIC_SEARCH_FORM_NAME = "medl-classic";
	private static final String CLINICAL_SEARCH_FORM_NAME = "medl-clinical";

	@Override
	public void run() {

		// Reset on each run; when a download is needed, postWebThreadHandler writes into this same
		// array.
		searchFormDataArr = new SearchFormData[2]; 

		String classicSearchFormJSON = getSearchFormJSON(activity, mc, CLASSIC_SEARCH_FORM_NAME);
		String clinicalSearchFormJSON = getSearchFormJSON(activity, mc, CLINICAL_SEARCH_FORM_NAME);
		// One missing or empty form triggers a download of both, since the request asks for all
		// form types at once.
		if ((classicSearchFormJSON == null || classicSearchFormJSON.length() == 0) || 
			(clinicalSearchFormJSON == null || clinicalSearchFormJSON.length() == 0)) {
				// we don't have a stored version of the form so go get it from the web (if we can)
				callWebJSONBackgroundThread(activity, mc, postWebThreadHandler);
		} else {
			// we already have a db version of the form so save it in our searchFormDataArr instance member
			searchFormDataArr[0] = new SearchFormData(CLASSIC_SEARCH_FORM_NAME, classicSearchFormJSON);
			searchFormDataArr[1] = new SearchFormData(CLINICAL_SEARCH_FORM_NAME, clinicalSearchFormJSON);
			
			// try to get an updated version of this form from the web (if they are connected)
			callWebJSONBackgroundThread(activity, mc, versionCheckHandler);
			
			// and we can go ahead and set our categories using the stored db forms
			Message msg = new Message();
			// The stored forms are posted before the version check returns, so newer forms saved
			// by that check are only picked up by a later run that reads the database.
			msg.obj = searchFormDataArr;
			postHandler.sendMessage(msg);
		} 
	}
	
	/**
	 * Returns the stored JSON for formName, or null when none is saved; a null or empty name
	 * throws before the database is read.
	 */
	private String getSearchFormJSON(UBActivity activity, MedlineCategory mc, String formName) throws IllegalArgumentException {
		if ((formName == null) || (formName.length() == 0))
			throw new IllegalArgumentException("getSearchFormJSONFromWeb invalid formName '" + formName + "'");
		
		String json = null;
		SearchFormData sfd = (SearchFormData)MedlineDB.getDB(activity).getSavable(MedlineDB.SavableType.search_form, formName, false);
		if (sfd != null) {
			json = sfd.getParamsString();
		}
		return json;
	}

	/**
	 * Builds the msfapi request with form-type=all plus customer key, language code, platform and
	 * creator id, and passes postThreadHandler to PalmHelper.getWebDataInThread.
	 */
	private void callWebJSONBackgroundThread(UBActivity activity, MedlineCategory mc, Handler postThreadHandler) {
		// if they aren't connected this won't work
		if (UBActivity.getConnectionType(activity) != -1) {
			PropsLoader props = PropsLoader.getProperties(activity);
			String custKey = props.getCustomerKey();
			String language = activity.getString(R.string.country_code);
			String pl = UBActivity.getPlatform(activity.getTabMode());
			String cid = PropsLoader.getCreatorId(activity);

			String url = mc.getBaseUrl() + API_NAME + "?" + 
			"form-type=all&ck=" + custKey + "&ln=" + language + "&pl=" + pl + "&cid=" + cid; 

			PalmHelper.getWebDataInThread(activity, url, postThreadHandler);
		} else {
			// Offline, the handler still gets a message with null obj: the download path then
			// reports null to postHandler, and the version-check path does nothing.
			Message msg = new Message();
			msg.obj = null;
			postThreadHandler.sendMessage(msg);
		}
	}
}
