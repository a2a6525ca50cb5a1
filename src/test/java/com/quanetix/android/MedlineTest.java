package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.quanetix.android.medline.MedlineDB;
import com.quanetix.android.medline.MedlineDB.SavableType;
import com.quanetix.android.medline.SearchFormData;
import com.quanetix.android.utility.FunctionCallInterceptor;
import com.quanetix.android.utility.PropsLoader;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The MEDLINE jobs, from the category list, against the server stand-in's MEDLINE part. */
@RunWith(Host.Runner.class)
public class MedlineTest {
	@Rule
	public final User user = new User();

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
	@Config(qualifiers = "xlarge-land")
	public void onATabletTheFormsShowBesideTheResults() throws Exception {
		user.signInAndSync();
		user.tapTile("MEDLINE");
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.host.top() instanceof MedlineActivity && user.shows("Classic Search"), 20000));
		field("Search terms").setText("pneumonia");
		shown(R.id.b).get(0).performClick();
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.shows("(1)"), 20000));
		assertTrue(user.shows("Classic Search") && user.shows("Amoxicillin for three or seven days in community-acquired pneumonia"));
	}

	@Test
	public void theMedlAppRefusesAnUnknownAccountAndSignsInThroughItsPages() throws Exception {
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
		ShadowDialog.getLatestDialog().dismiss();
		shown(R.id.sign_in_b).get(0).performClick();
		submit(Map.of("u", "reader@example.org", "p", "secret"));
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.shows(user.host.app.getString(R.string.medl_welcome)), 20000));
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.shows("Classic Search"), 20000));
		assertEquals("k3y", PropsLoader.getProperties(user.host.app).getCustomerKey());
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
