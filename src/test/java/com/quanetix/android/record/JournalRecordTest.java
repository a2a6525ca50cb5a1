package com.quanetix.android.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quanetix.android.sync.JournalDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.Content;

/** The records a journal sync writes, read back: the journal list's and an article's. */
@RunWith(RobolectricTestRunner.class)
public class JournalRecordTest {
	private Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void aJournalListRecordGivesItsFieldsAndItsArticleCount() {
		byte[] rec = new JournalDB("data", "Journal of Airway Medicine", "J Airway Med", "501", "New issue", "2026-12-012", "Journals", "0", "cr").toRawRecord();
		StringBuilder title = new StringBuilder(), abbr = new StringBuilder(), issue = new StringBuilder(), mess = new StringBuilder();
		int[] num = new int[2];
		Record.parseRecordData(rec, title, abbr, issue, mess, num);
		assertEquals("Journal of Airway Medicine|J Airway Med|2026-12-012|New issue", title + "|" + abbr + "|" + issue + "|" + mess);
		assertEquals(12, num[1]);
		assertEquals(rec.length - 1, num[0]);
		StringBuilder titleOnly = new StringBuilder(), messOnly = new StringBuilder();
		Record.parseRecordData(rec, titleOnly, null, null, messOnly, null);
		assertEquals("Journal of Airway Medicine|New issue", titleOnly + "|" + messOnly);

		JournalDB read = new JournalDB(rec, "data", "cr", false);
		assertEquals("501|Journal of Airway Medicine|J Airway Med|2026-12-012", read.getJournalID() + "|" + read.getName() + "|" + read.getAbbr() + "|" + read.getIssue());
	}

	@Test
	public void anArticleGivesItsFlagsIdTitleAndCitation() throws Exception {
		byte[] rec = Content.citation("AF|50101|Night cough in children|More online|", "Brown A. Night cough in children.");
		JournalArticle a = new JournalArticle(ctx, 501, 1, rec, rec.length, null);
		assertEquals("50101|Night cough in children", a.getUI() + "|" + a.getTitle());
		assertTrue(a.getHasAbstract() && a.getHasFulltext());
		assertEquals("ap:501-1-0", a.getUrl());
		a.processHTML(ctx);
		assertTrue(a.getHTML(), a.getHTML().contains("<div id=\"fsmall\">Brown A. Night cough in children.</div>"));

		rec = Content.citation("-|50102|Pacing|More online|", "Chen L.");
		a = new JournalArticle(ctx, 501, 2, rec, rec.length, null);
		assertFalse(a.getHasAbstract() || a.getHasFulltext());
	}
}
