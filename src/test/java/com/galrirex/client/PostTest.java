/*
 * Tests writing posts from the main screen, with sub-screens for tags, settings and custom
 * audience. A sub-screen returns through done(): tap Done, check it finishes, and hand its result
 * to the opener with back. publish() taps the action bar's right item and waits for the screen to
 * finish or for an alert, then waits for the feed row. option() picks from the latest dialog's
 * list by position: 0 edits, 1 deletes. Subjects end with System.nanoTime, so rows left on the
 * shared server by earlier runs are not matched.
 */
package com.galrirex.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.galrirex.client.sharedpreference.LJSharedPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import testsupport.NewUi;

/** Write a post with tags, a custom audience and settings, then edit it; delete own entries. */
@Config(qualifiers = "h1200dp")
public class PostTest extends NewUi {

	@Test
	public void writeAndEditPostWithSettingsAudienceAndTags() {
		MainActivity main = loggedIn("alice", "alicepass");
		String subject = "Picnic " + System.nanoTime();
		AddPostActivity post = newPost(main, subject);
		post.findViewById(R.id.tv_post_tag_button).performClick();
		SelectTagsActivity tags = open(post, SelectTagsActivity.class);
		ListView tagList = (ListView) tags.findViewById(R.id.lv_group);
		// The tags come from alice's journal on the server, so the list fills after setup.
		waitFor("alice's tags", () -> withText(tagList, "travel") != null && withText(tagList, "food") != null);
		((View) withText(tagList, "travel").getParent()).performClick();
		((View) withText(tagList, "food").getParent()).performClick();
		done(post, tags);
		// The tags come back sorted: travel was tapped first, yet the text reads "food, travel".
		assertEquals("food, travel", ((TextView) post.findViewById(R.id.tv_post_tags)).getText().toString());

		post.findViewById(R.id.tv_post_setting).performClick();
		PostSettingActivity setting = open(post, PostSettingActivity.class);
		setting.findViewById(R.id.v_custom).performClick();
		PostCustomActivity custom = open(setting, PostCustomActivity.class);
		ListView groups = (ListView) custom.findViewById(R.id.lv_group);
		assertNotNull(withText(groups, "Favorites"));
		((View) withText(groups, "Family").getParent()).performClick();
		done(setting, custom);
		// After a group is picked on the custom screen, the audience reads as custom.
		assertEquals(setting.getString(R.string.custom), ((TextView) setting.findViewById(R.id.tv_post_to)).getText().toString());
		// One tap turns comments off; the edit screen later reads it back as unchecked.
		setting.findViewById(R.id.switch_comment).performClick();
		done(post, setting);
		publish(main, post, subject);

		// the edit screen gets back what the server keeps
		row(main.findViewById(R.id.lv_feeds), subject).findViewById(R.id.options_button_iv).performClick();
		// Entry 0 of the options dialog opens the post in the edit screen.
		option(0);
		AddPostActivity edit = open(main, AddPostActivity.class);
		assertEquals(subject, ((TextView) edit.findViewById(R.id.ed_title)).getText().toString());
		assertEquals("food, travel", ((TextView) edit.findViewById(R.id.tv_post_tags)).getText().toString());
		edit.findViewById(R.id.tv_post_setting).performClick();
		setting = open(edit, PostSettingActivity.class);
		assertEquals(setting.getString(R.string.custom), ((TextView) setting.findViewById(R.id.tv_post_to)).getText().toString());
		assertFalse(((Switch) setting.findViewById(R.id.switch_comment)).isChecked());
		String edited = "Picnic moved " + System.nanoTime();
		type(edit, R.id.ed_title, edited);
		// Rows join their fields with '|', so "<subject>|Sandwiches" matches the new subject
		// followed by the body's first word.
		publish(main, edit, edited + "|Sandwiches");
		// The old subject is gone: the edit replaced the entry rather than adding one.
		assertFalse(feed(main).stream().anyMatch(r -> r.contains(subject)));
		// leaves the shared server's feeds as they were (deleting: the next test)
		row(main.findViewById(R.id.lv_feeds), edited).findViewById(R.id.options_button_iv).performClick();
		// Entry 1 deletes the post, so the shared feed returns to how it was.
		option(1);
		waitFor("removed", () -> feed(main).stream().noneMatch(r -> r.contains(edited)));
	}

	@Test
	public void deleteOwnEntriesFromFeedAndEntry() {
		MainActivity main = loggedIn("alice", "alicepass");
		String one = "Delete me " + System.nanoTime(), two = "Delete me too " + System.nanoTime();
		publish(main, newPost(main, one), one);
		publish(main, newPost(main, two), two);

		row(main.findViewById(R.id.lv_feeds), one).findViewById(R.id.options_button_iv).performClick();
		option(1);
		waitFor("removed from the feed", () -> feed(main).stream().noneMatch(r -> r.contains(one)));

		// Tapping the caption, not the options button, opens the entry's own screen.
		row(main.findViewById(R.id.lv_feeds), two).findViewById(R.id.caption_textview).performClick();
		FeedDetailActivity detail = open(main, FeedDetailActivity.class);
		shadowOf(detail).clickMenuItem(R.id.action_setting_detail);
		option(1);
		// Deleting from the entry's menu closes that screen.
		waitFor("entry deleted", detail::isFinishing);
		// The detail screen's result goes back to main, which drops the row without a reload.
		back(main, detail);
		assertTrue(feed(main).stream().noneMatch(r -> r.contains(two)));

		// A fresh main screen loads the feed from the server, so both deletions must be kept there
		// too.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("friends feed again", () -> feed(again).size() > 2);
		assertTrue(feed(again).stream().noneMatch(r -> r.contains(one) || r.contains(two)));
	}

	/** Unchecking a post's tag keeps its other tags that contain that text whole. */
	@Test
	public void uncheckedTagLeavesLongerTagsWhole() {
		login("alice", "alicepass");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SelectTagsActivity.class)
				.putExtra("tags", "food, seafood").putExtra("journal", "alice");
		SelectTagsActivity tags = Robolectric.buildActivity(SelectTagsActivity.class, i).setup().get();
		ListView tagList = (ListView) tags.findViewById(R.id.lv_group);
		waitFor("alice's tags", () -> withText(tagList, "food") != null);
		((View) withText(tagList, "food").getParent()).performClick();
		// Unchecking food must remove only that tag. A text replace of "food" would cut "seafood"
		// down to "sea".
		shadowOf(tags).clickMenuItem(R.id.action_done);
		assertEquals("seafood", shadowOf(tags).getResultIntent().getStringExtra("objectTags"));
	}

	/** A post with no text is refused; leaving keeps it as the draft, which the next new post restores. */
	@Test
	public void emptyPostRefusedAndKeptAsDraft() {
		MainActivity main = loggedIn("alice", "alicepass");
		String subject = "Draft " + System.nanoTime();
		shadowOf(main).clickMenuItem(R.id.action_add);
		AddPostActivity post = open(main, AddPostActivity.class);
		type(post, R.id.ed_title, subject);
		// lay_right in the custom action bar is the Add/Done button.
		post.getSupportActionBar().getCustomView().findViewById(R.id.lay_right).performClick();
		assertEquals(post.getString(R.string.please_input_your_message), alert());
		assertFalse(post.isFinishing());
		// lay_left leaves the screen; leaving keeps the subject as the draft.
		post.getSupportActionBar().getCustomView().findViewById(R.id.lay_left).performClick();
		assertTrue(post.isFinishing());

		shadowOf(main).clickMenuItem(R.id.action_add);
		AddPostActivity again = open(main, AddPostActivity.class);
		assertEquals(again.getString(R.string.do_you_want_to_restore_draft), alert());
		// Confirming the prompt fills the new post with the saved subject.
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_ok_dialog).performClick();
		assertEquals(subject, ((TextView) again.findViewById(R.id.ed_title)).getText().toString());
	}

	/** Editing a post whose struck word also stands earlier strikes the same word again, not the first one. */
	@Test
	public void editKeepsStrikethroughOnItsWord() {
		// User info is set directly instead of logging in, enough for the edit screen to open.
		LJSharedPreference.setUserInfo(RuntimeEnvironment.getApplication(), "{\"userid\":1,\"username\":\"alice\"}");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), AddPostActivity.class)
				.putExtra("data", "{\"subjectTitle\":\"Tea\",\"bodyFeed\":\"tea and <strike>tea</strike>\"}");
		AddPostActivity edit = Robolectric.buildActivity(AddPostActivity.class, i).setup().get();
		// The body's EditText is the first child of the first child of mControlView.
		Spanned text = ((EditText) ((ViewGroup) edit.mControlView.getChildAt(0)).getChildAt(0)).getText();
		StrikethroughSpan[] struck = text.getSpans(0, text.length(), StrikethroughSpan.class);
		assertEquals(1, struck.length);
		assertEquals("tea and tea", text.toString());
		// "tea and " is 8 characters, so the struck second "tea" spans 8 to 11, not 0 to 3.
		assertEquals(8, text.getSpanStart(struck[0]));
		assertEquals(11, text.getSpanEnd(struck[0]));
	}

	/** Opens a new post from the main screen's menu, with a subject and a line of text. */
	static AddPostActivity newPost(MainActivity main, String subject) {
		shadowOf(main).clickMenuItem(R.id.action_add);
		AddPostActivity post = open(main, AddPostActivity.class);
		type(post, R.id.ed_title, subject);
		((EditText) ((ViewGroup) post.mControlView.getChildAt(0)).getChildAt(0)).setText("Sandwiches and tea by the river.");
		return post;
	}

	/** Taps Add/Done, hands the result to the main screen and waits for its feed to show shown. */
	static void publish(MainActivity main, AddPostActivity post, String shown) {
		post.getSupportActionBar().getCustomView().findViewById(R.id.lay_right).performClick();
		// Waiting for either outcome keeps a refusal from running until timeout; the next line
		// then fails with the alert's text.
		waitFor("published", () -> post.isFinishing() || alert() != null);
		assertNull(alert());
		// Hands the post screen's result to main, which updates its feed.
		back(main, post);
		waitFor(shown + " in the feed", () -> feed(main).stream().anyMatch(r -> r.contains(shown)));
	}

	/** Picks an entry of the showing option list (0 edit, 1 delete). */
	static void option(int index) {
		((ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0))
				.performItemClick(null, index, index);
	}

	/** Taps Done in the menu of screen and hands its result back to from. */
	static void done(Activity from, Activity screen) {
		shadowOf(screen).clickMenuItem(R.id.action_done);
		// A screen still open after Done means its result was not returned.
		assertTrue(screen.isFinishing());
		back(from, screen);
	}
}
