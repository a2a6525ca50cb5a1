package com.quanetix.android.medline;

import android.view.View;

/**
 * Class wraps search inputs detailing the name as well as methods for setting,
 * checking for any data and checking its requiredness
 * 
 */
public abstract class SearchInputWrapper {
	private String name; // name paired with this value

	private boolean required; // whether this field is required

	/**
	 * Null until a subclass calls setView, so getView returns null before that.
	 */
	private android.view.View view;

	public SearchInputWrapper(String nam, boolean req) {
		this.view = null;
		name = nam;
		required = req;
	}

	protected void setView(View v) {
		this.view = v;
	}

	/**
	 * Check to see if the value of this input is non-empty
	 * 
	 * @return true if non-empty, false if empty
	 */
	public abstract boolean hasValue();

	/**
	 * Clears data in this input, if any
	 */
	public abstract void clear();

	/**
	 * Get a string that is entered or selected in this form.
	 * 
	 * @return string
	 */
	public abstract String getValue();

	/**
	 * Sets value based on String
	 * 
	 * @param s
	 */
	public abstract void setValue(String s);

	/**
	 * Runs required check method if this field is required. Always returns true
	 * if not required
	 * 
	 * @return true if valid, false if invalid
	 */
	public boolean requiredCheck() {
		// Fields not flagged required always pass without calling doRequiredCheck; setRequired can
		// change this at any time.
		boolean result;
		if (!required) {
			result = true;
		} else {
			// if this field is required, get validation from doRequiredCheck
			// method
			result = doRequiredCheck();
		}

		return result;
	}

	/**
	 * Subclass should implement this to determine if the current value of this
	 * required field is valid.
	 * 
	 * @return true if value is valid, false otherwise
	 */
	public abstract boolean doRequiredCheck();

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean req) {
		this.required = req;
	}

	public String getName() {
		return name;
	}

	public View getView() {
		return this.view;
	}

	public void setName(String name) {
		this.name = name;
	}

}
