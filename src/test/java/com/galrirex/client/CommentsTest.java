package com.galrirex.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.galrirex.client.sharedpreference.LJSharedPreference;
import com.galrirex.client.xml2json.JSONArray;
import com.galrirex.client.xml2json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import testsupport.NewUi;

/** The comments of an entry; add one with a camera photo, reply, edit. */
@Config(qualifiers = "h1200dp")
public class CommentsTest extends NewUi {

	@Test
	public void readAddReplyEditComments() throws Exception {
		MainActivity main = loggedIn("bob", "bobpass");
		waitFor("drawer", () -> withText(main.findViewById(R.id.lv_group), "Top communities") != null);
		withText(main.findViewById(R.id.lv_group), "Top communities").performClick();
		waitFor("communities feed", () -> withText(main.findViewById(R.id.lv_feeds), "Meet Whiskers") != null);
		row(main.findViewById(R.id.lv_feeds), "Meet Whiskers").findViewById(R.id.comments_button).performClick();
		CommentActivity c = open(main, CommentActivity.class);
		WebView web = (WebView) c.findViewById(R.id.wv_comments);
		// Robolectric's WebView never finishes a page by itself
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		JSONArray list = comments(web, "So cute.");
		assertTrue(find(list, "What a face!").getBoolean("isCommentOptionsButton"));
		JSONObject carol = find(list, "So cute.");
		assertFalse(carol.getBoolean("isCommentOptionsButton"));

		String text = "Nice cat " + System.nanoTime();
		c.findViewById(R.id.bt_add_comment).performClick();
		AddCommentActivity add = open(c, AddCommentActivity.class);
		write(add, text);
		shadowOf(c.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		add.findViewById(R.id.lay_camera).performClick();
		ShadowActivity.IntentForResult cam = shadowOf(add).getNextStartedActivityForResult();
		Files.write(new File(((Uri) cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(),
				Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="));
		shadowOf(add).receiveResult(cam.intent, Activity.RESULT_OK, null);
		send(c, add);
		JSONObject mine = find(comments(web, text), text);
		// the photo went to the user's album first; the comment shows it from there
		String pic = mine.getString("body").replaceAll(".*(<img [^>]*src=\"http://pics.galrirex.com/pic/[^\"]+\").*", "$1");
		assertTrue(mine.toString(), pic.startsWith("<img") && mine.getBoolean("isCommentOptionsButton"));

		String reply = "Agreed " + System.nanoTime();
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ljreader://commentReply/" + carol.getString("externalId"));
		add = open(c, AddCommentActivity.class);
		assertEquals("So cute.", ((TextView) add.findViewById(R.id.tv_text_reply)).getText().toString());
		write(add, reply);
		send(c, add);
		assertEquals(1, find(comments(web, reply), reply).getInt("level"));

		// a new comment left unsent stays the draft: a reply left unsent does not replace it
		String draft = "Later " + System.nanoTime();
		c.findViewById(R.id.bt_add_comment).performClick();
		add = open(c, AddCommentActivity.class);
		write(add, draft);
		leave(add);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ljreader://commentReply/" + carol.getString("externalId"));
		add = open(c, AddCommentActivity.class);
		write(add, "Unsent reply");
		leave(add);
		assertTrue(LJSharedPreference.getDraftComment(c).contains(draft));

		String edited = "Edited " + System.nanoTime();
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ljreader://commentEdit/" + mine.getString("externalId"));
		add = open(c, AddCommentActivity.class);
		write(add, edited);
		send(c, add);
		list = comments(web, edited);
		assertTrue(find(list, edited).getString("body").contains(pic));
		assertNull(find(list, text));
		assertEquals("EditComment", shadowOf(c).getResultIntent().getAction());
		assertEquals(list.length(), shadowOf(c).getResultIntent().getIntExtra("totalComment", -1));
		// nor does the edit erase it
		assertTrue(LJSharedPreference.getDraftComment(c).contains(draft));
	}

	/** Waits until the page is handed a list (callJsFunction) holding text; returns the list. */
	static JSONArray comments(WebView web, String text) {
		waitFor(text, () -> shadowOf(web).getLastLoadedUrl().matches("javascript:callJsFunction\\(.*" + text + ".*"));
		String u = shadowOf(web).getLastLoadedUrl();
		return new JSONObject(u.substring(u.indexOf('(') + 1, u.length() - 1)).getJSONArray("comments");
	}

	static JSONObject find(JSONArray list, String text) {
		for (int i = 0; i < list.length(); i++)
			if (list.getJSONObject(i).getString("body").contains(text)) return list.getJSONObject(i);
		return null;
	}

	/** Types text as the editor's first block, the cursor at its end. */
	static void write(AddCommentActivity add, String text) {
		EditText first = (EditText) ((ViewGroup) add.mControlView.getChildAt(0)).getChildAt(0);
		first.setText(text);
		first.setSelection(text.length());
	}

	/** Presses back on the comment screen and waits until it closes. */
	static void leave(AddCommentActivity add) {
		add.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(add.isFinishing());
	}

	/** Taps Add/Done, waits until the comment is sent and hands the result to the comments screen. */
	static void send(CommentActivity c, AddCommentActivity add) {
		View done = add.getSupportActionBar().getCustomView().findViewById(R.id.lay_right);
		assertTrue(done.isEnabled());
		done.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		waitFor("comment sent", () -> add.isFinishing() || alert() != null);
		assertNull(alert());
		back(c, add);
	}
}
