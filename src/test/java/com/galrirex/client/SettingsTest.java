/*
 * Robolectric test of the settings screen, opened from the logged-out main screen. Picking the
 * cyrillic segment makes main reload its feed, and picking it again is reported as no change. Each
 * info page loads its bundled HTML file, the support row starts a mail, and logging in from
 * settings shows the profile block.
 */
package com.galrirex.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.NewUiSteps.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.galrirex.client.sharedpreference.LJSharedPreference;
import com.galrirex.client.widget.CustomConntryDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import testsupport.NewUi;

public class SettingsTest extends NewUi {

	@Test
	public void countryPagesSupportAndLogin() {
		MainActivity main = main();
		waitFor("top journals", () -> feed(main).stream().anyMatch(r -> r.contains("Morning in Oxford")));
		main.findViewById(R.id.lay_setting).performClick();
		Intent toSettings = started(SettingActivity.class);
		// Settings is built by hand from the captured intent, so its result code can be handed
		// back to main below.
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, toSettings).setup().get();
		assertEquals(settings.getString(R.string.txt_none_cylliric), text(settings, R.id.tv_type));
		settings.findViewById(R.id.v_type).performClick();
		((CustomConntryDialog) ShadowDialog.getLatestDialog()).bt_cylliric.performClick();
		settings.finish();
		// The result is passed to main by hand; with it, main reloads its feed for the new
		// segment.
		shadowOf(main).receiveResult(toSettings, shadowOf(settings).getResultCode(), null);
		waitFor("top journals of the cyrillic segment", () -> feed(main).stream().anyMatch(r -> r.contains("Привет из Москвы")));

		main.findViewById(R.id.lay_setting).performClick();
		settings = open(SettingActivity.class);
		assertEquals(settings.getString(R.string.txt_cylliric), text(settings, R.id.tv_type));
		settings.findViewById(R.id.v_type).performClick();
		((CustomConntryDialog) ShadowDialog.getLatestDialog()).bt_cylliric.performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode()); // the same choice again
		// Each pair holds a row id and the title string of the page it opens; files holds the
		// matching asset file at the same index.
		int[][] pages = {{R.id.v_about, R.string.txt_about}, {R.id.v_temrs, R.string.txt_terms},
				{R.id.v_dmca, R.string.txt_dmca}, {R.id.v_privacy, R.string.txt_privacy}};
		String[] files = {"about.htm", "terms.htm", "settingdcma.htm", "privacy.htm"};
		for (int i = 0; i < pages.length; i++) {
			settings.findViewById(pages[i][0]).performClick();
			SettingDetaisActivity page = open(SettingDetaisActivity.class);
			assertEquals(page.getString(pages[i][1]), page.getSupportActionBar().getTitle());
			assertEquals("file:///android_asset/setting/" + files[i],
					shadowOf((WebView) page.findViewById(R.id.wv_content)).getLastLoadedUrl());
		}
		settings.findViewById(R.id.v_support).performClick();
		// The support row starts a chooser, and the mail intent is the one wrapped in its
		// EXTRA_INTENT.
		Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		settings.findViewById(R.id.bt_login).performClick();
		login(settings, "alice", "alicepass");
		assertEquals(View.VISIBLE, settings.findViewById(R.id.lay_profleinfor).getVisibility());
		// After login, the name is shown in upper case.
		assertEquals("ALICE ARCHER", text(settings, R.id.tv_name));
	}
}
