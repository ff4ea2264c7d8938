/*
 * Robolectric tests of the search screen's three tabs, reached through the main menu: friends,
 * friend-of and communities sit at indexes 0, 1 and 2 of the activity's fragment list. The first
 * test logs in and removes a friend, then adds them back from the friend-of tab. It then swaps the
 * favourite marks, confirms them after a reload, searches communities and posts to one from its
 * row. The second test shrinks the shared page size and the screen to drive paged loading of all
 * communities and the category filter. Every server-backed step waits with waitFor before
 * asserting.
 */
package com.galrirex.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.NewUiSteps.*;

import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.galrirex.client.fragment.CommunitiesFragment;
import com.galrirex.client.fragment.FriendFollowFragment;
import com.galrirex.client.utils.Constants;
import com.galrirex.client.fragment.FriendsFragment;

import java.util.Arrays;
import java.util.List;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import testsupport.NewUi;

public class SearchTest extends NewUi {

	@Test
	public void friendsFriendOfRemoveAddAndFavourite() {
		MainActivity main = loggedIn("bob", "bobpass");
		shadowOf(main).clickMenuItem(R.id.action_search);
		SearchActivity search = open(SearchActivity.class);
		FriendsFragment friends = (FriendsFragment) search.list.get(0);
		waitFor("friends", () -> count(friends.listView) >= 2);
		// The count is taken after loading, so later checks are relative to it rather than to a
		// fixed number on the server.
		int n = count(friends.listView);
		List<View> rows = views(friends.listView);
		assertTrue(texts(rows, R.id.tv_title).containsAll(Arrays.asList("ALICE", "DAVE")));
		rowWith(rows, R.id.tv_title, "dave").findViewById(R.id.bt_in_friend).performClick();
		// Removal goes through a confirm dialog, whose OK button sends the request.
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_ok_dialog).performClick();
		waitFor("removed", () -> count(friends.listView) == n - 1);
		search.viewPaper.setCurrentItem(1);
		FriendFollowFragment friendOf = (FriendFollowFragment) search.list.get(1);
		waitFor("friend-of", () -> count(friendOf.listView) >= 1);
		rowWith(views(friendOf.listView), R.id.tv_title, "dave").findViewById(R.id.bt_add).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_ok_dialog).performClick();
		// Adding back from the friend-of tab also switches the pager to the friends tab, so both
		// the tab and the restored count are awaited.
		waitFor("added back", () -> search.viewPaper.getCurrentItem() == 0 && count(friends.listView) == n);
		rows = views(friends.listView);
		assertEquals(R.drawable.img_fav_active, fav(rowWith(rows, R.id.tv_title, "alice")));
		assertEquals(R.drawable.img_fav, fav(rowWith(rows, R.id.tv_title, "dave")));
		rowWith(rows, R.id.tv_title, "alice").findViewById(R.id.bt_favorite).performClick();
		rowWith(rows, R.id.tv_title, "dave").findViewById(R.id.bt_favorite).performClick();
		// Gives the two toggle requests time to complete before the reload below.
		idleFor(1500);
		((PullToRefreshBase<?>) friends.getView().findViewById(R.id.listView)).setRefreshing();
		waitFor("reloaded", () -> fav(rowWith(views(friends.listView), R.id.tv_title, "dave")) == R.drawable.img_fav_active);
		assertEquals(R.drawable.img_fav, fav(rowWith(views(friends.listView), R.id.tv_title, "alice")));

		search.viewPaper.setCurrentItem(2);
		CommunitiesFragment cf = (CommunitiesFragment) search.list.get(2);
		waitFor("own communities", () -> count(cf.listView) >= 1);
		EditText find = (EditText) cf.getView().findViewById(R.id.search_input);
		find.setText("travelnotes");
		find.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The search must narrow the list to that single community.
		waitFor("found", () -> texts(views(cf.listView), R.id.tv_title).equals(Arrays.asList("travelnotes")));
		// Clearing the search restores the full list, which is checked at once with no wait.
		cf.getView().findViewById(R.id.clear_text).performClick();
		assertTrue(texts(views(cf.listView), R.id.tv_title).contains("catsclub"));
		View club = rowWith(views(cf.listView), R.id.tv_title, "catsclub");
		club.findViewById(R.id.ib_option_join_post_pending).performClick();
		AddPostActivity add = open(AddPostActivity.class);
		// nanoTime makes the subject unique, so the new entry can be told apart from posts left by
		// earlier runs.
		String subject = "Club news " + System.nanoTime();
		type(add, R.id.ed_title, subject);
		find(add.findViewById(R.id.rich_post), EditText.class).setText("Posted from the list.");
		add.findViewById(R.id.lay_right).performClick();
		waitFor("posted", add::isFinishing);
		// The club row built before the post still opens its journal.
		club.performClick();
		ProfileDetailActivity journal = open(ProfileDetailActivity.class);
		waitFor("club journal", () -> journal.mfeedAdapter != null && journal.mfeedAdapter.getCount() >= 3);
		// The new post must be the first row of the club's journal.
		assertEquals(subject, texts(views(journal.mfeedAdapter, journal.lv_profile.getRefreshableView()), R.id.caption_textview).get(0));
	}

	static int fav(View row) {
		// The favourite button shows its state through its background, so the id is read from that
		// drawable.
		return shadowOf(row.findViewById(R.id.bt_favorite).getBackground()).getCreatedFromResId();
	}

	@Test
	@Config(qualifiers = "h240dp")
	public void communitiesByCategoryWithPaging() {
		// The page size is a static field seen by every test, so it is saved here and restored in
		// finally even when an assertion fails.
		int pageSize = Constants.CONSTANT_LOADMORE_COUNT;
		Constants.CONSTANT_LOADMORE_COUNT = 2; // pages of two on a short screen, so the list scrolls to its end
		try {
			MainActivity main = main();
			shadowOf(main).clickMenuItem(R.id.action_search);
			SearchActivity search = open(SearchActivity.class);
			CommunitiesFragment cf = (CommunitiesFragment) search.list.get(2);
			waitFor("first page", () -> count(cf.listView) == 2);
			// Selecting the last loaded row scrolls to the end and loads the next page: 2 rows,
			// then 4, then 5 when the last page holds a single row.
			cf.listView.setSelection(2);
			waitFor("second page", () -> count(cf.listView) == 4);
			cf.listView.setSelection(4);
			waitFor("last page", () -> count(cf.listView) == 5);
			assertEquals(Arrays.asList("Cats Club", "Travel Notes", "Котики", "Mobile app support", "Поддержка мобильного приложения"),
					texts(views(cf.listView), R.id.tv_title));
			Spinner categories = (Spinner) cf.getView().findViewById(R.id.sn_filter);
			categories.setSelection(1); // All, Pets, Travel
			// Choosing a category reloads the list, which must then hold only the two pet
			// communities.
			waitFor("pets", () -> count(cf.listView) == 2);
			assertEquals(Arrays.asList("Cats Club", "Котики"), texts(views(cf.listView), R.id.tv_title));
		} finally {
			Constants.CONSTANT_LOADMORE_COUNT = pageSize;
		}
	}
}
