/*
 * Stand-in for the MEDLINE part of the vendor's server, for tests and the start only: search forms (msfapi), search
 * (mapi: matching citations, their count, paging, spelling suggestion), title look-up (tapi), the graph toolbar (gjson)
 * and graph pages (pmidgv), citation pages (capi), share text and export formats (ecittext), the MEDLINE sign-in and
 * create-account pages, and the about, help, support and feedback pages. All is computed from the citations and forms
 * kept as plain data in stubs/server/content/medline; it serves only the customer keys and accounts its caller adds.
 */
package server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Predicate;

public class Medline {
	private static final int PAGE = 3;
	private static final String[] FIELDS = {"PMID", "TITLE", "AUTHORS", "SOURCE", "PUBTYPE", "ABSTRACT", "LINK"};
	private static final String[][] GRAPHS = {{"authors", "Shared authors"}, {"types", "Same study type"}};
	private final Map<String, Map<String, String>> cits = new LinkedHashMap<>();
	private final TreeSet<String> words = new TreeSet<>();
	private final List<String> forms = new ArrayList<>();
	private final Map<String, String[]> accounts;

	public Medline(File dir, Map<String, String[]> accounts) {
		this.accounts = accounts;
		if (!dir.exists()) // content without MEDLINE
			return;
		try {
			for (String line : Files.readAllLines(new File(dir, "citations.txt").toPath())) {
				if (line.isBlank() || line.startsWith("#"))
					continue;
				String[] f = line.split("\\|", -1);
				Map<String, String> c = new LinkedHashMap<>();
				for (int i = 0; i < FIELDS.length; i++)
					c.put(FIELDS[i], f[i].trim());
				cits.put(c.get("PMID"), c);
				words.addAll(Arrays.asList(words(c.get("TITLE") + " " + c.get("ABSTRACT"))));
			}
			for (String f : new TreeSet<>(Arrays.asList(dir.list((d, n) -> n.startsWith("form-")))))
				forms.add(Files.readString(new File(dir, f).toPath()).trim());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The title of a citation, or "" when there is none with that PMID. */
	public String title(String pmid) {
		return cits.containsKey(pmid) ? cits.get(pmid).get("TITLE") : "";
	}

	/** The answer to a MEDLINE request (path without leading '/'), or null if the path is not MEDLINE's. */
	public Object answer(String path, Map<String, String> q, boolean known, String host) {
		String[] p = path.replaceAll("/+", "/").split("/");
		String api = p.length > 1 && p[0].equals("apis") ? p[1] : p.length == 1 ? "/" + p[0] : "";
		String id = p.length > 2 ? p[2] : q.getOrDefault("pmid", "");
		Map<String, String> c = cits.get(id);
		String ck = "ck=" + q.getOrDefault("ck", "");
		switch (api) {
		case "signin":
			return VendorServer.page("Sign in to MEDLINE", "<form action=\"account-signin-api\">E-mail <input name=\"u\"> Password <input name=\"p\" type=\"password\">"
					+ " <input type=\"submit\" value=\"Sign in\"></form>");
		case "create-account":
			return VendorServer.page("Create a free account", "<form action=\"account-create-api\">E-mail <input name=\"u\"> Password <input name=\"p\" type=\"password\">"
					+ " <input type=\"submit\" value=\"Create account\"></form>");
		case "account-create-api":
			String[] a = accounts.get(q.getOrDefault("u", ""));
			return VendorServer.page("Create a free account", a != null && a[0].equals(q.get("p")) ? "{\"status\":1,\"customer_key\":" + VendorServer.str(a[1]) + "}"
					: "{\"status\":0,\"message\":\"No account can be created for this e-mail address.\"}");
		case "/medline_walkthrough_an":
			return VendorServer.page("MEDLINE walkthrough", "<h1>Searching MEDLINE</h1><p>Type your terms in Classic Search, or ask a clinical question in Clinical Queries.</p>");
		case "/ucentral_medline":
			return VendorServer.page("About MEDLINE", "<h1>About MEDLINE</h1><p>Search " + cits.size() + " citations, from " + years().first() + " to " + years().last()
					+ ". Save searches and citations to your favorites.</p>");
		case "/support":
			return VendorServer.page("MEDLINE support", "<h1>Support</h1><p>Write to <a href=\"mailto:support@vendor.example\">support@vendor.example</a>.</p>");
		case "/feedback_medl":
			return VendorServer.page("MEDLINE feedback", "<h1>Feedback</h1><form action=\"feedback_medl\"><textarea name=\"text\"></textarea><input type=\"submit\" value=\"Send\"></form>");
		case "msfapi", "mapi", "tapi", "capi", "gjson", "pmidgv", "ecittext":
			break;
		default:
			return null;
		}
		if (!known)
			return api.equals("mapi") ? "{\"error\":\"Your customer key is not valid.\"}" : "";
		switch (api) {
		case "msfapi":
			List<String> o = new ArrayList<>();
			for (String form : forms) // each form's version changes with its text
				o.add("{\"version\":\"" + Integer.toHexString(form.hashCode()) + "\"," + form.substring(1));
			return "[" + String.join(",", o) + "]";
		case "mapi":
			return search(q);
		case "tapi":
			return c == null ? "" : "{\"TITLE\":" + VendorServer.str(c.get("TITLE")) + "}";
		case "capi":
			return c == null ? VendorServer.page("Citation", "<p>No citation " + id + ".</p>") : VendorServer.page(c.get("TITLE"), citationHtml(c));
		case "gjson":
			if (c == null)
				return "";
			StringBuilder g = new StringBuilder();
			String t = q.getOrDefault("t", GRAPHS[0][0]);
			for (String[] type : GRAPHS)
				g.append(g.length() > 0 ? "," : "").append("{\"url\":" + VendorServer.str(host + "apis/pmidgv/" + id + "?t=" + type[0] + "&" + ck) + ",\"title\":" + VendorServer.str(type[1])
						+ ",\"selected\":" + type[0].equals(t) + "}");
			return "{\"title\":" + VendorServer.str(c.get("TITLE")) + ",\"pmid\":" + VendorServer.str(id) + ",\"source\":" + VendorServer.str(c.get("SOURCE")) + ",\"authors\":" + VendorServer.str(c.get("AUTHORS"))
					+ ",\"help-url\":" + VendorServer.str(host + "ucentral_medline?" + ck) + ",\"graph-link\":[" + g + "]}";
		case "pmidgv":
			return c == null ? "" : graph(c, q.getOrDefault("t", GRAPHS[0][0]));
		default:
			return c == null ? "" : export(c, q);
		}
	}

	private String search(Map<String, String> q) {
		String term = q.getOrDefault("term", "").trim(), au = q.getOrDefault("au", ""), pt = q.getOrDefault("pt", ""), ta = q.getOrDefault("ta", "");
		List<String> shown = new ArrayList<>();
		if (!term.isEmpty())
			shown.add(term);
		if (!au.isEmpty())
			shown.add(au + "[au]");
		if (!ta.isEmpty())
			shown.add(ta + "[ta]");
		if (!pt.isEmpty())
			shown.add(pt + "[pt]");
		String searchString = String.join(" AND ", shown);
		List<String> want = Arrays.asList(words(term));
		Predicate<Map<String, String>> match = c -> Arrays.asList(words(c.get("TITLE") + " " + c.get("ABSTRACT"))).containsAll(want)
				&& c.get("AUTHORS").toLowerCase().contains(au.toLowerCase()) && c.get("SOURCE").toLowerCase().contains(ta.toLowerCase())
				&& (pt.isEmpty() || c.get("PUBTYPE").equals(pt));
		List<Map<String, String>> found = new ArrayList<>();
		for (Map<String, String> c : cits.values())
			if (!shown.isEmpty() && match.test(c))
				found.add(c);
		StringBuilder spelling = new StringBuilder();
		for (String w : want)
			spelling.append(spelling.length() > 0 ? " " : "").append(words.contains(w) ? w : closest(w));
		String suggest = spelling.toString().equals(String.join(" ", want)) ? "" : spelling.toString();
		int start = Math.max(0, parse(q.get("start")));
		StringBuilder list = new StringBuilder();
		for (int i = start; i < Math.min(found.size(), start + PAGE); i++) {
			Map<String, String> c = found.get(i);
			list.append(list.length() > 0 ? "," : "").append("{\"POS\":\"" + (i + 1) + "\"");
			for (String f : FIELDS)
				if (!f.equals("LINK"))
					list.append(",\"" + f + "\":" + VendorServer.str(c.get(f)));
			list.append(",\"FULLTEXT\":" + VendorServer.str(c.get("LINK").isEmpty() ? "[]" : "[{\"TYPE\":\"Publisher\",\"LINK\":" + VendorServer.str(c.get("LINK")) + "}]") + "}");
		}
		String error = shown.isEmpty() ? "Enter search terms." : found.isEmpty() ? "No citations were found for " + searchString + "." : "";
		return "{\"searchString\":" + VendorServer.str(searchString) + ",\"count\":" + found.size() + ",\"spelling\":" + VendorServer.str(suggest) + ",\"error\":" + VendorServer.str(error)
				+ ",\"citations\":[" + list + "]}";
	}

	private String closest(String w) {
		String best = w;
		int d = 3;
		for (String v : words) {
			int e = distance(w, v);
			if (e < d) {
				d = e;
				best = v;
			}
		}
		return best;
	}

	private static int distance(String a, String b) {
		int[] row = new int[b.length() + 1];
		for (int j = 0; j <= b.length(); j++)
			row[j] = j;
		for (int i = 1; i <= a.length(); i++) {
			int diag = row[0];
			row[0] = i;
			for (int j = 1; j <= b.length(); j++) {
				int up = row[j];
				row[j] = Math.min(Math.min(row[j] + 1, row[j - 1] + 1), diag + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
				diag = up;
			}
		}
		return row[b.length()];
	}

	private String citationHtml(Map<String, String> c) {
		String pmid = c.get("PMID"), first = c.get("AUTHORS").split(",")[0].trim();
		StringBuilder s = new StringBuilder("<h1>" + esc(c.get("TITLE")) + "</h1><p class=\"authors\">" + esc(c.get("AUTHORS")) + "</p><p class=\"source\">"
				+ esc(c.get("SOURCE")) + " (" + esc(c.get("PUBTYPE")) + ") PMID " + pmid + "</p><h2>Abstract</h2><p>" + esc(c.get("ABSTRACT")) + "</p><ul>");
		if (!c.get("LINK").isEmpty())
			s.append("<li><a href=\"web://opurl?" + c.get("LINK") + "\">Full text</a></li>");
		s.append("<li><a href=\"viewdb://grapherence?id=" + pmid + "&t=" + GRAPHS[0][0] + "\">Citation graph</a></li>");
		s.append("<li><a href=\"searchdb://mapi?au=" + first.replace(" ", "%20") + "&st=M\">More by " + esc(first) + "</a></li>");
		for (Map<String, String> o : related(c, GRAPHS[0][0]))
			s.append("<li><a href=\"viewcit://?id=" + o.get("PMID") + "&title=" + o.get("TITLE").replace(" ", "%20") + "\">" + esc(o.get("TITLE")) + "</a></li>");
		return s.append("</ul>").toString();
	}

	// Citations that share an author (t=authors) or the publication type (t=types) with c.
	private List<Map<String, String>> related(Map<String, String> c, String t) {
		List<Map<String, String>> l = new ArrayList<>();
		List<String> au = Arrays.asList(c.get("AUTHORS").split(",\\s*"));
		for (Map<String, String> o : cits.values())
			if (o != c && (t.equals("types") ? o.get("PUBTYPE").equals(c.get("PUBTYPE"))
					: Arrays.stream(o.get("AUTHORS").split(",\\s*")).anyMatch(au::contains)))
				l.add(o);
		return l;
	}

	// An SVG with the citation in the middle and its related citations around it, each joined to it by a line.
	private String graph(Map<String, String> c, String t) {
		List<Map<String, String>> l = related(c, t);
		StringBuilder s = new StringBuilder("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"600\" height=\"600\"><text x=\"300\" y=\"300\">"
				+ esc(c.get("PMID")) + "</text>");
		for (int i = 0; i < l.size(); i++) {
			long x = 300 + Math.round(220 * Math.cos(2 * Math.PI * i / l.size())), y = 300 + Math.round(220 * Math.sin(2 * Math.PI * i / l.size()));
			s.append("<line x1=\"300\" y1=\"300\" x2=\"" + x + "\" y2=\"" + y + "\" stroke=\"gray\"/><a href=\"viewcit://?id=" + l.get(i).get("PMID")
					+ "\"><text x=\"" + x + "\" y=\"" + y + "\">" + esc(l.get(i).get("PMID")) + "</text></a>");
		}
		return s.append("</svg>").toString();
	}

	private Object export(Map<String, String> c, Map<String, String> q) {
		String pmid = c.get("PMID"), title = c.get("TITLE"), url = "https://pubmed.example/" + pmid;
		switch (q.getOrDefault("format", "")) {
		case "pdfinfo":
			return "{\"pmcids\":{\"status\":" + !c.get("LINK").isEmpty() + "}}";
		case "PDF":
			return c.get("LINK").isEmpty() ? "" : pdf(title + ". " + c.get("AUTHORS") + ". " + c.get("SOURCE") + ".");
		case "ASN1":
			return "Pubmed-entry ::= {\n  pmid " + pmid + ",\n  medent {\n    cit {\n      title { name " + quote(title) + " },\n      authors { names std { "
					+ quote(c.get("AUTHORS")) + " } },\n      from journal { title { iso-jta " + quote(c.get("SOURCE")) + " } } },\n    abstract "
					+ quote(c.get("ABSTRACT")) + " } }\n";
		case "Abstract":
			return c.get("SOURCE") + "\n\n" + title + "\n\n" + c.get("AUTHORS") + "\n\n" + c.get("ABSTRACT") + "\n\nPMID: " + pmid + "\n";
		case "XML":
			return "<?xml version=\"1.0\"?>\n<PubmedArticle><PMID>" + pmid + "</PMID><ArticleTitle>" + esc(title) + "</ArticleTitle><AuthorList>"
					+ esc(c.get("AUTHORS")) + "</AuthorList><Source>" + esc(c.get("SOURCE")) + "</Source><PublicationType>" + esc(c.get("PUBTYPE"))
					+ "</PublicationType><AbstractText>" + esc(c.get("ABSTRACT")) + "</AbstractText></PubmedArticle>\n";
		case "MEDLINE":
			StringBuilder m = new StringBuilder("PMID- " + pmid + "\nTI  - " + title + "\n");
			for (String a : c.get("AUTHORS").split(",\\s*"))
				m.append("AU  - " + a + "\n");
			return m.append("PT  - " + c.get("PUBTYPE") + "\nSO  - " + c.get("SOURCE") + "\nAB  - " + c.get("ABSTRACT") + "\n").toString();
		}
		String type = q.getOrDefault("type", "");
		if (type.equals("twitter"))
			return (title.length() > 100 ? title.substring(0, 100) + "..." : title) + " " + url;
		if ("html".equals(q.get("mode")))
			return "<p><b>" + esc(title) + "</b><br>" + esc(c.get("AUTHORS")) + "<br>" + esc(c.get("SOURCE")) + "</p><p>" + esc(c.get("ABSTRACT"))
					+ "</p><p><a href=\"" + url + "\">PMID " + pmid + "</a></p>";
		return title + "\n" + c.get("AUTHORS") + "\n" + c.get("SOURCE") + "\n" + url;
	}

	// A one-page PDF that shows the text.
	private static byte[] pdf(String text) {
		String stream = "BT /F1 11 Tf 40 800 Td (" + text.replaceAll("[()\\\\]", "") + ") Tj ET";
		String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
		StringBuilder s = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 " + (objs.length + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objs.length; i++) {
			xref.append(String.format("%010d 00000 n \n", s.length()));
			s.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		int at = s.length();
		s.append(xref).append("trailer\n<< /Size " + (objs.length + 1) + " /Root 1 0 R >>\nstartxref\n" + at + "\n%%EOF\n");
		return s.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	private TreeSet<String> years() {
		TreeSet<String> y = new TreeSet<>();
		for (Map<String, String> c : cits.values())
			y.add(c.get("SOURCE").replaceAll(".*?\\b((19|20)\\d\\d)\\b.*", "$1"));
		return y;
	}

	private static String[] words(String s) {
		String t = s.toLowerCase().replaceAll("[^a-z0-9]+", " ").trim();
		return t.isEmpty() ? new String[0] : t.split(" ");
	}

	private static int parse(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String quote(String s) {
		return "\"" + s.replace("\"", "\"\"") + "\"";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
