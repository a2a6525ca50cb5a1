package com.quanetix.android.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.Host;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.User;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.CodeIndex;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.js.SQLStyleJS;
import com.quanetix.android.resource.SyncedRes;
import com.quanetix.android.utility.DeCompressor;
import com.quanetix.android.utility.PropsLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import server.Content;

/** The rules the reading jobs rest on: Palm records, Huffman text, SQL records, the code index and missing topics. */
@RunWith(Host.Runner.class)
public class ContentRulesTest {
	@Rule
	public final User user = new User();
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void aPalmRecordsHeaderStringsEachEndAtTheirOwnNul() throws Exception {
		ByteArrayOutputStream rec = new ByteArrayOutputStream();
		rec.write(new byte[8]);
		rec.write("Asthma\0J Med\0Vol 3 No 1\0new\0\0\0\2".getBytes("ISO-8859-1"));
		byte[] b = rec.toByteArray();
		StringBuilder title = new StringBuilder(), jabbr = new StringBuilder(), issue = new StringBuilder(), mess = new StringBuilder();
		int[] read = new int[2], skipped = new int[2];
		Record.parseRecordData(b, title, jabbr, issue, mess, read);
		Record.parseRecordData(b, null, null, null, null, skipped);
		assertEquals("Asthma|J Med|Vol 3 No 1|new", title + "|" + jabbr + "|" + issue + "|" + mess);
		assertEquals("the header block starts on mess's NUL, the count's high byte", b.length - 4, read[0]);
		assertEquals(read[0], skipped[0]);
		assertEquals("articles, from the issue's end", 1, read[1]);
		assertEquals(1, skipped[1]);
	}

	@Test
	public void huffmanLeavesAbove127BecomeEntitiesInSpecialTextOnly() {
		// three leaves: "ab" (bits 1), 0xB0 (01), 0x95 (00); root node 4 -> leaf 0 | node 3 -> leaf 1 | leaf 2
		byte[] table = { 0, 0, 3, 0, 1, 0, 0, 0, 0, 0, 2, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 'a', 'b', 0, (byte) 0xB0, 0, (byte) 0x95, 0 };
		SyncedRes.put(ctx, 77, "DCP", "", table);
		SyncedRes.put(ctx, 78, "DCP", "", table);
		// "ab", 0xB0, 0x95, "ab" = 1 01 00 1: six source units
		byte[] special = { 0, 77, 0, 6, (byte) 0xA4, 0, 0 }, plain = { 0, 78, 0, 6, (byte) 0xA4, 0, 0 };
		assertEquals("ab&#176;\u2022ab", DeCompressor.getDecompressor(ctx, special, 0, true).decompress(ctx, special, 0, 5));
		assertEquals("ab\u00B0\u2022ab", DeCompressor.getDecompressor(ctx, plain, 0, false).decompress(ctx, plain, 0, 5));
		byte[] missing = { 0, 79, 0, 6, (byte) 0xA4, 0, 0 };
		assertTrue(DeCompressor.getDecompressor(ctx, missing, 0, true).decompress(ctx, missing, 0, 5).startsWith("$Error$"));
	}

	@Test
	public void aPagesStrayLessThanSignsAreEscapedAndItsPalmOnlyTextDropped() throws Exception {
		byte[] block = Content.encode("Aim for SBP<Goal, then DBP<Goal<palm>Tap Find</palm><ppc>Tap Search</ppc>");
		Future<String> page = Executors.newSingleThreadExecutor().submit(() -> new RecordPage(ctx, 1, "", "", 0, block, true).getPage());
		String html = page.get(10, TimeUnit.SECONDS);
		assertTrue(html, html.contains("SBP&lt;Goal, then DBP&lt;GoalTap Search"));
		assertTrue(new RecordPage(ctx, 1, "", "", 0, Content.encode("Tap <palm>Find"), true).getPage().contains("Find"));
	}

	@Test
	public void theCodeIndexGivesATopicsRecordNumberInItsBook() throws Exception {
		String creator = PropsLoader.getCreatorId(ctx), dir = UBActivity.getDataDir(ctx);
		new File(dir).mkdirs();
		byte[] codes = { 0, 0, 0, 3, 0, 0, 1, 49, 0, 0, 0, 101, 0, 0, 0, (byte) 207 };
		Files.write(new File(dir, "i_Book_" + creator + ".pdb").toPath(), Content.pdb("i_Book_" + creator, List.of(codes)));
		CodeIndex index = new CodeIndex("i_Book", ctx.getString(R.string.base_data_dir), creator, ctx.getPackageName());
		assertEquals(3, index.size());
		assertEquals(1, index.getPosition(101));
		assertEquals(2, index.getPosition(207));
		assertEquals(-1, index.getPosition(102));
		assertEquals(-1, new CodeIndex("i_Other", ctx.getString(R.string.base_data_dir), creator, ctx.getPackageName()).getPosition(101));
	}

	@Test
	public void sqlTopicsUnmaskAndInflateAndAMissingTopicShowsItsRangesPageOrAsksForAnUpdate() throws Exception {
		user.signInAndSync();
		ContentCategory drugs = CategoriesDB.getCategoriesDB(ctx).getCategory("Drug Guide");
		assertTrue(drugs.getIsSQLStyle(ctx));
		byte[] mask = drugs.getMask();
		assertEquals(16, mask.length);
		SQLStyleRecord amoxicillin = new SQLStyleRecord(ctx, 201, drugs, null, mask);
		assertTrue(amoxicillin.successfullyLoaded());
		amoxicillin.processHTML(ctx);
		assertTrue(amoxicillin.getHTML().contains("Adults: 500 mg every 8 hours. See <a href=\"batman:ap:202\">"));
		assertFalse(new SQLStyleRecord(ctx, 201, drugs, null, new byte[0]).successfullyLoaded());
		assertEquals("a script from a book not synced is looked for where it would be copied",
				new File(ctx.getFilesDir(), "js/99-calc.js").getPath(), new SQLStyleJS(ctx, "99", "calc.js").getFilePath());

		ContentCategory notes = CategoriesDB.getCategoriesDB(ctx).getCategory("Clinical Notes");
		SyncedRes.put(ctx, 5001, "LCC", "140-160", "<html>Not in your edition yet</html>".getBytes());
		IndexRecord inRange = new IndexRecord(new RecordUrl("150"), notes);
		inRange.processHTML(ctx);
		assertEquals("<html>Not in your edition yet</html>", inRange.getHTML());
		assertTrue(version("Clinical Notes") > 0);
		IndexRecord outOfRange = new IndexRecord(new RecordUrl("170"), notes);
		outOfRange.processHTML(ctx);
		assertEquals("<html>" + ctx.getString(R.string.no_info_msg_1) + "</html>", outOfRange.getHTML());
		assertEquals("the book is synced again", -1, version("Clinical Notes"));
		IndexRecord there = new IndexRecord(new RecordUrl("101"), notes);
		there.processHTML(ctx);
		assertTrue(there.getHTML().contains("<h2 class=\"h\"><div class=\"d\">Treatment</div></h2>"));
	}

	private int version(String book) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(UBActivity.getDataDir(ctx) + "cats.db", null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery("SELECT version FROM cats WHERE name=?", new String[] { book })) {
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			db.close();
		}
	}
}
