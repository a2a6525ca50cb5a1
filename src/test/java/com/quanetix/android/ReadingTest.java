package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Reading a book from its index, in both books: tabs, sub-indexes, jump-to and the fast-scroll sections. */
@RunWith(Host.Runner.class)
public class ReadingTest {
	@Rule
	public final User user = new User();

	@Test
	public void theIndexOpensSubIndexesGoesBackAndJumpsInLongLists() throws Exception {
		user.signInAndSync();
		browse("Clinical Notes", "Topics", "Lungs", "Lung function", "Blood pressure, high");
		browse("Drug Guide", "Drugs", "Antidiabetics", "Metformin", "Amoxicillin");
	}

	/** Opens book's tab and its sub-index, goes back by the back key and by a swipe, then jumps in the Terms tab. */
	private void browse(String book, String tab, String sub, String inSub, String onlyInTab) throws Exception {
		Host host = user.host;
		user.tap(book);
		assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof IndexActivity && user.shows("Terms"), 20000));
		assertEquals("the book's banner shows once", 1, ((ViewGroup) host.top().findViewById(R.id.banner_fl)).getChildCount());
		assertTrue(host.screen(), user.shows(tab) && user.shows(book));
		user.tap(tab);
		assertTrue(host.screen(), host.runUntil(() -> user.shows(sub), 20000));
		user.tap(sub);
		assertTrue(host.screen(), host.runUntil(() -> user.shows(inSub) && !user.shows(onlyInTab), 20000));
		host.top().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(host.screen(), host.runUntil(() -> user.shows(onlyInTab), 5000));
		user.tap(sub);
		assertTrue(host.screen(), host.runUntil(() -> !user.shows(onlyInTab), 5000));
		ListView list = list();
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 50, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 50, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300, 50, 0));
		assertTrue(host.screen(), host.runUntil(() -> user.shows(onlyInTab), 5000));
		host.top().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.run(500);
		assertEquals(View.GONE, host.top().findViewById(R.id.jump_to_group).getVisibility());

		user.tap("Terms");
		assertTrue(host.screen(), host.runUntil(() -> user.shows("Abscess"), 20000));
		EditText jump = host.top().findViewById(R.id.jump_to_edit_text);
		assertTrue(jump.isShown() && list().isFastScrollEnabled());
		jump.setText("mig");
		host.run(300);
		assertEquals("Migraine", list().getAdapter().getItem(list().getSelectedItemPosition()).toString());
		jump.setText("migx");
		assertEquals("mig", jump.getText().toString());
		SectionIndexer sections = (SectionIndexer) list().getAdapter();
		assertEquals("[a, b, c, d, e, f, g, h, i, j, k, l, m, n, o, p, r, s, t, u, v, w, z]", Arrays.toString(sections.getSections()));
		assertEquals("Bronchiectasis", list().getAdapter().getItem(sections.getPositionForSection(1)).toString());
		host.top().finish();
		assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 20000));
	}

	private ListView list() {
		ViewGroup frames = (ViewGroup) user.host.top().findViewById(R.id.index_list_fl);
		return (ListView) frames.getChildAt(0);
	}
}
