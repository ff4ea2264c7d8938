/*
 * Drives one entry from the top communities feed through its detail screen: the HTML loaded into
 * the entry's web view, then image, video, link and share taps. Each tap is fed straight to the
 * web view's client or to a view, and the intent it starts is read with getNextStartedActivity.
 * That call takes intents off a queue in order, so each tap's intent is read before the next tap.
 * Photo and video intents are built into real activities to check what they load.
 */
package com.galrirex.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.open;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import testsupport.NewUi;

/** An entry from the feed (getevents), its photo, its videos, sharing it. */
@Config(qualifiers = "h1200dp")
public class EntryTest extends NewUi {

	@Test
	public void readEntryOpenPhotoVideosAndShare() {
		MainActivity main = main();
		// The drawer row is found by its shown text, so the string resource must match what the
		// drawer renders.
		withText(main.findViewById(R.id.lv_group), main.getString(R.string.top_communities)).performClick();
		// Both rows must be present, so the feed is known to be fully filled before one is tapped.
		waitFor("communities feed", () -> withText(main.findViewById(R.id.lv_feeds), "Meet Whiskers") != null
				&& withText(main.findViewById(R.id.lv_feeds), "Lisbon in spring") != null);
		withText(main.findViewById(R.id.lv_feeds), "Meet Whiskers").performClick();
		// open takes the next intent started by main and builds the detail screen from it.
		FeedDetailActivity detail = open(main, FeedDetailActivity.class);
		WebView web = (WebView) detail.findViewById(R.id.event_webview);
		// The entry's HTML arrives after the screen is set up, so the test waits until
		// loadDataWithBaseURL has been called at least once.
		waitFor("entry", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		// The whole HTML is the failure message. The tag is a link in the app's ljreader scheme,
		// and the community shows as a link's text.
		assertTrue(html, html.contains("<h1>Meet Whiskers</h1>") && html.contains("Whiskers is two years old.")
				&& html.contains("ljreader://tagTapped/cats") && html.contains(">catsclub</a>"));
		assertEquals("Meet Whiskers", detail.getSupportActionBar().getTitle());

		// the page's picture, tapped
		String pic = "http://l-userpic.galrirex.com/501/5";
		// Calling shouldOverrideUrlLoading directly takes the place of a tap on the picture inside
		// the page.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ljreader://imageTapped/" + pic);
		Intent photo = shadowOf(detail).getNextStartedActivity();
		assertEquals(pic, photo.getStringExtra("imageUrl"));
		PhotoActivity p = Robolectric.buildActivity(PhotoActivity.class, photo).setup().get();
		ImageView image = (ImageView) p.findViewById(R.id.IMAGEID);
		// Both conditions are needed: a drawable alone could be a placeholder while the progress
		// bar still shows.
		waitFor("photo", () -> image.getDrawable() != null && p.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		assertNull(alert());

		// the page's players, tapped: YouTube (no YouTube app here) and Vimeo
		String[][] videos = { { "youtube", "yt123", "http://www.youtube.com/embed/yt123" },
				{ "vimeo", "987", "http://player.vimeo.com/video/987" } };
		for (String[] v : videos) {
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ljreader://videoTapped/" + v[0] + "/" + v[1]);
			VideoActivity video = Robolectric.buildActivity(VideoActivity.class,
					shadowOf(detail).getNextStartedActivity()).setup().get();
			assertEquals(v[2], shadowOf((WebView) video.findViewById(R.id.wv_video)).getLastLoadedUrl());
		}

		// links in the body: a journal's named page opens the journal; a comment thread link opens its post
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://catsclub.livejournal.com/about.html");
		// A named page on a journal's host, here about.html, leads to the profile screen rather
		// than to a post.
		assertEquals(ProfileDetailActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://catsclub.livejournal.com/7.html?thread=12");
		Intent post = shadowOf(detail).getNextStartedActivity();
		assertEquals(FeedDetailActivity.class.getName(), post.getComponent().getClassName());
		// The thread parameter is dropped: 7.html?thread=12 opens the post whose objectData JSON
		// has ditemid 7.
		assertTrue(post.getStringExtra("objectData"), post.getStringExtra("objectData").contains("\"ditemid\":7"));

		// share to Twitter: the browser gets the entry's address
		detail.findViewById(R.id.sharing_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.lay_twitter).performClick();
		String shared = shadowOf(detail).getNextStartedActivity().getDataString();
		// The subject is form-encoded, so its space becomes '+'. The shared address uses the
		// galrirex.com host, not the livejournal.com host of the body links.
		assertTrue(shared, shared.startsWith("https://twitter.com/") && shared.contains("Meet+Whiskers")
				&& shared.contains("catsclub.galrirex.com"));
	}
}
