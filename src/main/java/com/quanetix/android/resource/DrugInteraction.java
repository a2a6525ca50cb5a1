/*
 * Value object for one interaction found between two named drugs, holding its interaction code and
 * significance level; InteractionFile creates these and sorts them by significance.
 */
package com.quanetix.android.resource;

public class DrugInteraction {

	String drugAName = "";
	String drugBName = "";
	int    code = 0;
	int	   signifLevel = 5;
	
	public DrugInteraction() {
		
	}
	
	public DrugInteraction(String drugANameIn, String drugBNameIn, int codeIn, int signifLevelIn) {
		drugAName = drugANameIn;
		drugBName = drugBNameIn;
		code = codeIn;
		signifLevel = signifLevelIn;
	}
	
	public String getDrugAName() {
		return drugAName;
	}

	public String getDrugBName() {
		return drugBName;
	}

	public int getCode() {
		return code;
	}
	
	public int getSignif() {
		return signifLevel;
	}
}
