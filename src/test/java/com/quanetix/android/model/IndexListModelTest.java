package com.quanetix.android.model;

import static org.junit.Assert.assertEquals;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.resource.SyncedRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IndexListModelTest {
	@Test
	public void givesTheLettersInUseWithTheirFirstPositions() throws Exception {
		UBActivity activity = Robolectric.buildActivity(UBActivity.class).get();
		SyncedRes.putIndex(activity, "Drugs", "Acetaminophen", "Amoxicillin", "Aspirin", "Bacitracin", "Cefazolin",
				"Codeine", "Digoxin", "Infection", "Influenza", "Morphine", "Naproxen", "Warfarin");
		IndexListModel model = new IndexListModel(activity, new ContentCategory("Drugs", 1, 5, 0));

		assertEquals("[a, b, c, d, i, m, n, w]", Arrays.toString(model.getSections()));
		int[] first = { 0, 3, 4, 6, 7, 9, 10, 11 };
		for (int s = 0; s < first.length; s++)
			assertEquals(first[s], model.getPositionForSection(s));
		assertEquals(2, model.getSectionForPosition(5));
		assertEquals(4, model.getSectionForPosition(8));
		assertEquals(7, model.getSectionForPosition(11));
	}
}
