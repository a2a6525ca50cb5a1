package com.quanetix.android.medline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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

	@Test
	public void theServersFormMakesASearchWhoseUrlCarriesEachValueAndRefillsAForm() throws Exception {
		UBActivity a = Robolectric.buildActivity(UBActivity.class).create().get();
		String json = new String(Files.readAllBytes(Paths.get("stubs/server/content/medline/form-1-classic.json")), StandardCharsets.UTF_8);
		List<SearchData> searches = new ArrayList<>();
		SearchFormView form = new SearchFormView(a, json, new Handler(Looper.getMainLooper(), m -> searches.add((SearchData) m.obj)), 0);
		a.setContentView(form);
		field(form, "Search terms").setText("asthma control");
		field(form, "Journal").setText("J Asthma");
		((View) form.findViewById(R.id.selection_tv).getParent()).performClick(); // the publication type list
		shadowOf(Looper.getMainLooper()).idle();
		ListView types = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv);
		types.performItemClick(null, 2, 2); // Review
		form.findViewById(R.id.b).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		SearchData sd = searches.get(0);
		String url = sd.getURL("http://host/apis/", "k3y");
		assertTrue(url, url.startsWith("http://host/apis/mapi?ck=k3y&"));
		Set<String> params = new HashSet<>(Arrays.asList(url.substring(url.indexOf('&') + 1).split("&")));
		assertEquals(new HashSet<>(Arrays.asList("st=M", "term=asthma+control", "ta=J+Asthma", "pt=Review")), params); // no empty author

		SearchFormView again = new SearchFormView(a, json, null, 0); // as Recent reopens a search
		again.populateWithSearchData(sd);
		assertEquals("asthma control", field(again, "Search terms").getText().toString());
		assertEquals("Review", ((TextView) again.findViewById(R.id.selection_tv)).getText().toString());

		form.findViewById(R.id.clear_b).performClick(); // Clear keeps the hidden inputs
		assertEquals("", field(form, "Search terms").getText().toString());
		assertEquals("st=M", form.getSearchData().getURL("", "k3y").replace("mapi?ck=k3y&", ""));
	}

	private static EditText field(View form, String hint) {
		List<View> all = new ArrayList<>();
		collect(form, all);
		for (View v : all)
			if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint())))
				return (EditText) v;
		throw new AssertionError("no field " + hint);
	}

	private static void collect(View v, List<View> l) {
		l.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), l);
	}
}
