/*
 * Parses record locations of the form code-toc-section into an int code, an int toc and a string
 * section, after dropping any leading letters and colons. Every constructor builds such a string
 * and passes it through init. So "word:12-3-4.2" gives code 12, toc 3 and section "4.2". "12-7"
 * gives toc 0 and section "7", and a non-numeric code becomes -1.
 */
package com.quanetix.android.record;

public class RecordUrl
{
    private int code;
    private int toc;
    private String section;

    public RecordUrl(String url)
	{
	    init(url);
	}

    public RecordUrl(int id)
	{
	    init("" + id);
	}

    public RecordUrl(int id, int section)
	{
	    init("" + id + "-" + section);
	}

    public RecordUrl(int id, String section)
	{
	    init("" + id + "-" + section);
	}

    public RecordUrl(int id, int toc, String section)
	{
	    init("" + id + "-" + toc + "-" + section);
	}

    private void init(String url)
	{
	    // strip leading letters and colons (a code word prefix such as word:123)
	    while (url.length() > 0 && (Character.isLetter(url.charAt(0)) || url.charAt(0) == ':'))
		url = url.substring(1);

	    // Default values (if none on url)
	    code = 0;
	    toc = 0;
	    section = "0";

	    // Find and set id and section if present
	    String[] strs = url.trim().split("-", 3);
	    if (strs.length == 1)
	    {
			code = getIntOrFail(strs[0]);
			toc = 0;
			section = "0";
	    }
	    else if (strs.length == 2)
	    {
			code = getIntOrFail(strs[0]);
			toc = 0;
			section = strs[1];
	    }
	    else if (strs.length > 2)
	    {
			code = getIntOrFail(strs[0]);
			toc = getIntOrFail(strs[1], 0);
			section = strs[2];
	    }
    }

    private int getIntOrFail(String s)
		{ return getIntOrFail(s, -1); }

    private int getIntOrFail(String s, int defaultInt)
	{
	    int i = defaultInt;
	    try
		{ i = Integer.parseInt(s); }
	    catch (NumberFormatException e)
		{ ; }
	    return i;
	}

    public int getCode()
		{ return code; }

	public int getToc()
		{ return toc; }

    public String getSection()
		{ return section; }

    /**
     * Only the part before the first dot counts: "4.2" gives 4, and a non-number gives 0.
     */
    public int getSectionAsInt()
	{
	    int dotLoc = section.indexOf('.');
	    return (dotLoc != -1 ? getIntOrFail(section.substring(0, dotLoc), 0) : getIntOrFail(section, 0));
	}

    public String getUrlString()
		{ return code + "-" + toc + "-" + section; }

    @Override
	public String toString()
		{ return getUrlString(); }

	/**
	 * A non-negative sectionToForce replaces any existing #page anchor with #page plus that
	 * number. Otherwise an existing anchor is kept, or one is built from the section by dropping
	 * trailing dotted parts until the html has a matching id. Example: section "4.2.1" with only
	 * id="page4.2" in the html yields #page4.2.
	 */
	public static String appendSectionHash(String url, String html, int sectionToForce)
	{
		if (url.contains("#page"))
		{
			if (sectionToForce < 0)
				return url;
			url = url.substring(0, url.indexOf("#page"));
		}

		if (sectionToForce >= 0)
			return url + "#page" + sectionToForce;
		else
		{
			final String section = new RecordUrl(url).getSection();
			String pageMarker = "page" + section;
			// fall back to shorter section markers until one is found in the html
			if (html != null)
				while (!html.contains("id=\"" + pageMarker))
				{
					int lastDotLoc = pageMarker.lastIndexOf('.');
					if (lastDotLoc == -1)
						break;

					pageMarker = pageMarker.substring(0, lastDotLoc);
				}
			return url + "#" + pageMarker;
		}
	}
}
