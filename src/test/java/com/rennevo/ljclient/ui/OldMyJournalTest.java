/*
 * Robolectric test that first posts two entries straight to the server. It then checks that
 * refreshing the own-journal tab lists both entries. Finally it edits one of them through the post
 * view and the new post tab and checks the result on the server and in the list.
 */
package com.rennevo.ljclient.ui;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ImageView;

import com.galrirex.client.R;
import com.rennevo.ljclient.LJServer;
import com.rennevo.ljclient.objects.LJJournalEntry;

import org.junit.Test;

import testsupport.OldUi;

/** The own journal tab lists the entries; one of them is edited. */
public class OldMyJournalTest extends OldUi {

	@Test
	public void myJournalListsEntriesAndEditsOne() {
		// entries written elsewhere, one with a picture on an https address
		String subject = "Mine " + System.nanoTime(), other = "Mine other " + System.nanoTime();
		// Both entries are written before the login, so the page can only show them after the
		// refresh below.
		postAs("alice", "alicepass", "alice", other, "Another one.");
		// postAs returns the new entry's item id, which is used both to open the entry and to find
		// it on the server later.
		int itemId = postAs("alice", "alicepass", "alice", subject,
				"Written on the web. <img src=\"https://l-userpic.galrirex.com/102/1\" />");
		MainActivity main = login("alice", "alicepass", null);
		// Page index 2 is the own-journal tab.
		WebView web = page(main, 2);
		shadow(main).clickMenuItem(R.id.itemRefreshJournal);
		String shown = entries(web);
		assertTrue(shown.contains(subject) && shown.contains(other));

		// open the entry, then "edit": it comes back to the new post tab with its text and picture
		((EventsListTab.JavaScriptInterface) shadowOf(web).getJavascriptInterface("Android")).showPost(itemId);
		PostViewActivity view = open(main, PostViewActivity.class);
		shadow(view).clickMenuItem(R.id.itemEdit);
		// Edit returns to the same main screen instance rather than starting a new one.
		assertEquals(main, open(view, MainActivity.class));
		waitFor("entry in the editor", () -> main.getTabHost().getCurrentTab() == 1);
		LJPostView post = main.findViewById(R.id.body_layout);
		// Child 1 is the image placeholder. Clicking it loads the picture, and the wait below
		// holds until an ImageView has taken its place.
		post.getChildAt(1).performClick(); // "tap to show the image"
		waitFor("picture", () -> post.getChildAt(1) instanceof ImageView);
		type(main, R.id.edit_text_subject, subject + " edited");
		post.getSelectedEditText().append(" Edited in the app.");
		shadow(main).clickMenuItem(R.id.itemSend);
		waitFor("posted", () -> main.getString(R.string.editevent_view_eventposted).equals(message()));
		press(BUTTON_POSITIVE);

		// The returned events are searched for the item id, and get fails the test if the edited
		// entry is missing.
		LJJournalEntry edited = LJServer.getEvents(0).stream().filter(x -> x.getItemId() == itemId).findFirst().get();
		assertEquals(subject + " edited", edited.getSubject());
		assertTrue(edited.getEventText().contains("https://l-userpic.galrirex.com/102/1"));
		assertTrue(edited.getEventText().contains("Edited in the app."));
		main.getTabHost().setCurrentTab(2);
		// Old loads are cleared, so entries reads only what the second refresh puts on the page.
		loads(web).clear();
		shadow(main).clickMenuItem(R.id.itemRefreshJournal);
		assertTrue(entries(web).contains(subject + " edited"));
	}
}
