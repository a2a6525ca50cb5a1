package com.quanetix.android.utility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * used to extract out section style level info using the stylesheet
 *
 */
public class SectionLevelStyle {
	
	/**
	 * Matches the three levels 0 to 2 handled below.
	 */
	public static final int MAX_NUM_LEVELS = 3;
	//default for level 0, this is used if level 0 does not exist in a record
	private static final String LEVEL_0_DEFAULT_FONT_COLOR = "#FFFFFF";
	private static final String LEVEL_0_DEFAULT_BACKGROUND_COLOR = "#62798f";
	private static final String LEVEL_0_DEFAULT_HIGHLIGHT_COLOR = "#FFFFFF00";
	//default for level 1, this is used if it does not exist in a record
	private static final String LEVEL_1_DEFAULT_FONT_COLOR = "#314d74";
	private static final String LEVEL_1_DEFAULT_BACKGROUND_COLOR = "#eff1f4";
	private static final String LEVEL_1_DEFAULT_HIGHLIGHT_COLOR = "#0000FF";
	//default for level 2, this is used if it does not exist in a record
	private static final String LEVEL_2_DEFAULT_FONT_COLOR = "#62798f";
	private static final String LEVEL_2_DEFAULT_BACKGROUND_COLOR = "#FFFFFF";
	private static final String LEVEL_2_DEFAULT_HIGHLIGHT_COLOR = "#0000FF";
	
	//this is the default background color to use to overwrite the one provided in the styleSheet
	private String backgroundColor = LEVEL_0_DEFAULT_BACKGROUND_COLOR;
	//this is the default text color to use to overwrite the one provided in the styleSheet
	private String fontColor = LEVEL_0_DEFAULT_FONT_COLOR;
	
	//level 0 (Section heading)
	private final String LEVEL_0_BACKGROUND_PATTERN = "h2.h\\s*\\{[^}]*background-color\\s*:\\s*([^\\s;]*)";
	/**
	 * The lookbehind stops "background-color" or any other "-color" property from matching as the
	 * font color. [^}]* keeps the match inside one rule block.
	 */
	private final String LEVEL_0_FONT_PATTERN = "h2.h\\s*\\{[^}]*(?<![-\\w])color\\s*:\\s*([^\\s;]*)";
	//level 1 (subsection heading)
	private final String LEVEL_1_BACKGROUND_PATTERN = "h2.h2\\s*\\{[^}]*background-color\\s*:\\s*([^\\s;]*)";
	private final String LEVEL_1_FONT_PATTERN = "h2.h2\\s*\\{[^}]*(?<![-\\w])color\\s*:\\s*([^\\s;]*)";
	//level 2 (inner subsection heading)
	private final String LEVEL_2_BACKGROUND_PATTERN = "h2.h3\\s*\\{[^}]*background-color\\s*:\\s*([^\\s;]*)";
	private final String LEVEL_2_FONT_PATTERN = "h2.h3\\s*\\{[^}]*(?<![-\\w])color\\s*:\\s*([^\\s;]*)";
	
	public SectionLevelStyle() 
	{
		
	}
	
	public String getBackgroundColor() 
	{
		return backgroundColor;
	}
	public void setBackgroundColor(String backgroundColor) 
	{
		this.backgroundColor = backgroundColor;
	}
	public String getFontColor() 
	{
		return fontColor;
	}
	public void setFontColor(String fontColor) 
	{
		this.fontColor = fontColor;
	}
	
	/**
	 * set the fontColor to grab for the corresponding level
	 * 
	 * @param css
	 * @return
	 */
	public String setFontColorForLevel(String css, int sectionLevel)
	{
		// css must not be null. A level outside 0 to 2 returns the current fontColor unchanged. A
		// missing or non-hex color falls back to the level default, not the current value.
		String fontColor = this.fontColor;
		String tempColor = "";
		switch(sectionLevel)
		{
			case 0:
				tempColor = findColor(LEVEL_0_FONT_PATTERN, css);
				if(!tempColor.equals("") && isHex(tempColor))
					fontColor = tempColor;
				else
					fontColor = LEVEL_0_DEFAULT_FONT_COLOR;
				break;
				
			case 1:
				tempColor = findColor(LEVEL_1_FONT_PATTERN, css);
				if(!tempColor.equals("") && isHex(tempColor))
					fontColor = tempColor;
				else
					fontColor = LEVEL_1_DEFAULT_FONT_COLOR;
				break;
				
			case 2:
				tempColor = findColor(LEVEL_2_FONT_PATTERN, css);
				if(!tempColor.equals("") && isHex(tempColor))
					fontColor = tempColor;
				else
					fontColor = LEVEL_2_DEFAULT_FONT_COLOR;
				break;
		}
		//save off the fontColor to this object
		this.setFontColor(fontColor);
		return fontColor;
	}
	
	/**
	 * set the backgroundColor to grab for the corresponding level
	 * 
	 * @param css
	 * @return
	 */
	public String setBackgroundColorForLevel(String css, int sectionLevel)
	{
		// Same rules as setFontColorForLevel, applied to the background patterns.
		String backgroundColor = this.backgroundColor;
		String tempColor = "";
		switch(sectionLevel)
		{
			case 0:
				tempColor = findColor(LEVEL_0_BACKGROUND_PATTERN, css);
				if(!tempColor.equals("") && isHex(tempColor))
					backgroundColor = tempColor;
				else
					backgroundColor = LEVEL_0_DEFAULT_BACKGROUND_COLOR;
				break;
				
			case 1:
				tempColor = findColor(LEVEL_1_BACKGROUND_PATTERN, css);
				if(!tempColor.equals("") && isHex(tempColor))
					backgroundColor = tempColor;
				else
					backgroundColor = LEVEL_1_DEFAULT_BACKGROUND_COLOR;
				break;
				
			case 2:
				tempColor = findColor(LEVEL_2_BACKGROUND_PATTERN, css);
				if(!tempColor.equals("") && isHex(tempColor))
					backgroundColor = tempColor;
				else
					backgroundColor = LEVEL_2_DEFAULT_BACKGROUND_COLOR;
				break;
		}
		//save off the background color to this object
		this.setBackgroundColor(backgroundColor);
		return backgroundColor;
	}
	
	/**
	 * parses out color string that it finds by using the passed
	 * in regex, return empty string if not found
	 * 
	 * @param needle - the regex
	 * @param haystack - the string to search through
	 * @return
	 */
	private String findColor(String needle, String haystack)
	{
		String color = "";
		Pattern pattern = Pattern.compile(needle);
        Matcher matcher = pattern.matcher(haystack);
        // Keeps the last match, so a later rule in the stylesheet wins over an earlier one.
        // Returns "" when nothing matches.
        while(matcher.find())
        {
        	color = matcher.group(1);
        }
        return color;
	}
	
	/**
	 * returns true if color contains hex string, returns false
	 * if something else is found
	 * 
	 * @param color
	 * @return
	 */
	private boolean isHex(String color)
	{
		//color must be 7 characters or more in length
		if(color.matches("#[0-9a-fA-F]{6,8}"))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * returns default background color for a level
	 * 
	 * @param level
	 * @return
	 */
	public static String getDefaultBackgroundColor(int level)
	{
		// Levels outside 0 to 2 get the level 0 default.
		String color = LEVEL_0_DEFAULT_BACKGROUND_COLOR;
		switch(level)
		{
			case 0:
				color = LEVEL_0_DEFAULT_BACKGROUND_COLOR;
				break;
			case 1:
				color = LEVEL_1_DEFAULT_BACKGROUND_COLOR;
				break;
			case 2:
				color = LEVEL_2_DEFAULT_BACKGROUND_COLOR;
				break;
		}
		return color;
	}
	
	/**
	 * returns default font color for level
	 * 
	 * @param level
	 * @return
	 */
	public static String getDefaultFontColor(int level)
	{
		String color = LEVEL_0_DEFAULT_FONT_COLOR;
		switch(level)
		{
			case 0:
				color = LEVEL_0_DEFAULT_FONT_COLOR;
				break;
			case 1:
				color = LEVEL_1_DEFAULT_FONT_COLOR;
				break;
			case 2:
				color = LEVEL_2_DEFAULT_FONT_COLOR;
				break;
		}
		return color;
	}
	
	/**
	 * returns default highlight color for level
	 * 
	 * @param level
	 * @return
	 */
	public static String getDefaultHighlightColor(int level)
	{
		String color = LEVEL_0_DEFAULT_HIGHLIGHT_COLOR;
		switch(level)
		{
			case 0:
				color = LEVEL_0_DEFAULT_HIGHLIGHT_COLOR;
				break;
			case 1:
				color = LEVEL_1_DEFAULT_HIGHLIGHT_COLOR;
				break;
			case 2:
				color = LEVEL_2_DEFAULT_HIGHLIGHT_COLOR;
				break;
		}
		return color;
	}
}
