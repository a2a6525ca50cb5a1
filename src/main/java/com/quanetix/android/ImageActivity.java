/*
 * Shows one image in a WebView from the image_link_info string array: element 1 is parsed as a
 * resource bundle id, that bundle creates the image from elements 0 to 2, and the page shows
 * either the image file or an HTML error message. The options menu hides search and, unless there
 * is a single channel, offers a browse dialog of categories. Picking a clickable category opens
 * history, favorites, a Medline screen or an index screen, depending on the category type and tab
 * mode.
 */
package com.quanetix.android;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.quanetix.android.category.Category;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.images.ContentImage;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.view.CatsView;
import com.quanetix.android.view.FavsAndHistoryView;

public class ImageActivity extends UBActivity 
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// render the image view layout
		setContentView(getTabMode() ? R.layout.image_view_ll_tab : R.layout.image_view_ll);

	    // the link info of the image to show; [1] holds the resource bundle id
	    Bundle intentBundle = getIntent().getExtras();
	    // The array needs at least three elements, since indexes 0, 1 and 2 are read below.
	    String[] imgLinkInfo = intentBundle.getStringArray(IntentExtraField.image_link_info.name());
	    
	    // Passed to createImage and then to getImageErrorMessage, so any reason collected there
	    // ends up on the error page.
	    StringBuilder reasonForNullImage = new StringBuilder();
	    String imgResBundleIdStr = imgLinkInfo[1];
	    int imgResBundleId;
	    // A non-numeric id logs every element in brackets, e.g. [a][x][b], and returns without
	    // loading anything into the WebView.
	    try { imgResBundleId = Integer.parseInt(imgResBundleIdStr); }
	    catch(NumberFormatException nfe)
	    {
	    	String linkInfoString = "";
	    	for(String s: imgLinkInfo)
	    	{
	    		linkInfoString += "[" + s + "]";
	    	}
	    	
	    	Log.e("ub", "ImageActivity: could not display image: " + linkInfoString); 
	    	return;
	    }
	    
	    
	    // fetch the image
	    ContentImage ci = 
	    	ResourceBundle.getResourceBundle(this, imgResBundleId).createImage(
	    			this, imgLinkInfo[0], imgResBundleIdStr, imgLinkInfo[2], reasonForNullImage);

	    // if the image could not be created, show an error page instead
	    WebView wv = (WebView)findViewById(R.id.wv);
	    wv.getSettings().setBuiltInZoomControls(true);
	    
	    if ( ci == null )
	    {
	    	// A null image loads the error HTML under the base URL "img:notfound".
	    	wv.loadDataWithBaseURL("img:notfound", 
	    					ResourceBundle.getImageErrorMessage(imgLinkInfo, reasonForNullImage),
	        				"text/html", 
	        				"utf-8", 
	        				null);
	    }
	    else
	    {	    
	        String imgPath;
	        imgPath = ci.getFullFileName(this);
	            
			// The base URL joins element 1 and element 2, e.g. "7" and "12" give "img:7-12"; the
			// page is a single img tag pointing at the image's full file path.
			wv.loadDataWithBaseURL(	"img:" + imgLinkInfo[1] + "-" + imgLinkInfo[2], 
					"<html><body><img src=\"" + imgPath + "\"></body></html>", 
					"text/html", 
					"utf-8", 
					null);
	    }
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        
        // remove the search icon
        menu.findItem(R.id.action_search).setVisible(false);
 
        // with a single channel there is nothing to browse, so remove the 'Browse Channels' option
        if ( isSingleChannel(this) ) { removeMenuItem(menu, MenuType.browse); }
        
        return true;
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean result = false;
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) { finish(); result = true; } 
		else
		{
			MenuType mt = null;
			// Item ids are matched to MenuType by ordinal; an id outside 0 to values().length - 1
			// leaves mt null, and that item is consumed with true and no action.
			if ( (itemId >= 0) && (itemId < MenuType.values().length) ) { mt = MenuType.values()[itemId]; }
			
			if ( mt == null )
			{
				result = true;
			}
			else if ( mt == MenuType.browse )
			{
				final Dialog dialog = new Dialog(this, R.style.heading_dialog_style);
				
				final CatsView cv = new CatsView(this, 
						new Handler(new Handler.Callback() 
						{
							public boolean handleMessage(Message msg) 
							{							
								Category cat = (Category)msg.obj;
								// Taps on categories that are not clickable do nothing and leave
								// the dialog open.
								if ( cat.getIsClickable() )
								{
									dialog.dismiss();
									Intent dataImSendingForward = new Intent();

				                	if (cat instanceof HistoryCategory)
				            		{
				                		// History and favorites open the same activity, which is
				                		// told by goto_favs_history and the
				                		// favorites_or_history_or_notes ordinal which list to
				                		// show; this activity then finishes.
				                		dataImSendingForward.putExtra(IntentExtraField.goto_favs_history.name(), IntentExtraField.goto_favs_history.name());
				                		dataImSendingForward.setClass(ImageActivity.this, getTabMode() ? IndexAndRecActivity.class : FavoritesActivity.class);        			
				                		dataImSendingForward.putExtra(IntentExtraField.favorites_or_history_or_notes.name(), FavsAndHistoryView.ViewAllClickType.history.ordinal());
				                		startActivityForResult(dataImSendingForward, 0);
				                		finish();
				            		}
				                	else if (cat instanceof FavoritesCategory)				            	
				            		{
				        				dataImSendingForward.putExtra(IntentExtraField.goto_favs_history.name(), IntentExtraField.goto_favs_history.name());
				        				dataImSendingForward.setClass(ImageActivity.this, getTabMode() ? IndexAndRecActivity.class : FavoritesActivity.class);        				
				        				dataImSendingForward.putExtra(IntentExtraField.favorites_or_history_or_notes.name(), FavsAndHistoryView.ViewAllClickType.favorites.ordinal());
					                	startActivityForResult(dataImSendingForward, 0);
					                	finish();
				            		}
				                	else 
				                	{
				                		// Other categories open without finishing this activity,
				                		// so going back returns to the image.
				                		if ( cat != null )
				                		{
				                        	if ( cat instanceof MedlineCategory ) { dataImSendingForward.setClass(ImageActivity.this, MedlineActivity.class); }
				                        	else { dataImSendingForward.setClass(ImageActivity.this, getTabMode() ? IndexAndRecActivity.class : IndexActivity.class); }
				                    		dataImSendingForward.putExtra(IntentExtraField.category.name(), cat);
	                         		        startActivityForResult(dataImSendingForward, 0);
				                		}
				                	}					                									
								}
								return false;
							}
						}),
						(ViewGroup)getLayoutInflater().inflate(R.layout.browse_ll, null),
						R.id.browse_lv);
	        
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);		
	        
				dialog.setContentView(cv);
				dialog.setCanceledOnTouchOutside(true);
				
				WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
				DisplayMetrics dm = getDisplayMetrics(this);
				// Aims for 2.5 inches of height (densityDpi * 2.5 pixels) but at most the screen
				// height minus 40 px; e.g. 320 dpi on a 1280 px screen gives min(800, 1240) = 800.
				lp.height = Math.min((int)(dm.densityDpi * 2.5), dm.heightPixels - 40);
			    lp.gravity = Gravity.CENTER;
				lp.dimAmount = 0.5f;
			    lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
				dialog.getWindow().setAttributes(lp);
				
				dialog.show();
				result = true;
			}
			else 
			{
				// Menu types other than browse go to the base class.
				result = super.onOptionsItemSelected(item);
			}
		}		
		return result;
	}
}
