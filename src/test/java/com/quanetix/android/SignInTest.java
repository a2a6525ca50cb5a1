package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.quanetix.android.model.ProfXmlListModel;
import com.quanetix.android.utility.FunctionCallInterceptor;
import com.quanetix.android.utility.PropsLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** Signing in by each login method that the super-user settings can choose, against the server stand-in. */
@RunWith(Host.Runner.class)
public class SignInTest {
	@Rule
	public final User user = new User();

	private void launchWith(String loginMethod, String shown) throws Exception {
		PropsLoader props = PropsLoader.getProperties(user.host.app);
		props.setProperty(PropsLoader.Property.login_method, loginMethod);
		props.save(user.host.app);
		user.host.launch();
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.shows(shown), 20000));
	}

	private void seeError(int message) throws Exception {
		String text = user.host.app.getString(message);
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.shows(text), 20000));
		ShadowDialog.getLatestDialog().dismiss();
	}

	@Test
	public void customerKeyRefusesAnEmptyOrUnknownKeyAndSyncsWithAKnownOne() throws Exception {
		user.server.addCustomerKey("k3y");
		launchWith("ck", "Customer key");
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.sign_in_b).performClick(); // empty: the view sends it as it is
		seeError(R.string.error_bad_key_msg);
		((EditText) d.findViewById(R.id.customer_key_et)).setText(" k3y ");
		d.findViewById(R.id.sign_in_b).performClick();
		user.finishSync();
		assertEquals("k3y", PropsLoader.getProperties(user.host.app).getCustomerKey());
	}

	@Test
	public void registrationSendsTheChosenProfessionAndSpecialtyAndTheDecryptedKeySyncs() throws Exception {
		launchWith("reg", "Register");
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.first_name_et)).setText("Ann");
		((EditText) d.findViewById(R.id.last_name_et)).setText("Lee");
		((EditText) d.findViewById(R.id.email_et)).setText("ann@example.org");
		Spinner profession = d.findViewById(R.id.profession_sp), specialty = d.findViewById(R.id.specialty_sp);
		assertTrue(profession.getCount() > 1);
		profession.setSelection(1);
		user.host.run(200);
		assertTrue(specialty.getCount() > 0);
		d.findViewById(R.id.register_b).performClick(); // no account for this e-mail yet
		seeError(R.string.no_key_msg);
		user.server.addAccount("ann@example.org", "", "ann7");
		d.findViewById(R.id.register_b).performClick();
		user.finishSync();
		assertEquals("ann7", PropsLoader.getProperties(user.host.app).getCustomerKey());
		assertEquals(((ProfXmlListModel.SingleXMLTag) profession.getSelectedItem()).getText(), user.server.query("register/gks", "profession"));
		assertEquals(((ProfXmlListModel.SingleXMLTag) specialty.getSelectedItem()).getText(), user.server.query("register/gks", "specialty"));
	}

	@Test
	public void centralsSignInPageGivesTheKeyFromItsJsonAnswer() throws Exception {
		user.server.addAccount("reader", "secret", "k3y");
		user.server.offerCentralsSignIn(true);
		launchWith("up", "Sign in");
		assertTrue(user.host.runUntil(() -> user.host.top().findViewById(R.id.centrals_sign_in_b) != null, 20000));
		user.host.top().findViewById(R.id.centrals_sign_in_b).performClick();
		submit("u=reader&p=wrong");
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.shows("Invalid username or password."), 20000));
		ShadowDialog.getLatestDialog().dismiss();
		user.host.top().findViewById(R.id.centrals_sign_in_b).performClick();
		submit("u=reader&p=secret");
		assertTrue(user.host.runUntil(() -> user.host.top().findViewById(R.id.sync_cancel_b) != null, 20000));
		user.finishSync();
		assertEquals("k3y", PropsLoader.getProperties(user.host.app).getCustomerKey());
	}

	// The sign-in page finishes loading; its script hands the serialized form to DATAOUT, as the page's jQuery would.
	private void submit(String form) throws Exception {
		WebView wv = user.host.top().findViewById(R.id.wv);
		assertTrue(user.host.runUntil(() -> shadowOf(wv).getWebViewClient() != null, 20000));
		shadowOf(wv).getWebViewClient().onPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
		FunctionCallInterceptor dataOut = (FunctionCallInterceptor) shadowOf(wv).getJavascriptInterface("DATAOUT");
		Thread script = new Thread(() -> dataOut.processFormData(form));
		script.start();
		script.join();
	}

	@Test
	public void userPasswordLearnMoreOpensTheBrowser() throws Exception {
		launchWith("up", "Log In");
		ShadowDialog.getLatestDialog().findViewById(R.id.learn_more_b).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent browser = shadowOf(user.host.top()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Host.BASE_URL + "apis/about_unbound", browser.getDataString());
	}
}
