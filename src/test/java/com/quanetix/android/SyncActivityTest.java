package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quanetix.android.sync.SyncService;
import com.quanetix.android.sync.SyncServiceConnection;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.SyncUserPassView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import server.VendorServer;

@RunWith(Host.Runner.class)
public class SyncActivityTest {
	private final VendorServer server = new VendorServer(new File("stubs/server/content"), new File("target/stub-tls.p12"));

	private static <T> T await(Supplier<T> s) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T t = s.get();
			if (t != null)
				return t;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	@Test
	public void userPassSignInSendsWhatWasTyped() throws Exception {
		server.addAccount("ann", "secret", "annkey");
		server.start();
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 10000, 10000);
		File appDir = new File(UBActivity.getAppDir(app));
		UBActivity.deleteDir(appDir);
		appDir.mkdirs();
		PropsLoader props = PropsLoader.getProperties(app);
		props.setBaseUrl(app, "http://127.0.0.1/");
		props.save(app);
		// the key of the Profile that SyncActivity hands to SyncService
		List<String> keys = new ArrayList<>();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SyncService.class), new ComponentName(app, SyncService.class),
				new Messenger(new Handler(Looper.getMainLooper(), m -> keys.add(m.getData().getString(SyncServiceConnection.BundleValues.CUSTOMER_KEY.name())))).getBinder());

		Robolectric.setupActivity(SyncActivity.class);
		Dialog d = await(() -> ShadowDialog.getLatestDialog());
		SyncUserPassView v = (SyncUserPassView) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) v.findViewById(R.id.username_et)).setText("ann");
		((EditText) v.findViewById(R.id.password_et)).setText("wrong");
		v.findViewById(R.id.sign_in_b).performClick();
		AlertDialog refusal = await(() -> ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(app.getString(R.string.incorrect_userpass), shadowOf(refusal).getMessage().toString());

		((EditText) v.findViewById(R.id.password_et)).setText("secret");
		v.findViewById(R.id.sign_in_b).performClick();
		assertEquals("annkey", await(() -> keys.isEmpty() ? null : keys.get(0)));
	}
}
