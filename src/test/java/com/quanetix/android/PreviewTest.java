package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.android.vending.billing.IInAppBillingService;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Preview and purchase (login method pre), with Google Play's billing stand-in bound as the device's store. */
@RunWith(Host.Runner.class)
public class PreviewTest {
	@Rule
	public final User user = new User();

	@Before
	public void previewApp() {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(user.host.app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), new Binder());
		PropsLoader props = PropsLoader.getProperties(user.host.app);
		props.setProperty(PropsLoader.Property.login_method, "pre");
		props.save(user.host.app);
		IInAppBillingService.Stub.addProduct("jh_full_edition", "$9.99");
		IInAppBillingService.Stub.addProduct("jh_drug_guide", "$4.99");
		IInAppBillingService.Stub.addProduct("jh_clinical_notes", "$5.99");
	}

	@After
	public void forgetTheStore() {
		IInAppBillingService.Stub.clear();
	}

	private void tapButton(String text) {
		ArrayList<View> found = new ArrayList<>();
		user.host.top().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found)
			if (v instanceof Button && ((Button) v).getText().toString().equals(text)) {
				v.performClick();
				return;
			}
		throw new AssertionError("no button " + text + " in " + user.host.screen());
	}

	private void previewScreen() throws Exception {
		user.host.launch();
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.shows("Buy for $9.99") && user.shows("Browse the catalog"), 20000));
	}

	@Test
	public void unpaidShowsTheStoresActionsPreviewNeedsTheServersKeyAndSignInAsksForTheAccount() throws Exception {
		previewScreen();
		tapButton("Preview");
		assertTrue(user.host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Error: "), 20000));
		assertEquals(1, user.server.requests("apis/jop"));

		user.server.allowPreview(UBActivity.getInventoryId(user.host.app), "pv1");
		tapButton("Preview");
		assertTrue(user.host.runUntil(() -> user.host.top() instanceof SyncActivity, 20000));
		user.finishSync();
		assertEquals(1, PropsLoader.getProperties(user.host.app).getPreviewStatus());
		assertEquals("pv1", PropsLoader.getProperties(user.host.app).getCustomerKey());
	}

	@Test
	public void signInFromThePreviewScreenAsksForTheAccount() throws Exception {
		previewScreen();
		tapButton(user.host.app.getString(R.string.sign_in));
		assertTrue(user.host.runUntil(() -> user.host.top() instanceof SyncActivity && user.shows("User name"), 20000));
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(user.host.app.getString(R.string.sign_in), ((Button) d.findViewById(R.id.sign_in_b)).getText().toString());
		user.server.addAccount("reader", "secret", "k3y");
		user.signIn("reader", "secret");
		assertTrue(user.host.runUntil(() -> user.server.query("login/ub", "iap") != null, 20000));
		assertEquals("true", user.server.query("login/ub", "iap"));
		user.finishSync();
		assertEquals(3, PropsLoader.getProperties(user.host.app).getPreviewStatus());
	}

	@Test
	public void theCatalogsBuyLinkStartsThePurchaseWhichTheUnpaidStoreRefuses() throws Exception {
		previewScreen();
		tapButton("Browse the catalog");
		assertTrue(user.host.runUntil(() -> user.host.top().findViewById(R.id.wv) != null, 5000));
		WebView catalog = user.host.top().findViewById(R.id.wv);
		assertEquals(Host.BASE_URL + "apis/catalog?cid=Ubjh&price=jh_drug_guide|$4.99&price=jh_clinical_notes|$5.99", shadowOf(catalog).getLastLoadedUrl());
		shadowOf(catalog).getWebViewClient().shouldOverrideUrlLoading(catalog, "iap://buy?cid=Ubjh");
		String refused = user.host.app.getString(R.string.store_launch_fail) + " " + user.host.app.getString(R.string.store_launch_fail_reason_1);
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.shows(refused), 20000));
		assertEquals(1, user.server.requests("apis/google_in_app_purchase_service", "gn")); // the nonce for Google's payload
	}

	@Test
	public void aPurchaseGoesToThePurchaseServiceThenToTheActivationDialog() throws Exception {
		IInAppBillingService.Stub.addPurchase("inapp", "{\"productId\":\"jh_full_edition\",\"purchaseToken\":\"tok-1\"}", "c2ln");
		user.host.launch();
		assertTrue(user.host.runUntil(() -> user.server.requests("apis/google_in_app_purchase_service") == 1, 20000));
		assertTrue(user.host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.wv) != null, 20000));
		PropsLoader props = PropsLoader.getProperties(user.host.app);
		assertEquals(2, props.getPreviewStatus());
		String key = props.getCustomerKey();
		assertEquals("{\"productId\":\"jh_full_edition\",\"purchaseToken\":\"tok-1\"}", user.server.query("apis/google_in_app_purchase_service", "IN_APP_PURCHASE_DATA"));
		WebView activation = ShadowDialog.getLatestDialog().findViewById(R.id.wv);
		assertTrue(user.host.runUntil(() -> shadowOf(activation).getLastLoadedUrl() != null, 20000));
		assertEquals("https://127.0.0.1/apis/activate-account?akey=" + key, shadowOf(activation).getLastLoadedUrl().replace("http://", "https://"));
	}

	private void launchWithStatus(int status, String key) throws Exception {
		while (user.host.top() != null) {
			user.host.top().finish();
			user.host.run(200);
		}
		PropsLoader props = PropsLoader.getProperties(user.host.app);
		props.setCustomerKey(user.host.app, key);
		props.setPreviewStatus(status);
		props.setProperty(PropsLoader.Property.PRE_KEY_ACTIVATE_URL, Host.BASE_URL + "apis/activate-account?akey=" + key);
		props.save(user.host.app);
		user.host.launch();
	}

	@Test
	public void eachPreviewStatusStartsTheAppItsWay() throws Exception {
		user.server.addCustomerKey("k3y");
		launchWithStatus(1, "k3y"); // a preview key: the preview screen at every start
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.shows("Buy for $9.99"), 20000));
		launchWithStatus(2, "k3y"); // bought, key not active yet: the activation page
		assertTrue(user.host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.wv) != null, 20000));
		assertEquals(0, user.server.requests("cogniq/update/profile"));
		ShadowDialog.getLatestDialog().dismiss();
		launchWithStatus(3, "k3y"); // full: the content syncs, no preview
		assertTrue(user.host.runUntil(() -> user.host.top() instanceof SyncActivity, 20000));
		user.finishSync();
		assertFalse(user.shows("Buy for"));
	}
}
