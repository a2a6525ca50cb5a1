package com.quanetix.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.quanetix.android.utility.PropsLoader;

public class NotifActivity extends UBActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		
		Log.i("jjj","NotifActivity onCreate");
		
		super.onCreate(savedInstanceState);
		
		// Record that the app was launched from a notification.
		PropsLoader props = PropsLoader.getProperties(this);
		// Both flags are stored before finishing, so the activity launched next can read them.
		props.setNotifLaunched(true, this);
		
		String notifAction = this.getIntent().getAction();

		if (notifAction.equals(GCMIntentService.NotificationAction.SYNC.name())){
			props.setDoSync(true, this);
		}
		
		// As task root, finishing alone would leave nothing on screen, so the app's launch intent
		// is started. Otherwise, finishing uncovers the activity beneath.
		if (isTaskRoot()){
            Log.i("jjj", "NotifActivity is task root");
            // Finish the current Activity, stopping it from being redisplayed
            finish();
	        // Start the app through its launch intent
	        final Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
	        startActivity(intent);
		}else{
            finish();
		}
		
		
	}
}
