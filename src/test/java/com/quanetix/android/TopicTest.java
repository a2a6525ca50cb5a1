package com.quanetix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowWebView;

/** A topic's page: its sections index, the links inside it, cross links, images and media. */
@RunWith(Host.Runner.class)
public class TopicTest {
	@Rule
	public final User user = new User();
	private WebView page;

	@Test
	public void sectionsAndLinksMoveInTheTopicOpenOthersAndHandOnWebMailPhoneAndMedia() throws Exception {
		Host host = user.host;
		user.signInAndSync();
		RecordActivity topic = user.open("Clinical Notes", "Topics", "Asthma");
		page = (WebView) ((ViewGroup) topic.findViewById(R.id.record_wv_fl)).getChildAt(0);
		shadowOf(page).getWebViewClient().onPageFinished(page, "ap:101-0");
		host.run(600);
		assertEquals("ap:101-0#page0", shadowOf(page).getLastLoadedUrl());

		topic.findViewById(R.id.sections_b).performClick();
		assertTrue(host.screen(), host.runUntil(() -> user.shows("Overview") && user.shows("Treatment"), 5000));
		tapInDialog("Treatment");
		host.run(300);
		assertEquals("ap:101-0#page1", shadowOf(page).getLastLoadedUrl());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		JsResult ok = new JsResult(r -> {}) {};
		shadowOf(page).getWebChromeClient().onJsAlert(page, "ap:101-0", "{\"sectionindex\":\"page0\"}", ok);
		host.run(300);
		assertEquals("a section scrolled into view only marks the list", "ap:101-0#page1", shadowOf(page).getLastLoadedUrl());

		assertTrue(link("#page0"));
		assertEquals("ap:101-0#page0", shadowOf(page).getLastLoadedUrl());
		link("ap:101-1");
		assertEquals("ap:101-0#page1", shadowOf(page).getLastLoadedUrl());
		link("ap:102");
		assertTrue(host.screen(), host.runUntil(() -> user.page().contains("130/80") && user.shows("Hypertension"), 5000));

		link("mailto:?subject=Asthma&body=Worth%20a%20read");
		Intent mail = shadowOf(topic).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Asthma", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Worth a read", mail.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.PHONE_TYPE, "5550100"));
		link("tel:5550100");
		Intent dial = shadowOf(topic).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL + " tel:5550100", dial.getAction() + " " + dial.getDataString());
		shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
		link("http://www.vendor.example/apis/mobile");
		Intent browser = shadowOf(topic).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://www.vendor.example/apis/mobile", browser.getAction() + " " + browser.getDataString());
		link("http://www.vendorsite.example/asthma");
		assertEquals("http://www.vendorsite.example/asthma", shadowOf(page).getLastLoadedUrl());
		assertEquals(View.GONE, topic.findViewById(R.id.rec_buttons_ll).getVisibility());

		File audio = new File(UBActivity.getDataDir(topic), "ubAudio.mp3"), served = new File("stubs/server/content/media/wheeze.mp3");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		link("http://www.vendor.example/media/wheeze.mp3");
		assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.media_player_audio_rl).isShown(), 5000));
		assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(audio.toPath()));
		ShadowDialog.getLatestDialog().dismiss();
		link("http://www.vendor.example/media/inhaler.mp4");
		assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof VideoActivity
				&& shadowOf((VideoView) host.top().findViewById(R.id.media_player_vv)).getVideoPath() != null, 5000));
		File video = new File(shadowOf((VideoView) host.top().findViewById(R.id.media_player_vv)).getVideoPath());
		assertEquals("ubVideo.mp4", video.getName());
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/content/media/inhaler.mp4").toPath()), Files.readAllBytes(video.toPath()));
	}

	@Test
	public void imagesOpenInTheViewerCrossLinksOpenTheOtherBookAndTheSqlBooksSectionsAndLinksMove() throws Exception {
		Host host = user.host;
		user.signInAndSync();
		RecordActivity topic = user.open("Clinical Notes", "Topics", "Asthma");
		page = (WebView) ((ViewGroup) topic.findViewById(R.id.record_wv_fl)).getChildAt(0);
		viewImage("img:2011:lungs.png", "2011-lungs.png", "notes/lungs.png");

		topic.findViewById(R.id.crosslinks_b).performClick();
		assertTrue(host.screen(), host.runUntil(() -> user.shows("Amoxicillin"), 5000));
		tapInDialog("Amoxicillin");
		assertTrue(host.screen(), host.runUntil(() -> user.page().contains("500 mg every 8 hours") && user.shows("Drug Guide"), 5000));
		viewImage("batman:cat:12:capsule.png", "12-capsule.png", "drugs/capsule.png");

		topic.findViewById(R.id.sections_b).performClick();
		assertTrue(host.screen(), host.runUntil(() -> user.shows("Dosing"), 5000));
		tapInDialog("Dosing");
		host.run(300);
		assertEquals("ap:201-0#page1", shadowOf(page).getLastLoadedUrl());
		link("batman:#page0");
		assertEquals("ap:201-0#page0", shadowOf(page).getLastLoadedUrl());
		link("batman:ap:202");
		assertTrue(host.screen(), host.runUntil(() -> user.page().contains("eGFR") && user.shows("Metformin"), 5000));
		topic.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(host.screen(), host.runUntil(() -> user.page().contains("500 mg every 8 hours"), 5000));

		topic.findViewById(R.id.crosslinks_b).performClick();
		assertTrue(host.screen(), host.runUntil(() -> user.shows("Asthma") && user.shows("Hypertension"), 5000));
		tapInDialog("Hypertension");
		assertTrue(host.screen(), host.runUntil(() -> user.page().contains("130/80") && user.shows("Clinical Notes"), 5000));
	}

	/** The page shows the image from its own file; a tap on it shows that file in ImageActivity. */
	private void viewImage(String url, String file, String input) throws Exception {
		Host host = user.host;
		File image = new File(UBActivity.getDataTempDir(host.top()), "images/" + file);
		assertTrue(user.page(), user.page().contains("<img src=\"" + image.toURI().toString().replace("file:/", "file:///")));
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/content/" + input).toPath()), Files.readAllBytes(image.toPath()));
		link(url);
		assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof ImageActivity, 5000));
		WebView viewer = host.top().findViewById(R.id.wv);
		assertTrue(shadowOf(viewer).getLastLoadDataWithBaseURL().data.contains(image.getName() + "\""));
		host.top().finish();
		assertTrue(host.runUntil(() -> host.top() instanceof RecordActivity, 5000));
	}

	/** The user taps a link of the page: the WebView asks the app's client whether it handles the url. */
	private boolean link(String url) {
		boolean handled = shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
		shadowOf(Looper.getMainLooper()).idle();
		return handled;
	}

	private void tapInDialog(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		ArrayList<View> found = new ArrayList<>();
		d.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		View row = found.get(0);
		while (!(row.getParent() instanceof ListView))
			row = (View) row.getParent();
		ListView list = (ListView) row.getParent();
		list.performItemClick(row, list.getPositionForView(row), 0);
	}
}
