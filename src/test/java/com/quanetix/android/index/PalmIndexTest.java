package com.quanetix.android.index;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.quanetix.android.resource.SyncedRes;
import com.quanetix.android.utility.PropsLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PalmIndexTest {
	private static final String[] DRUGS = { "Acetaminophen", "Amoxicillin", "Aspirin", "Bacitracin", "Cefazolin", "Codeine",
			"Digoxin", "Infection", "Influenza", "Morphine", "Naproxen", "Warfarin" };
	private Context ctx = RuntimeEnvironment.getApplication();
	private Index index;

	@Before
	public void syncedIndex() throws Exception {
		SyncedRes.putIndex(ctx, "Drugs", DRUGS);
		IndexManager im = new IndexManager();
		im.read(ctx, "Drugs", false, PropsLoader.getCreatorId(ctx));
		index = im.getIndex(0);
	}

	@Test
	public void readsEveryBucketAndFindsAnEntryInALaterOne() {
		assertEquals(DRUGS.length, index.getSize());
		for (int i = 0; i < DRUGS.length; i++)
			assertEquals(DRUGS[i], index.getItem(i).getName());
		int pos = index.findEntry("influ");
		assertEquals(8, pos);
		assertEquals(108, index.getItem(pos).getId());
	}

	@Test
	public void glimpseMatchesThroughTheStem() {
		assertEquals(-1, index.findEntry("infections"));
		assertEquals("Infection", index.glimpse("infections").getName());
	}
}
