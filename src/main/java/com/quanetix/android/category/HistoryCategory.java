/*
 * Represents a history content category, named from a string resource or a given name, and
 * restorable from a parcel through its CREATOR.
 */
package com.quanetix.android.category;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.R;

public class HistoryCategory extends ContentCategory {
      
   public HistoryCategory(Context context) {
      setName(context.getString(R.string.history));
   }

   public HistoryCategory(String name) {
      setName(name);
   }
   
   /**
    * Adds no fields of its own, so ContentCategory restores all the state.
    */
   public HistoryCategory(Parcel in) {
      super(in);
   }
   
   /**
    * Helper to inflate using Parcelable.
    */
   public static final Parcelable.Creator<HistoryCategory> CREATOR 
         = new Parcelable.Creator<HistoryCategory>() {

       public HistoryCategory createFromParcel(Parcel in) {
           return new HistoryCategory(in);
       }
       
       public HistoryCategory[] newArray(int size) {
           return new HistoryCategory[size];
       }
   };
}
