/*
 * Lets the user compose a reply comment to a post or to a parent comment, with a subject field, a
 * rich body in LJPostView, a formatting toolbar, and insertion of users, links and images. When
 * the Post menu item is chosen, any images found in the body are uploaded first. Progress and
 * completion arrive at XmlRpcServiceResultReceiver, which swaps the uploaded results into
 * mImagePathMap and then calls sendComment. A successful ADD_COMMENT result clears the stored
 * draft and closes the screen. Separately, every user interaction restarts a three-second timer
 * that rewrites a single LJCommentDraft row, and onCreate reloads that row when it exists.
 */
package com.rennevo.ljclient.ui;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rennevo.ljclient.LJClientApplication;
import com.rennevo.ljclient.Preferences;
import com.rennevo.ljclient.db.DatabaseHelper;
import com.rennevo.ljclient.objects.LJCommentDraft;
import com.rennevo.ljclient.objects.LJFriend;
import com.rennevo.ljclient.objects.LJLocalCachedImage;
import com.rennevo.ljclient.objects.LJUser;
import com.rennevo.ljclient.utils.CommonUtils;
import com.rennevo.ljclient.utils.FileUtils;
import com.rennevo.ljclient.utils.ImageUtils;
import com.rennevo.ljclient.xmlrpcservice.XmlRpcService;
import com.rennevo.ljclient.xmlrpcservice.XmlRpcServiceHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.galrirex.analysis.UserActionAnalysis;
import com.galrirex.client.R;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

/**
 * Extends OrmLite's base activity, so getHelper() returns the DatabaseHelper registered in the
 * static block below; the user, friend list, draft table and image cache lookups all go through
 * it.
 */
public class EditCommentActivity extends OrmLiteBaseActivity<DatabaseHelper> 
	implements ScrollViewListener, View.OnClickListener, View.OnFocusChangeListener, LJPostViewEventListener
{

	/**
	 * Uses the simple name of the runtime class as the log tag.
	 */
	private final String 	LOG_TAG = getClass().getSimpleName();
	/**
	 * Option menu ids, counted up from Menu.FIRST so the three items stay distinct.
	 */
	private static final int MENU_POSTEVENT     		= Menu.FIRST;
	private static final int MENU_DISCARD       		= Menu.FIRST + 1;
	private static final int MENU_SELECT_USERPIC       	= Menu.FIRST + 2;
	
	private ObservableScrollView	mScrollView;
	private EditText 				mSubject;
	private LJPostView 				mPost;
	
	private ImageButton 			mButtonCamera;
	private ImageButton 			mButtonInsertImage;
	private ImageButton 			mButtonFormatTextBold;
	private ImageButton 			mButtonFormatTextItalic;
	private ImageButton 			mButtonFormatTextStrike;
	private ImageButton 			mButtonInsert;
	private ImageButton 			mButtonInsertLjUser;
	private ImageButton 			mButtonInsertLink;
	
	/**
	 * Dialog ids, passed to showDialog and removeDialog and switched on in onCreateDialog.
	 */
	private static final int INSERT_DIALOG         = 1;
	private static final int LJ_USER_DIALOG        = 2;
	private static final int PROGRESS_DIALOG       = 3;
	private static final int SAVE_DRAFT_DIALOG     = 4;
	private static final int NO_CAMERA_DIALOG      = 5;
	private static final int UPGRADE_ACCOUNT_DIALOG = 6;
	private static final int COMMENT_SENT_ERROR_DIALOG     = 7;
	
	/**
	 * Request codes for startActivityForResult, switched on in onActivityResult; they are a
	 * separate namespace from the dialog ids, so equal values do not clash.
	 */
	private static final int SELECT_PICTURE				= 1;
	private static final int SELECT_PICTURE_FROM_CAMERA	= 2;
	private static final int ACTION_SELECT_USERPIC		= 3;
	
	/**
	 * Reply target; a parent id of -1 means the comment answers the post itself. onCreate may
	 * overwrite all three values with those of a stored draft.
	 */
	private int mPostId = -1;
	private long mParentCommentId = -1;
	private String mJournal;
	
	/**
	 * Records whether each style button is currently drawn as pressed; onClick flips the flag
	 * together with the matching toggle on mPost.
	 */
	private boolean mFormatTextBold = false;
	private boolean mFormatTextItalic = false;
	private boolean mFormatTextStrike = false;
	
	/**
	 * Receives results from the XML-RPC service; the receiver object is attached in
	 * registerReceivers and detached in onDestroy.
	 */
	private DetachableResultReceiver	mXmlRpcServiceResultsReceiver;
	private ProgressDialog 			mProgressDialog;
	/**
	 * The cancel listener and message are stashed here because onCreateDialog reads them when it
	 * rebuilds PROGRESS_DIALOG.
	 */
	private DialogInterface.OnCancelListener mDialogOnCancelListener;
	private String mProgressDialogMessage;
	private String mErrorMessage;
	
	/**
	 * Handler that runs the delayed draft autosave.
	 */
	private final Handler 			mHandler = new Handler();
	/**
	 * Destination of a camera shot; onSaveInstanceState and onRestoreInstanceState keep it across
	 * activity recreation.
	 */
	private Uri 					mOutputFileUri;
	static {
		// Runs once, before any instance calls getHelper, so OrmLite knows which helper class to
		// open.
		OpenHelperManager.setOpenHelperClass(DatabaseHelper.class);
	}
	
	private static final String STATE_UI_CAMERA_FILE = "com.rennevo.ljclient.camera.file";
	
	/**
	 * Keys come from mPost.getImagePathMap. Values start as local image paths and are replaced by
	 * the upload results before the comment is sent.
	 */
	private HashMap<Integer, String> mImagePathMap;
	
	/**
	 * Counters used only to build the "uploading image X of N" progress text.
	 */
	private int mTotalImages = 0;
	private int mUploadedImages = 0;
	
	private LJUser mUser;
	
	/**
	 * Stays null until a userpic is picked through UserpicSelectActivity; passed as-is to
	 * addComment.
	 */
	private String mUserpic = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Preferences.setContextLanguage(this);
		Log.v(LOG_TAG, "OnCreate");
		
		// Must run before setContentView, because window features cannot be requested after the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.edit_comment_screen);
		
		// Loaded once; onClick reads its account type to decide whether image buttons are allowed.
		mUser = getHelper().getUser();
		
		Intent intent = getIntent();
		mPostId = intent.getIntExtra("POST_ID", -1);
		mParentCommentId = intent.getLongExtra("PARENT_COMMENT_ID", -1);
		mJournal = intent.getStringExtra("JOURNAL");
		
		// Analytics: a parent id of -1 is reported as a reply to the post, any other value as a
		// reply to that comment.
		if (mParentCommentId == -1) {
			UserActionAnalysis.getInstance().onCommentReplyToPost(mJournal, null, mPostId);
		} else {
			UserActionAnalysis.getInstance().onCommentReplyToComment(mJournal, null, mPostId, 
					mParentCommentId);
		}
		
		// Must come before registerReceivers, since that call uses mPost, which setupViews
		// assigns.
		setupViews();
		
		mXmlRpcServiceResultsReceiver = new DetachableResultReceiver(new Handler());
		registerReceivers();
		
		// A stored draft replaces the post id, parent id and journal taken from the intent, and
		// refills the subject and body.
		LJCommentDraft draft = getHelper().getCommentDraft();
		if (draft != null) {
			mPostId = draft.getPostId();
			mParentCommentId = draft.getParentId();
			mJournal = draft.getJournal();
			mSubject.setText(draft.getSubject());
			mPost.setContentsFromHtml(draft.getBody());
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The key is absent when no camera shot was pending, so null is skipped.
		String outDir = savedInstanceState.getString(STATE_UI_CAMERA_FILE);
		if (outDir != null)
			mOutputFileUri = Uri.parse(outDir);

	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mOutputFileUri != null) {
			outState.putString(STATE_UI_CAMERA_FILE, mOutputFileUri.toString());
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v(LOG_TAG, "OnDestroy");
		// Detaches the result receiver so late service results do not reach this finished
		// activity, and cancels any pending autosave.
		unregisterReceivers();
		mPost.unregisterReceiver();
		mPost.recycleImages();
		mHandler.removeCallbacks(mSaveDraft);
		
		((LJClientApplication)getApplication()).stopTracker();
		
		System.gc();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		Resources res = getResources();
		switch(id)
		{
		case INSERT_DIALOG:
			{
				// Item positions 0 and 1 in the string array map to inserting a user and a link in
				// the click handler below.
				MenuListAdapter adapter = new MenuListAdapter(
						this,
						R.layout.custom_list_line2,
						getResources().getStringArray(R.array.insert_array_comments));
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.insert_dialog)
				.setAdapter(adapter, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
						case 0:
							{
								// If body text is selected, it is inserted as the user name
								// directly; otherwise the user picker dialog is opened.
								String user = mPost.getCurrentSelection();
								if (user == null)
								{
									removeDialog(LJ_USER_DIALOG);
									showDialog(LJ_USER_DIALOG);
								}
								else
								{
									mPost.insertUser(user);
								}
								break;
							}
						case 1:
							{
								mPost.insertLink();
								break;
							}
						}
					}
				})
				.create();
			}
			break;
		case LJ_USER_DIALOG:
			{
				View insertUserView = LayoutInflater.from(this).inflate(R.layout.insert_user_dialog, null);
				final EditText user_text = (EditText) insertUserView.findViewById(R.id.text_user);
				
				ListView users_list = (ListView) insertUserView.findViewById(R.id.list_users);
				// The friend list is read from the database each time this dialog is created.
				List<LJFriend> friends = getHelper().getTableData(LJFriend.class);
				final ArrayAdapter<LJFriend> list_adapter = new ArrayAdapter<LJFriend>(this, R.layout.custom_list_line2, friends);
				users_list.setAdapter(list_adapter);
				
				TextWatcher filterTextWatcher = new TextWatcher() {

					public void afterTextChanged(Editable s) {
					}

					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						// Filters the friend list on every keystroke in the name field.
						list_adapter.getFilter().filter(s);
					}
				};
				
				user_text.addTextChangedListener(filterTextWatcher);
				
				users_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> arg0, View arg1, int position,
							long arg3) {
						LJFriend friend = list_adapter.getItem(position);
						
						// Where the tag goes depends on focus: into the subject as plain text when
						// the subject has focus, otherwise into the body view.
						if (mSubject.hasFocus()) {
							insertUserInSubject(friend);
						} else {
							mPost.insertUser(friend);
						}
						// Dismisses and discards the dialog, so the next showDialog builds it
						// again.
						removeDialog(LJ_USER_DIALOG);
					}
					
				});
				
				dialog = new AlertDialog.Builder(this)
										 .setTitle(res.getString(R.string.editevent_view_insertljuser))
										 .setView(insertUserView)
										 .setPositiveButton(R.string.common_ok,
										 		new DialogInterface.OnClickListener()
												 {
										 			public void onClick(DialogInterface dialog, int which)
										 			{
										 				// Both branches pass the trimmed text, since an
										 				// empty trimmed string is itself "".
										 				String user = user_text.getText().toString().trim();
										 				if (user.length() != 0)
										 					mPost.insertUser(user);
										 				else
										 					mPost.insertUser("");
										 			}
											 	}
										 	)
										 .setNegativeButton(R.string.common_cancel,
										 		new DialogInterface.OnClickListener()
												 {
										 			public void onClick(DialogInterface dialog, int which)
										 			{
										 				// do nothing
										 			}
										 		}
										 	)
										 .create();
			}
			break;
		case PROGRESS_DIALOG:
			// The message and cancel listener come from showProgressDialog; every caller shown
			// passes a null listener, so cancelling only dismisses the dialog.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(mProgressDialogMessage);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(mDialogOnCancelListener);
			dialog = mProgressDialog;
			break;
		case SAVE_DRAFT_DIALOG:
			// Save writes the draft and closes the screen. Delete empties the draft table and
			// closes the screen even when the cleanup throws.
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.comment)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage(R.string.save_comment_draft)
				.setPositiveButton(R.string.common_save,	
					new DialogInterface.OnClickListener() {
			        	public void onClick(DialogInterface dialog, int whichButton) {
			        		saveDraft();
			        		finish();
			        	}
			        })
			    .setNegativeButton(R.string.common_delete, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	try 
			        	{
							(getHelper()).cleanupTable(LJCommentDraft.class);
						} 
			        	catch (SQLException e) 
						{
							e.printStackTrace();
						}
			        	
			        	finish();
			        }
			    });

			dialog = builder.create();
			
			break;
		case NO_CAMERA_DIALOG:
		{
			dialog = new AlertDialog.Builder(this)
		    .setTitle(R.string.dialog_no_camera_title)
		    .setIcon(android.R.drawable.ic_dialog_alert)
		    .setMessage(R.string.dialog_no_camera_message)
		    .setPositiveButton(R.string.common_ok,
		    		new DialogInterface.OnClickListener()
		    		{
		    			public void onClick(DialogInterface dialog, int which)
		    			{
		    				//nothing
		    			}
		    		}
		    )
		    .create();
		}
			break;
		case UPGRADE_ACCOUNT_DIALOG:
			AlertDialog.Builder builder_sys = new AlertDialog.Builder(this);
			dialog = builder_sys.setTitle(res.getString(R.string.editevent_view_upgradeaccount))
			                    .setIcon(android.R.drawable.ic_dialog_info)
			                    .setMessage(res.getString(R.string.editevent_view_upgradeljaccounttext))
			        			.setPositiveButton(R.string.common_ok,  new DialogInterface.OnClickListener() {
			    		        	public void onClick(DialogInterface dialog, int whichButton)
			    		        	{
			    		        		//do nothing
			    		        	}
			    		        })
			        			.create();
			break;
		case COMMENT_SENT_ERROR_DIALOG:
			AlertDialog.Builder builder_error = new AlertDialog.Builder(this);
			// Uses the message set by the result receiver, falling back to the generic error text
			// when none was stored.
			String error_message = mErrorMessage;
			if(error_message == null)
				error_message = getString(R.string.comment_sent_error);
			builder_error.setMessage(error_message)
	        .setIcon(android.R.drawable.ic_dialog_info)
	        .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int whichButton) {
	    		//nothing
	    }
	    });
			dialog = builder_error.create();
			
			break;
		default:
			// Ids this switch does not know fall through to the platform implementation.
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	
	/**
	 * This adapter will display all menu choices.
	 *
	 */
	private class MenuListAdapter extends ArrayAdapter<String> {
		public MenuListAdapter(Context context, int textViewResourceId, String[] objects) {
			super(context, textViewResourceId, objects);
		}
		
		@Override 
		public View getView (int position, View convertView, ViewGroup parent) {
			TextView tv;
			// Reuses a recycled row when one is offered, so styling is applied only to new rows;
			// the text and icon are reset every time.
			if (convertView == null) {
				tv = new TextView(EditCommentActivity.this);
				tv.setBackgroundColor(Color.WHITE);
				tv.setBackgroundResource(android.R.drawable.list_selector_background);
				tv.setTextColor(Color.BLACK);
				tv.setTextSize(20);
				tv.setPadding(5, 15, 5, 15);
				tv.setCompoundDrawablePadding(20);
				tv.setGravity(Gravity.CENTER_VERTICAL);
			} else {
				tv = (TextView) convertView;
			}
			tv.setText(getItem(position));
			tv.setTextColor(Color.BLACK);
			switch (position) {
			case 0: 
				tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_toolbar_ljuser, 0, 0, 0);
				break;
			case 1:
				tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_toolbar_link, 0, 0, 0);
				break;
			default:
				break;
			}
			
			// Disabled rows are drawn grey, matching isEnabled.
			if(isEnabled(position))
				tv.setTextColor(Color.BLACK);
			else
				tv.setTextColor(Color.GRAY);
			
			return tv;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// While the subject has focus, only position 0 (insert user) is selectable; links can
			// only be inserted into the body.
			return (!mSubject.hasFocus() || (position == 0));
		}
	}
	
	private void registerReceivers()
	{
		// Attaches a fresh result handler and lets the post view register its own receiver.
		mXmlRpcServiceResultsReceiver.setReceiver(new XmlRpcServiceResultReceiver());
		mPost.registerReceiver();
	}
	
	private void unregisterReceivers()
	{
		mXmlRpcServiceResultsReceiver.clearReceiver();
	}
	
	private void initValues()
	{
		
	}
	
	private void setupViews()
	{
		mScrollView = (ObservableScrollView) findViewById(R.id.body_scroll_view);
		mScrollView.setScrollViewListener(this);
		
		mButtonCamera = (ImageButton) findViewById(R.id.button_camera);
 		
 		// The camera button is enabled only when the device reports a camera.
 		if(CommonUtils.deviceHasCamera(this))
 			mButtonCamera.setEnabled(true);
 		else
 			mButtonCamera.setEnabled(false);
		
		mButtonInsertImage = (ImageButton) findViewById(R.id.button_insert_image);
		mButtonFormatTextBold = (ImageButton) findViewById(R.id.button_format_text_bold);
		mButtonFormatTextItalic = (ImageButton) findViewById(R.id.button_format_text_italic);
		mButtonFormatTextStrike = (ImageButton) findViewById(R.id.button_format_text_strikethrough);
		mButtonInsert = (ImageButton) findViewById(R.id.button_insert);
		mButtonInsertLjUser = (ImageButton) findViewById(R.id.button_insert_ljuser);
		mButtonInsertLink = (ImageButton) findViewById(R.id.button_insert_link);
		
		// In the two portrait rotations a single Insert button opens a menu; in the two landscape
		// rotations separate user and link buttons are shown instead.
		switch(CommonUtils.getScreenRotation(this))
		{
		case Surface.ROTATION_0:
		case Surface.ROTATION_180:
			mButtonInsert.setVisibility(View.VISIBLE);
			mButtonInsertLjUser.setVisibility(View.GONE);
			mButtonInsertLink.setVisibility(View.GONE);
			break;
		case Surface.ROTATION_90:
		case Surface.ROTATION_270:
			mButtonInsert.setVisibility(View.GONE);
			mButtonInsertLjUser.setVisibility(View.VISIBLE);
			mButtonInsertLink.setVisibility(View.VISIBLE);
			break;
		}
		
		mButtonCamera.setOnClickListener(this);
		mButtonInsertImage.setOnClickListener(this);
		// Guards against layouts that lack some of these buttons.
		if(mButtonInsert != null)
			mButtonInsert.setOnClickListener(this);
		if(mButtonInsertLjUser != null)
			mButtonInsertLjUser.setOnClickListener(this);
		if(mButtonInsertLink != null)
			mButtonInsertLink.setOnClickListener(this);
		
		mButtonFormatTextBold.setOnClickListener(this);
		mButtonFormatTextItalic.setOnClickListener(this);
		mButtonFormatTextStrike.setOnClickListener(this);

		mSubject = (EditText) findViewById(R.id.edit_text_subject);
		mPost = (LJPostView) findViewById(R.id.body_layout);
		mSubject.setOnFocusChangeListener(this);
		
		ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		// getMemoryClass reports megabytes, so this approximates bytes; for example, 48 gives
		// 48,000,000, and a third of that (16,000,000) becomes mPost's memory limit.
		int mem_size_bytes = 1000000 * activityManager.getMemoryClass();
		Log.d("MEMORY_CLASS", "Memory class id "+ activityManager.getMemoryClass());
		
		mPost.setOnImageLongClickListener(this);
		mPost.clear();
		mPost.setMaxMemorySize(mem_size_bytes / 3);
		
		// Posted so it runs after layout, when the scroll view's drawing rect is valid; the top is
		// raised by 200 pixels (top 0 becomes -200) before the rect is handed to mPost.
		mScrollView.post(new Runnable() {
			public void run() {
				Rect scrollBounds = new Rect();
				mScrollView.getDrawingRect(scrollBounds);
				scrollBounds.top -= 200;
			    mPost.setParentViewRect(scrollBounds);
			}
		});
		
		mPost.updateContextLanguage();
	}
	
	@Override
	public void onUserInteraction() {
		// Debounces autosave: each interaction cancels the pending save and schedules a new one,
		// so the draft is written three seconds after the last interaction.
		mHandler.removeCallbacks(mSaveDraft);
		mHandler.postDelayed(mSaveDraft, 3000);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(LOG_TAG, "OnConfigurationChanged");
		switch(CommonUtils.getScreenRotation(this))
		{
		case Surface.ROTATION_0:
		case Surface.ROTATION_180:
			mButtonInsert.setVisibility(View.VISIBLE);
			mButtonInsertLjUser.setVisibility(View.GONE);
			mButtonInsertLink.setVisibility(View.GONE);
			break;
		case Surface.ROTATION_90:
		case Surface.ROTATION_270:
			mButtonInsert.setVisibility(View.GONE);
			mButtonInsertLjUser.setVisibility(View.VISIBLE);
			mButtonInsertLink.setVisibility(View.VISIBLE);
			break;
		}
		
		mScrollView.post(new Runnable() {
			public void run() {
				Rect scrollBounds = new Rect();
				mScrollView.getDrawingRect(scrollBounds);
				scrollBounds.top -= 200;
			    mPost.setParentViewRect(scrollBounds);
			}
		});
		mPost.reloadImages();
		super.onConfigurationChanged(newConfig);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		Preferences.setContextLanguage(this);
        super.onCreateOptionsMenu(menu);
        // Post, Userpic and Cancel items; onPrepareOptionsMenu adjusts their state before each
        // display.
        menu.add(0, MENU_POSTEVENT, 0, R.string.menu_post_event).setIcon(R.drawable.ic_menu_postnew);
        menu.add(0, MENU_SELECT_USERPIC, 0, R.string.preferences_userpic).setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(0, MENU_DISCARD, 0, R.string.common_cancel).setIcon(android.R.drawable.ic_menu_delete);
        return true;
    }
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {	
    	Preferences.setContextLanguage(this);
    	
    	if (menu != null)
    	{
    		MenuItem item_post = menu.findItem(MENU_POSTEVENT);
    		if (item_post != null)
    		{
    			// Post is enabled only when the body is non-empty; a subject alone does not enable
    			// it.
    			if(!mPost.isEmpty())
    				item_post.setEnabled(true);
    			else
    				item_post.setEnabled(false);
    			item_post.setTitle(R.string.menu_post_event);
    		}
    		menu.findItem(MENU_DISCARD).setTitle(R.string.common_cancel);
    	}
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Removing before showing forces onCreateDialog to rebuild the dialog with the new message;
     * each upload progress step relies on this.
     */
    private void showProgressDialog(String message, DialogInterface.OnCancelListener cancelListener)
	{
		mProgressDialogMessage = message;
		mDialogOnCancelListener = cancelListener;
		removeDialog(PROGRESS_DIALOG);
		showDialog(PROGRESS_DIALOG);
	}
	
	private void hideProgressDialog()
	{
		removeDialog(PROGRESS_DIALOG);
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	switch (item.getItemId()) 
    	{
		    case MENU_POSTEVENT:
		    	// With no images the comment is sent directly; otherwise the upload runs first and
		    	// the receiver sends the comment once it finishes.
		    	mImagePathMap = mPost.getImagePathMap();
		    	if (mImagePathMap.size() == 0) 
		    	{
		    		sendComment();
		        } 
		    	else
		    	{
		    		uploadImages();
		    	}
		        break;
		    case MENU_SELECT_USERPIC:
		    	Intent intent = new Intent(this, UserpicSelectActivity.class);
				startActivityForResult(intent, ACTION_SELECT_USERPIC);
		        break;
		    case MENU_DISCARD:
		        finish();
		        break;
	    }
    	return true;
	}
    
    private void sendComment() {
    	
    	// The progress dialog stays up until the receiver gets a result and hides it.
    	showProgressDialog(getString(R.string.comment_sending), null);
    	String subject = mSubject.getText().toString().trim();
		// An all-whitespace subject is sent as null rather than as an empty string.
		if (subject.length() == 0) {
			subject = null;
		}
		XmlRpcServiceHelper.addComment(this,
				mPostId,
				mParentCommentId,
				subject,
				mPost.getContentsHtml(mImagePathMap),
				mJournal,
				mUserpic,
				mXmlRpcServiceResultsReceiver);
    }
    
    private void uploadImages() {
    	// Resets progress, so the first message reads "1 of N"; for three images, "1 of 3".
    	mUploadedImages = 0;
    	mTotalImages = mImagePathMap.size();
    	String dialog_message = getString(R.string.editevent_view_uploadingimage) + 
		 						" " + (mUploadedImages + 1) + " " +
		 						getString(R.string.editevent_view_of) + " " + mTotalImages + "...";
    	showProgressDialog(dialog_message, null);
		String[] images = new String[mImagePathMap.size()];
		int index = 0;
		// Values are copied in the HashMap's iteration order. The receiver later writes results
		// back by iterating keySet over the same unchanged map, so the two orders line up.
		for (String value : mImagePathMap.values()) {
			images[index++] = value;
		}
		String album = Preferences.getAlbum();
		XmlRpcServiceHelper.uploadImages(this, images, album,								 		
				mXmlRpcServiceResultsReceiver);
    }
    
    private final Runnable mSaveDraft = new Runnable() 
	{
		public void run() 
		{
			saveDraft();
		}
	};
	
	/**
	 * Keeps a single draft: the table is emptied before the new row is added. If the cleanup
	 * throws, the row is still added.
	 */
	private void saveDraft() {
		
		LJCommentDraft draft = new LJCommentDraft();
		// Passing null gives the body HTML without the upload substitutions used when sending.
		draft.setBody(mPost.getContentsHtml(null));
		draft.setSubject(mSubject.getText().toString());
		draft.setJournal(mJournal);
		draft.setParentId(mParentCommentId);
		draft.setPostId(mPostId);
		
		try 
		{
			(getHelper()).cleanupTable(LJCommentDraft.class);
		} 
		catch (SQLException e) 
		{
			e.printStackTrace();
		}
		
		getHelper().addObjectToTable(draft, LJCommentDraft.class);
	}
    
    private void showInsertDialog()
	{
		removeDialog(INSERT_DIALOG);
		showDialog(INSERT_DIALOG);
	}

	public void onItemLongClick(View v) {
	}
	
	public void onScrollChanged(ObservableScrollView scrollView, int x,
			int y, int oldx, int oldy) {
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.button_camera: 
			// When the account type is 1, both image buttons show the upgrade dialog instead of
			// picking or taking a photo.
			if (mUser.getAccountType() == 1) {
				showDialog(UPGRADE_ACCOUNT_DIALOG);
			} else {
				launchCameraApp();
			}
			break;
		case R.id.button_insert_image:
			if (mUser.getAccountType() == 1) {
				showDialog(UPGRADE_ACCOUNT_DIALOG);
			} else {
				launchImageSelectionDialog();
			}
			break;
		case R.id.button_format_text_bold:
			// Each style button flips its own flag and pressed look, then toggles the same style
			// on mPost, so the button state and the view's style change together.
			if (mFormatTextBold) {
				mButtonFormatTextBold.setBackgroundResource(R.drawable.toolbar_button);
				mButtonFormatTextBold.setPressed(false);
				mFormatTextBold = false;
			} else {
				mButtonFormatTextBold.setBackgroundResource(R.drawable.btn_default_pressed);
				mButtonFormatTextBold.setPressed(true);
				mFormatTextBold = true;
			}
			mPost.toggleStyleBold();
			break;
		case R.id.button_format_text_italic:
			if (mFormatTextItalic) {
				mButtonFormatTextItalic.setBackgroundResource(R.drawable.toolbar_button);
				mButtonFormatTextItalic.setPressed(false);
				mFormatTextItalic = false;
			} else {
				mButtonFormatTextItalic.setBackgroundResource(R.drawable.btn_default_pressed);
				mButtonFormatTextItalic.setPressed(true);
				mFormatTextItalic = true;
			}
			mPost.toggleStyleItalic();
			break;
		case R.id.button_format_text_strikethrough:
			if (mFormatTextStrike) {
				mButtonFormatTextStrike.setBackgroundResource(R.drawable.toolbar_button);
				mButtonFormatTextStrike.setPressed(false);
				mFormatTextStrike = false;
			} else {
				mButtonFormatTextStrike.setBackgroundResource(R.drawable.btn_default_pressed);
				mButtonFormatTextStrike.setPressed(true);
				mFormatTextStrike = true;
			}
			mPost.toggleStyleStrikethrough();
			break;
		case R.id.button_insert:
			showInsertDialog();
			break;
		case R.id.button_insert_ljuser:
			{
				// Same selection-or-picker logic as position 0 of the Insert dialog, used when the
				// separate landscape button is shown.
				String user = mPost.getCurrentSelection();
				if (user == null) {
					removeDialog(LJ_USER_DIALOG);
					showDialog(LJ_USER_DIALOG);
				} else {
					mPost.insertUser(user);
				}
			}
			break;
		case R.id.button_insert_link:
			mPost.insertLink();
			break;
		}
	}
	
	public void onViewInteraction(boolean value) {
	}
	
	public void onViewDelete(ViewItemInfo info) {
	}
	
	public void onFocusChange(View v, boolean hasFocus) {
	}
	
	/**
	 * Builds a comm tag when the friend type is "community" (case-insensitive), otherwise a user
	 * tag whose title is the HTML-encoded full name; String.valueOf turns a null full name into
	 * "null".
	 */
	private void insertUserInSubject(LJFriend user)
	{			
		String tag;
		
		String user_type = user.getFriendType();
		
		if (user_type != null && user_type.equalsIgnoreCase("community"))
		{
			tag = "<lj comm=\"" + user.getUserName() + "\"/>";
		} 
		else
		{
			tag = "<lj user=\"" + user.getUserName() + "\" title=\"" + TextUtils.htmlEncode(String.valueOf(user.getFullName())) + "\"/>";
		}
		
		// Inserts at the selection start and moves the cursor just past the tag; for example, with
		// the cursor at 3 and a 20-character tag, the cursor ends at 23.
		int start = mSubject.getSelectionStart();
		Editable edit_text = mSubject.getText();
		SpannableStringBuilder builder = new SpannableStringBuilder(edit_text);
		builder.insert(start, tag);
		
		int pos = start + tag.length();
		mSubject.setText(builder);
		mSubject.setSelection(pos, pos);
	}


	/**
	 * Handles every service result on the handler given to the receiver. Each result first hides
	 * the progress dialog, which a progress step then reopens with the next count.
	 */
	private class XmlRpcServiceResultReceiver implements DetachableResultReceiver.Receiver
	{


		public void onReceiveResult(int resultCode, Bundle resultData) 
		{
			hideProgressDialog();
			
			if(resultCode == XmlRpcService.RESULT_OK)
			{
				Intent call_intent = resultData.getParcelable("CALLING_INTENT");
				// The calling intent's action tells a comment result apart from an image upload
				// result.
				if(call_intent.getAction().equals("ADD_COMMENT"))
				{
					Toast.makeText(EditCommentActivity.this, R.string.comment_sent, Toast.LENGTH_SHORT).show();
					try 
					{
						// A sent comment no longer needs its draft, so the table is emptied before
						// the screen closes.
						getHelper().cleanupTable(LJCommentDraft.class);
					} 
					catch (SQLException e) 
					{
						e.printStackTrace();
					}
					finish();
				}
				if(call_intent.getAction().equals("UPLOAD_IMAGES"))
				{
					// One result arrives per uploaded image with in-progress true; the final
					// result has it false and carries the array of upload results.
					boolean in_progress = resultData.getBoolean("IMAGE_UPLOAD_IN_PROGRESS");
			    	if (in_progress == false)
			    	{
			    		String[] images = resultData.getStringArray("IMAGES_ARRAY");
			    		int index = 0;
			    		for (Integer key : mImagePathMap.keySet()) {
			    			// The result array is matched to the map keys by position, in keySet
			    			// iteration order.
			    			mImagePathMap.put(key, images[index++]);
			    		}
			    		sendComment();
			    	}
			    	else
			    	{
			    		// Advances the counter, so with three images the messages go "1 of 3",
			    		// then "2 of 3", then "3 of 3".
			    		mUploadedImages++;
			    		String dialog_message = getString(R.string.editevent_view_uploadingimage) + 
		    					 				" " + (mUploadedImages + 1) + " " +
		    					 				getString(R.string.editevent_view_of) + " " + mTotalImages + "...";
			    		showProgressDialog(dialog_message, null);
			    	}
				}
			}
			else
			{	
				// A service-supplied detail is appended to the generic error text after a colon.
				String error_message = resultData.getString("ERROR_MSG");
				if (error_message == null) {
					error_message = getString(R.string.comment_sent_error);
				} else {
					error_message = getString(R.string.comment_sent_error) + ": " + error_message;
				}
				mErrorMessage = error_message;
				showDialog(COMMENT_SENT_ERROR_DIALOG);
			}
		}
	}
	
	private void launchImageSelectionDialog() {
		// Asks any app that can pick images for one; the result returns with request code
		// SELECT_PICTURE.
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_PICK);
		startActivityForResult(intent, SELECT_PICTURE);
	}
	
	private void launchCameraApp() {
		Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		// On devices matching hasNoImageBug, writable external storage is required and a fresh
		// file Uri is passed as the output. Otherwise the device image path is passed as a string
		// extra.
		if (FileUtils.hasNoImageBug()) {
			boolean mExternalStorageWriteable = false;
			String state = Environment.getExternalStorageState();
			Resources res = getResources();

			if (Environment.MEDIA_MOUNTED.equals(state)) {
			    // We can read and write the media
			    mExternalStorageWriteable = true;
			} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			    // We can only read the media
				Toast.makeText(this, res.getString(R.string.editevent_view_sdreadonly),Toast.LENGTH_LONG).show();
				return;
			} else {
			    // Something else is wrong. It may be one of many other states, but all we need
			    //  to know is we can neither read nor write
				Toast.makeText(this, res.getString(R.string.editevent_view_notavanaible), Toast.LENGTH_LONG).show();
				return;
			}
			
			if (mExternalStorageWriteable) {
				// A null file Uri aborts the launch with a toast before any intent is started.
				mOutputFileUri = FileUtils.getNextCameraImageFile();		
				if (mOutputFileUri == null) {
					Toast.makeText(this, res.getString(R.string.editevent_view_failedcreateimage), Toast.LENGTH_SHORT).show();
					return;
				}
				intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
						mOutputFileUri);
			}
		} else {
			mOutputFileUri = FileUtils.getDeviceImagePath();
			intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
					mOutputFileUri.toString());
		}
		
		try {
			startActivityForResult(intent, SELECT_PICTURE_FROM_CAMERA);
		} catch (ActivityNotFoundException e) {
			// Shown when no app can handle the capture intent.
			showDialog(NO_CAMERA_DIALOG);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled; cancelled pickers and camera runs change nothing.
		if (resultCode == RESULT_OK) {
			
			
			Resources res = getResources();
			
			switch (requestCode) {
			case SELECT_PICTURE:
				
				Uri selectedImageUri = data.getData();	
				// Turns the picked content Uri into a file path before adding the image to the
				// body.
				String tempPath = ImageUtils.getImageRealPath(selectedImageUri.toString(), this);
				mPost.addImage(null, tempPath);
				
				break;
			case SELECT_PICTURE_FROM_CAMERA:
				Log.d(LOG_TAG, res.getString(R.string.editevent_view_selectpicturefromcamera));
				// On the hasNoImageBug path the image is read from the Uri chosen before launch;
				// otherwise it comes from the returned intent, and a missing intent or Uri is
				// logged and skipped.
				if (FileUtils.hasNoImageBug()) {
					mPost.addImage(null, mOutputFileUri.getPath());
				} else {
					if (data == null) {
						Log.e(LOG_TAG, "NULL data returned from camera!");
						break;
					}
					
					Uri imageUri = data.getData();
					if (imageUri == null) {
						Log.e(LOG_TAG, "NULL data returned from camera!");
						break;
					}
					String imagePath = ImageUtils.getImageRealPath(imageUri.toString(), this);
					
					mPost.addImage(null, imagePath);
				} 
					break;
			case ACTION_SELECT_USERPIC:
				// Stores the chosen userpic for the next sendComment.
				mUserpic = data.getStringExtra("result");
				break;
			default:
				Log.v(LOG_TAG, "Unknown activity result");
				break;
			}
			
		}
		
	}

	@Override
	public LJLocalCachedImage getLocalImageCacheInfo(String imagePath) {
		return getHelper().getLocalImageCacheInfo(imagePath);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back with a non-empty body opens the save-or-delete draft dialog and consumes the key;
		// with an empty body the default back handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && !mPost.isEmpty()) {
			showDialog(SAVE_DRAFT_DIALOG);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public String getCachedImagePath(String serviceURL) {
		return getHelper().getCachedImagePath(serviceURL);
	}
}
