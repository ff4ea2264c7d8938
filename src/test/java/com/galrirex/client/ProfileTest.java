/*
 * Robolectric UI tests that walk the profile screen against a test server. Each test logs in, or
 * starts logged out, through the NewUi helpers, clicks views as a user would, and picks up each
 * newly started activity with open or started. Server loads are asynchronous, so every check on
 * loaded data waits on a waitFor poll first. The helpers chain together: ownProfile opens a
 * profile with its journal, communities opens its communities tab, and subjects reads entry
 * subjects off the journal list. Group and favourite changes are written to the server, then read
 * back by building a fresh activity from the same intent.
 */
package com.galrirex.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.NewUiSteps.*;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galrirex.client.fragment.CommunitiesFragment;
import com.galrirex.client.fragment.FriendsFragment;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import testsupport.NewUi;

public class ProfileTest extends NewUi {

	/** Logs in through the drawer and opens the own profile with its journal loaded. */
	static ProfileDetailActivity ownProfile(String user, String password) {
		MainActivity main = loggedIn(user, password);
		main.findViewById(R.id.lay_profile).performClick();
		ProfileDetailActivity me = open(ProfileDetailActivity.class);
		// The adapter is only set once the journal has loaded, so the null check comes first and
		// short-circuits; one row is enough here, and callers that need more rows wait again.
		waitFor("own journal", () -> me.mfeedAdapter != null && me.mfeedAdapter.getCount() >= 1);
		return me;
	}

	/** The list of the profile's communities, from its communities tab. */
	static ListView communities(ProfileDetailActivity p) {
		p.lay_tab_communities.performClick();
		SearchActivity search = open(SearchActivity.class);
		// The tab opens a SearchActivity whose fragment list holds the communities fragment at
		// index 2; the cast fails if that order changes.
		ListView communities = ((CommunitiesFragment) search.list.get(2)).listView;
		waitFor("communities", () -> count(communities) >= 2);
		return communities;
	}

	/**
	 * Subjects are the caption texts of the rows the adapter builds for the profile's inner list
	 * view, in adapter order, so index 0 is the first entry shown.
	 */
	static List<String> subjects(ProfileDetailActivity p) {
		return texts(views(p.mfeedAdapter, p.lv_profile.getRefreshableView()), R.id.caption_textview);
	}

	@Test
	public void ownJournalCommunityAndEntriesByTag() {
		ProfileDetailActivity me = ownProfile("alice", "alicepass");
		// ownProfile returns after one entry, so the test waits again for at least five before
		// checking three known subjects; containsAll ignores order and extra entries.
		waitFor("whole journal", () -> me.mfeedAdapter.getCount() >= 5);
		assertTrue(subjects(me).containsAll(Arrays.asList("Morning in Oxford", "Note to self", "Recipe: lemon cake")));
		ListView communities = communities(me);
		assertTrue(texts(views(communities), R.id.tv_title).containsAll(Arrays.asList("catsclub", "travelnotes")));
		rowWith(views(communities), R.id.tv_title, "catsclub").performClick();
		ProfileDetailActivity club = open(ProfileDetailActivity.class);
		waitFor("club journal", () -> club.mfeedAdapter != null && club.mfeedAdapter.getCount() >= 2);
		assertTrue(subjects(club).containsAll(Arrays.asList("Best cat toys", "Meet Whiskers")));
		// The tag link sits in the tag line of the "Best cat toys" row; tapping its "toys" span
		// opens a profile screen that lists entries by that tag.
		tapLink((TextView) rowWith(views(club.mfeedAdapter, club.lv_profile.getRefreshableView()), R.id.caption_textview, "Best cat toys")
				.findViewById(R.id.tv_tag_value), "toys");
		ProfileDetailActivity tagged = open(ProfileDetailActivity.class);
		waitFor("entries by tag", () -> tagged.mfeedAdapter != null && tagged.mfeedAdapter.getCount() >= 1);
		assertEquals("toys", tagged.getSupportActionBar().getTitle());
		// Unlike the other checks, this compares the whole list, so the tag page must show that
		// one entry and no other.
		assertEquals(Arrays.asList("Best cat toys"), subjects(tagged));
	}

	@Test
	public void addToFriendGroupAndFavouritesAndRemoveFavourite() {
		rowWith(views(communities(ownProfile("alice", "alicepass"))), R.id.tv_title, "travelnotes").performClick();
		ProfileDetailActivity club = open(ProfileDetailActivity.class);
		waitFor("club journal", () -> club.mfeedAdapter != null && club.mfeedAdapter.getCount() >= 1);
		rowWith(views(club.mfeedAdapter, club.lv_profile.getRefreshableView()), R.id.caption_textview, "Lisbon in spring")
				.findViewById(R.id.avatar_imageview).performClick();
		// The intent is captured rather than opened, so the same profile can be built again later;
		// each build reloads the profile from the server.
		Intent toDave = started(ProfileDetailActivity.class);
		ProfileDetailActivity dave = Robolectric.buildActivity(ProfileDetailActivity.class, toDave).setup().get();
		waitFor("profile", () -> dave.profile != null);
		assertEquals(R.drawable.img_friend_profile, image(dave.addGroupButton));
		dave.addGroupButton.performClick();
		Dialog groups = ShadowDialog.getLatestDialog();
		// Clicking the row's item layout ticks the Family group in the dialog, and OK sends the
		// change.
		rowWith(views((ListView) groups.findViewById(R.id.listView)), R.id.tv_name, "Family").findViewById(R.id.lay_item).performClick();
		groups.findViewById(R.id.bt_ok).performClick();
		waitFor("in Family", () -> R.drawable.img_friend_profile_active == image(dave.addGroupButton));
		dave.addFavoriteGroupButton.performClick();
		waitFor("favourite", () -> R.drawable.img_favorite_profile_active == image(dave.addFavoriteGroupButton));

		ProfileDetailActivity again = Robolectric.buildActivity(ProfileDetailActivity.class, toDave).setup().get();
		waitFor("profile", () -> again.profile != null);
		// Masking with 6 keeps just the bits of value 2 and 4, so 6 means both are set whatever
		// the other bits hold.
		assertEquals(6, again.profile.getInt("lj_groupMask") & 6); // in Family (1) and Favorites (2)
		assertEquals(R.drawable.img_favorite_profile_active, image(again.addFavoriteGroupButton));

		// removing the favourite keeps the other groups
		again.addFavoriteGroupButton.performClick();
		// Waiting on the icon lets the removal finish before a fresh build reads the mask back.
		waitFor("not favourite", () -> R.drawable.img_favorite_profile == image(again.addFavoriteGroupButton));
		ProfileDetailActivity third = Robolectric.buildActivity(ProfileDetailActivity.class, toDave).setup().get();
		waitFor("profile", () -> third.profile != null);
		// A result of 2 means the bit of value 2 stayed set while the bit of value 4 was cleared.
		assertEquals(2, third.profile.getInt("lj_groupMask") & 6); // in Family only
	}

	/** On the reposts in a journal, "reposted by" opens the reposter and "posted to" the community. */
	@Test
	public void repostRowsOpenReposterAndCommunity() {
		ProfileDetailActivity me = ownProfile("dave", "davepass");
		waitFor("reposts", () -> subjects(me).containsAll(Arrays.asList("Weekend hike", "Lisbon in spring")));
		// The rows are built once and reused for the second click after the reposter's screen has
		// been opened.
		List<View> rows = views(me.mfeedAdapter, me.lv_profile.getRefreshableView());
		// The same community-name view opens the reposter's profile on this row and the community
		// on the "Lisbon in spring" row.
		rowWith(rows, R.id.caption_textview, "Weekend hike").findViewById(R.id.tv_community_name).performClick();
		ProfileDetailActivity reposter = open(ProfileDetailActivity.class);
		waitFor("profile", () -> reposter.profile != null);
		assertEquals("galrirex.com:4", reposter.profile.getString("id"));
		rowWith(rows, R.id.caption_textview, "Lisbon in spring").findViewById(R.id.tv_community_name).performClick();
		// The community's action-bar title is its name in upper case.
		assertEquals("TRAVELNOTES", open(ProfileDetailActivity.class).getSupportActionBar().getTitle());
	}

	@Test
	public void unvalidatedAccountCannotAddFriends() {
		ProfileDetailActivity me = ownProfile("carol", "carolpass");
		me.lay_tab_friend.performClick();
		SearchActivity search = open(SearchActivity.class);
		// Index 0 of the SearchActivity fragment list is the friends fragment.
		FriendsFragment friends = (FriendsFragment) search.list.get(0);
		waitFor("friends", () -> count(friends.listView) >= 1);
		rowWith(views(friends.listView), R.id.tv_title, "alice").findViewById(R.id.tv_title).performClick();
		ProfileDetailActivity alice = open(ProfileDetailActivity.class);
		waitFor("profile", () -> alice.profile != null);
		alice.addGroupButton.performClick();
		assertEquals(alice.getString(R.string.email_not_validated), alert());
		alice.addFavoriteGroupButton.performClick();
		assertEquals(alice.getString(R.string.email_not_validated), alert());

		EditText find = (EditText) friends.getView().findViewById(R.id.search_input);
		find.setText("nobody");
		find.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The search runs through the editor's search action, as the keyboard's search key would;
		// a name with no match shows the no-result label.
		waitFor("nothing found", () -> friends.getView().findViewById(R.id.lbl_noresult).isShown());
		find.setText("alice");
		find.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// A matching search must leave exactly one row and hide the no-result label from the
		// earlier search.
		waitFor("found", () -> count(friends.listView) == 1 && friends.getView().findViewById(R.id.lbl_noresult).getVisibility() != View.VISIBLE);
		View found = views(friends.listView).get(0);
		assertEquals(search.getString(R.string.click_to_follow), ((TextView) found.findViewById(R.id.tv_comment)).getText().toString());
		// The quick-message button on the found row is refused with the same message as the
		// profile buttons.
		found.findViewById(R.id.bt_quick_message).performClick();
		assertEquals(search.getString(R.string.email_not_validated), alert());
	}

	@Test
	public void loggedOutMessageButtonLogsInThenWrites() {
		MainActivity main = main();
		// posters is compared as a string, so the logged-out feed must show exactly these three
		// posters in this order.
		waitFor("rated entries", () -> posters(main).equals("[alice, bob, carol]"));
		// The feed view is a pull-to-refresh wrapper; its rows live in the inner ListView.
		ListView feed = ((com.handmark.pulltorefresh.library.PullToRefreshListView) main.findViewById(R.id.lv_feeds)).getRefreshableView();
		rowWith(views(feed), R.id.username_textview, "bob").findViewById(R.id.avatar_imageview).performClick();
		ProfileDetailActivity bob = open(ProfileDetailActivity.class);
		waitFor("journal", () -> bob.mfeedAdapter != null && bob.mfeedAdapter.getCount() >= 1);
		// Pressed while logged out, the message button leads to a login, which the login helper
		// completes on the profile activity.
		bob.messageButton.performClick();
		login(bob, "alice", "alicepass");
		// the profile is loaded now, and the message the button asked for is opened to bob
		Intent[] send = {null};
		waitFor("message screen", () -> {
			// Each poll drains the started-activity queue, skipping other starts, and keeps the
			// last SendMessageActivity intent found.
			for (Intent i; (i = shadowOf(bob).getNextStartedActivity()) != null;)
				if (SendMessageActivity.class.getName().equals(i.getComponent().getClassName())) send[0] = i;
			return send[0] != null;
		});
		// The message data travels as a JSON string extra whose from field holds bob, the profile
		// the button was pressed on.
		assertEquals("bob", new com.galrirex.client.xml2json.JSONObject(send[0].getStringExtra("data")).getString("from"));
		assertNotNull(withText(bob.mViewPager, "BOB BAKER"));
	}

	/**
	 * Returns the resource id the image view's drawable was created from, which lets tests tell
	 * the active and inactive icons apart.
	 */
	static int image(android.widget.ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}
}
