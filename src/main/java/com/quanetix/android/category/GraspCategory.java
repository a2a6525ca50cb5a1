/*
 * Represents a category whose title and optional link come from a resource record's extra string.
 * The string is split at its first caret into title and URL, and "%id%" in the URL is replaced by
 * the customer key from the loaded properties. The category passes between components as a
 * Parcelable: it writes its record id and URL after the base Category state and reads them back in
 * the same order. setBanner fills a holder view with either a full-width banner image, whose
 * height is computed once and kept in panelHeight, or an inflated name-and-icon row.
 */
package com.quanetix.android.category;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;

public class GraspCategory extends Category {

   /**
    * Stays -1 when the category is built from a name only.
    */
   private int fcdRRId = -1;
   private String moreDecksUrl;
   private int panelHeight = -1;
   
   /**
    * Create the category from the DB record.
    * 
    * @param ctx Application context
    * @param fcdRR ResourceRec for grasp product
    */
   public GraspCategory(Context ctx, ResourceRec fcdRR) {
      
      // Extra contains two substrings: title ^ moreDecksUrl
      final String rrExtra = fcdRR.getExtra();
      final int caretLoc = rrExtra.indexOf('^');

      final String name;
      if (caretLoc == -1) {
         name = rrExtra;
      } else {
         name = rrExtra.substring(0, caretLoc);
      }
      fcdRRId = fcdRR.getIDasInt();
      moreDecksUrl = (caretLoc == -1 ? null : rrExtra.substring(caretLoc + 1));

      if (moreDecksUrl != null ) {
         final PropsLoader props = PropsLoader.getProperties(ctx);
         moreDecksUrl = moreDecksUrl.replace("%id%", props.getCustomerKey());
      }
      
      setName(name);
   }

   /**
    * Called by Android.
    */
   public GraspCategory(Parcel in) {
      super(in);
      fcdRRId = in.readInt();
      moreDecksUrl = in.readString();
   }
   
   public GraspCategory(String name) {
      setName(name);
   }
   
   /**
    * Clears the holder first, so repeated calls replace the banner rather than stacking views.
    */
   public void setBanner(UBActivity activity, ViewGroup bannerHolder) {
      bannerHolder.removeAllViews();
      // Smart device in portrait mode, or any tablet, uses image only
      // Smart device in landscape uses text/icon banner, no image
      if (activity.getTabMode() || !UBActivity.isLandscape(activity)) {
         // Measured on first use only. It is not written to the parcel, so a restored instance
         // measures again.
         if (panelHeight == -1) {     
            final BitmapFactory.Options options = new BitmapFactory.Options();
            final DisplayMetrics dm = UBActivity.getDisplayMetrics(activity);
            options.inTargetDensity = dm.densityDpi;  
            final Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.img_grasp_banner, options);
            final int bannerWidth = bmp.getWidth();
            final int bannerHeight = bmp.getHeight();
            // Tablets use two inches in pixels (densityDpi * 2) and phones use the screen width.
            // The height keeps the decoded bitmap's aspect ratio: a 480x120 bitmap at width 720
            // gives 180.
            final int width = activity.getTabMode() ? dm.densityDpi * 2 : dm.widthPixels;
            panelHeight = bannerHeight * width / bannerWidth;
         }

         final ImageView iv = new ImageView(activity);
         iv.setImageResource(R.drawable.img_grasp_banner);
         iv.setScaleType(ScaleType.FIT_XY);
         bannerHolder.addView(iv, new LayoutParams(LayoutParams.FILL_PARENT, panelHeight));
      } else {
         setIconAndTextBanner(activity, bannerHolder);
      }
   }
   
   private void setIconAndTextBanner(UBActivity activity, ViewGroup bannerHolder) {
      final LayoutInflater inflater = activity.getLayoutInflater();
      // Inflated without a parent, so the layout's root params are dropped and the holder applies
      // its defaults in addView.
      final LinearLayout ll = (LinearLayout)inflater.inflate(R.layout.cat_list_item, null); 

      final TextView tv = (TextView)ll.findViewById(R.id.list_item_text); 
      tv.setText(getName());

      final ImageView iv = (ImageView)ll.findViewById(R.id.list_item_image);
      CatImageCache.getCatImageCache().getCatIcon(activity, this, iv, false);
      bannerHolder.addView(ll);
   }   

   public int getResId() {
      return fcdRRId;
   }

   public String getMoreDecksUrl() {
      return moreDecksUrl;
   }
   
   /**
    * Always clickable, whether or not a URL was found.
    */
   @Override
   public boolean getIsClickable() {
      return true;
   }

   @Override
   public void writeToParcel(Parcel out, int flags) {
      // The order written here must match the Parcel constructor: base state, then id, then URL.
      super.writeToParcel(out, flags);
      out.writeInt(fcdRRId);
      out.writeString(moreDecksUrl);
   }   

   /**
    * Boilerplate for Parcelable.
    */
   public static final Parcelable.Creator<GraspCategory> CREATOR 
         = new Parcelable.Creator<GraspCategory>() {

             public GraspCategory createFromParcel(Parcel in) {
                return new GraspCategory(in);
             }
             
             public GraspCategory[] newArray(int size) {
                return new GraspCategory[size];
             }
   };
}
