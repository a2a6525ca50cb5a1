/*
 * Holds one index row: its display name, a target given either as id and page or as sub-index file
 * and offset, its category code, and display state such as level, expansion and header flags. Rows
 * are built from explicit values or decoded from a packed four-byte record. Sorting compares the
 * text key from toComp, and getUrl joins id, toc, page and anchor into a link string.
 */
package com.quanetix.android.index;

import com.quanetix.android.utility.PalmHelper;

public class IndexEntry  implements Comparable<IndexEntry> {

  /**
   * Bit masks tested against the first byte of a packed record; the byte constructor reads only
   * PAGELINK and INDEXLINK.
   */
  public static byte PAGELINK = 1;
  public static byte INDEXLINK  = -128;
  public static byte INDEX_NONALPHA = 64;
  public static byte INDEX_INTERACTION = 32;
  public static byte INDEX_TREE = 16;

  private String name;

  private int id, page;

  private byte type;

  private int offset, file;

  private boolean isalpha = false; //whether this item is alphabetical or not.
  private boolean subindex; //this item has sub index.

  private int level = 0;

  private boolean expanded = false;

  private int toc = 0;

  /**
   * Stays -1 until setIndexPosition is called.
   */
  private int indexPosition = -1;

  private boolean isSignificanceHeader = false;
  private boolean isSelectedDrugsHeader = false;
  private boolean isInteractionsHeader = false;
  private boolean isInteraction = false;

  private int catcode = 0;
  private String imgName = null;
  private String parentName = null;
  private String anchor = null;

  /**
   * Only the name is set; id, page, catcode and the link fields keep their zero defaults and
   * subindex is false.
   */
  public IndexEntry(String namein){
	  name = namein;
  }

  /**
   * Constructor.
   */
  public IndexEntry(
      String nameIn,
      int idIn,
      int pageIn,
      int catcodein,
      boolean subindexin,
      boolean isalphain,
      String imgName,
      String parentName,
      String anchor
    ){
    isalpha = isalphain;
	subindex = subindexin;
    name = nameIn;
    id = idIn;
    page = pageIn;
    catcode = catcodein;
    this.imgName = imgName;
    this.parentName = parentName;
    this.anchor = anchor;
  }

  /**
   * Constructor.
   * Used by passing in the raw data and letting this class process it.
   */
  public IndexEntry(byte[] in, int start, String inname, int catcodein){
    catcode = catcodein;
    name = inname;
    //bit zero if 1 means title has link to a page.
    if ((in[start + 0] & PAGELINK) != 0) {
      // The mask clears the link bit and the shift drops it, leaving bits 1-7 as the page: first
      // byte 0x0B gives 0x0A, then page 5.
      page = in[start + 0] & 254;
      page >>= 1;
      // Bytes 1-3 give the id, with zero passed as the leading byte.
      id = PalmHelper.getInt((byte) 0, in[start + 1],in[start + 2], in[start + 3]);
      subindex = false;
    }
    else if ((in[start + 0] & INDEXLINK) != 0) {
      type = in[start + 0];
      subindex = true;
      // A byte widened to int keeps its sign, so file values above 127 come out negative.
      file = in[start + 1];
      offset = PalmHelper.getShort(in[start + 2], in[start + 3]);
    }
    else {
      // With neither bit set, all four bytes form the id and there is no page.
      page = 0;
      id = PalmHelper.getInt(in[start + 0], in[start + 1],
                             in[start + 2], in[start + 3]);
      subindex = false;
     }
  }

  /**
   * Constructor.
   */
  public IndexEntry(String nameIn, int idIn, int pageIn, int catcodein, String imgName){
    this(nameIn, idIn, pageIn, catcodein, false, false, imgName, null, null);
  }

  public boolean isAlpha() {
    return isalpha;
  }

  public String toString() {
    return name;
  }

  /**
   * Builds a debug string; for example a sub-index row gives "+Name offset:12 file:3" and a page
   * row "Name code:7 page:2".
   */
  public String getInfo() {
    String temp = "";
    if (subindex)
      temp += "+";
    temp += name;
    if (subindex == false) {
      temp += " code:" + id;
      temp += " page:" + page;
    }
    else {
      temp += " offset:" + offset;
      temp += " file:" + file;
    }
    return temp;
  }

  public String getName() {
    return name;
  }

  public boolean isSubindex() {
    return subindex;
  }

  public int getId() {
    return id;
  }

  public void setLevel(int l) {
    level = l;
  }

  public int getLevel() {
    return level;
  }

  public byte getType() {
    return type;
  }

  public int getOffset() {
    return offset;
  }

  public int getFile() {
    return file;
  }

  public void setName(String namein) {
    name = namein;
  }

  void setExpanded(boolean ex) {
    expanded = ex;
  }

  public int getToc() {
    return toc;
  }

  public int getPage() {
    return page;
  }

  public boolean isExpanded() {
    return expanded;
  }

  public void setIndexPosition(int indexPosition) {
    this.indexPosition = indexPosition;
  }

  public int getIndexPosition() {
    return indexPosition;
  }

  public void setIsSignificanceHeader(boolean isHeader){
	  this.isSignificanceHeader = isHeader;
  }

  public void setIsSelectedDrugsHeader(boolean isSelectedDrugsHeader){
	  this.isSelectedDrugsHeader = isSelectedDrugsHeader;
  }

  public void setIsIntearctionsHeader(boolean isInteractionsHeader){
	  this.isInteractionsHeader = isInteractionsHeader;
  }

  public boolean getIsSignificanceHeader(){
	  return isSignificanceHeader;
  }

  public boolean getIsSelectedDrugsHeader(){
	  return isSelectedDrugsHeader;
  }

  public boolean getIsInteractionsHeader(){
	  return isInteractionsHeader;
  }


  public void setIsInteraction(boolean isInteraction){
	  this.isInteraction = isInteraction;
  }

  public boolean getIsInteraction(){
	  return isInteraction;
  }

  /**
   * The sort key is the lowercased name, three spaces, the catcode, then a space and two numbers
   * joined with no separator: id 12 with page 3 gives "123".
   */
  public String toComp() {
    String temp = new String(name.toLowerCase());
    temp += "   ";

    temp += catcode;

    if (subindex == false) {
      temp +=" "+ id + page;
    }
    else {
      temp +=" "+ offset + file;
    }

    return temp;
  }
  /**
   * A toc of -1 is written as 0; for id 42, toc 0, page 3 and anchor "sec" the result is
   * "42-0-3#sec", and with no anchor "42-0-3".
   */
  public String getUrl(){
      int toc = this.getToc();
      String anchor = this.getAnchor();
     if (toc == -1){ toc = 0; }
     final String url = anchor!=null?(this.getId() + "-" + toc + "-" + this.getPage() + "#" + anchor): (this.getId() + "-" + toc + "-" + this.getPage());
     return url;
  }
  /**
   * Keys compare as text, so numbers compare digit by digit: with equal names, catcode 10 sorts
   * before catcode 9.
   */
  public int compareTo(IndexEntry in) {
    return (toComp().compareTo(in.toComp()));
  }

  public int getCatCode(){
	  return catcode;
  }

  public boolean hasImageName(){
	  return imgName != null && imgName.length()>0;
  }
  /**
   * With no image name, or an empty one, the id as a string is used.
   */
  public String getImageName(){
	  return hasImageName() ? imgName : ("" + this.getId());
  }
  public String getParentName(){
	  return parentName;
  }
  public String getAnchor(){
	  return anchor;
  }
}
