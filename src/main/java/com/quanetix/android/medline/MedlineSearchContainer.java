/*
 * Builds and manages the Medline search screen: two search forms and a favorites list held in a
 * view flipper, with radio buttons to switch between them and, in Medline mode, a flip-over about
 * panel. The constructor shows a progress bar and starts a background fetch of the form
 * definitions. The fetch result comes back through a Handler, which builds the forms, the
 * favorites wrapper and the flipper, then calls updateUI to lay everything out. updateUI can run
 * again later, such as after rotation, and re-attaches the same child views in whichever button
 * layout fits the current orientation and tab mode. Public methods that touch the forms or
 * favorites only work once that first load has finished.
 */
package com.quanetix.android.medline;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.model.ListModel;
import com.quanetix.android.utility.FlashCardAnimation;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.UBUrl;

/**
 * Most fields stay null until the fetch handler runs, so callers must wait for the post-load
 * notification before using the page, favorites or about methods.
 */
public class MedlineSearchContainer extends RelativeLayout {
    private SearchFormView classicSFV, clinicalSFV;
    private FavoritesListViewWrapper favsListViewWrapper;
    private RelativeLayout topRL, medlAboutRL = null;
    private RadioGroup radioGroup, leftButtonsForLandRG;
    private ViewFlipper vf;
    private boolean showingMedlAbout = false;
    /**
     * Index of the page the flipper is showing: 0 classic form, 1 clinical form, 2 favorites. It
     * starts at 0 to match the flipper's first child, and setCurPage relies on the two staying in
     * step.
     */
    private int curPage = 0;
    /**
     * The three radio button ids stay -1 until updateUI picks a button group; the change listener
     * ignores events while they are -1.
     */
    private int searchRBResId = -1;
    private int clinicalRBResId = -1;
    private int showFavsRBResId = -1;
    /**
     * Minimal JSON form used in place of a form whose definition failed to parse; %reason% is
     * replaced with the parse error's description so the user sees why.
     */
    private static final String medline_json_error = "{\"title\": \"Cannot load search form.  %reason%\"}";
    /**
     * Static, so it is shared by every instance and the most recently loaded container overwrites
     * it. Key 0 holds the classic form's main text field name and key 1 the clinical one.
     */
    private static SparseArray<String> mainTextParamName = new SparseArray<String>();

    private MedlineCategory mc;
    private Handler submitHandler;
    private Handler goHomeHandler;
    private Handler updateActionBarHandler;
    private boolean medlMode;

    public MedlineSearchContainer(Context context) {
        super(context);
    }

    /**
     * Stores the handlers, then returns before the forms exist; the real layout is built later in
     * postHandler on this thread.
     */
    public MedlineSearchContainer(final UBActivity activity,
                                    MedlineCategory medlCat,
                                    Handler medlSubmitListener,
                                    final Handler postSearchFormLoadHandler,
                                    Handler medlGoHomeHandler,
                                    Handler medlUpdateActionBarHandler) {
        super(activity);

        mc = medlCat;
        submitHandler = medlSubmitListener;
        goHomeHandler = medlGoHomeHandler;
        updateActionBarHandler = medlUpdateActionBarHandler;

        // medlMode decides whether the about button and about panel are created at all.
        medlMode = UBActivity.isMedlApp(activity);

        setBackgroundResource(R.drawable.bg_medline_search_repeat);

        final LayoutInflater li = activity.getLayoutInflater();

        // The progress bar fills the container while the forms load; updateUI's removeAllViews
        // takes it away.
        LinearLayout pb = (LinearLayout)li.inflate(R.layout.inverse_prog_bar, null);
        addView(pb, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                    ViewGroup.LayoutParams.MATCH_PARENT));

        // Handler(Callback) binds to the Looper of the thread running this constructor, so the
        // layout work below runs there and not on the fetch thread.
        final Handler postHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // msg.obj is expected to hold the fetched form data, or null. When it is not null
                // it must have at least two entries: index 0 for the classic form and index 1 for
                // the clinical form.
                SearchFormData[] sfds = (SearchFormData[])msg.obj;

                topRL = (RelativeLayout)li.inflate(R.layout.medline_search_flipper_top_rl, null);
                topRL.setId(R.id.medline_search_flipper_top_rl_id);

                leftButtonsForLandRG =
                        (RadioGroup)li.inflate(R.layout.medline_search_flipper_left_rg, null);
                leftButtonsForLandRG.setId(R.id.medline_search_flipper_left_rg_id);

                // The last argument is the form's page number, 0 for classic and 1 for clinical,
                // matching its position in the flipper.
                classicSFV = new SearchFormView(
                        activity,
                        sfds == null ? null : sfds[0].getParamsString(),
                        submitHandler,
                        0);

                // If the definition, or a null one, fails to parse, the form is rebuilt from the
                // error JSON so the page still shows something.
                SearchFormView.ParseError e = classicSFV.getException();
                if (e != SearchFormView.ParseError.none) {
                    classicSFV = new SearchFormView(
                            activity,
                            medline_json_error.replace("%reason%",
                                                        SearchFormView.getExceptionDescription(e)),
                            submitHandler,
                            0);
                }

                clinicalSFV = new SearchFormView(
                        activity,
                        sfds == null ? null : sfds[1].getParamsString(),
                        submitHandler,
                        1);

                e = clinicalSFV.getException();
                if (e != SearchFormView.ParseError.none) {
                    clinicalSFV = new SearchFormView(
                            activity,
                            medline_json_error.replace("%reason%",
                                                        SearchFormView.getExceptionDescription(e)),
                            submitHandler,
                            1);
                }

                // Recorded only after any fallback, so the names come from the forms that are
                // actually shown.
                mainTextParamName.put(0,
                                                    classicSFV.getMainTextFieldParamName());
                mainTextParamName.put(1,
                                                    clinicalSFV.getMainTextFieldParamName());

                RelativeLayout bannerRL = (RelativeLayout)topRL.findViewById(R.id.banner_rl);

                favsListViewWrapper = new FavoritesListViewWrapper(
                                        activity, bannerRL, submitHandler, medlUpdateActionBarHandler);

                // Child order sets the page numbers that setCurPage and getCurSearchFormView use:
                // classic 0, clinical 1, favorites 2.
                vf = new ViewFlipper(activity);
                vf.addView(classicSFV);
                vf.addView(clinicalSFV);
                vf.addView(favsListViewWrapper.getView());

                buildMedlAboutView(activity);

                //finish layout
                updateUI(activity);

                // Sent only after updateUI, so whoever is listening sees a fully laid out
                // container.
                if (postSearchFormLoadHandler != null) {
                    postSearchFormLoadHandler.sendEmptyMessage(0);
                }

                classicSFV.focus();
                return false;
            }});

        // The fetcher gets postHandler and is expected to post its result there; nothing is built
        // until that message arrives.
        Thread sfdThread = new Thread(new SearchFormDataFetcher(activity, mc, postHandler));
        sfdThread.start();
    }

    /**
     * Rebuilds the layout from views that already exist, so it must only run after postHandler has
     * created them. All children are removed first so repeated calls don't add a view twice.
     */
    public void updateUI(final UBActivity activity) {
        removeAllViews();

        LayoutParams flipperLp;

        LayoutParams leftLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        leftLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The left column is always added, and the flipper is placed right of it and below the top
        // bar. Hiding whichever one is not used lets the flipper take the space.
        addView(leftButtonsForLandRG, leftLp);

        LayoutParams topLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        topLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        addView(topRL, topLp);

        flipperLp = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        flipperLp.addRule(RelativeLayout.BELOW, topRL.getId());
        flipperLp.addRule(RelativeLayout.RIGHT_OF, leftButtonsForLandRG.getId());
        addView(vf, flipperLp);

        RadioGroup topRGTab =
                (RadioGroup)topRL.findViewById(R.id.search_form_buttons_rg_tab);
        final RadioGroup topRG = (RadioGroup)topRL.findViewById(R.id.search_form_buttons_rg);
        boolean tabMode = activity.getTabMode();
        // Three button layouts: landscape without tab mode uses the left column; tab mode uses the
        // top tab group; otherwise the plain top group. Each choice also records that group's
        // three button ids for the listener.
        if (!tabMode && UBActivity.isLandscape(activity)) {
            topRG.setVisibility(View.GONE);
            topRGTab.setVisibility(View.GONE);
            leftButtonsForLandRG.setVisibility(View.VISIBLE);
            radioGroup = leftButtonsForLandRG;
            searchRBResId = R.id.classic_search_rb_land;
            clinicalRBResId = R.id.clinical_search_rb_land;
            showFavsRBResId = R.id.show_favorites_rb_land;
        } else if (tabMode) {
            topRG.setVisibility(View.GONE);
            topRGTab.setVisibility(View.VISIBLE);
            radioGroup = topRGTab;
            searchRBResId = R.id.classic_search_rb_tab;
            clinicalRBResId = R.id.clinical_search_rb_tab;
            showFavsRBResId = R.id.show_favorites_rb_tab;
            leftButtonsForLandRG.setVisibility(View.GONE);
        }
        else {
            topRG.setVisibility(View.VISIBLE);
            topRGTab.setVisibility(View.GONE);
            radioGroup = topRG;
            searchRBResId = R.id.classic_search_rb;
            clinicalRBResId = R.id.clinical_search_rb;
            showFavsRBResId = R.id.show_favorites_rb;
            leftButtonsForLandRG.setVisibility(View.GONE);
        }

        // Restores the previously shown page in the newly chosen group, so switching layouts keeps
        // the user on the same page.
        checkRadioButton(curPage);

        // Maps the checked button to a page. Only the two form pages give focus to their form and
        // ask for an action bar update; the favorites page does neither.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (searchRBResId != -1) {
                    if (checkedId == searchRBResId) {
                        classicSFV.focus();
                        setCurPage(0, activity);
                        updateActionBarHandler.sendEmptyMessage(0);
                    } else if (checkedId == clinicalRBResId) {
                        clinicalSFV.focus();
                        setCurPage(1, activity);
                        updateActionBarHandler.sendEmptyMessage(0);
                    } else if (checkedId == showFavsRBResId) {
                        setCurPage(2, activity);
                    }
                }
            }
        });

        // Looked up by the plain top row id in every mode. A click scrolls the favorites list back
        // to its top, including when favorites is already the checked page and the check listener
        // would not fire.
        RadioButton favoritesRB = (RadioButton)findViewById(R.id.show_favorites_rb);
        favoritesRB.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                favsListViewWrapper.snapToTop();
            }
        });

        Button aboutB = (Button)findViewById(R.id.about_b);
        if (medlMode) {
            aboutB.setVisibility(View.VISIBLE);
            aboutB.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag stops a second tap from starting another flip while the about panel
                    // is already showing.
                    if (!showingMedlAbout) {
                        FlashCardAnimation anim =
                                new FlashCardAnimation(MedlineSearchContainer.this,
                                                       vf, medlAboutRL, null, null, null, null);

                        anim.applyRotation();
                        startAnimation(anim);

                        showingMedlAbout = true;

                        // The soft keyboard is hidden because the about panel covers the form that
                        // might have had focus.
                        InputMethodManager imm = (InputMethodManager)activity.
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(getWindowToken(), 0);
                        }
                    }
                }
            });
        } else {
            aboutB.setVisibility(View.GONE);
        }

        // Added last and full size, so it draws above the flipper. Its visibility follows
        // showingMedlAbout, so a rebuild keeps showing whichever side was up. It is null outside
        // Medline mode.
        if (medlAboutRL != null) {
            LayoutParams llLp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                 ViewGroup.LayoutParams.MATCH_PARENT);
            addView(medlAboutRL, llLp);
            if (showingMedlAbout) {
                vf.setVisibility(View.GONE);
                medlAboutRL.setVisibility(View.VISIBLE);
            }
            else {
                vf.setVisibility(View.VISIBLE);
                medlAboutRL.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Shows the about panel without changing showingMedlAbout; it only works in Medline mode,
     * where medlAboutRL exists.
     */
    public void updateAbout() {
        vf.setVisibility(View.GONE);
        medlAboutRL.setVisibility(View.VISIBLE);
    }

    /**
     * Any value other than 1 or 2, including 0 and out-of-range numbers, selects the classic
     * search button. Checking a different button fires the group's listener, which is what
     * actually moves the flipper.
     */
    private void checkRadioButton(int pageNum) {
        switch (pageNum) {
        default:
            radioGroup.check(searchRBResId);
            break;
        case 1:
            radioGroup.check(clinicalRBResId);
            break;
        case 2:
            radioGroup.check(showFavsRBResId);
            break;
        }
    }

    /**
     * Nothing happens if the page is unchanged. Otherwise favorites edit mode is ended and the
     * keyboard hidden before moving. The flipper can only step one child at a time, so it steps
     * toward the target: from 0 to 2, delta is 2 and incr is 1, giving two showNext calls and
     * leaving curPage at 2.
     */
    private void setCurPage(int pageNum, UBActivity activity) {
        if (pageNum != curPage) {
            exitEditMode();
            InputMethodManager imm = (InputMethodManager)activity.
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
            int delta = pageNum - curPage;
            int incr = delta < 0 ? -1 : 1;
            for (int i = curPage; i != pageNum; i += incr) {
                curPage += incr;
                if (incr == -1) {
                    vf.showPrevious();
                }
                else {
                    vf.showNext();
                }
            }
        }
    }

    /**
     * Returns null on the favorites page, so callers must check before using the result.
     */
    private SearchFormView getCurSearchFormView() {
        SearchFormView ret;
        switch (curPage) {
            case 0:
                ret = classicSFV;
                break;
            case 1:
                ret = clinicalSFV;
                break;
            default:
                ret = null;
                break;
        }
        return ret;
    }

    /**
     * Does nothing while favorites is showing.
     */
    public void populateSearchViewEditText(String text) {
        SearchFormView sfv = getCurSearchFormView();
        if (sfv != null) {
            sfv.populateSearchViewEditText(text);
        }
    }

    /**
     * A page of -1 keeps the current page. Otherwise checking the button runs the listener at
     * once, which updates curPage before getCurSearchFormView reads it, so the data goes to the
     * form for that page.
     */
    public void populateSearchFormView(SearchData searchData) {
        int pageNum = searchData.getFormPage();
        if (pageNum != -1) {
            checkRadioButton(pageNum);
        }
        SearchFormView sfv = getCurSearchFormView();
        if (sfv != null) {
            sfv.populateWithSearchData(searchData);
        }
    }

    /**
     * Safe to call before the forms load; it does nothing until the favorites wrapper exists.
     */
    public void updateFavRecentStates(UBActivity activity) {
        if (favsListViewWrapper != null) {
            favsListViewWrapper.notifyFavsListModelChanged(activity);
        }
    }

    /**
     * Returns false when the favorites wrapper is not built yet; otherwise it returns the
     * wrapper's result.
     */
    public boolean exitEditMode() {
        return favsListViewWrapper != null ? favsListViewWrapper.exitEditMode() : false;
    }

    /**
     * Returns null until a container has finished loading, or for any key other than 0 and 1.
     */
    public static String getMainTextParamName(int paramNum) {
        return mainTextParamName.get(paramNum);
    }

    /**
     * Goes through the about button's click handler, so it uses the same flip, guard and keyboard
     * hiding as a tap.
     */
    public void showAbout() {
        if (medlMode) {
            Button aboutB = (Button)findViewById(R.id.about_b);
            if (aboutB != null) {
                aboutB.performClick();
            }
        }
    }

    /**
     * Builds a fresh list model each time it is called. The dialog closes after the first item
     * picked.
     */
    public void showRecentSearchesDialog(final UBActivity activity, final Handler submitHandler) {
        final Dialog dialog = new Dialog(activity, R.style.heading_dialog_style);

        LayoutInflater li = activity.getLayoutInflater();
        LinearLayout rsLL = (LinearLayout)li.inflate(R.layout.medl_recently_viewed_ll, null);
        ListView recentlyViewedLV = (ListView)rsLL.findViewById(R.id.recently_viewed_lv);

        final ListModel recentLM = new SavedListModel(activity, false, null, submitHandler);
        recentlyViewedLV.setBackgroundColor(Color.WHITE);
        recentlyViewedLV.setAdapter(recentLM);
        recentlyViewedLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                // arg1 stays 0 unless the picked item is a saved search, in which case it is 2, so
                // the submit handler can tell the two kinds apart. The item itself travels in obj.
                Message msg = new Message();
                MedlineDBSavable s = (MedlineDBSavable)recentLM.getItem(pos);
                if (s.getSavableType() == MedlineDB.SavableType.search) {
                    msg.arg1 = 2;
                }
                msg.obj = s;
                submitHandler.sendMessage(msg);
                dialog.dismiss();
            }
        });

        if (rsLL != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(rsLL);
            dialog.setCanceledOnTouchOutside(true);
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

            DisplayMetrics dm = UBActivity.getDisplayMetrics(activity);

            // Each side is the smaller of 2.5 inches in pixels and the screen size minus 40
            // pixels. For example, with densityDpi 320 on a 720 by 1280 screen, width is min(800,
            // 680) = 680 and height is min(800, 1240) = 800.
            lp.width = Math.min((int)(dm.densityDpi * 2.5), dm.widthPixels - 40);
            lp.height = Math.min((int)(dm.densityDpi * 2.5), dm.heightPixels - 40);

            lp.gravity = Gravity.CENTER;
            lp.dimAmount = 0.5f;
            // Assigning flags replaces any flags the window already had with just these two. The
            // later dimAmount assignment wins, so the backdrop is dimmed at 0.7.
            lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            lp.dimAmount = 0.7f;

            dialog.getWindow().setAttributes(lp);

            dialog.show();
        }
    }

    /**
     * Only runs in Medline mode; otherwise medlAboutRL stays null and updateUI skips it. The panel
     * starts hidden and is shown by the about button's flip animation.
     */
    private void buildMedlAboutView(final UBActivity activity) {
        if (medlMode) {
            LayoutInflater li = activity.getLayoutInflater();

            medlAboutRL =
                    (RelativeLayout)li.inflate(R.layout.medl_about_rl, null);
            medlAboutRL.setVisibility(View.GONE);

            // The close button flips back from the panel to the flipper; the flag check ignores
            // taps while the panel is not showing.
            Button closeB = (Button)medlAboutRL.findViewById(R.id.close_b);
            closeB.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (showingMedlAbout) {
                        FlashCardAnimation anim =
                                new FlashCardAnimation(MedlineSearchContainer.this,
                                                       medlAboutRL, vf, null, null, null, null);

                        anim.applyRotation();
                        startAnimation(anim);

                        showingMedlAbout = false;
                    }
                }
            });

            // The base URL and customer key are read once here and captured by each link's click
            // listener below.
            PropsLoader props = PropsLoader.getProperties(activity);
            final String baseUrl = props.getBaseUrl(activity);
            final String customerKey = props.getCustomerKey();

            LinearLayout medlAboutContentLL =
                            (LinearLayout)medlAboutRL.findViewById(R.id.medl_about_content_ll);

            //tv 1

            LinearLayout firstLL = (LinearLayout)li.inflate(R.layout.medl_about_tv_and_b, null);
            TextView firstTV = (TextView)firstLL.findViewById(R.id.tv);
            Button firstB = (Button)firstLL.findViewById(R.id.b);

            // Each row uses the same text-and-button layout; the first button opens the app market
            // instead of a web page.
            firstTV.setText(R.string.medl_about_text_1);
            firstB.setText(R.string.medl_button_text_1);
            firstB.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    UBActivity.marketLaunchForUnboundApps(activity);
                }
            });

            medlAboutContentLL.addView(firstLL);

            //video link

            ImageView iv = new ImageView(activity);
            iv.setImageResource(R.drawable.img_medl_video_link);
            iv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The URL is built from the base URL, a fixed path with query string, and the
                    // customer key appended as akey.
                    String url =
                        baseUrl + "medline_walkthrough_an?svar=a%7Cub&svar=c%7Cmedl_vid_an&akey=" +
                        customerKey;
                    UBUrl.webLaunch(url, activity);
                }
            });

            medlAboutContentLL.addView(iv);

            //tv 2

            LinearLayout secondLL =
                            (LinearLayout)li.inflate(R.layout.medl_about_tv_and_b, null);
            TextView secondTV = (TextView)secondLL.findViewById(R.id.tv);
            Button secondB = (Button)secondLL.findViewById(R.id.b);

            secondTV.setText(R.string.medl_about_text_2);
            secondB.setText(R.string.medl_button_text_2);
            secondB.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = baseUrl +
                                    "ucentral_medline?svar=a%7Cub&svar=c%7Cmedl_lm_an&akey=" +
                                    customerKey;
                    // The callback handler returns false for every message, so results from the
                    // web dialog are not handled here.
                    MedlineResultsFlipper.showWebDialog(url,
                                                        activity,
                                                        mc,
                                                        new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            return false;
                        }}));
                }});

            medlAboutContentLL.addView(secondLL);

            //tv 3

            LinearLayout thirdLL = (LinearLayout)li.inflate(R.layout.medl_about_tv_and_b, null);
            TextView thirdTV = (TextView)thirdLL.findViewById(R.id.tv);
            Button thirdB = (Button)thirdLL.findViewById(R.id.b);

            thirdTV.setText(R.string.medl_about_text_3);
            thirdB.setText(R.string.medl_button_text_3);
            thirdB.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same pattern as the previous row; only the path and query string differ.
                    String url = baseUrl + "support?svar=a%7Cub&svar=c%7Cmedl_sup_an&akey=" +
                                    customerKey;
                    MedlineResultsFlipper.showWebDialog(url,
                                                        activity,
                                                        mc,
                                                        new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            return false;
                        }}));
                }
            });

            medlAboutContentLL.addView(thirdLL);

            //tv 4

            LinearLayout fourthLL =
                            (LinearLayout)li.inflate(R.layout.medl_about_tv_and_b, null);
            TextView fourthTV = (TextView)fourthLL.findViewById(R.id.tv);
            Button fourthB = (Button)fourthLL.findViewById(R.id.b);

            // The last row hides its text and shows only the button.
            fourthTV.setVisibility(View.GONE);
            fourthB.setText(R.string.medl_button_text_4);
            fourthB.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = baseUrl +
                                    "feedback_medl?svar=a%7Cub&svar=c%7Cmedl_fb_an&akey=" +
                                    customerKey;
                    MedlineResultsFlipper.showWebDialog(url,
                                                        activity,
                                                        mc,
                                                        new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            return false;
                        }}));
                }
            });

            medlAboutContentLL.addView(fourthLL);


        }
    }

    public Handler getSubmitHandler() {
        return submitHandler;
    }

    /**
     * Lets outside code reset the flag. The views are not changed until updateUI or a flip runs.
     */
    public void setShowingMedlAbout(boolean flag) {
        showingMedlAbout = flag;
    }

    /**
     * Requires the forms to have loaded; before that the favorites wrapper is null.
     */
    public int getNumSelected() {
        return favsListViewWrapper.getNumSelected();
    }

    /**
     * Like getNumSelected, this must only be called after the post-load notification.
     */
    public void removeCheckedFavorites() {
        favsListViewWrapper.removeCheckedFavorites();
    }
}
