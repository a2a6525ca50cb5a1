/*
 * Refreshes every search widget instance passed to onUpdate, building each from the
 * search_widget_rl layout. When a speech recognizer activity exists, the voice button is shown and
 * the plain search button hidden; otherwise the reverse holds. The visible button gets a
 * PendingIntent that opens MainActivity with the widget_search extra set. Each widget's label is
 * set from the app name before the update is pushed to the AppWidgetManager.
 */
package com.quanetix.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.RemoteViews;

import java.util.List;

public class SearchWidgetProvider extends AppWidgetProvider {
	
	public static String ACTION_WIDGET_RECEIVER = "SearchWidget"; 
    
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
       
		
        for (int appWidgetId : appWidgetIds) {

			RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
					R.layout.search_widget_rl);
			
			Intent searchI = new Intent();
			searchI.setClass(context, MainActivity.class);
	
			PendingIntent pi;
	        
			int buttonId;

	        final PackageManager pm = context.getPackageManager();
	        List<ResolveInfo> activities = pm.queryIntentActivities(
	                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
	        // Only the visible button receives the click intent, since buttonId is set to
	        // whichever one is shown.
	        if (activities.size() != 0) {
		        // Use the voice search button for search.
	        	buttonId = R.id.voice_search_ib;
	    		remoteViews.setViewVisibility(R.id.voice_search_ib, View.VISIBLE);
	    		remoteViews.setViewVisibility(R.id.search_ib, View.GONE);
	        }else{
		        // Use the search button for search.
	        	buttonId = R.id.search_ib;
	    		remoteViews.setViewVisibility(R.id.voice_search_ib, View.GONE);
	    		remoteViews.setViewVisibility(R.id.search_ib, View.VISIBLE);
	        	
	        }
	        
	        // Mark the launch as coming from the search widget.
			searchI.putExtra(UBActivity.IntentExtraField.widget_search.name(), true);
	        // Every widget uses request code 0 and an equal intent, so PendingIntent.getActivity
	        // hands back the same PendingIntent for each.
	        pi = PendingIntent.getActivity(context, 0, searchI, 0);
			remoteViews.setOnClickPendingIntent(buttonId, pi);
	        
			String key = null;
			
			// With key null here, searchTitle starts empty, so the label becomes a space followed
			// by the app name.
			String searchTitle = key != null ? key : "";
			
			searchTitle = searchTitle + " "+context.getString(R.string.app_name);
			
			remoteViews.setTextViewText(R.id.search_widget_tv, searchTitle);
	        // Tell the AppWidgetManager to perform an update on the current app widget
	        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
	        
        }
	}
	
	

}
