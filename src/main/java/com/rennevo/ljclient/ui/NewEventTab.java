/*
 * Hosts the editor screen for composing a journal entry: a subject field, a tags field and a rich
 * body (LJPostView) inside a scroll view, plus a formatting and insert toolbar. Most editing calls
 * are forwarded to the body view. Image picking, dialogs, tag selection and database access are
 * delegated to the NewEventTabListener given at construction. The entry being edited lives in
 * mEventEntry, which initData either creates or takes from a draft. Interactions reported by the
 * body, or focus on the subject, schedule a debounced draft save to the database, and
 * removeCallbacks releases the body's receiver and images and cancels any pending save.
 */
package com.rennevo.ljclient.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.rennevo.ljclient.Preferences;
import com.rennevo.ljclient.db.DatabaseHelper;
import com.rennevo.ljclient.objects.LJEntryProperties;
import com.rennevo.ljclient.objects.LJFriend;
import com.rennevo.ljclient.objects.LJJournalEntry;
import com.rennevo.ljclient.objects.LJLocalCachedImage;
import com.rennevo.ljclient.objects.LJPoll;
import com.rennevo.ljclient.objects.LJUser;
import com.rennevo.ljclient.utils.CommonUtils;
import com.galrirex.client.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class NewEventTab extends LinearLayout implements LJPostViewEventListener, View.OnFocusChangeListener, View.OnClickListener, ScrollViewListener{
	
	/**
	 * Callbacks into the host screen for work the tab does not do itself: starting image capture
	 * or selection, showing dialogs by number, choosing tags, resolving cached image paths and
	 * reaching the database helper for drafts and the current user.
	 */
	public interface NewEventTabListener {
		public void addImage(boolean fromCamera);
		public void showDialog(int dialog);
		public void showMoreDialog();

		public LJLocalCachedImage getLocalImageCacheInfo(String imagePath);
		public String getCachedImagePath(String originalPath);
		public void setTags(String tags);
		public DatabaseHelper getDbHelper();
	}
	
	private EditText mSubject;
	private EditText mTags;
	private LJPostView mPost;
	
	private LJUser mUser;
	private ObservableScrollView mScrollView;
	
	/**
	 * Toggle state mirrored by the bold, italic and strike buttons; each click in onClick flips
	 * the flag, swaps the button background and toggles the same style in the body.
	 */
	private boolean mFormatTextBold = false;
	private boolean mFormatTextItalic = false;
	private boolean mFormatTextStrike = false;
	
	private ImageButton mButtonCamera;
	private ImageButton mButtonInsertImage;
	private ImageButton mButtonFormatTextBold;
	private ImageButton mButtonFormatTextItalic;
	private ImageButton mButtonFormatTextStrike;
	private ImageButton mButtonInsert;
	private ImageButton mButtonInsertLjUser;
	private ImageButton mButtonInsertLjCut;
	private ImageButton mButtonInsertLjPoll;
	private ImageButton mButtonInsertLink;
	
	private View mToolbar;
	
	private NewEventTabListener mListener;
	/**
	 * Entry being composed; it stays null until initData runs. saveDraft skips the save while it
	 * is null, but getEvent, setupProps, setProperties and setEventData dereference it directly,
	 * so initData must come first.
	 */
	private LJJournalEntry mEventEntry;
	/**
	 * Set by loadFromDraft or setDraftLoaded and not cleared anywhere in this class, including
	 * createNewPost.
	 */
	private boolean mIsDraftLoaded = false;
	/**
	 * Wall-clock milliseconds of the last saveDraft call, or 0 before the first save; the same
	 * value is stored on the entry as its save time.
	 */
	private long mEventSaveTime = 0;
	
	
	/**
	 * With no draft, builds a fresh entry from the stored default properties, access list, access
	 * value and journal, falling back to the user's login name when the default journal is null or
	 * empty. With a draft, adopts that object and copies its subject, tags and body into the
	 * views, which initView must already have found.
	 */
	public void initData(LJUser user, LJJournalEntry draft) {
		mUser = user;
		if (draft == null) {
			// create new event for posting
			mEventEntry = new LJJournalEntry();
			mEventEntry.setProperties(LJEntryProperties.Default());
			mEventEntry.setPrivacyList(Preferences.getDefaultsAccessList());
			mEventEntry.setPrivacyValue(Preferences.getDefaultsAccess());
			String journals = Preferences.getDefaultsJournal();
			if ((journals == null) || (journals.length() < 1))
				journals = mUser.getLoginName();
			mEventEntry.setJournals(journals);
		}
		else {
			mEventEntry = draft;
			loadFromDraft(mEventEntry);
		}
	}	
	
	public NewEventTab(Context context, NewEventTabListener listener) {
		super(context);
		mListener = listener;
		initView(context);
	}
	
	private void initView(Context context) {
		// Inflates into this layout itself, so every findViewById below searches the inflated
		// screen.
		inflate(context, R.layout.edit_event_screen, this);	
		mPost = (LJPostView)findViewById(R.id.body_layout);
		
		mToolbar = findViewById(R.id.toolbar);
	
		ViewGroup.LayoutParams toolbarLP = mToolbar.getLayoutParams();
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Forces the toolbar to the full display width in pixels rather than the width the layout
		// would give it.
		toolbarLP.width = metrics.widthPixels;	
	 
		 mScrollView = (ObservableScrollView) findViewById(R.id.body_scroll_view);
	     mScrollView.setScrollViewListener(this);
	     
	     // Registers the body's receiver; removeCallbacks unregisters it, so the two calls must be
	     // paired.
	     mPost.registerReceiver();
		
		mButtonCamera = (ImageButton) findViewById(R.id.button_camera);
		// The camera button starts disabled on devices without a camera, though onFocusChange
		// re-enables it when the subject loses focus.
		if(CommonUtils.deviceHasCamera(getContext()))
			mButtonCamera.setEnabled(true);
		else
			mButtonCamera.setEnabled(false);
		
		mButtonInsertImage = (ImageButton) findViewById(R.id.button_insert_image);
		mButtonFormatTextBold = (ImageButton) findViewById(R.id.button_format_text_bold);
		mButtonFormatTextItalic = (ImageButton) findViewById(R.id.button_format_text_italic);
		mButtonFormatTextStrike = (ImageButton) findViewById(R.id.button_format_text_strikethrough);
		mButtonInsert = (ImageButton) findViewById(R.id.button_insert);
		mButtonInsertLjUser = (ImageButton) findViewById(R.id.button_insert_ljuser);
		mButtonInsertLjCut = (ImageButton) findViewById(R.id.button_insert_ljcut);
		mButtonInsertLjPoll = (ImageButton) findViewById(R.id.button_insert_ljpoll);
		mButtonInsertLink = (ImageButton) findViewById(R.id.button_insert_link);
		
		CommonUtils.getScreenRotation(getContext());
		
		mButtonCamera.setOnClickListener(this);
		mButtonInsertImage.setOnClickListener(this);
		// These insert buttons may be absent from the inflated layout, so listeners are attached
		// only when they are found.
		if(mButtonInsert != null) mButtonInsert.setOnClickListener(this);
		if(mButtonInsertLjUser != null) mButtonInsertLjUser.setOnClickListener(this);
		if(mButtonInsertLjCut != null) mButtonInsertLjCut.setOnClickListener(this);
		if(mButtonInsertLjPoll != null) mButtonInsertLjPoll.setOnClickListener(this);
		if(mButtonInsertLink != null) mButtonInsertLink.setOnClickListener(this);
		
		mButtonFormatTextBold.setOnClickListener(this);
		mButtonFormatTextItalic.setOnClickListener(this);
		mButtonFormatTextStrike.setOnClickListener(this);
		
		mSubject = (EditText) findViewById(R.id.edit_text_subject);	
		mTags = (EditText) findViewById(R.id.edit_text_tags);
		
		mPost = (LJPostView)findViewById(R.id.body_layout);
		mPost.setOnImageLongClickListener(this);
		
		// Starts the body empty; initData later fills it when a draft is given.
		mPost.clear();
		mSubject.setOnFocusChangeListener(this);
		// The tags field reacts to clicks rather than focus: onClick hands its current text to the
		// listener's setTags.
		mTags.setOnClickListener(this);
		
		// get available memory limit for current device. set post memory limit to 1/3 of this size
		ActivityManager activityManager =
			    (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
			// getMemoryClass is in megabytes and is scaled by 1,000,000, with a third going to the
			// body. For example, a class of 48 gives 48,000,000 bytes and a 16,000,000-byte limit
			// for the post.
			int mem_size_bytes =  activityManager.getMemoryClass() * 1000000;
			Log.d("MEMORY_CLASS", "Memory class id " + activityManager.getMemoryClass());
			mPost.setMaxMemorySize(mem_size_bytes/3);
		
		// determine inner scrollview rect
		mScrollView.post(new Runnable() {
		    @Override
		    public void run() {
		    	Rect r = new Rect();
		    	mScrollView.getDrawingRect(r);
		    	r.top = r.top - 200;
		       mPost.setParentViewRect(r);
		    }
		});
		
		mPost.updateContextLanguage();
	}
	
	/**
	 * Picks toolbar visibility from the current rotation on every layout pass, before the children
	 * are laid out: shown at 0 and 180 degrees, gone at 90 and 270.
	 */
	@Override protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
		 int orientation = CommonUtils.getScreenRotation(getContext());
	        Log.d("Toolbar w : ", String.valueOf(mToolbar.getWidth()));
		 switch (orientation) {
	        case Surface.ROTATION_0:
	        case Surface.ROTATION_180:
	        	mToolbar.setVisibility(View.VISIBLE);
	        	Log.d("NewEventTab", "portrait");
	            break;
	        case Surface.ROTATION_90:
	        case Surface.ROTATION_270:
	        	// toolbar is hidden in landscape
				mToolbar.setVisibility(View.GONE);
	        	Log.d("NewEventTab", "landscape");
	            break;
	        } 
		 super.onLayout(changed, left, top, right, bottom);	
	}
	    
	    public void showKeyboard(Context context) {
	        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	        // toggleSoftInput flips the keyboard state, so calling it while the keyboard is shown
	        // hides it.
	        imm.toggleSoftInput(0,0);
	    }	
	    
	    public void hideKeyboard(Context context) {
	        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	        // Takes the window token from the body's selected edit text, so a selected edit text
	        // must exist when this runs.
	        imm.hideSoftInputFromWindow(mPost.getSelectedEditText().getWindowToken(), 0);
	    }    
	    
	    // shows the context menu dialog matching the item type
	    private void showItemContextMenu (int type) {
			// Types outside 1 to 4 show no dialog.
			switch (type) {
			case 1:
				mListener.showDialog(3);
				break;
			case 2:
				mListener.showDialog(7);
				break;
			case 3:
				mListener.showDialog(8);
				break;
			case 4:
				mListener.showDialog(10);
				break;			
			}
	    }
	    
		@Override public void onItemLongClick(View v) {
			// The long-clicked view must carry a ViewItemInfo tag, whose type picks the dialog.
			ViewItemInfo info = (ViewItemInfo) v.getTag();
			showItemContextMenu(info.type);
		}

		/**
		 * Handler bound to the thread that constructs this view; used here only to delay draft
		 * saves.
		 */
		private Handler mHandler = new Handler();
		
		private final Runnable mSaveDraft = new Runnable() {
			public void run() {
				saveDraft(mListener.getDbHelper());
			}
		};

		@Override
		public void onViewInteraction(boolean interacted) {
			// Debounces draft saving: each interaction cancels the pending save and reschedules it
			// 3000 ms out, so a burst of edits produces one save 3 s after the last one.
			mHandler.removeCallbacks(mSaveDraft);
			mHandler.postDelayed(mSaveDraft, 3000);			
		}

		@Override
		public void onViewDelete(ViewItemInfo info) {
			// Nothing is removed here; only the host's dialog 21 is requested, and removal goes
			// through removeSelectedView.
			mListener.showDialog(21);
		}
			
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.button_camera:
					if (mListener != null)
						mListener.addImage(true);
					break;
					
				case R.id.button_insert_image:
					if (mListener != null)
					mListener.addImage(false);
					break;
					
				case R.id.button_format_text_bold:
					// The pressed background marks the style as on; the flag flips before the
					// body's style is toggled.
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
					mListener.showMoreDialog();
					break;
					
				case R.id.button_insert_link:
					mPost.insertLink();
					break;
					
				// Clicking the tags field hands its current text to the host, which can write a
				// new value back through setTags.
				case R.id.edit_text_tags:
					mListener.setTags(mTags.getText().toString());
					break;
					
				default:
					// nop
					break;
			}
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			switch (v.getId()) {
			case R.id.edit_text_subject:
				// While the subject has focus, the cursor moves to the end of the body and the
				// body-only tools are disabled. Gaining focus also counts as an interaction, which
				// schedules a draft save. The ljuser and insert buttons are left enabled.
				if (hasFocus) {
					mPost.putCursorToEndOfPost();
					onViewInteraction(true);
					mButtonCamera.setEnabled(false);
					mButtonInsertImage.setEnabled(false);
					mButtonFormatTextBold.setEnabled(false);
					mButtonFormatTextItalic.setEnabled(false);
					mButtonFormatTextStrike.setEnabled(false);
					mButtonInsertLink.setEnabled(false);
					mButtonInsertLjCut.setEnabled(false);
					mButtonInsertLjPoll.setEnabled(false);
				}
				else {
					mButtonCamera.setEnabled(true);
					mButtonInsertImage.setEnabled(true);
					mButtonFormatTextBold.setEnabled(true);
					mButtonFormatTextItalic.setEnabled(true);
					mButtonFormatTextStrike.setEnabled(true);
					mButtonInsertLink.setEnabled(true);
					mButtonInsertLjCut.setEnabled(true);
					mButtonInsertLjPoll.setEnabled(true);
					
				}
			}
		}

		public void addImage(String imagePath) {
			mPost.addImage(null, imagePath);
		}
		
		/**
		 * Recomputes the parent rect after the next layout pass, then reloads the body's images.
		 */
		public void onConfigurationChanged(int configuration) {
			mScrollView.post(new Runnable() {
			    @Override
			    public void run() {
			    	Rect r = new Rect();
			    	mScrollView.getDrawingRect(r);
			    	r.top = r.top - 200;
			       mPost.setParentViewRect(r);
			    }
			});
			mPost.reloadImages();
		}

		public LJLocalCachedImage getLocalImageCacheInfo(String originalPath) {
			return mListener.getLocalImageCacheInfo(originalPath);
		}
		
		public String getCachedImagePath(String originalPath) {
			return mListener.getCachedImagePath(originalPath);
		}

		public boolean isInsideLjCut() {
			return mPost.isInsideLjCut();
		}
		
		public boolean isInsideSubject() {
			return mSubject.hasFocus();
		}

		public String getCurrentSelection() {
			return mPost.getCurrentSelection();
		}

		public void insertUser(String ljuser) {
			mPost.insertUser(ljuser);
		} 
		
		public void insertLink() {
			mPost.insertLink();
		}
		
		public void insertUser(LJFriend user) {
			mPost.insertUser(user);
		}
		
		/**
		 * Inserts an LJ user tag at the subject's caret and moves the caret past it. Communities
		 * get a comm tag; others get a user tag with the HTML-encoded full name as the title. For
		 * example, community "foo" inserts <lj comm="foo"/> and moves the caret 16 characters
		 * forward.
		 */
		public void insertUserInSubject(LJFriend user) {
			String tag;
			String user_type = user.getFriendType();
			if (user_type != null && user_type.equalsIgnoreCase("community"))  
			  tag = "<lj comm=\""  + user.getUserName() + "\"/>";
			else
		      tag = "<lj user=\"" + user.getUserName() + "\" title=\"" + TextUtils.htmlEncode(String.valueOf(user.getFullName())) + "\"/>";
			
		      int start = mSubject.getSelectionStart();
		      CharSequence edit_text = mSubject.getText();
		      SpannableStringBuilder builder = new SpannableStringBuilder(edit_text);
		      builder.insert(start, tag);
		      int pos = start + tag.length();
		      mSubject.setText(builder);
		      mSubject.setSelection(pos,pos);	
		}
		
		public ViewItemInfo getSelectedViewInfo() {
			return mPost.getSelectedViewInfo();
		}

		public void updateSelectedView(String userNameOrLink) {
			mPost.updateSelectedView(userNameOrLink);
			
		}

		public void addLjTag(int i, Object object) {
			mPost.addLjTag(i, object);
			
		}

		public void updateSelectedView(LJPoll new_poll) {
			mPost.updateSelectedView(new_poll);
			
		}

		public void setTags(String tags) {
			mTags.setText(tags);
		}

		/**
		 * Copies the entry's properties, journals and privacy settings into the intent for the
		 * properties screen. outputEditPost is true when the entry's item id is anything other
		 * than -1. setProperties reads the results back under the "result" keys.
		 */
		public void setupProps(Intent currprefintent) {
			currprefintent.putExtra("output", (Parcelable) mEventEntry.getProperties());
	    	currprefintent.putExtra("outputJournals", mEventEntry.getJournals());
	    	currprefintent.putExtra("outputPrivacyList", mEventEntry.getPrivacyList());
	    	currprefintent.putExtra("outputPrivacyValue", mEventEntry.getPrivacyValue());	
	    	currprefintent.putExtra("outputEditPost", mEventEntry.getItemId() != -1);	
			
		}

		public boolean isDraftLoaded() {
			return mIsDraftLoaded;
		}
		
		/**
		 * Copies subject, tags and HTML body into the entry, stamps it with the current time and
		 * passes it to the database helper; does nothing while no entry exists. The debounced
		 * mSaveDraft also calls this.
		 */
		public void saveDraft(DatabaseHelper dbHelper) {
			if (mEventEntry != null) {
				Log.v("NewEventTab", "SaveDraft");
				mEventSaveTime = Calendar.getInstance().getTimeInMillis();
				mEventEntry.setSubject(mSubject.getText().toString());
				mEventEntry.setTags(mTags.getText().toString());
				mEventEntry.setEventText(mPost.getContentsHtml(null));
				mEventEntry.setSaveTime(mEventSaveTime);
				dbHelper.saveEventDraft(mEventEntry);
			}			
		}
		
		/**
		 * Marks a draft as loaded even when draft is null, in which case the views keep their
		 * current contents.
		 */
		public void loadFromDraft(LJJournalEntry draft) {
			Log.v("NewEventTab", "Load from draft");
			mIsDraftLoaded = true;
			if (draft != null) {
				mSubject.setText(draft.getSubject());
				mTags.setText(draft.getTags());
				mPost.setContentsFromHtml(draft.getEventText());				
			}
		}

		/**
		 * Releases what initView registered and cancels any pending draft save, so the save cannot
		 * run after teardown.
		 */
		public void removeCallbacks() {
			mPost.unregisterReceiver();
			mPost.recycleImages();
			mHandler.removeCallbacks(mSaveDraft);
		}

		/**
		 * Passes null to saveEventDraft, clears the views and image cache, and then has initData
		 * build a fresh entry for the helper's current user. The entry's tags are copied into the
		 * tags field, and the final interaction schedules a save of the new entry 3 s later.
		 */
		public void createNewPost() {
			mListener.getDbHelper().saveEventDraft(null);
			mSubject.setText("");
			mTags.setText("");
			mPost.clear();
			mPost.clearImageCache();
			initData(mListener.getDbHelper().getUser(), null);
			mEventEntry.setTags(mEventEntry.getTags());
			mTags.setText(mEventEntry.getTags());
			onViewInteraction(true);
		}

		/**
		 * Counts as empty only when the subject is blank, the tags are blank or equal "via ljapp"
		 * (ignoring case and surrounding spaces), and the body is empty. For example, subject " ",
		 * tags "Via LJApp" and an empty body return true.
		 */
		public boolean isPostEmpty() {
			if ((mSubject.getText().toString().trim().length() == 0)) {
			    String tags = mTags.getText().toString().trim();
			    boolean isTagsEmpty = (tags.length() == 0) || tags.equalsIgnoreCase("via ljapp");
			    if (isTagsEmpty) {
					if (mPost.isEmpty())
						return true;
				}
			}
			return false;			
		}

		/**
		 * Reads back the properties screen's result; a missing string extra comes back as null and
		 * is stored as null.
		 */
		public void setProperties(Intent data) {
			mEventEntry.setProperties((LJEntryProperties)data.getParcelableExtra("result"));
    	
			String journals = data.getStringExtra("resultJournals");
			mEventEntry.setJournals(journals);
			String privacyList = data.getStringExtra("resultPrivacyList");
			mEventEntry.setPrivacyList(privacyList);
			String privacyValue = data.getStringExtra("resultPrivacyValue");
			mEventEntry.setPrivacyValue(privacyValue);
			
		}

		public Map<Integer,String> getImagePathMap() {
			return mPost.getImagePathMap();
		}

		/**
		 * Syncs subject and tags into the entry but not the body text.
		 */
		public LJJournalEntry getEvent() {
			mEventEntry.setSubject(mSubject.getText().toString());
			mEventEntry.setTags(mTags.getText().toString());
			return mEventEntry;
		}

		public void clearImageCache() {
			mPost.clearImageCache();
		}

		public String getContentsHtml(HashMap<Integer, String> imagePathMap,
				boolean ljifyHtml) {
			return mPost.getContentsHtml(imagePathMap, ljifyHtml);
		}

		/**
		 * Unlike getEvent, puts the tags into the properties' tag list and leaves the entry's own
		 * tags field unchanged.
		 */
		public LJJournalEntry setEventData() {
			mEventEntry.setSubject(mSubject.getText().toString());
			mEventEntry.getProperties().setTagList(mTags.getText().toString());
			return mEventEntry;
		}

		public void updateContextLanguage() {
			mPost.updateContextLanguage();
		}

		public long getEventSaveTime() {
			return mEventSaveTime;
		}

		public void putCursorToEndOfPost() {
			mPost.putCursorToEndOfPost();
		}

		public void addExtraText(String insert_text) {
			mPost.addExtraText(insert_text);		
		}

		@Override
		public void onScrollChanged(ObservableScrollView view, int l, int t,
				int oldl, int oldt) {
			// Each scroll recomputes the parent rect the same way as initView, then lets the body
			// react to the new scroll position.
			Rect r = new Rect();
	    	mScrollView.getDrawingRect(r);
	    	r.top = r.top - 200;
	       mPost.setParentViewRect(r);
	       mPost.handleScrollChange();	
		}
		
		public void removeSelectedView() {
			mPost.removeSelectedView(); 
		}

		public void removeLjTag() {
			mPost.removeLjTag();		
		}

		public void setDraftLoaded() {
			mIsDraftLoaded = true;
		}

		public void resetTextFormatButtons() {
			// Clears all three format flags and restores the normal backgrounds without changing
			// the body's current style.
			mButtonFormatTextItalic.setBackgroundResource(R.drawable.toolbar_button);
			mButtonFormatTextItalic.setPressed(false);
			mFormatTextBold = false;
			mButtonFormatTextBold.setBackgroundResource(R.drawable.toolbar_button);
			mButtonFormatTextStrike.setBackgroundResource(R.drawable.toolbar_button);
			mFormatTextItalic = false;
			mFormatTextStrike = false;
			Log.d("boo", "foo" + mFormatTextItalic);
		}
			
 }
