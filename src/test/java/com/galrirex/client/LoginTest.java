/*
 * Tests the login screen, opened as another screen would open it: a "data" JSON extra names the
 * caller and its request. The first test follows forgot password to its web page, then logs in. It
 * checks that the extra comes back unchanged with RESULT_OK, what is stored, and that the already
 * open main screen's drawer shows the user. The second checks the alerts for an empty name, an
 * empty password and a wrong password, and that nothing is stored.
 */
package com.galrirex.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.galrirex.client.oauth.OAuth;
import com.galrirex.client.sharedpreference.LJSharedPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testsupport.NewUi;

/** Log in, and forgot password. */
public class LoginTest extends NewUi {

	static LoginActivity loginScreen() {
		// The request number 3 has no meaning here; it only needs to come back unchanged in the
		// result.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
				.putExtra("data", "{\"from\":\"FeedDetailActivity\",\"request\":3}");
		return Robolectric.buildActivity(LoginActivity.class, i).setup().get();
	}

	@Test
	public void logInStoresTheUserAndTellsTheScreens() {
		MainActivity main = main();
		LoginActivity login = loginScreen();
		login.findViewById(R.id.tv_forgot_password).performClick();
		Intent forgot = shadowOf(login).getNextStartedActivity();
		ForgotPasswordActivity page = Robolectric.buildActivity(ForgotPasswordActivity.class, forgot).setup().get();
		// The page is the server's lostinfo.bml, on the same host and port 81 as the test server.
		assertEquals("https://journal-server.example:81/lostinfo.bml",
				shadowOf((WebView) page.findViewById(R.id.wv_content)).getLastLoadedUrl());

		login(login, "bob", "bobpass");
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// The caller's extra is returned byte for byte, so the caller can resume request 3.
		assertEquals("{\"from\":\"FeedDetailActivity\",\"request\":3}", shadowOf(login).getResultIntent().getStringExtra("data"));
		assertTrue(LJSharedPreference.isLogin(login));
		assertTrue(LJSharedPreference.getUserInfo(login).contains("\"fullname\":\"Bob Baker\""));
		assertTrue(LJSharedPreference.getFavoriteGroup(login).contains("\"id\":3"));
		// The OAuth token is kept in a static field and must carry a non-empty secret.
		assertTrue(OAuth.ACCESS_OAUTH_TOKEN.getString("oauth_token_secret").length() > 0);
		// the screens alive were told: the main screen's drawer shows the user and the groups
		waitFor("drawer of bob", () -> withText(drawer(main), "BOB BAKER") != null
				&& withText(drawer(main), "Friend groups") != null);
	}

	@Test
	public void emptyFieldOrWrongPasswordStaysOnTheForm() {
		LoginActivity login = loginScreen();
		// The name is checked first: with an empty name, a filled password still gets the name
		// alert.
		login(login, "", "bobpass");
		assertEquals("Please enter a user name.", alert());
		login(login, "bob", "");
		assertEquals("Enter your password", alert());
		login(login, "bob", "wrong");
		assertEquals("Invalid username or password", alert());
		// A wrong password also leaves a network-problem toast besides the alert.
		assertEquals(login.getString(R.string.network_problem), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertFalse(LJSharedPreference.isLogin(login));
		// A refused login must not leave a token behind from this or an earlier attempt.
		assertNull(OAuth.ACCESS_OAUTH_TOKEN);
	}
}
