package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.medline.MedlineDB;
import com.quanetix.android.medline.MedlineDB.SavableType;
import com.quanetix.android.medline.SearchFormData;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.utility.FunctionCallInterceptor;
import com.quanetix.android.utility.PropsLoader;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The MEDLINE jobs, from the category list, against the server stand-in's MEDLINE part. */
@RunWith(Host.Runner.class)
public class MedlineTest {
	@Rule
	public final User user = new User();

	/** A new process: the favourites sync that an earlier test started keeps that test's storage, as one process does. */
	@Before
	public void newProcess() throws Exception {
		Field instance = SyncFavorites.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Test
	public void medlineShowsItsCachedFormsTheirTabsAndRefreshesThemWhenTheirVersionChanges() throws Exception {
		user.signInAndSync();
		MedlineDB db = MedlineDB.getDB(user.host.app);
		db.saveSavable(new SearchFormData("medl-classic", "{'version':'0','title':'Old Search','parameters':{},'formSections':[]}"), false);
		db.saveSavable(new SearchFormData("medl-clinical", "{'version':'0','title':'Old Queries','parameters':{},'formSections':[]}"), false);
		user.tap("MEDLINE");
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.shows("Old Search"), 20000));
		assertTrue(user.host.runUntil(() -> db.getSavable(SavableType.search_form, "medl-classic", false).getParamsString().contains("Classic Search"), 20000));

		user.host.top().finish();
		assertTrue(user.host.runUntil(() -> user.host.top() instanceof MainActivity, 20000));
		user.tap("MEDLINE");
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.host.top() instanceof MedlineActivity && user.shows("Classic Search"), 20000));
		assertTrue(user.shows("Search terms") && user.shows("Publication type") && !user.shows("Clinical question"));
		shown(R.id.clinical_search_rb).get(0).performClick();
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.shows("Clinical question"), 20000));
		shown(R.id.show_favorites_rb).get(0).performClick();
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.shows("No favorites"), 20000));
		assertEquals(2, user.server.requests("apis/msfapi"));
	}

	@Test
	@Config(qualifiers = "land")
	public void onAPhoneInLandscapeTheSideButtonsSwitchTheForms() throws Exception {
		user.signInAndSync();
		user.tap("MEDLINE");
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.host.top() instanceof MedlineActivity && user.shows("Classic Search"), 20000));
		shown(R.id.clinical_search_rb_land).get(0).performClick();
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.shows("Clinical question"), 20000));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void onATabletTheFormsShowBesideTheResultsAndATopicLinkOpensItsCitation() throws Exception {
		user.signInAndSync();
		user.tapTile("MEDLINE");
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.host.top() instanceof MedlineActivity && user.shows("Classic Search"), 20000));
		field("Search terms").setText("pneumonia");
		shown(R.id.b).get(0).performClick();
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.shows("(1)"), 20000));
		assertTrue(user.shows("Classic Search") && user.shows("Amoxicillin for three or seven days in community-acquired pneumonia"));

		user.host.top().finish(); // a topic's MEDLINE link opens MEDLINE with its citation
		assertTrue(user.host.runUntil(() -> user.host.top() instanceof MainActivity, 20000));
		user.tapTile("Clinical Notes");
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.host.top() instanceof IndexAndRecActivity && user.shows("Topics"), 20000));
		user.tap("Topics");
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.shows("Inhaled steroids"), 20000));
		user.tap("Inhaled steroids");
		assertTrue(user.host.runUntil(() -> user.page().contains("MEDLINE citation"), 20000));
		followTopicLink();
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.host.top() instanceof MedlineActivity && !shown(R.id.share_b).isEmpty(), 20000));
		assertTrue(shadowOf(page()).getLastLoadedUrl().contains("/capi/31000101"));
	}

	@Test
	public void theMedlAppRefusesAnUnknownAccountSignsInThroughItsPagesAndShowsItsAbout() throws Exception {
		user.server.addAccount("reader@example.org", "secret", "k3y");
		user.host.launch();
		assertTrue(user.host.runUntil(() -> user.shows("Log In"), 20000));
		ShadowDialog.getLatestDialog().dismiss();
		Activity sync = user.host.top();
		shadowOf(sync).clickMenuItem(UBActivity.MenuType.about.ordinal());
		user.host.run(300);
		for (int i = 0; i < 5; i++) // the super-user switch
			ShadowDialog.getLatestDialog().findViewById(R.id.about_top_logo).performClick();
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(sync).clickMenuItem(UBActivity.MenuType.ubandroid_options.ordinal());
		user.host.run(300);
		Dialog settings = ShadowDialog.getLatestDialog();
		((EditText) settings.findViewById(R.id.inventory_id_et)).setText("medl");
		settings.findViewById(R.id.save_b).performClick();
		settings.cancel(); // the app starts again, as the MEDL app, which asks for its own account
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.host.top() instanceof MedlineActivity && !shown(R.id.sign_in_b).isEmpty(), 20000));
		user.host.run(1000); // the app is started again twice: by the settings and by the result they give MainActivity
		shown(R.id.create_free_account_b).get(0).performClick();
		submit(Map.of("u", "new@example.org", "p", "pw"));
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.shows(user.host.app.getString(R.string.medl_create_acct_failure_message)), 20000));
		assertTrue("the account page gives the action bar back", user.host.top().getActionBar().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		shown(R.id.sign_in_b).get(0).performClick();
		submit(Map.of("u", "reader@example.org", "p", "secret"));
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.shows(user.host.app.getString(R.string.medl_welcome)), 20000));
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.shows("Classic Search"), 20000));
		assertEquals("k3y", PropsLoader.getProperties(user.host.app).getCustomerKey());

		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Learn More: About MEDLINE
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.shows(user.host.app.getString(R.string.medl_about_text_3)), 20000));
		String[][] pages = {{"medl_button_text_2", "About MEDLINE", "Search 7 citations, from 2018 to 2021."},
				{"medl_button_text_3", "Support", "support@vendor.example"}, {"medl_button_text_4", "Feedback", "<textarea"}};
		for (String[] p : pages) {
			button(user.host.app.getString(R.string.class.getField(p[0]).getInt(null))).performClick();
			assertTrue(user.host.screen(), user.host.runUntil(() -> user.host.top() instanceof WebActivity, 20000));
			String html = fetch(shadowOf(page()).getLastLoadedUrl());
			assertTrue(html, html.contains(p[1]) && html.contains(p[2]));
			user.host.top().finish();
			assertTrue(user.host.runUntil(() -> user.host.top() instanceof MedlineActivity, 20000));
		}
		button(user.host.app.getString(R.string.medl_button_text_1)).performClick(); // the vendor's other apps in the store
		assertTrue(sent().getDataString().startsWith("market://search?c=apps&q=pub:"));
		ViewGroup about = (ViewGroup) shown(R.id.medl_about_content_ll).get(0);
		for (int i = 0; i < about.getChildCount(); i++)
			if (about.getChildAt(i) instanceof ImageView) // the video walkthrough, in the browser
				about.getChildAt(i).performClick();
		String video = sent().getDataString();
		assertTrue(video, fetch(video).contains("Searching MEDLINE"));
	}

	/** The button that the top activity shows with that text. */
	private View button(String text) {
		ArrayList<View> found = new ArrayList<>();
		user.host.top().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found)
			if (v instanceof Button && v.isShown() && text.equals(((Button) v).getText().toString())) // radio buttons too
				return v;
		throw new AssertionError("no button " + text + " in " + user.host.screen());
	}

	/** Fills in the form of the sign-in page that the web view loaded, submits it, and hands the answer back as the page's script does. */
	private void submit(Map<String, String> fields) throws Exception {
		user.host.run(300);
		List<View> l = new ArrayList<>();
		collect(user.host.top().getWindow().getDecorView(), R.id.wv, l, false);
		WebView wv = (WebView) l.get(l.size() - 1);
		String page = shadowOf(wv).getLastLoadedUrl();
		Matcher m = Pattern.compile("action=\"([^\"]+)\"").matcher(fetch(page));
		assertTrue(page, m.find());
		StringBuilder q = new StringBuilder();
		for (Map.Entry<String, String> f : fields.entrySet())
			q.append(q.length() > 0 ? "&" : "").append(f.getKey() + "=" + URLEncoder.encode(f.getValue(), StandardCharsets.UTF_8));
		String answer = new URL(new URL(page), m.group(1) + "?" + q).toString();
		shadowOf(wv).getWebViewClient().onPageFinished(wv, answer);
		((FunctionCallInterceptor) shadowOf(wv).getJavascriptInterface("DATAOUT")).processHTML(fetch(answer));
	}

	@Test
	public void aFormRunsASearchWithItsCountSuggestionAndPages() throws Exception {
		openMedline();
		View submit = shown(R.id.b).get(0);
		assertFalse(submit.isEnabled());
		assertTrue(shown(R.id.clear_b).isEmpty());
		field("Author").setText("Moreno");
		assertFalse(submit.isEnabled()); // the terms are required
		assertFalse(shown(R.id.clear_b).isEmpty());
		shown(R.id.clear_b).get(0).performClick();
		assertEquals("", field("Author").getText().toString());
		field("Search terms").setText("asthmma");
		assertTrue(submit.isEnabled());
		submit.performClick();
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.shows("No citations were found for asthmma."), 20000));

		shown(R.id.spelling_suggestion_tv).get(0).performClick(); // "asthma"
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.shows("(4)"), 20000));
		assertTrue(user.shows("Biologic therapy for severe eosinophilic asthma") && !user.shows("Childhood asthma"));
		ListView lv = (ListView) shown(R.id.list_view).get(0);
		lv.setSelection(lv.getCount() - 1);
		user.host.run(300);
		user.tap(user.host.app.getString(R.string.medl_load_more));
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.shows("Childhood asthma and exposure to indoor mould"), 20000));
		assertFalse(user.shows(user.host.app.getString(R.string.medl_load_more)));
		assertEquals(1, user.server.requests("apis/mapi", "start"));
		assertEquals(3, user.server.requests("apis/mapi", "st")); // the form's hidden input goes with each
	}

	@Test
	public void aListAndADisclosureNarrowTheSearch() throws Exception {
		openMedline();
		field("Search terms").setText("asthma");
		((View) shown(R.id.selection_tv).get(0).getParent()).performClick(); // the publication type list
		user.host.run(300);
		tapRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Review");
		user.host.run(300);
		assertTrue(user.host.screen(), user.shows("Review"));
		field("Journal").setText("Lancet");
		shown(R.id.b).get(0).performClick();
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.shows("(1)"), 20000));
		assertTrue(user.host.screen(), user.shows("Biologic therapy for severe eosinophilic asthma"));
		assertTrue(user.shows("asthma AND Lancet[ta] AND Review[pt]"));
	}

	@Test
	public void aCitationOpensAndItAndASearchAreFavouritedListedAndReopened() throws Exception {
		String html = fetch(shadowOf(openCitation("asthma")).getLastLoadedUrl());
		for (String s : new String[] {"<h1>Inhaled corticosteroids in mild persistent asthma</h1>", "Moreno A, Patel R, Lindqvist K", "Respir Med. 2019;152:10-17",
				"daily inhaled budesonide reduced severe exacerbations"})
			assertTrue(html, html.contains(s));
		assertFalse(shown(R.id.full_text_b).isEmpty());
		shown(R.id.favorite_b).get(0).performClick(); // from the citation
		back();
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.shows("(4)") && shown(R.id.share_b).isEmpty(), 20000));
		MedlineDB db = MedlineDB.getDB(user.host.app);
		shown(R.id.favorite_b).get(0).performClick(); // the search, on, off and on
		assertTrue(db.hasSavable("asthma", true));
		shown(R.id.favorite_b).get(0).performClick();
		assertFalse(db.hasSavable("asthma", true));
		shown(R.id.favorite_b).get(0).performClick();
		user.host.run(1000); // the favourites sync keeps whole seconds
		longPress("Biologic therapy for severe eosinophilic asthma");
		longPress("Asthma control after switching");
		longPress("Asthma control after switching"); // and off again
		back();
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.host.top() instanceof MedlineActivity, 20000));
		shown(R.id.show_favorites_rb).get(0).performClick();
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.shows("Saved"), 20000));
		String favs = user.host.screen(); // newest first
		assertTrue(favs, favs.indexOf("Biologic therapy") < favs.indexOf("asthma\n") && favs.indexOf("asthma\n") < favs.indexOf("Inhaled cortico"));
		assertFalse(favs.contains("Asthma control"));
		shown(R.id.sort_favs_b).get(0).performClick();
		user.host.run(300);
		tapRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), user.host.app.getString(R.string.title));
		user.host.run(300);
		favs = user.host.screen();
		assertTrue(favs, favs.indexOf("asthma\n") < favs.indexOf("Biologic therapy") && favs.indexOf("Biologic therapy") < favs.indexOf("Inhaled cortico"));

		hold("Biologic therapy for severe eosinophilic asthma"); // multi-select, then delete
		assertTrue(user.host.screen(), user.host.runUntil(() -> !shown(R.id.delete_b).isEmpty(), 5000));
		shown(R.id.delete_b).get(0).performClick();
		assertTrue(user.host.screen(), user.host.runUntil(() -> !user.shows("Biologic therapy"), 5000));

		shadowOf(user.host.top()).clickMenuItem(R.id.action_medl_recent);
		user.host.run(300);
		View recent = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		tapRow(recent, "Inhaled corticosteroids in mild persistent asthma");
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.host.top() instanceof MedlineSearchResultsActivity && !shown(R.id.share_b).isEmpty(), 20000));
		assertTrue(shadowOf(page()).getLastLoadedUrl().contains("/capi/31000101"));
		back();
		assertTrue(user.host.runUntil(() -> user.host.top() instanceof MedlineActivity, 20000));
		shadowOf(user.host.top()).clickMenuItem(R.id.action_medl_recent);
		user.host.run(300);
		tapRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "asthma");
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.host.top() instanceof MedlineSearchResultsActivity && user.shows("(4)"), 20000));
		back();
		back();
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.host.top() instanceof MainActivity, 20000));
		user.tap("Favorites"); // the app's own favourites hold MEDLINE's
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.host.top() instanceof FavoritesActivity && user.shows("asthma"), 20000));
		assertFalse(user.shows("Biologic therapy"));
		user.tap("Inhaled corticosteroids in mild persistent asthma");
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.host.top() instanceof MedlineSearchResultsActivity && !shown(R.id.share_b).isEmpty(), 20000));
		assertTrue(shadowOf(page()).getLastLoadedUrl().contains("/capi/31000101"));
	}

	/** Holds a finger on the row that shows text until it counts as a long press. */
	private void hold(String text) throws InterruptedException {
		ArrayList<View> found = new ArrayList<>();
		user.host.top().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		View row = (View) found.get(0).getParent();
		long t = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		user.host.run(2000);
		row.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		user.host.run(300);
	}

	@Test
	public void linksInACitationOpenCitationsSearchesTheGraphAndTheFullText() throws Exception {
		WebView wv = openCitation("corticosteroids");
		String html = fetch(shadowOf(wv).getLastLoadedUrl());
		follow(wv, html, "Full text");
		assertEquals("http://www.medpublisher.example/fulltext/31000101", shadowOf(user.host.top()).getNextStartedActivity().getDataString());

		follow(wv, html, "Citation graph"); // the graph of the citations that share an author, and its toolbar
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.host.top() instanceof WebActivity && user.shows("Shared authors"), 20000));
		assertTrue(user.shows("Moreno A, Patel R, Lindqvist K") && user.shows("Respir Med. 2019;152:10-17") && user.shows("Same study type"));
		WebView graph = page();
		String svg = fetch(shadowOf(graph).getLastLoadedUrl());
		assertTrue(svg, svg.contains("viewcit://?id=31000102") && svg.contains("viewcit://?id=31000107") && !svg.contains("31000104"));
		button("Same study type").performClick(); // the toolbar's other graph: the other clinical trials
		svg = fetch(shadowOf(graph).getLastLoadedUrl());
		assertTrue(svg, svg.contains("viewcit://?id=31000105") && svg.contains("viewcit://?id=31000107") && !svg.contains("31000102"));
		shown(R.id.help_b).get(0).performClick();
		assertTrue(fetch(shadowOf(graph).getLastLoadedUrl()).contains("About MEDLINE"));
		assertTrue(shadowOf(graph).getWebViewClient().shouldOverrideUrlLoading(graph, "viewcit://?id=31000107"));
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.host.top() instanceof MedlineSearchResultsActivity && page() != null
				&& shadowOf(page()).getLastLoadedUrl().contains("/capi/31000107"), 20000));

		follow(page(), fetch(shadowOf(page()).getLastLoadedUrl()), "More by Vargas L");
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.shows("Vargas L[au]") && user.shows("(2)"), 20000));
		assertTrue(user.shows("Metformin and the risk of dementia in type 2 diabetes"));
	}

	@Test
	public void aCitationIsSharedAsTextOrAsAFileInTheFormatChosen() throws Exception {
		for (String app : new String[] {"Gmail", "Twitter", "Notes"}) { // the apps this device can share with
			ResolveInfo ri = new ResolveInfo();
			ri.activityInfo = new ActivityInfo();
			ri.activityInfo.packageName = "com.example." + app.toLowerCase();
			ri.activityInfo.name = ri.activityInfo.packageName + ".Share";
			ri.activityInfo.applicationInfo = new ApplicationInfo();
			ri.nonLocalizedLabel = app;
			shadowOf(user.host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), ri);
		}
		openCitation("corticosteroids");
		shown(R.id.share_b).get(0).performClick();
		user.host.run(300);
		assertTrue(user.host.screen(), user.shows("Gmail") && user.shows("Twitter") && !user.shows("Notes"));
		tapRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Twitter"); // a text
		Intent tweet = sent();
		assertEquals("com.example.twitter", tweet.getPackage());
		assertEquals("Inhaled corticosteroids in mild persistent asthma https://pubmed.example/31000101", tweet.getStringExtra(Intent.EXTRA_TEXT).trim());

		shown(R.id.share_b).get(0).performClick();
		user.host.run(300);
		tapRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Gmail"); // a file, in the format chosen
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.shows("MEDLINE (for EndNote, etc)"), 20000));
		assertTrue(user.shows("Fulltext (PDF)")); // this citation has its full text
		tapRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "MEDLINE (for EndNote, etc)");
		Intent mail = sent();
		assertEquals("com.example.gmail", mail.getPackage());
		assertTrue(mail.getStringExtra("email_body").contains("<b>Inhaled corticosteroids in mild persistent asthma</b>"));
		String file = new String(Files.readAllBytes(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath()));
		assertTrue(file, file.startsWith("PMID- 31000101\nTI  - Inhaled corticosteroids") && file.contains("AU  - Patel R\n"));
	}

	@Test
	public void aMedlineLinkInATopicOpensItsCitation() throws Exception {
		user.signInAndSync();
		user.open("Clinical Notes", "Topics", "Inhaled steroids");
		followTopicLink();
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.host.top() instanceof MedlineSearchResultsActivity && !shown(R.id.share_b).isEmpty(), 20000));
		assertTrue(shadowOf(page()).getLastLoadedUrl().contains("/capi/31000101"));
		assertEquals(1, user.server.requests("apis/tapi/31000101"));
	}

	// The topic's MEDLINE link, as its page's web view hands it to the app.
	private void followTopicLink() {
		assertTrue(user.page().contains("viewdb://medline?id=31000101"));
		WebView wv = (WebView) ((ViewGroup) user.host.top().findViewById(R.id.record_wv_fl)).getChildAt(0);
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "viewdb://medline?id=31000101"));
	}

	@Test
	public void citationsFavouredOnAnotherDeviceArriveWithTheirTitlesAndRemovalsGoBack() throws Exception {
		user.signInAndSync();
		otherDevice("&fav=" + URLEncoder.encode("MLU-364-31000105|2026-01-02 03:04:05", StandardCharsets.UTF_8));
		user.tap("MEDLINE"); // which syncs the favourites
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.shows("Classic Search"), 20000));
		shown(R.id.show_favorites_rb).get(0).performClick();
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.shows("Amoxicillin for three or seven days in community-acquired pneumonia"), 20000));

		hold("Amoxicillin for three or seven days in community-acquired pneumonia");
		assertTrue(user.host.screen(), user.host.runUntil(() -> !shown(R.id.delete_b).isEmpty(), 5000));
		shown(R.id.delete_b).get(0).performClick();
		assertTrue(user.host.runUntil(() -> user.server.requests("apis", "unfav") > 0, 20000));
		String answer = otherDevice("");
		assertTrue(answer, answer.matches(".*\"unfavorites\":\\{\"favorite\":\\[\\{\"type\":\"MLU\",\"code\":31000105,.*"));
		assertTrue(answer, answer.matches(".*\"favorites\":\\{\"favorite\":\\[\\]\\}.*"));
	}

	/** A favourites sync from another device of the same account, with the given fields; the server's answer. */
	private static String otherDevice(String fields) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Host.BASE_URL + "apis").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("cmd=favapi&clid=other&ck=k3y&subcmd=sync" + fields).getBytes(StandardCharsets.UTF_8));
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The intent that the app hands to another app, once it has (the app's own activities are the host's). */
	private Intent sent() throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Intent next = shadowOf(user.host.top()).getNextStartedActivity();
			if (next != null && next.getComponent() == null)
				return next;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		throw new AssertionError("nothing sent from " + user.host.screen());
	}

	/** Follows the link of the page that shows text, as the web view hands it to its client. */
	private static void follow(WebView wv, String html, String text) {
		Matcher m = Pattern.compile("href=\"([^\"]+)\">" + Pattern.quote(text) + "<").matcher(html);
		assertTrue(html, m.find());
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, m.group(1)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens MEDLINE, searches for terms and opens the first citation, "Inhaled corticosteroids...", whose page it tells. */
	private WebView openCitation(String terms) throws Exception {
		openMedline();
		search(terms);
		user.tap("Inhaled corticosteroids in mild persistent asthma");
		assertTrue(user.host.screen(), user.host.runUntil(() -> !shown(R.id.share_b).isEmpty(), 20000));
		return page();
	}

	private void search(String terms) throws InterruptedException {
		field("Search terms").setText(terms);
		shown(R.id.b).get(0).performClick();
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.host.top() instanceof MedlineSearchResultsActivity && !shown(R.id.list_view).isEmpty()
				&& ((ListView) shown(R.id.list_view).get(0)).getChildCount() > 0, 20000));
	}

	/** The hardware Back key. */
	private void back() throws InterruptedException {
		user.host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		user.host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		user.host.run(500);
	}

	/** Long-presses the row of the results list that shows text. */
	private void longPress(String text) throws InterruptedException {
		ArrayList<View> found = new ArrayList<>();
		user.host.top().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		View row = found.get(0);
		while (!(row.getParent() instanceof ListView))
			row = (View) row.getParent();
		ListView lv = (ListView) row.getParent();
		lv.getOnItemLongClickListener().onItemLongClick(lv, row, lv.getPositionForView(row), 0); // as the list does on a long press
		user.host.run(300);
	}

	// From the category list to MEDLINE's search forms, on a phone.
	private void openMedline() throws Exception {
		user.signInAndSync();
		user.tap("MEDLINE");
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.shows("Classic Search"), 20000));
	}

	/** The text field of the shown form whose hint is that. */
	private EditText field(String hint) {
		for (View v : shown(R.id.et))
			if (hint.equals(String.valueOf(((EditText) v).getHint())))
				return (EditText) v;
		throw new AssertionError("no field " + hint + " in " + user.host.screen());
	}

	/** Taps the row of a list under root that shows text. */
	private void tapRow(View root, String text) {
		ArrayList<View> found = new ArrayList<>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.sort((a, b) -> Boolean.compare(!text.equals(((TextView) a).getText().toString()), !text.equals(((TextView) b).getText().toString())));
		View row = found.get(0);
		while (!(row.getParent() instanceof ListView))
			row = (View) row.getParent();
		ListView lv = (ListView) row.getParent();
		lv.performItemClick(row, lv.getPositionForView(row), lv.getItemIdAtPosition(lv.getPositionForView(row)));
	}

	/** The citation page that the top activity shows, as the WebView has loaded it. */
	private WebView page() {
		List<View> l = new ArrayList<>();
		collect(user.host.top().getWindow().getDecorView(), R.id.wv, l, false);
		WebView wv = (WebView) l.get(l.size() - 1);
		shadowOf(wv).getWebViewClient().onPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
		return wv;
	}

	static String fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The views with that id that the top activity shows. */
	private List<View> shown(int id) {
		List<View> l = new ArrayList<>();
		collect(user.host.top().getWindow().getDecorView(), id, l, true);
		return l;
	}

	private static void collect(View v, int id, List<View> l, boolean shown) {
		if (shown && !v.isShown())
			return;
		if (v.getId() == id)
			l.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), id, l, shown);
	}
}
