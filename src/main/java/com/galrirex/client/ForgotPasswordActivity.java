/*
 * Shows the password recovery page inside a WebView with JavaScript and built-in zoom enabled,
 * keeping a progress overlay visible until the page reports it has finished loading. onCreate sets
 * the action bar (the second setTitle replaces the first), then settupView and loadContent run in
 * that order. The home button closes the screen.
 */
package com.galrirex.client;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

public class ForgotPasswordActivity extends BaseActivity {
	private WebView wv_content;
	private RelativeLayout progressBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_pasword);
		getSupportActionBar().setTitle(getResources().getString(R.string.back));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(
				getResources().getString(R.string.txt_forgot_pass_title));
		// settupView must run before loadContent, because loadWebContent uses wv_content and
		// progressBar, which it assigns.
		settupView();
		loadContent();

	}

	private void settupView() {
		wv_content = (WebView) findViewById(R.id.wv_content);
		WebSettings webSettings = wv_content.getSettings();
	    webSettings.setBuiltInZoomControls(true);
		progressBar = (RelativeLayout) findViewById(R.id.progressBar);
	}

	private void loadContent() {
		String Url = "https://journal-server.example:81/lostinfo.bml";
		loadWebContent(Url);
	}
	@SuppressLint("SetJavaScriptEnabled")
	private void loadWebContent(String url) {
		progressBar.setVisibility(View.VISIBLE);
		WebSettings webSettings = wv_content.getSettings();
		// enable JavaScript
		webSettings.setJavaScriptEnabled(true);
		wv_content.loadUrl(url);
		// onPageFinished hides the overlay that loadWebContent showed; until then it stays
		// visible.
		wv_content.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}
}
