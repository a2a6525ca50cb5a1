package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.utility.PropsLoader;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The development screen, which MainActivity opens only when its launchTestActivity field is set: started directly. */
@RunWith(Host.Runner.class)
public class TestActivityTest {
	@Rule
	public final User user = new User();

	@Test
	public void itsButtonsSyncByHandShowAWebViewAndDoNothing() throws Exception {
		Host host = user.host;
		user.server.addCustomerKey("k3y");
		PropsLoader props = PropsLoader.getProperties(host.app);
		props.setCustomerKey(host.app, "k3y");
		props.save(host.app);
		TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
		View content = ((ViewGroup) test.findViewById(android.R.id.content)).getChildAt(0);

		test.findViewById(R.id.test_imageview_b).performClick();
		assertEquals(content, ((ViewGroup) test.findViewById(android.R.id.content)).getChildAt(0));

		test.findViewById(R.id.test_sync_b).performClick();
		File db = new File(UBActivity.getDataDir(host.app), "12.db");
		assertTrue(host.runUntil(() -> db.exists() && user.server.requests("cogniq/update/data/") > 0
				&& CategoriesDB.getCategoriesDB(host.app).getCategoryByIndex(1) != null, 60000));
		assertEquals(1, user.server.requests("cogniq/update/profile"));
		assertTrue(user.server.requests("cogniq/update/resource", "rid") > 0);
		assertNotNull(ResourceDB.getResourceDB(host.app).getResourceByType(host.app, "NTS"));

		test.findViewById(R.id.test_webview_b).performClick();
		assertTrue(((ViewGroup) test.findViewById(android.R.id.content)).getChildAt(0) instanceof WebView);
	}
}
