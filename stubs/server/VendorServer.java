/*
 * Stand-in for the vendor's server, for tests and the start only: content sync (profile, keep, statistics, resources,
 * syncdb, category data through Content), keysum, favourites and notes sync, sign-in (login/ub, appinit, sign-in page),
 * registration (register/gks), account info, messages, push registration, the pages the menus open, and the store
 * (in-app actions, catalog, preview keys, purchase check, key activation).
 * HTTP on 127.0.0.1:80, HTTPS on 443 and 94. It knows only the customer keys and accounts that its caller adds.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class VendorServer {
	private static final String PAD = "Acme Vendor develops next-generation knowledge management systems for healthcare.";
	private static final Map<String, String> PAGES = Map.of("apis/mobile", "Manage your content", "apis/app_feedback", "Feedback",
			"apis/about_unbound", "About us", "support/android", "Support", "messages/transmissions", "Messages");
	private final Content content;
	private final Medline medline;
	private final File keystore;
	private final Set<String> keys = ConcurrentHashMap.newKeySet(), unsubscribed = ConcurrentHashMap.newKeySet();
	private final Map<String, String[]> accounts = new ConcurrentHashMap<>();
	private final Map<String, String> profiles = new ConcurrentHashMap<>();
	private final Map<String, String> previews = new ConcurrentHashMap<>();
	private final Set<String> inactive = ConcurrentHashMap.newKeySet();
	private final File dir;
	private final Map<String, Map<String, String>> state = new HashMap<>();
	private final List<Hit> hits = new ArrayList<>();
	private volatile boolean centralsSignIn;
	private HttpServer[] servers;
	private ServerSocket relay;
	private ExecutorService pool;

	private record Hit(String path, Map<String, String> query) {}

	public VendorServer(File contentDir, File keystore) {
		content = new Content(contentDir);
		medline = new Medline(new File(contentDir, "medline"), accounts);
		dir = contentDir;
		this.keystore = keystore;
	}

	public void addCustomerKey(String key) {
		keys.add(key);
	}

	public void addAccount(String user, String pass, String key) {
		accounts.put(user, new String[] {pass, key});
		keys.add(key);
	}

	public void offerCentralsSignIn(boolean on) {
		centralsSignIn = on;
	}

	/** Requests whose path (no leading '/') starts with pathPrefix and, if param is not null, that carry that parameter. */
	public synchronized int requests(String pathPrefix, String param) {
		int n = 0;
		for (Hit h : hits)
			if (h.path.startsWith(pathPrefix) && (param == null || h.query.containsKey(param)))
				n++;
		return n;
	}

	public int requests(String pathPrefix) {
		return requests(pathPrefix, null);
	}

	/** The key's subscription ends: its profile lists no category, and it has no resources or databases. */
	public void endSubscription(String key) {
		profiles.put(key, "OK\n0\n--\n");
		unsubscribed.add(key);
	}

	/** The key's profile sends the app to a page (url, absolute or relative to cogniq) instead of its content. */
	public void redirect(String key, String url) {
		profiles.put(key, "redirect\n" + url + "\n");
	}

	private String profile(String key) {
		return profiles.getOrDefault(key, content.profile(key));
	}

	/** The store gives the app of this inventory id a preview key (apis/jop), which the server then knows. */
	public void allowPreview(String inventoryId, String key) {
		previews.put(inventoryId, key);
		keys.add(key);
	}

	// The vendor's store: the in-app actions (content/store/actions.json), the catalog page, preview keys, a purchase checked
	// and turned into an inactive key with its activation page, whose form activates it.
	private String store(String path, Map<String, String> q, String host) throws IOException {
		String key = q.getOrDefault("akey", "");
		switch (path) {
		case "apis/in_app_action":
			return new String(java.nio.file.Files.readAllBytes(new File(dir, "store/actions.json").toPath()), UTF_8).replace("HOST/", host);
		case "apis/catalog":
			return page("Catalog", "<h1>Catalog</h1><a href=\"iap://buy?cid=" + q.get("cid") + "\">Buy</a>");
		case "apis/jop":
			key = previews.get(q.getOrDefault("ivid", ""));
			return key == null ? "{\"status\":\"0\"}" : "{\"status\":\"1\",\"customer_key\":" + str(key) + "}";
		case "apis/google_in_app_purchase_service":
			if ("true".equals(q.get("gn")))
				return Long.toHexString(Double.doubleToLongBits(Math.random())) + "\n";
			java.util.regex.Matcher token = java.util.regex.Pattern.compile("\"purchaseToken\"\\s*:\\s*\"([^\"]+)\"").matcher(q.getOrDefault("IN_APP_PURCHASE_DATA", ""));
			if (!token.find() || q.getOrDefault("IN_APP_DATA_SIGNATURE", "").isEmpty())
				return "{\"status\":0}";
			key = "g" + Integer.toHexString(token.group(1).hashCode());
			if (!keys.contains(key))
				inactive.add(key);
			return "{\"customer_key\":" + str(key) + ",\"key_status\":\"" + (keys.contains(key) ? "active" : "inactive") + "\",\"activation_url\":"
					+ str(host + "apis/activate-account?akey=" + key) + "}";
		case "apis/activate-account":
			return page("Activate", inactive.contains(key) ? "<form action=\"account-create-api\"><input type=\"hidden\" name=\"akey\" value=\"" + key
					+ "\">E-mail <input name=\"email\"> Password <input name=\"p\" type=\"password\"> <input type=\"submit\" value=\"Activate\"></form>" : "Unknown key");
		default:
			if (!inactive.remove(key) || q.getOrDefault("email", "").isEmpty())
				return "{\"status\":0,\"message\":\"This key cannot be activated.\"}";
			accounts.put(q.get("email"), new String[] {q.getOrDefault("p", ""), key});
			keys.add(key);
			return "{\"status\":1,\"customer_key\":" + str(key) + ",\"key_status\":\"active\"}";
		}
	}

	/** The values of param in the requests whose path starts with pathPrefix, in order. */
	public synchronized List<String> values(String pathPrefix, String param) {
		List<String> v = new ArrayList<>();
		for (Hit h : hits)
			if (h.path.startsWith(pathPrefix) && h.query.containsKey(param))
				v.add(h.query.get(param));
		return v;
	}

	/** The value of param in the last request whose path starts with pathPrefix, or null. */
	public String query(String pathPrefix, String param) {
		List<String> v = values(pathPrefix, param);
		return v.isEmpty() ? null : v.get(v.size() - 1);
	}

	public void start() throws Exception {
		char[] pass = "stubtls".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		pool = Executors.newCachedThreadPool();
		servers = new HttpServer[] {HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0),
				HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0), HttpsServer.create(new InetSocketAddress("127.0.0.1", 94), 0)};
		for (HttpServer s : servers) {
			if (s instanceof HttpsServer)
				((HttpsServer) s).setHttpsConfigurator(new HttpsConfigurator(ssl));
			s.createContext("/", this::handle);
			s.setExecutor(pool);
			s.start();
		}
		relay = new ServerSocket();
		relay.setReuseAddress(true);
		relay.bind(new InetSocketAddress("127.0.0.1", 80));
		pool.execute(this::accept);
	}

	public void stop() throws IOException {
		relay.close();
		for (HttpServer s : servers)
			s.stop(0);
		pool.shutdownNow();
	}

	// Port 80 goes through this relay, which escapes what the client leaves raw in its URLs (keep, srs: | < > " space),
	// since the JDK server rejects such request lines.
	private void accept() {
		while (!relay.isClosed()) {
			try {
				Socket s = relay.accept();
				pool.execute(() -> relay(s));
			} catch (IOException e) {
			}
		}
	}

	private void relay(Socket in) {
		try (in; Socket out = new Socket("127.0.0.1", servers[0].getAddress().getPort())) {
			InputStream i = in.getInputStream();
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			for (int c; (c = i.read()) != -1 && c != '\n';)
				line.write(c);
			String l = line.toString(ISO_8859_1).trim();
			int a = l.indexOf(' '), b = l.lastIndexOf(' ');
			StringBuilder t = new StringBuilder();
			for (int k = a + 1; k < b; k++) {
				char c = l.charAt(k);
				boolean bad = c <= ' ' || c > '~' || "\"<>\\^`{|}[]".indexOf(c) >= 0 || c == '%' && !l.substring(k + 1, b).matches("(?s)[0-9A-Fa-f]{2}.*");
				t.append(bad ? String.format("%%%02X", (int) c) : String.valueOf(c));
			}
			out.getOutputStream().write(((a < b ? l.substring(0, a + 1) + t + l.substring(b) : l) + "\r\n").getBytes(ISO_8859_1));
			pool.execute(() -> {
				try {
					i.transferTo(out.getOutputStream());
					out.shutdownOutput();
				} catch (IOException e) {
				}
			});
			out.getInputStream().transferTo(in.getOutputStream());
		} catch (IOException e) {
		}
	}

	private void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getRawPath().substring(1);
		List<String[]> form = pairs(x.getRequestURI().getRawQuery());
		form.addAll(pairs(new String(x.getRequestBody().readAllBytes(), UTF_8)));
		Map<String, String> q = new HashMap<>();
		for (String[] p : form)
			q.putIfAbsent(p[0], p[1]);
		synchronized (this) {
			hits.add(new Hit(path, q));
		}
		String key = path.startsWith("syncdb/") ? q.get("key") : q.containsKey("ck") ? q.get("ck") : q.get("id");
		boolean known = key != null && keys.contains(key);
		String host = (x instanceof HttpsExchange ? "https://" : "http://") + x.getRequestHeaders().getFirst("Host") + "/";
		int code = 200;
		Object out;
		try {
			switch (path) {
			case "cogniq/update/profile" -> out = known ? profile(key) : "badkey\n";
			case "cogniq/update/keep", "cogniq/update/srs" -> out = known ? "OK\n" : "badkey\n";
			case "apis/keysum" -> out = known ? content.versionSum() + "\n" : "badkey\n";
			case "apis" -> out = !known ? "{\"status\":0}" : "favapi".equals(q.get("cmd")) ? sync(key, form, "fav", "favorites", "favorite")
					: "notesapi".equals(q.get("cmd")) ? sync(key, form, "note", "notes", "note") : null;
			case "login/ub" -> {
				String[] a = accounts.get(q.getOrDefault("u", ""));
				out = a != null && a[0].equals(q.get("p")) ? "OK\n" + a[1] + "\n" : "Error: invalid username or password\n";
			}
			case "register/gks" -> out = register(q);
			case "apis/decks" -> out = known ? choose(key, q, "decks", "Flash card decks", content.decks(key), content.deckTitles()) : "badkey\n";
			case "apis/journals" -> out = known ? choose(key, q, "journals", "Journals", content.journals(key), content.journalTitles()) : "badkey\n";
			case "apis/in_app_action", "apis/catalog", "apis/jop", "apis/google_in_app_purchase_service", "apis/activate-account", "apis/account-create-api" ->
				out = store(path, q, host);
			case "apis/accountinfo" -> out = "{\"status\":" + (known ? 1 : 0) + "}";
			case "apis/gcmnotificationregistration" -> {
				code = known ? 200 : 403;
				out = known ? "OK\n" : "badkey\n";
			}
			case "apis/appinit" -> out = centralsSignIn ? "{\"status\":\"1\",\"action\":[{\"title\":\"Sign in\",\"url\":" + str(host + "apis/account-signin-api") + "}]}"
					: "{\"status\":\"0\"}";
			case "apis/account-signin-api" -> {
				String[] a = accounts.get(q.getOrDefault("u", ""));
				out = !q.containsKey("u") ? page("Sign in", "<form action=\"account-signin-api\">User <input name=\"u\"> Password <input name=\"p\" type=\"password\"> <input type=\"submit\" value=\"Sign in\"></form>")
						: a != null && a[0].equals(q.get("p")) ? "{\"status\":1,\"customer_key\":" + str(a[1]) + "}" : "{\"status\":0,\"message\":\"Invalid username or password.\"}";
			}
			default -> {
				boolean isContent = path.startsWith("cogniq/update/") || path.startsWith("syncdb/");
				Object m = medline.answer(path, q, known, host);
				out = m != null ? m : PAGES.containsKey(path) ? page(PAGES.get(path), "<h1>" + PAGES.get(path) + "</h1>")
						: path.startsWith("media/") ? content.media(path) : !isContent ? null : !known ? "badkey\n" : unsubscribed.contains(key) && (path.equals("cogniq/update/resource") && !q.containsKey("rid") || "nall".equals(q.get("type"))) ? "OK\nOK\n" : content.answer(path, q);
				if (isContent && !known)
					code = 403;
			}
			}
		} catch (Exception e) {
			code = 500;
			out = e.toString();
		}
		if (out == null) {
			code = 404;
			out = "not found\n";
		}
		byte[] b = out instanceof byte[] ? (byte[]) out : ((String) out).getBytes(UTF_8);
		x.getResponseHeaders().set("Content-Type", out instanceof byte[] ? "application/octet-stream" : b.length > 0 && b[0] == '<' ? "text/html; charset=utf-8" : "text/plain; charset=utf-8");
		x.getResponseHeaders().set("Connection", "close");
		x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	// Favourites (fav/unfav tumblers "TYPE-cat-code-...|date|title") and notes (note/unnote "TYPE^cat^code^start^length^color^text|date"),
	// kept per customer key; every sync answers the key's whole set and all removals.
	private synchronized String sync(String key, List<String[]> form, String add, String group, String item) {
		Map<String, String> on = state.computeIfAbsent(key + add, k -> new LinkedHashMap<>()), off = state.computeIfAbsent(key + "un" + add, k -> new LinkedHashMap<>());
		for (String[] p : form) {
			if (!p[0].equals(add) && !p[0].equals("un" + add))
				continue;
			String id, o;
			if (add.equals("fav")) {
				String[] t = p[1].split("\\|", 3), h = t[0].split("-");
				if (t.length < 2 || h.length < 3 || !h[2].matches("\\d+"))
					continue;
				id = h[0] + "-" + h[1] + "-" + h[2];
				o = "{\"type\":" + str(h[0]) + ",\"code\":" + h[2] + ",\"title\":" + str(t.length > 2 ? t[2] : h[0].equals("MLU") ? medline.title(h[2]) : "") + ",\"catname\":" + str(catName(h[1]))
						+ ",\"date\":" + str(t[1]) + "}";
			} else {
				int bar = p[1].lastIndexOf('|');
				String[] n = p[1].substring(0, Math.max(bar, 0)).split("\\^", 7);
				if (n.length < 7 || !(n[1] + "," + n[2] + "," + n[4]).matches("\\d+,\\d+,\\d+"))
					continue;
				id = String.join("^", Arrays.copyOf(n, 5));
				o = "{\"type\":" + str(n[0]) + ",\"code\":" + n[2] + ",\"catcode\":" + n[1] + ",\"startLocation\":" + str(n[3]) + ",\"length\":" + n[4]
						+ ",\"highlightColor\":" + str(n[5]) + ",\"date\":" + str(p[1].substring(bar + 1)) + ",\"note\":" + str(n[6]) + "}";
			}
			on.remove(id);
			off.remove(id);
			(p[0].equals(add) ? on : off).put(id, o);
		}
		return "{\"status\":1,\"" + group + "_sync\":{\"un" + group + "\":{\"" + item + "\":[" + String.join(",", off.values()) + "]},\"" + group + "\":{\""
				+ item + "\":[" + String.join(",", on.values()) + "]}}}";
	}

	private String catName(String catcode) {
		String[] l = content.profile().split("\n");
		for (int i = 2; i < l.length && i < 2 + Integer.parseInt(l[1].trim()); i++) {
			String[] c = l[i].split("\\|");
			if (c.length > 3 && c[3].equals(catcode))
				return c[0];
		}
		return "";
	}

	// Two rounds: the first answers a transaction id, the second (with itid) the key of the account whose user name is the e-mail.
	// Answers are Blowfish-CBC encrypted, zero-terminated, as Authentication.decrypt reads them; a refusal is an empty string.
	private byte[] register(Map<String, String> q) throws Exception {
		String dev = q.getOrDefault("iuid", ""), email = q.getOrDefault("email", ""), itid = Integer.toHexString(Objects.hash(dev, email));
		String[] a = accounts.get(email);
		String s = a == null ? "" : !q.containsKey("itid") ? itid : itid.equals(q.get("itid")) ? a[1] : "";
		Cipher c = Cipher.getInstance("Blowfish/CBC/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec((dev + q.getOrDefault("ivid", "") + PAD).substring(0, 56).getBytes(UTF_8), "Blowfish"),
				new IvParameterSpec("catinhat".getBytes(UTF_8)));
		byte[] p = s.getBytes(UTF_8);
		return c.doFinal(Arrays.copyOf(p, p.length / 8 * 8 + 8));
	}

	// The add/remove pages of the flash-card decks and of the journals: each link adds or removes one of the key's set.
	private String choose(String key, Map<String, String> q, String name, String title, Set<Integer> mine, Map<Integer, String> offered) {
		synchronized (mine) {
			if (q.containsKey("add"))
				mine.add(Integer.parseInt(q.get("add")));
			if (q.containsKey("remove"))
				mine.remove(Integer.parseInt(q.get("remove")));
			StringBuilder b = new StringBuilder("<h1>" + title + "</h1><ul>");
			for (Map.Entry<Integer, String> d : offered.entrySet()) {
				boolean has = mine.contains(d.getKey());
				b.append("<li>" + d.getValue() + " <a href=\"" + name + "?id=" + key + "&" + (has ? "remove" : "add") + "=" + d.getKey() + "\">" + (has ? "Remove" : "Add") + "</a></li>");
			}
			return page(title, b + "</ul>");
		}
	}

	static String page(String title, String body) {
		return "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>";
	}

	static String str(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return b.append('"').toString();
	}

	private static List<String[]> pairs(String s) {
		List<String[]> l = new ArrayList<>();
		if (s != null)
			for (String p : s.split("&")) {
				int i = p.indexOf('=');
				if (!p.isEmpty())
					l.add(new String[] {dec(i < 0 ? p : p.substring(0, i)), i < 0 ? "" : dec(p.substring(i + 1))});
			}
		return l;
	}

	private static String dec(String s) {
		try {
			return URLDecoder.decode(s, UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}
}
