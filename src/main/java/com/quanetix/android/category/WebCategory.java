/*
 * Builds a category from the resource record with a given id. The name is the part of the extra
 * string before the first caret and the URL the part after it, with "%id%" replaced by the
 * supplied customer key. Whether a URL is present decides clickability, and both id and URL are
 * parceled after the base Category state.
 */
package com.quanetix.android.category;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;

public class WebCategory extends Category {

   private int resId;
   private String url;
   
   /**
    * Create the object from the DB record.
    * 
    * @param context Application context
    * @param resIdValue Resource DB identifier
    * @param customerKey Key substituted for %id% in the url
    */
   public WebCategory(Context context, int resIdValue, String customerKey) {
      
      resId = resIdValue;
      final ResourceDB db = ResourceDB.getResourceDB(context);
      final ResourceRec resRec = db.getResourceByID(context, resId);
      final String rrExtra = resRec.getExtra();

      final int caretLoc = rrExtra.indexOf('^');
      final String name;
      if (caretLoc == -1) {
         name = rrExtra;
      } else {
         name = rrExtra.substring(0, caretLoc);
      }
      
      url = (caretLoc == -1 ? null : rrExtra.substring(caretLoc + 1));
      if (url != null) {
         url = url.replace("%id%", customerKey);
      }
      
      setName(name);
   }
   
   /**
    * Leaves resId at 0 and the URL null, so the category is not clickable.
    */
   public WebCategory(String name) {
      setName(name);
   }

   /**
    * Called by Android.
    */
   public WebCategory(Parcel in) {
      super(in);
      resId = in.readInt();
      url = in.readString();
   }
   
   public int getResId() {
      return resId;
   }

   public String getUrl() {
      return url;
   }
   
   @Override
   public boolean getIsClickable() {
      // An empty URL, as from an extra that ends in a caret, also makes the category not
      // clickable.
      return url != null && url.length() > 0;
   }
   
   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel out, int flags) {
      // Written after the base state, in the same order the Parcel constructor reads them.
      super.writeToParcel(out, flags);
      out.writeInt(resId);
      out.writeString(url);
   }
   
   /**
    * Boilerplate for Parcelable.
    */
   public static final Parcelable.Creator<WebCategory> CREATOR 
         = new Parcelable.Creator<WebCategory>() {

             public WebCategory createFromParcel(Parcel in) {
                return new WebCategory(in);
             }
             
             public WebCategory[] newArray(int size) {
                return new WebCategory[size];
             }
   };

}
