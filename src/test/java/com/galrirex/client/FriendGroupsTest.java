package com.galrirex.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.galrirex.client.sharedpreference.LJSharedPreference;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import testsupport.NewUi;
import testsupport.Screens;

/** Friend groups in the drawer, on the server when logged in, on the device when not. */
@Config(qualifiers = "h1400dp")
public class FriendGroupsTest extends NewUi {

	/** The drawer row (group or group child) showing text. */
	static View row(MainActivity main, String text) {
		View root = drawer(main);
		waitFor(text, () -> withText(root, text) != null);
		return Screens.row(root, text);
	}

	/** Types name into the row's group editor (opened by tapping) and confirms it. */
	static void name(View row, String name) {
		((EditText) row.findViewById(R.id.ed_group)).setText(name);
		row.findViewById(R.id.bt_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the "Create new group" editor and creates the group. */
	static void create(MainActivity main, String group) {
		View header = row(main, "Create new group");
		tap(header, "Create new group");
		name(header, group);
	}

	static void expandLast(MainActivity main) {
		ExpandableListView lv = (ExpandableListView) main.findViewById(R.id.lv_group);
		lv.expandGroup(lv.getExpandableListAdapter().getGroupCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void delete(MainActivity main, String group) {
		row(main, group).findViewById(R.id.img_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_ok_dialog).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void friendGroupsLoggedOutAreKeptLocally() {
		MainActivity first = main();
		create(first, "Hikers");
		create(first, "Hikers");
		assertEquals("A group with this name already exists.", alert());
		MainActivity main = main(); // the next start
		expandLast(main);
		tap(row(main, "Hikers"), "Hikers"); // a local group has no feed: nothing opens
		row(main, "Hikers").findViewById(R.id.img_icon).performClick();
		name(row(main, "Hikers"), "Walkers");
		assertTrue(LJSharedPreference.getTempGroup(main).contains("Walkers"));
		delete(main, "Walkers");
		assertNull(withText(drawer(main), "Walkers"));
		assertFalse(LJSharedPreference.getTempGroup(main).contains("Walkers"));
	}

	@Test
	public void friendGroupsOnTheServer() {
		MainActivity main = main();
		tap(drawer(main), "Log in");
		login(main, "dave", "davepass");
		create(main, "Photo club");
		tap(drawer(main), "Friend groups");
		row(main, "Photo club").findViewById(R.id.img_icon).performClick();
		name(row(main, "Photo club"), "Photographers");
		waitFor("rename", () -> withText(drawer(main), "Photographers") != null);
		// a second read: each start fetches the user and the groups from the server
		MainActivity next = main();
		waitFor("groups from the server", () -> LJSharedPreference.getUserInfo(next).contains("Photographers"));
		tap(drawer(next), "Friend groups");
		delete(next, "Photographers");
		waitFor("deleted", () -> withText(drawer(next), "Photographers") == null);
		MainActivity third = main();
		waitFor("groups from the server", () -> !LJSharedPreference.getUserInfo(third).contains("Photographers"));

		// an account that is not validated may not change its groups
		tap(drawer(third), "Log out");
		tap(drawer(third), "Log in");
		login(third, "carol", "carolpass");
		create(third, "Knitting");
		waitFor("refusal", () -> alert() != null);
		assertEquals(third.getString(R.string.user_is_valid), alert());
		assertFalse(LJSharedPreference.getArrayGroup(third).contains("Knitting"));
	}
}
