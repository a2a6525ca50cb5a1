/*
 * Gives a test screen whose sync button runs the sync steps directly on a worker thread, without
 * SyncService or any progress UI. Saved keep notes and statistics are sent first, then resources
 * are synced. The SQLite databases and the category database are loaded only if the resource step
 * succeeded, and failures are only logged. A second button replaces the screen with a new WebView.
 */
package com.quanetix.android;

import android.content.ContextWrapper;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.quanetix.android.sync.CatsSyncDB;
import com.quanetix.android.sync.KeepDB;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.sync.ResSyncDB;
import com.quanetix.android.sync.SQLiteDB;
import com.quanetix.android.sync.Statistics;
import com.quanetix.android.utility.PropsLoader;

public class TestActivity extends UBActivity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.test_activity);

        Button syncButton = (Button)findViewById(R.id.test_sync_b);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final UBActivity activity = TestActivity.this;

                // Settings and the Profile are read on the main thread and captured as finals for
                // the worker thread.
                PropsLoader props = PropsLoader.getProperties(activity);
                final String customerKey = props.getCustomerKey();
                final String baseUrl = props.getBaseUrl(activity);
                final String partnerId = props.getProperty(PropsLoader.Property.partner_id, "");
                final String creatorId = PropsLoader.getCreatorId(activity);

                // newUser is passed as false here, whereas SyncActivity derives it from the
                // donesyncing property.
                final Profile p  = new Profile(TestActivity.this, baseUrl, customerKey, false, null);
                final int naoForStats = p.getNaoForStats();
                final String baseDataDir = getString(R.string.base_data_dir);
                final CatsSyncDB catsSyncDB = new CatsSyncDB(TestActivity.this, baseDataDir,
                        creatorId, activity.getPackageName());

                // Seeds the category database from the stored profile string before the worker
                // thread calls its load.
                Profile.setCatsAndJournals(p.getProfileString(), catsSyncDB, baseDataDir, creatorId);

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        Log.i("sync", "sync service thread started, custkey: " + customerKey);

                        ContextWrapper context = TestActivity.this;

                        // try to send out any saved keep notes
                        new KeepDB().send(context, baseUrl, customerKey, partnerId);

                        // report stats here before we sync
                        new Statistics().send(context, baseUrl, customerKey, creatorId, naoForStats, TestActivity.this.getTabMode());

                        ResSyncDB resSyncDB = new ResSyncDB(context, baseDataDir, baseUrl, customerKey, creatorId, partnerId, TestActivity.this.getTabMode());
                        boolean resourceOk = resSyncDB.syncResources(null);

                        // When the resource sync fails, the SQLite and category steps are skipped
                        // and only components_incomplete is logged. The two later steps log
                        // update_incomplete tagged (1) or (2) to tell them apart.
                        if(resourceOk) {
                            SQLiteDB litedb = new SQLiteDB(baseUrl, baseDataDir, customerKey, creatorId, context);
                            if(!litedb.syncSQLiteDBs(null)){
                                Log.i("ub", context.getString(R.string.update_incomplete) + " (1)");
                            }

                            if (!catsSyncDB.load(null, baseUrl, customerKey)) {
                                Log.i("ub", context.getString(R.string.update_incomplete) + " (2)");
                            }

                        } else {
                            String errMsg = context.getString(R.string.components_incomplete);
                            Log.i("ub", "" + errMsg);
                        }

                    }
                }).start();
            }
        });

        Button webViewButton = (Button)findViewById(R.id.test_webview_b);
        webViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	WebView wv = new WebView(TestActivity.this);
                wv.loadUrl("");
            	// Replaces the test layout, so the buttons are gone until the activity is created
            	// again.
            	setContentView(wv);

            }
        });

        Button imageViewButton = (Button)findViewById(R.id.test_imageview_b);
        imageViewButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            	

            }
        });
    }
}
