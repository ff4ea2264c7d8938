/*
 * Robolectric tests that start the login screen from share intents and type logins through
 * helpers. They check what a login stores in the database: the user, account type, journals,
 * friends, groups, userpics and tags. They also check that the image-loading question is asked
 * only until it has been answered. The shared text must end up in the new post tab, whether it is
 * plain or styled. Changing account clears the stored data and preferences. A blank or wrong
 * password keeps the login screen open.
 */
package com.rennevo.ljclient.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.EditText;

import com.galrirex.client.R;
import com.rennevo.ljclient.LJServer;
import com.rennevo.ljclient.Preferences;
import com.rennevo.ljclient.db.DatabaseHelper;
import com.rennevo.ljclient.objects.LJFriend;
import com.rennevo.ljclient.objects.LJFriendGroup;
import com.rennevo.ljclient.objects.LJJournal;
import com.rennevo.ljclient.objects.LJTag;
import com.rennevo.ljclient.objects.LJUserpic;

import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import testsupport.OldUi;

/** Log in from a share into the app, answer the first start's question, then change account. */
public class OldLoginTest extends OldUi {

	/**
	 * Reads every stored row of the given type through getTableData, maps each row to one string,
	 * sorts and joins with commas, so assertions do not depend on table order. For example, groups
	 * stored as Favorites then Family give "Family,Favorites", since 'm' sorts before 'v'.
	 */
	private static <T> String names(DatabaseHelper h, Class<T> type, Function<T, String> name) {
		return h.getTableData(type).stream().map(name).sorted().collect(Collectors.joining(","));
	}

	@Test
	public void loginStoresAccountJoinsSupportAndChangesAccount() {
		// The share intent carries the first link, and setup takes the login screen through
		// create, start and resume before the helper types into it.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, share("http://example.org/a")).setup().get();
		MainActivity main = login(login, "dave", "davepass", true);
		// a first start asks how to load images; Yes (mobile networks too) goes on with the start
		assertTrue(imageQuestion());
		// Yes means loading images on mobile networks too, and it is stored as a download mode of
		// false. The No branch further down stores true.
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(Preferences.getDownloadMode());
		DatabaseHelper h = main.getHelper();
		assertEquals("dave", h.getUser().getLoginName());
		// The server reports the account type as 1, meaning a free account.
		assertEquals(1, h.getUser().getAccountType()); // the server tells a free account
		String journals = names(h, LJJournal.class, LJJournal::getJournalName);
		assertTrue(journals, journals.contains("kotiki") && journals.contains("travelnotes"));
		String friends = names(h, LJFriend.class, LJFriend::getUserName);
		assertTrue(friends, friends.contains("ljmobile") && friends.contains("travelnotes"));
		// The check is a substring match on the joined names, so a userpic named default anywhere
		// in the list passes.
		assertTrue(names(h, LJUserpic.class, LJUserpic::getUserpicName).contains("default"));
		// the shared text waits in the new post tab
		assertEquals(1, main.getTabHost().getCurrentTab());
		LJPostView post = main.findViewById(R.id.body_layout);
		assertTrue(post.getContentsHtml(null).contains("http://example.org/a"));
		// a new start keeps the answer: sharing again goes straight to adding to the draft
		main.finish();
		controller(MainActivity.class).pause().stop().destroy();
		main = open(Robolectric.buildActivity(LoginActivity.class, share("http://example.org/b")).setup().get(),
				MainActivity.class);
		assertFalse(imageQuestion());
		// The image question is not shown here, so this press answers whichever dialog the new
		// start opens in its place.
		press(DialogInterface.BUTTON_POSITIVE);
		post = main.findViewById(R.id.body_layout);
		assertTrue(post.getContentsHtml(null).contains("http://example.org/b"));
		assertFalse(Preferences.getDownloadMode());
		// the server holds the support community as dave's friend
		assertTrue(Stream.of(LJServer.getFriendsList().getFriends()).anyMatch(f -> f.getUserName().equals("ljmobile")));

		// More tab, settings, account, change account
		PreferencesActivity prefs = settings(main);
		// Position 4 in the settings list is the account entry.
		prefs.getListView().performItemClick(null, 4, 4); // account
		PreferencesAccountActivity account = open(prefs, PreferencesAccountActivity.class);
		account.onPreferenceClick(account.findPreference("ljclient.account.change"));
		press(DialogInterface.BUTTON_POSITIVE);
		// The inner account screen's result is delivered first, then the settings screen's result,
		// and only then does the login screen open over the main screen.
		result(account);
		result(prefs);
		LoginActivity again = open(main, LoginActivity.class);
		// The login screen shows a dialog while the cache is cleared, and typing has to wait until
		// that dialog is gone.
		waitFor("cache cleared", () -> dialog() == null);
		h = login(again, "alice", "alicepass", false).getHelper();
		// changing account reset the preferences, so the question comes again
		assertTrue(imageQuestion());
		press(DialogInterface.BUTTON_NEGATIVE);
		// No sets the mode and stores it as true, the opposite of Yes above.
		assertTrue(Preferences.isDownloadModeSet() && Preferences.getDownloadMode());
		assertEquals("alice", h.getUser().getLoginName());
		assertEquals("Family,Favorites", names(h, LJFriendGroup.class, LJFriendGroup::getName));
		friends = names(h, LJFriend.class, LJFriend::getUserName);
		// catsclub is a friend of the new account, and kotiki belonged only to the old one.
		// Together they show that the old account's rows were replaced, not merged.
		assertTrue(friends, friends.contains("catsclub") && !friends.contains("kotiki"));
		assertTrue(names(h, LJTag.class, LJTag::toString).contains("family"));
	}

	/** Text shared with styles (a Spanned, not a String) lands in the new post as well. */
	@Test
	public void styledSharedTextLandsInNewPost() {
		SpannableString text = new SpannableString("Bold news http://example.org/styled");
		// The bold span covers characters 0 to 4, the word Bold. This makes the extra a Spanned
		// rather than a String.
		text.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The extra set here replaces the text that share(null) put in the intent.
		Intent share = share(null).putExtra(Intent.EXTRA_TEXT, text);
		MainActivity main = login(Robolectric.buildActivity(LoginActivity.class, share).setup().get(), "alice", "alicepass", false);
		// The answer may already be stored from an earlier start, so No is pressed only if the
		// question is shown.
		if (imageQuestion()) press(DialogInterface.BUTTON_NEGATIVE);
		LJPostView post = main.findViewById(R.id.body_layout);
		assertTrue(post.getContentsHtml(null).contains("http://example.org/styled"));
	}

	@Test
	public void emptyOrWrongPasswordKeepsLoginScreen() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, share("x")).setup().get();
		type(login, R.id.text_username, "alice");
		// Three spaces count as no password. The toast appears and no dialog opens, so the check
		// happens before any request is sent.
		type(login, R.id.text_password, "   ");
		login.findViewById(R.id.button_login).performClick();
		assertEquals(login.getString(R.string.login_enter_password), ShadowToast.getTextOfLatestToast());
		assertNull(dialog());

		type(login, R.id.text_password, "wrong");
		login.findViewById(R.id.button_login).performClick();
		// The server's reply comes in asynchronously, so the test waits until the error dialog
		// shows its neutral button.
		waitFor("error", () -> button(DialogInterface.BUTTON_NEUTRAL) != null);
		assertTrue(message().endsWith("Invalid password"));
		press(DialogInterface.BUTTON_NEUTRAL);
		// After the error is dismissed, the password field is emptied, no main screen opens and no
		// user is stored.
		assertEquals("", ((EditText) login.findViewById(R.id.text_password)).getText().toString());
		assertNull(open(login, MainActivity.class));
		assertNull(login.getHelper().getUser());
	}
}
