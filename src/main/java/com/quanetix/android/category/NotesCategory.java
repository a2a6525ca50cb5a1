/*
 * Represents a notes content category, named from a string resource or from a name the caller
 * gives.
 */
package com.quanetix.android.category;

import android.content.Context;

import com.quanetix.android.R;

public class NotesCategory extends ContentCategory {
         
   public NotesCategory(Context context) {
      setName(context.getString(R.string.notes_category_title));
   }

   public NotesCategory(String name) {
      setName(name);
   }
}
