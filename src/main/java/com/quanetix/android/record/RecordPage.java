/*
 * Builds the HTML for one record from a compressed data block. The constructor decompresses the
 * text, then runs a fixed chain of string passes: escape stray '<', strip palm-only sections, turn
 * newlines into <br/>, convert special characters, turn <t> markers into list items, and map
 * custom tags to HTML. The last two passes replace image references with local file paths obtained
 * through ResourceBundle. Order matters, because depalmify creates the "<a href=\"img:" links that
 * convertImageLinks then resolves. The finished page and the table flag are read through getPage
 * and getHasTable.
 */
package com.quanetix.android.record;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.images.BundleImage;
import com.quanetix.android.images.ContentImage;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.utility.DeCompressor;

public class RecordPage {
	private static final String
	
    // Image links start with: <a href="img:
    IMAGE_TAG_LINK_START = "<a href=\"img:",

    // All image tags start the same: <img
    IMAGE_TAG_START = "<img";
	/**
	 * Final HTML text, set once by the constructor.
	 */
	private String page = "";
	/**
	 * True when the text contains "<table" after special-character conversion, before the later
	 * passes run.
	 */
	private boolean hasTable = false;
	
	public RecordPage(Context context, int id, String ui, String permTitle, int dataPos, byte[] dataBlock, boolean v4)
	{
		hasTable = false;
		// A null block gives a fixed message page with hasTable left false.
		if (dataBlock == null)
			page = "Problem with data";
		else
		{
			DeCompressor dec = DeCompressor.getDecompressor(context, dataBlock, dataPos, v4);
			page = dec.decompress(context, dataBlock, dataPos, 6);
			// Escaping runs first, so every '<' that remains afterwards starts a tag.
			page = fixLess(page);

			page = removePalm(page);
			page = page.replace("\n", "<br/>");
			page = dec.convertSpecial(page);
			if (page.indexOf("<table") != -1)
				hasTable = true;

			page = fixHang(page);
			page = depalmify(page);
			page = loadInlineImages(context, page);
			page = convertImageLinks(context, page);
		}
	}
	
	/**
	 * Wraps each "<t>" item in "<ul><li class=...>" and turns every "</t>" into "</li></ul>",
	 * dropping the three-character marker itself. Class "hang" is used when the item starts with a
	 * short entity, a bullet or a dash; otherwise "rescontent" is used. Example: "<t>&bull;x</t>"
	 * gives a=0 and ';' at 8 (8 <= 10), so the result is "<ul><li
	 * class=\"hang\">&bull;x</li></ul>", since ';' is copied with the rest.
	 */
	private String fixHang(String in)
	{
		final String 	thStart = "<t>",
						thEnd = "</t>",
						oftRes = "<ul><li class=\"hang\">",
						oftRes2 = "<ul><li class=\"rescontent\">",
						endIt = "</li></ul>";
		int len = in.length();
		int a = in.indexOf(thStart);
		StringBuffer out = new StringBuffer(in.length());
		int start = 0;
		int end;
		while (a != -1)
		{
			out.append(in.substring(start, a));

			// A marker with fewer than six characters left to the end is copied unchanged with the
			// remaining text.
			if (a + 5 >= len)
			{
				start = a;
				break;
			}

			if (in.charAt(a + 3) == '&')
			{
				end = in.indexOf(';', a + 3);
				// An entity counts only if its ';' lies within seven characters after the '&'.
				if (end > a + 10 || end == -1)
				{
					out.append(oftRes2);
					start = a + 3;
				}
				else
				{
					out.append(oftRes);
					out.append(in.substring(a + 3, end));
					start = end;
				}
			}
			else if (in.charAt(a + 3) == '•' || in.charAt(a + 3) == '–')
			{
				end = a + 4;
				out.append(oftRes);
				out.append(in.substring(a + 3, end));
				start = end;
			}
			else if (in.charAt(a + 3) == '<')
			{
				end = in.indexOf("<img src=", a + 3);
				// An image tag that starts right after the marker is copied into the item through
				// its "/>".
				if (end == a + 3)
				{
					end = in.indexOf("/>", a + 3);
					out.append(oftRes2);
					out.append(in.substring(a + 3, end + 2));
					start = end + 3;
				}
				else
				{
					out.append(oftRes2);
					start = a + 3;
				}

			}
			else
			{
				out.append(oftRes2);
				start = a + 3;
			}

			a = in.indexOf(thStart, start);
		}

		out.append(in.substring(start));
		return out.toString().replace(thEnd, endIt);
	}

	/**
	 * For each "<a href=\"img:...\">...</a>" link, the first quoted value is parsed by
	 * BundleImage.processImageUrl. Its second field is the bundle number, which is used to create
	 * the image. On success, the link's opening tag is kept and its body becomes an <img> pointing
	 * at the image file. A null image becomes the bundle's error text, and an unparseable link is
	 * copied unchanged.
	 */
	private String convertImageLinks(Context context, String page)
	{
		String result = page;
		try
		{
			int pagePos = 0;
			int imgLoc, linkEndLoc;
			String oldImgLink;
			final int TAG_START_LEN = IMAGE_TAG_LINK_START.length();
			StringBuilder sb = new StringBuilder();
			do
			{
				imgLoc = page.indexOf(IMAGE_TAG_LINK_START, pagePos);
		        if (imgLoc != -1)
		        {
		            sb.append(page.substring(pagePos, imgLoc));
		            linkEndLoc = page.indexOf("</a>", imgLoc + TAG_START_LEN);
		            // If there is no "</a>", this substring throws, and the outer catch returns
		            // the page unchanged.
		            oldImgLink = page.substring(imgLoc, linkEndLoc + "</a>".length());
		            oldImgLink = oldImgLink.replace('\'', '"');   // in case apostrophies used
		            try
		            {
		                int quote1Loc = oldImgLink.indexOf('"') + 1;
		                int quote2Loc = oldImgLink.indexOf('"', quote1Loc);
		                String imgUrl = oldImgLink.substring(quote1Loc, quote2Loc);
		                String[] imageLinkInfo = BundleImage.processImageUrl(imgUrl);
		                if (imageLinkInfo != null && imageLinkInfo.length == 3)
		                {
			    			StringBuilder reasonForNullImage = new StringBuilder();
			    			ContentImage img = ResourceBundle.getResourceBundle(context, Integer.parseInt(imageLinkInfo[1])).createImage(context, imageLinkInfo[0], imageLinkInfo[1], imageLinkInfo[2], reasonForNullImage);
	            			if (img == null)
	            			    sb.append(ResourceBundle.getImageErrorMessage(imageLinkInfo, reasonForNullImage));
		            			else
		            				sb.append(oldImgLink.substring(0, oldImgLink.indexOf('>') + 1) + "<img src=\"" + img.getFullFileName(context) + "\"></a>");
		                }
		                else
		                    sb.append(oldImgLink);
		            }
		            catch (IndexOutOfBoundsException ioobe) {
		            		Log.e("ub", "RecordPage.convertImageLinks: " + ioobe);
		            		sb.append(oldImgLink);
		            }
		            catch (NumberFormatException nfe) {
		            		Log.e("ub", "RecordPage.convertImageLinks: " + nfe);
		            		sb.append(oldImgLink);
		            }

		            // Replacing one character with another keeps the length, so this still steps
		            // past the original link.
		            pagePos = imgLoc + oldImgLink.length();
		        }
			} while (imgLoc != -1);
	
			sb.append(page.substring(pagePos));
			result = sb.toString();
		}
		catch (IndexOutOfBoundsException ioobe) {
		    Log.e("ub", "RecordPage.convertImageLinks: " + ioobe);
		}
		return result;
	}

	/**
	 * Drops each "<palm>...</palm>" section, tags included, and removes the "<ppc>" tags while
	 * keeping their contents.
	 */
	private String removePalm(String in)
	{
		final String palmS = "<palm>";
		final String palmE = "</palm>";

		int a = in.indexOf(palmS);
		StringBuffer out = new StringBuffer(in.length());
		int start = 0;
		while (a != -1)
		{
			out.append(in.substring(start, a));
			int b = in.indexOf(palmE, a);
			if (b == -1)
			{
				// no closing tag: keep the rest as it is
				start = a;
				break;
			}
			// The 7 skips past the "</palm>" tag itself.
			start = b + 7;
			a = in.indexOf(palmS, start);
		}
		out.append(in.substring(start));
		return out.toString().replace("<ppc>", "").replace("</ppc>", "");
	}
	
	/**
	 * A '<' is escaped to "&lt;" when no '>' follows it, when another '<' comes first, or when the
	 * next character is below 'A' and not '/'. Example: in "a < b <i>", the '<' at 2 sees '<' at 6
	 * before '>' at 8, so it becomes "&lt;", while "<i>" is kept.
	 */
	private String fixLess(String in)
	{
		int a = in.indexOf('<');
		StringBuffer out = new StringBuffer(in);
		while (a != -1)
		{
			int b = out.indexOf(">", a + 1);
			int c = out.indexOf("<", a + 1);
			if (b == -1 || (c != -1 && c < b))
			{
				// Found stray '<'
				out.setCharAt(a, '&');
				out.insert(a + 1, "lt;");
				// The search restarts at the same spot because the inserted "lt;" holds no '<'.
				a = out.indexOf("<", a);
				continue;
			}
			else if (out.charAt(a + 1) < 'A' && out.charAt(a + 1) != '/')
			{
				// Found stray '<'
				out.setCharAt(a, '&');
				out.insert(a + 1, "lt;");
				a = out.indexOf("<", a);
				continue;
			}
			// Once a tag is accepted, scanning continues after its '>'.
			a = out.indexOf("<", b);
		}
		return out.toString();
	}
	
	/**
	 * The "app:" link form must be replaced before the general "<a l=\"" form; otherwise it would
	 * become an "ap:" link instead of an image link. Matching is case-sensitive, so <s> becomes
	 * subscript and <S> becomes superscript.
	 */
	public static String depalmify(String page)
	{
		return page.replace("<s>", "<sub>")
		.replace("<I>", "<b><i>")
		.replace("</I>", "</i></b>")
		.replace("</s>", "</sub>")
		.replace("<S>", "<sup>")
		.replace("</S>", "</sup>")
		.replace("<a l=\"app:", "<a href=\"img:")
		.replace("<a l=\"", "<a href=\"ap:")
		.replace("<col c=", "<font color=")
		.replace("</col>", "</font>")
		;
	}
	
	/**
	 * Rewrites only the quoted src value of each "<img" tag to the local image file, keeping the
	 * other attributes. If the URL is not a bundle image, the tag is kept as is; if no image can
	 * be created, the bundle's error text replaces the tag.
	 */
	public static String loadInlineImages(Context context, String page)
	{
		String result = page;
		int pagePos = 0;
		try
		{
			final int TAG_START_LEN = IMAGE_TAG_START.length();
			int imgLoc, imgEndLoc, srcLoc, srcQuote1Loc, srcQuote2Loc;
			String oldImgTag = null;
			StringBuilder sb = new StringBuilder();
			do
			{
				imgLoc = page.indexOf(IMAGE_TAG_START, pagePos);
		        if (imgLoc != -1)
		        {
		            sb.append(page.substring(pagePos, imgLoc));
		            imgEndLoc = page.indexOf('>', imgLoc + TAG_START_LEN);
		            // A tag with no '>' throws here, and the outer catch returns the page
		            // unchanged.
		            oldImgTag = page.substring(imgLoc, imgEndLoc + 1);
		            // convert apostrophes to double quotes
		            oldImgTag = oldImgTag.replace('\'', '"');
		            try
		            {
		                srcLoc = oldImgTag.indexOf("src");
		        				srcQuote1Loc = oldImgTag.indexOf('"', srcLoc) + 1;
		                srcQuote2Loc = oldImgTag.indexOf('"', srcQuote1Loc);
		                String imgUrl = oldImgTag.substring(srcQuote1Loc, srcQuote2Loc);
		                String imageLinkInfo[] = BundleImage.processImageUrl(imgUrl);
		                if (imageLinkInfo != null && imageLinkInfo.length == 3)
		                {
		        			StringBuilder reasonForNullImage = new StringBuilder();
		        			ContentImage img = ResourceBundle.getResourceBundle(context, Integer.parseInt(imageLinkInfo[1])).createImage(context, imageLinkInfo[0], imageLinkInfo[1], imageLinkInfo[2], reasonForNullImage);
		        			if (img == null)
		        			    sb.append(ResourceBundle.getImageErrorMessage(imageLinkInfo, reasonForNullImage));
		        			else
		                    {
		                        sb.append(oldImgTag.substring(0, srcQuote1Loc));
		                        String newImgSrcLink = img.getFullFileName(context);
		                        sb.append(newImgSrcLink);
		                        sb.append(oldImgTag.substring(srcQuote2Loc));
		                    }
		                }
		                else
		                    sb.append(oldImgTag); // not an image - add back what we have
		            }
        			catch (IndexOutOfBoundsException ioobe) {
        				sb.append(oldImgTag);   // Error - add back what we have
        				Log.e("ub", "RecordPage.loadInlineImages: " + ioobe);
        			}
        			catch (NumberFormatException nfe) {
        				// Nothing is appended on this path, so the tag is left out of the output.
        				Log.e("ub", "RecordPage.loadInlineImages: " + nfe);
        			}

		            // Steps past the whole original tag, whatever was written in its place.
		            pagePos = imgLoc + oldImgTag.length();
		        }
			} while (imgLoc != -1);
	
			sb.append(page.substring(pagePos));
			result = sb.toString();
		}
		catch (IndexOutOfBoundsException ioobe) {
		    Log.e("ub", "RecordPage.loadInlineImages: " + ioobe);
		}
		return result;
	}
	
	public String getPage()
		{ return page; }
	
	public boolean getHasTable()
		{ return hasTable; }
}
