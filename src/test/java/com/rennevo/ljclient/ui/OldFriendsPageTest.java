package com.rennevo.ljclient.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.galrirex.client.R;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.junit.Test;

import testsupport.OldUi;

/** The friends page tab, filtered by friend group and by journal type. */
public class OldFriendsPageTest extends OldUi {

	@Test
	public void friendsPageShowsFriendsEntriesAndFilters() {
		String bobs = "By bob " + System.nanoTime(), cats = "Cats " + System.nanoTime();
		postAs("bob", "bobpass", "bob", bobs, "In bob's own journal.");
		postAs("bob", "bobpass", "catsclub", cats, "In the community.");
		String link = "Link " + System.nanoTime(); // a plain link with a dollar sign in it
		postAs("bob", "bobpass", "bob", link, "Prices at http://example.org/shop?price=$5 today.");
		MainActivity main = login("alice", "alicepass", null);
		WebView web = page(main, 0);
		String all = entries(web);
		assertTrue(all.contains(bobs) && all.contains(cats) && all.contains(link));
		// the page calls back through the "Android" bridge, which must expose its methods to scripts
		for (Method m : shadowOf(web).getJavascriptInterface("Android").getClass().getDeclaredMethods())
			assertTrue(m.getName(), !Modifier.isPublic(m.getModifiers()) || m.isAnnotationPresent(JavascriptInterface.class));

		// only alice's "Family" group, which holds bob
		String family = filter(main, web, R.id.linearLayoutGroups);
		assertTrue(family.contains(bobs));
		assertFalse(family.contains(cats));
		// only communities
		String communities = filter(main, web, R.id.checkBoxCommunities);
		assertTrue(communities.contains(cats));
		assertFalse(communities.contains(bobs));
	}

	/** Opens the filter dialog, ticks only the given box (for the group list: its first group), OK. */
	private static String filter(MainActivity main, WebView web, int box) {
		shadow(main).clickMenuItem(R.id.itemFilter);
		LinearLayout groups = dialog().findViewById(R.id.linearLayoutGroups);
		((CheckBox) dialog().findViewById(R.id.checkBoxAll)).setChecked(true); // clears every other box
		((CheckBox) (box == R.id.linearLayoutGroups ? groups.getChildAt(0) : dialog().findViewById(box))).setChecked(true);
		loads(web).clear();
		press(DialogInterface.BUTTON_POSITIVE);
		return entries(web);
	}
}
