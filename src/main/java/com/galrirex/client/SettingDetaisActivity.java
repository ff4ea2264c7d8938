/*
 * Shows one settings page in a WebView, chosen by the "type_details" extra. Types 0 to 3 load
 * bundled HTML assets, with Russian versions when the device language is "ru". Type 4 loads a
 * remote support page with JavaScript and a progress overlay. The action bar title is then set to
 * match the type, and the menu offers adding a post, or logging in first.
 */
package com.galrirex.client;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.galrirex.client.sharedpreference.LJSharedPreference;
import com.galrirex.client.xml2json.JSONObject;

import java.util.Locale;

public class SettingDetaisActivity extends BaseActivity {

	private WebView wv_content;
	private RelativeLayout progressBar;
	/**
	 * Valid values are 0 to 4. Other values load no page and leave the title as "back".
	 */
	private int type = 0; // content to show

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_details);
		// When the extra is missing, the about page (0) is shown.
		type = getIntent().getIntExtra("type_details", 0); // default value is
															// about
		getSupportActionBar().setTitle(getResources().getString(R.string.back));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		settupView();
		// Only the language code is checked, so every "ru" locale, whatever its country, gets the
		// Russian pages.
		if (Locale.getDefault().getLanguage().equals("ru")) {
			loadContent(type, true);
		} else
			loadContent(type, false);
		changeTitle(type);
	}

	private void settupView() {
		wv_content = (WebView) findViewById(R.id.wv_content);
		// Zoom controls are enabled once here, for both local and remote pages.
		wv_content.getSettings().setBuiltInZoomControls(true);
		
		progressBar = (RelativeLayout) findViewById(R.id.progressBar);
	}

	private void loadContent(int type, boolean isRussian) {
		if (isRussian) {
			switch (type) {
			// Local assets load immediately, so the progress overlay is hidden straight away
			// rather than waiting for a page-finished callback.
			case 0:
				wv_content.loadUrl("file:///android_asset/setting/about-ru.htm");
				progressBar.setVisibility(View.GONE);
				break;
			case 1:
				wv_content.loadUrl("file:///android_asset/setting/terms-ru.htm");
				progressBar.setVisibility(View.GONE);
				break;
			case 2:
				wv_content.loadUrl("file:///android_asset/setting/dcma-ru.htm");
				progressBar.setVisibility(View.GONE);
				break;
			case 3:
				wv_content.loadUrl("file:///android_asset/setting/privacy-ru.htm");
				progressBar.setVisibility(View.GONE);
				break;
			// Only this case depends on the network. The overlay stays visible until
			// loadWebContent's callback hides it.
			case 4:
				String urlSupport = "https://helpdesk.example/support/submit";
				loadWebContent(urlSupport);
				break;

			// An unknown type leaves the WebView empty and the overlay in its layout default
			// state.
			default:
				break;
			}
		} else {
			switch (type) {
			case 0:
				wv_content.loadUrl("file:///android_asset/setting/about.htm");
				progressBar.setVisibility(View.GONE);
				break;
			case 1:
				wv_content.loadUrl("file:///android_asset/setting/terms.htm");
				progressBar.setVisibility(View.GONE);
				break;
			case 2:
				wv_content
						.loadUrl("file:///android_asset/setting/settingdcma.htm");
				progressBar.setVisibility(View.GONE);
				break;
			case 3:
				wv_content
						.loadUrl("file:///android_asset/setting/privacy.htm");
				progressBar.setVisibility(View.GONE);
				break;
			case 4:
				String urlSupport = "https://helpdesk.example/support/submit";
				loadWebContent(urlSupport);
				break;
			default:
				break;
			}
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void loadWebContent(String urlSupport) {
		// The overlay is shown before loading and hidden in onPageFinished.
		progressBar.setVisibility(View.VISIBLE);
		// JavaScript is enabled only on this remote path. The asset pages load with the WebView's
		// default settings.
		wv_content.getSettings().setJavaScriptEnabled(true);
		wv_content.loadUrl(urlSupport);
		wv_content.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Replaces the temporary "back" title set in onCreate with a title for each type.
	 */
	private void changeTitle(int type) {
		switch (type) {
		case 0:
			getSupportActionBar().setTitle(
					getResources().getString(R.string.txt_about));
			break;
		case 1:
			getSupportActionBar().setTitle(
					getResources().getString(R.string.txt_terms));
			break;
		case 2:
			getSupportActionBar().setTitle(
					getResources().getString(R.string.txt_dmca));
			break;
		case 3:
			getSupportActionBar().setTitle(
					getResources().getString(R.string.txt_privacy));
			break;
		case 4:
			getSupportActionBar().setTitle(
					getResources().getString(R.string.txt_support));
			break;

		default:
			break;
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The add menu appears only for logged-in users, so the add action is reachable only when
        // already logged in.
        if (LJSharedPreference.isLogin(getApplicationContext())) {
            getMenuInflater().inflate(R.menu.add_comment_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
				break;
			// The login branch here mirrors SettingActivity, tagging the intent with this class's
			// simple name.
			case R.id.action_add: {
                if (LJSharedPreference.isLogin(getApplicationContext())) {
                    AddPostActivity.showAddPost(SettingDetaisActivity.this);
                } else {
                    Intent intentLogin = new Intent(getApplicationContext(), LoginActivity.class);
                    JSONObject data = new JSONObject();
                    data.put("from", SettingDetaisActivity.class.getSimpleName());

                    intentLogin.putExtra("data", data.toString());
                    startActivity(intentLogin);
                }
				break;
			}
        }
        return true;
    }
}
