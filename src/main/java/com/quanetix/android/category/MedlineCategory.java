package com.quanetix.android.category;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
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
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;

import java.util.StringTokenizer;

/**
 * Content category for medline. It also holds static helpers that recognise medline links, extract
 * their PMID and rewrite them as http urls.
 */
public class MedlineCategory extends ContentCategory {
   
   /**
    * Record url structure - /apis/medline/ebm/record/#######/full_citation
    */
   private static final String PMID_PREFIX = "medline/ebm/record/";
   /**
    * Matched only at the start of a url, whereas PMID_PREFIX is matched anywhere in it.
    */
   private static final String PMID_PREFIX_2 = "viewdb://medline?";
   private static final String DEFAULT_BASE_URL_APPEND = "apis/";
   
   /**
    * PMID url prefix used by the review viewer.
    */
   public static final String PMID_RECVIEW_PREFIX = "/medline/citation/";
   
   private int resId = -1;
   private String baseUrl = null;
   private int panelHeight = -1;
   
   // Whether the navigational elements are hidden.
   private boolean hideNav = false;
   
   /**
    * Create the category with the given name.
    * 
    * @param name Category name
    * @param ctx Context used to look up the base url, may be null
    */
   public MedlineCategory(String name, Context ctx) {
      setName(name);
      if (ctx != null) {
         baseUrl = PropsLoader.getProperties(ctx).getBaseUrl(ctx) + DEFAULT_BASE_URL_APPEND;
      } else { // no context, use a fixed base url
         baseUrl = "http://www.medref.example/" + DEFAULT_BASE_URL_APPEND;
      }
   }
   
   public MedlineCategory(Context context) {
      final ResourceDB db = ResourceDB.getResourceDB(context);     
      final ResourceRec mlcRR = db.getResourceByType(context, "MLC");
      // With no MLC record the constructor returns early, leaving resId at -1, baseUrl null and no
      // name set.
      if (mlcRR == null) {
         return;
      }
      resId = mlcRR.getIDasInt();
      
      // Extra contains two substrings: title ^ url
      final String rrExtra = mlcRR.getExtra();
      // Only the text before the first caret is used as the name. The base url comes from the
      // properties, not from the extra field.
      final int caretLoc = rrExtra.indexOf('^');

      final String name;
      if (caretLoc == -1) {
         name = rrExtra;
      } else {
         name = rrExtra.substring(0, caretLoc);
      }
      
      final PropsLoader props = PropsLoader.getProperties(context);
      baseUrl = props.getBaseUrl(context) + DEFAULT_BASE_URL_APPEND;
      
      setName(name);
   }
   
   public MedlineCategory(Parcel in) {
      // The read order must match writeToParcel; hideNav travels as an int, and only 1 reads back
      // as true.
      super(in);
      resId = in.readInt();
      baseUrl = in.readString();
      hideNav = in.readInt() == 1;
   }
   
   
   @Override
   public void setBanner(UBActivity activity, ViewGroup bannerHolder) {
      bannerHolder.removeAllViews();
      // Smart device in portrait mode, or any tablet, uses image only
      // Smart device in landscape uses text/icon banner, no image
      if (activity.getTabMode() || !UBActivity.isLandscape(activity)) {
         // -1 means not yet computed, so the bitmap is decoded at most once per instance.
         if (panelHeight == -1) {     
            final BitmapFactory.Options options = new BitmapFactory.Options();
            final DisplayMetrics dm = UBActivity.getDisplayMetrics(activity);
            options.inTargetDensity = dm.densityDpi;  
            final Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.img_grasp_banner, options);
            final int bannerWidth = bmp.getWidth();
            final int bannerHeight = bmp.getHeight();
            final int width = activity.getTabMode() ? dm.densityDpi * 2 : dm.widthPixels;
            // The height keeps the bitmap's aspect ratio: 600x100 at a width of 1200 gives 200.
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
      final LinearLayout ll = (LinearLayout)inflater.inflate(R.layout.cat_list_item, null); 

      final TextView tv = (TextView)ll.findViewById(R.id.list_item_text); 
      tv.setText(getName());

      final ImageView iv = (ImageView)ll.findViewById(R.id.list_item_image);
      CatImageCache.getCatImageCache().getCatIcon(activity, this, iv, false);
      bannerHolder.addView(ll);
   }

   /**
    * Getter for DB resource identfier.
    * 
    * @return DB resource identfier
    */
   public int getResId() {
      return resId;
   }

   /**
    * Getter to obtain base URL.
    * 
    * @return Base URL
    */
   public String getBaseUrl() {
      return baseUrl;
   }
   
   /**
    * Static helper to determine if a url string is a valid medline link.
    * 
    * @param url URL sting to check
    * @return true if medline url and false otherwise
    */
   public static boolean isMedlineUrl(String url) {
      return url.contains(PMID_PREFIX) || url.startsWith(PMID_PREFIX_2);
   }

   /**
    * Extract the PMID from a medline url, either from the record path or from the id/pmid
    * query parameter.
    * 
    * @param url url to strip PMID from
    * @return PMID if found in medline url and null otherwise
    */
   public static String getPMIDFromUrl(String url) {
      String pmid = null;
      int i = url.indexOf(PMID_PREFIX);
      if (i != -1) {
         i += PMID_PREFIX.length();
         // The PMID runs to the next slash or to the end of the string. For example,
         // "/apis/medline/ebm/record/12345/full_citation" gives "12345".
         final int j = url.indexOf('/', i);
         if (j != -1) {
            pmid = url.substring(i, j); // from pmid to slash
         } else {
            pmid = url.substring(i);    // from pmid to end of string
         }
      } else if (url.startsWith(PMID_PREFIX_2)) {
         // Parse viewdb url query for ID/PMID
         final Uri uri = Uri.parse(url);
         final String query = uri.getQuery();
         final StringTokenizer st = new StringTokenizer(query, "&");
         while (st.hasMoreTokens()) {
            final String paramStr = st.nextToken();
            final StringTokenizer paramST = new StringTokenizer(paramStr, "=");
            if (paramST.countTokens() == 2) {
               final String param = paramST.nextToken();
               // Parameter names match case-insensitively, and the first id or pmid pair wins.
               if (param.equalsIgnoreCase("id") || param.equalsIgnoreCase("pmid")) {
                  pmid = paramST.nextToken();
                  break;
               }
            }
         }
      }
      // Null when the url matches neither form, or when the query has no id or pmid pair.
      return pmid;
   }
   
   /**
    * Convert a medline url to the http full citation url under the given base url.
    * Other urls are returned unchanged.
    * 
    * @param baseUrl Base url for the http url
    * @param urlToConvert URL to convert
    * @return Converted url, or urlToConvert if it is not a medline url
    */
   public static String convertViewDBUrlToHttp(String baseUrl, String urlToConvert) {
      if (MedlineCategory.isMedlineUrl(urlToConvert)) {
         return baseUrl + MedlineCategory.PMID_PREFIX + MedlineCategory.getPMIDFromUrl(urlToConvert) + "/full_citation";
      }
      return urlToConvert;
   }

   @Override
   public void writeToParcel(Parcel out, int flags) {
      super.writeToParcel(out, flags);
      out.writeInt(resId);
      out.writeString(baseUrl);
      out.writeInt(hideNav ? 1 : 0);
   }
   
   /**
    * Sets whether the navigational elements are hidden.
    * 
    * @param hideNav navigational element display
    */
   public void setHideNav(boolean hideNav) {
      this.hideNav = hideNav;
   }
   
   /**
    * Getter for whether the navigational elements are hidden.
    * 
    * @return Navigational element display
    */
   public boolean getHideNav() {
      return hideNav;
   }
   
   /**
    * Boilerplate for Parcelable.
    */
   public static final Parcelable.Creator<ContentCategory> CREATOR 
         = new Parcelable.Creator<ContentCategory>() {

             // Declared as ContentCategory, but it always builds a MedlineCategory.
             public ContentCategory createFromParcel(Parcel in) {
                return new MedlineCategory(in);
             }
             
             public ContentCategory[] newArray(int size) {
                return new MedlineCategory[size];
             }
   };
   
}
