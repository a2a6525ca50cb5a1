/*
 * Hosts the Medline search screen in one of two layouts: on tablets an IndexPanel search panel
 * sits beside a MedlineResultsFlipper, and on phones a single MedlineSearchContainer hands its
 * results on to MedlineSearchResultsActivity. onCreate reads the launching intent's saved search
 * or citation and its category, and may first show a MedlSignIn view; then initMedline builds the
 * layout and starts a favorites sync. The child views report back through Handlers. The
 * form-loaded handler replays the initial saved item into submitHandler, which checks connectivity
 * and renders a search or citation. updateActionBarHandler switches the menu into remove-favorites
 * mode, and goHomeHandler ends the activity with a go-home result.
 */
package com.quanetix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.drawer.NavDrawer;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.CitationView;
import com.quanetix.android.medline.MedlSignIn;
import com.quanetix.android.medline.MedlineDB;
import com.quanetix.android.medline.MedlineDB.SavableType;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.medline.MedlineResultsFlipper;
import com.quanetix.android.medline.MedlineSearchContainer;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.UBUrl;
import com.quanetix.android.view.IndexPanel;

import java.util.ArrayList;

public class MedlineActivity extends UBActivity {

    /**
     * Values carried in Message.arg1 to submitHandler: 4 makes phone mode finish after launching
     * results, 2 fills the search form from the SearchData before showing results, and 3 refreshes
     * favorites and leaves remove-favorites mode. Any other arg1 only builds results from msg.obj.
     */
    public static final int SUBMIT_HANDLER_FLAG_CLOSE_ACTIVITY_AFTER_IF_PHONE = 4;
    public static final int SUBMIT_HANDLER_FLAG_POPULATE_SEARCH_FORM = 2;
    public static final int SUBMIT_HANDLER_FLAG_UPDATE_RESULT_FAVORITES = 3;
    /**
     * Non-null only when the sign-in screen was shown; onKeyDown gives it the first chance to
     * consume Back.
     */
    private MedlSignIn msi = null;
    private MedlineCategory mc = null;
    /**
     * Saved search or citation taken from the launching intent. It is replayed only after the
     * search form reports that it has loaded, and stays null when neither extra is present.
     */
    private MedlineDBSavable initialMDBS = null;
    /**
     * True only when the intent had extras but carried neither a search nor a citation. In that
     * case the tablet index panel opens in portrait and the soft keyboard is not forced hidden.
     */
    private boolean setIndexToOpen = false;
    private RelativeLayout searchFormRL = null;
    private RelativeLayout searchResultsRL = null;
    private IndexPanel indexPanel = null;
    /**
     * Created only in tablet mode, so phone-mode code must not touch it.
     */
    private MedlineResultsFlipper mrfForTablet = null;
    /**
     * Despite the name, initMedline creates this container in both modes, because menu actions
     * such as recent searches and about call it on tablets too.
     */
    private MedlineSearchContainer mscForPhone = null;
    /**
     * Set only at the end of initMedline. The sign-in and no-connection paths return from onCreate
     * without building views, so callbacks that touch views check this first.
     */
    private boolean initialized = false;
    private NavDrawer drawer = null;

    private RelativeLayout medlAboutRL = null;
    /**
     * When true, the options menu hides its normal items and shows only the remove-favorites
     * action; onPrepareOptionsMenu reads it after each invalidateOptionsMenu.
     */
    private boolean showRemoveFavs = false; 
 
    /**
     * Fires when the search form signals it has loaded, so the form exists before it is populated.
     * A saved search is sent with flag 2 and a saved citation with flag 4; any other type goes out
     * with arg1 left at 0.
     */
    private Handler postSearchFormLoadHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (initialMDBS != null) {
                Message msg2 = new Message();
                msg2.obj = initialMDBS;
                if (initialMDBS.getSavableType() == SavableType.search) {
                    msg2.arg1 = SUBMIT_HANDLER_FLAG_POPULATE_SEARCH_FORM;
                } else if (initialMDBS.getSavableType() == SavableType.citation) {
                    msg2.arg1 = SUBMIT_HANDLER_FLAG_CLOSE_ACTIVITY_AFTER_IF_PHONE;
                }
                submitHandler.sendMessage(msg2);
            }
            return false;
        }
    });

    /**
     * Single entry point for showing a new or saved search or citation. When the connection type
     * is -1, only the no-connection dialog appears and the message is dropped, so no flag takes
     * effect.
     */
    private Handler submitHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (getConnectionType(MedlineActivity.this) == -1) {
            	showDialog(DialogType.no_connection.ordinal());
            } else {
                // This refresh runs before the obj check, so a flag-3 message with a null obj
                // still refreshes favorites and restores the normal menu.
                if (msg.arg1 == SUBMIT_HANDLER_FLAG_UPDATE_RESULT_FAVORITES) {
                    if (getTabMode()) {
                        mrfForTablet.notifyFavoritesListModelChanged();
                    }
                    showRemoveFavs = false;
                    invalidateOptionsMenu();
                    
                }
                MedlineDBSavable mdbs = (MedlineDBSavable)msg.obj;
                if (mdbs != null) {
                    // The cast relies on senders pairing flag 2 only with search objects, as
                    // postSearchFormLoadHandler does.
                    if (msg.arg1 == SUBMIT_HANDLER_FLAG_POPULATE_SEARCH_FORM) {
                        if (getTabMode()) {
                            indexPanel.populateSearchView((SearchData)mdbs);
                        } else {
                            mscForPhone.populateSearchFormView((SearchData)mdbs);
                        }
                    }
                    buildFromMDBS(mdbs);
                    // On phones buildFromMDBS has already started MedlineSearchResultsActivity.
                    // Finishing here means a citation opened straight from the intent leaves no
                    // search screen underneath it.
                    if (!getTabMode() && msg.arg1 == SUBMIT_HANDLER_FLAG_CLOSE_ACTIVITY_AFTER_IF_PHONE) {
                        finish();
                    }
                }
            }
            return false;
        }
    });

    /**
     * A what of 1 enters remove-favorites mode and any other value leaves it. The menu is
     * invalidated so that onPrepareOptionsMenu reapplies item visibility.
     */
    private Handler updateActionBarHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                showRemoveFavs = true;
                invalidateOptionsMenu();
            } else {
                showRemoveFavs = false;
                invalidateOptionsMenu();
            }
            return true;
        }
    });

    // finish with a go_home result for the calling activity
    private Handler goHomeHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Intent i = new Intent();
            // The extra holds its own name as its value, so the caller only needs to test for its
            // presence alongside RESULT_FIRST_USER.
            i.putExtra(IntentExtraField.go_home.name(), IntentExtraField.go_home.name());
            setResult(RESULT_FIRST_USER, i);
            finish();
            return false;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isKindleFire) {
            // Kindle Fire devices are locked to landscape before any layout is chosen.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        invalidateOptionsMenu();
        // Without a connection only the dialog is shown; initMedline never runs, so initialized
        // stays false.
        if (getConnectionType(this) == -1) {
        	getNoConnectionDialog(this,null,true).show();
        } else {

            Bundle b = getIntent().getExtras();
            if (b != null) {
                // A search extra takes precedence; the citation extra is read only when no search
                // extra is present.
                initialMDBS = (MedlineDBSavable)b.get(IntentExtraField.search_data.name());
                if (initialMDBS == null) {
                    initialMDBS = (MedlineDBSavable)b.get(IntentExtraField.medline_citation.name());
                    if (initialMDBS == null) {
                        setIndexToOpen = true;
                    }
                }
                if (!setIndexToOpen) {
                    // The keyboard is kept hidden when the screen opens straight into a saved
                    // item, because no typing is expected.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
                mc = (MedlineCategory)b.get(IntentExtraField.category.name());
            }

            getActionBar().setTitle(mc.getName());
            getActionBar().setIcon(R.drawable.btn_medline_up_normal);

            // In the Medl app with no customer key, the action bar is hidden and the sign-in view
            // is shown instead. initMedline is deferred to the sign-in handler, which builds the
            // views and then shows a welcome dialog whose learn-more button opens the about view
            // for the current mode.
            if (isMedlApp(this)) {
                PropsLoader props = PropsLoader.getProperties(MedlineActivity.this);
                String customerKey = props.getCustomerKey();
                if (customerKey == null || customerKey.length() == 0) {
                    Log.i("TTT", "isMedlll");

                    getActionBar().hide();
                    msi = new MedlSignIn(MedlineActivity.this, new Handler(new Handler.Callback() {

                        @Override
                        public boolean handleMessage(Message msg) {
                            initMedline();                 
                            
                            AlertDialog.Builder b = new AlertDialog.Builder(MedlineActivity.this);
                            b.setTitle(R.string.medl_welcome);
                            b.setMessage(R.string.medline_descriptive_text);
                            b.setNeutralButton("OK", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            b.setPositiveButton(R.string.learn_more, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (getTabMode()) {
                                        indexPanel.showAbout();
                                    } else {
                                        mscForPhone.showAbout();
                                    }

                                    dialog.dismiss();
                                }

                            });
                            AlertDialog d = b.create();
                            d.show();

                            return false;
                        }
                    }));
                    setContentView(msi);
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    return;
                } else {
                    getActionBar().show();
                }
            } else {
                // Outside the Medl app the action bar always offers up navigation, which
                // onOptionsItemSelected turns into a go-home result.
                getActionBar().setDisplayHomeAsUpEnabled(true);
                getActionBar().setHomeButtonEnabled(true);
            }

            initMedline();
        }
    }

    /**
     * Builds the UI for the current mode and starts a favorites sync whose completion handler
     * refreshes favorites in whichever view is shown. It runs once, either from onCreate or from
     * the sign-in handler.
     */
    private void initMedline() {
        if (getTabMode()) {
            // The phone container is built on tablets as well, although it is never set as
            // content, because menu handlers call it in both modes.
            mscForPhone = new MedlineSearchContainer(MedlineActivity.this, mc, submitHandler, postSearchFormLoadHandler,
                    goHomeHandler, updateActionBarHandler);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            initTabModeView();
            // The sync callback uses mrfForTablet, which initTabModeView has just created, so the
            // view must be built before the sync starts.
            SyncFavorites.getSyncFavorites(MedlineActivity.this).sync(new Handler(new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    mrfForTablet.notifyFavoritesListModelChanged();
                    return false;
                }
            }));

        } else {
            getActionBar().show();
            mscForPhone = new MedlineSearchContainer(MedlineActivity.this, mc, submitHandler, postSearchFormLoadHandler,
                    goHomeHandler, updateActionBarHandler);
            setContentView(mscForPhone);
            SyncFavorites.getSyncFavorites(MedlineActivity.this).sync(new Handler(new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    mscForPhone.updateFavRecentStates(MedlineActivity.this);
                    return false;
                }
            }));
        }

        // Set only after every view for the mode exists, so callbacks checking it can use them.
        initialized = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The menu is invalidated first because recent-search visibility depends on the database
        // count, which a child activity may have changed.
        invalidateOptionsMenu();
        if (initialized) {
            // speech recognized user string
            if (requestCode == 15589 && resultCode == RESULT_OK) {
                ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (matches != null && matches.size() > 0) {
                    if (getTabMode()) {
                        indexPanel.populateSearchViewEditText(matches.get(0));
                    } else {
                        mscForPhone.populateSearchViewEditText(matches.get(0));
                    }
                }
                return;
            } else {
                if (!getTabMode()) {
                    // Any other result, such as returning from the results activity started with
                    // request code 1, refreshes the phone container's favorite and recent state.
                    mscForPhone.updateFavRecentStates(this);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Inflates the tablet layout for the current orientation and re-parents the long-lived
     * IndexPanel and flipper into it. It runs on the first build, on each configuration change and
     * from the about close button. The panel and flipper are created once and reused, so their
     * state survives rotation; later calls only pass the panel the new configuration and overlay.
     */
    private void initTabModeView() {
        boolean isLandscape = isLandscape(this);
        setContentView(isLandscape ? R.layout.main_medline_rl_tab_land : R.layout.main_medline_rl_tab);

        if (isMedlApp(this)) {
            // For the Medl app the up affordance appears only in portrait, where the home action
            // toggles the index panel.
            getActionBar().setDisplayHomeAsUpEnabled(!isLandscape);
            getActionBar().setHomeButtonEnabled(!isLandscape);
            getActionBar().show();

        } else {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);
        }

        // The overlay may be absent from a layout, hence the null check. Tapping it closes the
        // panel, but only in portrait.
        RelativeLayout blackRL = (RelativeLayout)findViewById(R.id.record_black);

        if (blackRL != null) {
            blackRL.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (indexPanel != null && !isLandscape(MedlineActivity.this)) {
                        indexPanel.setOpen(false, true);
                    }
                }
            });
        }

        if (indexPanel == null) {
            indexPanel = new IndexPanel(mc, MedlineActivity.this, null, null, null, submitHandler, null,
                    postSearchFormLoadHandler, null, blackRL, updateActionBarHandler);
            mrfForTablet = new MedlineResultsFlipper(MedlineActivity.this, mc, null, indexPanel);

            if (!isLandscape) {
                // The initial open state is applied only in portrait; in landscape the panel is
                // left in its default state.
                indexPanel.setOpen(setIndexToOpen, true);
            }
        } else {
            indexPanel.configChanged(this);
            indexPanel.setRecordBlack(blackRL);
        }
        searchFormRL = (RelativeLayout)findViewById(R.id.search_form_rl);
        // Callers empty the old containers first because Android refuses to add a view that still
        // has a parent. This clears the freshly inflated container before adding the reused panel.
        searchFormRL.removeAllViews();
        searchFormRL.addView(indexPanel);

        searchResultsRL = (RelativeLayout)findViewById(R.id.search_results_layout_lrg);
        searchResultsRL.removeAllViews();
        searchResultsRL.addView(mrfForTablet);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Before initialization there are no views to rebuild, so the super call is all that
        // happens.
        if (initialized) {
            if (getTabMode()) {
                searchFormRL.removeAllViews();
                searchResultsRL.removeAllViews();
                initTabModeView();
                if (indexPanel != null) {
                    indexPanel.changedConfiguration(newConfig);
                }
            } else {
                mscForPhone.updateUI(this);
            }
            invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed in priority order: sign-in navigation, then tablet panel edit mode,
        // then one flipper slide back, or phone container edit mode. Only if none of these applies
        // does the default handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (msi != null && msi.goBack()) {
                return true;
            } else {
                if (getTabMode()) {
                    if (indexPanel != null && indexPanel.exitEditMode()) {
                        return true;
                    } else if (mrfForTablet != null && mrfForTablet.canGoBack()) {
                        mrfForTablet.showPreviousSlide();
                        return true;
                    }
                } else {
                    if (mscForPhone != null && mscForPhone.exitEditMode()) {
                        return true;
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * On tablets, a search replaces the flipper's results and a citation pushes a CitationView
     * keyed by getViewKey; in portrait the panel then closes so results are visible. On phones,
     * the item and category go to MedlineSearchResultsActivity with request code 1, and
     * onActivityResult refreshes state on return.
     */
    private void buildFromMDBS(MedlineDBSavable mdbs) {
        // determine if it's search results or citation view
        if (getTabMode()) {
            if (mdbs.getSavableType() == SavableType.search) {
                SearchData sd = (SearchData)mdbs;
                mrfForTablet.updateSearchResults(sd);
            } else if (mdbs.getSavableType() == SavableType.citation) {
                if (mrfForTablet != null) {
                    Citation c = (Citation)mdbs;
                    CitationView cv = new CitationView(MedlineActivity.this, mrfForTablet, mc, c);
                    mrfForTablet.pushView(cv, c.getViewKey(), false);
                }
            }
            if (!isLandscape(this)) {
                indexPanel.setOpen(false, true);
            }
        } else {
            Intent i = new Intent();
            i.setClass(this, MedlineSearchResultsActivity.class);

            if (mdbs.getSavableType() == SavableType.search) {
                i.putExtra(IntentExtraField.search_data.name(), (SearchData)mdbs);
            } else if (mdbs.getSavableType() == SavableType.citation) {
                i.putExtra(IntentExtraField.medline_citation.name(), (Citation)mdbs);
            }
            i.putExtra(IntentExtraField.category.name(), mc);
            startActivityForResult(i, 1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Home is resolved as a cascade. A tablet in portrait with the panel closed opens the
            // panel. The Medl app in tablet portrait with the panel open does nothing. The Medl
            // app with no drawer toggle, or one that handles the item, does nothing more. Every
            // other case returns the same go-home result as goHomeHandler.
            if (getTabMode() && !isLandscape(MedlineActivity.this) && !indexPanel.isOpen()) {
                indexPanel.setOpen(true, false);
            } else if (isMedlApp(MedlineActivity.this) && getTabMode() && !isLandscape(MedlineActivity.this) && indexPanel.isOpen()) {
                // nothing to do
            } else if (isMedlApp(MedlineActivity.this) && (drawer == null || drawer.getToggle() == null
                    || drawer.getToggle().onOptionsItemSelected(item))) {
                // no toggle, or handled by the drawer toggle
            } else {
                Intent i = new Intent();
                i.putExtra(IntentExtraField.go_home.name(), IntentExtraField.go_home.name());
                setResult(RESULT_FIRST_USER, i);
                finish();
            }
        } else if (id == R.id.action_search) {
            // consumed without action
        } else if (id == R.id.action_medl_recent) {
            mscForPhone.showRecentSearchesDialog(MedlineActivity.this, mscForPhone.getSubmitHandler());
        } else if (id == R.id.action_medl_about) {
            // The container records that about is showing before either mode displays it, so its
            // later UI update reflects the about state.
            mscForPhone.setShowingMedlAbout(true);
            if (getTabMode()) {
                indexPanel.showAbout();;
            } else {
                buildMedlAboutView(this);
                mscForPhone.showAbout();
                mscForPhone.updateUI(MedlineActivity.this);
            }
        } else if (id == R.id.back_button) {
            // Steps back only when the flipper has a previous slide; otherwise the press is
            // consumed with no effect.
            if (mrfForTablet.canGoBack()) {
                mrfForTablet.showPreviousSlide();
            }
        } else if (id == R.id.action_remove_medl_favs) {
            if (getTabMode()) {
                // Removal goes to whichever view owns the checked favorites list in the current
                // mode.
                indexPanel.removeCheckedFavorites();
            } else {
                mscForPhone.removeCheckedFavorites();
            }
            
        } else {
            result = super.onOptionsItemSelected(item);

        }
        return result;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.home_button).setVisible(!showRemoveFavs);
        menu.findItem(R.id.action_remove_medl_favs).setVisible(showRemoveFavs);
        
        if (isMedlApp(this)) {
            menu.findItem(R.id.action_medl_about).setVisible(!showRemoveFavs);
        }
        menu.findItem(R.id.action_medl_recent).setVisible((MedlineDB.getDB(this).getNumSavables(false) > 0) && !showRemoveFavs);
        
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        if (!isMedlApp(this)) {
            if (getTabMode()) {
                menu.findItem(R.id.home_button).setVisible(true);
            } else {
                addMenuItem(menu, MenuType.home, getString(R.string.action_home_button), R.drawable.btn_home_normal);
            }
        }

        menu.findItem(R.id.action_search).setVisible(false);
        if (isMedlApp(this) && initialized) {
            menu.findItem(R.id.action_medl_about).setVisible(true);
        }
        menu.findItem(R.id.action_medl_recent).setVisible(MedlineDB.getDB(this).getNumSavables(false) > 0);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Builds the Medl app about view by appending four sections to the content layout in order: a
     * text and button that launches the app store, a video image, and three text-and-button
     * sections that open web pages. Each URL is the base URL, a page path and a query ending in
     * the customer key.
     */
    private void buildMedlAboutView(UBActivity activity) {
        if (isMedlApp(MedlineActivity.this)) {
            LayoutInflater li = activity.getLayoutInflater();

            medlAboutRL = (RelativeLayout)li.inflate(R.layout.medl_about_rl, null);

            Button closeB = (Button)medlAboutRL.findViewById(R.id.close_b);
            closeB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing empties both containers before rebuilding the tablet view, for the
                    // same single-parent reason as in initTabModeView.
                    searchFormRL.removeAllViews();
                    searchResultsRL.removeAllViews();
                    initTabModeView();

                }
            });


            PropsLoader props = PropsLoader.getProperties(activity);
            // Both values are read once and captured by the click listeners, so clicks use the
            // values current when the view was built.
            final String baseUrl = props.getBaseUrl(activity);
            final String customerKey = props.getCustomerKey();

            LinearLayout ll = null;
            TextView tv = null;
            Button b = null;


            LinearLayout medlAboutContentLL = (LinearLayout)medlAboutRL.findViewById(R.id.medl_about_content_ll);

            // first section
            ll = (LinearLayout)li.inflate(R.layout.medl_about_tv_and_b, null);
            tv = (TextView)ll.findViewById(R.id.tv);
            b = (Button)ll.findViewById(R.id.b);
            tv.setText(R.string.medl_about_text_1);
            b.setText(R.string.medl_button_text_1);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    marketLaunchForUnboundApps(activity);
                }
            });
            medlAboutContentLL.addView(ll);

            // small video panel

            ImageView iv = new ImageView(activity);
            iv.setImageResource(R.drawable.img_medl_video_link);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The video link opens through UBUrl.webLaunch, while the other sections open
                    // in an in-app web dialog with a handler that ignores its message.
                    String url = baseUrl + "medline_walkthrough_an" + "?svar=a%7Cub&svar=c%7Cmedl_vid_an&" + "akey=" + customerKey;
                    UBUrl.webLaunch(url, activity);
                }
            });
            medlAboutContentLL.addView(iv);

            // second section
            ll = (LinearLayout)li.inflate(R.layout.medl_about_tv_and_b, null);
            tv = (TextView)ll.findViewById(R.id.tv);
            b = (Button)ll.findViewById(R.id.b);
            tv.setText(R.string.medl_about_text_2);
            b.setText(R.string.medl_button_text_2);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = baseUrl + "ucentral_medline" + "?svar=a%7Cub&svar=c%7Cmedl_lm_an&" + "akey=" + customerKey;
                    MedlineResultsFlipper.showWebDialog(url, activity, mc, new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            return false;
                        }
                    }));
                }
            });
            medlAboutContentLL.addView(ll);

            // third section
            ll = (LinearLayout)li.inflate(R.layout.medl_about_tv_and_b, null);
            tv = (TextView)ll.findViewById(R.id.tv);
            b = (Button)ll.findViewById(R.id.b);
            tv.setText(R.string.medl_about_text_3);
            b.setText(R.string.medl_button_text_3);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = baseUrl + "support" + "?svar=a%7Cub&svar=c%7Cmedl_sup_an&" + "akey=" + customerKey;
                    MedlineResultsFlipper.showWebDialog(url, activity, mc, new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            return false;
                        }
                    }));
                }
            });
            medlAboutContentLL.addView(ll);

            // fourth section
            
            ll = (LinearLayout)li.inflate(R.layout.medl_about_tv_and_b, null);
            tv = (TextView)ll.findViewById(R.id.tv);
            b = (Button)ll.findViewById(R.id.b);
            // The fourth section hides its text and shows only the feedback button.
            tv.setVisibility(View.GONE);
            b.setText(R.string.medl_button_text_4);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = baseUrl + "feedback_medl?svar=a%7Cub&svar=c%7Cmedl_fb_an&" + "akey=" + customerKey;
                    MedlineResultsFlipper.showWebDialog(url, activity, mc, new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            return false;
                        }
                    }));
                }
            });
            medlAboutContentLL.addView(ll);
        }
    }

}
