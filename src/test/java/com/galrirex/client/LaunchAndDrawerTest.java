/*
 * Checks the launch path and the drawer. launch() builds the splash screen, waits for it to
 * finish, and builds MainActivity from the intent the splash started, so the main screen sees what
 * the splash stored. The first test checks the drawer, the kept clock offset and the rated
 * entries. The second backdates the stored login time and launches again to see the login dropped.
 * The third walks country categories, editorial posts, logging in from the notification item,
 * friend groups, the menu items, the unread badge after a fresh start, and logging out. opened()
 * reports which screen a tap started.
 */
package com.galrirex.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.galrirex.client.oauth.OAuth;
import com.galrirex.client.sharedpreference.LJSharedPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import testsupport.NewUi;

/** The launch and the drawer. */
@Config(qualifiers = "h1400dp")
public class LaunchAndDrawerTest extends NewUi {

	static MainActivity launch() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The splash closes itself when done; until then it has not started the next screen.
		waitFor("splash to finish", splash::isFinishing);
		Intent next = shadowOf(splash).getNextStartedActivity();
		// Only a MainActivity intent is accepted, so a launch that stops elsewhere fails here.
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// The drawer counts as ready once its top journals row shows text.
		waitFor("drawer", () -> withText(main.findViewById(R.id.lv_group), main.getString(R.string.top_journal)) != null);
		return main;
	}

	@Test
	public void launchShowsDrawerAndTopJournals() {
		MainActivity main = launch();
		View drawer = main.findViewById(R.id.navigation_drawer);
		assertNotNull(withText(drawer, "Top communities"));
		assertNotNull(withText(drawer, "Log in"));
		// the clock offset from the time server (off the UI thread) was kept
		assertTrue(main.getSharedPreferences("livejournal", 0).contains("detal_time"));
		assertEquals("Top journals", main.getSupportActionBar().getTitle());
		// one entry of each personal journal, no community's
		waitFor("rated entries", () -> posters(main).equals("[alice, bob, carol]"));
	}

	@Test
	public void loginOlderThan85DaysIsClearedAtLaunch() {
		Context app = org.robolectric.RuntimeEnvironment.getApplication();
		// A login is stored before any screen starts, so the first launch must keep it.
		login("bob", "bobpass");
		launch();
		assertTrue(LJSharedPreference.isLogin(app));
		app.getSharedPreferences("livejournal", 0).edit()
				.putLong("time_login", System.currentTimeMillis() - 86 * 86400000L).commit();
		MainActivity main = launch();
		assertFalse(LJSharedPreference.isLogin(app));
		// Besides the login flag, the stored user info is emptied to "".
		assertEquals("", LJSharedPreference.getUserInfo(app));
		assertNotNull(withText(main.findViewById(R.id.navigation_drawer), "Log in"));
	}

	static String opened(MainActivity main) {
		Intent i = shadowOf(main).getNextStartedActivity();
		// getShortClassName gives the name relative to the package, such as
		// ".NotificationActivity". Null means no screen was started.
		return i == null ? null : i.getComponent().getShortClassName();
	}

	@Test
	public void drawerCategoriesGroupsMenuAndLogInOut() {
		// the country chosen in the settings: the drawer then has categories and editorial posts
		LJSharedPreference.setCountry(org.robolectric.RuntimeEnvironment.getApplication(), "cyr");
		MainActivity main = main();
		tap(drawer(main), "Top journals");
		View drawer = drawer(main);
		assertNotNull(withText(drawer, "Travel"));
		assertNotNull(withText(drawer, "Pets"));
		// With the "cyr" country the drawer lists categories, but not the 18+ one.
		assertNull(withText(drawer, "18+"));
		tap(drawer, "Travel");
		assertEquals("Travel", main.getSupportActionBar().getTitle());
		waitFor("Travel journals", () -> posters(main).equals("[dave]"));
		// the communities' own categories (browse), not the journals' ones (homepage)
		tap(drawer(main), "Top communities");
		assertNotNull(withText(drawer(main), "Pets"));
		// Food is a journals' category that the communities' list lacks, which tells the two lists
		// apart.
		assertNull(withText(drawer(main), "Food"));
		tap(drawer(main), "Editorial posts");
		tap(drawer(main), "Cities");
		assertEquals("Cities", main.getSupportActionBar().getTitle());
		waitFor("Cities posts", () -> feed(main).toString().contains("Привет из Москвы"));

		// logged out, notifications first asks to log in, then opens
		shadowOf(main).clickMenuItem(R.id.action_notification);
		// The notification tap, made while logged out, first asks to log in; once logged in
		// through main, the screen it asked for opens.
		login(main, "alice", "alicepass");
		assertEquals(".NotificationActivity", opened(main));
		// The Favorites group is stored at login, before the drawer shows it.
		assertTrue(LJSharedPreference.getFavoriteGroup(main).contains("Favorites"));
		tap(drawer(main), "Friend groups");
		drawer = drawer(main);
		assertNotNull(withText(drawer, "ALICE ARCHER"));
		assertNotNull(withText(drawer, "Favorites"));
		tap(drawer, "Family");
		assertEquals("Family", main.getSupportActionBar().getTitle());
		waitFor("Family feed", () -> feed(main).toString().contains("Conference recap|"));
		assertFalse(feed(main).toString().contains("Hello world|")); // carol is no family

		shadowOf(main).clickMenuItem(R.id.action_search);
		assertEquals(".SearchActivity", opened(main));
		shadowOf(main).clickMenuItem(R.id.action_add);
		assertEquals(".AddPostActivity", opened(main));
		shadowOf(main).clickMenuItem(R.id.action_profile);
		assertEquals(".ProfileDetailActivity", opened(main));
		tap(drawer(main), "Settings");
		assertEquals(".SettingActivity", opened(main));

		// the next start (a new process) counts the friends' entries since the last sync
		LJSharedPreference.setLastSyncFriendPage(main, System.currentTimeMillis() / 1000 - 2 * 86400);
		// The static token lives on across screens in the same test run. Clearing it makes the
		// next main() start without it, as a new process would. The sync time was set to 2 * 86400
		// = 172,800 s ago.
		OAuth.ACCESS_OAUTH_TOKEN = null;
		MainActivity next = main();
		TextView badge = drawer(next).findViewById(R.id.tv_number);
		waitFor("unread badge", () -> badge.isShown());
		// The badge must hold a plain number; any other text fails parseInt.
		assertTrue(Integer.parseInt(badge.getText().toString()) >= 8);

		tap(drawer(next), "Log out");
		assertFalse(LJSharedPreference.isLogin(next));
		assertNotNull(withText(drawer(next), "Log in"));
		// Logged out, the friend groups row leaves the drawer along with the login.
		assertNull(withText(drawer(next), "Friend groups"));
	}
}
