/*
 * Lets a signed-in user write a new comment, reply to a comment, or edit an existing comment in a
 * rich editor, then sends it to the server as an XML-RPC request. Callers choose the mode through
 * three static launchers, whose intent extras onCreate reads, or restores from the saved-state
 * bundle after recreation. A null edit body with a zero parent id means a new top-level comment,
 * and only that mode offers or saves a per-user draft in shared preferences. Submitting first
 * fetches an album id when the editor holds images and uploads local images one at a time,
 * swapping their paths for the returned URLs. postMessage then starts the add or edit task, which
 * sets RESULT_OK and finishes on success.
 */
package com.galrirex.client;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.galrirex.client.asynctask.GetPhotoAlbumAsyncTask;
import com.galrirex.client.asynctask.GetPhotoAlbumAsyncTask.GetAlbumCallback;
import com.galrirex.client.asynctask.UploadImageAsyncTask;
import com.galrirex.client.asynctask.UploadImageAsyncTask.UploadImageCallback;
import com.galrirex.client.http.VolleyAsyncTask;
import com.galrirex.client.http.VolleyRequest;
import com.galrirex.client.oauth.OAuth;
import com.galrirex.client.sharedpreference.LJSharedPreference;
import com.galrirex.client.utils.Constants;
import com.galrirex.client.utils.LJLog;
import com.galrirex.client.utils.Utils;
import com.galrirex.client.utils.XMLBodyRequest;
import com.galrirex.client.utils.XMLBodyResponse;
import com.galrirex.client.view.RichEditView;
import com.galrirex.client.view.RichEditView.PostStorage;
import com.galrirex.client.widget.ConfirmDialog;
import com.galrirex.client.xml2json.JSONObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddCommentActivity extends BaseActivity{
	/**
	 * Rich editor that holds the comment as text and image entries; its getText and
	 * getHtmlContentRichEditView return a PostStorage with an HTML body and a list of image URLs.
	 */
	RichEditView mControlView;

	/**
	 * Journal name sent as the "journal" parameter of both requests; showAddComment fills it with
	 * the same value as journalNameReply.
	 */
	String journal;
	String journalNameReply;
	String journalPicReply;
	/**
	 * Post id read from the "postId" extra, defaulting to 0, and sent as "ditemid" when adding.
	 */
	int ditemId;
	/**
	 * Id of the comment being replied to. 0 means a top-level comment: the parent parameter is
	 * then left out and the draft logic applies.
	 */
	long parentId;
	String bodyTextParent;
	/**
	 * Id of the comment being edited, sent as "dtalkid"; 0 when not editing.
	 */
	long commentId;
	/**
	 * A non-null value marks edit mode. It seeds the editor, labels the submit button Done and
	 * routes postMessage to the edit task.
	 */
	String bodyCommentEdit;
	/**
	 * Parsed from the stored user info. It keys this user's entry in the draft JSON and forms part
	 * of the album URL, and stays 0 until the login result arrives if nobody is signed in.
	 */
	int userLoginId;
	String userLoginName;
	String userLoginAvatar;

	/**
	 * Camera output target. It is kept in the saved state under "uri_image" so that a recreated
	 * activity can still insert the captured photo.
	 */
	Uri fileUri;

	DisplayImageOptions options;
	ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Request codes for the gallery pick and the camera capture; onActivityResult also handles 10
	 * for login and 1001 for another image result.
	 */
	final int CONSTANS_PICK_IMAGE = 100,CONSTANS_TAKE_IMAGE = 101;

	/**
	 * True while the gallery and camera buttons are disabled; both click handlers ignore taps
	 * while it is set.
	 */
	boolean isAddedImage = false;

	/**
	 * Starts new-comment mode: no parentId, commentId or bodyCommentEdit extras are set, so
	 * onCreate reads 0, 0 and null, and the journal extra takes journalNameReply.
	 */
	public static void showAddComment(BaseActivity mContext,String journalNameReply, String journalPicReply,int postId){
		Intent intent = new Intent(mContext, AddCommentActivity.class);
		intent.putExtra("journal", journalNameReply);
		intent.putExtra("journalNameReply", journalNameReply);
		intent.putExtra("journalPicReply", journalPicReply);
		intent.putExtra("postId", postId);
		mContext.startActivityForResult(intent, Constants.CONSTANT_COMMENT);
	}
	
	/**
	 * Starts reply mode. A non-zero parentId skips the draft prompt, while passing 0 makes it
	 * behave like a new top-level comment, draft included.
	 */
	public static void showReplyComment(BaseActivity mContext,String journal,String journalNameReply, String journalPicReply,int postId,long parentId,String bodyTextParent){
		Intent intent = new Intent(mContext, AddCommentActivity.class);
		intent.putExtra("journal", journal);
		intent.putExtra("journalNameReply", journalNameReply);
		intent.putExtra("journalPicReply", journalPicReply);
		intent.putExtra("postId", postId);
		intent.putExtra("parentId", parentId);
		intent.putExtra("bodyTextParent", bodyTextParent);
		mContext.startActivityForResult(intent, Constants.CONSTANT_COMMENT);
	}

	/**
	 * Starts edit mode. The non-null bodyCommentEdit becomes the editor's starting content, and
	 * commentId identifies the comment on the server.
	 */
	public static void showEditComment(BaseActivity mContext,String journal, String journalNameReply, String journalPicReply,int postId, long commentId,long parentCommentId, String bodyTextParent,String bodyCommentEdit){
		Intent intent = new Intent(mContext, AddCommentActivity.class);
		intent.putExtra("journal", journal);
		intent.putExtra("journalNameReply", journalNameReply);
		intent.putExtra("journalPicReply", journalPicReply);
		intent.putExtra("postId", postId);
		intent.putExtra("commentId", commentId);
		intent.putExtra("parentId", parentCommentId);
		intent.putExtra("bodyTextParent", bodyTextParent);
		intent.putExtra("bodyCommentEdit", bodyCommentEdit);
	    mContext.startActivityForResult(intent, Constants.CONSTANT_COMMENT);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_comment);

		mControlView = (RichEditView)findViewById(R.id.rich_comment);
		
		// User fields are loaded before any mode handling because the draft lookup below is keyed
		// on userLoginId. The id is parsed from a string concatenation, so a numeric or a string
		// JSON value both work.
		if(LJSharedPreference.isLogin(AddCommentActivity.this)){
			JSONObject jsonObjectUser = new JSONObject(LJSharedPreference.getUserInfo(AddCommentActivity.this));
			userLoginId = Integer.parseInt("" + jsonObjectUser.get("userid"));
			userLoginAvatar = jsonObjectUser.has("defaultpicurl") ? jsonObjectUser.getString("defaultpicurl") : "";
			userLoginName = jsonObjectUser.getString("username");
		}

		// Custom action bar: the left area cancels (and may save a draft), the right area submits.
		View action_bar_custom = LayoutInflater.from(this).inflate(R.layout.view_actionbar_custom_post, null);
		((RelativeLayout)action_bar_custom.findViewById(R.id.lay_left)).setOnClickListener(mCancelClick);
		((RelativeLayout)action_bar_custom.findViewById(R.id.lay_right)).setOnClickListener(mAddClick);

		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setCustomView(action_bar_custom);

		// A null bundle means a fresh launch that reads the intent; otherwise the fields come back
		// from the keys saveDraft wrote.
		if(savedInstanceState == null){
			journal = getIntent().getStringExtra("journal");
			journalNameReply = getIntent().getStringExtra("journalNameReply");
			journalPicReply = getIntent().getStringExtra("journalPicReply");
			ditemId = getIntent().getIntExtra("postId", 0);
			parentId = getIntent().getLongExtra("parentId", 0);
			bodyTextParent = getIntent().getStringExtra("bodyTextParent");
			commentId = getIntent().getLongExtra("commentId", 0);
			bodyCommentEdit = getIntent().getStringExtra("bodyCommentEdit");

			if(bodyCommentEdit == null)
				((TextView)action_bar_custom.findViewById(R.id.tv_right)).setText(getString(R.string.add_button));
			else
				((TextView)action_bar_custom.findViewById(R.id.tv_right)).setText(getString(R.string.done_button));
			// Only a new top-level comment checks for a draft. The preference holds a JSON object
			// keyed by user id, e.g. {"42":"<p>hi</p>"}. If user 42 has a non-empty value, the
			// restore dialog is shown and it calls initialData itself; otherwise initialData runs
			// at once.
			if(bodyCommentEdit == null && parentId == 0){
				String draftString = LJSharedPreference.getDraftComment(AddCommentActivity.this);
				JSONObject draftJson;
				// A missing or empty preference becomes an empty object, so has() returns false
				// and no dialog appears.
				if(!Utils.isStringEmpty(draftString))draftJson = new JSONObject(LJSharedPreference.getDraftComment(AddCommentActivity.this));
				else draftJson = new JSONObject();
				if(draftJson.has("" + userLoginId) && !Utils.isStringEmpty(draftJson.getString("" + userLoginId))){
					showDialogRestoreDraft(draftJson);
				}else{
					initialData(savedInstanceState);
				}
			}else{
				initialData(savedInstanceState);
			}
		}else{
			// The post id comes back under "ditemId", the key saveDraft uses, not the "postId"
			// intent key.
			journal = savedInstanceState.getString("journal");
			journalNameReply = savedInstanceState.getString("journalNameReply");
			journalPicReply = savedInstanceState.getString("journalPicReply");
			ditemId = savedInstanceState.getInt("ditemId",0);
			parentId = savedInstanceState.getLong("parentId",0);
			bodyTextParent = savedInstanceState.getString("bodyTextParent");
			commentId = savedInstanceState.getLong("commentId",0);
			bodyCommentEdit = savedInstanceState.getString("bodyCommentEdit");

			if(bodyCommentEdit == null)
				((TextView)action_bar_custom.findViewById(R.id.tv_right)).setText(getString(R.string.add_button));
			else
				((TextView)action_bar_custom.findViewById(R.id.tv_right)).setText(getString(R.string.done_button));

			// Restores the camera target so that a capture result arriving after recreation can be
			// inserted.
			if(savedInstanceState.containsKey("uri_image")){
				fileUri = Uri.parse(savedInstanceState.getString("uri_image")); 
			}

			// loadDraft refills the editor from the saved body and then calls initialData with
			// this non-null bundle.
			loadDraft(savedInstanceState);
		}

	}

	/**
	 * Sets up the avatar, the reply header, the action buttons, the initial content and the
	 * content listener. On the draft path it runs only once the restore dialog is answered.
	 */
	private void initialData(Bundle savedInstanceState){
		// The placeholder avatar is used while loading, for an empty URI and on failure; images
		// are cached on disk and decoded as RGB_565.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.img_avatar)
		.showImageForEmptyUri(R.drawable.img_avatar)
		.showImageOnFail(R.drawable.img_avatar)
		.resetViewBeforeLoading(true)
		.cacheOnDisk(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true)
		.build();

		// INIT INFO
		final ImageView imgAvatar = (ImageView) findViewById(R.id.img_avatar_reply);
		// The listener forces the placeholder when loading starts, fails or is cancelled, or when
		// it completes with a null bitmap.
		imageLoader.displayImage(journalPicReply, imgAvatar,options, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, final View view) {
				((ImageView)view).setImageResource(R.drawable.img_avatar);
			}

			@Override
			public void onLoadingFailed(String imageUri, final View view,
					FailReason failReason) {
				((ImageView)view).setImageResource(R.drawable.img_avatar);
			}

			@Override
			public void onLoadingComplete(String imageUri, final View view,
					Bitmap bitmap) {
				if(bitmap != null)((ImageView)view).setImageBitmap(bitmap);
				else ((ImageView)view).setImageResource(R.drawable.img_avatar);
			}

			@Override
			public void onLoadingCancelled(String imageUri, final View view) {
				((ImageView)view).setImageResource(R.drawable.img_avatar);
			}
		});

		((TextView)this.findViewById(R.id.tv_name_reply_to)).setText(journalNameReply);
		// The parent comment's HTML is rendered and capped at five lines; tapping the header
		// toggles the full-text panel.
		if(bodyTextParent != null){
			((TextView)this.findViewById(R.id.tv_text_reply)).setText(Html.fromHtml(bodyTextParent));
			((TextView)this.findViewById(R.id.tv_text_reply)).setMaxLines(5);
		}
		((RelativeLayout)this.findViewById(R.id.lay_reply_info)).setOnClickListener(mShowTextRepplyTo);

		// INFO ACTION
		((RelativeLayout)this.findViewById(R.id.lay_add_link)).setOnClickListener(mAddLinkClick);
		((RelativeLayout)this.findViewById(R.id.lay_gallery)).setOnClickListener(mGalleryClick);
		((RelativeLayout)this.findViewById(R.id.lay_camera)).setOnClickListener(mCameraClick);

		// INIT CONTENT
		if(savedInstanceState == null){
			// Content is seeded only when the bundle is null. Edit mode splits the existing HTML
			// with createBundle and disables image buttons when loadFromBundle returns more than
			// 9; other modes get the placeholder message.
			if(bodyCommentEdit != null){
				int countImage = mControlView.loadFromBundle(createBundle(bodyCommentEdit));
				if(countImage > 9)setButtonStatus(true);
			}else mControlView.setData(getString(R.string.your_message));
			
		}

		((RelativeLayout)getSupportActionBar().getCustomView().findViewById(R.id.lay_right)).setEnabled(false);
		((TextView)getSupportActionBar().getCustomView().findViewById(R.id.tv_right)).setTextColor(Color.GRAY);
		// Submit was just disabled and greyed, even in edit mode; from here the listener
		// re-evaluates it on each content change.
		mControlView.setOnContentChangeListener(mOnContentChangeListener);
	}

	/**
	 * Asks whether to restore the user's stored draft; the activity UI is built only from inside
	 * the button handlers.
	 */
	private void showDialogRestoreDraft(final JSONObject jsonObject){
		final ConfirmDialog confirmDialog = new ConfirmDialog(AddCommentActivity.this);
		confirmDialog.setMessage(getString(R.string.do_you_want_to_restore_draft));
		confirmDialog.setOkButtonClick(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The UI is built first with a null bundle, which sets the placeholder, and the
				// draft then replaces that content.
				initialData(null);
				loadDataFromDraft(jsonObject);
				RichEditView.PostStorage postStorage = mControlView.getText();
				ArrayList<String> datas = postStorage.url;
				String string = Html.fromHtml(postStorage.body).toString();
				// The submit state is set directly from the restored content: disabled only when
				// there are no images and the HTML-stripped body is empty.
				if(datas.size() == 0 && TextUtils.isEmpty(string)){
					((RelativeLayout)getSupportActionBar().getCustomView().findViewById(R.id.lay_right)).setEnabled(false);
					((TextView)getSupportActionBar().getCustomView().findViewById(R.id.tv_right)).setTextColor(Color.GRAY);
				}else{
					((RelativeLayout)getSupportActionBar().getCustomView().findViewById(R.id.lay_right)).setEnabled(true);
					((TextView)getSupportActionBar().getCustomView().findViewById(R.id.tv_right)).setTextColor(Color.WHITE);
				}
				confirmDialog.dismiss();
			}
		});

		// Declining leaves the stored draft in preferences; back replaces it only when the editor
		// body is non-empty.
		confirmDialog.setCancelButtonClick(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((RelativeLayout)getSupportActionBar().getCustomView().findViewById(R.id.lay_right)).setEnabled(false);
				((TextView)getSupportActionBar().getCustomView().findViewById(R.id.tv_right)).setTextColor(Color.GRAY);
				initialData(null);
				confirmDialog.dismiss();
			}
		});

		confirmDialog.show();
	}

	/**
	 * Reads this user's draft value, which showDialogRestoreDraft has already found non-empty, and
	 * loads it through createBundle.
	 */
	private void loadDataFromDraft(JSONObject draftJson){
		String comment = draftJson.getString("" + userLoginId);
		mControlView.loadFromBundle(createBundle(comment));
	}

	/**
	 * true disables both image sources and shows their inactive icons; false enables them with the
	 * active icons. The flag is stored so that the click handlers can check it.
	 */
	public void setButtonStatus(boolean disable){
		isAddedImage = disable;
		if(disable){
			((RelativeLayout)findViewById(R.id.lay_gallery)).setEnabled(false);
			((ImageView)findViewById(R.id.img_gallery)).setImageResource(R.drawable.img_post_gallery);
			((RelativeLayout)findViewById(R.id.lay_camera)).setEnabled(false);
			((ImageView)findViewById(R.id.img_camera)).setImageResource(R.drawable.img_post_camera);
		}else{
			((RelativeLayout)findViewById(R.id.lay_gallery)).setEnabled(true);
			((ImageView)findViewById(R.id.img_gallery)).setImageResource(R.drawable.img_post_gallery_active);
			((RelativeLayout)findViewById(R.id.lay_camera)).setEnabled(true);
			((ImageView)findViewById(R.id.img_camera)).setImageResource(R.drawable.img_post_camera_active);
		}
	}

	/*
	 * Splits the HTML body into alternating text and image entries for the rich editor
	 */
	private Bundle createBundle(String bodyHtml){
		Utils.log("ContentView", bodyHtml);
		Bundle bundle = new Bundle();
		// Captures the src of each img tag, quoted with ' or ".
		Pattern urlPattern = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
		Matcher urlMatcher = urlPattern.matcher(bodyHtml);
		StringBuffer sb = new StringBuffer();
		int count = 0;
		// appendReplacement with an empty string drops the tag and moves the text before it into
		// sb, and sb is reset after each tag. Example: "a<img src='x.jpg'>b" gives 0=edit_text
		// "a", 1=image_view "x.jpg", 2=edit_text "b" and a count of 3. Two adjacent tags leave an
		// empty text entry between them.
		while(urlMatcher.find()) {
			urlMatcher.appendReplacement(sb,"");
			bundle.putString("rich_edit_type" + count, "edit_text");
			bundle.putString("rich_edit_content" + count, sb.toString());
			sb = new StringBuffer();
			count++;
			bundle.putString("rich_edit_type" + count, "image_view");
			bundle.putString("rich_edit_content" + count, urlMatcher.group(1));
			count++;
		}
		// The trailing text always forms the last entry, so the count is always odd; a body with
		// no tags gives a single text entry and a count of 1.
		urlMatcher.appendTail(sb);
		bundle.putString("rich_edit_type" + count, "edit_text");
		bundle.putString("rich_edit_content" + count, sb.toString());
		bundle.putInt("rich_edit_count", count + 1);
		return bundle;
	}

	/**
	 * When offline, an alert is shown. When not signed in, LoginActivity opens with request code
	 * 10 and {"from":"AddCommentActivity"}, and the result handler resumes the submit.
	 */
	OnClickListener mAddClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(isOnline()){
				if(LJSharedPreference.isLogin(AddCommentActivity.this)){
					excuteAddComment();
				}else{
					Intent intent = new Intent(AddCommentActivity.this,LoginActivity.class);
					JSONObject loginData = new JSONObject();
					loginData.put("from", AddCommentActivity.this.getClass().getSimpleName());
					intent.putExtra("data", loginData.toString());
					startActivityForResult(intent, 10);
				}	
			}else{
				showAlertDialog(getString(R.string.network_problem));
			}
		}
	};

	/**
	 * Hides the keyboard, then after 200 ms checks the network again, shows a progress dialog and
	 * starts the upload-or-post chain.
	 */
	private void excuteAddComment(){
		hideSoftKeyboard();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if(isOnline()){
					String string_title;
					if(bodyCommentEdit == null){
						string_title = getString(R.string.add_comment);
					}else{
						string_title = getString(R.string.edit_comment);
					}
					// The cancel listener is empty; each later step hides this dialog itself on
					// success or error.
					showProgressDialog(string_title, new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {

						}
					});
					// A non-empty URL list means an album lookup and uploads come before posting;
					// otherwise the body is posted as it stands.
					PostStorage postStorage = mControlView.getHtmlContentRichEditView();
					if(postStorage.url.size() > 0){
						String urlGetAlbum = "https://api.example:81/os/1.0/rest/albums/" + userLoginId + "/@self";
						// The album URL embeds userLoginId, which the login result refreshes
						// before this runs again.
						getPhotoAlbum(postStorage, urlGetAlbum);
					}else{
						String body = postStorage.body;
						postMessage(body);		
					}
				}else{
					showAlertDialog(getString(R.string.network_problem));
				}	
			}
		}, 200);
	}

	/**
	 * On success the callback receives the album id as an int and starts uploads at index 0; on
	 * error the dialog closes, the message is toasted and nothing is posted.
	 */
	private void getPhotoAlbum(final PostStorage postStorage,String urlGetAlbum){
		GetPhotoAlbumAsyncTask.excute(AddCommentActivity.this,mRequestQueue , Request.Method.GET, urlGetAlbum, new GetAlbumCallback() {

			@Override
			public void onError(String message) {
				hideProgressDialog();
				Toast.makeText(AddCommentActivity.this, message, Toast.LENGTH_LONG).show();
			}

			@Override
			public void callback(int object) {
				uploadImage(object, postStorage, 0);
			}
		});
	}

	/*
	 * Uploads local images one by one, replacing their paths in the body with the uploaded URLs
	 */
	private void uploadImage(final int albumId,final PostStorage postStorage,final int index){
		// Ends the recursion once the index passes the last URL and posts the body with its paths
		// replaced. Example: [local path A, https URL B] uploads A at index 0, skips B at index 1
		// and posts at index 2.
		if(index >= postStorage.url.size()){
			postMessage(postStorage.body);
		}else{
			final String fileName = postStorage.url.get(index);
			// Entries containing "http:/" or "https:/" count as already hosted and are left as
			// they are.
			if(!fileName.contains("http:/") && !fileName.contains("https:/")){
				UploadImageAsyncTask.upload(AddCommentActivity.this, albumId, fileName, new UploadImageCallback() {

					@Override
					public void onError(Exception errorMsg) {
						// A failed upload stops the chain and the comment is not posted.
						hideProgressDialog();
						Toast.makeText(AddCommentActivity.this, errorMsg.toString(), Toast.LENGTH_LONG).show();
					}

					@Override
					public void callback(String url) {
						Uri uri = Uri.parse(fileName);
						String fileNameReplace = uri.getPath();
						postStorage.body = postStorage.body.replace(fileNameReplace, url);
						// The next upload starts from this callback, so uploads run one after
						// another in list order.
						uploadImage(albumId, postStorage, index + 1);
					}
				});
			}else{
				uploadImage(albumId, postStorage, index + 1);
			}
		}
	}

	/**
	 * An empty body toasts a prompt and sends nothing. Otherwise the mode picks the task, with
	 * isShowDialog false because excuteAddComment already showed the progress dialog.
	 */
	private void postMessage(String body){
		if(!Utils.isStringEmpty(body)){
			if(bodyCommentEdit == null){
				new AddCommentAsyncTask(AddCommentActivity.this, mRequestQueue, Request.Method.POST, "https://api.example:81/interface/xmlrpc", body, false).execute();
			}else{
				new EditCommentAsyncTask(AddCommentActivity.this, mRequestQueue, Request.Method.POST, "https://api.example:81/interface/xmlrpc", body, false).execute();
			}
		}else{
			hideProgressDialog();
			Toast.makeText(AddCommentActivity.this, getString(R.string.please_input_your_comment), Toast.LENGTH_LONG).show();
		}
	}

	OnClickListener mCancelClick = new OnClickListener() {	
		@Override
		public void onClick(View v) {
			back();
		}
	};

	@Override
	public void onBackPressed() {
		back();
	}

	/**
	 * Used by both the cancel button and the system back key. After the same 200 ms delay it may
	 * store a draft, then finishes.
	 */
	private void back(){
		hideSoftKeyboard();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Existing drafts of other users are kept by parsing the whole object and changing
				// only this user's key.
				String draft = LJSharedPreference.getDraftComment(AddCommentActivity.this);
				JSONObject jsonDraft;
				if(!Utils.isStringEmpty(draft))jsonDraft = new JSONObject(LJSharedPreference.getDraftComment(AddCommentActivity.this));
				else jsonDraft = new JSONObject();
				String valueDraft = mControlView.getText().body;
				// Only a non-empty body overwrites the stored draft, so leaving with an empty
				// editor keeps the earlier draft. Only a new top-level comment is saved, matching
				// the modes in which a draft is offered.
				if(bodyCommentEdit == null && parentId == 0 && !Utils.isStringEmpty(valueDraft)){
					jsonDraft.put("" + userLoginId, valueDraft.toString());
					LJSharedPreference.setDraftComment(AddCommentActivity.this, jsonDraft.toString());
				}
				// No result is set here, so the caller receives RESULT_CANCELED.
				finish();
			}
		}, 200);
	}
	
	/**
	 * Shows or hides the full parent text; does nothing when there is no parent text.
	 */
	OnClickListener mShowTextRepplyTo = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(bodyTextParent != null){
				final RelativeLayout lay_info = (RelativeLayout) findViewById(R.id.lay_text_reply);
				if(lay_info.getVisibility() == View.GONE) lay_info.setVisibility(View.VISIBLE);
				else lay_info.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Enables submit when the editor holds an image or visible text. The body is stripped of HTML,
	 * newlines and whitespace, so "<p> </p>" becomes "" and keeps submit disabled.
	 */
	RichEditView.OnContentChaneListener mOnContentChangeListener  = new RichEditView.OnContentChaneListener() {
		@Override
		public void onContentChange() {
			PostStorage postStorage = mControlView.getText();
			ArrayList<String> datas = postStorage.url;
			String string = Html.fromHtml(postStorage.body).toString().replaceAll("\n", "").replaceAll("\\s", "");
			if(datas.size() == 0 && TextUtils.isEmpty(string)){
				((RelativeLayout)getSupportActionBar().getCustomView().findViewById(R.id.lay_right)).setEnabled(false);
				((TextView)getSupportActionBar().getCustomView().findViewById(R.id.tv_right)).setTextColor(Color.GRAY);
			}else{
				((RelativeLayout)getSupportActionBar().getCustomView().findViewById(R.id.lay_right)).setEnabled(true);
				((TextView)getSupportActionBar().getCustomView().findViewById(R.id.tv_right)).setTextColor(Color.WHITE);
			}
		}
	};

	/*
	 * Toggles the link input row
	 */
	OnClickListener mAddLinkClick = new OnClickListener() {
		// Toggles the link row. The Done listener is attached only while the row is visible, and
		// the icon switches between its active and inactive forms.
		@Override
		public void onClick(View v) {
			// Called before ed_link takes focus further down.
			mControlView.cachedLastFocusedEditText();
			final RelativeLayout lay_link = (RelativeLayout) findViewById(R.id.lay_link);
			if(lay_link.getVisibility() == View.GONE){
				((ImageView)findViewById(R.id.img_add_link)).setImageResource(R.drawable.img_post_add_link);
				lay_link.setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.lay_line_link)).setVisibility(View.VISIBLE);
				((EditText) findViewById(R.id.ed_link)).setOnEditorActionListener(mOnDoneListener);
				((EditText) findViewById(R.id.ed_link)).requestFocus();
			}else{
				((ImageView)findViewById(R.id.img_add_link)).setImageResource(R.drawable.img_post_add_link_active);
				lay_link.setVisibility(View.GONE);
				((TextView) findViewById(R.id.lay_line_link)).setVisibility(View.GONE);
				((EditText) findViewById(R.id.ed_link)).setOnEditorActionListener(null);
			}
		}
	};


	/**
	 * Ignored while image buttons are disabled; otherwise opens a chooser for picking from
	 * external images, answered under CONSTANS_PICK_IMAGE.
	 */
	OnClickListener mGalleryClick = new OnClickListener()  {
		@Override
		public void onClick(View v) {
			if(isAddedImage == false){
				Intent intent = new Intent(Intent.ACTION_PICK,  android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(Intent.createChooser(intent, "Select Picture"),CONSTANS_PICK_IMAGE);
			}
		}
	};

	/**
	 * Runs only on devices reporting a camera. The photo is written to fileUri through
	 * EXTRA_OUTPUT, and the result handler reads that field rather than the returned intent.
	 */
	OnClickListener mCameraClick = new OnClickListener()  {
		@SuppressLint("InlinedApi")
		@Override
		public void onClick(View v) {
			if(isAddedImage == false){
				if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
					Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					fileUri = Uri.fromFile(Utils.getOutputMediaFile());
					String filePath = fileUri.toString();
					Uri.parse(filePath);
					takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
					startActivityForResult(takePhotoIntent,CONSTANS_TAKE_IMAGE);
				}
			}
		}
	};

	/*
	 * Inserts the typed link when the done action is pressed
	 */
	TextView.OnEditorActionListener mOnDoneListener = new TextView.OnEditorActionListener() {
		// Handles only the Done action. An empty link returns false so the keyboard keeps its
		// default behaviour; a non-empty link is inserted, the row is hidden and cleared, its
		// listener is detached, and true is returned.
		@Override
		public boolean onEditorAction(TextView v, int actionId,
				KeyEvent event) {
			boolean consumed = false;
			if (actionId == EditorInfo.IME_ACTION_DONE){
				Spanned spanLink = ((EditText) findViewById(R.id.ed_link)).getText();
				if(Utils.isStringEmpty(spanLink.toString())){
					consumed = false;
				}else{
					mControlView.insertLink(spanLink.toString());
					((ImageView)findViewById(R.id.img_add_link)).setImageResource(R.drawable.img_post_add_link_active);
					((RelativeLayout)findViewById(R.id.lay_link)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.lay_line_link)).setVisibility(View.GONE);
					((EditText) findViewById(R.id.ed_link)).setOnEditorActionListener(null);
					((EditText) findViewById(R.id.ed_link)).setText("");
					Utils.log("InsertLink", "Insert Successfull");
					consumed = true;
				}
			}
			return consumed;
		}
	};

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent imageReturnedIntent) {

		// Every branch runs inside this try, so an exception, such as a failing image URI lookup,
		// is printed and the result is dropped.
		try{
			switch (requestCode) {
			case CONSTANS_PICK_IMAGE:
				if(resultCode == RESULT_OK){
					Uri uri = Utils.getImageUri(this, imageReturnedIntent);
					if(uri!=null){
						Utils.log("URIPickImageBeforeProcess", uri.toString());
						mControlView.insertImage(uri);

						final RichEditView.PostStorage postStorage = mControlView.getText();
						// More than 9 URLs, i.e. the tenth image, disables both image sources.
						if(postStorage.url.size() > 9){
							setButtonStatus(true);
						}
					}
				}
				break;
			case CONSTANS_TAKE_IMAGE:
				if (resultCode == RESULT_OK) {
					// Relies on fileUri set by the camera click or restored from the saved state.
					Uri uri = fileUri;
					Utils.log("URITakeImage", uri.toString());
					mControlView.insertImage(uri);

					final RichEditView.PostStorage postStorage = mControlView.getText();
					if(postStorage.url.size() > 9)setButtonStatus(true);
				}
				break;
			// After login the user id is re-read from preferences so that the album URL and draft
			// key use it, then the submit resumes.
			case 10:
				if(resultCode == RESULT_OK){
					JSONObject jsonObjectUser = new JSONObject(LJSharedPreference.getUserInfo(AddCommentActivity.this));
					userLoginId = Integer.parseInt("" + jsonObjectUser.get("userid"));
					excuteAddComment();
				}
				break;
			// Reads an "imageUri" string extra and logs the file size in megabytes, e.g. 1572864
			// bytes gives 1.5. After this single insert the image buttons are disabled.
			case 1001:
				if(resultCode == RESULT_OK && imageReturnedIntent != null){
					final Uri myUri = Uri.parse(imageReturnedIntent.getStringExtra("imageUri"));
					File f = new File(myUri.getPath());
					double size = (f.length() / 1024.0)/ 1024.0;
					LJLog.log("LOG", "file size: " + size);
					mControlView.insertImage(myUri);
					setButtonStatus(true);
				}
				break;
			default:
				break;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	};

	/**
	 * show alert dialog when return error
	 * 
	 * @param errorMes
	 */
	private void showErrorMessages(String errorMes) {
		// Only this exact server fault text is swapped for a localized string; any other message
		// is shown as received.
		if(errorMes.equals("Client error:  Not allowed to create comment")) {
			errorMes = this.getResources().getString(R.string.not_allowed_to_create_coment);
		}
		showAlertDialog(errorMes);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The camera target is stored before saveDraft and the superclass call, so onCreate can
		// find "uri_image".
		if(fileUri!=null)outState.putString("uri_image", fileUri.toString());
		saveDraft(outState);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Writes the editor body and every mode field into the state bundle, not into preferences;
	 * onCreate and loadDraft read these keys back.
	 */
	public void saveDraft(Bundle bundle){
		String strValue = mControlView.getText().body;
		bundle.putString("comment", strValue);
		bundle.putString("journal", journal);
		bundle.putString("journalNameReply", journalNameReply);
		bundle.putString("journalPicReply", journalPicReply);
		bundle.putInt("ditemId",ditemId);
		bundle.putLong("parentId", parentId);
		bundle.putString("bodyTextParent", bodyTextParent);
		bundle.putLong("commentId", commentId);
		bundle.putString("bodyCommentEdit", bodyCommentEdit);
	}	
	
	/**
	 * Both branches pass a non-null bundle to initialData, so its content seeding is skipped and
	 * the restored body is kept.
	 */
	public void loadDraft(Bundle bundle){
		if(bundle != null){
			String valueDraft;
			if(bundle.containsKey("comment")){
				valueDraft = bundle.getString("comment");
				mControlView.loadFromBundle(createBundle(valueDraft));
				initialData(bundle);
			}else{
				initialData(bundle);
			}
		}
	}
	/**
	 * Builds the LJ.XMLRPC.addcomment call in onPreExecute and, in onPostExecute, handles the
	 * reply by clearing the draft and finishing with RESULT_OK.
	 */
	private class AddCommentAsyncTask extends VolleyAsyncTask{
		String body;
		boolean isShowDialog;

		public AddCommentAsyncTask(Context context,
				RequestQueue request_queue, int method, String url,String body,boolean isShowDialog) {
			super(context, request_queue, method, url);
			this.body = body;
			this.isShowDialog = isShowDialog;
			Utils.log("URLRequestAddComment", url);
			Utils.log("Body", body);
		}

		@Override
		public void onPreExecute(RequestQueue queue,
				final ArrayList<VolleyRequest> arrayRequest,final int position) {
			// false on the paths in this class, since the caller already shows a progress dialog;
			// when true, cancelling the dialog cancels this request.
			if(isShowDialog){
				showProgressDialog(getString(R.string.add_comment),new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						arrayRequest.get(position).cancel();
					}
				});
			}


			// Each parameter carries an XML-RPC type: journal and body as string, ditemid as i4,
			// and parent as i4 only when parentId is above 0. auth_method "oauth" is added only
			// for a signed-in user.
			XMLBodyRequest xmlBodyRequest = new XMLBodyRequest();
			xmlBodyRequest.put("journal", "string", journal);
			xmlBodyRequest.put("ditemid", "i4", Integer.valueOf(ditemId));
			if(parentId > 0) xmlBodyRequest.put("parent", "i4", Long.valueOf(parentId));
			xmlBodyRequest.put("body", "string", body);
			if(LJSharedPreference.isLogin(AddCommentActivity.this))xmlBodyRequest.put("auth_method", "string","oauth");
			OAuth oAuth = OAuth.getInstance();
			// The request is signed before its XML post data is attached.
			oAuth.signVolleyRequest(arrayRequest.get(position));

			String xmlPostData = xmlBodyRequest.createXMLRequest("LJ.XMLRPC.addcomment");
			arrayRequest.get(position).setPostData(xmlPostData);
			Utils.log("XMLBodyRequestAddComment", xmlPostData);
		}

		@Override
		public void onPostExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest,int position,String result) {
			// A null result skips parsing, but the progress dialog is still hidden below.
			if(result!=null){
				try {
					JSONObject jsonResponse = XMLBodyResponse.parseXMLResponse(result);
					LJLog.log("JSONBodyResponse",jsonResponse.toString());
					// Only status "OK" counts as success. A missing or other status shows the
					// faultString, and a parsing exception is printed with no message shown.
					if (jsonResponse.getJSONObject("value").has("status")) {
						if (jsonResponse.getJSONObject("value").getString("status").equals("OK")) {
							String draft = LJSharedPreference.getDraftComment(AddCommentActivity.this);
							// On success of a new top-level comment the user's draft is blanked rather
							// than removed, which matches the empty-value check used when drafts are read.
							if(parentId == 0 && !Utils.isStringEmpty(draft)){
								JSONObject jsonDraft = new JSONObject(draft);
								jsonDraft.put("" + userLoginId,"");
								LJSharedPreference.setDraftComment(AddCommentActivity.this, jsonDraft.toString());
							}
							Intent intent = new Intent();
							intent.setAction("AddComment");
							// The result carries action "AddComment" and totalComment -1.
							intent.putExtra("totalComment", -1);
							setResult(RESULT_OK, intent);
							Utils.log("FinishAddComment","FinishAddComment");
							finish();
						}else{
							showErrorMessages(jsonResponse.getJSONObject("value").
									getString("faultString"));
						}
					}else{
						showErrorMessages(jsonResponse.getJSONObject("value").
								getString("faultString"));
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}

			hideProgressDialog();
		}

		/**
		 * Network and pre-run failures only close the progress dialog; no message is shown.
		 */
		@Override
		public void onErrorExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest,int position,VolleyError error) {
			hideProgressDialog();
		}

		@Override
		public void onErrorBeforeRun(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position) {
			hideProgressDialog();
		}

	}

	/**
	 * Same flow as the add task, but calls LJ.XMLRPC.editcomment with dtalkid set to commentId and
	 * sends no ditemid or parent.
	 */
	private class EditCommentAsyncTask extends VolleyAsyncTask{
		String body;
		boolean isShowDialog;
		public EditCommentAsyncTask(Context context,
				RequestQueue request_queue, int method, String url,String body,boolean isShowDialog) {
			super(context, request_queue, method, url);
			this.body = body;
			this.isShowDialog = isShowDialog;
			Utils.log("URLRequestEditComment", url);
			Utils.log("Body", body);
		}

		@Override
		public void onPreExecute(RequestQueue queue,
				final ArrayList<VolleyRequest> arrayRequest,final int position) {
			if(isShowDialog){
				showProgressDialog(getString(R.string.edit_comment),new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						arrayRequest.get(position).cancel();
					}
				});
			}

			XMLBodyRequest xmlBodyRequest = new XMLBodyRequest();
			xmlBodyRequest.put("journal", "string", journal);
			xmlBodyRequest.put("dtalkid", "i4", Long.valueOf(commentId));
			xmlBodyRequest.put("body", "string", body);
			if(LJSharedPreference.isLogin(AddCommentActivity.this))xmlBodyRequest.put("auth_method", "string","oauth");
			OAuth oAuth = OAuth.getInstance();
			oAuth.signVolleyRequest(arrayRequest.get(position));

			String xmlPostData = xmlBodyRequest.createXMLRequest("LJ.XMLRPC.editcomment");
			arrayRequest.get(position).setPostData(xmlPostData);
			Utils.log("XMLBodyRequestEditComment", xmlPostData);
		}

		@Override
		public void onPostExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest,int position,String result) {
			if(result!=null){
				try {
					JSONObject jsonResponse = XMLBodyResponse.parseXMLResponse(result);
					LJLog.log("JSONBodyResponse",jsonResponse.toString());

					// Success requires status "OK"; anything else shows the faultString.
					if(jsonResponse.getJSONObject("value").has("status") && jsonResponse.getJSONObject("value").getString("status").equals("OK")) {
						String draft = LJSharedPreference.getDraftComment(AddCommentActivity.this);
						if(bodyCommentEdit == null && !Utils.isStringEmpty(draft)){
							JSONObject jsonDraft = new JSONObject(draft);
							jsonDraft.put("" + userLoginId, "");
							LJSharedPreference.setDraftComment(AddCommentActivity.this, jsonDraft.toString());
						}
						Intent intent = new Intent();
						intent.setAction("EditComment");
						// The result carries action "EditComment" and no totalComment extra.
						setResult(RESULT_OK, intent);
						finish();
					}else{
						showErrorMessages(jsonResponse.getJSONObject("value").
								getString("faultString"));
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			hideProgressDialog();
		}

		@Override
		public void onErrorExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest,int position,VolleyError error) {
			// As with adding, a failure only closes the progress dialog.
			hideProgressDialog();

		}

		@Override
		public void onErrorBeforeRun(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position) {
			hideProgressDialog();
		}
	}

	public interface OnFinishAddComment{
		public void onResult(int action);
	}
}
