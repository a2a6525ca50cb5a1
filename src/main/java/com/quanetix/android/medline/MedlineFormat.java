package com.quanetix.android.medline;

/**
 * A file format a citation can be exported in (SocialFormatListView).
 */
public class MedlineFormat {
	private String displayName;
	private String format;
	private String extension;

	public MedlineFormat(String displayName, String format, String extension) {
		this.displayName = displayName;
		this.format = format;
		this.extension = extension;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getFormat() {
		return format;
	}

	public String getExtension() {
		return extension;
	}
}
