package com.galrirex.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.galrirex.client.sharedpreference.LJSharedPreference;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

import testsupport.NewUi;
import testsupport.OldUi;

/** The feeds of the main screen. */
@Config(qualifiers = "h1400dp")
public class FeedsTest extends NewUi {

	/** The feed's entries (without the list's pull header). */
	static List<String> entries(MainActivity main) {
		List<String> rows = feed(main);
		return rows.subList(1, rows.size());
	}

	@Test
	public void friendsFeedPagesAndRefreshes() {
		MainActivity main = loggedIn("alice", "alicepass");
		waitFor("first page", () -> entries(main).size() == 10);
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.lv_feeds)).getRefreshableView();
		// a friend writes from another client; the feed shows it, newest first, once pulled
		String subject = "Trail report " + System.nanoTime();
		OldUi.postAs("bob", "bobpass", null, subject, "Muddy but worth it.");
		assertFalse(entries(main).toString().contains(subject));
		pull(main.findViewById(R.id.lv_feeds));
		waitFor("refreshed", () -> !entries(main).isEmpty() && entries(main).get(0).contains(subject + "|"));

		list.setSelection(list.getCount() - 1); // scrolled to the end
		waitFor("next page", () -> entries(main).size() > 10);
		assertEquals(entries(main).size(), new HashSet<>(entries(main)).size());
	}

	/** A friend's posts, one with a video and its playlist link written out, one with a picture whose
	 *  height is in percent, are shown. */
	@Test
	public void friendsPostsWithVideoLinkAndPercentHeightImage() {
		MainActivity main = loggedIn("alice", "alicepass");
		String video = "Hike video " + System.nanoTime(), picture = "Wide view " + System.nanoTime();
		OldUi.postAs("bob", "bobpass", null, video, "<lj-embed source=\"youtube\" vid=\"hk3Dales01\" /> "
				+ "All of them: https://www.youtube.com/watch?v=hk3Dales01&list=PLdales");
		OldUi.postAs("bob", "bobpass", null, picture,
				"<img src=\"http://l-userpic.galrirex.com/201/2\" height=\"100%\" /> The whole valley.");
		pull(main.findViewById(R.id.lv_feeds));
		waitFor("the posts' rows", () -> entries(main).size() > 1 && entries(main).get(0).contains(picture + "|")
				&& entries(main).get(1).contains(video + "|"));
	}

	@Test
	public void ratingsAndTopUsers() {
		// the top lists were asked for a moment ago but none came: they are asked for again
		LJSharedPreference.setLastTimeNoneCyrillicRequestInSecondsCommunity(
				org.robolectric.RuntimeEnvironment.getApplication(), System.currentTimeMillis() / 1000);
		MainActivity main = main();
		tap(drawer(main), "Top communities");
		assertEquals("Top communities", main.getSupportActionBar().getTitle());
		waitFor("one entry each", () -> posters(main).equals("[catsclub, ljmobile, travelnotes]"));
		tap(main.findViewById(R.id.tabs_layout), "Today");
		ListView users = dialogList();
		waitFor("top communities", () -> rows(users).toString().contains("CATSCLUB|"));
		shadowOf(users).performItemClick(rows(users).indexOf(rows(users).stream()
				.filter(r -> r.contains("CATSCLUB|")).findFirst().get()));
		waitFor("the club's entries", () -> entries(main).toString().contains("Meet Whiskers|")
				&& entries(main).toString().contains("Best cat toys|"));
		assertTrue(entries(main).stream().allMatch(r -> r.contains("|catsclub|")));
	}
}
