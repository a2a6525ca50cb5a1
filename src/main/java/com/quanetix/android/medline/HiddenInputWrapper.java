package com.quanetix.android.medline;

/**
 * A search input with no view: a fixed parameter the form always sends.
 */
public class HiddenInputWrapper extends SearchInputWrapper {
	private String value;

	public HiddenInputWrapper(String name, String value) {
		super(name, false);
		this.value = value;
	}

	@Override
	public boolean hasValue() {
		return false;
	}

	@Override
	public void clear() {
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public void setValue(String s) {
		if (s != null)
			value = s;
	}

	@Override
	public boolean doRequiredCheck() {
		return true;
	}
}
