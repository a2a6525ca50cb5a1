/*
 * String helpers that split text on a literal delimiter, with no regex, and strip a substring from
 * every array entry.
 */
package com.quanetix.android.utility;

import java.util.ArrayList;
import java.util.Vector;

public class StringFilter {
	
	/**
	 * Edits the given array in place and returns that same array, not a copy.
	 */
	public String[] remove(String[] sourceArr, String removeString) {
		// removes the given string from every string in the array
		for (int j = 0; j < sourceArr.length; j++) {
			sourceArr[j] = sourceArr[j].replace(removeString, "");
		}
		return sourceArr;
	}
	
	public static ArrayList<String> getStringArrayList(String data, String delimeter) {
		return getStringArrayList(data, delimeter, false);
	}
	
	public static ArrayList<String> getStringArrayList(String data, String delimeter, boolean trim) {
		String data_copy = data;
		ArrayList<String> list = new ArrayList<String>();
		int j = 0;
		int len = delimeter.length();
		// Each pass takes the text before the next delimiter and then drops the delimiter too. The
		// remainder after the last delimiter is always added, so "a,,b" split on "," gives "a",
		// "", "b", and an empty input gives one empty string.
		while ((j = data_copy.indexOf (delimeter)) != -1) {
			if (trim) {
				list.add(data_copy.substring(0, j).trim());
			} else {
				list.add(data_copy.substring(0, j));
			}
			data_copy = data_copy.substring(j + len);
		}
		if (trim) {
			list.add(data_copy.trim());
		} else {
			list.add(data_copy);			
		}
		new String("");
		return (list);
	}
	
	public static String[] getStringArray(String data, String delimeter) {
		String data_copy = data;
		Vector<Object> v = new Vector<Object>();
		int j = 0;
		int len = delimeter.length();
		// Splits exactly as getStringArrayList does without trimming, then copies the pieces into
		// a String array.
		while ((j = data_copy.indexOf (delimeter)) != -1) {
			v.addElement(data_copy.substring(0, j));
			data_copy = data_copy.substring(j + len);
		}
		v.addElement(data_copy);
		new String("");
		String[] item_s = new String[v.size()];
		for(int i=0;i<v.size();i++) {
			item_s[i]=(String)v.elementAt(i);
		}
		return (item_s);
	}
	 
}
