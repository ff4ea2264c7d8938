/*
 * Robolectric tests of the older UI against a test server shared by all tests. The friends tests
 * log in and open the friend list from the menu. They compare the names on its friends and
 * communities tabs with the list the server returns through the app's own client, then add names
 * through the add dialog. The preference tests open each settings section by its row in the
 * settings list, read summaries and click preferences by key. The image test first uploads two
 * pictures, so the photo host has albums and used space to report.
 */
package com.rennevo.ljclient.ui;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.galrirex.client.R;
import com.rennevo.ljclient.LJServer;
import com.rennevo.ljclient.Preferences;
import com.rennevo.ljclient.objects.LJFriend;
import com.rennevo.ljclient.objects.LJUser;
import com.rennevo.ljclient.scrapbook.ScrapbookQuota;
import com.rennevo.ljclient.scrapbook.ScrapbookServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import testsupport.OldUi;

/** The friends list and adding a friend; the preferences and the about dialog. */
public class OldFriendsAndPreferencesTest extends OldUi {
	/** The names the friends list shows on its tab (0 friends, 1 communities). */
	private static List<String> names(FriendListActivity a, int tab) {
		TabHost th = a.findViewById(android.R.id.tabhost);
		// Switching tabs first makes the tab's content the current view, where the ListView is
		// then found.
		th.setCurrentTab(tab);
		ListView l = find(th.getCurrentView(), ListView.class);
		List<String> n = new ArrayList<>();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			// Each row is built straight from the adapter with no recycled view, so rows off
			// screen are read too; rows without a label are skipped.
			TextView t = l.getAdapter().getView(i, null, l).findViewById(R.id.text_label);
			if (t != null) n.add(t.getText().toString());
		}
		return n;
	}

	private static List<String> all(FriendListActivity a) {
		List<String> n = names(a, 0);
		n.addAll(names(a, 1));
		return n;
	}

	/** The friends the server holds, read again through the app's client. */
	private static TreeSet<String> onServer() {
		TreeSet<String> n = new TreeSet<>();
		// The TreeSet sorts and drops duplicates, so comparing it with the listed names ignores
		// their order.
		for (LJFriend x : LJServer.getFriendsList().getFriends()) n.add(x.getUserName());
		return n;
	}

	private static void addFriend(FriendListActivity a, String name) {
		// The option-menu item with id 2 opens the dialog that asks for the name, and the positive
		// button sends it.
		shadow(a).clickMenuItem(2);
		find(dialog().getWindow().getDecorView(), EditText.class).setText(name);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	private static FriendListActivity friends(String user, String password) {
		MainActivity main = login(user, password, null);
		shadow(main).clickMenuItem(R.id.itemFriends);
		FriendListActivity f = open(main, FriendListActivity.class);
		// The list counts as loaded once no dialog is shown and the friends tab has a name.
		waitFor("friends", () -> dialog() == null && !names(f, 0).isEmpty());
		return f;
	}

	@Test
	public void friendsListAndAddFriend() {
		FriendListActivity f = friends("alice", "alicepass");
		assertTrue(names(f, 0).size() > 1 && names(f, 1).size() > 1);
		// Friends and communities together must equal what the server holds.
		assertEquals(onServer(), new TreeSet<>(all(f)));
		// Someone alice has not friended yet (the server is shared by all tests).
		String add = Stream.of("ljmobile_ru", "dave", "kotiki").filter(n -> !all(f).contains(n)).findFirst().get();
		addFriend(f, add);
		waitFor("added", () -> all(f).contains(add));
		assertEquals(f.getString(R.string.friend_added), ShadowToast.getTextOfLatestToast());
		assertEquals(onServer(), new TreeSet<>(all(f)));
	}

	/** Names already listed are not sent; a name the server does not know is reported as not found. */
	@Test
	public void addFriendRules() {
		FriendListActivity f = friends("alice", "alicepass");
		// A name already on the list is not sent, so no dialog is left open afterwards.
		addFriend(f, names(f, 0).get(0));
		assertNull(dialog());
		addFriend(f, "nosuchuser");
		// An unknown name ends in an alert whose title is the not-found message.
		waitFor("not found", () -> dialog() instanceof AlertDialog && f.getString(R.string.friend_not_found)
				.equals(String.valueOf(Shadows.shadowOf((AlertDialog) dialog()).getTitle())));
		assertFalse(all(f).contains("nosuchuser"));
	}

	/** Clicks the preference with that key, as a tap on its row does. */
	private static void click(PreferenceActivity a, String key) {
		waitFor("preferences", () -> a.getListView().getAdapter() != null);
		// Positions are taken from the screen's root adapter and clicked at the same position in
		// the list view, which relies on both listing rows in the same order.
		ListAdapter ad = a.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < ad.getCount(); i++)
			if (ad.getItem(i) instanceof Preference && key.equals(((Preference) ad.getItem(i)).getKey())) {
				a.getListView().performItemClick(null, i, 0);
				return;
			}
		// Reaching the end means no row had that key.
		throw new AssertionError("no preference " + key);
	}

	private static String summary(PreferenceActivity a, String key) {
		// String.valueOf turns a null summary into "null" instead of throwing.
		return String.valueOf(a.findPreference(key).getSummary());
	}

	/** Opens the settings section in that row of the settings list. */
	private static <T extends Activity> T section(PreferencesActivity p, int row, Class<T> cls) {
		// Rows of the settings list, as these tests use them: 0 defaults, 1 images, 2 location, 3
		// application, 4 account.
		p.getListView().performItemClick(null, row, 0);
		return open(p, cls);
	}

	/** Uploads a picture of that colour to an album through the app's photo-host client. */
	private static void upload(MainActivity main, String album, int color) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), album + ".png");
		// An 80 by 60 picture filled with one colour gives each upload a non-empty file, and the
		// two colours differ.
		Bitmap b = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		try (FileOutputStream o = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		LJUser u = main.getHelper().getUser();
		// The upload uses the logged-in user's login name and password hash; a null answer fails
		// the test.
		assertNotNull(ScrapbookServer.uploadImage(main, album, f.getPath(), u.getLoginName(), u.getPasswordHash()));
	}

	/** Images: the photo host's quota and albums; an album picked there is used for uploads. */
	@Test
	public void imagePreferencesQuotaAndAlbums() throws Exception {
		MainActivity main = login("alice", "alicepass", null);
		// nanoTime keeps the album names unique on the shared server.
		String catsAlbum = "Cats " + System.nanoTime(), tripsAlbum = "Trips " + System.nanoTime();
		upload(main, catsAlbum, 0xff3366cc);
		upload(main, tripsAlbum, 0xffcc6633);
		PreferencesActivity prefs = settings(main);
		PreferencesImageActivity img = section(prefs, 1, PreferencesImageActivity.class);
		waitFor("quota", () -> dialog() == null);
		LJUser u = main.getHelper().getUser();
		ScrapbookQuota q = ScrapbookServer.getQuota(u.getLoginName(), u.getPasswordHash());
		assertTrue(q.getUsedSpace() > 0);
		// The summary is the byte count in megabytes, rounded to two decimals. For example,
		// 1,572,864 bytes is 1.5, times 100 gives 150, and rounding then dividing by 100 gives
		// 1.5, shown as "1.5 Mb".
		assertEquals(Math.round(q.getRemainingSpace() / 1024. / 1024. * 100) / 100. + " Mb",
				summary(img, "ljclient.image.album.freespace"));
		assertEquals(Math.round(q.getUsedSpace() / 1024. / 1024. * 100) / 100. + " Mb",
				summary(img, "ljclient.image.album.usedspace"));
		click(img, "ljclient.image.album");
		waitFor("albums", () -> dialog() != null && dialog().findViewById(R.id.listalbum) != null);
		ListView albums = dialog().findViewById(R.id.listalbum);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < albums.getCount(); i++) names.add(albums.getItemAtPosition(i).toString());
		assertTrue(names.containsAll(Arrays.asList(catsAlbum, tripsAlbum)));
		// The album row is clicked with the view its adapter builds at the album's index; the
		// positive button then stores the choice.
		albums.performItemClick(albums.getAdapter().getView(names.indexOf(tripsAlbum), null, albums), names.indexOf(tripsAlbum), 0);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(tripsAlbum, summary(img, "ljclient.image.album"));
		assertEquals(tripsAlbum, Preferences.getAlbum());
		back(img);
		// With a stored password that no longer matches, the quota is unknown.
		u.setPasswordHash("0");
		main.getHelper().upadateUser(u);
		img = section(prefs, 1, PreferencesImageActivity.class);
		waitFor("quota", () -> dialog() == null);
		assertEquals(img.getString(R.string.preferences_notdefined), summary(img, "ljclient.image.album.freespace"));
		assertEquals(img.getString(R.string.preferences_scrapbookfailed), ShadowToast.getTextOfLatestToast());
	}

	/** Post properties, the about dialog, and the settings screens: account, defaults, location, application. */
	@Test
	public void preferencesScreensAndAbout() {
		MainActivity main = login("alice", "alicepass", null);
		shadow(main).clickMenuItem(R.id.itemProps);
		PreferencesCurrentPost post = open(main, PreferencesCurrentPost.class);
		assertEquals("alice", summary(post, "nobuffer.journals"));
		assertEquals(main.getString(R.string.preferences_access_public), summary(post, "nobuffer.privacy"));
		back(post);
		more(main, 1);
		TextView about = dialog().findViewById(R.id.text);
		assertTrue(about.getText().toString().contains(main.getString(R.string.app_version)));
		press(DialogInterface.BUTTON_POSITIVE);
		PreferencesActivity prefs = settings(main);
		// The settings list has five sections.
		assertEquals(5, prefs.getListView().getCount());

		PreferencesAccountActivity account = section(prefs, 4, PreferencesAccountActivity.class);
		assertEquals("Basic", summary(account, "ljclient.account.level"));
		assertEquals("alice", summary(account, "ljclient.account.name"));
		back(account);
		PreferencesDefaultsActivity defaults = section(prefs, 0, PreferencesDefaultsActivity.class);
		assertEquals("alice", summary(defaults, "ljclient.defaults.journal"));
		assertEquals(main.getString(R.string.preferences_access_public), summary(defaults, "ljclient.defaults.access"));
		back(defaults);
		PreferencesLocationActivity location = section(prefs, 2, PreferencesLocationActivity.class);
		// Setting the counter first shows that toggling autodetection resets it to 0.
		Preferences.setLocationDialogCounter(3);
		CheckBoxPreference auto = (CheckBoxPreference) location.findPreference("ljclient.defaults.autodetectlocation");
		boolean was = auto.isChecked();
		click(location, "ljclient.defaults.autodetectlocation");
		assertEquals(!was, auto.isChecked());
		assertEquals(0, Preferences.getLocationDialogCounter());
		back(location);

		// Application: language, cache, traffic; clearing the cache empties the stored lists.
		PreferencesApplicationActivity app = section(prefs, 3, PreferencesApplicationActivity.class);
		assertEquals(main.getString(R.string.language_english), summary(app, "ljclient.application.language"));
		// Sizes are shown as a number followed by one of three units.
		assertTrue(summary(app, "ljclient.application.cache").matches("[0-9.]+ (bytes|Kb|Mb)"));
		assertTrue(summary(app, "ljclient.application.traffic.down").matches("[0-9.]+ (bytes|Kb|Mb)"));
		// The local friends table holds rows before clearing, so the empty check at the end is
		// meaningful.
		assertFalse(main.getHelper().getTableData(LJFriend.class).isEmpty());
		click(app, "ljclient.application.clear");
		press(DialogInterface.BUTTON_POSITIVE);
		// Confirming the clear finishes the application section.
		waitFor("cache cleared", app::isFinishing);
		// Passing its result back makes the settings list finish too, and that result in turn
		// returns to main.
		result(app);
		assertTrue(prefs.isFinishing());
		result(prefs);
		assertTrue(main.getHelper().getTableData(LJFriend.class).isEmpty());
	}
}
