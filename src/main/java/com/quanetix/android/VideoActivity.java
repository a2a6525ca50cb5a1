/*
 * Plays the media at the URL passed in the url intent extra through a MediaView, with the action
 * bar's up arrow closing the screen.
 */
package com.quanetix.android;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.quanetix.android.view.MediaView;

public class VideoActivity extends UBActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        Bundle extras = getIntent().getExtras();
        // The intent must carry extras; without them extras is null and this call throws.
        String url = extras.getString(IntentExtraField.url.name());
        MediaView mv = new MediaView(this, url);
		setContentView(mv.getMediaPlayerRL());
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Removes the browse item from the inherited menu.
        removeMenuItem(menu, MenuType.browse);
        return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        if(item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

}
