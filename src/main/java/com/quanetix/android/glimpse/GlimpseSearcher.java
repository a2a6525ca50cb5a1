package com.quanetix.android.glimpse;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.index.IndexManager;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.RecordView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class GlimpseSearcher {

	private ArrayList<ResourceRec> qluResources = new ArrayList<ResourceRec>();
	
	private ClipboardManagerWrapper cmw = null;
	
	private String creatorId;
	private UBActivity activity;
	
	private Handler navHandler;
	
	private HashMap<String, Index> indexMap = new HashMap<String, Index>();
	
	public GlimpseSearcher(final UBActivity activity, final Handler clipChangeHandler, Handler navHandler) {
		this.activity = activity;
		creatorId = PropsLoader.getCreatorId(activity);
		this.navHandler = navHandler;
		
		ResourceDB.getResourceDB(activity).getResourcesByType(activity, "QLU", qluResources, true);
		
		if (qluResources.size() > 0) {
			cmw = ClipboardManagerWrapper.getWrapper(activity, clipChangeHandler);
			if (! cmw.isAvailable())
				cmw = null;
			else {
				cmw.setClipChangeHandler(clipChangeHandler);
				
				Collections.sort(qluResources, new Comparator<ResourceRec>() {
					public int compare(ResourceRec rr1, ResourceRec rr2) {
			        	int i = 0;
			        	try {
			        		String rr1Blob = rr1.getBlobAsString();
			        		String rr1Pri = rr1Blob.trim().split(",")[0];
			        		String rr2Blob = rr2.getBlobAsString();
			        		String rr2Pri = rr2Blob.trim().split(",")[0];			        		
			        		i = Integer.parseInt(rr1Pri) - Integer.parseInt(rr2Pri);
			        	}
				    	catch (ArrayIndexOutOfBoundsException aioobe) {
				    		Log.e("ub", "GlimpseSearcher comparator " + aioobe + " comparing: " + rr1.getIDasInt() + " and "
				    				+ rr2.getIDasInt());
				    	}
			        	catch (NumberFormatException nfe) {
			        		Log.e("ub", "GlimpseSearcher comparator " + nfe + " comparing: " + rr1.getIDasInt() + " and "
				    				+ rr2.getIDasInt());
			        	}
			        	return i; 
					}
				});
			}
		}
	}
	public boolean isOK() {
		return (cmw != null);
	}
	
	public void search(final LinearLayout glimpseLL, final String searchText) {
		// prepare the glimpse views
		final ImageView catIV = (ImageView) glimpseLL.findViewById(R.id.record_list_item_iv);
		final TextView recTitleTV = (TextView) glimpseLL.findViewById(R.id.record_list_item_tv);
		final WebView wv = (WebView) glimpseLL.findViewById(R.id.glimpse_wv);
		wv.setWebViewClient(new GlimpseWebViewClient(activity, new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				Message msgForParent = new Message();
				msgForParent.obj = (Record) msg.obj;
				msgForParent.setData(msg.getData());
				navHandler.sendMessage(msgForParent);
				return false;
			}
		})));
		wv.setVisibility(View.GONE);
		final Button viewTopicB = (Button) glimpseLL.findViewById(R.id.view_record_b);
		final LinearLayout glimpseLoadingLL = (LinearLayout) glimpseLL.findViewById(R.id.glimpse_loading_ll);
		glimpseLoadingLL.setVisibility(View.VISIBLE);
		catIV.setImageDrawable(null);
		recTitleTV.setText(searchText);
		
		final Handler localPostSearchHandler = new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				glimpseLoadingLL.setVisibility(View.GONE);
				wv.setVisibility(View.VISIBLE);
				final IndexRecord ir = (IndexRecord) msg.obj;
				if (ir != null) {					
					viewTopicB.setVisibility(View.VISIBLE);
					CatImageCache.getCatImageCache().getCatIcon(activity, ir.getCategory(activity), catIV, false);						
					recTitleTV.setText(ir.getTitle(activity));
					wv.loadDataWithBaseURL(ir.getUrl(), ir.getHTML(), "text/html", "utf-8", null);
					viewTopicB.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Message msg = new Message();
							msg.obj = ir;
							Bundle b = new Bundle();
							b.putBoolean(RecordView.BundleKey.GLIMPSE_LINK.name(), true);
	 						msg.setData(b);
							navHandler.sendMessage(msg);
						}
					});					
				}
				else {
					viewTopicB.setVisibility(View.GONE);
					Context c = viewTopicB.getContext();
					wv.loadDataWithBaseURL("ap:noglimpsefound", c.getString(R.string.glimpse_not_found_msg_1) + TextUtils.htmlEncode(String.valueOf(searchText))
							+ c.getString(R.string.glimpse_not_found_msg_2), "text/html", "utf-8", null);
				}
				return false;
			}
		});
		
		new Thread(new Runnable() {
			public void run() {
				Message msg = new Message();
				
				for (ResourceRec qluRR : qluResources) {
					String catName = qluRR.getExtra();
					
					Index index = indexMap.get(catName);
					if (index == null) {
						IndexManager im = new IndexManager();
						im.read(activity, catName, false, creatorId);
						index = im.getIndex(0);
						indexMap.put(catName, index);
					}
					IndexEntry ie = index.glimpse(searchText);
					if (ie != null) {
						 if (ie.isSubindex())
							continue;
						 RecordUrl ru = new RecordUrl(ie.getId(), ie.getPage());
	                	 IndexRecord ir = new IndexRecord(ru, CategoriesDB.getCategoriesDB(activity).getCategory(catName), null, 0);
	                	 String css = "body{background-color:#fff;border-bottom-right-radius:20;border-bottom-left-radius:20;}";
	                	 ir.processHTML(activity, 0, css, true);
	                	 msg.obj = ir;
						 break;
					}
				}
				localPostSearchHandler.sendMessage(msg);
			}
		}).start();
	}
	public void unregister() {
		if (cmw != null) {
			cmw.removePrimaryClipChangedListener();
			cmw.setClipChangeHandler(null);
		}
	}
}
