// Stands in for the vendor's content service: encodes the plain books in stubs/server/content at start-up
// into the app's formats (Palm: IND with sub-indexes, z_/i_ .pdb, decoder-0 text, an image bundle; SQL: catind,
// sections, ct, pt, dt; LNK cross links from links.txt) and serves them, and the media folder's files as they are.
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class Content {
	private static final String LEFT = "1 60 63 91 95 97 98 10 101 4 103 3 105 107 30 2 58 7 57 28 113 114 74 81 59 55 15 5 118 53 90 39 120 24 40 42 47 22 124 45 21 125 37 75 126 128 129 41 16 8 132 52 35 25 134 136 138 140 13 142 144 14 147 12 87 149 151 153 71 155 157 158 160 77 85 72 164 165 166 167 169 83 171 79 173 73 84 176 177 179 181 0 184 186 188";
	private static final String RIGHT = "32 62 64 93 96 94 99 100 102 6 31 104 106 56 49 108 109 110 111 112 29 11 115 61 54 116 43 117 38 27 34 119 121 122 123 23 44 36 20 26 50 46 88 19 127 92 48 130 131 9 18 33 133 51 135 137 139 141 17 143 145 146 86 148 66 150 152 89 154 156 70 159 161 80 162 163 68 67 76 168 170 82 172 78 65 174 175 69 178 180 182 183 185 187 189";
	private static final String[] CODE = new String[96];
	static {
		String[] l = LEFT.split(" "), r = RIGHT.split(" ");
		walk(l, r, 190, "");
	}

	private final Map<String, byte[]> files = new HashMap<>();
	private File media;
	private final StringBuilder journals = new StringBuilder();
	private final Map<String, Set<Integer>> chosen = new ConcurrentHashMap<>(), journalsOf = new ConcurrentHashMap<>();
	private final Map<Integer, String> journalLines = new TreeMap<>();
	private List<String[]> deckInput;
	private String deckSet;
	private int deckCode, deckVer;
	private final StringBuilder profile = new StringBuilder(), resources = new StringBuilder("OK\nOK\n"), dbs = new StringBuilder("OK\nOK\n"), sum = new StringBuilder();

	public Content(File dir) {
		try {
			List<String> cats = new ArrayList<>();
			for (String line : Files.readAllLines(new File(dir, "categories.txt").toPath()))
				if (!line.isBlank() && !line.startsWith("#"))
					cats.add(line);
			for (String line : cats) {
				String[] c = line.split("\\|");
				int code = Integer.parseInt(c[2]);
				File folder = new File(dir, c[3]);
				CRC32 crc = new CRC32();
				crc.update(line.getBytes(StandardCharsets.UTF_8));
				TreeMap<String, byte[]> in = new TreeMap<>();
				for (File f : folder.listFiles()) {
					in.put(f.getName(), Files.readAllBytes(f.toPath()));
					crc.update(f.getName().getBytes(StandardCharsets.UTF_8));
					crc.update(in.get(f.getName()));
				}
				int ver = (int) (crc.getValue() % 999999) + 1;
				if (c[1].equals("medline")) { // MEDLINE is no book but a resource: its citations are served by Medline
					resource(8000 + code, "MLC", ver, c[0], c[0].getBytes(StandardCharsets.UTF_8));
					continue;
				}
				sum.append(code).append(':').append(ver).append(' ');
				if (c[1].equals("palm")) {
					palm(c[0], code, ver, in);
					profile.append(c[0] + "|" + ver + "|1|" + code + "|" + code + "\n");
				} else if (c[1].equals("sql")) {
					sql(c[0], code, ver, in);
					profile.append(c[0] + "|" + ver + "|1|" + code + "|0\n");
				} else
					study(c[0], c[1], code, ver, in);
				if (in.containsKey("form.xml"))
					survey(code, ver, c[0], in);
			}
			File links = new File(dir, "links.txt");
			if (links.exists())
				links(Files.readAllLines(links.toPath()));
			media = new File(dir, "media");
			lookups(new File(dir, "lookups.txt"));
			profile.insert(0, "OK\n" + profile.toString().lines().count() + "\n").append("--\n").append(journals);
			files.put("resources", resources.toString().getBytes(StandardCharsets.UTF_8));
			files.put("dbs", dbs.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public String profile() {
		return profile.toString();
	}

	public byte[] answer(String path, Map<String, String> query) {
		if (path.equals("syncdb/profile") && deckSet != null && ("nall".equals(query.get("type")) || "grasp".equals(query.get("type"))))
			return decks(query.get("key"), query.get("type"));
		if (path.equals("cogniq/update/resource"))
			return files.get(query.get("rid") == null ? "resources" : "rid" + query.get("rid"));
		if (path.equals("syncdb/profile"))
			return files.get("nall".equals(query.get("type")) ? "dbs" : "db" + query.get("id"));
		if (path.startsWith("cogniq/update/data/") && path.endsWith(".edm"))
			return files.get(path.substring(19, path.length() - 4));
		return null;
	}

	/** A file of the media folder (media/name), as a web server hands it out. */
	public byte[] media(String path) throws IOException {
		File f = new File(media, path.substring(6));
		return path.startsWith("media/") && f.getParentFile().equals(media) && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
	}

	// LNK resources, one per pair of books "A^B": [2 bytes][count u32][count x (code u32, n u8, target u32 or
	// (0, file 0, offset u16) of n targets after the entries)], sorted by code
	private void links(List<String> lines) throws IOException {
		Map<String, TreeMap<Integer, List<Integer>>> pairs = new TreeMap<>();
		for (String line : lines)
			if (!line.isBlank() && !line.startsWith("#")) {
				String[] l = line.split("\\|");
				pairs.computeIfAbsent(l[0], k -> new TreeMap<>()).computeIfAbsent(Integer.parseInt(l[1]), k -> new ArrayList<>()).add(Integer.parseInt(l[2]));
			}
		int rid = 7000;
		for (Map.Entry<String, TreeMap<Integer, List<Integer>>> pair : pairs.entrySet()) {
			ByteArrayOutputStream o = new ByteArrayOutputStream(), many = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(o), m = new DataOutputStream(many);
			d.writeShort(0);
			d.writeInt(pair.getValue().size());
			int off = 6 + 9 * pair.getValue().size();
			for (Map.Entry<Integer, List<Integer>> link : pair.getValue().entrySet()) {
				d.writeInt(link.getKey());
				d.write(link.getValue().size());
				if (link.getValue().size() == 1)
					d.writeInt(link.getValue().get(0));
				else {
					d.write(new byte[] { 0, 0 });
					d.writeShort(off + many.size());
					for (int target : link.getValue())
						m.writeInt(target);
				}
			}
			o.write(many.toByteArray());
			resource(++rid, "LNK", 1, pair.getKey(), o.toByteArray());
		}
	}

	public String versionSum() {
		return sum.toString().trim();
	}

	private void resource(int rid, String type, int ver, String extra, byte[] blob) {
		resources.append(rid + "|" + type + "|" + ver + "|" + extra + "\n");
		files.put("rid" + rid, blob);
	}

	// A book's CME form (CCL: its extra names the book, its blob the id of a version-1 bundle named as the book, holding form.xml and an.css,
	// as RecordActivity.createSurveyDialog reads them)
	private void survey(int code, int ver, String name, Map<String, byte[]> in) throws IOException {
		resource(5100 + code, "BND", ver, name, bundle(List.of("form.xml", "an.css"), in));
		resource(5000 + code, "CCL", ver, name, ("" + (5100 + code)).getBytes(StandardCharsets.UTF_8));
	}

	// an index line: a topic (name|code) or, with an empty code, a sub-index of the indented lines under it
	private static class Node {
		String name;
		int code;
		List<Node> kids;
	}

	private static Map<String, List<Node>> index(byte[] txt) {
		Map<String, List<Node>> tabs = new LinkedHashMap<>();
		List<Node> tab = null, sub = null;
		for (String line : new String(txt, StandardCharsets.UTF_8).split("\n"))
			if (line.contains("|")) {
				Node n = new Node();
				String[] e = line.trim().split("\\|", -1);
				n.name = e[0];
				n.code = e[1].isEmpty() ? 0 : Integer.parseInt(e[1]);
				(line.startsWith(" ") && sub != null ? sub : tab).add(n);
				if (n.code == 0)
					sub = n.kids = new ArrayList<>();
			} else if (!line.isBlank())
				tabs.put(line.trim(), tab = new ArrayList<>());
		for (List<Node> t : tabs.values())
			sort(t);
		return tabs;
	}

	private static void sort(List<Node> t) {
		t.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
		for (Node n : t)
			if (n.kids != null)
				sort(n.kids);
	}

	// [title, section 0 name, section 0 html, section 1 name, ...]
	private static List<String> topic(byte[] html) {
		String s = new String(html, StandardCharsets.UTF_8);
		List<String> t = new ArrayList<>();
		Matcher m = Pattern.compile("<h1>(.*?)</h1>", Pattern.DOTALL).matcher(s);
		t.add(m.find() ? m.group(1).trim() : "");
		m = Pattern.compile("<h2>(.*?)</h2>(.*?)(?=<h2>|$)", Pattern.DOTALL).matcher(s);
		while (m.find()) {
			t.add(m.group(1).trim());
			t.add(m.group(2).trim());
		}
		return t;
	}

	private void palm(String name, int code, int ver, Map<String, byte[]> in) throws IOException {
		ByteArrayOutputStream tabs = new ByteArrayOutputStream(), body = new ByteArrayOutputStream();
		Map<String, List<Node>> index = index(in.get("index.txt"));
		tabs.write(new byte[] { 0, 0, (byte) index.size() });
		int off = 3;
		for (String tab : index.keySet())
			off += 5 + tab.length();
		for (Map.Entry<String, List<Node>> tab : index.entrySet()) {
			tabs.write(new byte[] { 0, 0, (byte) (off >> 8), (byte) off });
			tabs.write((tab.getKey() + "\0").getBytes(StandardCharsets.ISO_8859_1));
			off = indexBlock(tab.getValue(), off, body);
		}
		tabs.write(body.toByteArray());
		resource(1000 + code, "IND", ver, name, tabs.toByteArray());
		int bundle = 2000 + code;
		List<String> images = images(bundle, in);
		List<byte[]> recs = new ArrayList<>();
		ByteArrayOutputStream codes = new ByteArrayOutputStream();
		DataOutputStream cd = new DataOutputStream(codes);
		List<String> ids = new ArrayList<>();
		for (String f : in.keySet())
			if (f.endsWith(".html"))
				ids.add(f.substring(0, f.length() - 5));
		cd.writeInt(ids.size());
		for (String id : ids) {
			cd.writeInt(Integer.parseInt(id));
			String html = new String(in.get(id + ".html"), StandardCharsets.UTF_8);
			for (String image : images)
				html = html.replace("<a href=\"" + image + "\"", "<a l=\"app:" + bundle + ":" + image + "\"").replace("src=\"" + image + "\"", "src='app:" + bundle + ":" + image + "'");
			recs.add(palmRecord(Integer.parseInt(id), topic(html.getBytes(StandardCharsets.UTF_8))));
		}
		String base = name.substring(0, Math.min(24, name.length()));
		files.put(code + "/z", withLength(pdb("z_" + base, recs)));
		files.put(code + "/i", withLength(pdb("i_" + base, List.of(codes.toByteArray()))));
	}

	// the book's images in a version-1 bundle, whose id is rid; returns their names
	private List<String> images(int rid, Map<String, byte[]> in) throws IOException {
		List<String> images = new ArrayList<>();
		for (String f : in.keySet())
			if (f.matches(".*\\.(jpg|gif|png)"))
				images.add(f);
		if (!images.isEmpty())
			resource(rid, "BND", 1, "" + rid, bundle(images, in));
		return images;
	}

	// a version-1 bundle of the named files: [1][count u32], per file [offset u16][type u16][size u16][name\0], then the files
	private static byte[] bundle(List<String> names, Map<String, byte[]> in) throws IOException {
		Map<String, Integer> types = Map.of("jpg", 4, "gif", 5, "png", 13, "xml", 2, "css", 16);
		int off = 5;
		for (String f : names)
			off += 7 + f.length();
		ByteArrayOutputStream o = new ByteArrayOutputStream(), data = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(o);
		d.write(1);
		d.writeInt(names.size());
		for (String f : names) {
			d.writeShort(off + data.size());
			d.writeShort(types.get(f.substring(f.lastIndexOf('.') + 1)));
			d.writeShort(in.get(f).length);
			d.write((f + "\0").getBytes(StandardCharsets.ISO_8859_1));
			data.write(in.get(f));
		}
		o.write(data.toByteArray());
		return o.toByteArray();
	}

	// an index header with one bucket (entry codes, then the names as one block) at off, its sub-indexes after it;
	// returns the offset after them
	private static int indexBlock(List<Node> e, int off, ByteArrayOutputStream out) throws IOException {
		StringBuilder names = new StringBuilder();
		for (Node n : e)
			names.append(names.length() > 0 ? "|" : "").append(n.name);
		byte[] block = encode(ascii(names.toString()));
		int next = off + 8 + 4 * e.size() + block.length;
		ByteArrayOutputStream subs = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		String first = e.get(0).name + " ";
		d.write(new byte[] { 1, (byte) e.size(), (byte) e.size(), (byte) first.charAt(0), (byte) first.charAt(1), 0, 0, 8 });
		for (Node n : e)
			if (n.kids == null)
				d.writeInt(n.code);
			else {
				d.writeInt(0x80000000 | next);
				next = indexBlock(n.kids, next, subs);
			}
		d.write(block);
		d.write(subs.toByteArray());
		return next;
	}

	private static byte[] palmRecord(int id, List<String> t) throws IOException {
		int n = (t.size() - 1) / 2;
		List<byte[]> blocks = new ArrayList<>();
		StringBuilder secs = new StringBuilder();
		for (int i = 0; i < n; i++) {
			secs.append(i > 0 ? "-" : "").append(ascii(t.get(1 + 2 * i)).replace('-', ' '));
			blocks.add(encode(ascii(t.get(2 + 2 * i)).replace("|", "&#124;")));
		}
		blocks.add(0, encode("|" + id + "|||" + secs));
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(o);
		d.writeInt(id);
		d.writeInt(0);
		d.write((ascii(t.get(0)) + "\0").getBytes(StandardCharsets.ISO_8859_1));
		// empty jabbr and issue; the count's high byte ends the empty mess
		d.write(new byte[2]);
		d.writeInt(n);
		int off = 4 + 4 * n + blocks.get(0).length;
		for (int i = 1; i <= n; i++) {
			d.writeInt(off);
			off += blocks.get(i).length;
		}
		for (byte[] b : blocks)
			d.write(b);
		return o.toByteArray();
	}

	private static String ascii(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.replaceAll("\\s+", " ").trim().toCharArray())
			b.append(c > 126 ? "&#" + (int) c + ";" : "" + c);
		return b.toString();
	}

	private static void walk(String[] l, String[] r, int n, String bits) {
		if (n < 96)
			CODE[n] = bits;
		else {
			walk(l, r, Integer.parseInt(l[n - 96]), bits + "1");
			walk(l, r, Integer.parseInt(r[n - 96]), bits + "0");
		}
	}

	// decoder 0 block: [decoder u16 = 0][length u16][Huffman bits, MSB first][one spare byte]
	public static byte[] encode(String s) {
		StringBuilder bits = new StringBuilder();
		for (char c : s.toCharArray())
			bits.append(CODE[c == '\n' ? 95 : c - 32]);
		byte[] b = new byte[5 + (bits.length() + 7) / 8];
		b[2] = (byte) (s.length() >> 8);
		b[3] = (byte) s.length();
		for (int i = 0; i < bits.length(); i++)
			if (bits.charAt(i) == '1')
				b[4 + i / 8] |= 0x80 >> (i % 8);
		return b;
	}

	public static byte[] pdb(String name, List<byte[]> recs) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(o);
		d.write(Arrays.copyOf(name.getBytes(StandardCharsets.ISO_8859_1), 31));
		d.write(new byte[45]);
		d.writeShort(recs.size());
		int off = 78 + 8 * recs.size() + 2;
		for (int i = 0; i < recs.size(); i++) {
			d.writeInt(off);
			d.writeInt(i);
			off += recs.get(i).length;
		}
		d.writeShort(0);
		for (byte[] r : recs)
			d.write(r);
		return o.toByteArray();
	}

	private static byte[] withLength(byte[] b) {
		byte[] h = (b.length + "|").getBytes(StandardCharsets.ISO_8859_1), r = Arrays.copyOf(h, h.length + b.length);
		System.arraycopy(b, 0, r, h.length, b.length);
		return r;
	}

	private static byte[] zlib(String s) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(o)) {
			z.write(s.getBytes(StandardCharsets.UTF_8));
		}
		return o.toByteArray();
	}

	private void sql(String name, int code, int ver, Map<String, byte[]> in) throws Exception {
		byte[] mask = MessageDigest.getInstance("MD5").digest(name.getBytes(StandardCharsets.UTF_8));
		resource(9000 + code, "MSK", ver, name, mask);
		File f = File.createTempFile("content", ".db");
		try (Connection c = new org.sqlite.JDBC().connect("jdbc:sqlite:" + f, new Properties()); Statement s = c.createStatement()) {
			s.executeUpdate("CREATE TABLE catind(rowid INTEGER PRIMARY KEY, parent_id INTEGER, text TEXT, code INTEGER, page INTEGER, sort_index INTEGER, order_alpha INTEGER, image TEXT, a TEXT)");
			s.executeUpdate("CREATE TABLE sections(parent_id INTEGER, sort_index INTEGER, label TEXT)");
			s.executeUpdate("CREATE TABLE ct(name TEXT, title TEXT, data BLOB, jheads BLOB, heading BLOB)");
			s.executeUpdate("CREATE TABLE pt(name TEXT, value TEXT)");
			s.executeUpdate("CREATE TABLE dt(name TEXT, data BLOB)");
			int row = 0, tabs = 0;
			for (Map.Entry<String, List<Node>> tab : index(in.get("index.txt")).entrySet()) {
				insert(c, "catind", ++row, -1, tab.getKey(), 0, 0, ++tabs, 1, "", "");
				row = catind(c, row, tab.getValue());
			}
			String first = null;
			for (Map.Entry<String, byte[]> e : in.entrySet()) {
				String file = e.getKey();
				if (file.endsWith(".html")) {
					String id = file.substring(0, file.length() - 5);
					first = first == null ? id : first;
					List<String> t = topic(e.getValue());
					StringBuilder html = new StringBuilder("<body><div class=\"title\"><div>" + t.get(0) + "</div></div>"), heads = new StringBuilder();
					for (int i = 0; 2 * i + 2 < t.size(); i++) {
						html.append("<div class=\"p\"><a id=\"page" + i + "\"></a><h2 class=\"h\">" + t.get(2 * i + 1) + "</h2><div class=\"pb\">" + t.get(2 * i + 2) + "</div></div>");
						heads.append(i > 0 ? "," : "").append("{\"t\":\"" + t.get(2 * i + 1).replace('"', '\'') + "\",\"p\":\"" + i + "\"}");
					}
					byte[] data = zlib(html.append("</body>").toString().replaceAll("src=\"([^\":]+)\"", "src='cat:" + code + ":$1'")
							.replaceAll("href=\"([^\":]+\\.(png|gif|jpg))\"", "href=\"cat:" + code + ":$1\""));
					for (int i = 0; i < Math.min(mask.length, data.length); i++)
						data[i] ^= mask[i];
					insert(c, "ct", id, t.get(0), data, zlib("{\"h\":[" + heads + "]}"), null);
				} else if (!file.endsWith(".txt"))
					insert(c, "dt", file, e.getValue());
			}
			insert(c, "pt", "rid", "" + (9000 + code));
			insert(c, "pt", "len", "" + mask.length);
			insert(c, "pt", "default", first);
		}
		byte[] db = Files.readAllBytes(f.toPath());
		f.delete();
		files.put("db" + code, db);
		dbs.append(code + "|" + ver + "|cat|" + code + "|" + LocalDate.now() + "|" + db.length + "\n");
	}

	// the rows of parent's list, each sub-index followed by its own rows, and the list's a-z sections; returns the last row
	private static int catind(Connection c, int parent, List<Node> e) throws Exception {
		int row = parent, sort = 0;
		String letters = "";
		for (Node n : e) {
			insert(c, "catind", ++row, parent, n.name, n.code, 0, ++sort, 1, "", "");
			String letter = n.name.substring(0, 1).toLowerCase();
			if (!letters.contains(letter))
				insert(c, "sections", parent, sort, letter);
			letters += letter;
			if (n.kids != null)
				row = catind(c, row, n.kids);
		}
		return row;
	}

	// resources the app looks up by type and book name (lookups.txt: type|book|text)
	private void lookups(File file) throws IOException {
		int rid = 6000;
		if (file.exists())
			for (String line : Files.readAllLines(file.toPath()))
				if (line.contains("|") && !line.startsWith("#")) {
					String[] r = line.split("\\|", 3);
					resource(++rid, r[0], 1, r[1], r[2].getBytes(StandardCharsets.UTF_8));
				}
	}

	private static void insert(Connection c, String table, Object... values) throws Exception {
		try (PreparedStatement p = c.prepareStatement("INSERT INTO " + table + " VALUES(?" + ",?".repeat(values.length - 1) + ")")) {
			for (int i = 0; i < values.length; i++)
				p.setObject(i + 1, values[i]);
			p.executeUpdate();
		}
	}

	// Flash cards (format "cards"), drug interactions ("interactions") and journals ("journals") in categories.txt.
	private void study(String name, String format, int code, int ver, Map<String, byte[]> in) throws Exception {
		if (format.equals("cards")) {
			// the deck set: its FCD resource names it and its add/remove page; its DB is made per customer key (decks)
			deckSet = name;
			deckCode = code;
			deckVer = ver;
			deckInput = new ArrayList<>();
			for (String line : new String(in.get("decks.txt"), StandardCharsets.UTF_8).split("\n"))
				if (!line.isBlank() && !line.startsWith("#"))
					deckInput.add(line.split("\\|"));
			resource(3000 + code, "FCD", ver, name + "^http://www.vendor.example/apis/decks?id=%id%", name.getBytes(StandardCharsets.UTF_8));
		} else if (format.equals("interactions")) {
			// a Palm book whose drug tab has the interaction bit, and an INT file: header, one entry per drug, then
			// each drug's records (partner u16, significance u8, monograph code u16), every pair under both drugs
			palm(name, code, ver, in);
			files.get("rid" + (1000 + code))[3] = 0x20;
			profile.append(name + "|" + ver + "|1|" + code + "|" + code + "\n");
			int drugs = index(in.get("index.txt")).values().iterator().next().size();
			List<List<int[]>> pairs = new ArrayList<>();
			for (int i = 0; i <= drugs; i++)
				pairs.add(new ArrayList<>());
			for (String line : new String(in.get("interactions.txt"), StandardCharsets.UTF_8).split("\n"))
				if (!line.isBlank() && !line.startsWith("#")) {
					int[] p = Arrays.stream(line.split("\\|")).mapToInt(Integer::parseInt).toArray();
					pairs.get(p[0]).add(new int[] {p[1], p[2], p[3]});
					pairs.get(p[1]).add(new int[] {p[0], p[2], p[3]});
				}
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(o);
			d.write(new byte[] {1, 1});
			d.writeInt(drugs);
			d.write(5);
			d.writeInt(0);
			int off = 11 + 6 * drugs;
			for (int i = 1; i <= drugs; i++) {
				d.writeShort(i);
				d.write(pairs.get(i).size());
				d.write(0);
				d.writeShort(Math.min(off, 11 + 6 * drugs + 5 * pairs.stream().mapToInt(List::size).sum() - 5));
				off += 5 * pairs.get(i).size();
			}
			for (List<int[]> l : pairs)
				for (int[] p : l) {
					d.writeShort(p[0]);
					d.write(p[1]);
					d.writeShort(p[2]);
				}
			resource(4000 + code, "INT", ver, name, o.toByteArray());
		} else if (format.equals("journals")) {
			// a journal catalog (version 0, no meta id), its journals in the profile, and each issue's citations
			profile.append(name + "|0|1|" + code + "|0\n");
			List<byte[]> recs = null;
			String issue = null;
			for (String line : (new String(in.get("journals.txt"), StandardCharsets.UTF_8) + "\n0|||000|").split("\n")) {
				String[] j = line.split("\\|");
				if (line.isBlank() || line.startsWith("#"))
					continue;
				if (j[0].matches("\\d+")) {
					if (recs != null)
						files.put(issue, edm(recs));
					if (j[0].equals("0"))
						break;
					journalLines.put(Integer.parseInt(j[0]), j[1] + "|" + j[0] + "|" + j[2] + "|" + j[4] + "|" + j[3] + "|" + name + "|0\n");
					journals.append(journalLines.get(Integer.parseInt(j[0])));
					issue = j[0] + "/" + j[3];
					recs = new ArrayList<>();
				} else
					recs.add(citation("A|" + (Integer.parseInt(issue.split("/")[0]) * 100 + recs.size() + 1) + "|" + ascii(j[0]) + "|More online|", j[1]));
			}
			resource(5000 + code, "UAL", ver, name, "http://www.vendor.example/apis/journals?id=%id%".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** A journal article: [heading count u32 = 1][header size u32][decoder 0: "flags|ui|title|keep|"][decoder 0: the citation] */
	public static byte[] citation(String header, String text) throws IOException {
		byte[] head = encode(header), body = encode(ascii(text));
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(o);
		d.writeInt(1);
		d.writeInt(8 + head.length);
		d.write(head);
		d.write(body);
		return o.toByteArray();
	}

	private static byte[] edm(List<byte[]> recs) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(o);
		d.writeInt(recs.size());
		for (byte[] r : recs) {
			d.writeInt(r.length);
			d.write(r);
		}
		return o.toByteArray();
	}

	/** The profile for a customer key: its journals are those the journals' page left it (at first all). */
	public String profile(String key) {
		String p = profile();
		StringBuilder mine = new StringBuilder();
		for (int id : journals(key))
			mine.append(journalLines.get(id));
		return p.substring(0, p.indexOf("\n--\n") + 4) + mine;
	}

	public Set<Integer> journals(String key) {
		return journalsOf.computeIfAbsent(key, k -> new TreeSet<>(journalLines.keySet()));
	}

	/** Each journal offered, by id: its title. */
	public Map<Integer, String> journalTitles() {
		Map<Integer, String> t = new TreeMap<>();
		for (Map.Entry<Integer, String> e : journalLines.entrySet())
			t.put(e.getKey(), e.getValue().split("\\|")[0]);
		return t;
	}

	/** The decks a customer key has: at first those the input marks "+"; the add/remove page changes them. */
	public Set<Integer> decks(String key) {
		return chosen.computeIfAbsent(key, k -> {
			Set<Integer> s = new TreeSet<>();
			for (String[] l : deckInput)
				if (l[0].equals("+"))
					s.add(Integer.parseInt(l[1]));
			return s;
		});
	}

	/** The deck titles offered to a key, each with whether the key has it. */
	public Map<Integer, String> deckTitles() {
		Map<Integer, String> t = new TreeMap<>();
		for (String[] l : deckInput)
			if (l.length > 6)
				t.put(Integer.parseInt(l[1]), l[2]);
		return t;
	}

	// The SQLite list with the deck set's DB added (its version follows the key's decks), or that DB itself.
	private byte[] decks(String key, String type) {
		try {
			Set<Integer> mine = decks(key);
			byte[] db = deckDb(mine);
			if (type.equals("grasp"))
				return db;
			String list = new String(files.get("dbs"), StandardCharsets.UTF_8) + deckCode + "|" + (deckVer + mine.hashCode() & 0xffffff) + "|grasp|" + deckSet
					+ "|" + LocalDate.now() + "|" + db.length + "\n";
			return list.getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// decks(id, name, description, num_compartments, date, deck_creator, created), flashcards(id, deck_id, title,
	// question, answer) and flashcards_data(id, flashcard_id, type, data) with the key's decks
	private byte[] deckDb(Set<Integer> mine) throws Exception {
		File f = File.createTempFile("decks", ".db");
		try (Connection c = new org.sqlite.JDBC().connect("jdbc:sqlite:" + f, new Properties()); Statement s = c.createStatement()) {
			s.executeUpdate("CREATE TABLE decks(id INTEGER, name TEXT, description TEXT, num_compartments INTEGER, date TEXT, deck_creator TEXT, created INTEGER)");
			s.executeUpdate("CREATE TABLE flashcards(id INTEGER, deck_id INTEGER, title TEXT, question INTEGER, answer INTEGER)");
			s.executeUpdate("CREATE TABLE flashcards_data(id INTEGER, flashcard_id INTEGER, type TEXT, data BLOB)");
			int deck = 0, card = 0;
			for (String[] l : deckInput) {
				if (l.length > 6) {
					deck = mine.contains(Integer.parseInt(l[1])) ? Integer.parseInt(l[1]) : 0;
					if (deck > 0)
						insert(c, "decks", deck, l[2], l[6], Integer.parseInt(l[5]), LocalDate.now().toString(), l[3], Integer.parseInt(l[4]));
				} else if (deck > 0) {
					card = card / 100 == deck ? card + 1 : deck * 100 + 1;
					insert(c, "flashcards", card, deck, l[0], 2 * card, 2 * card + 1);
					insert(c, "flashcards_data", 2 * card, card, "text/plain", l[0].getBytes(StandardCharsets.UTF_8));
					insert(c, "flashcards_data", 2 * card + 1, card, l[1].startsWith("l:") ? "application/ub-link" : "text/plain", l[1].getBytes(StandardCharsets.UTF_8));
				}
			}
		}
		byte[] db = Files.readAllBytes(f.toPath());
		f.delete();
		return db;
	}
}
