package com.quanetix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanetix.android.sync.SyncService;
import com.quanetix.android.utility.PropsLoader;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import server.VendorServer;

/**
 * Android's part of running the app here: it starts the activities and services the app asks for, hands results
 * back, runs the main looper while the app's threads work, and tells what the screen shows.
 */
public class Host {
	public static final String BASE_URL = "http://127.0.0.1/";
	final Application app = RuntimeEnvironment.getApplication();
	final List<Activity> stack = new ArrayList<>();
	private final List<IntentForResult> started = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	/**
	 * Runs a test in Robolectric with the app's own Apache HttpClient 4.5, as the app ships it, in place of the
	 * older org.apache.http classes that Robolectric's android-all carries. The clipboard's listener interface comes
	 * from the system class loader, as on a device, where Glimpse's proxy for it is made.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("org.apache.http.")
					.doNotAcquireClass("android.content.ClipboardManager$OnPrimaryClipChangedListener").build();
		}
	}

	public static VendorServer server() throws Exception {
		VendorServer server = new VendorServer(new File("stubs/server/content"), new File("target/stub-tls.p12"));
		server.start();
		return server;
	}

	/** A device with nothing of the app on disk, whose base_url setting points at the server stand-in. */
	public Host() {
		UBActivity.deleteDir(new File("data"));
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "host-device");
		File storage = Environment.getExternalStorageDirectory();
		ShadowStatFs.registerStats(storage, 1 << 20, (int) (storage.getUsableSpace() >> 12), (int) (storage.getUsableSpace() >> 12));
		new File(UBActivity.getAppDir(app)).mkdirs();
		PropsLoader props = PropsLoader.getProperties(app);
		props.setBaseUrl(app, BASE_URL);
		props.save(app);
		bindSyncService();
	}

	private void bindSyncService() {
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on a device: only a crash disconnects
		Intent intent = new Intent(app, SyncService.class);
		ServiceController<SyncService> syncService = Robolectric.buildService(SyncService.class, intent).create();
		services.put(SyncService.class.getName(), syncService);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, SyncService.class),
				syncService.get().onBind(intent));
	}

	public Activity launch() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(new IntentForResult(launch, -1, null));
	}

	/** Starts the activity that an intent from outside the app names, as a home-screen widget's. */
	public Activity launch(Intent intent) {
		return start(new IntentForResult(intent, -1, null));
	}

	private Activity start(IntentForResult request) {
		started.add(request);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) loadClass(request.intent.getComponent().getClassName());
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, request.intent).setup();
		stack.add(c.get());
		return c.get();
	}

	private static Class<?> loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	/** Runs the looper for the given time, serving what the app asks of Android meanwhile. */
	public void run(long millis) throws InterruptedException {
		runUntil(() -> false, millis);
	}

	/** Runs the looper until done holds, at most for the given time; tells whether done holds. */
	public boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent service;
			while ((service = shadowOf(app).getNextStartedService()) != null) {
				if (service.getComponent() == null)
					continue; // another app's service (Google Play's billing), bound through its stand-in
				String name = service.getComponent().getClassName();
				if (!services.containsKey(name))
					services.put(name, Robolectric.buildService(loadClass(name).asSubclass(Service.class), service).create());
				services.get(name).withIntent(service).startCommand(0, 1);
			}
			IntentForResult next;
			while (top() != null && (next = shadowOf(top()).getNextStartedActivityForResult()) != null)
				if (next.intent.getComponent() != null)
					start(next);
			for (int i = stack.size() - 1; i >= 0; i--) {
				Activity a = stack.get(i);
				if (a.isFinishing()) {
					stack.remove(i);
					IntentForResult request = started.remove(i);
					if (request.requestCode >= 0 && i > 0)
						shadowOf(stack.get(i - 1)).receiveResult(request.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
				}
			}
			Thread.sleep(20);
		}
		return true;
	}

	/** The top activity, its title and the texts it and its dialogs show. */
	public String screen() {
		Activity a = top();
		if (a == null)
			return "(no activity)";
		StringBuilder s = new StringBuilder(a.getClass().getSimpleName() + ": " + a.getTitle());
		texts(a.getWindow().getDecorView(), s);
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing())
				texts(d.getWindow().getDecorView(), s);
		return s.toString();
	}

	private static void texts(View v, StringBuilder s) {
		if (!v.isShown())
			return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			CharSequence shown = t.getText().length() > 0 ? t.getText() : t.getHint();
			if (shown != null && shown.length() > 0)
				s.append("\n  ").append(shown);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), s);
	}
}
