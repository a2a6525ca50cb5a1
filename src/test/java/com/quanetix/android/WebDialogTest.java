package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.quanetix.android.drawer.NavDrawerItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** On a tablet, the menus' web pages open in a dialog; closing it checks for updates. */
@RunWith(Host.Runner.class)
public class WebDialogTest {
	@Rule
	public final User user = new User();

	@Test
	@Config(qualifiers = "xlarge-land")
	public void aboutUsOpensItsPageInADialogWhoseLinksMailAndWhoseClosingChecksForUpdates() throws Exception {
		Host host = user.host;
		user.signInAndSync();
		ListView menu = host.top().findViewById(R.id.left_drawer); // the drawer's menu: its About Us item
		for (int i = 0; i < menu.getCount(); i++)
			if (((NavDrawerItem) menu.getItemAtPosition(i)).getDrawerType() == NavDrawerItem.DrawerType.ABOUT_US)
				menu.performItemClick(null, i, i);
		host.run(300);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		WebView wv = d.findViewById(R.id.wv);
		assertTrue(shadowOf(wv).getLastLoadedUrl(), shadowOf(wv).getLastLoadedUrl().startsWith(Host.BASE_URL + "apis/about_unbound?appIdStr="));
		assertTrue(shadowOf(wv).getLastLoadedUrl().endsWith("&pl=antab&akey=k3y"));
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "mailto:help@vendor.example?subject=Hello"));
		Intent mail = shadowOf(host.top()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		assertEquals("Hello", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT));

		int checks = user.server.requests("apis/keysum");
		d.dismiss();
		assertTrue(host.runUntil(() -> user.server.requests("apis/keysum") == checks + 1, 20000));
		assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof SyncActivity, 20000)); // the first sync stored no keysum
		user.finishSync();
	}
}
