package com.rennevo.ljclient.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.galrirex.client.R;
import com.rennevo.ljclient.LJServer;
import com.rennevo.ljclient.objects.LJJournalEntry;
import com.rennevo.ljclient.objects.LJPostComment;

import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import testsupport.OldUi;

/** Read another journal and one post; read comments and threads, write a comment or reply. */
public class OldJournalAndCommentsTest extends OldUi {
	/**
	 * The screen's page has loaded; waits until the app has put an item with that text in it, pressing
	 * the page's "load more" below each new batch of items until it comes.
	 */
	private static WebView shown(Activity a, String text) {
		WebView w = find(a.getWindow().getDecorView(), WebView.class);
		waitFor("base page", () -> shadowOf(w).getLastLoadedUrl() != null);
		pageFinished(w);
		int[] asked = {0};
		waitFor(text, () -> {
			String h = html(w);
			int batches = h.split("friendAddItems", -1).length - 1;
			if (!h.contains(text) && batches > asked[0]
					&& h.substring(h.lastIndexOf("friendAddItems")).contains("iph_button_load_more")) {
				asked[0] = batches;
				js(w, "friendItemMore", "iph_button_loading_more");
			}
			return h.contains(text);
		});
		return w;
	}

	@Test
	public void readJournalAndPost() {
		MainActivity main = login("alice", "alicepass", "Shared hello");
		TabHost tabs = main.findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(0);
		WebView friends = shown(main, "Conference recap");
		// A post from the friends page, then its journal, then one post of that journal.
		js(friends, "showPost", postId(friends, "Conference recap"));
		PostViewActivity post = open(main, PostViewActivity.class);
		WebView pw = shown(post, "distributed systems");
		js(pw, "openJournal", postId(pw, "Conference recap"));
		JournalViewActivity journal = open(post, JournalViewActivity.class);
		WebView jw = shown(journal, "Weekend hike");
		assertTrue(html(jw).contains("Conference recap"));
		js(jw, "showPost", postId(jw, "Weekend hike"));
		PostViewActivity post2 = open(journal, PostViewActivity.class);
		WebView pw2 = shown(post2, "Twenty kilometres in the Dales");
		assertFalse(html(pw2).contains("Conference recap"));
		// The poster's userpic comes in, and no error takes its place.
		waitFor("userpic", () -> html(pw2).contains("LJ.replaceElement('pic_"));
		assertFalse(html(pw2).contains("LJ.fillImagePlaceholder('pic_"));
	}

	/** Posts an entry as the logged-in user, then opens it in the post view from that user's journal. */
	private static PostViewActivity postAndOpen(MainActivity main, String subject, String text) {
		LJJournalEntry e = new LJJournalEntry();
		e.setSubject(subject);
		e.setEventText(text);
		assertNotNull(LJServer.postEvent(e, null, LJServer.EVENT_POST_MODE_POST));
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(0);
		WebView friends = shown(main, "Lisbon in spring");
		js(friends, "openUserJournal", postId(friends, "Lisbon in spring"));
		JournalViewActivity journal = open(main, JournalViewActivity.class);
		WebView jw = shown(journal, subject);
		js(jw, "showPost", postId(jw, subject));
		return open(journal, PostViewActivity.class);
	}

	/** The comment rows the screen shows, once loaded. */
	private static List<View> rows(CommentsViewActivity a) {
		ListView l = a.findViewById(R.id.listViewComments);
		waitFor("comments", () -> l.getAdapter().getCount() > l.getFooterViewsCount());
		List<View> r = new ArrayList<>();
		for (int i = 0; i < l.getAdapter().getCount() - l.getFooterViewsCount(); i++) r.add(l.getAdapter().getView(i, null, l));
		return r;
	}

	private static String text(View row) {
		return ((TextView) row.findViewById(R.id.textPost)).getText().toString().trim();
	}

	private static View row(List<View> rows, String text) {
		for (View r : rows)
			if (text(r).contains(text)) return r;
		throw new AssertionError("no comment " + text);
	}

	/** Types the comment and sends it (menu "post"); waits until the editor closes on success. */
	private static void send(EditCommentActivity e, String text) {
		((LJPostView) e.findViewById(R.id.body_layout)).getSelectedEditText().append(text);
		shadowOf(e).clickMenuItem(1);
		waitFor("comment sent", e::isFinishing);
		assertEquals(e.getString(R.string.comment_sent), ShadowToast.getTextOfLatestToast());
	}

	/** Replies from the row's reply link. */
	private static void reply(CommentsViewActivity c, View row, String text) {
		row.findViewById(R.id.textReply).performClick();
		send(open(c, EditCommentActivity.class), text);
	}

	@Test
	public void readCommentsAndThreadsAndReply() {
		MainActivity main = login("alice", "alicepass", null);
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(0);
		WebView friends = shown(main, "Meet Whiskers");
		js(friends, "showPost", postId(friends, "Meet Whiskers"));
		PostViewActivity post = open(main, PostViewActivity.class);
		WebView pw = shown(post, "Whiskers is two years old");
		js(pw, "viewComments", 0);
		CommentsViewActivity c = open(post, CommentsViewActivity.class);
		row(rows(c), "So cute.");
		String firstReply = "Reply " + System.nanoTime(), deeperReply = "Deeper " + System.nanoTime();
		reply(c, row(rows(c), "What a face!"), firstReply);
		js(pw, "viewComments", 0);
		c = open(post, CommentsViewActivity.class);
		reply(c, row(rows(c), firstReply), deeperReply);
		// The list shows two levels; the deeper reply is read in its thread.
		js(pw, "viewComments", 0);
		c = open(post, CommentsViewActivity.class);
		List<View> rows = rows(c);
		assertTrue(rows.stream().noneMatch(r -> text(r).contains(deeperReply)));
		View more = row(rows, firstReply).findViewById(R.id.textViewReadAll);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		CommentsViewActivity thread = open(c, CommentsViewActivity.class);
		rows = rows(thread);
		row(rows, "What a face!");
		row(rows, deeperReply);
		assertTrue(rows.stream().noneMatch(r -> text(r).contains("So cute.")));
	}

	/**
	 * A journal entry opened in the post view shows its own time (posted at 12:xx, shown as 12:xx)
	 * and "add comment" there (link and menu) comments on that entry, with the subject typed in the editor.
	 */
	@Test
	public void journalPostShowsNoonAndTakesItsComments() {
		TimeZone tz = TimeZone.getDefault();
		// A zone where the device clock reads 12:xx now, so the entry is posted at noon.
		int utcHour = (int) (System.currentTimeMillis() / 3600000 % 24);
		TimeZone.setDefault(new SimpleTimeZone((12 - utcHour) * 3600000, "noon"));
		try {
			MainActivity main = login("dave", "davepass", null);
			String subject = "Noon " + System.nanoTime();
			PostViewActivity post = postAndOpen(main, subject, "Lunch time.");
			WebView pw = shown(post, "Lunch time.");
			assertTrue(html(pw), html(pw).matches("(?s).*class=\"time\"[^>]*>12:\\d\\d<.*"));
			js(pw, "addComment", 0);
			send(open(post, EditCommentActivity.class), "Enjoy!");
			shadowOf(post).clickMenuItem(R.id.itemAddComment);
			EditCommentActivity e = open(post, EditCommentActivity.class);
			type(e, R.id.edit_text_subject, "Toast");
			send(e, "Cheers!");
			WebView friends = shown(main, "Lisbon in spring");
			js(friends, "openUserJournal", postId(friends, "Lisbon in spring"));
			JournalViewActivity journal = open(main, JournalViewActivity.class);
			WebView jw = shown(journal, subject);
			js(jw, "viewComments", postId(jw, subject));
			CommentsViewActivity cv = open(journal, CommentsViewActivity.class);
			List<View> rows = rows(cv);
			row(rows, "Enjoy!");
			assertEquals("Toast", ((LJPostComment) ((ListView) cv.findViewById(R.id.listViewComments))
					.getItemAtPosition(rows.indexOf(row(rows, "Cheers!")))).getSubject());
		} finally {
			TimeZone.setDefault(tz);
		}
	}

	/** A post whose link holds a dollar sign opens in the post view, handed to the page without stray quotes. */
	@Test
	public void postWithDollarInLinkOpens() {
		MainActivity main = login("dave", "davepass", null);
		PostViewActivity post = postAndOpen(main, "Menu " + System.nanoTime(), "Lunch at http://example.org/menu?price=$5 today.");
		WebView pw = shown(post, "<a href=\"http://example.org/menu?price=$5\">");
		for (String u : loads(pw))
			if (u.startsWith("javascript:LJ.friendAddItems(")) assertTrue(u, u.startsWith("javascript:LJ.friendAddItems('<"));
	}

	/** Pictures in comments are for paid accounts: a free one gets the upgrade notice, a paid one posts it. */
	@Test
	public void commentImageBehindPaidGate() throws Exception {
		MainActivity main = login("alice", "alicepass", null);
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(0);
		WebView friends = shown(main, "Meet Whiskers");
		int id = postId(friends, "Meet Whiskers");
		js(friends, "addComment", id);
		EditCommentActivity c = open(main, EditCommentActivity.class);
		c.findViewById(R.id.button_insert_image).performClick();
		assertNull(shadowOf(c).peekNextStartedActivity());
		press(DialogInterface.BUTTON_POSITIVE);
		back(c);
		// Test code makes the stored account paid.
		makePaid(main.getHelper());
		js(friends, "addComment", id);
		c = open(main, EditCommentActivity.class);
		c.findViewById(R.id.button_insert_image).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(c).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(c).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture("whiskers.png")));
		String text = "Picture " + System.nanoTime();
		send(c, text);
		js(friends, "viewComments", id);
		CommentsViewActivity cv = open(main, CommentsViewActivity.class);
		List<View> rows = rows(cv);
		String body = ((LJPostComment) ((ListView) cv.findViewById(R.id.listViewComments)).getItemAtPosition(
				rows.indexOf(row(rows, text)))).getBody();
		assertTrue(body, body.matches("(?s).*<img[^>]+src=\"http://pics\\.galrirex\\.com/.*"));
	}
}
