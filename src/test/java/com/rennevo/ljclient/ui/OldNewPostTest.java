package com.rennevo.ljclient.ui;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.galrirex.client.R;
import com.rennevo.ljclient.LJServer;
import com.rennevo.ljclient.objects.LJJournalEntry;
import com.rennevo.ljclient.objects.LJPoll;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import testsupport.OldUi;

/** Write a post in the new post tab and publish it to the own journal and a community. */
public class OldNewPostTest extends OldUi {

	@Test
	public void postWithFormattingImagePollTagsAndPropertiesIsPublished() throws Exception {
		MainActivity main = login("alice", "alicepass", "http://example.org/shared");
		String subject = "Published " + System.nanoTime();
		type(main, R.id.edit_text_subject, subject);
		LJPostView post = main.findViewById(R.id.body_layout);
		EditText text = post.getSelectedEditText();
		text.append(" Under the cut");
		text.setSelection(text.length() - 13, text.length()); // an lj-cut around the selection
		insert(main, 1);
		((EditText) dialog().findViewById(R.id.EditTextField)).setText("More");
		press(BUTTON_POSITIVE);
		insert(main, 0); // a friend from the list, at the cursor (under the cut)
		shadowOf((ListView) dialog().findViewById(R.id.list_users)).performItemClick(0);
		text = (EditText) post.getChildAt(post.getChildCount() - 1);
		text.requestFocus();
		text.append("Hello bold");
		text.setSelection(6, 10);
		main.findViewById(R.id.button_format_text_bold).performClick();
		text.setSelection(10);

		// a free account gets the upgrade notice instead of the gallery; test code makes it paid
		main.findViewById(R.id.button_insert_image).performClick();
		assertNull(shadow(main).peekNextStartedActivity());
		press(BUTTON_POSITIVE);
		makePaid(main.getHelper());
		main.findViewById(R.id.button_insert_image).performClick();
		shadow(main).receiveResult(shadow(main).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(picture("pic.png")));
		waitFor("picture", () -> post.getChildAt(post.getChildCount() - 2) instanceof ImageView);
		insert(main, 2);
		EditPollActivity poll = open(main, EditPollActivity.class);
		type(poll, R.id.text_question, "Tea or coffee?");
		ViewGroup answers = poll.findViewById(R.id.answers_panel);
		((EditText) ((ViewGroup) answers.getChildAt(0)).getChildAt(0)).setText("Tea");
		((EditText) ((ViewGroup) answers.getChildAt(1)).getChildAt(0)).setText("Coffee");
		poll.findViewById(124).performClick(); // save
		result(poll);

		main.findViewById(R.id.edit_text_tags).performClick();
		SelectTagsActivity tags = open(main, SelectTagsActivity.class);
		ListView tagList = tags.findViewById(R.id.list_tags);
		tagList.getAdapter().getView(0, null, tagList).findViewById(R.id.checkbox).performClick(); // "cake"
		tags.findViewById(R.id.button_save).performClick();
		result(tags);

		// properties: the community too, and "just me"
		shadow(main).clickMenuItem(R.id.itemProps);
		PreferencesCurrentPost props = open(main, PreferencesCurrentPost.class);
		props.onPreferenceClick(props.findPreference("nobuffer.journals"));
		MultiSelectActivity journals = open(props, MultiSelectActivity.class);
		ListView list = journals.findViewById(android.R.id.list);
		assertEquals("catsclub", ((Map<?, ?>) list.getAdapter().getItem(0)).get("line"));
		list.getAdapter().getView(0, null, list).findViewById(android.R.id.checkbox).performClick();
		back(journals);
		props.onPreferenceChange(props.findPreference("nobuffer.privacy"), "2");
		back(props);

		// the draft is kept while the screen is away
		controller(MainActivity.class).pause().resume();
		assertEquals(subject, main.getHelper().getEventDraft().getSubject());

		shadow(main).clickMenuItem(R.id.itemSend);
		waitFor("location question", () -> button(BUTTON_NEGATIVE) != null);
		press(BUTTON_NEGATIVE);
		waitFor("privacy question", () -> main.getString(R.string.editevent_view_privacychange).equals(message()));
		press(BUTTON_POSITIVE); // public in the community
		waitFor("posted", () -> main.getString(R.string.editevent_view_eventposted).equals(message()));

		LJJournalEntry own = LJServer.getEvents(0).get(0), community = LJServer.getEvents(0, "catsclub").get(0);
		assertEquals(subject + " private", own.getSubject() + " " + own.getVisibility());
		assertEquals(subject + " public", community.getSubject() + " " + community.getVisibility());
		for (String s : new String[] {"http://example.org/shared", "<b>bold</b>", "<lj-cut text=\"More\">",
				"<lj user=\"bob\"", "<img src=\"http://pics.galrirex.com/", "Tea or coffee?"})
			assertTrue(s, own.getEventText().contains(s));
		assertTrue(own.getProperties().getTagList().contains("cake"));
	}

	@Test
	public void textPollEditorHasOneSaveButtonAndSurvivesTurningWithABlankField() {
		LJPoll p = new LJPoll();
		p.setQuestion("Your city?");
		p.setPollType(3); // a text answer
		p.setTextSize(20);
		p.setTextMaxLength(40);
		Intent i = new Intent();
		p.saveToIntent(i);
		ActivityController<EditPollActivity> c = Robolectric.buildActivity(EditPollActivity.class, i).setup();
		ViewGroup answers = c.get().findViewById(R.id.answers_panel);
		assertEquals(2, answers.getChildCount()); // the size fields and one save button
		((EditText) c.get().findViewById(R.id.text_size)).setText("");
		c.recreate(); // the screen is turned
		answers = c.get().findViewById(R.id.answers_panel);
		assertEquals(2, answers.getChildCount());
	}

	/** A poll of a loaded post keeps its name and text-field settings when edited and written back. */
	@Test
	public void loadedPollKeepsItsNameAndSettingsThroughTheEditor() {
		MainActivity main = login("alice", "alicepass", "Poll");
		LJPostView post = main.findViewById(R.id.body_layout);
		post.setContentsFromHtml("<p><lj-poll name=\"Town\" whovote=\"all\" whoview=\"all\">"
				+ "<lj-pq type=\"text\" size=\"20\" maxlength=\"40\">Your city?</lj-pq></lj-poll></p>");
		for (int k = 0; k < post.getChildCount(); k++)
			if (((ViewItemInfo) post.getChildAt(k).getTag()).type == 4) post.getChildAt(k).performLongClick();
		shadowOf(((AlertDialog) dialog()).getListView()).performItemClick(1); // edit
		EditPollActivity poll = open(main, EditPollActivity.class);
		poll.findViewById(124).performClick(); // save
		result(poll);
		String html = post.getContentsHtml(null);
		assertTrue(html, html.contains("name=\"Town\"") && html.contains("size=\"20\" maxlength=\"40\""));
	}

	/** Polls read from HTML: scale settings and the name survive saved state, odd keywords fall back. */
	@Test
	public void pollFromHtmlRoundTrips() {
		Bundle b = new Bundle();
		new LJPoll("<lj-poll name=\"Far\"><lj-pq type=\"scale\" from=\"1\" to=\"5\" by=\"2\">How far?</lj-pq></lj-poll>")
				.saveToBundle(b, 0); // the post view keeps its polls so
		String html = new LJPoll(b, 0).getHtml();
		assertTrue(html, html.contains("name=\"Far\"") && html.contains("from=\"1\" to=\"5\" by=\"2\""));
		html = new LJPoll("<lj-poll whovote=\"members\" whoview=\"trusted\"><lj-pq>Tea?<lj-pi>Yes</lj-pi></lj-pq></lj-poll>")
				.getHtml();
		assertTrue(html, html.contains("whovote=\"all\" whoview=\"all\">\n<lj-pq type=\"radio\">"));
		LJPoll text = new LJPoll("<lj-poll><lj-pq type=\"text\">Your city?</lj-pq></lj-poll>");
		text.setPollType(0); // turned into a choice poll
		text.addAnswer("Paris");
		assertTrue(text.getHtml().contains("<lj-pi>Paris</lj-pi>"));
	}

	/** A tag typed in part, then ticked in the list it filters, takes the place of the typed part. */
	@Test
	public void tickedTagReplacesTheTypedPart() {
		MainActivity main = login("alice", "alicepass", "Tags");
		main.findViewById(R.id.edit_text_tags).performClick();
		SelectTagsActivity tags = open(main, SelectTagsActivity.class);
		EditText text = tags.findViewById(R.id.text_tags);
		String before = text.getText().toString();
		text.append("ca");
		text.setSelection(text.length());
		ListView tagList = tags.findViewById(R.id.list_tags);
		waitFor("filtered list", () -> tagList.getAdapter().getCount() == 1);
		tagList.getAdapter().getView(0, null, tagList).findViewById(R.id.checkbox).performClick(); // "cake"
		assertEquals(before + "cake, ", text.getText().toString());
	}

	/** Opens the toolbar's insert menu and picks an item: 0 user, 1 lj-cut, 2 poll, 3 link. */
	private static void insert(MainActivity main, int item) {
		main.findViewById(R.id.button_insert).performClick();
		shadowOf(((AlertDialog) dialog()).getListView()).performItemClick(item);
	}
}
