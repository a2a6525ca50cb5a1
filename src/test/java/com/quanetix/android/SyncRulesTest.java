package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.utility.PropsLoader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import server.VendorServer;

/** The rules the sync rests on: the profile's answers, resource versions, and a key change wiping the data. */
@RunWith(Host.Runner.class)
public class SyncRulesTest {
	@Rule
	public final User user = new User();
	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theProfileTellsABadKeyARedirectAndAnUnknownAnswer() throws Exception {
		UBActivity a = Robolectric.buildActivity(NotifActivity.class).get();
		user.server.addCustomerKey("k3y");
		Profile p = new Profile(a, Host.BASE_URL, "k3y", false, null);
		assertEquals(Profile.Result.OK, p.getResult());
		assertTrue(p.getProfileString(), p.getProfileString().matches("(?s)OK\n\\d+\n.*Clinical Notes\\|.*"));

		p = new Profile(a, Host.BASE_URL, "nokey", false, null);
		assertEquals(Profile.Result.BAD_KEY, p.getResult());
		assertNull(p.getProfileString());

		user.server.redirect("k3y", "/renew?id=k3y");
		p = new Profile(a, Host.BASE_URL, "k3y", false, null);
		assertEquals(Profile.Result.REDIRECT, p.getResult());
		assertEquals(Host.BASE_URL + "cogniq/renew?id=k3y", p.getRedirectURL());
		user.server.redirect("k3y", "https://www.vendor.example/renew");
		assertEquals("https://www.vendor.example/renew", new Profile(a, Host.BASE_URL, "k3y", false, null).getRedirectURL());

		// a base URL that leads to a web page, not the profile service
		p = new Profile(a, Host.BASE_URL + "apis/mobile?page=", "k3y", false, null);
		assertEquals(Profile.Result.NULL, p.getResult());
		String unknown = Profile.getResultErrorMessage(a, p.getResult(), p.getResponse());
		assertTrue(unknown, unknown.startsWith(a.getString(R.string.error_profile_unknown_msg) + " <html>"));
		p = new Profile(a, "http://127.0.0.1:9/", "k3y", false, null); // nothing answers
		assertEquals(Profile.Result.ZERO_LENGTH_RESPONSE, p.getResult());
	}

	private void serve(Path content) throws Exception {
		user.server.stop();
		user.server = new VendorServer(content.toFile(), new File("target/stub-tls.p12"));
		user.server.start();
	}

	private static Set<String> resources(UBActivity a) {
		Set<String> s = new HashSet<>();
		for (int id : new int[] {5011, 5111, 1011, 9012})
			if (ResourceDB.getResourceDB(a).getResourceByID(a, id) != null)
				s.add(id + "@" + ResourceDB.getResourceDB(a).getResourceByID(a, id).getVer());
		return s;
	}

	@Test
	public void aSyncFetchesNewAndChangedResourcesAndDeletesThoseNoLongerListed() throws Exception {
		Path content = tmp.newFolder("content").toPath();
		try (Stream<Path> files = Files.walk(new File("stubs/server/content").toPath())) {
			for (Path f : (Iterable<Path>) files::iterator)
				Files.copy(f, content.resolve(new File("stubs/server/content").toPath().relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
		serve(content);
		user.signInAndSync(); // everything is new
		List<String> first = user.server.values("cogniq/update/resource", "rid");
		assertTrue(first.toString(), first.containsAll(List.of("5011", "5111", "1011", "9012")));
		UBActivity main = (UBActivity) user.host.top();
		Set<String> before = resources(main);
		assertEquals(4, before.size());

		Files.delete(content.resolve("notes/form.xml")); // Clinical Notes' form is withdrawn
		Files.writeString(content.resolve("notes/101.html"), Files.readString(content.resolve("notes/101.html")) + "<p>Revised.</p>");
		serve(content);
		user.server.addCustomerKey("k3y");
		user.update();
		List<String> second = user.server.values("cogniq/update/resource", "rid");
		assertTrue(second.toString(), second.contains("1011")); // changed
		assertFalse(second.toString(), second.contains("9012")); // the same version: not fetched again
		Set<String> after = resources((UBActivity) user.host.top());
		assertFalse(after.toString(), after.stream().anyMatch(r -> r.startsWith("5011@") || r.startsWith("5111@"))); // no longer listed
		assertTrue(after.toString(), after.stream().anyMatch(r -> r.startsWith("1011@") && !before.contains(r)));
		assertTrue(after.toString(), after.stream().anyMatch(r -> r.startsWith("9012@") && before.contains(r)));
	}

	@Test
	public void anotherCustomerKeyWipesTheDataTheSameKeyKeepsIt() throws Exception {
		UBActivity a = Robolectric.buildActivity(NotifActivity.class).get();
		PropsLoader props = PropsLoader.getProperties(a);
		props.setCustomerKey(a, "k3y");
		File data = new File(UBActivity.getDataDir(a), "cats.db"), app = new File(UBActivity.getAppDir(a), "profilefile");
		data.getParentFile().mkdirs();
		app.getParentFile().mkdirs();
		Files.writeString(data.toPath(), "x");
		Files.writeString(app.toPath(), "x");
		props.setCustomerKey(a, "k3y");
		assertTrue(data.exists() && app.exists());
		props.setCustomerKey(a, "other");
		assertFalse(data.exists());
		assertFalse(app.exists());
		assertEquals("other", props.getCustomerKey());
	}
}
