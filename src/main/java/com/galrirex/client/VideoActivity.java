package com.galrirex.client;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Opens the player page of "mediaId" in a WebView: Vimeo's when "type" is "vimeo", else YouTube's,
 * whose id may also come as the YouTube embed string in "mediaUrl".
 */
public class VideoActivity extends BaseActivity {

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		String mediaUrl = getIntent().getStringExtra("mediaUrl");
		String mediaId = getIntent().getStringExtra("mediaId");
		if (mediaUrl != null) {
			// the id is cut from the embed string the same way FeedsAdapter cuts it
			int s = mediaUrl.indexOf("embed/") + 6;
			mediaId = mediaUrl.substring(s, mediaUrl.indexOf("?", s));
		}
		WebView webView = (WebView) findViewById(R.id.wv_video);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient());
		if ("vimeo".equals(getIntent().getStringExtra("type"))) {
			webView.loadUrl("http://player.vimeo.com/video/" + mediaId);
		} else {
			webView.loadUrl("http://www.youtube.com/embed/" + mediaId);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}
}
