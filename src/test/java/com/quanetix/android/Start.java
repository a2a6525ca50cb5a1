package com.quanetix.android;

import org.junit.Test;
import org.junit.runner.RunWith;

import server.VendorServer;

/**
 * Starts the app as its user does: MainActivity from the launcher intent, in Robolectric, with the vendor's server
 * stand-in on loopback, printing each screen it shows. Run: mvn test -Dtest=Start
 */
@RunWith(Host.Runner.class)
public class Start {
	@Test
	public void start() throws Exception {
		VendorServer server = Host.server();
		try {
			Host host = new Host();
			host.launch();
			String shown = "";
			for (int i = 0; i < 30; i++) {
				host.run(500);
				if (!host.screen().equals(shown))
					System.out.println(shown = host.screen());
			}
		} finally {
			server.stop();
		}
	}
}
