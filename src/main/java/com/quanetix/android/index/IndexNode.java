package com.quanetix.android.index;

/** An index tab or special row; a positive code makes the tab itself a record. */
public class IndexNode {
	private String name;
	private int code;

	public IndexNode(String name) {
		this(name, 0);
	}

	public IndexNode(String name, int code) {
		this.name = name;
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public int getCode() {
		return code;
	}

	public boolean isRecord() {
		return code > 0;
	}

	public String toString() {
		return name;
	}
}
