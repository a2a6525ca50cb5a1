package com.quanetix.android.index;

public class IndexSection {
	public String name;
	public int position;

	public IndexSection(String name, int position) {
		this.name = name;
		this.position = position;
	}

	public String toString() {
		return name;
	}
}
