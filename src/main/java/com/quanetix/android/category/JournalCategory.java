/*
 * Represents a journal content category, created from a name and category code, from a name alone,
 * or from a parcel. It supplies its own database file, named from the category name and a content
 * id.
 */
package com.quanetix.android.category;

import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.utility.DatabaseFile;

public class JournalCategory extends ContentCategory {

   public JournalCategory(String name, int catCode) {
      super(name, 0, catCode, 0);
   }
   
   public JournalCategory(String name) {
      setName(name);
   }
   
   public JournalCategory(Parcel src) {
      super(src);
   }

   /**
    * Replaces the parent's database file setup. The file name comes from getDBNAME with this
    * category's name and the crId passed in.
    */
   @Override
   protected DatabaseFile initializeDBFile(String crId, String dataDir, String basePath) {
      return new DatabaseFile(getDBNAME(name, crId), dataDir, crId, false, 0, basePath);
   } 
   
   /**
    * Helper to inflate back from Parcelable.
    */
   public static final Parcelable.Creator<JournalCategory> CREATOR 
         = new Parcelable.Creator<JournalCategory>() {

       public JournalCategory createFromParcel(Parcel in) {
           return new JournalCategory(in);
       }
       
       public JournalCategory[] newArray(int size) {
           return new JournalCategory[size];
       }
   };   
}
