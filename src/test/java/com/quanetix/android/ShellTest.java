package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.quanetix.android.drawer.NavDrawer;
import com.quanetix.android.drawer.NavDrawerItem;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.FavsAndHistoryView;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.VendorServer;

/** The app's shell on a phone: the home list, the drawer, About, Settings, the rating prompt, Browse. */
@RunWith(Host.Runner.class)
public class ShellTest {
	@Rule
	public final User user = new User();

	/** The intent the activity started last, leaving none behind. */
	static Intent started(Activity a) {
		Intent last = null;
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null;)
			last = i;
		return last;
	}

	private Host host() {
		return user.host;
	}

	private void back() throws Exception {
		host().top().finish();
		assertTrue(host().screen(), host().runUntil(() -> host().top() instanceof MainActivity, 20000));
	}

	private Dialog menu(UBActivity.MenuType item) throws Exception {
		shadowOf(host().top()).clickMenuItem(item.ordinal());
		host().run(300);
		return ShadowDialog.getLatestDialog();
	}

	/** Opens About and taps its logo five times, for the super-user view. */
	private Dialog superUser() throws Exception {
		Dialog about = menu(UBActivity.MenuType.about);
		for (int i = 0; i < 5; i++) {
			assertFalse(about.findViewById(R.id.easter_egg_rl).isShown());
			about.findViewById(R.id.about_top_logo).performClick();
		}
		return about;
	}

	@Test
	public void homeRowsOpenTheirTabsAndBooksAndTheDrawerItemsTheirPages() throws Exception {
		user.signInAndSync();
		Host host = host();
		String[][] rows = {{"Favorites", "No Favorites", "favorites"}, {"Notes", "No Notes", "notes"}, {"History", "No History", "history"}};
		for (String[] row : rows) {
			user.tap(row[0]);
			assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof FavoritesActivity && user.shows(row[1]), 20000));
			assertEquals(FavsAndHistoryView.ViewAllClickType.valueOf(row[2]).ordinal(),
					host.top().getIntent().getIntExtra(UBActivity.IntentExtraField.favorites_or_history_or_notes.name(), -1));
			back();
		}
		user.tap("Drug Guide");
		assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof IndexActivity && user.shows("Drugs"), 20000));
		back();

		MainActivity home = (MainActivity) host.top();
		ListView drawer = home.findViewById(R.id.left_drawer);
		String ck = "&pl=an&akey=k3y", app = "?appIdStr=Ubjh_an_";
		String[] expected = {null, "keysum", Host.BASE_URL + "support/android", Host.BASE_URL + "apis/app_feedback" + app + ck,
				"market://details?id=com.quanetix.android", null, Host.BASE_URL + "apis/about_unbound" + app + ck,
				"market://search?q=pub:" + host.app.getString(R.string.company_name_for_store_search)};
		assertEquals(expected.length, drawer.getAdapter().getCount());
		started(home);
		for (int i = 0; i < expected.length; i++) {
			int keysums = user.server.requests("apis/keysum");
			drawer.performItemClick(null, i, i);
			Intent in = started(home);
			if (expected[i] == null)
				assertNull(in);
			else if (expected[i].equals("keysum"))
				assertTrue(host.runUntil(() -> user.server.requests("apis/keysum") > keysums, 20000));
			else if (in.getComponent() != null)
				assertEquals(WebActivity.class.getName() + " " + expected[i], in.getComponent().getClassName() + " " + in.getStringExtra("url"));
			else
				assertEquals(Intent.ACTION_VIEW + " " + expected[i], in.getAction() + " " + in.getData());
		}
	}

	@Test
	public void aboutShowsItsLinksAndTheSuperUserViewAndClearsData() throws Exception {
		user.signInAndSync();
		Host host = host();
		MainActivity home = (MainActivity) host.top();
		RoboMenu menu = new RoboMenu(home);
		home.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(UBActivity.MenuType.ubandroid_options.ordinal()));
		Dialog about = superUser();
		assertTrue(host.screen(), user.shows("Johns Hopkins POC-IT Build")
				&& user.shows("\u00a9 2000-" + UBActivity.getCurrentYear() + " Example Vendor Co.  All rights reserved.") && user.shows("key: k3y"));
		String listed = new String(new URL(Host.BASE_URL + "cogniq/update/resource?id=k3y").openStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(listed.split("\n").length - 2, ((ListView) about.findViewById(R.id.easter_egg_info_lv)).getAdapter().getCount()); // each resource synced
		assertEquals("true", PropsLoader.getProperties(host.app).getSuperUser());
		menu = new RoboMenu(home);
		home.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(UBActivity.MenuType.ubandroid_options.ordinal()));

		WebView links = about.findViewById(R.id.about_text_abt_resource);
		assertTrue(shadowOf(links).getLastLoadDataWithBaseURL().data.contains("<a href=\"l:201\">Amoxicillin</a>"));
		shadowOf(links).getWebViewClient().shouldOverrideUrlLoading(links, "l:201");
		assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof RecordActivity && user.shows("Amoxicillin"), 20000));
		back();

		about.findViewById(R.id.clear_data_b).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof SyncActivity && user.shows("Log In"), 20000));
		assertFalse(new File(UBActivity.getDataDir(host.app), "12.db").exists());
		assertEquals("", PropsLoader.getProperties(host.app).getCustomerKey());
	}

	@Test
	public void settingsSaveKeepingTheDataOrWipingItThenRelaunch() throws Exception {
		user.signInAndSync();
		Host host = host();
		superUser().dismiss();
		Dialog settings = menu(UBActivity.MenuType.ubandroid_options);
		((EditText) settings.findViewById(R.id.base_url_et)).setText("http://localhost/");
		((Spinner) settings.findViewById(R.id.login_method_sp)).setSelection(4);
		settings.findViewById(R.id.save_keep_data_b).performClick();
		Activity before = host.top();
		int profiles = user.server.requests("cogniq/update/profile");
		settings.dismiss();
		assertTrue(host.screen(), host.runUntil(() -> host.top() != before && host.top() instanceof MainActivity && user.shows("Drug Guide"), 20000));
		assertEquals("http://localhost/", PropsLoader.getProperties(host.app).getBaseUrl(host.app));
		assertEquals("ck", UBActivity.getLoginMethodFlag(host.app));
		assertEquals(profiles, user.server.requests("cogniq/update/profile"));

		assertEquals("false", PropsLoader.getProperties(host.app).getSuperUser()); // until the logo's taps again
		superUser().dismiss();
		settings = menu(UBActivity.MenuType.ubandroid_options);
		settings.findViewById(R.id.save_b).performClick();
		assertFalse(new File(UBActivity.getDataDir(host.app)).exists());
		settings.dismiss();
		assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof SyncActivity && user.shows("Customer key"), 20000));
	}

	private String rating() {
		PropsLoader props = PropsLoader.getProperties(host().app);
		return props.getProperty(PropsLoader.Property.rating_open_ctr, "") + "|" + props.getProperty(PropsLoader.Property.rating_remind_later, "")
				+ "|" + props.getProperty(PropsLoader.Property.rating_done, "");
	}

	private void setRating(String openCtr, String done) {
		PropsLoader props = PropsLoader.getProperties(host().app);
		props.setProperty(PropsLoader.Property.rating_open_ctr, openCtr);
		props.setProperty(PropsLoader.Property.rating_done, done);
		props.save(host().app);
	}

	/** Opens the app again from the launcher; tells whether the home list came up with the rating prompt. */
	private boolean reopen() throws Exception {
		Activity before = host().top();
		host().launch();
		assertTrue(host().screen(), host().runUntil(() -> host().top() != before && user.shows("Drug Guide"), 20000));
		return user.shows(host().app.getString(R.string.review_app_msg_2));
	}

	private void answer(int button) throws Exception {
		started(host().top());
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		host().run(300);
	}

	@Test
	public void theRatingPromptComesOnTheTenthOpenAndEachAnswerDoesItsPart() throws Exception {
		user.signInAndSync();
		Host host = host();
		setRating("9", "false");
		assertFalse(reopen());
		assertEquals("10||false", rating());
		assertTrue(reopen());
		answer(R.id.remind_me_later_b);
		assertEquals("1|true|false", rating()); // nine opens more
		assertNull(started(host.top()));

		setRating("10", "false");
		assertTrue(reopen());
		answer(R.id.contact_support_tv);
		Intent mail = started(host.top()).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND + " support@vendor.example", mail.getAction() + " " + mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		answer(R.id.no_thanks_b);
		assertEquals("1|true|true", rating());
		assertNull(started(host.top()));

		setRating("10", "false");
		assertTrue(reopen());
		answer(R.id.rate_now_b);
		assertEquals("1|true|true", rating());
		assertEquals("market://details?id=com.quanetix.android", started(host.top()).getDataString());
		setRating("10", "true");
		assertFalse(reopen());
	}

	/** Picks the category from the Browse menu of the screen on top. */
	private void browse(String category) throws Exception {
		Dialog browse = menu(UBActivity.MenuType.browse);
		assertTrue(host().screen(), user.shows(category));
		ArrayList<View> found = new ArrayList<>();
		browse.getWindow().getDecorView().findViewsWithText(found, category, View.FIND_VIEWS_WITH_TEXT);
		ListView lv = browse.findViewById(R.id.browse_lv);
		View row = found.get(0);
		while (row.getParent() != lv)
			row = (View) row.getParent();
		lv.performItemClick(row, lv.indexOfChild(row) + lv.getFirstVisiblePosition(), 0);
	}

	@Test
	public void theSearchKeyOpensTheSearchAndBrowseOpensThePickedCategory() throws Exception {
		user.signInAndSync();
		Host host = host();
		user.tap("Drug Guide");
		assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof IndexActivity && user.shows("Drugs"), 20000));
		Activity index = host.top();
		assertTrue(index.onSearchRequested());
		assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof SearchActivity, 20000));
		host.top().finish();
		assertTrue(host.runUntil(() -> host.top() == index, 20000));

		browse("Clinical Notes");
		assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof IndexActivity && host.top() != index && user.shows("Topics"), 20000));
		browse("History");
		assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof FavoritesActivity && user.shows("No History"), 20000));
	}

	@Test
	public void withOneBookSubscribedTheAppOpensItsIndexAtOnce() throws Exception {
		user.server.stop();
		user.server = new VendorServer(new File("stubs/server/content-single"), new File("target/stub-tls.p12"));
		user.server.start();
		user.server.addAccount("reader", "secret", "k3y");
		Host host = host();
		host.launch();
		assertTrue(host.runUntil(() -> user.shows("Log In"), 20000));
		user.signIn("reader", "secret");
		assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof SyncActivity
				&& "OK".equals(((Button) host.top().findViewById(R.id.sync_cancel_b)).getText().toString()), 90000));
		host.top().findViewById(R.id.sync_cancel_b).performClick();
		assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof IndexActivity && user.shows("Drugs"), 20000));
		assertEquals("Drug Guide", host.top().getActionBar().getTitle());
		assertTrue(host.screen(), user.shows("Favorites") && user.shows("History")); // the index holds the home rows
		for (Activity a : host.stack)
			assertNull(a.findViewById(R.id.cats_lv)); // no home list
	}

	@Test
	public void theDrawerOffersUpdateToAllButMedlineAndManageContentToUbubOnly() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		String[] expected = {"Ubjh HEADER UPDATE_CONTENT GET_SUPPORT GIVE_FEEDBACK RATE_THIS_APP HEADER ABOUT_US UNBOUND_APPS",
				"ubub HEADER UPDATE_CONTENT MANAGE_CONTENT GET_SUPPORT GIVE_FEEDBACK RATE_THIS_APP HEADER ABOUT_US UNBOUND_APPS",
				"Medl HEADER GET_SUPPORT GIVE_FEEDBACK RATE_THIS_APP HEADER ABOUT_US UNBOUND_APPS"};
		for (String e : expected) {
			String creator = e.substring(0, 4);
			PropsLoader.getProperties(a).setCreatorId(creator);
			DrawerLayout layout = new DrawerLayout(a);
			ListView list = new ListView(a);
			layout.addView(list, new DrawerLayout.LayoutParams(100, 100, Gravity.START));
			NavDrawer drawer = new NavDrawer(a.getApplicationContext());
			drawer.init(a, layout, list);
			StringBuilder items = new StringBuilder(creator);
			for (int i = 0; i < drawer.getAdapter().getCount(); i++)
				items.append(' ').append(((NavDrawerItem) drawer.getAdapter().getItem(i)).getDrawerType());
			assertEquals(e, items.toString());
		}
	}
}
