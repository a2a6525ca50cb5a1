package com.quanetix.android.medline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchFormViewTest {
	private static final String FORM = "{'title':'PubMed','parameters':{'db':'pubmed'},'formSections':[{'formElements':["
			+ "{'type':'FormElement','title':'Terms','parameter':'term','required':true},"
			+ "{'type':'FormElement','title':'Author','parameter':'au','required':false}]}]}";

	@Test
	public void emptyRequiredFieldStopsTheSearch() {
		UBActivity a = Robolectric.buildActivity(UBActivity.class).create().get();
		List<SearchData> searches = new ArrayList<>();
		SearchFormView form = new SearchFormView(a, FORM, new Handler(Looper.getMainLooper(), m -> searches.add((SearchData) m.obj)), 0);
		EditText term = (EditText) form.findViewById(R.id.et);

		term.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(searches.isEmpty());

		term.setText("asthma");
		term.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, searches.size());
		assertEquals("asthma", searches.get(0).getValue("term"));
		assertEquals("pubmed", searches.get(0).getValue("db"));
	}
}
