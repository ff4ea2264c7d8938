package com.galrirex.client;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays "mediaUrl" in a VideoView. A "mediaId" opens the player page in a WebView: Vimeo's when
 * "type" is "vimeo", else YouTube's, which is also used for a YouTube embed string in "mediaUrl".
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
		if (mediaUrl != null && mediaUrl.contains("embed/")) {
			// the id is cut from the embed string the same way FeedsAdapter cuts it
			int s = mediaUrl.indexOf("embed/") + 6;
			mediaId = mediaUrl.substring(s, mediaUrl.indexOf("?", s));
			mediaUrl = null;
		}
		if (mediaUrl != null) {
			VideoView videoView = (VideoView) findViewById(R.id.video_view);
			videoView.setVisibility(View.VISIBLE);
			videoView.setMediaController(new MediaController(this));
			videoView.setVideoURI(Uri.parse(mediaUrl));
			videoView.start();
		} else {
			WebView webView = (WebView) findViewById(R.id.wv_video);
			webView.setVisibility(View.VISIBLE);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebChromeClient(new WebChromeClient());
			if ("vimeo".equals(getIntent().getStringExtra("type"))) {
				webView.loadUrl("http://player.vimeo.com/video/" + mediaId);
			} else {
				webView.loadUrl("http://www.youtube.com/embed/" + mediaId);
			}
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
