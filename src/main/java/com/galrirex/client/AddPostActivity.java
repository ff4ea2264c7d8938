/*
 * Composes a new journal entry, or edits an existing one, with a rich editor and sends it as an
 * XML-RPC call. onCreate fills the editor and objectSetting from the intent's JSON, from a saved
 * draft, or from defaults. The toolbar and the screens it opens (tags, settings, gallery, camera)
 * update the shared fields tags, objectSetting and the editor's content. publish() checks the
 * input and, when the body holds local images, gets the album id and uploads them in order before
 * PostEventTask sends the body. back() saves unsent new entries as a draft, which the next new
 * entry offers to restore.
 */
package com.galrirex.client;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.galrirex.client.asynctask.GetPhotoAlbumAsyncTask;
import com.galrirex.client.asynctask.UploadImageAsyncTask;
import com.galrirex.client.http.VolleyAsyncTask;
import com.galrirex.client.http.VolleyRequest;
import com.galrirex.client.oauth.OAuth;
import com.galrirex.client.sharedpreference.LJSharedPreference;
import com.galrirex.client.utils.Constants;
import com.galrirex.client.utils.StructValue;
import com.galrirex.client.utils.Utils;
import com.galrirex.client.utils.XMLBodyRequest;
import com.galrirex.client.utils.XMLBodyResponse;
import com.galrirex.client.view.RichEditView;
import com.galrirex.client.view.RichEditView.PostStorage;
import com.galrirex.client.widget.ConfirmDialog;
import com.galrirex.client.widget.InputDialog;
import com.galrirex.client.xml2json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes a new entry (LJ.XMLRPC.postevent), also to a community, or edits one
 * (LJ.XMLRPC.editevent). Images are uploaded to the user's album first. A new entry left unsent
 * stays as the draft post. On success the caller gets RESULT_OK with "from" = "AddPostActivity".
 */
public class AddPostActivity extends BaseActivity {

	static final String URL_XMLRPC = "https://api.example:81/interface/xmlrpc";
	/**
	 * Request codes passed to startActivityForResult; onActivityResult tells the returning screen
	 * apart by them.
	 */
	static final int REQUEST_PICK_IMAGE = 100, REQUEST_TAKE_IMAGE = 101, REQUEST_SETTING = 102,
			REQUEST_TAGS = 103;

	RichEditView mControlView;
	EditText ed_title;
	TextView tv_post_tags;
	/** The entry being edited, or the community to post to ("isAddNew"); null for a new entry. */
	JSONObject objectData;
	/**
	 * True only when the intent carries "data" without an "isAddNew" key, so a new community entry
	 * stays false.
	 */
	boolean isEdit;
	/** The journal posted to; "" for one's own. */
	String usejournal = "";
	String tags = "";
	/** What PostSettingActivity shows and returns. */
	JSONObject objectSetting = new JSONObject();
	String userId, username;
	/**
	 * Where the camera writes its picture; kept here because onActivityResult for
	 * REQUEST_TAKE_IMAGE reads it back, not the result intent.
	 */
	Uri fileUri;

	public static void showAddPost(BaseActivity activity) {
		activity.startActivityForResult(new Intent(activity, AddPostActivity.class), Constants.CONSTANT_POST);
	}

	/**
	 * json is a feed entry to edit, or {"is_community": true, "journalname": .., "isAddNew": ..}
	 * for a new entry in that community.
	 */
	public static void showEditPost(BaseActivity activity, String json) {
		Intent intent = new Intent(activity, AddPostActivity.class);
		intent.putExtra("data", json);
		activity.startActivityForResult(intent, Constants.CONSTANT_POST);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_post);
		mControlView = (RichEditView) findViewById(R.id.rich_post);
		ed_title = (EditText) findViewById(R.id.ed_title);
		tv_post_tags = (TextView) findViewById(R.id.tv_post_tags);
		JSONObject userInfo = new JSONObject(LJSharedPreference.getUserInfo(this));
		// Concatenated with "" so a numeric or a string userid both become text.
		userId = "" + userInfo.get("userid");
		username = userInfo.getString("username");

		View actionBar = LayoutInflater.from(this).inflate(R.layout.view_actionbar_custom_post, null);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setCustomView(actionBar);

		// Defaults for a new entry: public, comments and e-mail notices on (1 means on;
		// PostEventTask turns these into opt_nocomments and opt_noemail).
		objectSetting.put("security", "public");
		objectSetting.put("allowmask", 0);
		objectSetting.put("option_comment", 1);
		objectSetting.put("option_email_notification", 1);
		objectSetting.put("twitter_visible", false);
		objectSetting.put("option_repost_twitter", false);

		if (getIntent().hasExtra("data")) {
			objectData = new JSONObject(getIntent().getStringExtra("data"));
			// Only the presence of "isAddNew" matters, not its value.
			isEdit = !objectData.has("isAddNew");
			// A feed entry names its journal as "journalname", a community payload may use
			// "communityName"; with neither the entry goes to the user's own journal.
			usejournal = objectData.has("journalname") ? objectData.getString("journalname")
					: objectData.has("communityName") ? objectData.getString("communityName") : "";
		}
		((TextView) actionBar.findViewById(R.id.tv_right)).setText(getString(isEdit ? R.string.done_button
				: R.string.add_button));
		actionBar.findViewById(R.id.lay_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		actionBar.findViewById(R.id.lay_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				publish();
			}
		});

		if (isEdit) {
			// The entry's HTML is split into editor blocks by createBundle so images and cuts show
			// as their own views.
			ed_title.setText(objectData.has("subjectTitle") ? objectData.getString("subjectTitle") : "");
			mControlView.loadFromBundle(createBundle(objectData.has("bodyFeed") ? objectData.getString("bodyFeed") : ""));
			if (objectData.has("security"))
				objectSetting.put("security", objectData.getString("security"));
			if (objectData.has("allowmask"))
				objectSetting.put("allowmask", objectData.getInt("allowmask"));
			// "props" may be missing or not an object; an empty object then leaves the comment and
			// e-mail defaults as set above.
			JSONObject props = objectData.has("props") && objectData.get("props") instanceof JSONObject
					? objectData.getJSONObject("props") : new JSONObject();
			if (props.has("opt_nocomments") && props.getInt("opt_nocomments") == 1)
				objectSetting.put("option_comment", 0);
			if (props.has("opt_noemail") && props.getInt("opt_noemail") == 1)
				objectSetting.put("option_email_notification", 0);
			// A top-level "tagsList" wins over props.taglist.
			tags = objectData.has("tagsList") ? objectData.getString("tagsList")
					: props.has("taglist") ? props.getString("taglist") : "";
			showTags();
		} else if (!LJSharedPreference.getDraftPost(this).equals("")) {
			mControlView.setData(getString(R.string.your_message));
			final ConfirmDialog dialog = new ConfirmDialog(this);
			dialog.setMessage(getString(R.string.do_you_want_to_restore_draft));
			dialog.setOkButtonClick(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The draft is the {"subject", "body"} JSON written by back().
					JSONObject draft = new JSONObject(LJSharedPreference.getDraftPost(AddPostActivity.this));
					ed_title.setText(draft.getString("subject"));
					mControlView.loadFromBundle(createBundle(draft.getString("body")));
					dialog.dismiss();
				}
			});
			dialog.setCancelButtonClick(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Declining deletes the draft, so it is not offered again.
					LJSharedPreference.setDraftPost(getApplicationContext(), "");
					dialog.dismiss();
				}
			});
			dialog.show();
		} else {
			mControlView.setData(getString(R.string.your_message));
		}

		findViewById(R.id.img_add_link).setOnClickListener(mToolClick);
		findViewById(R.id.img_gallery).setOnClickListener(mToolClick);
		findViewById(R.id.img_camera).setOnClickListener(mToolClick);
		findViewById(R.id.tv_post_cut).setOnClickListener(mToolClick);
		findViewById(R.id.tv_post_tag_button).setOnClickListener(mToolClick);
		findViewById(R.id.tv_post_setting).setOnClickListener(mToolClick);
	}

	View.OnClickListener mToolClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.img_add_link:
				mControlView.cachedLastFocusedEditText();
				showInput(getString(R.string.add_post_link), false);
				break;
			case R.id.tv_post_cut:
				showInput(getString(R.string.insert_cut), true);
				break;
			case R.id.img_gallery:
				Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(Intent.createChooser(pick, "Select Picture"), REQUEST_PICK_IMAGE);
				break;
			case R.id.img_camera:
				Intent take = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				fileUri = Uri.fromFile(Utils.getOutputMediaFile());
				take.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
				startActivityForResult(take, REQUEST_TAKE_IMAGE);
				break;
			case R.id.tv_post_tag_button:
				// The tag screen lists tags of the target journal, the user's own name when
				// usejournal is "".
				SelectTagsActivity.show(AddPostActivity.this, tags, usejournal.equals("") ? username : usejournal);
				break;
			case R.id.tv_post_setting:
				PostSettingActivity.showPostSetting(AddPostActivity.this, objectSetting.toString());
				break;
			}
		}
	};

	/**
	 * Asks for a link, or for the text of an lj-cut, and puts it into the entry.
	 */
	private void showInput(String title, final boolean isCut) {
		final InputDialog dialog = new InputDialog(this);
		dialog.setTitleDialog(title);
		dialog.setOkButtonClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = dialog.getEt_messages_dialog().getText().toString();
				// A cut is inserted even with empty text, while an empty link is ignored.
				if (isCut)
					mControlView.insertCutTag(text);
				else if (!Utils.isStringEmpty(text))
					mControlView.insertLink(text);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Gallery and camera are off (disable) once the entry holds the most images it may.
	 */
	public void setButtonStatus(boolean disable) {
		// Both the enabled state and the icon change, so the buttons look and act disabled
		// together.
		findViewById(R.id.img_gallery).setEnabled(!disable);
		((ImageView) findViewById(R.id.img_gallery)).setImageResource(disable ? R.drawable.img_post_gallery
				: R.drawable.img_post_gallery_active);
		findViewById(R.id.img_camera).setEnabled(!disable);
		((ImageView) findViewById(R.id.img_camera)).setImageResource(disable ? R.drawable.img_post_camera
				: R.drawable.img_post_camera_active);
	}

	private void showTags() {
		tv_post_tags.setText(tags);
		// The tag line is hidden while there are no tags.
		tv_post_tags.setVisibility(Utils.isStringEmpty(tags) ? View.GONE : View.VISIBLE);
	}

	/**
	 * Splits an entry's HTML into RichEditView blocks: text, images and lj-cut marks.
	 */
	private Bundle createBundle(String bodyHtml) {
		Bundle bundle = new Bundle();
		// Three alternatives: an img tag (group 1 is its src), an opening lj-cut with optional
		// text (group 2), or a closing lj-cut.
		Matcher matcher = Pattern.compile(
				"<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>|<lj-cut(?:\\s+text=\"([^\"]*)\")?[^>]*>|</lj-cut>")
				.matcher(bodyHtml);
		int count = 0, start = 0;
		// Each match is preceded by the text since the last one, so text blocks alternate with
		// image and cut blocks; e.g. "a<img src='x.jpg'>b" gives edit_text "a", image_view
		// "x.jpg", edit_text "b" and a count of 3.
		while (matcher.find()) {
			putBlock(bundle, count++, "edit_text", bodyHtml.substring(start, matcher.start()));
			if (matcher.group(1) != null)
				putBlock(bundle, count++, "image_view", matcher.group(1));
			else if (matcher.group().startsWith("</"))
				putBlock(bundle, count++, "cut_view_end", "");
			else
				putBlock(bundle, count++, "cut_view_begin", matcher.group(2) == null ? "" : matcher.group(2));
			start = matcher.end();
		}
		// The trailing text is always added, so the bundle ends with an edit_text block even when
		// it is empty; an empty body gives a single empty block and a count of 1.
		putBlock(bundle, count++, "edit_text", bodyHtml.substring(start));
		// RichEditView.loadFromBundle reads blocks 0 to count-1 by the index-suffixed keys
		// putBlock writes.
		bundle.putInt("rich_edit_count", count);
		return bundle;
	}

	private static void putBlock(Bundle bundle, int index, String type, String content) {
		bundle.putString("rich_edit_type" + index, type);
		bundle.putString("rich_edit_content" + index, content);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled pickers, camera and sub-screens change nothing.
		if (resultCode != RESULT_OK)
			return;
		if (requestCode == REQUEST_PICK_IMAGE || requestCode == REQUEST_TAKE_IMAGE) {
			Uri uri = requestCode == REQUEST_TAKE_IMAGE ? fileUri : Utils.getImageUri(this, data);
			if (uri != null) {
				mControlView.insertImage(uri);
				// Counted after inserting, so the buttons turn off as soon as the limit is
				// reached.
				if (mControlView.getText().url.size() >= Constants.MAX_IMAGE_IN_POST)
					setButtonStatus(true);
			}
		} else if (requestCode == REQUEST_SETTING && data != null) {
			objectSetting = new JSONObject(data.getStringExtra("objectSetting"));
		} else if (requestCode == REQUEST_TAGS && data != null) {
			tags = data.getStringExtra("objectTags");
			showTags();
		}
	}

	private void publish() {
		hideSoftKeyboard();
		final PostStorage postStorage = mControlView.getHtmlContentRichEditView();
		if (!isOnline()) {
			showAlertDialog(getString(R.string.network_problem));
		} else if (postStorage.url.size() == 0 && Html.fromHtml(postStorage.body).toString().trim().length() == 0) {
			showAlertDialog(getString(R.string.please_input_your_message));
		} else {
			showProgressDialog(getString(isEdit ? R.string.edit_post : R.string.loading), null);
			// Without images the post goes out at once; otherwise the album lookup and uploads run
			// first and PostEventTask is started from the end of uploadImage.
			if (postStorage.url.size() == 0) {
				new PostEventTask(this, mRequestQueue, postStorage.body).execute();
				return;
			}
			// the upload needs the id of the user's album
			GetPhotoAlbumAsyncTask.excute(this, mRequestQueue, Request.Method.GET,
					"https://api.example:81/os/1.0/rest/albums/" + userId + "/@self",
					new GetPhotoAlbumAsyncTask.GetAlbumCallback() {
						@Override
						public void callback(int albumId) {
							uploadImage(albumId, postStorage, 0);
						}

						@Override
						public void onError(String message) {
							hideProgressDialog();
							showAlertDialog(message);
						}
					});
		}
	}

	/**
	 * Uploads the local images one by one, putting their web addresses into the body, then posts.
	 */
	private void uploadImage(final int albumId, final PostStorage postStorage, final int index) {
		// Past the last image the body now holds only web addresses, so the entry is sent.
		if (index >= postStorage.url.size()) {
			new PostEventTask(this, mRequestQueue, postStorage.body).execute();
			return;
		}
		final String fileName = postStorage.url.get(index);
		// Images already on the web are left as they are and the next one is tried.
		if (fileName.contains("http:/") || fileName.contains("https:/")) {
			uploadImage(albumId, postStorage, index + 1);
			return;
		}
		UploadImageAsyncTask.upload(this, albumId, fileName, new UploadImageAsyncTask.UploadImageCallback() {
			@Override
			public void callback(String url) {
				postStorage.body = postStorage.body.replace(Uri.parse(fileName).getPath(), url);
				// The next upload starts only from this callback, so images go up one at a time in
				// list order.
				uploadImage(albumId, postStorage, index + 1);
			}

			@Override
			public void onError(Exception e) {
				// A failed upload stops the chain and nothing is posted.
				hideProgressDialog();
				showAlertDialog(getString(R.string.network_problem));
			}
		});
	}

	/**
	 * Sends the finished body as LJ.XMLRPC.postevent or editevent; the other fields are read from
	 * the activity when the request is built.
	 */
	class PostEventTask extends VolleyAsyncTask {
		String body;

		PostEventTask(Context context, RequestQueue queue, String body) {
			super(context, queue, Request.Method.POST, URL_XMLRPC);
			this.body = body;
		}

		@Override
		public void onPreExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int index) {
			XMLBodyRequest xmlBody = new XMLBodyRequest();
			xmlBody.setOauth(true);
			if (!usejournal.equals(""))
				xmlBody.put("usejournal", "string", usejournal);
			if (isEdit) {
				// The entry id comes from "postId" when present, else "ditemid".
				xmlBody.put("ditemid", "string", "" + (objectData.has("postId") ? objectData.get("postId")
						: objectData.get("ditemid")));
			} else {
				Calendar now = Calendar.getInstance();
				xmlBody.put("year", "i4", now.get(Calendar.YEAR));
				// Calendar.MONTH counts from 0, so 1 is added; the entry is dated with the
				// device's current local time.
				xmlBody.put("mon", "i4", now.get(Calendar.MONTH) + 1);
				xmlBody.put("day", "i4", now.get(Calendar.DAY_OF_MONTH));
				xmlBody.put("hour", "i4", now.get(Calendar.HOUR_OF_DAY));
				xmlBody.put("min", "i4", now.get(Calendar.MINUTE));
			}
			xmlBody.put("event", "string", body);
			xmlBody.put("subject", "string", ed_title.getText().toString());
			String security = objectSetting.getString("security");
			xmlBody.put("security", "string", security);
			// allowmask is sent only for "usemask" security; other levels ignore it.
			if (security.equals("usemask"))
				xmlBody.put("allowmask", "i4", objectSetting.getInt("allowmask"));
			// The settings keep "on" as 1 while the server takes "no..." flags, so each is
			// inverted: option_comment 1 sends opt_nocomments 0.
			xmlBody.put("props", new StructValue()
					.setData("opt_nocomments", "boolean", objectSetting.getInt("option_comment") == 1 ? 0 : 1)
					.setData("opt_noemail", "boolean", objectSetting.getInt("option_email_notification") == 1 ? 0 : 1)
					.setData("taglist", "string", tags));
			VolleyRequest request = arrayRequest.get(index);
			OAuth.getInstance().signVolleyRequest(request);
			request.setPostData(xmlBody.createXMLRequest(isEdit ? "LJ.XMLRPC.editevent" : "LJ.XMLRPC.postevent"));
		}

		@Override
		public void onPostExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int index, String response) {
			hideProgressDialog();
			try {
				JSONObject value = XMLBodyResponse.parseXMLResponse(response).getJSONObject("value");
				// A fault keeps the screen open with the server's message so the user can retry.
				if (value.has("faultCode")) {
					showAlertDialog(value.getString("faultString"));
				} else {
					// Only a new entry clears the draft; an edit never wrote one.
					if (!isEdit)
						LJSharedPreference.setDraftPost(AddPostActivity.this, "");
					Intent intent = new Intent();
					intent.putExtra("from", AddPostActivity.class.getSimpleName());
					setResult(RESULT_OK, intent);
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				showAlertDialog(getString(R.string.error_data));
			}
		}

		@Override
		public void onErrorExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int index, VolleyError error) {
			hideProgressDialog();
			showAlertDialog(getString(R.string.network_problem));
		}

		@Override
		public void onErrorBeforeRun(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int index) {
			hideProgressDialog();
		}
	}

	@Override
	public void onBackPressed() {
		back();
	}

	/**
	 * A new entry with any text is kept as the draft post.
	 */
	private void back() {
		hideSoftKeyboard();
		if (!isEdit) {
			String subject = ed_title.getText().toString();
			String body = mControlView.getText().body;
			if (!Utils.isStringEmpty(subject) || !Utils.isStringEmpty(Html.fromHtml(body).toString().trim())) {
				LJSharedPreference.setDraftPost(this,
						new JSONObject().put("subject", subject).put("body", body).toString());
			}
		}
		finish();
	}
}
