package com.quanetix.android.sync;

import java.util.StringTokenizer;

/**
 * Builds one queue entry, time|code|ui|type|command, escaped for use in a URL query.
 */
public class KeepRec {
	private String rec;

	public KeepRec(String urlIn, int code, String ui, String resID) {
		String type = "l", url, outermostTag, params, name, value, command;
		rec = "";

		// First break the url up into url and params.
		int paramsLoc = urlIn.indexOf('?');
		// urlIn must contain '?', and each param must contain '=', or substring throws.
		url = urlIn.substring(0, paramsLoc);
		params = urlIn.substring(paramsLoc + 1);
		
		// Get the tag for the current command.
		outermostTag = url.substring(url.indexOf(':') + 1);

		// Set the command string to the outermost element of the XML to post.
		command = "<" + outermostTag + " id=\"" + resID + "\">";
		
		// Build all the params as elements of the XML string.
		// Assumed params will be "name1=val1&name2=val2&..."
		StringTokenizer st = new StringTokenizer(params, "&");
		while(st.hasMoreTokens()) {
			String param = st.nextToken();
			// Gotta go through all name=value pairs.
			int equalsLoc = param.indexOf('=');
			name = param.substring(0, equalsLoc);
			value = param.substring(equalsLoc + 1);
			// The message parameter is left out of the XML.
			if(name.compareTo("message") != 0) {
				// Replace & with &amp;
				value = value.replace("&","&amp;");
				// Replace < with &lt;
				value = value.replace("<","&lt;");
				command += "<" + name + ">" + value + "</" + name + ">";
			}
		}
		// Finish the command  string.
		command += "</" + outermostTag + ">";
		// Pipes separate the record fields.
		command = command.replace("|"," ");
		
		rec = "" + System.currentTimeMillis() + "|" +
			      code + "|" +
			      ui + "|" +
			      type + "|" +
			      command;
		
		// Escape characters that are special in a URL query.
		rec = rec.replace("%","%25");
		rec = rec.replace("&","%26");
		rec = rec.replace("#","%23");
		rec = rec.replace("*","%2a");	
		rec = rec.replace("$","%24");
		rec = rec.replace(" ","+");
		rec = rec.replace("\n","%0a");
		rec = rec.replace("\r","%0d");
	}
	
	public String getRec(){
		return rec;
	}
	
}
