package com.quanetix.android.resource;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.quanetix.android.index.IndexEntry;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InteractionFileTest {
	private Context ctx = RuntimeEnvironment.getApplication();
	private InteractionFile file;

	/** Drugs 1..3 and group 4 (= drug 2); pairs 1-2 (significance 3, monograph 10) and 2-3 (1, 20), under both drugs. */
	@Before
	public void synced() throws Exception {
		int[][] recs = { {2, 3, 10}, {1, 3, 10, 3, 1, 20}, {2, 1, 20}, {2, 0xFF, 0} };
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(o);
		d.write(new byte[] {1, 1});
		d.writeInt(recs.length);
		d.write(5);
		d.writeInt(1000);
		int off = 11 + 6 * recs.length;
		for (int i = 0; i < recs.length; i++) {
			d.writeShort(i + 1);
			d.write(recs[i].length / 3);
			d.write(0);
			d.writeShort(off);
			off += 5 * (recs[i].length / 3);
		}
		for (int[] r : recs)
			for (int i = 0; i < r.length; i += 3) {
				d.writeShort(r[i]);
				d.write(r[i + 1]);
				d.writeShort(r[i + 2]);
			}
		SyncedRes.put(ctx, 4013, "INT", "Interactions", o.toByteArray());
		file = new InteractionFile(ctx, "Interactions");
	}

	private List<String> check(int... ids) {
		Set<IndexEntry> drugs = new HashSet<>();
		for (int id : ids)
			drugs.add(new IndexEntry("D" + id, id, 0, 0, null));
		Vector<DrugInteraction> found = file.checkInteractions(drugs);
		return found.stream().map(i -> i.getSignif() + ":" + i.getCode() + ":" + (i.getDrugAName() + i.getDrugBName()).replaceAll("(D\\d)(D\\d)", "$1+$2")).toList();
	}

	@Test
	public void aPairIsFoundUnderEitherDrugAndListedBySignificanceWithItsMonograph() {
		assertEquals(List.of(), check(1, 3));
		List<String> one = check(1, 2);
		assertEquals(1, one.size());
		assertEquals(true, one.get(0).equals("3:1010:D1+D2") || one.get(0).equals("3:1010:D2+D1"));
		List<String> all = check(1, 2, 3);
		assertEquals(2, all.size());
		assertEquals("1:1020", all.get(0).substring(0, 6));
		assertEquals("3:1010", all.get(1).substring(0, 6));
	}

	@Test
	public void aGroupInteractsAsItsMembers() {
		List<String> g = check(3, 4);
		assertEquals(1, g.size());
		assertEquals("1:1020", g.get(0).substring(0, 6));
		assertEquals("3:1010", check(1, 4).get(0).substring(0, 6));
	}
}
