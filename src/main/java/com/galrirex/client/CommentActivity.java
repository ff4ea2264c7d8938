/*
 * Shows the comments of one entry in a local HTML template inside a WebView and acts on the links
 * the template produces. GetCommentsTask fetches the comment tree with LJ.XMLRPC.getcomments,
 * addComments flattens it depth first into a list with nesting levels and fills mapComments, and
 * the list is handed to the page. Because the fetch starts right after the page starts loading,
 * isPageLoaded and pendingComments hold back a list that arrives before the page is ready.
 * onLinkTapped looks comments up in mapComments by id to reply, edit or delete them. After any
 * successful change lastAction is set, the list is loaded again and the result intent carries the
 * new total.
 */
package com.galrirex.client;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.galrirex.client.http.VolleyAsyncTask;
import com.galrirex.client.http.VolleyRequest;
import com.galrirex.client.oauth.OAuth;
import com.galrirex.client.sharedpreference.LJSharedPreference;
import com.galrirex.client.utils.Constants;
import com.galrirex.client.utils.Utils;
import com.galrirex.client.utils.XMLBodyRequest;
import com.galrirex.client.utils.XMLBodyResponse;
import com.galrirex.client.view.WebViewWrapper;
import com.galrirex.client.widget.ConfirmDialog;
import com.galrirex.client.xml2json.JSONArray;
import com.galrirex.client.xml2json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The comments of one entry (LJ.XMLRPC.getcomments) in the comments page template. Adding,
 * replying and editing go through AddCommentActivity; after each change the list is loaded again
 * and the result "AddComment", "EditComment" or "DeleteComment" carries "totalComment".
 */
public class CommentActivity extends BaseActivity {

	static final String URL_XMLRPC = "https://api.example:81/interface/xmlrpc";

	/**
	 * journalName2 and journalPic fill the reply line when a top-level comment is edited.
	 */
	String journalName, journalName2, journalPic;
	int postId;
	boolean canComment;
	/**
	 * Stays 0 when not logged in, which hides every comment's edit and delete options.
	 */
	int userId;

	WebViewWrapper webViewWrapper;
	boolean isPageLoaded = false;
	/** The list waiting for the page to finish loading. */
	JSONObject pendingComments;
	/** The comments by dtalkid, each with its "parent" comment when it has one. */
	HashMap<String, JSONObject> mapComments = new HashMap<String, JSONObject>();
	/** The change that made the list load again, for the result. */
	String lastAction;

	public static void showComment(BaseActivity activity, String journalId, String journalName,
			String journalName2, String journalPic, int postId, boolean canComment) {
		Intent intent = new Intent(activity, CommentActivity.class);
		intent.putExtra("journalName", journalName);
		intent.putExtra("journalName2", journalName2);
		intent.putExtra("journalPic", journalPic);
		intent.putExtra("postId", postId);
		intent.putExtra("canComment", canComment);
		activity.startActivityForResult(intent, Constants.CONSTANT_COMMENT);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		getSupportActionBar().setTitle(getString(R.string.comments_title));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		journalName = getIntent().getStringExtra("journalName");
		journalName2 = getIntent().getStringExtra("journalName2");
		journalPic = getIntent().getStringExtra("journalPic");
		postId = getIntent().getIntExtra("postId", 0);
		canComment = getIntent().getBooleanExtra("canComment", false);
		if (LJSharedPreference.isLogin(this)) {
			userId = Integer.parseInt("" + new JSONObject(LJSharedPreference.getUserInfo(this)).get("userid"));
		}

		View addButton = findViewById(R.id.bt_add_comment);
		addButton.setVisibility(canComment ? View.VISIBLE : View.GONE);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddCommentActivity.showAddComment(CommentActivity.this, journalName, journalPic, postId);
			}
		});

		webViewWrapper = new WebViewWrapper((WebView) findViewById(R.id.wv_comments)) {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Set before flushing so later loads go straight to the page.
				isPageLoaded = true;
				if (pendingComments != null) {
					loadData(pendingComments);
					pendingComments = null;
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				onLinkTapped(url);
				// Returning true keeps the WebView on the template; every tapped link is handled
				// by onLinkTapped instead.
				return true;
			}
		};
		webViewWrapper.loadDataWithBaseUrl("file:///android_asset/" + Constants.COMMENTS_PAGE_TEMPLATES_PATH);
		// Started before the page finishes loading; onPostExecute parks the result in
		// pendingComments if it arrives first.
		loadComments();
	}

	private void loadComments() {
		new GetCommentsTask(this, mRequestQueue).execute();
	}

	/**
	 * The template's links: ljreader://commentReply/ID, commentEdit/ID, commentDelete/ID,
	 * profileTapped___NAME___ID___false___PICTURE and imageTapped/URL.
	 */
	private void onLinkTapped(String url) {
		String id = url.substring(url.lastIndexOf('/') + 1);
		JSONObject comment = mapComments.get(id);
		if (url.startsWith("ljreader://commentReply/") && comment != null) {
			if (canComment) {
				AddCommentActivity.showReplyComment(this, journalName, comment.getString("posterName"),
						comment.getString("posterUserpicUrl"), postId, Long.parseLong(id), comment.getString("body"));
			} else {
				showAlertDialog(getString(R.string.not_allowed_to_create_coment));
			}
		} else if (url.startsWith("ljreader://commentEdit/") && comment != null) {
			// the reply line shows the parent comment, or the entry's journal for a top comment
			JSONObject parent = comment.has("parent") ? comment.getJSONObject("parent") : null;
			AddCommentActivity.showEditComment(this, journalName,
					parent != null ? parent.getString("posterName") : journalName2,
					parent != null ? parent.getString("posterUserpicUrl") : journalPic, postId,
					Long.parseLong(id), parent != null ? Long.parseLong(parent.getString("externalId")) : 0,
					parent != null ? parent.getString("body") : null, comment.getString("body"));
		} else if (url.startsWith("ljreader://commentDelete/") && comment != null) {
			final String dtalkid = id;
			final ConfirmDialog dialog = new ConfirmDialog(this);
			dialog.setMessage(getString(R.string.do_you_want_to_delete));
			dialog.setOkButtonClick(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					new DeleteCommentTask(CommentActivity.this, mRequestQueue, dtalkid).execute(true);
				}
			});
			dialog.show();
		} else if (url.startsWith("ljreader://profileTapped")) {
			String[] fields = url.split("___");
			JSONObject objectProfile = new JSONObject();
			// An empty id becomes 0.
			objectProfile.put("userId", Utils.isStringEmpty(fields[2]) ? 0 : Integer.parseInt(fields[2]));
			objectProfile.put("userName", fields[1]);
			objectProfile.put("fullName", fields[1]);
			objectProfile.put("userAvatar", fields.length > 4 ? fields[4] : "");
			objectProfile.put("isCommunities", false);
			objectProfile.put("tag", "");
			ProfileDetailActivity.showAnotherProfile(this, objectProfile.toString());
		} else if (url.startsWith("ljreader://imageTapped/")) {
			Intent intent = new Intent(this, PhotoActivity.class);
			intent.putExtra("imageUrl", url.substring("ljreader://imageTapped/".length()));
			startActivity(intent);
		}
	}

	/**
	 * Adds the comment and its replies, depth first, to the page's list in the template's keys;
	 * returns how many were added.
	 */
	private int addComments(JSONArray comments, int level, JSONObject parent, JSONArray list) {
		int count = 0;
		for (int i = 0; i < comments.length(); i++) {
			JSONObject c = comments.getJSONObject(i);
			JSONObject item = new JSONObject();
			// Every value is turned into text with "" so the template gets strings whether the
			// server sent numbers or strings.
			item.put("externalId", "" + c.get("dtalkid"));
			item.put("posterName", c.has("postername") ? "" + c.get("postername") : "");
			item.put("posterId", c.has("posterid") ? "" + c.get("posterid") : "");
			item.put("posterUserpicUrl", c.has("userpic") ? "" + c.get("userpic") : "");
			item.put("readableDate", c.has("datepostunix") ? Utils.formatDate(this, c.getLong("datepostunix")) : "");
			item.put("body", c.has("body") ? "" + c.get("body") : "");
			item.put("level", level);
			// only one's own comments can be edited and deleted
			item.put("isCommentOptionsButton", userId != 0 && item.getString("posterId").equals("" + userId));
			list.put(item);
			// The map copy gets "parent" through a toString round trip, so the list item shown on
			// the page has no parent key; the parent itself is the plain list item, so it carries
			// no grandparent.
			mapComments.put(item.getString("externalId"), parent == null ? item
					: new JSONObject(item.toString()).put("parent", parent));
			count++;
			if (c.has("children") && c.get("children") instanceof JSONArray) {
				// Replies follow their parent directly at level + 1, e.g. comment A with reply B
				// gives [A level 0, B level 1] and a count of 2.
				count += addComments(c.getJSONArray("children"), level + 1, item, list);
			}
		}
		return count;
	}

	class GetCommentsTask extends VolleyAsyncTask {

		GetCommentsTask(Context context, RequestQueue queue) {
			super(context, queue, Request.Method.POST, URL_XMLRPC);
		}

		@Override
		public void onPreExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int index) {
			findViewById(R.id.pb_loading_data).setVisibility(View.VISIBLE);
			XMLBodyRequest xmlBody = new XMLBodyRequest();
			xmlBody.put("journal", "string", journalName);
			xmlBody.put("ditemid", "i4", postId);
			// Signed in every case, but the OAuth method is asked for only when a user is logged
			// in.
			if (LJSharedPreference.isLogin(CommentActivity.this))
				xmlBody.put("auth_method", "string", "oauth");
			VolleyRequest request = arrayRequest.get(index);
			OAuth.getInstance().signVolleyRequest(request);
			request.setPostData(xmlBody.createXMLRequest("LJ.XMLRPC.getcomments"));
		}

		@Override
		public void onPostExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int index, String response) {
			findViewById(R.id.pb_loading_data).setVisibility(View.GONE);
			try {
				JSONObject value = XMLBodyResponse.parseXMLResponse(response).getJSONObject("value");
				if (value.has("faultCode")) {
					showAlertDialog(value.getString("faultString"));
					// On a fault the page and mapComments keep the previous list.
					return;
				}
				JSONArray list = new JSONArray();
				// Cleared before the rebuild so deleted comments cannot be tapped by their old
				// ids.
				mapComments.clear();
				int total = value.has("comments") && value.get("comments") instanceof JSONArray
						? addComments(value.getJSONArray("comments"), 0, null, list) : 0;
				JSONObject data = new JSONObject().put("comments", list);
				if (isPageLoaded) {
					webViewWrapper.loadData(data);
				} else {
					pendingComments = data;
				}
				// lastAction is never reset, so each later reload also refreshes the result with
				// the newest total.
				if (lastAction != null) {
					Intent intent = new Intent(lastAction);
					intent.putExtra("totalComment", total);
					setResult(RESULT_OK, intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
				showAlertDialog(getString(R.string.failed_to_get_data));
			}
		}

		@Override
		public void onErrorExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int index, VolleyError error) {
			findViewById(R.id.pb_loading_data).setVisibility(View.GONE);
			showAlertDialog(getString(R.string.network_problem));
		}

		@Override
		public void onErrorBeforeRun(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int index) {
			findViewById(R.id.pb_loading_data).setVisibility(View.GONE);
		}
	}

	class DeleteCommentTask extends VolleyAsyncTask {
		String dtalkid;

		DeleteCommentTask(Context context, RequestQueue queue, String dtalkid) {
			super(context, queue, Request.Method.POST, URL_XMLRPC);
			this.dtalkid = dtalkid;
		}

		@Override
		public void onPreExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int index) {
			XMLBodyRequest xmlBody = new XMLBodyRequest();
			xmlBody.setOauth(true);
			xmlBody.put("journal", "string", journalName);
			// The id string is sent as a number, so a non-numeric id would throw here.
			xmlBody.put("dtalkid", "i4", Long.valueOf(dtalkid));
			VolleyRequest request = arrayRequest.get(index);
			OAuth.getInstance().signVolleyRequest(request);
			request.setPostData(xmlBody.createXMLRequest("LJ.XMLRPC.deletecomments"));
		}

		@Override
		public void onPostExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int index, String response) {
			try {
				JSONObject value = XMLBodyResponse.parseXMLResponse(response).getJSONObject("value");
				// Only a server fault skips the reload; a response that cannot be parsed still
				// reloads the list, which then shows whether the comment is gone.
				if (value.has("faultCode")) {
					showAlertDialog(value.getString("faultString"));
				} else {
					lastAction = "DeleteComment";
					loadComments();
				}
			} catch (Exception e) {
				e.printStackTrace();
				showAlertDialog(getString(R.string.failed_to_get_data));
				lastAction = "DeleteComment";
				loadComments();
			}
		}

		@Override
		public void onErrorExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int index, VolleyError error) {
			showAlertDialog(getString(R.string.network_problem));
		}

		@Override
		public void onErrorBeforeRun(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int index) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// AddComment or EditComment from AddCommentActivity
		if (requestCode == Constants.CONSTANT_COMMENT && resultCode == RESULT_OK && data != null
				&& data.getAction() != null && data.getAction().endsWith("Comment")) {
			lastAction = data.getAction();
			loadComments();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// Every item counts as handled; only home closes the screen.
		return true;
	}
}
