package com.quanetix.android.medline;

import android.widget.EditText;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

/**
 * A text field of a search form; its view is a RelativeLayout holding the EditText R.id.et.
 */
public class EditTextWrapper extends SearchInputWrapper {
	private EditText et;

	public EditTextWrapper(UBActivity activity, String title, String parameter, boolean required) {
		super(parameter, required);
		RelativeLayout rl = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.medline_search_edit_text_rl, null);
		et = (EditText) rl.findViewById(R.id.et);
		et.setHint(title);
		setView(rl);
	}

	@Override
	public boolean hasValue() {
		return et.getText().length() > 0;
	}

	@Override
	public void clear() {
		et.setText("");
	}

	@Override
	public String getValue() {
		return et.getText().toString();
	}

	@Override
	public void setValue(String s) {
		et.setText(s == null ? "" : s);
	}

	@Override
	public boolean doRequiredCheck() {
		return hasValue();
	}
}
