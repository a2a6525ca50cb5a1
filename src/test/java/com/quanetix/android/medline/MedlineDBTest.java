package com.quanetix.android.medline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quanetix.android.medline.MedlineDB.SavableType;

import java.util.Vector;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MedlineDBTest {
	@Test
	public void aSearchesCitationAndASyncedOneRoundTripThroughTheFavourites() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		MedlineDB db = MedlineDB.getDB(ctx);
		Citation found = new Citation(new JSONObject("{'PMID':'31000101','POS':'1','AUTHORS':'Moreno A, Patel R','TITLE':'Inhaled corticosteroids',"
				+ "'SOURCE':'Respir Med. 2019;152:10-17','ABSTRACT':'In 412 adults, budesonide helped.','PUBTYPE':'Clinical Trial',"
				+ "'FULLTEXT':[{'TYPE':'Publisher','LINK':'http://www.medpublisher.example/fulltext/31000101'}]}"));
		db.saveSavable(found, true, null, false);
		db.saveSavable(new Citation(31000102, "Asthma control"), true, "1500000000000", false); // as the favourites sync saves one

		Citation back = (Citation) db.getSavable(SavableType.citation, "31000101", true);
		assertEquals("Inhaled corticosteroids", back.getTitle());
		assertEquals("Moreno A, Patel R", back.getAuthors());
		assertEquals("Respir Med. 2019;152:10-17", back.getSource());
		assertEquals("In 412 adults, budesonide helped.", back.getAbstract());
		assertEquals("Clinical Trial", back.getPubType());
		assertEquals("http://www.medpublisher.example/fulltext/31000101", back.getFirstFullText().getLink());
		assertTrue(found.isFavorited(ctx));

		Vector<MedlineDBSavable> favs = new Vector<>();
		db.getSavables(favs, true);
		assertEquals(2, favs.size());
		assertEquals("Asthma control", favs.get(1).getDisplayString()); // the older one last
		assertEquals(1500000000000L, favs.get(1).getSaveDate());
		Citation titled = (Citation) db.getSavable(SavableType.citation, "31000102", true);
		assertFalse("the fields it had none of stay empty", titled.hasAbstract() || titled.hasFullText());

		db.deleteSavable(SavableType.citation, "31000101", true, false);
		assertFalse(found.isFavorited(ctx));
		assertTrue(db.getSavable(SavableType.citation, "31000102", true) != null);
	}
}
