// Stands in for the vendor's content service: encodes the plain books in stubs/server/content at start-up
// into the app's formats (Palm: IND, z_/i_ .pdb, decoder-0 text; SQL: catind, ct, pt, dt) and serves them.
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
import java.util.TreeMap;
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
				sum.append(code).append(':').append(ver).append(' ');
				if (c[1].equals("palm")) {
					palm(c[0], code, ver, in);
					profile.append(c[0] + "|" + ver + "|1|" + code + "|" + code + "\n");
				} else {
					sql(c[0], code, ver, in);
					profile.append(c[0] + "|" + ver + "|1|" + code + "|0\n");
				}
				if (in.containsKey("form.xml"))
					survey(code, ver, c[0], in);
			}
			profile.insert(0, "OK\n" + cats.size() + "\n").append("--\n");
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
		if (path.equals("cogniq/update/resource"))
			return files.get(query.get("rid") == null ? "resources" : "rid" + query.get("rid"));
		if (path.equals("syncdb/profile"))
			return files.get("nall".equals(query.get("type")) ? "dbs" : "db" + query.get("id"));
		if (path.startsWith("cogniq/update/data/") && path.endsWith(".edm"))
			return files.get(path.substring(19, path.length() - 4));
		return null;
	}

	public String versionSum() {
		return sum.toString().trim();
	}

	private void resource(int rid, String type, int ver, String extra, byte[] blob) {
		resources.append(rid + "|" + type + "|" + ver + "|" + extra + "\n");
		files.put("rid" + rid, blob);
	}

	// A book's CME form (CCL: its extra names the book, its blob the id of a version-1 bundle holding form.xml and an.css,
	// as RecordActivity.createSurveyDialog reads them)
	private void survey(int code, int ver, String name, Map<String, byte[]> in) throws IOException {
		String[] names = {"form.xml", "an.css"};
		ByteArrayOutputStream o = new ByteArrayOutputStream(), data = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(o);
		d.write(1);
		d.writeInt(names.length);
		int off = 5;
		for (String f : names)
			off += 7 + f.length();
		for (String f : names) {
			d.writeShort(off + data.size());
			d.writeShort(f.endsWith(".xml") ? 2 : 16);
			d.writeShort(in.get(f).length);
			d.write((f + "\0").getBytes(StandardCharsets.ISO_8859_1));
			data.write(in.get(f));
		}
		o.write(data.toByteArray());
		resource(5100 + code, "BND", ver, "" + (5100 + code), o.toByteArray());
		resource(5000 + code, "CCL", ver, name, ("" + (5100 + code)).getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, List<String[]>> index(byte[] txt) {
		Map<String, List<String[]>> tabs = new LinkedHashMap<>();
		List<String[]> tab = null;
		for (String line : new String(txt, StandardCharsets.UTF_8).split("\n"))
			if (line.contains("|"))
				tab.add(line.split("\\|"));
			else if (!line.isBlank())
				tabs.put(line.trim(), tab = new ArrayList<>());
		for (List<String[]> t : tabs.values())
			t.sort((a, b) -> a[0].compareToIgnoreCase(b[0]));
		return tabs;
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
		Map<String, List<String[]>> index = index(in.get("index.txt"));
		tabs.write(new byte[] { 0, 0, (byte) index.size() });
		int off = 3;
		for (String tab : index.keySet())
			off += 5 + tab.length();
		for (Map.Entry<String, List<String[]>> tab : index.entrySet()) {
			List<String[]> e = tab.getValue();
			tabs.write(new byte[] { 0, 0, (byte) (off >> 8), (byte) off });
			tabs.write((tab.getKey() + "\0").getBytes(StandardCharsets.ISO_8859_1));
			StringBuilder names = new StringBuilder();
			DataOutputStream d = new DataOutputStream(body);
			String first = e.get(0)[0] + " ";
			d.write(new byte[] { 1, (byte) e.size(), (byte) e.size(), (byte) first.charAt(0), (byte) first.charAt(1), 0, 0, 8 });
			for (String[] entry : e) {
				d.writeInt(Integer.parseInt(entry[1]));
				names.append(names.length() > 0 ? "|" : "").append(entry[0]);
			}
			byte[] block = encode(ascii(names.toString()));
			d.write(block);
			off += 8 + 4 * e.size() + block.length;
		}
		tabs.write(body.toByteArray());
		resource(1000 + code, "IND", ver, name, tabs.toByteArray());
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
			recs.add(palmRecord(Integer.parseInt(id), topic(in.get(id + ".html"))));
		}
		String base = name.substring(0, Math.min(24, name.length()));
		files.put(code + "/z", withLength(pdb("z_" + base, recs)));
		files.put(code + "/i", withLength(pdb("i_" + base, List.of(codes.toByteArray()))));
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

	private static byte[] pdb(String name, List<byte[]> recs) throws IOException {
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
			for (Map.Entry<String, List<String[]>> tab : index(in.get("index.txt")).entrySet()) {
				int parent = ++row, sort = 0;
				insert(c, "catind", parent, -1, tab.getKey(), 0, 0, ++tabs, 1, "", "");
				for (String[] e : tab.getValue())
					insert(c, "catind", ++row, parent, e[0], Integer.parseInt(e[1]), 0, ++sort, 1, "", "");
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
					byte[] data = zlib(html.append("</body>").toString().replaceAll("src=\"([^\":]+)\"", "src='cat:" + code + ":$1'"));
					for (int i = 0; i < Math.min(mask.length, data.length); i++)
						data[i] ^= mask[i];
					insert(c, "ct", id, t.get(0), data, zlib("{\"h\":[" + heads + "]}"), null);
				} else if (!file.equals("index.txt"))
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

	private static void insert(Connection c, String table, Object... values) throws Exception {
		try (PreparedStatement p = c.prepareStatement("INSERT INTO " + table + " VALUES(?" + ",?".repeat(values.length - 1) + ")")) {
			for (int i = 0; i < values.length; i++)
				p.setObject(i + 1, values[i]);
			p.executeUpdate();
		}
	}
}
