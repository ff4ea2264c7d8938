/*
 * Shows one feed entry on an Android screen: the entry JSON and an integer type arrive in the
 * launching intent, and the type decides whether the entry is rendered at once or fetched first,
 * either by a JSON-RPC GET or by an XML-RPC getevents POST (optionally preceded by a friends
 * lookup that fills in the poster's picture and id). Every path ends in loadData, which sets the
 * comment count and button layout and hands off to loadEntry, which fills a Mustache HTML template
 * loaded into a web view. Taps inside the web view are routed to video, photo, tag, profile or
 * other entry screens. The shared fields objectData, isUpdataActivity and isAddComment carry state
 * between the network callbacks, onActivityResult and back(), which reports comment changes to the
 * caller. When the entry JSON has a qid, a setmessageread call is also sent.
 */
package com.galrirex.client;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.galrirex.client.asynctask.DeleteEventAsyncTask;
import com.galrirex.client.http.VolleyAsyncTask;
import com.galrirex.client.http.VolleyRequest;
import com.galrirex.client.oauth.OAuth;
import com.galrirex.client.sharedpreference.LJSharedPreference;
import com.galrirex.client.sharefuction.LJShareFeatures;
import com.galrirex.client.utils.ArrayValue;
import com.galrirex.client.utils.Constants;
import com.galrirex.client.utils.LJLink;
import com.galrirex.client.utils.LJLog;
import com.galrirex.client.utils.Utils;
import com.galrirex.client.utils.XMLBodyRequest;
import com.galrirex.client.utils.XMLBodyResponse;
import com.galrirex.client.view.ExtendedWebView;
import com.galrirex.client.view.WebViewWrapper;
import com.galrirex.client.widget.CustomShareDialog;
import com.galrirex.client.widget.ListDialog;
import com.galrirex.client.xml2json.JSONArray;
import com.galrirex.client.xml2json.JSONObject;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

public class FeedDetailActivity extends BaseActivity {

	/**
	 * Chooses the fetch path in onCreate, the XML-RPC keys in GetFeedDetailAsyncTask, the share
	 * URL key and the field mapping in loadData and loadEntry; values 1 to 10 are handled, and
	 * anything else falls to the empty default branches.
	 */
	int mType;
	/**
	 * Parsed from the intent in onCreate and then written to by the network callbacks and
	 * loadEntry (posterPic, posterId, entry_subject, entry, communityName, communityId, postId),
	 * so later click handlers read values filled in after the screen opened.
	 */
	JSONObject objectData;
	/**
	 * Parsed from the intent only for types 4, 6, 9 and 10, and replaced by an empty object for
	 * types 3 and 5 once the XML-RPC response arrives; for the other types it stays null.
	 */
	JSONObject objectUser;
	/**
	 * Set in onActivityResult when a comment result arrives; back() only sends a result to the
	 * caller when this is true.
	 */
	boolean isUpdataActivity = false;
	/**
	 * Records whether the last comment result was an add; back() turns it into the AddComment or
	 * DeleteComment action.
	 */
	boolean isAddComment = false;
	boolean isScrolling = false;
	boolean isEditComment = false;
	/**
	 * Stays 0 when nobody is logged in, and onCreateOptionsMenu treats 0 as "not the owner"
	 * whatever the entry's poster id is.
	 */
	int userLoginId = 0;
	Button mCommentButton;
	Button mAddCommentButton;
	Button mShareButton;
	int totalComment = 0;
	/**
	 * Filled by loadData from allowComment or can_comment; until the entry has loaded it is false,
	 * and that is what the comments button passes on.
	 */
	boolean isCanComment = false;
	boolean isUpdatePost = false;

	/**
	 * Starts this screen for a result under CONSTANT_COMMENT so that back() can hand the updated
	 * comment count to the caller's onActivityResult. objectUser is only parsed for types 4, 6, 9
	 * and 10, so other callers may pass an empty string.
	 */
	public static void showFeedDetail(BaseActivity mContext, int type,
			String objectData, String objectUser) {
		Intent intent = new Intent(mContext, FeedDetailActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("objectData", objectData);
		intent.putExtra("objectUser", objectUser);
		mContext.startActivityForResult(intent, Constants.CONSTANT_COMMENT);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_item_feeds_detail);

		// Any failure in the setup below, such as malformed JSON or a missing key, is printed and
		// the screen stays with whatever had been set up by then.
		try {
			// objectData must be parsed first: setTitleActionBar and every branch of the type
			// switch read it.
			objectData = new JSONObject(getIntent()
					.getStringExtra("objectData"));
			// A missing type falls back to 1, the JSON-RPC fetch path.
			mType = getIntent().getIntExtra("type", 1);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);

			// Set up button click listeners
			((Button) findViewById(R.id.comments_button))
					.setOnClickListener(mCommentButtonClick);
			((Button) findViewById(R.id.add_comment_button))
					.setOnClickListener(mAddCommentButtonClick);
			((Button) findViewById(R.id.sharing_button))
					.setOnClickListener(mShareButtonClick);

			Utils.typefaceTextView((TextView) findViewById(R.id.comments_count_textview));
			Utils.typefaceTextView((TextView) findViewById(R.id.add_comment_textview));
			Utils.typefaceTextView((TextView) findViewById(R.id.share_textview));

			// For qid entries this may show an empty title at first; loadData calls it again for
			// types 3 and 5 once the fetched entry has filled entry_subject.
			setTitleActionBar();

			if (LJSharedPreference.isLogin(this)) {
				JSONObject userInfo = new JSONObject(
						LJSharedPreference.getUserInfo(this));
				// The user id is turned into text and parsed, so both a numeric and a string value
				// in the stored JSON work; a non-numeric value throws and ends the setup.
				userLoginId = Integer.parseInt(userInfo.get("userid") + "");
			}

			String url;
			long requestId;
			String taglist;
			switch (mType) {
			case 1:
			case 2:
				// The request id is derived from OAuth.deltaTime and placed in the JSON-RPC id
				// field below.
				requestId = Utils.generateRequestId(OAuth.deltaTime);
				// The JSON-RPC call is built by hand in the query string; for example, itemid 42
				// and request id 7 give ...{"itemid":42},"id":7}. The response is read under
				// result.item in GetFeedDetailAsyncTask.
				url = "https://lj-proxy.example:81/__api/?request={\"jsonrpc\":\"2.0\",\"method\":\"discovery.get_item\",\"full_text\":1,\"params\":{\"itemid\":"
						+ objectData.getInt("itemid")
						+ "},\"id\":"
						+ requestId
						+ "}";
				new GetFeedDetailAsyncTask(this, mRequestQueue, Request.Method.GET, url)
						.execute();

				break;

			case 3:
			case 5:
				// Entries with a qid carry only a journal name, so the friends lookup runs first
				// to get the poster's picture and id; GetUserInfoAsyncTask then starts the XML-RPC
				// fetch itself.
				if (objectData.has("qid")) {
					url = "https://lj-proxy.example:81/os/1.0/rest/people/@me/@friends?filterBy=displayName&filterOp=equals&filterValue="
							+ objectData.getString("journal")
							+ "&startIndex=0&count=30";
					new GetUserInfoAsyncTask(this, mRequestQueue, Request.Method.GET, url)
							.execute();
				} else {
					url = "https://lj-proxy.example:81/interface/xmlrpc";
					new GetFeedDetailAsyncTask(this, mRequestQueue, Request.Method.POST, url)
							.execute();
				}
				break;

			case 4:
			case 6:
				// Types 4 and 6 need objectUser before the fetch, because onPreExecute reads
				// journal_id from it and loadEntry reads username and img for type 6.
				objectUser = new JSONObject(getIntent().getStringExtra(
						"objectUser"));
				url = "https://lj-proxy.example:81/interface/xmlrpc";
				new GetFeedDetailAsyncTask(this, mRequestQueue, Request.Method.POST, url)
						.execute();
				break;

			case 7:
			case 8:
				// Types 7 and 8 render straight from the intent data without any request, with the
				// tag list taken from props.taglist when present.
				taglist = "";
				if (objectData.has("props")) {
					JSONObject props = objectData
							.getJSONObject("props");
					if (props.has("taglist")) {
						taglist = props.getString("taglist");
					}
				}
				loadData(objectData, null, taglist);
				break;

			case 9:
			case 10:
				// Types 9 and 10 also render locally, with objectUser parsed from the intent and
				// the same tag list lookup as 7 and 8.
				objectUser = new JSONObject(getIntent().getStringExtra(
						"objectUser"));

				taglist = "";
				if (objectData.has("props")) {
					JSONObject props = objectData
							.getJSONObject("props");
					if (props.has("taglist")) {
						taglist = props.getString("taglist");
					}
				}
				loadData(objectData, null, taglist);
				break;
			default:
				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// This runs even when the setup above threw, as long as objectData was parsed; any entry
		// with a qid sends a setmessageread call for that qid.
		if (objectData != null) {
			if (objectData.has("qid")) {
				setReedFeed(objectData.getInt("qid"));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Comment results change the count shown on this screen and set the flags that back()
		// reports. For AddComment without a count extra, the current text plus one is used, e.g.
		// "5" becomes 6; for other actions a missing extra leaves -1, and that value is what gets
		// written to the view.
		if (requestCode == Constants.CONSTANT_COMMENT) {
			if (resultCode == RESULT_OK) {
				int count = -1;
				if (data != null) {
					if (data.getAction().equals("AddComment")) {
						isUpdataActivity = true;
						isAddComment = true;
						count = data.getIntExtra("totalComment", -1);
						if (count == -1) {
							String countTemp = ((TextView) findViewById(R.id.comments_count_textview))
									.getText().toString();
							count = (Integer.parseInt(countTemp) + 1);
						}
					} else if (data.getAction().equals("DeleteComment")) {
						isUpdataActivity = true;
						isAddComment = false;
						count = data.getIntExtra("totalComment", -1);
					} else if (data.getAction().equals("EditComment")) {
						isUpdataActivity = true;
						isAddComment = false;
						isEditComment = true;
						count = data.getIntExtra("totalComment", -1);
					}
					((TextView) findViewById(R.id.comments_count_textview))
							.setText(count + "");
				}
			}
		} else if (requestCode == Constants.CONSTANT_POST) {
			// A post result always closes this screen: one sent from AddPostActivity is passed on
			// under that class's simple name, any other is reported as "Delete Event".
			if (resultCode == RESULT_OK) {
				if (data.hasExtra("from")
						&& data.getStringExtra("from").equals(
								AddPostActivity.class.getSimpleName())) {
					Intent intent = new Intent();
					intent.setAction(AddPostActivity.class.getSimpleName());
					setResult(RESULT_OK, intent);
					finish();
				} else {
					Intent intent = new Intent();
					intent.setAction("Delete Event");
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		} else if (requestCode == 10) {
			if (resultCode == RESULT_OK) {
				startActivityAddComment();
				notifyLogin(null);
			}
		}
	}

	/**
	 * The edit/delete menu is shown only to the entry's owner: qid entries compare journal_id,
	 * others posterId, with the logged-in id. For example, when nobody is logged in and the entry
	 * has no posterId, both ids are 0 and match, but the userLoginId == 0 check still picks the
	 * add-comment menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		int userId = 0;
		boolean isShowSetting = false;
		if (objectData.has("qid")) {
			userId = objectData.has("journal_id") ? Integer.parseInt(objectData
					.get("journal_id") + "") : 0;
			if (userId == userLoginId)
				isShowSetting = true;
		} else {
			userId = objectData.has("posterId") ? objectData.getInt("posterId")
					: 0;
			if (userId == userLoginId)
				isShowSetting = true;
		}
		if (!isShowSetting || userLoginId == 0) {
			getMenuInflater().inflate(R.menu.add_comment_menu, menu);

		} else {
			getMenuInflater().inflate(R.menu.feed_detail_menu, menu);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Returns true for every item, including unknown ones, so no item press is passed on to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		case android.R.id.home:
			back();
			break;
		case R.id.action_add:
			showActionAdd();
			break;
		case R.id.action_setting_detail:
			showActionSetting();
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Opens the comment list. qid entries take post_id, posterId and journal; others take postId
	 * and use the community's id and name when communityName is non-empty, otherwise the poster's.
	 * The journal name is passed twice, and the current isCanComment goes along with it.
	 */
	private View.OnClickListener mCommentButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				int postId = 0;
				String journalPic = "";
				String journalId = "";
				String journalName = "";
				if (objectData.has("qid")) {
					postId = objectData.getInt("post_id");
					journalPic = objectData.getString("posterPic");
					journalId = objectData.getInt("posterId") + "";
					journalName = objectData.getString("journal");
				} else {
					postId = objectData.getInt("postId");
					journalPic = objectData.getString("posterPic");
					String communityName = "";
					if (objectData.has("communityName")) {
						communityName = objectData.getString("communityName");
					}
					if (Utils.isStringEmpty(communityName)) {
						journalId = objectData.getInt("posterId") + "";
						journalName = objectData.getString("posterName");
					} else {
						journalId = objectData.getInt("communityId") + "";
						journalName = communityName;
					}
				}

				CommentActivity.showComment(FeedDetailActivity.this, journalId,
						journalName, journalName, journalPic, postId,
						isCanComment);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Logged-in users go straight to the add-comment screen; others are sent to login with a
	 * "from" marker under request code 10, which onActivityResult resumes from.
	 */
	private View.OnClickListener mAddCommentButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			if (LJSharedPreference.isLogin(FeedDetailActivity.this)) {
				startActivityAddComment();
			} else {
				Intent intent = new Intent(FeedDetailActivity.this,
						LoginActivity.class);
				JSONObject data = new JSONObject();
				data.put("from", FeedDetailActivity.this.getClass()
						.getSimpleName());
				intent.putExtra("data", data.toString());
				startActivityForResult(intent, 10);
			}
		}
	};

	/**
	 * Picks the title and link to share. qid entries use entry_subject (falling back to the
	 * no_subject string) and entry, which the XML-RPC response fills in for type 5. Other entries
	 * use subjectTitle and a URL key chosen by mType; for 7 and 8 the URL is built, e.g.
	 * journalurl "J" and postId 123 give "J/123.html", and types without a branch share an empty
	 * URL.
	 */
	private View.OnClickListener mShareButtonClick = new View.OnClickListener() {
		public void onClick(View v) {

			LJLog.log(objectData.toString());
			String title;
			String url = "";
			if (objectData.has("qid")) {
				title = objectData.has("entry_subject") ? objectData
						.get("entry_subject") + "" : "";
				title = (Utils.isStringEmpty(title) ? getString(R.string.no_subject)
						: title);
				url = objectData.has("entry") ? objectData.get("entry") + ""
						: "";
			} else {
				title = objectData.getString("subjectTitle");
				switch (mType) {
				case 1:
				case 2:
				case 9:
				case 10:
					url = objectData.getString("url");
					break;
				case 3:
				case 5:
					url = objectData.getString("post_url");
					break;
				case 4:
					url = objectData.getString("url");
					break;
				case 6:
					url = objectData.getString("url");
					break;
				case 7:
				case 8:
					if (objectData.has("postId")) {
						url = objectData.getString("journalurl")
								+ "/"
								+ objectData.getInt("postId")
								+ ".html";
					}
					break;
				default:
					break;
				}
			}

			showDialogShare(FeedDetailActivity.this, title, url);
		}
	};

	/**
	 * The system back key goes through the same result reporting as the action bar home button.
	 */
	@Override
	public void onBackPressed() {
		back();
	}

	/**
	 * When comments changed, the count is read back from the text view, so that text must parse as
	 * an integer. An edit is reported as DeleteComment, since only isAddComment picks the action.
	 */
	private void back() {
		if (isUpdataActivity) {
			Intent intent = new Intent();
			String commentTemp = ((TextView) findViewById(R.id.comments_count_textview))
					.getText().toString();
			int totalComment = Integer.parseInt(commentTemp);
			if (isAddComment) {
				intent.setAction("AddComment");
			} else {
				intent.setAction("DeleteComment");
			}
			intent.putExtra("totalComment", totalComment);
			setResult(RESULT_OK, intent);
		}
		finish();
	}

	/**
	 * Entries without a qid must have subjectTitle, or getString throws; qid entries use
	 * entry_subject or an empty title.
	 */
	private void setTitleActionBar() {
		if (!objectData.has("qid"))
			getSupportActionBar().setTitle(objectData.getString("subjectTitle"));
		else {
			String s = objectData.has("entry_subject") ? "" + objectData.get("entry_subject") : "";
			getSupportActionBar().setTitle(s);
		}

	}

	private void showActionSetting() {

		try {
			// The positions of the edit_post_array items must match the two icons and the indexes
			// below: 0 opens the post editor, 1 deletes.
			new ListDialog(this, R.array.edit_post_array,
					new int[] { R.drawable.img_edit_post,
							R.drawable.img_delete_post }) {

				@Override
				protected void onClick(int index) {
					String url = "";
					switch (index) {
					case 0:
						AddPostActivity.showEditPost(FeedDetailActivity.this,
								objectData.toString());
						break;
					case 1:
						// Deletion uses ditemid and the journalname, falling back to
						// communityName, so one of those keys must be present or the dialog's
						// handler throws.
						url = "https://lj-proxy.example:81/interface/xmlrpc";
						new DeleteEventAsyncTask(FeedDetailActivity.this,
								mRequestQueue, Request.Method.POST, url, objectData
										.getInt("ditemid"), objectData
										.has("journalname") ? objectData
										.getString("journalname")
										: objectData
												.getString("communityName"))
								.execute();
						break;
					default:
						break;
					}
				}
			}.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Unlike the add-comment path, login here is started without a result, so nothing resumes once
	 * login finishes.
	 */
	private void showActionAdd() {
		if (LJSharedPreference.isLogin(getApplicationContext()))
			AddPostActivity.showAddPost(this);
		else {
			Intent intentLogin = new Intent(this, LoginActivity.class);
			JSONObject data = new JSONObject();
			data.put("from", FeedDetailActivity.class.getSimpleName());
			intentLogin.putExtra("data", data.toString());
			startActivity(intentLogin);
		}
	}

	/**
	 * The listener is attached after show(); each option dismisses the dialog before handing title
	 * and URL to the matching share helper, and one option only shows a toast with its callback
	 * name.
	 */
	private void showDialogShare(final Context ctx, final String title,
			final String url) {
		final CustomShareDialog dialog = new CustomShareDialog(ctx);
		dialog.setCancelable(true);
		dialog.show();
		dialog.setDialogListener(new CustomShareDialog.OnDialogDismissListener() {

			@Override
			public void onShareVkontate() {
				dialog.dismiss();
				LJShareFeatures.shareToVkontate(ctx, title, url);
			}

			@Override
			public void onShareTwitter() {
				dialog.dismiss();
				LJShareFeatures.shareToTwitter(ctx, title, url);
			}

			@Override
			public void onShareTumblr() {
				dialog.dismiss();
				LJShareFeatures.shareToTumblr(ctx, title, url);
			}

			@Override
			public void onShareMessages() {
				dialog.dismiss();
				LJShareFeatures.shareToMMS(ctx, title, url);
			}

			@Override
			public void onShareMail() {
				dialog.dismiss();
				LJShareFeatures.shareToMail(ctx, title, url);
			}

			@Override
			public void onShareLivejournal() {
				dialog.dismiss();
				Toast.makeText(ctx, "onShareLivejournal", Toast.LENGTH_LONG)
						.show();
			}

			@Override
			public void onShareGooglePlus() {
				dialog.dismiss();
				LJShareFeatures.shareToGooglePlus(ctx, title, url);
			}

			@Override
			public void onShareFacebook() {
				dialog.dismiss();
				LJShareFeatures.shareToFacebook(ctx, title, url);
			}
		});

	}

	/**
	 * qid entries use post_id and their journal, or the community when communityName is non-empty;
	 * other entries use postId, left at 0 when absent, and posterName or the community name.
	 */
	private void startActivityAddComment() {
		int postId = 0;
		String journalName = "";
		String journalPic = "";
		if (objectData.has("qid")) {
			postId = objectData.getInt("post_id");
			journalPic = objectData.getString("posterPic");
			String communityName = "";
			if (objectData.has("communityName")) {
				communityName = objectData.getString("communityName");
			}
			if (Utils.isStringEmpty(communityName)) {
				journalName = objectData.getString("journal");
			} else {
				journalName = communityName;
			}

		} else {
			if (objectData.has("postId")) {
				postId = objectData.getInt("postId");
			}
			journalPic = objectData.getString("posterPic");
			String communityName = "";
			if (objectData.has("communityName")) {
				communityName = objectData.getString("communityName");
			}
			if (Utils.isStringEmpty(communityName)) {
				journalName = objectData.getString("posterName");
			} else {
				journalName = communityName;
			}
		}
		AddCommentActivity.showAddComment(FeedDetailActivity.this, journalName,
				journalPic, postId);
	}

	/**
	 * Fetches the full entry either by JSON-RPC GET or by XML-RPC POST; the URL is kept because
	 * both callbacks branch on whether it is the XML-RPC endpoint.
	 */
	private class GetFeedDetailAsyncTask extends VolleyAsyncTask {
		String url;

		public GetFeedDetailAsyncTask(Context context,
				RequestQueue request_queue, int method, String url) {
			super(context, request_queue, method, url);
			this.url = url;
			Utils.log("URLRequest", url);
		}

		@Override
		public void onPreExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position) {
			// Builds a getevents body asking for a single item (selecttype "one", itemshow 1) with
			// video ids and user info. The keys that identify the entry depend on mType, and types
			// without a branch send only these common parameters.
			if (Utils.isStringsEquals(url, "https://lj-proxy.example:81/interface/xmlrpc")) {
				XMLBodyRequest request = new XMLBodyRequest();
				request.put("get_video_ids", "boolean", 1);
				request.put("get_users_info", "boolean", 1);
				request.put("selecttype", "string", "one");
				request.put("itemshow", "i4", 1);
				switch (mType) {
				case 5:
					// Type 5 entries without a qid are identified by journal_id and post_id; those
					// with one, including entries built by showFeedDetailWhenClickOnLink, by
					// journal name and ditemid.
					if (!objectData.has("qid")) {
						request.put("journalid", "string",
								objectData.getString("journal_id"));
						request.put("ditemid", "string",
								objectData.getString("post_id"));
					} else {
						request.put("journal", "string", objectData.getString("journal"));
						request.put("ditemid", "string", objectData.get("ditemid") + "");
					}

					break;
				case 9:
				case 10:
					// Types 9 and 10 ask for the community's journal when communityName is
					// non-empty, otherwise the poster's, together with postId as ditemid.
					String communityName = "";
					if (objectData.has("communityName")) {
						communityName = objectData.getString("communityName");
					}
					if (Utils.isStringEmpty(communityName)) {
						request.put("journalid", "string", objectData
								.get("posterId")+"");
					} else {
						request.put("journalid", "string", objectData
								.get("communityId")+"");
					}
					request.put("ditemid", "string",
							String.valueOf(objectData.getInt("postId")));
					break;
				case 3:

					request.put("journalid", "string",
							objectData.getString("journal_id"));
					request.put("ditemid", "string",
							objectData.getString("post_id"));

					break;
				case 4:
					request.put("journalid", "string",
							objectUser.getString("journal_id"));
					request.put("ditemid", "string",
							String.valueOf(objectData.getInt("ditemid")));
					break;
				case 6:
					request.put("journalid", "string",
							objectUser.getString("journal_id"));
					request.put("ditemid", "string",
							String.valueOf(objectData.getInt("ditemid")));
					break;

				default:
					break;
				}

				// The oauth auth_method is added only when someone is logged in; the request is
				// signed in either case, after the body has been set.
				if (LJSharedPreference.isLogin(FeedDetailActivity.this)) {
					request.put("auth_method", "string", "oauth");
				}
				String postData = request.createXMLRequest("LJ.XMLRPC.getevents");
				arrayRequest.get(position).setPostData(postData);
				LJLog.log("XMLBodyRequest", postData);
			}
			// Sign by OAuth
			OAuth.getInstance().signVolleyRequest(arrayRequest.get(position));
		}

		/**
		 * A null result does nothing. Any parse failure or missing key lands in the catch at the
		 * end, which hides only the main progress bar.
		 */
		@Override
		public void onPostExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position,
				String result) {
			try {
				if (result != null) {
					JSONObject data;
					String taglist = "";
					if (Utils.isStringsEquals(url, "https://lj-proxy.example:81/interface/xmlrpc")) {
						JSONObject response = XMLBodyResponse
								.parseXMLResponse(result);
						LJLog.log("XMLBodyResponse", response.toString());
						// The first element of value.events is used only when events is an array;
						// otherwise the error text replaces the content and both progress bars and
						// the buttons are hidden.
						if (response.has("value")
								&& response.getJSONObject("value").has("events")
								&& (response.getJSONObject("value").get("events") instanceof JSONArray)) {
							data = response.getJSONObject("value").getJSONArray(
									"events").getJSONObject(0);

							if (data.has("props")) {
								JSONObject props = data
										.getJSONObject("props");
								if (props.has("taglist")) {
									taglist = props.getString("taglist");
								}
							}

							// Logs every key and value of the event; nothing here changes the
							// data.
							Iterator keys = data.keys();
							while (keys.hasNext()) {
								String key = (String) keys.next();
								Object value = data.get(key);
								Utils.log("Key", key);
								Utils.log("Value", value.toString());
							}

							switch (mType) {
							case 3:
								objectUser = new JSONObject();
								break;
							case 5:
								objectUser = new JSONObject();
								// For qid entries, the plain-text subject (or the no_subject
								// string) and the entry URL are saved into objectData, which the
								// share button and setTitleActionBar read later.
								if (objectData.has("qid")) {
									String entry_subject = Html.fromHtml(
											data.has("subject") ? data
													.get("subject") + "" : "")
											.toString();
									entry_subject = (Utils
											.isStringEmpty(entry_subject) ? getString(R.string.no_subject)
											: entry_subject);
									objectData.put("entry_subject", entry_subject);
									objectData.put("entry", data.getString("url"));
								}
								break;
							case 7:
							case 8:
								// For types 7 and 8 a taglist in the intent's props replaces the
								// one from the response.
								if (objectData.has("props")) {
									JSONObject props = objectData
											.getJSONObject("props");
									if (props.has("taglist")) {
										taglist = props.getString("taglist");
									}
								}
								break;

							default:
								break;
							}

							loadData(data, objectUser, taglist);
						} else {
							((ProgressBar) findViewById(R.id.pb_loading_data))
									.setVisibility(View.GONE);
							((ProgressBar) findViewById(R.id.pb_webview_loading)).setVisibility(View.GONE);
							((LinearLayout) findViewById(R.id.buttons_block))
									.setVisibility(View.GONE);
							((TextView) findViewById(R.id.tv_error_load_data))
									.setVisibility(View.VISIBLE);
						}
					} else {
						JSONObject response = new JSONObject(result);
						// The JSON-RPC response must have result.item as an object, or the same
						// error view is shown.
						if (response.has("result")
								&& response.getJSONObject("result").has("item")
								&& (response.getJSONObject("result").get("item") instanceof JSONObject)) {
							data = response.getJSONObject("result").getJSONObject("item");
							taglist = "";
							if (data.has("tags")) {
								// The tags array is flattened to a comma list by stripping
								// brackets and quotes, e.g. ["a","b"] becomes a,b, which loadEntry
								// splits again.
								taglist = (data.get("tags")+"").replace("[", "")
										.replace("]", "")
										.replace("\"", "");
							}

							Iterator keys = data.keys();
							while (keys.hasNext()) {
								String key = (String) keys.next();
								Object value = data.get(key);
								Utils.log("Key", key);
								Utils.log("Value", value.toString());
							}
							loadData(data, new JSONObject(), taglist);
						} else {
							((ProgressBar) findViewById(R.id.pb_loading_data))
									.setVisibility(View.GONE);
							((ProgressBar) findViewById(R.id.pb_webview_loading)).setVisibility(View.GONE);
							((LinearLayout) findViewById(R.id.buttons_block))
									.setVisibility(View.GONE);
							((TextView) findViewById(R.id.tv_error_load_data))
									.setVisibility(View.VISIBLE);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				((ProgressBar) findViewById(R.id.pb_loading_data))
						.setVisibility(View.GONE);
			}
		}

		@Override
		public void onErrorBeforeRun(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position) {

		}

		/**
		 * Only shows the error message; the progress bar is left as it was.
		 */
		@Override
		public void onErrorExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position,
				VolleyError error) {
			if (error != null) {
				Toast.makeText(FeedDetailActivity.this, error.getMessage(),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Opens the journal's profile filtered by the tapped tag, taken from the last path segment and
	 * URL-decoded, e.g. ".../tagTapped/my%20tag" gives "my tag". The community is used when
	 * communityName is non-empty, otherwise the poster; a null or empty URL does nothing.
	 */
	private void showFeedByTag(String url) {
		if (url != null && !Utils.isStringEmpty(url)) {
			try {
				String tag = url.substring(url.lastIndexOf("/") + 1);
				tag = URLDecoder.decode(tag, "UTF-8");
				String feedName;
				int feedId;
				String feedAvatar;
				boolean isCommunities = false;
				if (objectData.has("qid")) {
					String communityName = "";
					if (objectData.has("communityName")) {
						communityName = objectData.getString("communityName");
					}
					if (Utils.isStringEmpty(communityName)) {
						feedId = objectData.getInt("posterId");
						feedName = objectData.getString("journal");
					} else {
						feedId = objectData.getInt("communityId");
						feedName = communityName;
						isCommunities = true;
					}
					feedAvatar = objectData.getString("posterPic");
				} else {
					String communityName = "";
					if (objectData.has("communityName")) {
						communityName = objectData.getString("communityName");
					}
					if (Utils.isStringEmpty(communityName)) {
						feedId = objectData.getInt("posterId");
						feedName = objectData.getString("posterName");
						feedAvatar = objectData.getString("posterPic");
					} else {
						feedId = objectData.getInt("communityId");
						feedName = communityName;
						feedAvatar = objectData.getString("posterPic");
						isCommunities = true;
					}
				}

				JSONObject objectProfile = new JSONObject();
				objectProfile.put("userId", feedId);
				objectProfile.put("userName", feedName);
				objectProfile.put("fullName", feedName);
				objectProfile.put("userAvatar", feedAvatar);
				objectProfile.put("isCommunities", isCommunities);
				objectProfile.put("tag", tag);
				objectProfile.put("feedType", mType);
				objectProfile
						.put("categoryEditorial",
								objectData.has("categoryEditorial") ? objectData
										.getString("categoryEditorial") : "");
				ProfileDetailActivity.showAnotherProfile(this,
						objectProfile.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void showProfileDetail(String data) {
		try {
			String feedName = "";
			int feedId = 0;
			String feedAvatar = "";
			boolean isCommunities = false;
			String[] temp = data.split("___");

			for (String item : temp) {
				Utils.log("Item", item);
			}

			if (temp.length > 0) {
				if (temp.length == 4) {
					feedId = Utils.isStringEmpty(temp[2]) ? 0 : Integer
							.parseInt(temp[2]);
					feedName = temp[1];
					isCommunities = Utils.isStringEmpty(temp[3]) ? false
							: Boolean.parseBoolean(temp[3]);
					if (feedAvatar.contains("http//")) {
						feedAvatar = feedAvatar.replace("//", "://");
					}
				} else if (temp.length == 5) {
					feedId = Utils.isStringEmpty(temp[2]) ? 0 : Integer
							.parseInt(temp[2]);
					feedName = temp[1];
					isCommunities = Utils.isStringEmpty(temp[3]) ? false
							: Boolean.parseBoolean(temp[3]);
					feedAvatar = temp[4];
					if (feedAvatar.contains("http//")) {
						feedAvatar = feedAvatar.replace("//", "://");
					}
				}

				JSONObject objectProfile = new JSONObject();
				objectProfile.put("userId", feedId);
				objectProfile.put("userName", feedName);
				objectProfile.put("fullName", feedName);
				objectProfile.put("userAvatar", feedAvatar);
				objectProfile.put("isCommunities", isCommunities);
				objectProfile.put("tag", "");
				objectProfile.put("feedType", mType);
				ProfileDetailActivity.showAnotherProfile(this,
						objectProfile.toString());
			}

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the journal name is known here, so the id stays 0 and the avatar empty; the type string
	 * "community" marks it as a community.
	 */
	private void showProfileDetailWithUsername(String data, String journalType) {
		String feedName = data;
		int feedId = 0;
		String feedAvatar = "";
		boolean isCommunities = false;
		if (Utils.isStringsEquals(journalType, "community"))
			isCommunities = true;
		JSONObject objectProfile = new JSONObject();
		objectProfile.put("userId", feedId);
		objectProfile.put("userName", feedName);
		objectProfile.put("fullName", feedName);
		objectProfile.put("userAvatar", feedAvatar);
		objectProfile.put("isCommunities", isCommunities);
		objectProfile.put("tag", "");
		objectProfile.put("feedType", mType);
		ProfileDetailActivity.showAnotherProfile(this,
				objectProfile.toString());

	}

	/**
	 * Builds a minimal entry with a qid so the new screen takes the qid paths: type 5 first looks
	 * up the journal's poster, then fetches by journal and ditemid. The post id is narrowed to int
	 * for the JSON.
	 */
	private void showFeedDetailWhenClickOnLink(long postId, String journal) {
		JSONObject object = new JSONObject();
		object.put("qid", 0);
		object.put("post_id", (int) postId);
		object.put("ditemid", (int) postId);
		object.put("journal", journal);
		object.put("journal_id", 0);
		object.put("entry_subject", "");

		showFeedDetail(this, 5, object.toString(), "");

	}

	private boolean playVideo(String data) {
		boolean isVideo = false;
		int startIndex = data.indexOf("videoTapped/");

		if (startIndex >= 0) {
			int pos = data.indexOf("/", startIndex + 13);
			if (pos >= 0) {
				isVideo = true;
				String source = data.substring(startIndex, pos);
				String videoId = data.substring(startIndex + source.length() + 1);

				if (source != null) {
					if (source.contains("youtube")) {
						// A youtube id opens the installed app by its vnd.youtube scheme when
						// present, otherwise the in-app video screen; a vimeo id always uses the
						// in-app screen with a type extra.
						boolean isInstalled = Utils.isYouetubeAppInstalled(getApplicationContext());
						if (isInstalled) {
							Intent intent = new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("vnd.youtube://" + videoId));
							startActivity(intent);
						} else {
							Intent videoIntent = new Intent(
									FeedDetailActivity.this,
									VideoActivity.class);
							videoIntent.putExtra("mediaId", videoId);
							startActivity(videoIntent);
						}
					} else if (source.contains("vimeo")) {
						Intent videoIntent = new Intent(FeedDetailActivity.this,
								VideoActivity.class);
						videoIntent.putExtra("mediaId", videoId);
						videoIntent.putExtra("type", "vimeo");
						startActivity(videoIntent);
					}
				}
			}
		}
		return isVideo;
	}

	/**
	 * Does nothing when data is null. Types 1 and 2 show comments_cnt only when comments_allowed
	 * is 1 and "0" otherwise; every other handled type shows reply_count or "0". Types 3 and 5
	 * also refresh the title.
	 */
	private void loadData(JSONObject data, JSONObject user, String taglist) {

		if (data != null) {
			try {

				switch (mType) {
				case 9:
				case 10:
					if (data.has("reply_count")) {
						((TextView) FeedDetailActivity.this
								.findViewById(R.id.comments_count_textview))
						.setText(data.getInt("reply_count") + "");
					} else {
						((TextView) FeedDetailActivity.this
								.findViewById(R.id.comments_count_textview)).setText("0");
					}
					break;

				case 7:
				case 8:
					if (data.has("reply_count")) {
						((TextView) FeedDetailActivity.this
								.findViewById(R.id.comments_count_textview))
						.setText(data.getInt("reply_count") + "");
					} else {
						((TextView) FeedDetailActivity.this
								.findViewById(R.id.comments_count_textview)).setText("0");
					}
					break;

				case 5:
					if (data.has("reply_count")) {
						((TextView) FeedDetailActivity.this
								.findViewById(R.id.comments_count_textview))
						.setText(data.getInt("reply_count") + "");
					} else {
						((TextView) FeedDetailActivity.this
								.findViewById(R.id.comments_count_textview)).setText("0");
					}
					setTitleActionBar();
					break;

				case 1:
				case 2:
					if (data.getInt("comments_allowed") == 1) {
						((TextView) FeedDetailActivity.this
								.findViewById(R.id.comments_count_textview))
						.setText(Integer
								.toString((data.getInt("comments_cnt"))));
					} else {
						((TextView) FeedDetailActivity.this
								.findViewById(R.id.comments_count_textview))
						.setText("0");
					}

					break;
				case 3:
					if (data.has("reply_count")) {
						((TextView) FeedDetailActivity.this
								.findViewById(R.id.comments_count_textview))
						.setText(Integer.toString(data.getInt("reply_count")));
					} else {
						((TextView) FeedDetailActivity.this
								.findViewById(R.id.comments_count_textview))
						.setText("0");
					}
					setTitleActionBar();
					break;
				case 4:
				case 6:
					if (data.has("reply_count")) {
						((TextView) FeedDetailActivity.this
								.findViewById(R.id.comments_count_textview))
						.setText(Integer.toString(data.getInt("reply_count")));
					} else {
						((TextView) FeedDetailActivity.this
								.findViewById(R.id.comments_count_textview))
						.setText("0");
					}
					break;
				default:
					break;
				}

				final ProgressBar pb_webview_loading = (ProgressBar) findViewById(R.id.pb_webview_loading);
				ExtendedWebView webView = ((ExtendedWebView) findViewById(R.id.event_webview));
				// Shows the page progress bar again whenever a load is below 100 percent and hides
				// it at 100.
				webView.setWebChromeClient(new WebChromeClient() {
					public void onProgressChanged(WebView view, int progress) {
						if (progress < 100
								&& pb_webview_loading.getVisibility() == ProgressBar.GONE) {
							pb_webview_loading
									.setVisibility(ProgressBar.VISIBLE);
						}
						pb_webview_loading.setProgress(progress);
						if (progress == 100) {
							pb_webview_loading.setVisibility(View.GONE);
						}
					}
				});
				WebViewWrapper webViewWrapper = new WebViewWrapper(webView) {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						boolean handled = true;
						Utils.log("URLWebviewClick", url);
						if (!url.contains("file://")) {
							if (url.contains("01-Templates/feed_detail.html")) {
								handled = super.shouldOverrideUrlLoading(view,
										url);
							} else if (url.contains("ljreader://videoTapped")) {
								playVideo(url);
							} else if (url.contains("ljreader://imageTapped")) {

								// The tapped image's index picks its URL from the wrapper's image
								// list; when the index is -1, the photo screen gets an empty URL.
								int index = getFileNameIndex(url);
								String urls = "";
								if (index != -1) {
									ArrayList<String> list = getImgsUrls();
									urls = list.get(index);
								}

								Intent forgitIntent = new Intent(
										FeedDetailActivity.this,
										PhotoActivity.class);
								forgitIntent.putExtra("imageUrl", urls);
								startActivity(forgitIntent);

							} else if (url.contains("ljreader://tagTapped")) {
								showFeedByTag(url);
							} else if (url.contains("ljreader://profileTapped")) {
								showProfileDetail(url);
							} else {
								// Links the LJLink parser recognises open another entry when they
								// carry a post id, or else a journal profile whose type is the
								// URL's last path segment. Other links open in the browser only
								// when the network is up, and postTapped links are ignored.
								LJLink link = LJLink.create(url);
								if (link.isLJLink()) {
									if (link.getPostExternalID() != -1) {
										Utils.log("PostId",
												link.getPostExternalID() + "");
										Utils.log("Journal", link.getJournal());
										showFeedDetailWhenClickOnLink(
												link.getPostExternalID(),
												link.getJournal());
									} else {
										Utils.log("Journal", link.getJournal());
										String journalType = url
												.substring(url.lastIndexOf("/") + 1);

										showProfileDetailWithUsername(
												link.getJournal(), journalType);
									}
								} else if (!url
										.contains("ljreader://postTapped")) {
									if(Utils.isNetworkAvailable(FeedDetailActivity.this))
										Utils.openUrlInBrowser(
												FeedDetailActivity.this, url);
								}
							}
						}

						return handled;
					}
				};

				loadEntry(data, user, webViewWrapper, true, taglist);

				// allowComment in the intent data takes precedence over the fetched can_comment;
				// with neither, the previous value is kept.
				if (objectData.has("allowComment")) {
					isCanComment = objectData.getBoolean("allowComment");
				} else if (data.has("can_comment")) {
					isCanComment = (data.getInt("can_comment") == 1);
				}

				// The comment list and share buttons are always shown; only the add-comment button
				// depends on isCanComment.
				if (!isCanComment) {
					((FrameLayout) findViewById(R.id.lay_comment))
							.setVisibility(View.VISIBLE);
					((FrameLayout) findViewById(R.id.lay_add_comment))
							.setVisibility(View.GONE);
					((FrameLayout) findViewById(R.id.lay_share))
							.setVisibility(View.VISIBLE);
				} else {
					((FrameLayout) findViewById(R.id.lay_comment))
							.setVisibility(View.VISIBLE);
					((FrameLayout) findViewById(R.id.lay_add_comment))
							.setVisibility(View.VISIBLE);
					((FrameLayout) findViewById(R.id.lay_share))
							.setVisibility(View.VISIBLE);
				}

				((LinearLayout) findViewById(R.id.buttons_block))
						.setVisibility(View.VISIBLE);

			} catch (Exception e) {
				e.printStackTrace();
				((ProgressBar) findViewById(R.id.pb_loading_data))
						.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Compiles the asset template on each call and fills a map whose keys depend on mType, then
	 * adds the keys shared by all types and the tag list. A missing required key throws, so no
	 * HTML is loaded, but the main progress bar is still hidden after the try.
	 */
	private void loadEntry(JSONObject data, JSONObject user,
			WebViewWrapper webViewWrapper, boolean isAllImages, String taglist) {

		try {

			String templateFilePath = "01-Templates/feed_detail.html";
			String text = Utils.getStringFromAssetFile(this, templateFilePath);
			Template tmpl = Mustache.compiler().compile(text);

			String fontScale = "1.0";
			Map<String, Object> data_put = new HashMap<String, Object>();
			Map<String, String>[] tags;
			String journalName;
			String posterName;
			switch (mType) {

			case 10:
			case 9:
				// getString requires communityName for types 9 and 10; an empty name means the
				// entry is not shown as posted to a community.
				String communityName = data.getString("communityName");
				if (Utils.isStringEmpty(communityName)) {
					data_put.put("isPostedTo", false);
					data_put.put("communitiesName", "");
					data_put.put("communitiesId", 0);
				} else {
					data_put.put("isPostedTo", true);
					data_put.put("communitiesName", communityName);
					data_put.put("communitiesId", data.getInt("communityId"));
				}
				data_put.put("posterName", data.getString("posterName"));
				data_put.put("subject", Html.fromHtml((data.has("subject") ? data
						.get("subject") + "" : "")));

				// logtime is parsed as UTC in "yyyy-MM-dd HH:mm:ss" form and converted from
				// milliseconds to seconds, the unit the other branches pass to formatDate
				// directly.
				Date date = Utils.convertStringToDate(
						data.getString("logtime"), "yyyy-MM-dd HH:mm:ss",
						TimeZone.getTimeZone("GMT+00:00"));
				String datetimePost = Utils.formatDate(this,
						date.getTime() / 1000);
				data_put.put("readableDate", datetimePost);

				data_put.put("replyCount",
						Integer.toString(data.getInt("reply_count")));
				data_put.put("externalId", data.getInt("ditemid") + "");
				data_put.put("userPic", objectData.getString("posterPic"));

				String temp2 = data.get("event") + "";
				// Every occurrence of the text "figure" is replaced with "div", in tags and in
				// text alike, before links are rewritten.
				temp2 = temp2.replaceAll("figure", "div");
				temp2 = Utils.parseHtmlLinkDetail(temp2, this);

				data_put.put("body", temp2);
				data_put.put("pollsText", data.has("polls") ? data.getJSONObject("polls").toString() : "");

				break;

			case 3:
				String replyCount = Integer.toString(data
						.getInt("reply_count"));
				data_put.put("posterName", "" + data.get("poster"));
				data_put.put("userPic",
						data.has("poster_userpic_url") ? data
								.getString("poster_userpic_url") : "");

				data_put.put("isPostedTo", true);
				data_put.put(
						"communitiesName",
						objectData.has("communityName") ? objectData
								.getString("communityName") : "");
				// Type 3 always shows the entry as posted to a community and requires communityId
				// in the intent data.
				data_put.put("communitiesId", objectData.getInt("communityId"));
				data_put.put("subject", Html.fromHtml(data.has("subject") ? data
						.get("subject") + "" : ""));
				data_put.put("readableDate", Utils.formatDate(this,
						data.getLong("event_timestamp")));
				data_put.put("replyCount", replyCount);
				data_put.put("externalId", data.getInt("ditemid"));

				String temp3 = data.getString("event");
				temp3 = temp3.replaceAll("figure", "div");

				String html3 = Utils.parseHtmlLinkDetail(temp3, this);
				data_put.put("body", html3);
				break;

			case 4:
				data_put.put("externalId", String.valueOf(data.getInt("ditemid")));
				data_put.put("isPostedTo", true);
				data_put.put(
						"communitiesName",
						objectData.has("communityName") ? objectData
								.getString("communityName") : "");
				data_put.put("communitiesId", objectData.getInt("communityId"));
				data_put.put("posterName", "" + data.get("poster"));
				data_put.put("userPic",
						data.has("poster_userpic_url") ? data
								.getString("poster_userpic_url") : "");
				data_put.put("subject", Html.fromHtml(data.has("subject") ? data
						.get("subject") + "" : ""));
				data_put.put("readableDate", Utils.formatDate(this,
						data.getLong("event_timestamp")));
				data_put.put("replyCount",
						Integer.toString(data.getInt("reply_count")));

				String temp4 = "" + data.get("event");
				temp4 = temp4.replaceAll("figure", "div");

				String html4 = Utils.parseHtmlLinkDetail(temp4, this);
				data_put.put("body", html4);
				break;

			case 5:
				if (objectData.has("qid")) {
					String poster = "";
					if (data.has("poster")) {
						poster = data.getString("poster");
					}
					String journal = objectData.getString("journal");
					// A poster other than the journal means the entry sits in a community journal.
					// objectData's communityName and communityId are updated either way, and
					// postId set from ditemid, so later tag, profile and comment handlers see this
					// entry's journal.
					if (!Utils.isStringEmpty(poster) && !Utils.isStringsEquals(poster, journal)) {
						data_put.put("isPostedTo", true);
						data_put.put("communitiesName", journal);
						data_put.put("communitiesId",
								objectData.getInt("posterId"));
						data_put.put("posterName", poster);
						data_put.put("userPic",
								data.has("poster_userpic_url") ? data
										.getString("poster_userpic_url") : "");
						objectData.put("communityName", journal);
						objectData.put("communityId",
								objectData.getInt("posterId"));
					} else {
						data_put.put("posterName",
								objectData.getString("journal"));
						data_put.put("userPic",
								objectData.getString("posterPic"));
						objectData.put("communityName", "");
						objectData.put("communityId", 0);
					}
					objectData.put("postId", data.getInt("ditemid"));

				} else {
					// Without a qid the poster comes from the first ljuser element when present,
					// otherwise from postername.
					JSONObject ljuser = null;
					if (objectData.has("ljuser")) {
						JSONArray ljusers = objectData.getJSONArray("ljuser");
						ljuser = ljusers.getJSONObject(0);
						data_put.put("posterName", ljuser.getString("username"));
						data_put.put("userPic",
								objectData.has("userpic") ? objectData
										.getString("userpic") : "");
					} else {
						data_put.put("posterName",
								objectData.getString("postername"));
						data_put.put("userPic",
								objectData.has("userpic") ? objectData
										.getString("userpic") : "");
					}
				}

				String subject_title = Html.fromHtml(
						(data.has("subject") ? data.get("subject") + "" : ""))
						.toString();
				subject_title = (Utils.isStringEmpty(subject_title) ? getString(R.string.no_subject)
						: subject_title);
				data_put.put("subject", subject_title);
				data_put.put("readableDate", Utils.formatDate(this,
						data.getLong("event_timestamp")));
				data_put.put("replyCount",
						Integer.toString(data.getInt("reply_count")));
				data_put.put("externalId", data.getInt("ditemid"));

				String temp = data.getString("event");
				temp = temp.replaceAll("figure", "div");

				String html = Utils.parseHtmlLinkDetail(temp, this);
				data_put.put("body", html);
				break;

			case 6:
				data_put.put("externalId", String.valueOf(data.getInt("ditemid")));
				data_put.put("posterName", objectUser.getString("username"));
				data_put.put("subject", Html.fromHtml(data.has("subject") ? data
						.get("subject") + "" : ""));
				data_put.put("readableDate", Utils.formatDate(this,
						data.getLong("event_timestamp")));
				data_put.put("replyCount", data.getInt("reply_count") + "");
				data_put.put("userPic", objectUser.has("img") ? objectUser.getString("img")
						: "");

				String temp1 = "" + data.get("event");
				temp1 = temp1.replaceAll("figure", "div");

				String html1 = Utils.parseHtmlLinkDetail(temp1, this);
				data_put.put("body", html1);
				break;

			case 7:
			case 8:
				// Identity posters show their display name when available
				if (data.getString("postertype").equals("I")) {
					data_put.put("posterName", data.has("identity_display") ? data.getString("identity_display")
							: data.getString("postername"));
				} else {
					data_put.put("posterName", data.getString("postername"));
				}

				journalName = data.has("journalname") ? "" + data.get("journalname") : "";
				posterName = data.has("postername") ? "" + data.get("postername") : "";
				// A journal name different from the poster name marks the entry as posted to that
				// journal, with journalid parsed from its text form.
				if (Utils.isStringsEquals(journalName, posterName)) {
					data_put.put("isPostedTo", false);
					data_put.put("communitiesName", "");
					data_put.put("communitiesId", 0);
				} else {
					data_put.put("isPostedTo", true);
					data_put.put("communitiesName", journalName);
					data_put.put("communitiesId", Integer.parseInt(""+data.get("journalid")));
				}
				data_put.put("subject", Html.fromHtml(data.has("subject_raw") ? data.get("subject_raw") + "" : ""));
				data_put.put("readableDate", Utils.formatDate(this, data.getLong("logtime")));
				data_put.put("replyCount", data.getInt("reply_count") + "");
				data_put.put("externalId", String.valueOf(data.getInt("ditemid")));
				data_put.put("userPic", data.has("poster_userpic_url") ? data.getString("poster_userpic_url") : "");

				// The raw event is wrapped in a div before link parsing, and here the figure
				// replacement runs after link parsing rather than before.
				String html2 = Utils.parseHtmlLinkDetail("<div>" + data.get("event_raw") + "</div>", this);
				html2 = html2.replaceAll("figure", "div");
				data_put.put("body", html2);
				data_put.put("pollsText", data.has("polls") ? data.getJSONObject("polls").toString() : "");

				break;

			case 1:
			case 2:
				// The poster comes from the intent data's user object; user_ditemid is preferred
				// over itemid for the external id, and newlines in the content become "<tr>".
				JSONObject ljuser = objectData.getJSONObject("user");
				data_put.put("posterName", ljuser.getString("username"));
				data_put.put("subject", Html.fromHtml(data.has("subject") ? data
						.get("subject") + "" : ""));
				data_put.put("readableDate", Utils.formatDate(this,
						data.getLong("timestamp_utc")));
				if (data.getInt("comments_allowed") == 1) {
					data_put.put("replyCount",
							Integer.toString(data.getInt("comments_cnt")));
				} else {
					data_put.put("replyCount", "0");
				}
				if (data.has("user_ditemid")) {
					data_put.put("externalId", String.valueOf(data.getInt("user_ditemid")));
				} else {
					data_put.put("externalId", String.valueOf(data.getInt("itemid")));
				}

				data_put.put("userPic", ljuser.has("userpic") ? ljuser.getString("userpic")
						: "");

				String html_ = data.getString("content").replaceAll("figure", "div").replaceAll("\n", "<tr>");

				html_ = Utils.parseHtmlLinkDetail(html_, this);
				data_put.put("body", html_);
				break;

			default:
				break;
			}

			// posterId is read from objectData for every type, so it must be present; for qid
			// entries GetUserInfoAsyncTask puts it there.
			data_put.put("posterId", objectData.getInt("posterId"));

			data_put.put("identityType", "");
			data_put.put("identityUrl", null);
			data_put.put("identityDisplay", "");
			data_put.put("fontScale", fontScale);
			data_put.put("isEntryFooterWebview", true);

			// Tags are split on commas, trimmed and stripped of empties, e.g. " a, ,b" gives a and
			// b, each as a map with a "name" key; with none, "tags" is put as null.
			String[] tagsList = taglist.split(",");

			ArrayList<String> arrayTag = new ArrayList<String>();
			int count = 0;
			int end = tagsList.length;
			if (end > 0) {
				for (int i = 0; i < end; i++) {
					String tag = tagsList[i].trim();
					if (!Utils.isStringEmpty(tag)) {
						arrayTag.add(tag);
						count++;
					}
				}
			}

			if (count > 0) {
				Utils.log("LOG_TAG", "true");
				tags = new Map[count];
				for (int i = 0; i < count; i++) {
					Map<String, String> tag = new HashMap<String, String>();
					tag.put("name", arrayTag.get(i));
					tags[i] = tag;
				}
				data_put.put("tags", tags);
			} else {
				Utils.log("LOG_TAG", "false");
				data_put.put("tags", null);
			}

			String html = tmpl.execute(data_put);

			// loadData always passes true, so the wrapper gets -1 here.
			webViewWrapper.loadHtml(html, isAllImages ? -1 : 1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		((ProgressBar) findViewById(R.id.pb_loading_data)).setVisibility(View.GONE);
	}

	/**
	 * Looks up the poster of a qid entry by journal name, writes posterPic and posterId into
	 * objectData, and then starts the XML-RPC entry fetch; the request is signed only when someone
	 * is logged in.
	 */
	private class GetUserInfoAsyncTask extends VolleyAsyncTask {

		public GetUserInfoAsyncTask(Context context,
				RequestQueue request_queue, int method, String url) {
			super(context, request_queue, method, url);
			Utils.log("URLRequestGetUserInfo", url);
		}

		@Override
		public void onPreExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position) {
			if (LJSharedPreference.isLogin(FeedDetailActivity.this)) {
				// Sign by OAuth
				OAuth.getInstance()
						.signVolleyRequest(arrayRequest.get(position));
			}
		}

		@Override
		public void onPostExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position,
				String result) {
			LJLog.log("JSONResponseGetUserInfo", result);
			try {
				String posterPic = "";
				int posterId = 0;
				// posterId comes from the last path segment of thumbnailUrl, e.g. "a/b/987" gives
				// 987. With an empty thumbnail it comes from the part after the first colon of id,
				// e.g. "x:55" gives 55. A null or empty result leaves "" and 0, and the fetch
				// still goes ahead.
				if (result != null && !Utils.isStringEmpty(result)) {
					JSONObject data = new JSONObject(result);
					if (data.has("thumbnailUrl")) {
						posterPic = data.getString("thumbnailUrl");
						if (!Utils.isStringEmpty(posterPic)) {
							int index = posterPic.lastIndexOf("/") + 1;
							posterId = Integer
									.parseInt(posterPic.substring(index));
						} else if (data.has("id")
								&& !Utils.isStringEmpty(data.getString("id"))) {
							posterId = Integer.parseInt(data.getString("id")
									.split(":")[1]);
						}
					}

				}
				objectData.put("posterPic", posterPic);
				objectData.put("posterId", posterId);

				String urlRequest = "https://lj-proxy.example:81/interface/xmlrpc";
				new GetFeedDetailAsyncTask(FeedDetailActivity.this,
						mRequestQueue, Request.Method.POST, urlRequest).execute();
			} catch (Exception e) {
				e.printStackTrace();
				((ProgressBar) findViewById(R.id.pb_loading_data))
						.setVisibility(View.GONE);
			}
		}

		@Override
		public void onErrorBeforeRun(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position) {

		}

		@Override
		public void onErrorExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position,
				VolleyError error) {
			if (error != null) {
				Toast.makeText(FeedDetailActivity.this, error.getMessage(),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Sends setmessageread for the given qid; the response is not read.
	 */
	public void setReedFeed(int qid) {
		String url = "https://lj-proxy.example:81/interface/xmlrpc";
		new SetReadFeedTask(this, mRequestQueue, Request.Method.POST, url, qid).execute();
	}

	public class SetReadFeedTask extends VolleyAsyncTask {
		private int qid;

		public SetReadFeedTask(Context context, RequestQueue request_queue,
				int method, String url, int qid) {
			super(context, request_queue, method, url);
			this.qid = qid;
		}

		/**
		 * Sets the XML content type and signs the request before the body is built; any failure is
		 * only logged.
		 */
		@Override
		public void onPreExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position) {
			VolleyRequest request = arrayRequest.get(position);
			try {
				request.getHeaders()
						.put("Content-Type", "text/xml;charset=UTF-8");
				// Sign by OAuth
				OAuth.getInstance().signVolleyRequest(request);

				XMLBodyRequest xmlBody = new XMLBodyRequest();
				xmlBody.setOauth(true);
				ArrayValue valueData = new ArrayValue();
				// The qid is sent as an i4 value inside an ArrayValue, with the OAuth flag set on
				// the XML body.
				valueData.setData("i4", Integer.valueOf(qid));
				String body = xmlBody.put("qid", valueData).createXMLRequest(
						"LJ.XMLRPC.setmessageread");
				request.setPostData(body);
			} catch (Exception e) {
				LJLog.log(e);
			}

		}

		@Override
		public void onPostExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position,
				String result) {
		}

		@Override
		public void onErrorBeforeRun(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position) {

		}

		@Override
		public void onErrorExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position,
				VolleyError error) {
		}
	}
}
