/*
 * Tests the notification screen's two tabs and messaging. tab() finds a tab's list through its
 * fragment's title. The first test sends a message, checks the unread marker, opens the
 * conversation, replies, and feeds the reply's result back through pause and resume so the
 * conversation reloads. The second sends 61 messages from bob straight over XML-RPC before dave
 * logs in. It then scrolls the messages tab to load pages of 30 (30, 60, 61), checks that a pull
 * starts again from the first page, and checks the send form's refusals.
 */
package com.galrirex.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.NewUiSteps.*;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.galrirex.client.fragment.BaseFragment;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.xmlrpc.android.XMLRPCClient;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import testsupport.NewUi;

public class MessagesTest extends NewUi {

	/**
	 * Fragments without a view yet are skipped. Any fragment not a BaseFragment fails the cast
	 * with ClassCastException.
	 */
	static ListView tab(NotificationActivity a, int title) {
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (a.getString(title).equals(((BaseFragment) f).getTitle()) && f.getView() != null)
				return ((PullToRefreshListView) f.getView().findViewById(R.id.listView)).getRefreshableView();
		// Reached when no shown fragment has the title, so the test fails with "no tab" instead of
		// a null list.
		throw new AssertionError("no tab");
	}

	@Test
	public void notificationsConversationAndReply() {
		MainActivity main = loggedIn("alice", "alicepass");
		shadowOf(main).clickMenuItem(R.id.action_notification);
		NotificationActivity inbox = open(NotificationActivity.class);
		ListView notes = tab(inbox, R.string.notifications), messages = tab(inbox, R.string.messages_tab);
		// The server holds at least three notifications and messages for alice before this test
		// runs.
		waitFor("inbox", () -> count(notes) >= 3 && count(messages) >= 3);
		assertTrue(texts(views(notes), R.id.tv_title).containsAll(Arrays.asList("BOB", "CAROL", "DAVE")));
		shadowOf(inbox).clickMenuItem(R.id.action_send);
		SendMessageActivity send = open(SendMessageActivity.class);
		type(send, R.id.ed_to, "carol");
		type(send, R.id.ed_title, "Where are the photos?");
		type(send, R.id.ed_message, "Still waiting for them.");
		shadowOf(send).clickMenuItem(R.id.action_send);
		waitFor("sent", send::isFinishing);
		((PullToRefreshListView) messages.getParent()).setRefreshing();
		// The refresh is started on the PullToRefreshListView that wraps the tab's list, then the
		// sent text must appear.
		waitFor("new message", () -> texts(views(messages), R.id.tv_comment).contains("Still waiting for them."));
		List<View> rows = views(messages);
		View unread = rowWith(rows, R.id.tv_comment, "Can you send me the photos from Oxford?");
		// An unread message's row shows its counter view; after reading it becomes GONE (checked
		// at the end).
		assertEquals(View.VISIBLE, unread.findViewById(R.id.tv_number).getVisibility());
		rowWith(rows, R.id.tv_comment, "Still waiting for them.").performClick();
		// The controller is kept so the conversation can later be paused and resumed around the
		// reply's result.
		ActivityController<MessageActivity> c = Robolectric.buildActivity(MessageActivity.class, started(MessageActivity.class)).setup();
		MessageActivity talk = c.get();
		ListView chat = (ListView) talk.findViewById(R.id.lv_chat);
		// Two messages: carol's question and alice's message just sent.
		waitFor("conversation", () -> count(chat) == 2);
		assertEquals("CAROL", talk.getSupportActionBar().getTitle());
		// carol's message on the left, alice's on the right
		assertTrue(String.join("|", texts(views(chat), R.id.tv_left)).contains("Can you send me the photos from Oxford?"));
		assertTrue(String.join("|", texts(views(chat), R.id.tv_right)).contains("Still waiting for them."));
		shadowOf(talk).clickMenuItem(R.id.action_reply);
		SendMessageActivity reply = open(SendMessageActivity.class);
		assertEquals("carol", text(reply, R.id.ed_to));
		// The reply subject is prefixed with "Re:" with no space.
		assertEquals("Re:Where are the photos?", text(reply, R.id.ed_title));
		type(reply, R.id.ed_message, "Found them.");
		shadowOf(reply).clickMenuItem(R.id.action_send);
		waitFor("replied", reply::isFinishing);
		c.pause();
		// On Android a result is delivered before onResume. Pausing first, then resuming, follows
		// that order, and the resume reloads the list to three messages.
		shadowOf(talk).receiveResult(reply.getIntent(), shadowOf(reply).getResultCode(), null);
		c.resume();
		waitFor("conversation reloaded", () -> count(chat) == 3);
		((PullToRefreshListView) messages.getParent()).setRefreshing();
		waitFor("read", () -> rowWith(views(messages), R.id.tv_comment, "Can you send me the photos from Oxford?")
				.findViewById(R.id.tv_number).getVisibility() == View.GONE);
	}

	@Test
	public void inboxPagesAndRefusedMessages() throws Exception {
		// Goes around the app and sends over XML-RPC directly, one call per message, from bob to
		// dave.
		XMLRPCClient bob = new XMLRPCClient("https://api.example:81/interface/xmlrpc");
		// 61 is two full pages of 30 plus one.
		for (int i = 1; i <= 61; i++) { // another user writes more than two pages
			HashMap<String, Object> p = new HashMap<>();
			p.put("username", "bob");
			p.put("password", "bobpass");
			p.put("to", new Object[] {"dave"});
			p.put("subject", "Note " + i);
			p.put("body", "Note number " + i);
			bob.call("LJ.XMLRPC.sendmessage", p);
		}
		MainActivity main = loggedIn("dave", "davepass");
		shadowOf(main).clickMenuItem(R.id.action_notification);
		NotificationActivity inbox = open(NotificationActivity.class);
		ListView messages = tab(inbox, R.string.messages_tab);
		waitFor("first page", () -> count(messages) == 30);
		// Three scrolls: 60, then 61, then still 61. The last shows that scrolling past the end
		// loads nothing more.
		for (int n : new int[] {60, 61, 61}) {
			messages.setSelection(count(messages));
			// Gives the list time to react to the new selection before the count is checked.
			idleFor(500);
			waitFor(n + " messages", () -> count(messages) == n);
		}
		// 61 distinct bodies mean no page was loaded twice.
		assertEquals(61, new HashSet<>(texts(views(messages), R.id.tv_comment)).size());
		// pulled to refresh, the pages are counted from the first again
		((PullToRefreshListView) messages.getParent()).setRefreshing();
		waitFor("first page again", () -> count(messages) == 30);
		messages.setSelection(count(messages));
		idleFor(500);
		waitFor("second page again", () -> count(messages) == 60);

		shadowOf(inbox).clickMenuItem(R.id.action_send);
		SendMessageActivity send = open(SendMessageActivity.class);
		shadowOf(send).clickMenuItem(R.id.action_send);
		assertEquals(send.getString(R.string.please_enter_username), alert());
		type(send, R.id.ed_to, "nosuchuser");
		// With a name but no message, the message alert comes first; the name is not checked on
		// the device.
		shadowOf(send).clickMenuItem(R.id.action_send);
		assertEquals(send.getString(R.string.please_input_your_message), alert());
		type(send, R.id.ed_message, "Hello?");
		shadowOf(send).clickMenuItem(R.id.action_send);
		waitFor("refusal", () -> alert() != null && alert().contains("nosuchuser"));
		// The refusal is the invalid-username text with the name appended directly, with no
		// separator.
		assertEquals(send.getString(R.string.invalid_username) + "nosuchuser", alert());
		assertFalse(send.isFinishing());
	}
}
