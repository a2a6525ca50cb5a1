/*
 * Wraps one search form's name and JSON definition as a savable of type search_form. The name
 * serves as storage key, view key and display text, the JSON is the stored parameter string, and
 * the form page is always -1.
 */
package com.quanetix.android.medline;

import android.os.Parcel;

public class SearchFormData extends MedlineDBSavable {

	private String formName;
	private String formJSON;
			
	public SearchFormData(String formName, String formJSON) {
		this.formName = formName;
		this.formJSON = formJSON;
	}
	
	@Override
	public MedlineDB.SavableType getSavableType() {
		return MedlineDB.SavableType.search_form;
	}

	@Override
	public String getKeyString() {
		return formName;
	}

	@Override
	public String getParamsString() {
		return formJSON;
	}

	@Override
	public int getFormPage() {
		return -1;
	}

	@Override
	public String getDisplayString() {
		return formName;
	}

	@Override
	public String getViewKey() {
		return formName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}	
}
