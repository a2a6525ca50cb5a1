/*
 * Represents the sections index content category, holding the SectionsIndexAdapter handed in at
 * construction and a script tag that loads the bundled sections_index.js asset.
 */
package com.quanetix.android.category;

import android.content.Context;

import com.quanetix.android.R;
import com.quanetix.android.model.SectionsIndexAdapter;

public class SectionsIndexCategory extends ContentCategory {
   
   public static final String SECTIONS_INDEX_JS_INCLUDES = 
         "<script src='file:///android_asset/sections_index.js' type='text/javascript'></script>";
   
   private SectionsIndexAdapter adapter;
   
   public SectionsIndexCategory(Context ctx, SectionsIndexAdapter ada) {
      setName(ctx.getString(R.string.sections_category_title));
      adapter = ada;
   }
   
   /**
    * Leaves the adapter null, so getAdapter returns null for categories built by name.
    */
   public SectionsIndexCategory(String name) {
      setName(name);
   }
   
   public SectionsIndexAdapter getAdapter() {
      return adapter;
   }
   
}
