package com.rennevo.ljclient.ui;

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
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.rennevo.ljclient.LJClientApplication;
import com.rennevo.ljclient.LJServer;
import com.rennevo.ljclient.Preferences;
import com.rennevo.ljclient.db.DatabaseHelper;
import com.rennevo.ljclient.imageservice.ImageService;
import com.rennevo.ljclient.imageservice.ImageServiceHelper;
import com.rennevo.ljclient.objects.FriendGroupsFilter;
import com.rennevo.ljclient.objects.LJCommentDraft;
import com.rennevo.ljclient.objects.LJFriend;
import com.rennevo.ljclient.objects.LJFriendGroup;
import com.rennevo.ljclient.objects.LJFriendsPageEntry;
import com.rennevo.ljclient.objects.LJJournalEntry;
import com.rennevo.ljclient.objects.LJLocalCachedImage;
import com.rennevo.ljclient.objects.LJPoll;
import com.rennevo.ljclient.objects.LJUser;
import com.rennevo.ljclient.objects.LJUserpic;
import com.rennevo.ljclient.scrapbook.ScrapbookServer;
import com.rennevo.ljclient.utils.AppLocationListener;
import com.rennevo.ljclient.utils.CommonUtils;
import com.rennevo.ljclient.utils.FileUtils;
import com.rennevo.ljclient.utils.ImageUtils;
import com.rennevo.ljclient.utils.LocationResultListener;
import com.rennevo.ljclient.xmlrpc.messages.LJPostEventRsp;
import com.rennevo.ljclient.xmlrpcservice.XmlRpcService;
import com.rennevo.ljclient.xmlrpcservice.XmlRpcServiceHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteBaseTabActivity;
import com.galrirex.analysis.UserActionAnalysis;
import com.galrirex.client.R;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends OrmLiteBaseTabActivity<DatabaseHelper> implements
		TabHost.OnTabChangeListener {
	/**
	 * Dialog ids for onCreateDialog. Dialog ids and activity request codes are separate numbering
	 * spaces, so a dialog id may share a value with a request code without the two meeting.
	 */
	public static final int IMAGE_CONTEXT_MENU = 3;
	public static final int LJCUT_START_CONTEXT_MENU = 7;
	public static final int LJCUT_END_CONTEXT_MENU = 8;
	public static final int LJPOLL_CONTEXT_MENU = 10;
	/**
	 * Request code read in onActivityResult. It has the same value as LJCUT_END_CONTEXT_MENU,
	 * which is harmless because that one is a dialog id. Likewise SELECT_TAGS and INSERT_DIALOG
	 * share 5, and SET_PREFERENCES and LJ_USER_DIALOG share 6.
	 */
	public static final int SET_SYSTEM_PREFERENCES = 8;
	/**
	 * Bundle keys under which onSaveInstanceState stores the composer's entry and the camera
	 * output URI, for onRestoreInstanceState to read back.
	 */
	private static final String STATE_PARAM_EVENT = "com.rennevo.ljclient.event";
	private static final String STATE_UI_CAMERA_FILE = "com.rennevo.ljclient.camera.file";
	/**
	 * The progress dialog is removed before each show, so onCreateDialog builds it again with the
	 * current mProgressDialogMessage and mDialogOnCancelListener.
	 */
	private static final int PROGRESS_DIALOG = 1;
	private static final int SELECT_PICTURE = 1;
	private static final int SELECT_PICTURE_FROM_CAMERA = 2;
	private static final int ADD_LJ_POLL = 3;
	private static final int EDIT_LJ_POLL = 4;
	private static final int SELECT_TAGS = 5;
	private static final int INSERT_DIALOG = 5;
	private static final int LJ_USER_DIALOG = 6;
	private static final int SET_PREFERENCES = 6;
	private static final int SET_FILTER = 7;
	private static final int LJCUT_LABEL_DIALOG = 9;
	private static final int IMAGE_UPLOAD_FAIL_DIALOG = 11;
	private static final int POST_RESULT_DIALOG = 15;
	private static final int NEW_POST_DIALOG = 13;
	private static final int UPGRADE_ACCOUNT_DIALOG = 12;
	private static final int LOCATION_CONFIRMATION_DIALOG = 16;
	private static final int POST_COMPLETE_DIALOG = 19;
	private static final int CHANGE_POST_PRIVACY_DIALOG = 20;
	public static final int CONFIRM_VIEW_DELETE_DIALOG = 21;
	private static final int NO_CONNECTION_DIALOG = 22;
	private static final int LOCATION_ERROR_DIALOG = 18;
	private static final int DOWNLOAD_MODE_DIALOG = 26;
	private static final int ABOUT_DIALOG = 17;
	private static final int COMMENT_DRAFT_DIALOG = 27;
	private static final String LOG_TAG = "MainActivity";
	private static final int FILTER_DIALOG = 28;
	private static final int ADD_EXTRA_DIALOG = 24;
	/**
	 * Response of the latest post attempt, read when POST_RESULT_DIALOG is built. The state
	 * machine sets it to null after a failed post and to the response when the server returned
	 * warnings.
	 */
	private LJPostEventRsp mPostEventResponse = null;
	private static final int NO_CAMERA_DIALOG = 25;
	/**
	 * Camera output target chosen in launchCameraApp. It is kept in the saved state so the camera
	 * result can still find the file if the activity was recreated while the camera app was open.
	 */
	private Uri mOutputFileUri;
	private NewEventTab mNewEventTab;
	private EventsListTab mFriendsPageTab;
	private MoreTab mMoreTab;
	private EventsListTab mMyJournalsTab;
	/**
	 * Handler on the main thread, used to post edit-mode loading so it runs after the current
	 * callback returns.
	 */
	private Handler mHandler;
	private LinearLayout mGroupsLayout;
	private TabHost mTabHost;
	private ProgressDialog mProgressDialog;
	/**
	 * Message and cancel listener for the next progress dialog. showProgressDialog sets them
	 * before asking for the dialog, because onCreateDialog reads them.
	 */
	private String mProgressDialogMessage;
	/**
	 * Tells LJCUT_LABEL_DIALOG whether to rename the selected cut (true) or insert a new cut
	 * (false). It must be set before that dialog is removed and shown again.
	 */
	private boolean mEditView;
	private DialogInterface.OnCancelListener mDialogOnCancelListener;
	/**
	 * Created fresh by sendPost for each send. Dialog buttons and tasks call handleEvent on it, so
	 * it must exist before any posting dialog is shown.
	 */
	private EventPostStateMachine mEventPostStateMachine;
	/**
	 * One receiver per service and per list tab, so that page and image results reach the tab that
	 * asked for them. Each wraps a main-thread Handler, and registerReceivers and
	 * unregisterReceivers attach and detach the inner receivers.
	 */
	private DetachableResultReceiver mXmlRpcServiceReceiverFriends;
	private DetachableResultReceiver mImageServiceReceiverFriends;
	private DetachableResultReceiver mXmlRpcServiceReceiverJournals;
	private DetachableResultReceiver mImageServiceReceiverJournals;
	/**
	 * Checkboxes of the filter dialog. They are reassigned each time FILTER_DIALOG is built, and
	 * the listeners read them through these fields.
	 */
	private CheckBox mAllFriendsCheck;
	private CheckBox mJournalsCheck;
	private CheckBox mCommunitiesCheck;
	private CheckBox mTranslationsCheck;
	/**
	 * Shared listener on the type checkboxes and on every group checkbox. It is created before
	 * initGroupsChoices so the group boxes can be given it.
	 */
	private StandartListener mStandartListener;
	/**
	 * Friend groups loaded from the database when the filter dialog is built. initGroupsChoices
	 * sorts this list in place.
	 */
	private List<LJFriendGroup> mFriendGroups;

	/**
	 * Set when either list tab asks its service for a page, and cleared when an XML-RPC result
	 * arrives. A single flag serves both tabs. While it is true, the refresh menu items are
	 * disabled and refresh requests are ignored.
	 */
	private boolean mUpdateInProgress;
	/**
	 * Filter as stored in preferences when the dialog was built. On OK the newly read filter is
	 * compared with it to decide whether to reload the friends page.
	 */
	private FriendGroupsFilter mFilter;

	static {
		// Tells OrmLite which helper class getHelper should create. It runs once when the class
		// loads, before any instance asks for a helper.
		OpenHelperManager.setOpenHelperClass(DatabaseHelper.class);
	}

	/**
	 * Logged-in user read from the database in onCreate. It supplies the login name for journal
	 * matching and the account type for feature checks.
	 */
	private LJUser mUser;
	/**
	 * Text and image paths shared into the app through the launching intent. handleAppStart reads
	 * them, and addExtraData copies them into the composer.
	 */
	private String[] mExtraImages = null;
	private String mExtraText = null;

	/**
	 * Order matters. The window feature is requested before setContentView, and the receivers
	 * exist before the tabs can start requests. The user is loaded before setupViews and initData,
	 * which read it. The intent flags are checked before tracking starts, so exiting or switching
	 * account returns early.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before content is set, so this must
		// come ahead of setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// initialize language
		Preferences.setContextLanguage(this);

		mHandler = new Handler();

		// Each receiver gets its own Handler created on the main thread, so service results are
		// delivered on the UI thread where the tabs can be updated.
		mXmlRpcServiceReceiverFriends = new DetachableResultReceiver(
				new Handler());
		mImageServiceReceiverFriends = new DetachableResultReceiver(
				new Handler());
		mXmlRpcServiceReceiverJournals = new DetachableResultReceiver(
				new Handler());
		mImageServiceReceiverJournals = new DetachableResultReceiver(
				new Handler());

		registerReceivers();

		this.setContentView(R.layout.main_screen);

		// The user is handed to LJServer here, before setupViews and initData, because later
		// server calls and initData read it.
		mUser = this.getHelper().getUser();
		LJServer.setLJUser(mUser);

		// setup tabs
		setupViews();

		Intent intent = getIntent();
		// Only the first true flag is acted on. Clearing the cache resets the composer and carries
		// on with the normal start, while the other two leave the activity at once.
		boolean clear_cache = intent.getBooleanExtra("CLEAR_CACHE", false);
		boolean exit_app = intent.getBooleanExtra("EXIT_APP", false);
		boolean change_account = intent.getBooleanExtra("CHANGE_ACCOUNT",
				false);

		if (clear_cache) {
			Log.d(LOG_TAG, "Clear post");
			mNewEventTab.createNewPost();
		} else if (exit_app) {
			Log.d(LOG_TAG, "Exit application");
			finish();
			return;
		} else if (change_account) {
			Log.d(LOG_TAG, "Change account");
			// Switching account opens the login screen with the same flag and closes this
			// activity. Without the return, initialisation would go on for an activity that is
			// finishing.
			Intent i = new Intent(this, LoginActivity.class);
			i.putExtra("CHANGE_ACCOUNT", true);
			startActivity(i);
			finish();
			return;
		}

		((LJClientApplication) getApplication()).startTracker();

		// A null saved state means a fresh start, which asks for the download mode while none is
		// stored (its answers go on with the start) and handles shared data. A recreated activity
		// reloads the draft from the database instead.
		if (savedInstanceState == null) {
			// init data
			initData(false);
			if (Preferences.isDownloadModeSet())
				handleAppStart(getIntent());
			else
				showDialog(DOWNLOAD_MODE_DIALOG);

		} else {
			Log.d(LOG_TAG, "OnCreate after pause");
			// After recreation the composer is filled from the stored draft. The shared-data and
			// download-mode steps are skipped, so they only happen on a fresh start.
			initData(true);
		}

	}

	/**
	 * Decides what the composer starts with. With shared text or images and an existing draft,
	 * ADD_EXTRA_DIALOG asks whether to append to it or start over. With shared data and no draft,
	 * a new post is created and filled. Without shared data, an empty post is created only when no
	 * draft exists, and a stored comment draft is offered for reuse.
	 */
	private void handleAppStart(Intent intent) {
		LJJournalEntry eventEntry = getHelper().getEventDraft();
		LJCommentDraft commentDraft = getHelper().getCommentDraft();
		// manage extra data
		mExtraText = getExtraText(intent);
		mExtraImages = getExtraImages(intent);
		// If the intent carries only text and no images, this branch is still taken.
		if ((mExtraText != null) || (mExtraImages != null)) {
			if (eventEntry != null) {
				showDialog(ADD_EXTRA_DIALOG);
			} else {
				mNewEventTab.createNewPost();
				addExtraData();
			}

			// Tab index 1 is the create_event tab, the second tab added in setupViews.
			mTabHost.setCurrentTab(1);
		} else {
			if (eventEntry == null) {
				mNewEventTab.createNewPost();
			}
			if (commentDraft != null) {
				showDialog(COMMENT_DRAFT_DIALOG);
			}
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics session opened in onStart and closed in onStop, so it covers the time the
		// activity is visible.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Opens a stored entry for editing when the intent names one by POST_ID. The work is posted to
	 * mHandler so it runs after onNewIntent returns.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(LOG_TAG, "OnNewIntent!!!");
		// A missing POST_ID reads as 0. When no stored entry matches the id, the composer tab is
		// just shown as it is.
		final int event_id = intent.getIntExtra("POST_ID", 0);
		// clear post and load event in edit mode
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				LJJournalEntry entry = getHelper().getEventById(event_id);
				// The edit path converts the server's visibility and mask into the composer's
				// privacy code: "0" public, "1" friends, "2" private and "3" custom groups. The
				// same conversion appears in editEvent and LoadRecentEventTask, and
				// MINOR_STATE_PREPARE_POST_SET_DATA turns the code back.
				if (entry == null) {
					// new compose mode
					mTabHost.setCurrentTab(1);
				} else {
					// edit post mode
					entry.setJournals(mUser.getLoginName());

					// Edited entries are posted back only to the user's own journal, so the
					// journals field is reset to the login name.
					String visibility = entry.getVisibility();
					if (visibility != null) {
						if (visibility.equalsIgnoreCase("public")) {
							entry.setPrivacyValue("0");
							entry.setPrivacyList("");
						} else if (visibility.equalsIgnoreCase("private")) {
							// private
							entry.setPrivacyValue("2");
							entry.setPrivacyList("");
						} else if (visibility.equalsIgnoreCase("usemask")) {
							// depends on mask
							int mask = entry.getMask();
							// A usemask entry with mask 1 counts as friends only and one with mask
							// 0 as private. Any other mask is treated as custom groups.
							if (mask == 1) {
								// friends
								entry.setPrivacyValue("1");
								entry.setPrivacyList("");
							} else if (mask == 0) {
								// private
								entry.setPrivacyValue("2");
								entry.setPrivacyList("");
							} else {
								// custom groups
								entry.setPrivacyValue("3");
								String privacy_list = "";
								// Group id n stands for bit 2^n of the mask. Each group whose bit
								// is set adds its name followed by ", ". Example: mask 6 with
								// groups 1 "Family" and 2 "Work" gives "Family, Work, ". The
								// trailing separator is harmless because the SET_DATA step splits
								// on commas and trims each name.
								List<LJFriendGroup> tmp_groups = getHelper()
										.getTableData(LJFriendGroup.class);
								if (tmp_groups != null) {
									int group_mask = entry.getMask();
									for (LJFriendGroup group : tmp_groups) {
										// Example: group id 3 gives 2^3 = 8, so the group is
										// selected when mask & 8 is non-zero.
										int group_bit = (int) Math.pow(2,
												group.getId());
										if ((group_mask & group_bit) != 0) {
											privacy_list += (group.getName() + ", ");
										}
									}
								}
								entry.setPrivacyList(privacy_list);
							}

						} else {
							// set to default - public post
							entry.setPrivacyValue("0");
							entry.setPrivacyList("");
						}
					} else {
						// set to default - public post
						entry.setPrivacyValue("0");
						entry.setPrivacyList("");

					}

					// remove promolink if it was added automatically
					removePromolink(entry);

					// parse event text
					if (!entry.getProperties().isOptPreformatted()) {
						// Text that is not preformatted goes through the full draft parser once
						// and is then marked as preformatted, so a later load takes the
						// newline-flattening path instead.
						entry.setEventText(parseEventDraft(entry.getEventText()));
						entry.getProperties().setOptPreformatted(true);
					} else {
						entry.setEventText(parseEventNoPreformat(entry
								.getEventText()));
					}

					// initData replaces the composer's entry, and switching to tab 1 then shows
					// it.
					mNewEventTab.initData(mUser, entry);
					mTabHost.setCurrentTab(1);
				}
			}
		});
	}

	/**
	 * Marking the draft as loaded stops onTabChanged from replacing the composer contents with the
	 * stored draft. The cursor is moved to the end so that shared text and images are appended
	 * after any existing content.
	 */
	private void addExtraData() {
		mNewEventTab.setDraftLoaded();
		mNewEventTab.putCursorToEndOfPost();
		if (mExtraText != null) {
			mNewEventTab.addExtraText(mExtraText);
		}

		if (mExtraImages != null) {
			for (String image_path : mExtraImages) {
				// Each shared path is resolved to a file path first. Paths ending in ".3gp" are
				// skipped, so shared videos are not added as images.
				String path = ImageUtils.getImageRealPath(image_path, this);
				// check if it is video
				if (!path.endsWith(".3gp")) {
					mNewEventTab.addImage(path);
				}
			}
		}
	}

	/**
	 * Returns null when the intent has no extras or no EXTRA_TEXT entry, and handleAppStart reads
	 * null as "nothing shared".
	 */
	private String getExtraText(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			return extras.getString("EXTRA_TEXT");
		} else {
			return null;
		}
	}

	/**
	 * As with getExtraText, null means no images were shared.
	 */
	private String[] getExtraImages(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			return extras.getStringArray("EXTRA_IMAGE");
		} else {
			return null;
		}
	}

	/**
	 * Passes the current screen rotation to the composer so it can adjust its layout.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mNewEventTab.onConfigurationChanged(CommonUtils
				.getScreenRotation(MainActivity.this));
	}

	/**
	 * The menu is cleared and inflated again each time it is shown, so it always matches the
	 * current tab. Tab 3 falls through to default and gets an empty menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// initialize language
		Preferences.setContextLanguage(this);
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		// Tab indexes follow the order of addTab in setupViews: 0 friends, 1 composer, 2 own
		// journal, 3 more.
		switch (getTabHost().getCurrentTab()) {
		case 0:
			// friends page
			inflater.inflate(R.menu.friends_tab_menu, menu);
			// A refresh already under way disables the item, which together with the check in
			// onOptionsItemSelected stops two page requests overlapping.
			if (mUpdateInProgress) {
				MenuItem item = menu.findItem(R.id.itemRefresh);
				if (item != null) {
					item.setEnabled(false);
				}
			}

			break;
		case 1:
			// create event
			inflater.inflate(R.menu.new_event_tab_menu, menu);
			break;
		case 2:
			// my journal page
			inflater.inflate(R.menu.my_journal_tab_menu, menu);
			if (mUpdateInProgress) {
				MenuItem item = menu.findItem(R.id.itemRefreshJournal);
				if (item != null) {
					item.setEnabled(false);
				}
			}
			break;
		case 3:
			// more
		default:
			break;
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.itemRefresh:
			// friends page is updating
			if (!mUpdateInProgress) {
				mFriendsPageTab.refreshEvents();
			}
			break;
		// The filter is edited in FILTER_DIALOG, which reloads the friends page itself when the
		// filter changes.
		case R.id.itemFilter:
			Intent filterPage = new Intent(this, FilterFriendsPageActivity.class);
			showDialog(FILTER_DIALOG);
			break;
		case R.id.itemFriends:
			Intent friends_activity = new Intent(this, FriendListActivity.class);
			startActivity(friends_activity);
			break;
		case R.id.itemRefreshJournal:
			// my journal page is updating
			if (!mUpdateInProgress) {
				mMyJournalsTab.refreshEvents();
			}
			break;
		// The text format buttons are reset before the post is read, and each send creates a new
		// state machine.
		case R.id.itemSend:
			// reset format buttons
			mNewEventTab.resetTextFormatButtons();
			sendPost();
			break;
		case R.id.itemProps:

			// The composer copies the post's current properties into the intent, and the
			// SET_PREFERENCES result in onActivityResult applies the edited values.
			Intent currprefintent = new Intent(this,
					PreferencesCurrentPost.class);
			// setup post intent
			mNewEventTab.setupProps(currprefintent);

			startActivityForResult(currprefintent, SET_PREFERENCES);
			break;
		case R.id.itemNew:
			// A non-empty post needs confirmation before it is cleared; an empty one is reset
			// straight away.
			if (!mNewEventTab.isPostEmpty()) {
				showDialog(NEW_POST_DIALOG);
			} else {
				// clear post
				mNewEventTab.createNewPost();
			}
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * Attaches the inner receiver to each wrapper. Results that arrive while nothing is attached
	 * are not delivered to a tab.
	 */
	private void registerReceivers() {
		mXmlRpcServiceReceiverFriends
				.setReceiver(new XmlRpcServiceReceiverFriends());
		mImageServiceReceiverFriends
				.setReceiver(new ImageServiceReceiverFriends());
		mXmlRpcServiceReceiverJournals
				.setReceiver(new XmlRpcServiceReceiverJournals());
		mImageServiceReceiverJournals
				.setReceiver(new ImageServiceReceiverJournals());
	}

	/**
	 * Detaches all four inner receivers so service results that arrive after destruction no longer
	 * reach this activity's tabs.
	 */
	private void unregisterReceivers() {
		mXmlRpcServiceReceiverFriends.clearReceiver();
		mImageServiceReceiverFriends.clearReceiver();
		mXmlRpcServiceReceiverJournals.clearReceiver();
		mImageServiceReceiverJournals.clearReceiver();
	}

	/**
	 * Receivers are detached before the tabs are torn down, so no late result touches a tab whose
	 * web view has already been stopped.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceivers();
		// clear all listeners
		mNewEventTab.removeCallbacks();
		mFriendsPageTab.stopWebView();
		mMyJournalsTab.stopWebView();
		((LJClientApplication) getApplication()).stopTracker();
	}

	/**
	 * The draft is written before super.onPause, so the database has the latest text whenever the
	 * activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		// save post draft
		mNewEventTab.saveDraft(getHelper());
		super.onPause();
	}

	/**
	 * The language is set again because the user may have changed it on another screen. The draft
	 * is reloaded only when the stored copy has a different save time from the composer's last
	 * save. Example: the composer saved at 1000 and the database holds 2000, so the database copy
	 * is loaded. A composer save time of 0 means it has not saved yet, and no reload happens.
	 */
	@Override
	protected void onResume() {
		// initialize language
		Preferences.setContextLanguage(this);
		mNewEventTab.updateContextLanguage();

		((LJClientApplication) getApplication()).trackApplicationLoad();

		LJJournalEntry draft = getHelper().getEventDraft();
		if (draft != null) {
			long save_time = draft.getSaveTime();
			long event_save_time = mNewEventTab.getEventSaveTime();
			if (event_save_time != 0 && event_save_time != save_time) {
				mNewEventTab.loadFromDraft(draft);
			}
		}
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the entry saved by onSaveInstanceState into the composer.
		LJJournalEntry entry = (LJJournalEntry) savedInstanceState
				.getSerializable(STATE_PARAM_EVENT);
		mNewEventTab.initData(mUser, entry);

		// The camera URI is kept as a string and parsed back only when one was stored.
		String uri = savedInstanceState.getString(STATE_UI_CAMERA_FILE);
		if (uri != null) {
			mOutputFileUri = Uri.parse(uri);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The composer's current entry is stored under STATE_PARAM_EVENT so onRestoreInstanceState
		// can put it back.
		outState.putSerializable(STATE_PARAM_EVENT, mNewEventTab.getEvent());

		if (mOutputFileUri != null) {
			outState.putString(STATE_UI_CAMERA_FILE, mOutputFileUri.toString());
		}
	}

	/**
	 * The activity caches each dialog by id after the first build. Dialogs whose content depends
	 * on current state are therefore removed before being shown again, so this method runs afresh.
	 * Returning null means no dialog is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		switch (id) {
		case PROGRESS_DIALOG:
			// Cancelling the progress dialog calls the listener of whichever task opened it, which
			// decides whether the work stops.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(mProgressDialogMessage);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(mDialogOnCancelListener);
			dialog = mProgressDialog;
			break;
		case IMAGE_CONTEXT_MENU:
			builder = new AlertDialog.Builder(this);
			dialog = builder.setTitle(getString(R.string.editevent_view_imagedialog))
					.setItems(R.array.post_image_context_menu,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									handleContextMenuAction(which);
								}
							}).create();
			break;
		case INSERT_DIALOG:
			// Row order in insert_array matches the switch below and the icons set in
			// MenuListAdapter: 0 user, 1 cut, 2 poll, 3 link.
			MenuListAdapter adapter = new MenuListAdapter(
					MainActivity.this,
					R.layout.custom_list_line2,
					getResources().getStringArray(R.array.insert_array));
			builder = new AlertDialog.Builder(this);
			dialog = builder.setTitle(R.string.insert_dialog)
					.setAdapter(adapter, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								// add ljuser, if selection is available
								String tmp = mNewEventTab.getCurrentSelection();
								if (tmp == null) {
									removeDialog(LJ_USER_DIALOG);
									showDialog(LJ_USER_DIALOG);
								} else {
									mNewEventTab.insertUser(tmp);
								}

								break;
							case 1:
								// add ljcut
								mEditView = false;
								// mEditView is set to false first, so the label dialog builds in
								// insert mode with the default label text.
								removeDialog(LJCUT_LABEL_DIALOG);
								showDialog(LJCUT_LABEL_DIALOG);
								break;
							case 2:
								// add poll, not available for basic accounts
								if (mUser.getAccountType() == 1) {
									showDialog(UPGRADE_ACCOUNT_DIALOG);
								} else {
									Intent intent = new Intent(
											MainActivity.this,
											EditPollActivity.class);
									startActivityForResult(intent, ADD_LJ_POLL);
								}

								break;

							case 3:
								// add link
								mNewEventTab.insertLink();
								break;
							}

						}
					}).create();
			break;
		// Lets the user pick a friend or type a name. The friend list comes from the database when
		// the dialog is built, and typing filters it through the adapter's own filter.
		case LJ_USER_DIALOG:
			LayoutInflater factory = LayoutInflater.from(this);
			final View insertUserView = factory.inflate(
					R.layout.insert_user_dialog, null);
			final EditText user_text = (EditText) insertUserView
					.findViewById(R.id.text_user);

			ListView users_list = (ListView) insertUserView
					.findViewById(R.id.list_users);
			List<LJFriend> friends = getHelper()
					.getTableData(LJFriend.class);
			// The adapter's filter and row text rely on LJFriend's string form.
			final ArrayAdapter<LJFriend> list_adapter = new ArrayAdapter<LJFriend>(
					this, R.layout.custom_list_line2, friends);
			users_list.setAdapter(list_adapter);

			TextWatcher filterTextWatcher = new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					list_adapter.getFilter().filter(s);
				}

			};
			user_text.addTextChangedListener(filterTextWatcher);

			users_list
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> arg0, View v,
								int position, long id) {
							// Picking a friend inserts it into the subject or into the body,
							// depending on where the composer's cursor is. The dialog is then
							// removed so the next opening rebuilds it.
							LJFriend friend = list_adapter.getItem(position);
							// check if the user is inserted into the subject
							if (mNewEventTab.isInsideSubject()) {
								mNewEventTab.insertUserInSubject(friend);
							} else {
								mNewEventTab.insertUser(friend);
							}
							removeDialog(LJ_USER_DIALOG);
						}
					});
			builder = new AlertDialog.Builder(this);
			dialog = builder.setTitle(getString(R.string.editevent_view_insertljuser))
					.setView(insertUserView)
					.setPositiveButton(R.string.common_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The typed name is trimmed before use; an empty result takes
									// the else branch.
									String user_name = user_text.getText()
											.toString().trim();
									if (user_name.length() != 0) {
										mNewEventTab.insertUser(user_name);
									} else {
										// invalid entry, just insert pair of
										// square brackets.
										mNewEventTab.insertUser("");
									}
								}
							})
					.setNegativeButton(R.string.common_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();

			break;
		case LJCUT_START_CONTEXT_MENU:
			builder = new AlertDialog.Builder(this);
			dialog = builder.setTitle(getString(R.string.editevent_view_ljcut))
					.setItems(R.array.post_ljcut_start_menu,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									switch (which) {
									case 0:
										// Row 0 removes the cut at the selection. Row 1 reopens
										// the label dialog in edit mode for that cut.
										mNewEventTab.removeLjTag();
										break;
									case 1:
										mEditView = true;
										removeDialog(LJCUT_LABEL_DIALOG);
										showDialog(LJCUT_LABEL_DIALOG);
										break;
									default:
										break;
									}
								}
							}).create();
			break;
		// The closing-cut menu has a single action: each row removes the cut.
		case LJCUT_END_CONTEXT_MENU:
			builder = new AlertDialog.Builder(this);
			dialog = builder
					.setTitle(getString(R.string.editevent_view_ljcut2))
					.setItems(R.array.post_ljcut_end_menu,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// remove tag
									mNewEventTab.removeLjTag();
								}
							}).create();
			break;
		case LJCUT_LABEL_DIALOG:
			LayoutInflater factory1 = LayoutInflater.from(this);
			final View textEntryView = factory1.inflate(
					R.layout.edit_text_dialog, null);
			final EditText editText = (EditText) textEntryView
					.findViewById(R.id.EditTextField);
			// check if it is view edit event
			if (mEditView) {
				// The current label of the selected cut fills the field. With nothing selected, no
				// dialog is built.
				ViewItemInfo info = mNewEventTab.getSelectedViewInfo();
				if (info == null)
					return null;
				editText.setText((String) info.data);
			} else {
				// A new cut starts with the localised read-more text as its label.
				editText.setText(getString(R.string.editevent_view_readmore));
			}
			builder = new AlertDialog.Builder(this);
			dialog = builder
					.setTitle(getString(R.string.editevent_view_setljcuttext))
					.setView(textEntryView)
					.setPositiveButton(getString(R.string.common_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// add LJ_CUT tag with user defined label
									String label = editText.getEditableText()
											.toString().trim();
									// An empty label leaves the post unchanged and shows a hint.
									// The dialog still closes, because the button handler cannot
									// keep it open.
									if (label.length() == 0) {
										Toast.makeText(
												MainActivity.this,
												getString(R.string.editevent_view_enterljcutlabel),
												Toast.LENGTH_SHORT).show();
									} else {
										// view editing mode
										if (mEditView) {
											mNewEventTab.updateSelectedView(label);
										} else {
											mNewEventTab.addLjTag(2, label);
										}
									}

								}
							})
					.setNegativeButton(getString(R.string.common_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		case LJPOLL_CONTEXT_MENU:
			builder = new AlertDialog.Builder(this);
			dialog = builder
					.setTitle(getString(R.string.editevent_view_ljpoll))
					.setItems(R.array.post_ljpoll_menu,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									switch (which) {
									case 0:
										mNewEventTab.removeLjTag();
										break;
									case 1:
										// The poll is read from the selected view's data. Row 1
										// expects a poll to be selected.
										LJPoll poll = (LJPoll) mNewEventTab
												.getSelectedViewInfo().data;
										// check if this poll is js poll
										if (poll.getPollType() == 5) {
											// create message
											Toast.makeText(
													MainActivity.this,
													getString(R.string.editevent_view_ljpollcannotedit),
													Toast.LENGTH_SHORT).show();
										} else {
											Intent intent = new Intent(
													MainActivity.this,
													EditPollActivity.class);
											// The poll is written into the intent, and the edited
											// result comes back as EDIT_LJ_POLL, where it replaces
											// the selected view.
											poll.saveToIntent(intent);
											startActivityForResult(intent,
													EDIT_LJ_POLL);
										}
										break;
									default:
										break;
									}
								}
							}).create();
			break;
		case IMAGE_UPLOAD_FAIL_DIALOG:
			// The uploader keeps its last error code statically. The code picks a message, and
			// code 4 shows the uploader's own message text.
			int errorCode = ScrapbookServer.getErrorCode();
			String errorMessage;
			String errorTitle;

			builder = new AlertDialog.Builder(this);
			errorTitle = this.getResources().getString(R.string.editevent_view_uploadimageerror);
			
			switch (errorCode) {
			case 1:
				errorMessage = getString(R.string.editevent_view_uploadfailnotfound);
				break;
			case 2:
			case 3:
				errorMessage = getString(R.string.editevent_view_uploadfailnoconnection);
				break;
			case 4:
				errorMessage = ScrapbookServer.getErrorMessage();
				break;
			case 5:
				// low memory
				errorMessage = getString(R.string.error_lowmemory);
				break;
			default:
				errorTitle = getString(R.string.editevent_view_uploadfailnotfound);
				errorMessage = getString(R.string.editevent_view_uploadfailnoconnection);
				break;

			}

			dialog = builder
					.setTitle(errorTitle)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(errorMessage)
					.setNegativeButton(getString(R.string.editevent_view_cancelpost),
							new DialogInterface.OnClickListener() {
								// Both buttons send the choices that
								// MINOR_STATE_PREPARE_POST_UPLOAD_IMAGE_ERROR expects: 1 cancels
								// the post and 0 skips this image and carries on with the rest.
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// cancel post
									mEventPostStateMachine.handleEvent(1);
								}
							})
					.setPositiveButton(getString(R.string.editevent_view_skipandcontinue),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// skip this image and continue
									mEventPostStateMachine.handleEvent(0);
								}
							}).create();
			break;
		case UPGRADE_ACCOUNT_DIALOG:
			builder = new AlertDialog.Builder(this);
			dialog = builder
					.setTitle(getString(R.string.editevent_view_upgradeaccount))
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(getString(R.string.editevent_view_upgradeljaccounttext))
					.setPositiveButton(R.string.common_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();

			break;
		// Yes clears the composer; no leaves it as it is.
		case NEW_POST_DIALOG:
			builder = new AlertDialog.Builder(this);
			dialog = builder
					.setTitle(getString(R.string.editevent_view_createnewpost))
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(getString(R.string.editevent_view_createnewposttext))
					.setPositiveButton(R.string.common_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// clear all post data
									mNewEventTab.createNewPost();
								}
							})
					.setNegativeButton(R.string.common_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();

			break;
		// Built again before each show, because showPostResultDialog removes it first. A null
		// mPostEventResponse builds a failure message; otherwise the server's warnings are listed.
		// In both cases the message is prefixed with the journal being posted to, and a continue
		// line is added while hasMoreBlogsToPost is true.
		case POST_RESULT_DIALOG:
			builder = new AlertDialog.Builder(this);
			String message;
			String title;
			int icon = android.R.drawable.ic_dialog_info;
			if (mPostEventResponse == null) {
				icon = android.R.drawable.ic_dialog_alert;
				title = getString(R.string.editevent_view_posteventfailed);
				message = LJServer.getErrorMessage();
				// With no server error text, a no-connection message is used.
				if (message == null)
					message = getString(R.string.common_no_connection);

				if (mEventPostStateMachine != null) {
					String nl_journal = getString(R.string.common_journal)
							+ ": "
							+ mEventPostStateMachine.getCurrentJournal();
					message = nl_journal + "\n\n" + message;

					if (mEventPostStateMachine.hasMoreBlogsToPost()) {
						message += "\n\n"
								+ getString(R.string.editevent_view_posteventcontinue);
					}

				}

			} else {
				title = getString(R.string.editevent_view_posteventsucces);
				if (mPostEventResponse.getWarnings() != null
						&& mPostEventResponse.getWarnings().length != 0) {
					title = getString(R.string.editevent_view_posteventwarnings);
					// we have warnings assigned by server
					StringBuilder sb = new StringBuilder();
					for (String warn : mPostEventResponse.getWarnings()) {
						// Server warnings are unescaped first, so that escaped tags are stripped
						// by the next step as well. Example: "&lt;b&gt;Note&lt;/b&gt;" becomes
						// "Note".
						warn = warn.replaceAll("&lt;", "<");
						warn = warn.replaceAll("&gt;", ">");

						// eat html tags
						warn = warn.replaceAll("<(.*?)>", "");
						sb.append(warn + "\n");
					}
					message = sb.toString();

					if (mEventPostStateMachine != null) {
						String nl_journal = getString(R.string.common_journal)
								+ ": "
								+ mEventPostStateMachine.getCurrentJournal();
						message = nl_journal + "\n\n" + message;

						if (mEventPostStateMachine.hasMoreBlogsToPost()) {
							message += "\n\n"
									+ getString(R.string.editevent_view_posteventcontinue);
						}

					}

				} else {
					message = "";
				}

			}
			// The OK button drives the next step through handleEvent(null). Example: after a
			// failed post to the own journal the major state is already POST_COMPLETE, so the
			// completion dialog follows. After a community result the minor state is WAIT_USER_2,
			// so the next community is posted.
			dialog = builder
					.setTitle(title)
					.setIcon(icon)
					.setMessage(message)
					.setPositiveButton(R.string.common_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									mEventPostStateMachine.handleEvent(null);

								}
							})
					.create();

			break;
		// The counter below remembers the user's recent answers. The state machine asks only while
		// the counter is below 2, and two "no" answers in a row turn location detection off.
		case LOCATION_CONFIRMATION_DIALOG:
			builder = new AlertDialog.Builder(this);
			dialog = builder
					.setTitle(getString(R.string.editevent_view_locationdecoded))
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(
							getString(R.string.editevent_view_locationdecodedtext))
					.setPositiveButton(R.string.common_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// increase dialog counter
									int dialog_counter = Preferences
											.getLocationDialogCounter();
									// Yes after a run of "no" answers restarts the count at 0;
									// otherwise it grows. Example: 0 becomes 1, and 1 becomes 2,
									// after which the question is no longer asked.
									if (dialog_counter < 0) {
										dialog_counter = 0;
									} else {
										dialog_counter++;
									}
									Preferences
											.setLocationDialogCounter(dialog_counter);
									mEventPostStateMachine.handleEvent(true);
								}
							})
					.setNegativeButton(R.string.common_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// decrease dialog counter
									int dialog_counter = Preferences
											.getLocationDialogCounter();
									// No after any "yes" or at 0 sets the counter to -1; a further
									// "no" lowers it. Example: -1 becomes -2, which turns
									// detection off and resets the counter to 0.
									if (dialog_counter >= 0) {
										dialog_counter = -1;
									} else {
										dialog_counter--;
									}

									if (dialog_counter == -2) {
										// user choosed not to autodetect
										// location
										Preferences
												.setAutodetectLocation(false);
										dialog_counter = 0;
									}

									Preferences
											.setLocationDialogCounter(dialog_counter);
									mEventPostStateMachine.handleEvent(false);
								}
							}).create();

			break;
		case ABOUT_DIALOG:
			LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
			View layout = inflater.inflate(R.layout.simple_center_alert,
					(ViewGroup) findViewById(R.id.layout_root));

			TextView text = (TextView) layout.findViewById(R.id.text);
			// The about text is built from two localised parts with the app version string between
			// them.
			String about_string = getString(R.string.editevent_view_abouttext)
					+ getString(R.string.app_version) + " "
					+ getString(R.string.editevent_view_abouttext2);
			text.setText(about_string);

			AlertDialog.Builder builder_about = new AlertDialog.Builder(
					MainActivity.this);

			builder_about.setView(layout);
			builder_about.setTitle(getString(R.string.editevent_view_about));
			builder_about.setIcon(R.drawable.ljicon);
			builder_about.setPositiveButton(R.string.common_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

						}
					});
			dialog = builder_about.create();
			break;
		// The buttons send the choices that MINOR_STATE_PREPARE_POST_DETECTING_LOCATION_ERROR
		// expects: 0 goes on without a location and 2 abandons the post.
		case LOCATION_ERROR_DIALOG:
			builder = new AlertDialog.Builder(this);
			dialog = builder
					.setTitle(getString(R.string.editevent_view_locationfailedtitle))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(
							getString(R.string.editevent_view_locationfailedtext))
					.setPositiveButton(getString(R.string.common_continue),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									mEventPostStateMachine.handleEvent(0);
								}
							})
					.setNegativeButton(getString(R.string.editevent_view_abortpost),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									mEventPostStateMachine.handleEvent(2);
								}
							}).create();
			break;

		// Summarises the whole send. When nothing reached any journal, the start text says the
		// post was not sent. Otherwise the failed journals are listed after a label. Example:
		// failures ["comm1", "comm2"] give "<label> comm1, comm2." under the posted text.
		case POST_COMPLETE_DIALOG:
			builder = new AlertDialog.Builder(this);

			message = "";
			String start_message = getString(R.string.editevent_view_eventposted);

			if (mEventPostStateMachine != null) {
				ArrayList<String> array = mEventPostStateMachine
						.getErrorJournals();
				if (!mEventPostStateMachine.isEventSent()) {
					// if event entry wasn't sent (even to one blog)
					// show "not posted" message
					start_message = getString(R.string.editevent_view_eventnotposted);
				} else if (array != null && array.size() != 0) {
					message = getString(R.string.editevent_view_posterrors);
					message += " ";
					for (int i = 0; i < array.size(); i++) {
						message += array.get(i);
						if (i != (array.size() - 1)) {
							message += ", ";
						} else {
							message += ".";
						}
					}
				}

			}

			// With no failures the message is only the start text; otherwise the two parts are
			// separated by a blank line.
			if (message.trim().length() == 0) {
				message = start_message;
			} else {
				message = start_message + "\n\n" + message;
			}
			dialog = builder
					.setMessage(message)
					.setPositiveButton(R.string.common_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The composer is cleared only when clearPostView is true,
									// which the state machine sets to false after any failure or
									// cancellation, so a post with failures stays available to
									// resend.
									if (mEventPostStateMachine != null) {
										if (mEventPostStateMachine
												.clearPostView()) {
											mNewEventTab.createNewPost();
										}
									}

								}
							}).create();

			break;
		// Asked before posting a non-public entry to other journals. Yes (0) makes it public and
		// posts; no (1) skips every other journal.
		case CHANGE_POST_PRIVACY_DIALOG:
			builder = new AlertDialog.Builder(this);
			dialog = builder
					.setTitle(R.string.editevent_view_privacywarning)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(getString(R.string.editevent_view_privacychange))
					.setPositiveButton(R.string.common_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// continue posting right now
									mEventPostStateMachine.handleEvent(0);
								}
							})
					.setNegativeButton(R.string.common_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// cancel post in particular community
									mEventPostStateMachine.handleEvent(1);
								}
							}).create();

			break;
		case CONFIRM_VIEW_DELETE_DIALOG:
			builder = new AlertDialog.Builder(this);
			dialog = builder
					.setTitle(R.string.common_delete)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.common_confirm_delete)
					.setPositiveButton(R.string.common_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Views of types 2 and 3 are removed through removeLjTag;
									// every other selected view through removeSelectedView.
									if (mNewEventTab.getSelectedViewInfo().type != 2
											&& mNewEventTab.getSelectedViewInfo().type != 3) {
										mNewEventTab.removeSelectedView();
									} else {
										mNewEventTab.removeLjTag();
									}
								}
							})
					.setNegativeButton(R.string.common_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		case NO_CONNECTION_DIALOG:
			builder = new AlertDialog.Builder(this);
			dialog = builder
					.setTitle(getString(R.string.common_no_connection))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(
							"")
					.setPositiveButton(R.string.common_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			break;
		// Yes appends the shared data to the existing draft, no replaces the draft with a new post
		// holding only the shared data, and cancel closes the activity.
		case ADD_EXTRA_DIALOG:
			builder = new AlertDialog.Builder(this);
			dialog = builder
					.setTitle(R.string.dialog_add_data_title)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(
							R.string.dialog_add_data_message)
					.setPositiveButton(R.string.common_yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									addExtraData();
									Toast.makeText(MainActivity.this,
											R.string.message_back_to_gallery,
											Toast.LENGTH_LONG).show();

								}
							})
					.setNegativeButton(R.string.common_no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									mNewEventTab.createNewPost();
									addExtraData();
									Toast.makeText(MainActivity.this,
											R.string.message_back_to_gallery,
											Toast.LENGTH_LONG).show();
								}
							})
					.setNeutralButton(R.string.common_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).create();
			break;
		// Shown on first start while no download mode is stored. Each button stores a mode and
		// then runs handleAppStart, which onCreate put off until this answer.
		case DOWNLOAD_MODE_DIALOG: {
			builder = new AlertDialog.Builder(this);
			dialog = builder
					.setTitle(R.string.image_download_mode_title)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(
							R.string.image_download_mode_message)

					.setPositiveButton(R.string.common_yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									Preferences.setDownloadMode(false);
									handleAppStart(getIntent());
								}
							})
					.setNegativeButton(R.string.common_no,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									Preferences.setDownloadMode(true);
									handleAppStart(getIntent());

								}
							}).create();
		}
			break;
		case COMMENT_DRAFT_DIALOG:
			builder = new AlertDialog.Builder(this);
			dialog = builder
					.setTitle(R.string.comment)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(R.string.saved_comment_dialog)
					.setPositiveButton(R.string.common_yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Yes opens the comment editor on the post and journal the
									// stored draft belongs to.
									LJCommentDraft draft = getHelper()
											.getCommentDraft();
									Intent i = new Intent(MainActivity.this,
											EditCommentActivity.class);
									i.putExtra("POST_ID", draft.getPostId());
									i.putExtra("JOURNAL", draft.getJournal());
									startActivity(i);
								}
							})
					.setNegativeButton(R.string.common_no,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									// No deletes the stored comment draft, so the question is not
									// asked again on the next start.
									try {
										getHelper().cleanupTable(
												LJCommentDraft.class);
									} catch (SQLException e) {
										e.printStackTrace();
									}
								}
							}).create();
			break;
		// Built from scratch each time, since the OK handler removes it. The view's checkboxes are
		// wired before initGroupsChoices and initFilterData, because group boxes need the shared
		// listener and initFilterData needs the group boxes to exist.
		case FILTER_DIALOG:
			AlertDialog.Builder builderDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.menu_filter).setPositiveButton(
							R.string.common_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									// The checked state is read into a new filter and saved. The
									// dialog is removed so the next opening shows the saved
									// values, and the page is reloaded only when the filter
									// differs from the one loaded at build time, as judged by
									// FriendGroupsFilter.equals.
									FriendGroupsFilter newFilter = getData();
									saveData(newFilter);
									removeDialog(FILTER_DIALOG);

									if (!newFilter.equals(mFilter)) {
										// refresh filter
										mFriendsPageTab.refreshEvents();
									}

								}
							});

			LayoutInflater layoutInflater = getLayoutInflater();
			View filterView = layoutInflater.inflate(R.layout.filter_screen,
					null);
			builderDialog.setView(filterView);

			mStandartListener = new StandartListener();
			mAllFriendsCheck = (CheckBox) filterView
					.findViewById(R.id.checkBoxAll);
			// The "All" listener refers to the other checkboxes, which are assigned just below.
			// This is safe because it runs only on later check changes.
			mAllFriendsCheck
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						// checking "All" unchecks all other filters,
						// unchecking it does nothing
						@Override
						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
							if (!isChecked)
								return;
							mJournalsCheck.setChecked(false);
							mCommunitiesCheck.setChecked(false);
							mTranslationsCheck.setChecked(false);
							for (int i = 0; i < mGroupsLayout.getChildCount(); i++) {
								CheckBox cb = (CheckBox) mGroupsLayout
										.getChildAt(i);
								cb.setChecked(false);
							}

						}
					});

			mJournalsCheck = (CheckBox) filterView
					.findViewById(R.id.checkBoxJournals);
			mCommunitiesCheck = (CheckBox) filterView
					.findViewById(R.id.checkBoxCommunities);
			mTranslationsCheck = (CheckBox) filterView
					.findViewById(R.id.checkBoxTranslations);

			mJournalsCheck.setOnCheckedChangeListener(mStandartListener);
			mCommunitiesCheck.setOnCheckedChangeListener(mStandartListener);
			mTranslationsCheck.setOnCheckedChangeListener(mStandartListener);

			mGroupsLayout = (LinearLayout) filterView
					.findViewById(R.id.linearLayoutGroups);
			// Groups come from the database each time, so newly synced groups appear the next time
			// the dialog opens.
			mFriendGroups = getHelper().getTableData(LJFriendGroup.class);
			initGroupsChoices();
			// Setting the stored states fires the listeners. Example: stored All=true and
			// Journals=true end with All unchecked, because checking Journals after All clears All
			// through StandartListener.
			initFilterData();

			dialog = builderDialog.create();

			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Applies the stored filter to the checkboxes in field order: All first, then the type
	 * filters, then the groups.
	 */
	private void initFilterData() {
		mFilter = Preferences.getFriendsFilter();
		mAllFriendsCheck.setChecked(mFilter.All);
		mCommunitiesCheck.setChecked(mFilter.Communities);
		mJournalsCheck.setChecked(mFilter.Journals);
		mTranslationsCheck.setChecked(mFilter.Translations);

		if (mFilter.CustomGroups == null)
			return;

		// Each stored group id is matched against the tag of each group checkbox. Ids whose group
		// no longer exists match no box and are dropped the next time the filter is saved.
		for (int group_id : mFilter.CustomGroups) {
			for (int i = 0; i < mGroupsLayout.getChildCount(); i++) {
				CheckBox cb = (CheckBox) mGroupsLayout.getChildAt(i);
				LJFriendGroup group = (LJFriendGroup) cb.getTag();
				if (group.getId() == group_id) {
					cb.setChecked(true);
				}
			}
		}

	}

	/**
	 * Rebuilds one checkbox per friend group, ordered by sort order, and hides the container when
	 * there are none. Each box keeps its group as its tag so getData and initFilterData can map
	 * boxes back to ids.
	 */
	private void initGroupsChoices() {
		mGroupsLayout.removeAllViews();
		if (mFriendGroups.size() == 0) {
			mGroupsLayout.setVisibility(View.GONE);
		} else {
			mGroupsLayout.setVisibility(View.VISIBLE);
			// sort groups
			Collections.sort(mFriendGroups, new Comparator<LJFriendGroup>() {
				public int compare(LJFriendGroup a, LJFriendGroup b) {
					// Sorted ascending by sort order. The same object compares as 0 without being
					// read.
					return a == b ? 0 : a.getSortOrder() - b.getSortOrder();
				}
			});

			for (LJFriendGroup g : mFriendGroups) {
				CheckBox b = new CheckBox(this);
				b.setTextColor(Color.BLACK);
				b.setText(g.getName());
				b.setTag(g);
				b.setOnCheckedChangeListener(mStandartListener);
				mGroupsLayout.addView(b);
			}
		}
	}

	/**
	 * Reads the dialog's checkboxes into a new filter. CustomGroups is assigned only when at least
	 * one group box is checked, and it then holds the checked ids in display order.
	 */
	private FriendGroupsFilter getData() {
		FriendGroupsFilter filter = new FriendGroupsFilter();

		// set: All, Journals, Communities
		filter.All = mAllFriendsCheck.isChecked();
		filter.Communities = mCommunitiesCheck.isChecked();
		filter.Journals = mJournalsCheck.isChecked();
		filter.Translations = mTranslationsCheck.isChecked();

		int custom_groups_count = mGroupsLayout.getChildCount();
		ArrayList<Integer> selected_groups = new ArrayList<Integer>();
		if (custom_groups_count == 0)
			return filter;

		for (int i = 0; i < custom_groups_count; i++) {
			CheckBox cb = (CheckBox) mGroupsLayout.getChildAt(i);
			if (cb.isChecked()) {
				LJFriendGroup group = (LJFriendGroup) cb.getTag();
				selected_groups.add(group.getId());
			}
		}

		if (selected_groups.size() == 0)
			return filter;

		// convert ArrayList<Integer> to int[]
		filter.CustomGroups = new int[selected_groups.size()];
		for (int i = 0; i < selected_groups.size(); i++) {
			filter.CustomGroups[i] = selected_groups.get(i);
		}

		return filter;
	}

	private void saveData(FriendGroupsFilter filter) {
		Preferences.saveFriendsFilter(filter);
	}

	/**
	 * Row 0 of the image menu removes the selected image; other rows do nothing here.
	 */
	private void handleContextMenuAction(int which) {
		switch (which) {
		case 0:
			mNewEventTab.removeSelectedView();
			break;
		}
	}

	/**
	 * Creates the four tab contents and adds them in a fixed order that defines the tab indexes
	 * used elsewhere: 0 friends, 1 composer, 2 own journal, 3 more. The display metrics are read
	 * once and passed to both list tabs.
	 */
	private void setupViews() {
		// initialize tab contents
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// friends page
		mFriendsPageTab = new EventsListTab(this, new FriendsTabListener(), 1,
				metrics);
		// my journal tab
		mMyJournalsTab = new EventsListTab(this, new MyJrnlsTabListener(), 2,
				metrics);

		// new event tab
		mNewEventTab = new NewEventTab(this, new NewEvntTabListener());

		// more tab
		mMoreTab = new MoreTab(this);

		// Note: set load page on start for friends page tab
		mFriendsPageTab.setLoadPageOnStart(true);

		// setup view tabs
		mTabHost = getTabHost();
		// The tab host must be set up before tabs are added to it.
		mTabHost.setup();

		// set listener for active tab
		mTabHost.setOnTabChangedListener(this);
		// Each tab's content factory returns a view created above, so every tab keeps a single
		// content instance.
		View tabview = createTabView(mTabHost.getContext(),
				R.string.main_friends, R.drawable.ic_tab_friends);
		TabHost.TabSpec spec = mTabHost.newTabSpec("friends_page")
				.setIndicator(tabview).setContent(new TabHost.TabContentFactory() {

					@Override
					public View createTabContent(String tag) {
						return mFriendsPageTab;
					}
				});
		mTabHost.addTab(spec);

		tabview = createTabView(mTabHost.getContext(), R.string.main_create,
				R.drawable.ic_tab_create_event);
		spec = mTabHost.newTabSpec("create_event").setIndicator(tabview)
				.setContent(new TabHost.TabContentFactory() {

					@Override
					public View createTabContent(String tag) {
						return mNewEventTab;
					}
				});
		mTabHost.addTab(spec);

		tabview = createTabView(mTabHost.getContext(),
				R.string.main_my_journal, R.drawable.ic_tab_my_journal);
		spec = mTabHost.newTabSpec("my_journal").setIndicator(tabview)
				.setContent(new TabHost.TabContentFactory() {

					@Override
					public View createTabContent(String tag) {
						return mMyJournalsTab;
					}
				});
		mTabHost.addTab(spec);

		// more tab
		tabview = createTabView(mTabHost.getContext(), R.string.main_more,
				R.drawable.ic_tab_more);
		spec = mTabHost.newTabSpec("more").setIndicator(tabview)
				.setContent(new TabHost.TabContentFactory() {

					@Override
					public View createTabContent(String tag) {
						return mMoreTab;
					}
				});
		mTabHost.addTab(spec);

	}

	/**
	 * Fills both list tabs from the local cache as if a request had succeeded, so content appears
	 * before any network call. After recreation the composer gets the stored draft. On a fresh
	 * start it gets none, and handleAppStart or onTabChanged loads or creates one later.
	 */
	private void initData(boolean afterPause) {
		// load page from db
		List<LJFriendsPageEntry> entries = getHelper().getTableData(
				LJFriendsPageEntry.class);
		mFriendsPageTab.addEventsFriends(XmlRpcService.RESULT_OK, entries);

		// load data for my journal
		mMyJournalsTab.setJournalName(mUser.getLoginName(), "p");
		mMyJournalsTab.addEventsJournal(XmlRpcService.RESULT_OK, getHelper().getEvents());

		// afterPause is true only when onCreate had a saved state.
		if (afterPause) {
			mNewEventTab.initData(mUser, getHelper().getEventDraft());
		} else {
			mNewEventTab.initData(mUser, null);
		}
	}

	/**
	 * Inflates the tab indicator layout and fills in its label and icon.
	 */
	private static View createTabView(final Context context,
			int titleResource, int imageResource) {
		View v = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
		TextView tv = ((TextView) v.findViewById(R.id.tabsText));
		ImageView iv = ((ImageView) v.findViewById(R.id.tabsImage));
		iv.setImageResource(imageResource);
		tv.setText(titleResource);
		return v;
	}

	/**
	 * Entering the composer loads the stored draft the first time, and afterwards only brings up
	 * the keyboard, so unsaved edits in the composer are not replaced. Leaving it hides the
	 * keyboard.
	 */
	@Override
	public void onTabChanged(String tag) {
		if (tag.equals("create_event")) {
			if (mNewEventTab.isDraftLoaded()) {
				mNewEventTab.showKeyboard(this);
			} else {
				// if tab new event is pressed
				// load contents from drafts
				mNewEventTab.loadFromDraft(getHelper().getEventDraft());
			}
		} else {
			// hide keyboard before showing another tabs
			mNewEventTab.hideKeyboard(MainActivity.this);
		}
	}

	/**
	 * Starts the camera app with an output target. When FileUtils.hasNoImageBug is true, a new
	 * file on mounted external storage is used and passed as a Uri; a read-only or missing card
	 * stops with a message. Otherwise a device image path is passed as a string. The camera result
	 * reads mOutputFileUri or the returned data to match.
	 */
	private void launchCameraApp() {

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (FileUtils.hasNoImageBug()) {
			/**
			 * Check if external storage is in state to create files.
			 */

			String state = Environment.getExternalStorageState();

			if (!Environment.MEDIA_MOUNTED.equals(state)) {
				if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
					Toast.makeText(this,
							getString(R.string.editevent_view_sdreadonly), Toast.LENGTH_LONG).show();
					return;
				} else {
					Toast.makeText(this,
							getString(R.string.editevent_view_notavanaible), Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				// All is cool
				boolean mExternalStorageWriteable = true;
				if (mExternalStorageWriteable) {
					// We can read and write the media
					mOutputFileUri = FileUtils.getNextCameraImageFile();
					// No file could be made for the photo, so the camera is not started.
					if (mOutputFileUri == null) {
						Toast.makeText(this,
								getString(R.string.editevent_view_failedcreateimage),
								Toast.LENGTH_SHORT).show();
						return;
					}
					intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutputFileUri);
				}
			}
		} else {
			mOutputFileUri = FileUtils.getDeviceImagePath();
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutputFileUri.toString());
		}

		// With no activity that can take pictures, the no-camera dialog is requested instead.
		try {
			startActivityForResult(intent, SELECT_PICTURE_FROM_CAMERA);
		} catch (ActivityNotFoundException e) {
			showDialog(NO_CAMERA_DIALOG);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled; a cancelled picker or camera leaves the composer
		// unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// The gallery returns a content URI, which is resolved to a file path before it is
			// added to the composer.
			case SELECT_PICTURE:
				Uri imageUri = data.getData();
				String filePath = ImageUtils.getImageRealPath(
						imageUri.toString(), this);
				mNewEventTab.addImage(filePath);
				break;
			case SELECT_PICTURE_FROM_CAMERA:
				// Matches the branch taken in launchCameraApp: the photo is read from the file
				// chosen there, or from the URI the camera returns, with a log entry when the
				// camera returned none.
				if (FileUtils.hasNoImageBug()) {
					mNewEventTab.addImage(mOutputFileUri.getPath());
				} else {
					if (data == null) {
						Log.e(LOG_TAG, "NULL data returned from camera!");
						break;
					}
					imageUri = data.getData();
					if (imageUri == null) {
						Log.e(LOG_TAG, "NULL data returned from camera!");
						break;
					}
					filePath = ImageUtils.getImageRealPath(imageUri.toString(),
							this);
					mNewEventTab.addImage(filePath);
				}
				break;
			// New polls are inserted as a tag, and edited polls replace the view that was selected
			// when editing began.
			case ADD_LJ_POLL:
				mNewEventTab
						.addLjTag(4, new LJPoll(data));
				break;
			case EDIT_LJ_POLL:
				mNewEventTab.updateSelectedView(new LJPoll(data));
				break;
			// Only a non-null tag string replaces the post's tags.
			case SELECT_TAGS:
				String tags = data.getStringExtra("SELECTED_TAGS");
				if (tags != null)
					mNewEventTab.setTags(tags);
				break;
			case SET_PREFERENCES:
				// set preferences to parent activity
				mNewEventTab.setProperties(data);
				break;
			case SET_FILTER:
				mFriendsPageTab.refreshEvents();
				break;
			// Same flags as in onCreate. Here clearing the cache also empties both list tabs,
			// since they are already showing cached pages.
			case SET_SYSTEM_PREFERENCES:

				boolean clear_cache = data.getBooleanExtra("CLEAR_CACHE", false);
				boolean exit_app = data.getBooleanExtra("EXIT_APP", false);
				boolean change_account = data.getBooleanExtra("CHANGE_ACCOUNT",
						false);

				if (clear_cache) {
					Log.d(LOG_TAG, "Clear post");
					mNewEventTab.createNewPost();
					mFriendsPageTab.clearPage();
					mMyJournalsTab.clearPage();
				} else if (exit_app) {
					Log.d(LOG_TAG, "Exit application");
					finish();
					break;
				} else if (change_account) {
					Log.d(LOG_TAG, "Change account");
					Intent i = new Intent(this, LoginActivity.class);
					i.putExtra("CHANGE_ACCOUNT", true);
					startActivity(i);
					finish();
					break;
				}
				break;
			default:
				Log.v(LOG_TAG, "Unknown activity result");
				break;
			}
		}
	}

	/**
	 * Stores the message and listener, then removes and shows the dialog so onCreateDialog
	 * rebuilds it with them. Only one progress dialog exists at a time, and a new one replaces the
	 * old.
	 */
	private void showProgressDialog(String message,
			DialogInterface.OnCancelListener listener) {
		mProgressDialogMessage = message;
		mDialogOnCancelListener = listener;
		removeDialog(PROGRESS_DIALOG);
		showDialog(PROGRESS_DIALOG);
	}

	private void hideProgressDialog() {
		removeDialog(PROGRESS_DIALOG);
	}

	/**
	 * Both result dialogs are removed first so their text is built from the state machine's
	 * current values.
	 */
	private void showPostCompleteDialog() {
		removeDialog(POST_COMPLETE_DIALOG);
		showDialog(POST_COMPLETE_DIALOG);
	}

	private void showPostResultDialog() {
		removeDialog(POST_RESULT_DIALOG);
		showDialog(POST_RESULT_DIALOG);
	}

	/**
	 * Drives one send as a major phase plus a step within it. PREPARE_POST asks about and detects
	 * the location, uploads images and builds the entry. SEND_TO_BLOG posts to the user's journal
	 * when it is listed, SEND_TO_COMMUNITIES posts to each other listed journal in turn, and
	 * POST_COMPLETE shows the summary. Each task or dialog calls handleEvent, and the type of its
	 * data must fit the waiting step: Boolean, Integer choice, URL String or server response.
	 */
	private class EventPostStateMachine {

		/**
		 * Bundle keys for saveAndStop and restoreAndContinue.
		 */
		private static final String PARAM_MAJOR_STATE = "EVNT_POST_MAJOR_STATE";
		private static final String PARAM_MINOR_STATE = "EVNT_POST_MINOR_STATE";

		/**
		 * Step codes are grouped by phase: 1x prepare, 3x own journal, 4x other journals.
		 */
		public static final int MINOR_STATE_PREPARE_POST_START = 11;
		public static final int MINOR_STATE_PREPARE_POST_CONFIRM_LOCATION = 12;
		public static final int MINOR_STATE_PREPARE_POST_DETECT_LOCATION = 13;
		public static final int MINOR_STATE_PREPARE_POST_DETECTING_LOCATION = 14;
		public static final int MINOR_STATE_PREPARE_POST_SET_DATA = 15;
		public static final int MINOR_STATE_PREPARE_POST_UPLOAD_IMAGES_PREPARE = 17;
		public static final int MINOR_STATE_PREPARE_POST_UPLOAD_IMAGE = 18;
		public static final int MINOR_STATE_PREPARE_POST_COMPLETE = 19;
		public static final int MINOR_STATE_PREPARE_POST_DETECTING_LOCATION_ERROR = 20;
		public static final int MINOR_STATE_PREPARE_POST_UPLOAD_IMAGE_ERROR = 21;
		public static final int MINOR_STATE_SEND_TO_BLOG = 31;
		public static final int MINOR_STATE_SEND_TO_BLOG_RESULT = 32;

		public static final int MINOR_STATE_SEND_TO_COMMUNITIES_PREPARE = 41;
		public static final int MINOR_STATE_SEND_TO_COMMUNITIY_PREPARE = 42;
		public static final int MINOR_STATE_SEND_TO_COMMUNITIY = 43;
		public static final int MINOR_STATE_SEND_TO_COMMUNITIY_WAIT_USER_1 = 44;
		public static final int MINOR_STATE_SEND_TO_COMMUNITIY_WAIT_USER_2 = 45;

		/**
		 * The idle value 0 is shared with the step field, so both read 0 before a send starts and
		 * after handleCancelEvent.
		 */
		public static final int MAJOR_STATE_NOT_STARTED = 0;
		public static final int MAJOR_STATE_PREPARE_POST = 1;
		public static final int MAJOR_STATE_SEND_TO_BLOG = 3;
		public static final int MAJOR_STATE_SEND_TO_COMMUNITIES = 4;
		public static final int MAJOR_STATE_POST_COMPLETE = 5;

		/**
		 * The task started most recently, cancelled by saveAndStop.
		 */
		private AsyncTask mCurrentTask = null;

		/**
		 * Entry being posted, set by sendPost and replaced by setEventData in the SET_DATA step.
		 */
		private LJJournalEntry mEventEntry;

		/**
		 * Whether this send detects a location. It is decided in the START step, or by the
		 * confirmation dialog's answer.
		 */
		private boolean mDetectLocation = true;

		/**
		 * Uploads finished so far, failed ones included, used to number the progress text.
		 */
		private int mUploadedImages;

		/**
		 * Key-to-local-path map taken from the composer, and key-to-uploaded-URL map passed to
		 * getContentsHtml. A failed upload leaves null for its key.
		 */
		private Map<Integer, String> mPostImagesMap;
		private HashMap<Integer, String> mImagePathMap;
		private String mImagesAlbum;
		/**
		 * Index into mCommunities of the journal being posted or next to post. It is advanced as
		 * soon as each result arrives.
		 */
		private int mCurrentCommunity;
		private ArrayList<String> mCommunities;
		/**
		 * Walks the image keys one at a time; each upload starts only after the previous one
		 * reports back.
		 */
		private Iterator<Integer> mImagesIterator;
		/**
		 * Key of the image currently uploading, used to store its URL when the result arrives.
		 */
		private int mImageKey;
		/**
		 * Journals that failed or were skipped, listed by the completion dialog.
		 */
		private ArrayList<String> mErrorJournals;
		/**
		 * mClearPost stays true until any journal fails or is skipped, and the completion dialog
		 * clears the composer only when it is still true. mPostSent becomes true once any journal
		 * accepts the post.
		 */
		private boolean mClearPost = true;
		private boolean mPostSent = false;
		private int mCurrentMajorState = MAJOR_STATE_NOT_STARTED;
		private int mCurrentMinorState = MAJOR_STATE_NOT_STARTED;
		/**
		 * Journal named in the progress and result dialogs.
		 */
		private String mCurrentJournalName;

		public EventPostStateMachine() {
		}

		public String getCurrentJournal() {
			return mCurrentJournalName;
		}

		public ArrayList<String> getErrorJournals() {
			return mErrorJournals;
		}

		/**
		 * Checks for an active or connecting network first; with none, a dialog is shown and the
		 * send never starts. A missing connectivity service does not block it. The screen is kept
		 * on until completion or cancellation, and handleEvent(null) enters the START step.
		 */
		public void sendPost(LJJournalEntry entry) {
			mEventEntry = entry;

			// check internet connectivity
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo info = cm.getActiveNetworkInfo();
				if ((info == null) || !info.isConnectedOrConnecting()) {
					// no internet connection
					showDialog(NO_CONNECTION_DIALOG);
					return;
				}
			}

			mCurrentMajorState = MAJOR_STATE_PREPARE_POST;
			mCurrentMinorState = MINOR_STATE_PREPARE_POST_START;
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			handleEvent(null);
		}

		/**
		 * Idle and completed both count as not running.
		 */
		public boolean isRunning() {
			if ((mCurrentMajorState == MAJOR_STATE_NOT_STARTED)
					|| (mCurrentMajorState == MAJOR_STATE_POST_COMPLETE)) {
				return false;
			} else {
				return true;
			}
		}

		/**
		 * This is used by the result dialog to add the "continue" line. In the blog step, it is
		 * true when the journals string names anyone besides the user. In the community step, it
		 * checks whether the index, already advanced past the posted community, has reached the
		 * end of the list. After the post is complete, it returns false; in any other state, true.
		 */
		public boolean hasMoreBlogsToPost() {
			// check if state sent to blog, then there are one or more blogs to
			// post
			switch (mCurrentMajorState) {
			case MAJOR_STATE_SEND_TO_BLOG:
				// Reads the journals of the composer's event. Example: "me, comm" with login "me"
				// leaves ["comm"], so the method returns true.
				if (mNewEventTab.getEvent().getJournals() != null) {
					String[] communities = mNewEventTab.getEvent()
							.getJournals().split(",");
					ArrayList<String> communitiesList = new ArrayList<String>();
					for (String community : communities) {
						if (!community.trim().equalsIgnoreCase(
								mUser.getLoginName())) {
							communitiesList.add(community);
						}
					}

					if (communitiesList.size() == 0) {
						return false;
					}
				} else {
					return false;
				}
				break;
			case MAJOR_STATE_SEND_TO_COMMUNITIES:
				// The index has already passed the journal just posted. Example: with 2 journals,
				// after the second result the index is 2, so no continue line is shown.
				if (mCurrentCommunity >= mCommunities.size()) {
					return false;
				}
				break;
			case MAJOR_STATE_POST_COMPLETE:
				return false;
			default:
				break;
			}

			return true;
		}

		public boolean isEventSent() {
			return mPostSent;
		}

		public boolean clearPostView() {
			return mClearPost;
		}

		/**
		 * Keeps only the phase and step, lets the screen sleep again and cancels the running task.
		 * No result is then delivered for that task.
		 */
		public void saveAndStop(Bundle bundle) {
			bundle.putInt(PARAM_MAJOR_STATE, mCurrentMajorState);
			bundle.putInt(PARAM_MINOR_STATE, mCurrentMinorState);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			if (mCurrentTask != null)
				mCurrentTask.cancel(true);
		}

		/**
		 * Each phase restarts at its first step, so work already done within it, such as uploaded
		 * images or an earlier post in the phase, is repeated.
		 */
		public void restoreAndContinue(Bundle bundle) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			mCurrentMajorState = bundle.getInt(PARAM_MAJOR_STATE);
			mCurrentMinorState = bundle.getInt(PARAM_MINOR_STATE);
			switch (mCurrentMajorState) {
			case MAJOR_STATE_PREPARE_POST:
				mCurrentMinorState = MINOR_STATE_PREPARE_POST_START;
				handlePreparePostEvent(null);
				break;
			case MAJOR_STATE_SEND_TO_BLOG:
				mCurrentMinorState = MINOR_STATE_SEND_TO_BLOG;
				handleSendToBlogEvent(null);
				break;
			case MAJOR_STATE_SEND_TO_COMMUNITIES:
				mCurrentMinorState = MINOR_STATE_SEND_TO_COMMUNITIES_PREPARE;
				handleSendToCommunitiesEvent(null);
				break;
			default:
				break;
			}
		}

		/**
		 * Returns to idle and lets the screen sleep. Events that arrive afterwards hit the default
		 * branch and are ignored.
		 */
		public void handleCancelEvent() {
			mCurrentMajorState = MAJOR_STATE_NOT_STARTED;
			mCurrentMinorState = MAJOR_STATE_NOT_STARTED;
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		/**
		 * Sends the event to the handler for the current phase. In POST_COMPLETE the data is
		 * ignored: the summary dialog is shown and the screen may sleep again. An idle machine
		 * ignores events.
		 */
		public void handleEvent(Object data) {
			Log.d(LOG_TAG, "handleEvent : MAJOR_STATE = " + mCurrentMajorState);
			switch (mCurrentMajorState) {
			case MAJOR_STATE_PREPARE_POST:
				handlePreparePostEvent(data);
				break;
			case MAJOR_STATE_SEND_TO_BLOG:
				handleSendToBlogEvent(data);
				break;
			case MAJOR_STATE_SEND_TO_COMMUNITIES:
				handleSendToCommunitiesEvent(data);
				break;
			case MAJOR_STATE_POST_COMPLETE:
				// An item id other than -1 marks an edited entry. Only new entries that reached at
				// least one journal are counted as created.
				boolean post_edit = false;
				if (mNewEventTab.getEvent() != null) {
					if (mNewEventTab.getEvent().getItemId() != -1) {
						post_edit = true;
					} else {
						post_edit = false;
					}
				}

				if (mPostSent && !post_edit) {
					((LJClientApplication) getApplication()).trackCreateEntry();
				}
				showPostCompleteDialog();
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;
			default:

			}
		}

		private void handlePreparePostEvent(Object data) {
			Log.d(LOG_TAG, "handlePreparePostEvent : MINOR_STATE = "
					+ mCurrentMinorState);
			Resources res = MainActivity.this.getResources();
			switch (mCurrentMinorState) {
			// Location detection is never used when editing. For a new entry with autodetection
			// on, the user is asked while the counter is below 2, for example on the first two
			// sends. Otherwise the flag alone decides. Each branch without a dialog calls this
			// method again with the next step set.
			case MINOR_STATE_PREPARE_POST_START: {
				// check location autodetection
				boolean show_dialog = false;

				// !!! don't use location detection in EDIT mode !!!
				mDetectLocation = true;
				if (mNewEventTab.getEvent().getItemId() == -1) {
					if (Preferences.getDefaultsAutodetectLocations()) {
						int dialog_counter = Preferences
								.getLocationDialogCounter();
						if (dialog_counter < 2) {
							// show user the dialog, the dialogs shows only two
							// times
							show_dialog = true;
						}
					} else {
						mDetectLocation = false;
					}

				} else {
					mDetectLocation = false;
				}

				if (show_dialog) {
					showDialog(LOCATION_CONFIRMATION_DIALOG);
					mCurrentMinorState = MINOR_STATE_PREPARE_POST_CONFIRM_LOCATION;
				} else {
					if (mDetectLocation) {
						mCurrentMinorState = MINOR_STATE_PREPARE_POST_DETECT_LOCATION;
						handlePreparePostEvent(null);
					} else {
						// don't need to detect location
						mCurrentMinorState = MINOR_STATE_PREPARE_POST_UPLOAD_IMAGES_PREPARE;
						handlePreparePostEvent(null);
					}
				}

			}
				break;
			case MINOR_STATE_PREPARE_POST_CONFIRM_LOCATION:
				// event data must be Boolean- true, if location
				// should be detected
				if (data == null) {
					// The confirmation dialog always sends a Boolean. Null is treated as a broken
					// send and ends it without clearing the composer.
					Log.e(LOG_TAG, "Invalid data!");
					mCurrentMajorState = MAJOR_STATE_POST_COMPLETE;
					mClearPost = false;
					mPostSent = false;
					handleEvent(null);
				} else {
					// The answer applies to this send only; the dialog's own handler has already
					// updated the stored counter.
					mDetectLocation = (Boolean) data;
					if (mDetectLocation) {
						mCurrentMinorState = MINOR_STATE_PREPARE_POST_DETECT_LOCATION;
						handlePreparePostEvent(null);
					} else {
						// don't need to detect location
						mCurrentMinorState = MINOR_STATE_PREPARE_POST_UPLOAD_IMAGES_PREPARE;
						handlePreparePostEvent(null);
					}
				}

				break;
			case MINOR_STATE_PREPARE_POST_DETECT_LOCATION:
				// The step moves to DETECTING so that the task's Integer result is read there.
				mCurrentTask = new DetectLocationTask().execute();
				mCurrentMinorState = MINOR_STATE_PREPARE_POST_DETECTING_LOCATION;
				break;
			case MINOR_STATE_PREPARE_POST_DETECTING_LOCATION: {

				// event data must be Integer: SUCCESS / LOCATION_FAIL /
				// ADDRESS_FAIL

				if (data == null) {
					Log.e(LOG_TAG, "Invalid data!");
					mCurrentMajorState = MAJOR_STATE_POST_COMPLETE;
					mClearPost = false;
					mPostSent = false;
					handleEvent(null);
				} else {
					// The task reports 0 for success and 1 for failure. Failure waits on the error
					// dialog, whose choice is read in the DETECTING_LOCATION_ERROR step.
					int result = (Integer) data;
					switch (result) {
					case 0:
						// success
						// upload images
						mCurrentMinorState = MINOR_STATE_PREPARE_POST_UPLOAD_IMAGES_PREPARE;
						handlePreparePostEvent(null);
						break;
					case 1:
						// location update failed
						showDialog(LOCATION_ERROR_DIALOG);
						mCurrentMinorState = MINOR_STATE_PREPARE_POST_DETECTING_LOCATION_ERROR;
						break;
					case 2:
						// address update failed, but coordinates are present
						showDialog(LOCATION_ERROR_DIALOG);
						mCurrentMinorState = MINOR_STATE_PREPARE_POST_DETECTING_LOCATION_ERROR;
						break;
					}
				}
			}
				break;
			// load selected images to scrapbook server
			case MINOR_STATE_PREPARE_POST_UPLOAD_IMAGES_PREPARE: {
				// Starts the image pass with fresh maps and the configured album. With no images
				// it moves straight on to SET_DATA.
				mUploadedImages = 0;
				mPostImagesMap = mNewEventTab.getImagePathMap();
				mImagePathMap = new HashMap<Integer, String>();
				mImagesAlbum = Preferences.getAlbum();
				mImagesIterator = mPostImagesMap.keySet().iterator();

				if (mPostImagesMap.size() == 0) {
					// skip uploading images
					mCurrentMinorState = MINOR_STATE_PREPARE_POST_SET_DATA;
					handlePreparePostEvent(null);
					break;
				}

				// The progress text counts from 1. Example: 3 images with none finished read "… 1
				// of 3...".
				String dialog_message = getString(R.string.editevent_view_uploadingimage) + " "
						+ (mUploadedImages + 1) + " "
						+ getString(R.string.editevent_view_of) + " " + mPostImagesMap.size()
						+ "...";
				// Images are uploaded in the key-set order of the composer's map.
				mImageKey = mImagesIterator.next();
				mCurrentMinorState = MINOR_STATE_PREPARE_POST_UPLOAD_IMAGE;
				mCurrentTask = new UploadImageTask(dialog_message).execute(
						mImagesAlbum, mPostImagesMap.get(mImageKey));
			}
				break;
			case MINOR_STATE_PREPARE_POST_UPLOAD_IMAGE: {
				String image_url = (String) data;
				// A null URL is stored too, so the failed image's key maps to null, and the count
				// moves on so the next message shows the next number. Example: after the first of
				// 3 the next text reads "2 of 3".
				mUploadedImages++;
				mImagePathMap.put(mImageKey, image_url);
				if (image_url == null) {
					// show error dialog for images
					showDialog(IMAGE_UPLOAD_FAIL_DIALOG);
					mCurrentMinorState = MINOR_STATE_PREPARE_POST_UPLOAD_IMAGE_ERROR;
				} else {
					// Keeps chaining uploads while keys remain; after the last success the entry
					// is built.
					if (mImagesIterator.hasNext()) {
						// create progress dialog
						String dialog_message = getString(R.string.editevent_view_uploadingimage)
								+ " "
								+ (mUploadedImages + 1)
								+ " "
								+ getString(R.string.editevent_view_of)
								+ " "
								+ mPostImagesMap.size()
								+ "...";
						mImageKey = mImagesIterator.next();
						mCurrentMinorState = MINOR_STATE_PREPARE_POST_UPLOAD_IMAGE;
						mCurrentTask = new UploadImageTask(dialog_message)
								.execute(mImagesAlbum,
										mPostImagesMap.get(mImageKey));
					} else {
						// all images uploaded, continue with setting post data
						mCurrentMinorState = MINOR_STATE_PREPARE_POST_SET_DATA;
						handlePreparePostEvent(null);
					}
				}
				break;

			}
			case MINOR_STATE_PREPARE_POST_DETECTING_LOCATION_ERROR:
				if (data == null) {
					Log.e(LOG_TAG, "Invalid data!");
					mCurrentMajorState = MAJOR_STATE_POST_COMPLETE;
					mClearPost = false;
					mPostSent = false;
					handleEvent(null);
				} else {
					// Choices: 0 goes on without a location, 1 detects again and 2 abandons the
					// post without clearing the composer.
					int user_choice = (Integer) data;
					switch (user_choice) {
					case 0:
						// user wants to continue
						// skip detect location, go to uploading images
						mCurrentMinorState = MINOR_STATE_PREPARE_POST_UPLOAD_IMAGES_PREPARE;
						handlePreparePostEvent(null);
						break;
					case 1:
						// retry
						mCurrentMinorState = MINOR_STATE_PREPARE_POST_DETECT_LOCATION;
						handlePreparePostEvent(null);
						break;
					case 2:
						// cancel post
						mCurrentMajorState = MAJOR_STATE_POST_COMPLETE;
						mClearPost = false;
						mPostSent = false;
						handleEvent(null);
						break;
					}
				}
				break;
			case MINOR_STATE_PREPARE_POST_UPLOAD_IMAGE_ERROR: {
				if (data == null) {
					Log.e(LOG_TAG, "Invalid data!");
					mCurrentMajorState = MAJOR_STATE_POST_COMPLETE;
					mClearPost = false;
					mPostSent = false;
					handleEvent(null);
				} else {
					// Choice 0 leaves the failed image's URL as null and uploads the rest; choice
					// 1 abandons the post.
					int user_choice = (Integer) data;
					switch (user_choice) {
					case 0:
						// user wants to continue- upload rest of the images
						if (mImagesIterator.hasNext()) {
							// create progress dialog
							String dialog_message = getString(R.string.editevent_view_uploadingimage)
									+ " "
									+ (mUploadedImages + 1)
									+ " "
									+ getString(R.string.editevent_view_of)
									+ " "
									+ mPostImagesMap.size() + "...";
							mImageKey = mImagesIterator.next();
							mCurrentMinorState = MINOR_STATE_PREPARE_POST_UPLOAD_IMAGE;
							mCurrentTask = new UploadImageTask(dialog_message)
									.execute(mImagesAlbum,
											mPostImagesMap.get(mImageKey));
						} else {
							// all images uploaded, continue with setting post
							// data
							mCurrentMinorState = MINOR_STATE_PREPARE_POST_SET_DATA;
							handlePreparePostEvent(null);

						}
						break;
					case 1:
						// cancel post
						mCurrentMajorState = MAJOR_STATE_POST_COMPLETE;
						mClearPost = false;
						mPostSent = false;
						handleEvent(null);
						break;
					}
				}
			}
				break;
			case MINOR_STATE_PREPARE_POST_SET_DATA: {
				// The entry is rebuilt from the composer. Its HTML uses the uploaded URLs and then
				// goes through the same parser used for loaded drafts.
				mEventEntry = mNewEventTab.setEventData();
				// get event text
				String event_text = mNewEventTab.getContentsHtml(mImagePathMap,
						true);
				// convert links, macroses and line breaks to html
				event_text = parseEventDraft(event_text);

				// add promolink to composed entry text, if it wasn't parsed
				// before
				boolean post_edit = false;
				if (mEventEntry.getItemId() != -1) {
					post_edit = true;
				}

				// A new entry gets the promo link when the preference is on. An edited entry gets
				// it back only if removePromolink found one when the entry was loaded.
				if (!post_edit && Preferences.getDefaultsPromos()) {
					// append promolink for longpost, if it is enabled in
					// profile
					// AND if it is compose mode
					event_text += getPromolinkString();
				} else if (post_edit && mEventEntry.isPromoLinkPresent()) {
					// append promolink for longpost, if it was present in
					// particular entry
					event_text += getPromolinkString();
				}

				mEventEntry.setEventText(event_text);

				// An unparsable privacy code falls back to 0 (public).
				int privacy_value = 0;
				try {
					privacy_value = Integer.parseInt(mEventEntry
							.getPrivacyValue());
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				// Turns the privacy code into visibility and mask, the reverse of the mapping used
				// when loading: public with mask 0, usemask with mask 1 for friends, private with
				// mask 0, and usemask for custom groups with the mask worked out below.
				switch (privacy_value) {
				// 0 - public, 1 - only friends, 2 - private, 3 - custom
				case 0:
					// public
					mEventEntry
							.setVisibility("public");
					mEventEntry.setMask(0);
					break;
				case 1:
					// friends only
					mEventEntry
							.setVisibility("usemask");
					mEventEntry.setMask(1);
					break;
				case 2:
					// private
					mEventEntry
							.setVisibility("private");
					mEventEntry.setMask(0);
					break;
				case 3:
					// custom, the mask is calculated below
					mEventEntry.setVisibility("usemask");
					mEventEntry.setMask(0);
					break;

				}

				if (privacy_value == 3) {
					// calculate mask
					int mask = 0;
					List<LJFriendGroup> current_groups = getHelper()
							.getTableData(LJFriendGroup.class);
					// With no stored groups, the custom mask stays 0.
					if (current_groups == null) {
						mask = 0;
					} else {
						// validate privacy list
						String privacy_list = mEventEntry.getPrivacyList();
						// Example: the list "Family, Work, " with groups 1 "Family" and 2 "Work"
						// gives mask 2 | 4 = 6. Trailing empty pieces match no group.
						String[] privacy_names = privacy_list.split(",");

						for (LJFriendGroup group : current_groups) {
							// Each name of the comma-separated list produced when the entry was
							// loaded or set in the post properties is compared whole.
							for (String privacy_name : privacy_names) {
								if (privacy_name.trim().equals(group.getName().trim())) {
									// The inner loop stops at the first matching name, so a group
									// listed twice sets its bit only once.
									mask |= (int) Math.pow(2, group.getId());
									break;
								}
							}
						}
					}
					mEventEntry.setMask(mask);

				}

				mCurrentMinorState = MINOR_STATE_PREPARE_POST_COMPLETE;
				handlePreparePostEvent(null);
				break;
			}
			case MINOR_STATE_PREPARE_POST_COMPLETE: {
				// Per-send results are reset here, after preparation, so failures in preparation
				// are not carried into the posting summary.
				mErrorJournals = new ArrayList<String>();
				mClearPost = true;
				mPostSent = false;
				// Whether the post goes to the user's own journal first is decided by comparing each
				// comma-separated journal, trimmed and ignoring case, with the login name.
				boolean to_own_journal = false;
				for (String journal : mEventEntry.getJournals().split(",")) {
					if (journal.trim().equalsIgnoreCase(mUser.getLoginName())) {
						to_own_journal = true;
					}
				}
				// When the own journal is listed it goes first, and its result decides whether
				// other journals are tried at all. Otherwise the other journals are posted to
				// straight away.
				if (to_own_journal) {
					mCurrentMajorState = MAJOR_STATE_SEND_TO_BLOG;
					mCurrentMinorState = MINOR_STATE_SEND_TO_BLOG;
					handleSendToBlogEvent(null);
				} else {
					mCurrentMajorState = MAJOR_STATE_SEND_TO_COMMUNITIES;
					mCurrentMinorState = MINOR_STATE_SEND_TO_COMMUNITIES_PREPARE;
					handleSendToCommunitiesEvent(null);
				}

				break;
			}

			}

		}

		private void handleSendToBlogEvent(Object data) {
			switch (mCurrentMinorState) {
			case MINOR_STATE_SEND_TO_BLOG: {
				// 1 - add new post, 2 - edit existing post
				int post_mode = 1;
				// Example: an entry loaded for editing keeps its server item id, so post_mode
				// becomes 2.
				if (mEventEntry.getItemId() != -1) {
					post_mode = 2;
				}
				// The task posts the composer's current event to the user's own journal.
				mCurrentJournalName = mUser.getLoginName();
				mCurrentTask = new PostEventTask(post_mode,
						mUser.getLoginName()).execute();
				// The step moves on before the result arrives, so onPostExecute's response is read
				// as this journal's result.
				mCurrentMinorState = MINOR_STATE_SEND_TO_BLOG_RESULT;
				break;
			}

			case MINOR_STATE_SEND_TO_BLOG_RESULT: {
				LJPostEventRsp rsp = null;
				// Data that is not a response counts as a failure.
				try {
					rsp = (LJPostEventRsp) data;
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
				// A failure here ends the send without trying other journals. The major state is
				// set before the dialog, so its OK button leads to the summary.
				if (rsp == null) {
					// error while posting, save it to errorlist
					mClearPost = false;
					mPostEventResponse = null;
					mErrorJournals.add(mUser.getLoginName());

					// skip posting to communities and complete post
					mCurrentMajorState = MAJOR_STATE_POST_COMPLETE;

					// show post results dialog
					showPostResultDialog();
				} else {
					// all is ok, post is sent
					mPostSent = true;
					// Warnings wait for the user. The state is set to the communities start, so
					// the result dialog's OK button goes on with the other journals; without
					// warnings they follow at once.
					if (rsp.getWarnings() != null
							&& rsp.getWarnings().length != 0) {
						// there are warnings and errors
						// show warnings and wait for user response
						mPostEventResponse = rsp;
						showPostResultDialog();
						mCurrentMajorState = MAJOR_STATE_SEND_TO_COMMUNITIES;
						mCurrentMinorState = MINOR_STATE_SEND_TO_COMMUNITIES_PREPARE;
					} else {
						// continue posting to communities
						mCurrentMajorState = MAJOR_STATE_SEND_TO_COMMUNITIES;
						mCurrentMinorState = MINOR_STATE_SEND_TO_COMMUNITIES_PREPARE;
						handleSendToCommunitiesEvent(null);
					}
				}
				break;
			}

			}
		}

		private void handleSendToCommunitiesEvent(Object data) {
			switch (mCurrentMinorState) {
			case MINOR_STATE_SEND_TO_COMMUNITIES_PREPARE: {
				// Builds the list of listed journals other than the login name. When it is empty
				// the send completes; the true passed along is ignored there.
				if (mEventEntry.getJournals() != null) {
					String[] communities = mEventEntry.getJournals().split(",");
					mCommunities = new ArrayList<String>();

					for (String community : communities) {
						if (!community.trim().equalsIgnoreCase(
								mUser.getLoginName())) {
							mCommunities.add(community);
						}
					}

					if (mCommunities.size() == 0) {
						// journals are empty, skip this step
						mCurrentMajorState = MAJOR_STATE_POST_COMPLETE;
						handleEvent(true);
					} else {
						// init current community index
						mCurrentCommunity = 0;
						int post_privacy = Integer.parseInt(mEventEntry
								.getPrivacyValue());
						// A non-public entry needs permission to be made public before other
						// journals are posted to.
						if (post_privacy != 0) {
							mCurrentMinorState = MINOR_STATE_SEND_TO_COMMUNITIY_WAIT_USER_1;
							showDialog(CHANGE_POST_PRIVACY_DIALOG);
						} else {
							// event is public, post it immediately
							mCurrentMinorState = MINOR_STATE_SEND_TO_COMMUNITIY_PREPARE;
							handleSendToCommunitiesEvent(null);
						}
					}
				} else {
					// journals are empty, skip this step
					mCurrentMajorState = MAJOR_STATE_POST_COMPLETE;
					handleEvent(true);
				}

				break;

			}
			case MINOR_STATE_SEND_TO_COMMUNITIY_PREPARE: {
				mCurrentMinorState = MINOR_STATE_SEND_TO_COMMUNITIY;
				mCurrentJournalName = mCommunities.get(mCurrentCommunity);
				// Other journals always receive the post as a new entry (mode 1), even when the
				// user's journal copy was an edit.
				mCurrentTask = new PostEventTask(1,
						mCurrentJournalName).execute();
				break;
			}
			case MINOR_STATE_SEND_TO_COMMUNITIY: {
				// The index is advanced before the result is checked, so every branch below sees
				// the next journal's position.
				mCurrentCommunity++;

				LJPostEventRsp rsp = (LJPostEventRsp) data;
				// Unlike a failure in the own journal, a failure here is recorded and the next
				// journal is tried after the user closes the result dialog.
				if (rsp == null) {
					// error while posting, save it to warnings and continue
					// posting
					mClearPost = false;
					mPostEventResponse = null;
					mErrorJournals.add(mCurrentJournalName);
					// show post results dialog
					showPostResultDialog();

					mCurrentMinorState = MINOR_STATE_SEND_TO_COMMUNITIY_WAIT_USER_2;
				} else {
					// save posting response
					mPostSent = true;
					// Without warnings the next journal is posted at once, or the send completes
					// after the last one.
					if (rsp.getWarnings() != null
							&& rsp.getWarnings().length != 0) {
						// there are warnings and errors
						// show warnings and wait for user response
						mPostEventResponse = rsp;
						showPostResultDialog();

						mCurrentMinorState = MINOR_STATE_SEND_TO_COMMUNITIY_WAIT_USER_2;
					} else {
						// continue posting
						if (mCurrentCommunity < mCommunities.size()) {
							// recursive call, posting the next community
							mCurrentMinorState = MINOR_STATE_SEND_TO_COMMUNITIY_PREPARE;
							handleSendToCommunitiesEvent(null);
							break;
						} else {
							// post complete
							mCurrentMajorState = MAJOR_STATE_POST_COMPLETE;
							handleEvent(true);
						}
					}

				}
				break;
			}
			case MINOR_STATE_SEND_TO_COMMUNITIY_WAIT_USER_1: {
				// waiting for user response
				if (data == null) {
					// something goes wrong
					Log.e(LOG_TAG, "Invalid data!");
					mCurrentMajorState = MAJOR_STATE_POST_COMPLETE;
					mClearPost = false;
					mPostSent = false;
					handleEvent(null);

				} else {
					// Choice 0 sets mEventEntry's visibility to public and starts posting. Any
					// other choice marks every other journal as failed and completes; a post
					// already made to the own journal stays.
					int user_choice = (Integer) data;
					if (user_choice == 0) {
						// change event visibility to public
						mEventEntry
								.setVisibility("public");
						mCurrentMinorState = MINOR_STATE_SEND_TO_COMMUNITIY_PREPARE;
						handleSendToCommunitiesEvent(null);
					} else {
						// skip posting into communities
						mClearPost = false;
						for (String j : mCommunities) {
							mErrorJournals.add(j);
						}

						// cancel posting
						mCurrentMajorState = MAJOR_STATE_POST_COMPLETE;
						handleEvent(true);
					}
				}
				break;
			}
			// Reached when the result dialog's OK button is pressed. It goes on with the next
			// journal or completes when the index has reached the end of the list.
			case MINOR_STATE_SEND_TO_COMMUNITIY_WAIT_USER_2: {
				if (mCurrentCommunity < mCommunities.size()) {
					// recursive call, posting the next community
					mCurrentMinorState = MINOR_STATE_SEND_TO_COMMUNITIY_PREPARE;
					handleSendToCommunitiesEvent(null);
					break;
				} else {
					// post completed
					mCurrentMajorState = MAJOR_STATE_POST_COMPLETE;
					handleEvent(true);
				}

				break;
			}
			}
		}

		/**
		 * Posts the composer's event to one journal in a background thread and passes the
		 * response, or null, to handleEvent. Its cancel listener does nothing, so cancelling the
		 * progress dialog only closes it, and the result still arrives.
		 */
		private class PostEventTask extends
				AsyncTask<Void, Void, LJPostEventRsp> implements
				DialogInterface.OnCancelListener {
			private int mPostMode;
			private String mCommunity;

			public PostEventTask(int post_mode, String community) {
				mPostMode = post_mode;
				mCommunity = community;
			}

			@Override
			protected void onPreExecute() {
				// Example: posting to "comm" shows the localised posting text followed by "
				// comm...".
				String message = getString(R.string.editevent_view_postingeventto)
						+ " " + mCommunity + "...";
				showProgressDialog(message, this);
			}

			@Override
			protected LJPostEventRsp doInBackground(Void... params) {
				return LJServer.postEvent(mNewEventTab.getEvent(), mCommunity,
						mPostMode);

			}

			/**
			 * Runs only when saveAndStop cancels the task. No event is sent, so the machine waits
			 * until restoreAndContinue restarts the phase.
			 */
			@Override
			protected void onCancelled() {
				hideProgressDialog();
				super.onCancelled();
			}

			@Override
			protected void onPostExecute(LJPostEventRsp result) {
				hideProgressDialog();
				mEventPostStateMachine.handleEvent(result);
			}

			@Override
			public void onCancel(DialogInterface dialog) {
			}

		}

		/**
		 * Detects the location in a background thread and returns 0 on success or 1 on failure. It
		 * polls a flag set by the listener callback, can decode the address with retries,
		 * optionally snaps the coordinates to that address, and writes location and coordinates
		 * into the composer's event properties.
		 */
		private class DetectLocationTask extends AsyncTask<Void, Void, Integer>
				implements DialogInterface.OnCancelListener, LocationResultListener {

			private AppLocationListener mLocationListener;

			private Location mLocation = null;

			/**
			 * Set by OnLocationUpdate and polled by doInBackground.
			 */
			private boolean mLocationDetected = false;

			@Override
			protected void onPreExecute() {
				Resources res = MainActivity.this.getResources();
				showProgressDialog(
						res.getString(R.string.editevent_view_detectinglocation),
						this);
			}

			@Override
			protected Integer doInBackground(Void... params) {
				mLocationListener = new AppLocationListener();
				String location_address;

				// we need to call Looper.prepare() for asynctask
				if (Looper.myLooper() == null) {
					// A worker thread has no Looper by default, so one is prepared before the
					// listener is started.
					Looper.prepare();
				}

				// A false start means the location providers are off; the prepared looper is quit
				// and failure is reported.
				boolean started = mLocationListener.detectLocation(
						MainActivity.this, this);

				if (!started)
				// GPS/network location is disabled,skip this detection
				{
					Looper.myLooper().quit();
					// stop task with error event - LOCATION_FAIL
					return 1;
				} else {
					// detecting location, polling every 500 ms
					int counter = 90;
					// Polls every 500 ms while the counter runs from 90 down to 0, which is 91
					// waits or about 45.5 s. An interrupt ends the wait early.
					while ((counter >= 0) && (!mLocationDetected)) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {

							e.printStackTrace();
							break;
						}

						counter--;
					}

					Looper.myLooper().quit();

					// A timeout, or an update without a location, counts as failure.
					if ((!mLocationDetected) || (mLocation == null)) {
						return 1;
					} else {
						// location is successfully detected, detect address

						location_address = null;
						// The coordinates string is always produced. An address is looked up only
						// when decoding is enabled; otherwise it stays null unless the user typed
						// a location.
						String coords = CommonUtils.getCurrentCoords(mLocation);
						if (Preferences.getDecoding()) {
							// user wants to decode address

							int decoding_attempts = 5;
							// Up to 5 lookups, 1 s apart after each IOException. A success sets
							// the counter to 0 to leave the loop; an interrupt stops retrying.
							do {
								try {
									location_address = CommonUtils
											.getCurrentLocationAddress(
													MainActivity.this, mLocation);
									decoding_attempts = 0;
								} catch (IOException e) {
									e.printStackTrace();
									decoding_attempts--;
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e1) {
										e1.printStackTrace();
										break;
									}
								}
							} while (decoding_attempts > 0);

							// With decoding on, failing to get an address fails the whole
							// detection.
							if (location_address == null) {
								// failed to get location address
								return 1;
							}

							// Snapping replaces the detected coordinates with ones found for the
							// decoded address, and failure to find them fails the detection.
							if (Preferences.getSnapToAddress()) {
								// snap to address searches nearest coordinates
								// for decoded address
								coords = CommonUtils.getFilteredCoords(
										MainActivity.this, location_address);
								if (coords == null) {
									// failed to get correct coordinates
									return 1;
								}

							}

						}

						// compose location data
						String user_defined_location = mNewEventTab.getEvent()
								.getProperties().getUserLocationString();
						// A location typed by the user wins over the decoded address and is joined
						// to the coordinates. Example: "Home" becomes "Home, <coords>".
						if ((user_defined_location != null)
								&& (user_defined_location.trim().length() != 0)) {
							location_address = user_defined_location + ", "
									+ coords;
						}

						// save location address and coords
						mNewEventTab.getEvent().getProperties()
								.setCurrentLocation(location_address);
						mNewEventTab.getEvent().getProperties()
								.setCurrentCoords(coords);

						// detection complete!
						return 0;
					}
				}
			}

			/**
			 * Called by AppLocationListener when a fix arrives; setting the flag ends the polling
			 * loop.
			 */
			@Override
			public void OnLocationUpdate(Location location) {
				mLocationDetected = true;
				mLocation = location;
			}

			@Override
			protected void onCancelled() {
				hideProgressDialog();
				super.onCancelled();
			}

			@Override
			protected void onPostExecute(Integer result) {
				hideProgressDialog();
				mEventPostStateMachine.handleEvent(result);
			}

			/**
			 * Cancelling the progress dialog cancels the task, so onPostExecute does not run, and
			 * reports 1 itself. The state machine then shows the location error dialog.
			 */
			@Override
			public void onCancel(DialogInterface dialog) {
				this.cancel(true);

				// raise event, location failed
				mEventPostStateMachine.handleEvent(1);
			}

		}

		/**
		 * Uploads one image to the album and returns its URL, or null on failure. Cancelling the
		 * progress dialog cancels the task and reports null, which the state machine treats as a
		 * failed upload.
		 */
		private class UploadImageTask extends AsyncTask<String, Void, String>
				implements DialogInterface.OnCancelListener {

			private String mMessage;

			public UploadImageTask(String message) {
				mMessage = message;
			}

			@Override
			protected void onPreExecute() {
				showProgressDialog(mMessage, this);
			}

			/**
			 * params[0] is the album and params[1] the image's path or URL.
			 */
			@Override
			protected String doInBackground(String... params) {
				// Images that already have an http(s) URL are not uploaded again; the URL is
				// passed through as the result.
				if (params[1].startsWith("http")) {
					return params[1];
				}

				String url = null;
				// images can be loaded from internal galery or from sdcard
				try {
					// Running out of memory during upload is caught and gives a null URL, so the
					// user sees the failure dialog instead of the app stopping.
					url = ScrapbookServer.uploadImage(MainActivity.this,
							params[0], params[1], mUser.getLoginName(),
							mUser.getPasswordHash());
				} catch (OutOfMemoryError e) {
					// memory not enough, return null
				}
				return url;
			}

			@Override
			protected void onCancelled() {
				hideProgressDialog();
				super.onCancelled();
			}

			@Override
			protected void onPostExecute(String result) {
				hideProgressDialog();
				mEventPostStateMachine.handleEvent(result);
			}

			@Override
			public void onCancel(DialogInterface dialog) {
				// if user canceled image upload
				this.cancel(true);

				// raise event - image upload failed
				mEventPostStateMachine.handleEvent(null);
			}

		}

	}

	/**
	 * Rows of the insert dialog, drawn with the icon for each row's position. Rows are disabled by
	 * isEnabled, which also sets their final text colour.
	 */
	private class MenuListAdapter extends ArrayAdapter<String> {

		public MenuListAdapter(Context context, int textViewResourceId,
				String[] objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = null;
			// A recycled row is reused as is; only a new row gets the fixed styling.
			if (convertView == null) {
				tv = new TextView(MainActivity.this);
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
			View result = tv;
			// Positions follow insert_array: 0 user, 1 cut, 2 poll, 3 link.
			switch (position) {
			case 0:

				tv.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_toolbar_ljuser, 0, 0, 0);
				break;
			case 1:

				tv.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.toolbar_ljcut, 0, 0, 0);
				if (mNewEventTab.isInsideLjCut()) {
					// disable or hide ljcut, because we can't nest ljcuts
					tv.setEnabled(false);
					tv.setTextColor(0xFF7A7A7A);
				} else {
					tv.setEnabled(true);
					tv.setTextColor(Color.BLACK);
				}
				break;
			case 2:
				tv.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_toolbar_ljpoll, 0, 0, 0);
				break;
			case 3:
				tv.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_toolbar_link, 0, 0, 0);
				break;
			default:
				break;
			}
			// This final colour step overrides the colours set above. Example: inside the subject,
			// row 1 turns grey even when the cursor is not inside a cut.
			if (this.isEnabled(position)) {
				tv.setTextColor(Color.BLACK);
			} else {
				tv.setTextColor(Color.GRAY);
			}

			return result;
		}

		/**
		 * Inside the subject only row 0 (user) can be picked. Elsewhere, row 1 (cut) is disabled
		 * inside an existing cut, since cuts are not nested.
		 */
		@Override
		public boolean isEnabled(int position) {
			if (mNewEventTab.isInsideSubject()) {
				return position == 0;
			} else {
				return !((position == 1) && mNewEventTab.isInsideLjCut());
			}

		}

	}

	/**
	 * Friends page result. It clears the shared update flag and gives the entries and result code
	 * to the friends tab.
	 */
	private class XmlRpcServiceReceiverFriends implements
			DetachableResultReceiver.Receiver {

		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			mUpdateInProgress = false;
			@SuppressWarnings("unchecked")
			List<LJFriendsPageEntry> new_entries = (List<LJFriendsPageEntry>) resultData
					.getSerializable("RESULT_EVENTS");
			mFriendsPageTab.addEventsFriends(resultCode, new_entries);
		}

	}

	/**
	 * Image result for the friends tab. CALLING_INTENT carries the original request, whose action
	 * tells an inline image from a userpic and whose extras name the placeholder to update.
	 */
	private class ImageServiceReceiverFriends implements
			DetachableResultReceiver.Receiver {

		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			Intent i = (Intent) resultData.get("CALLING_INTENT");
			String placeholder_id = i.getStringExtra("PLACEHOLDER_ID");

			String message = i.getAction();
			if (message.equals("LOAD_FRIENDSPAGE_IMAGE")) {
				String img_port = "file://"
						+ resultData.getString("PATH_PORT");
				String img_land = "file://"
						+ resultData.getString("PATH_LAND");
				mFriendsPageTab.setImage(resultCode, img_port, img_land,
						placeholder_id,
						resultData.getBoolean("IS_INLINE"));

			} else if (message.equals("LOAD_USERPIC")) {
				String post_id = i.getStringExtra("POST_ID");
				String path = "file://"
						+ resultData.getString("PATH_PORT");
				mFriendsPageTab
						.setUserpic(resultCode, path, placeholder_id, post_id);
			}
		}

	}

	/**
	 * Own-journal result. It clears the same shared flag as the friends receiver and gives the
	 * entries to the journal tab.
	 */
	private class XmlRpcServiceReceiverJournals implements
			DetachableResultReceiver.Receiver {

		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			mUpdateInProgress = false;
			@SuppressWarnings("unchecked")
			List<LJJournalEntry> new_entries = (List<LJJournalEntry>) resultData
					.getSerializable("RESULT_EVENTS");
			mMyJournalsTab.addEventsJournal(resultCode, new_entries);
		}

	}

	/**
	 * Image result for the journal tab. Same routing as the friends version.
	 */
	private class ImageServiceReceiverJournals implements
			DetachableResultReceiver.Receiver {

		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			Intent i = (Intent) resultData.get("CALLING_INTENT");
			String placeholder_id = i.getStringExtra("PLACEHOLDER_ID");
			String message = i.getAction();
			if (message.equals("LOAD_FRIENDSPAGE_IMAGE")) {
				String img_port, img_land;
				// On a non-OK result the URL from USE_URL is used for both orientations instead of
				// a cached file.
				if (resultCode != ImageService.RESULT_OK) {
					img_port = resultData
							.getString("USE_URL");
					img_land = resultData
							.getString("USE_URL");
				} else {
					img_port = "file://"
							+ resultData
									.getString("PATH_PORT");
					img_land = "file://"
							+ resultData
									.getString("PATH_LAND");
				}
				mMyJournalsTab.setImage(resultCode, img_port, img_land,
						placeholder_id,
						resultData.getBoolean("IS_INLINE"));
			} else if (message.equals("LOAD_USERPIC")) {
				String post_id = i.getStringExtra("POST_ID");
				String path;
				// Userpics follow the same rule: the fallback URL on failure, the cached file
				// otherwise.
				if (resultCode != ImageService.RESULT_OK) {
					path = resultData.getString("USE_URL");
				} else {

					path = "file://"
							+ resultData
									.getString("PATH_PORT");
				}
				mMyJournalsTab
						.setUserpic(resultCode, path, placeholder_id, post_id);
			}

		}

	}

	/**
	 * Connects the friends tab to the services and screens. Page requests set the shared update
	 * flag and go through the friends receivers, and cache lookups go to the database helper.
	 */
	private class FriendsTabListener implements
			EventsListTab.EventListTabListener {

		@Override
		public void updatePage(int page_size) {
			// load page from server
			mUpdateInProgress = true;
			// The first page is requested with skip 0; loadMoreEvents passes the tab's skip count.
			XmlRpcServiceHelper.getFriendsPage(MainActivity.this, page_size, 0,
					mXmlRpcServiceReceiverFriends);
			UserActionAnalysis.getInstance().onRefreshFriendsPage();
		}

		@Override
		public void loadMoreEvents(int page_size, int skip, String blockId) {
			// load page from server
			mUpdateInProgress = true;
			XmlRpcServiceHelper.getFriendsPage(MainActivity.this, page_size,
					skip, mXmlRpcServiceReceiverFriends);
			UserActionAnalysis.getInstance().onFriendsPageMoreEvents();
		}

		@Override
		public void loadImage(String path, String placeholder_id) {
			ImageServiceHelper.loadFriendpageImage(MainActivity.this, path,
					placeholder_id, mImageServiceReceiverFriends);
		}

		@Override
		public void loadUserpicImage(String url, String poster_name,
				String userpic_id, String post_id) {
			ImageServiceHelper.loadUserpicImage(MainActivity.this, url,
					userpic_id, post_id, mImageServiceReceiverFriends);
		}

		/**
		 * Friends' posts open in read-only view.
		 */
		@Override
		public void showEvent(int event_id) {
			Intent i = new Intent(MainActivity.this, PostViewActivity.class);
			i.putExtra("POST_ID", event_id);
			i.putExtra("ENABLE_EDIT", false);
			startActivity(i);
		}

		/**
		 * Friends' posts cannot be edited, so this does nothing.
		 */
		@Override
		public void editEvent(int event_id) {
			// friends are not able to edit events
		}

		@Override
		public void addComment(int event_id, String journal) {
			Intent i = new Intent(MainActivity.this, EditCommentActivity.class);
			i.putExtra("POST_ID", event_id);
			i.putExtra("JOURNAL", journal);

			UserActionAnalysis.getInstance().onAddComment(journal, "none", event_id);
			
			startActivity(i);
		}

		@Override
		public void viewComments(int event_id, String journal, int reply_count) {
			Intent i = new Intent(MainActivity.this, CommentsViewActivity.class);
			i.putExtra("POST_ID", event_id);
			i.putExtra("JOURNAL", journal);
			i.putExtra("REPLIES", reply_count);

			UserActionAnalysis.getInstance().onViewComments(journal, "none",
					event_id, reply_count);

			startActivity(i);
		}

		/**
		 * Looks up the local cache record for an image source so the tab can use a cached file.
		 */
		@Override
		public LJLocalCachedImage getImageCacheInfo(String img_src) {
			return getHelper().getLocalImageCacheInfo(img_src);
		}

		@Override
		public LJUserpic getUserpicByUrl(String url) {
			return getHelper().getUserpicByUrl(url);
		}

		@Override
		public LJUserpic getUserpicByName(String username, String name) {
			return getHelper().getUserpicByUser(username, name);
		}

		@Override
		public void openJournal(String journalName, String journalType) {
			Intent i = new Intent(MainActivity.this, JournalViewActivity.class);
			i.putExtra("JOURNAL", journalName);
			i.putExtra("JOURNAL_TYPE", journalType);

			UserActionAnalysis.getInstance().onViewJournal(journalName,
					journalType);
			
			startActivity(i);
		}

		@Override
		public void loadUserpicImageForUser(String username,
				String userpic_name, String element_id, String post_id) {
			ImageServiceHelper.loadUserpicImageForUser(MainActivity.this,
					username, userpic_name, element_id, post_id,
					mImageServiceReceiverFriends);
		}

	}

	/**
	 * Connects the own-journal tab to the services. Unlike the friends listener, it allows
	 * editing, passes the stored entry when viewing and ignores openJournal.
	 */
	private class MyJrnlsTabListener implements
			EventsListTab.EventListTabListener {

		@Override
		public void updatePage(int page_size) {
			// Requests the newest entries with skip 0 through the journal receiver.
			mUpdateInProgress = true;
			// Access remote server
			XmlRpcServiceHelper.getEvents(MainActivity.this, 0,
					mXmlRpcServiceReceiverJournals);
			UserActionAnalysis.getInstance().onViewJournal(
					mUser.getLoginName(), "personal");
		}

		@Override
		public void loadMoreEvents(int page_size, int skip, String blockId) {
			// Access remote server
			mUpdateInProgress = true;
			XmlRpcServiceHelper.getEvents(MainActivity.this, skip,
					mXmlRpcServiceReceiverJournals);

		}

		@Override
		public void loadImage(String path, String placeholder_id) {
			ImageServiceHelper.loadFriendpageImage(MainActivity.this, path,
					placeholder_id, mImageServiceReceiverJournals);
		}

		@Override
		public void loadUserpicImage(String url, String poster_name,
				String userpic_id, String post_id) {
			ImageServiceHelper.loadUserpicImage(MainActivity.this, url,
					userpic_id, post_id, mImageServiceReceiverJournals);

		}

		/**
		 * The stored entry is passed along with edit enabled, so the viewer can offer editing.
		 */
		@Override
		public void showEvent(int event_id) {
			Intent i = new Intent(MainActivity.this, PostViewActivity.class);
			LJJournalEntry entry = getHelper().getEventById(event_id);

			i.putExtra("POST_ID", event_id);
			i.putExtra("ENABLE_EDIT", true);
			i.putExtra("POST_DATA", entry);
			i.putExtra("JOURNAL", mUser.getLoginName());

			UserActionAnalysis.getInstance().onViewEvent(mUser.getLoginName(),
					"personal", event_id);
			
			startActivity(i);
		}

		/**
		 * Loads the entry into the composer on the main thread, using the same privacy mapping,
		 * promo-link removal and text parsing as onNewIntent, then shows the composer tab. The
		 * entry is expected to exist in the database.
		 */
		@Override
		public void editEvent(final int event_id) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					LJJournalEntry entry = getHelper().getEventById(event_id);

					entry.setJournals(mUser.getLoginName());

					String visibility = entry.getVisibility();
					if (visibility != null) {
						if (visibility.equalsIgnoreCase("public")) {
							entry.setPrivacyValue("0");
							entry.setPrivacyList("");
						} else if (visibility.equalsIgnoreCase("private")) {
							// private
							entry.setPrivacyValue("2");
							entry.setPrivacyList("");
						} else if (visibility.equalsIgnoreCase("usemask")) {
							// depends on mask
							int mask = entry.getMask();
							if (mask == 1) {
								// friends
								entry.setPrivacyValue("1");
								entry.setPrivacyList("");
							} else if (mask == 0) {
								// private
								entry.setPrivacyValue("2");
								entry.setPrivacyList("");
							} else {
								// custom groups
								entry.setPrivacyValue("3");
								String privacy_list = "";
								List<LJFriendGroup> tmp_groups = getHelper()
										.getTableData(LJFriendGroup.class);
								if (tmp_groups != null) {
									int group_mask = entry.getMask();
									for (LJFriendGroup group : tmp_groups) {
										int group_bit = (int) Math.pow(2,
												group.getId());
										if ((group_mask & group_bit) != 0) {
											privacy_list += (group.getName() + ", ");
										}
									}
								}
								entry.setPrivacyList(privacy_list);
							}

						} else {
							// set to default - public post
							entry.setPrivacyValue("0");
							entry.setPrivacyList("");
						}
					} else {
						// set to default - public post
						entry.setPrivacyValue("0");
						entry.setPrivacyList("");
					}

					// remove promolink if it was added automatically
					removePromolink(entry);

					// parse event text
					if (!entry.getProperties().isOptPreformatted()) {
						entry.setEventText(parseEventDraft(entry.getEventText()));
						entry.getProperties().setOptPreformatted(true);
					} else {
						entry.setEventText(parseEventNoPreformat(entry
								.getEventText()));
					}
					mNewEventTab.initData(mUser, entry);
					mTabHost.setCurrentTab(1);
				}
			});

			// Logged when the request is made, before the posted Runnable runs.
			UserActionAnalysis.getInstance().onEditEvent(mUser.getLoginName(),
					"personal", event_id);
		}

		@Override
		public void addComment(int event_id, String journal) {
			Intent i = new Intent(MainActivity.this, EditCommentActivity.class);
			i.putExtra("POST_ID", event_id);
			i.putExtra("JOURNAL", journal);

			UserActionAnalysis.getInstance().onAddComment(mUser.getLoginName(),
					"personal", event_id);
			startActivity(i);
		}

		@Override
		public void viewComments(int event_id, String journal, int reply_count) {
			Intent i = new Intent(MainActivity.this, CommentsViewActivity.class);
			i.putExtra("POST_ID", event_id);
			i.putExtra("JOURNAL", journal);
			i.putExtra("REPLIES", reply_count);

			UserActionAnalysis.getInstance().onViewComments(
					mUser.getLoginName(), "personal", event_id, reply_count);

			startActivity(i);
		}

		@Override
		public LJLocalCachedImage getImageCacheInfo(String img_src) {
			return getHelper().getLocalImageCacheInfo(img_src);
		}

		/**
		 * The own journal is already shown in this tab, so opening it is ignored.
		 */
		@Override
		public void openJournal(String journalName, String journalType) {
			// do nothing
		}

		@Override
		public void loadUserpicImageForUser(String username,
				String userpic_name, String element_id, String post_id) {
			ImageServiceHelper.loadUserpicImageForUser(MainActivity.this,
					username, userpic_name, element_id, post_id,
					mImageServiceReceiverJournals);

		}

		@Override
		public LJUserpic getUserpicByUrl(String url) {
			return getHelper().getUserpicByUrl(url);
		}

		@Override
		public LJUserpic getUserpicByName(String username, String name) {
			return getHelper().getUserpicByUser(username, name);
		}

	}

	/**
	 * Fetches the most recent entry from the server and loads it into the composer as a draft.
	 * Cancelling the progress dialog cancels the task, and the isCancelled check keeps a late
	 * result from being applied.
	 */
	private class LoadRecentEventTask extends
			AsyncTask<LJJournalEntry, Void, ArrayList<LJJournalEntry>>
			implements DialogInterface.OnCancelListener {

		private LJJournalEntry mEventEntry;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(getString(R.string.editevent_view_loadingpost),
					this);
		}

		@Override
		protected ArrayList<LJJournalEntry> doInBackground(
				LJJournalEntry... params) {
			// The passed entry is kept but is replaced by the server's entry on success.
			mEventEntry = params[0];
			return LJServer.getRecentEvent();
		}

		@Override
		protected void onPostExecute(ArrayList<LJJournalEntry> result) {
			super.onPostExecute(result);
			hideProgressDialog();
			if (!this.isCancelled()) {
				// A non-empty list loads its first entry. An empty list means there is no recent
				// entry, and null means the request failed, with the server's error text or a
				// no-connection message.
				if ((result != null) && (result.size() != 0)) {
					Toast.makeText(
							MainActivity.this,
							getString(R.string.editevent_view_eventloaded),
							Toast.LENGTH_SHORT).show();

					// clear image cache from previous post
					mNewEventTab.clearImageCache();

					// set journal to post
					mEventEntry = result.get(0);
					// Same privacy mapping, promo-link removal and text parsing as the other edit
					// paths, applied to the fetched entry.
					mEventEntry.setJournals(mUser.getLoginName());

					String visibility = mEventEntry.getVisibility();
					if (visibility != null) {
						if (visibility.equalsIgnoreCase("public")) {
							mEventEntry.setPrivacyValue("0");
							mEventEntry.setPrivacyList("");
						} else if (visibility.equalsIgnoreCase("private")) {
							// private
							mEventEntry.setPrivacyValue("2");
							mEventEntry.setPrivacyList("");
						} else if (visibility.equalsIgnoreCase("usemask")) {
							// depends on mask
							int mask = mEventEntry.getMask();
							if (mask == 1) {
								// friends
								mEventEntry.setPrivacyValue("1");
								mEventEntry.setPrivacyList("");
							} else if (mask == 0) {
								// private
								mEventEntry.setPrivacyValue("2");
								mEventEntry.setPrivacyList("");
							} else {
								// custom groups
								mEventEntry.setPrivacyValue("3");
								String privacy_list = "";
								List<LJFriendGroup> tmp_groups = getHelper()
										.getTableData(LJFriendGroup.class);
								if (tmp_groups != null) {
									int group_mask = mEventEntry.getMask();
									for (LJFriendGroup group : tmp_groups) {
										int group_bit = (int) Math.pow(2,
												group.getId());
										if ((group_mask & group_bit) != 0) {
											privacy_list += (group.getName() + ", ");
										}
									}
								}
								mEventEntry.setPrivacyList(privacy_list);
							}

						} else {
							// set to default - public post
							mEventEntry.setPrivacyValue("0");
							mEventEntry.setPrivacyList("");
						}
					} else {
						// set to default - public post
						mEventEntry.setPrivacyValue("0");
						mEventEntry.setPrivacyList("");
					}

					// remove promolink if it was added automatically
					removePromolink(mEventEntry);

					// parse event text
					if (!mEventEntry.getProperties().isOptPreformatted()) {
						mEventEntry.setEventText(parseEventDraft(mEventEntry
								.getEventText()));
						mEventEntry.getProperties().setOptPreformatted(true);
					} else {
						mEventEntry.setEventText(parseEventNoPreformat(mEventEntry
								.getEventText()));
					}

					// The entry is loaded into the composer and saved as the draft, so onResume's
					// save-time check and onTabChanged find matching data.
					mNewEventTab.loadFromDraft(mEventEntry);
					getHelper().saveEventDraft(mEventEntry);
				} else if ((result != null) && (result.size() == 0)) {
					Toast.makeText(
							MainActivity.this,
							getString(R.string.editevent_view_norecentevents),
							Toast.LENGTH_LONG).show();
				} else if (result == null) {
					// error update event
					String error_msg = LJServer.getErrorMessage();
					if (error_msg == null)
						error_msg = getString(R.string.common_no_connection);
					Toast.makeText(
							MainActivity.this,
							getString(R.string.editevent_view_failedtoloadevent)
									+ " " + error_msg, Toast.LENGTH_LONG)
							.show();
				}
			}
		}

		/**
		 * Cancelling closes the dialog and cancels the task.
		 */
		@Override
		public void onCancel(DialogInterface arg0) {
			hideProgressDialog();
			this.cancel(true);
		}

	}

	/**
	 * Gives the composer tab access to this activity's dialogs, pickers and database helper.
	 */
	private class NewEvntTabListener implements
			NewEventTab.NewEventTabListener {

		/**
		 * Account type 1 gets the upgrade dialog instead of an image source. Otherwise the camera
		 * or the gallery picker is opened, and the result comes back through onActivityResult.
		 */
		@Override
		public void addImage(boolean fromCamera) {
			// check if user account type is basic - upgrade dialog is opening
			if (mUser.getAccountType() == 1) {
				showDialog(UPGRADE_ACCOUNT_DIALOG);
			} else if (fromCamera) {
				launchCameraApp();
			} else {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_PICK);
				startActivityForResult(intent, SELECT_PICTURE);
			}

		}

		/**
		 * Removed before showing so MenuListAdapter is built again and reflects where the cursor
		 * is now.
		 */
		@Override
		public void showMoreDialog() {
			removeDialog(INSERT_DIALOG);
			showDialog(INSERT_DIALOG);
		}

		@Override
		public LJLocalCachedImage getLocalImageCacheInfo(String path) {
			return getHelper().getLocalImageCacheInfo(path);
		}

		@Override
		public String getCachedImagePath(String url) {
			return getHelper().getCachedImagePath(url);
		}

		@Override
		public void showDialog(int dialog_id) {
			MainActivity.this.showDialog(dialog_id);
		}

		@Override
		public void setTags(String tags) {
			Intent intent = new Intent(MainActivity.this,
					SelectTagsActivity.class);
			intent.putExtra("SELECTED_TAGS", tags);
			startActivityForResult(intent, SELECT_TAGS);
		}

		@Override
		public DatabaseHelper getDbHelper() {
			return getHelper();
		}
	}

	/**
	 * Checking any type or group box clears "All"; unchecking leaves it alone.
	 */
	private class StandartListener implements
			CompoundButton.OnCheckedChangeListener {

		// checking any other filter unchecks the "All" checkbox
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (isChecked) {
				if (mAllFriendsCheck.isChecked())
					mAllFriendsCheck.setChecked(false);
			}

		}

	}

	/**
	 * A new machine per send, so no state from an earlier send carries over.
	 */
	private void sendPost() {
		mEventPostStateMachine = new EventPostStateMachine();
		mEventPostStateMachine.sendPost(mNewEventTab.getEvent());
	}

	/**
	 * Picks the promo link text. A resource name stored in preferences is resolved to a string id,
	 * and getIdentifier returns 0 when no such resource exists, so the default stays. "&quot;" is
	 * turned back into a double quote.
	 */
	private String getPromolinkString() {
		int promo_link_resource_id = R.string.promo_link_default;

		String resource_name = Preferences.getPromoLinkResourceName();
		if (resource_name != null) {
			int id = this.getResources().getIdentifier(resource_name, "string",
					this.getPackageName());
			if (id != 0) {
				promo_link_resource_id = id;
			}
		}

		return this.getResources().getString(promo_link_resource_id).replace("&quot;", "\"");
	}

	/**
	 * Removes a promo link only when it ends the trimmed text, and records whether one was found
	 * so SET_DATA can add it back when the entry is resent. The promo text is used as a regular
	 * expression. Example: "Hello <promo>" becomes "Hello " with the flag set, while the promo in
	 * mid-text is kept and the flag stays false.
	 */
	private void removePromolink(LJJournalEntry entry) {
		final String PROMOLINK_PATTERN = getPromolinkString();
		Pattern p = Pattern.compile(PROMOLINK_PATTERN);
		String entry_text = entry.getEventText().trim();

		Matcher m = p.matcher(entry_text);
		boolean promo_link_found = false;
		StringBuffer new_text = new StringBuffer();
		while (m.find()) {
			int link_end = m.end();
			// Only a trailing match is replaced. Earlier matches are never appended here, so
			// appendTail copies them unchanged from the last append position.
			if (entry_text.substring(link_end).trim().length() == 0) {
				// remove link
				m.appendReplacement(new_text, "");
				promo_link_found = true;
			}
		}
		// appendTail adds everything after the last replaced match, or the whole text when none
		// was replaced. The text written back is the trimmed one.
		m.appendTail(new_text);
		entry.setEventText(new_text.toString());

		if (promo_link_found) {
			entry.setPromoLinkPresent(true);
		} else {
			entry.setPromoLinkPresent(false);
		}
	}

	// if not preformatted post: replace all new lines with spaces
	private String parseEventNoPreformat(String entry) {
		// Example: "a\r\nb" becomes "a  b", with one space for each character replaced.
		String result = entry;
		result = result.replace("\r", " ");
		result = result.replace("\n", " ");
		return result;
	}

	private String parseEventDraft(String entry) {
		String mess = entry;
		// The "<p>" prefix also puts a '>' before text that starts with a link, which the link
		// patterns' lookbehind requires.
		if (!mess.startsWith("<p>")) {
			// add prefix tag
			mess = "<p>" + mess;
		}

		if (!mess.endsWith("</p>")) {
			// add suffix tag
			mess += "</p>";
		}

		// step 1: add hrefs for macroses and links
		// preparing a-pattern for detecting an unclosed <a> tag before a link
		Pattern apattern = Pattern.compile(
				"(<a\\s*href[^>]*>\\s*)(?!.*</a>)", Pattern.CASE_INSENSITIVE);

		// preparing pattern for WWW-links
		Pattern pattern = Pattern.compile(
				"(?<=[\\s>^])(www.[^\\s^.]*.[^\\s^<^\"]*)",
				Pattern.CASE_INSENSITIVE);
		// Matches are found in the unchanged text mess while edits go into res. A link is wrapped
		// only when no <a href> before it is left open and it is outside lj-raw.
		Matcher matcher = pattern.matcher(mess);
		// replace all occurencies
		String res = mess.substring(0, mess.length());
		String prev, replacement, newReplace;
		Matcher amatcher;
		int splash = 0;
		while (matcher.find()) {
			// preparing string prev for processing a-pattern
			prev = mess.substring(0, matcher.start());
			// An opening <a href> with no </a> after it in the preceding text means the match is
			// already part of a link.
			amatcher = apattern.matcher(prev);
			if (!amatcher.find()) {
				replacement = matcher.group();
				newReplace = "<a href=\"" + replacement + "\">" + replacement
						+ "</a>";
				// replace only out from <lj-raw> tag
				if (!isInsideTag(mess, "lj-raw", matcher.start())) {
					res = res.substring(0, matcher.start() + splash)
							+ newReplace
							+ res.substring(matcher.end() + splash,
									res.length());
					splash += newReplace.length() - replacement.length();
				}
			}
		}
		mess = res;

		// preparing pattern for http-links
		pattern = Pattern.compile("(?<=[\\s>^])(http://[^\\s^<^\"]*)",
				Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(mess);
		// replace all occurencies
		res = mess.substring(0, mess.length());
		splash = 0;
		while (matcher.find()) {
			// preparing string prev for processing a-pattern
			prev = mess.substring(0, matcher.start());
			amatcher = apattern.matcher(prev);

			if (!amatcher.find()) {
				replacement = matcher.group();
				newReplace = "<a href=\"" + replacement + "\">" + replacement
						+ "</a>";
				// replace only out from <lj-raw> tag
				if (!isInsideTag(mess, "lj-raw", matcher.start())) {
					res = res.substring(0, matcher.start() + splash)
							+ newReplace
							+ res.substring(matcher.end() + splash,
									res.length());
					splash += newReplace.length() - replacement.length();
				}

			}
		}
		mess = res;

		// step 2: replace all lj:// macroses

		mess = applyAutoformattingRule(
				mess,
				"lj://user/([^/\\.]*)/profile/",
				"<a href=\"http://$1.galrirex.com/profile\">$1 profile</a>");
		mess = applyAutoformattingRule(
				mess,
				"lj://userinfo/([^/\\.]*)/",
				"<a href=\"http://$1.galrirex.com/profile\">$1 profile</a>");
		mess = applyAutoformattingRule(mess, "lj://user/([^/\\.]*)/",
				"<a href=\"http://$1.galrirex.com\">$1</a>");
		mess = applyAutoformattingRule(
				mess,
				"lj://userpics/([^/\\.]*)/",
				"<a href=\"http://www.galrirex.com/allpics.bml?user=$1\">$1 userpics</a>");
		mess = applyAutoformattingRule(
				mess,
				"lj://memories/([^/\\.]*)/",
				"<a href=\"http://www.galrirex.com/tools/memories.bml?user=$1\">$1 memories</a>");
		mess = applyAutoformattingRule(mess, "lj://todo/([^/\\.]*)/",
				"<a href=\"http://www.galrirex.com/todo/?user=$1\">$1 todo</a>");
		mess = applyAutoformattingRule(
				mess,
				"lj://pubkey/([^/\\.]*)/",
				"<a href=\"http://www.galrirex.com/pubkey.bml?user=$1\">$1 pubkey</a>");
		mess = applyAutoformattingRule(
				mess,
				"lj://support/([^/\\.]*)/",
				"<a href=\"http://www.galrirex.com/support/see_request.bml?id=$1\">$1 support</a>");
		mess = applyAutoformattingRule(mess, "lj://support/",
				"<a href=\"http://www.galrirex.com/support/\">Support</a>");
		mess = applyAutoformattingRule(
				mess,
				"lj://faq/([^/\\.]*)/",
				"<a href=\"http://www.galrirex.com/support/faqbrowse.bml?faqid=$1\">$1 faq</a>");
		mess = applyAutoformattingRule(mess, "lj://faq/",
				"<a href=\"http://www.galrirex.com/support/faq.bml\">Faq</a>");
		mess = applyAutoformattingRule(mess, "lj://",
				"<a href=\"http://www.galrirex.com\">LiveJournal</a>");

		// step 3: replace all line break markers '\u2021' with '<br>'
		StringBuffer sb = new StringBuffer();
		// The marker character the composer uses for line breaks becomes <br> outside lj-raw and a
		// newline inside it.
		pattern = Pattern.compile(new Character('\u2021').toString(),
				Pattern.CASE_INSENSITIVE);

		matcher = pattern.matcher(mess);
		int pos;
		while (matcher.find()) {
			// find out-side lj-raw tag
			pos = matcher.start(0);
			if (isInsideTag(mess, "lj-raw", pos)) {
				// inside lj-raw tag keep a plain new line
				matcher.appendReplacement(sb, "\n");

			} else {
				matcher.appendReplacement(sb, "<br>");
			}
		}
		matcher.appendTail(sb);
		mess = sb.toString();

		// step 4: replace all '<br><br><br>' with '<p>&nbsp;</p><br>'
		mess = mess.replace("<br><br><br>", "<p>&nbsp;</p><br>");
		// step 5: replace all '<br><br>' with '<p>&nbsp;</p>'
		mess = mess.replace("<br><br>", "<p>&nbsp;</p>");

		// Example: "<br><br><br>" becomes "<p>&nbsp;</p><br>", and "<br><br>" becomes
		// "<p>&nbsp;</p>".
		return mess;

	}

	/**
	 * Counts how often the tag name appears as an opening or closing tag before pos and toggles
	 * for each, so an odd count means pos is inside. Example: in "<lj-raw>a</lj-raw>b", at "a" one
	 * tag is seen and the result is true; at "b" two are seen and it is false.
	 */
	private boolean isInsideTag(String source, String tag, int pos) {
		boolean is_inside_tag = false;
		// Matches a whole tag, with or without the closing slash, and captures its name. Quoted
		// attribute values may contain '>'.
		Pattern p = Pattern
				.compile("</?([A-Za-z][^\\s>/]*)(?:[^>\"']|\"[^\"]*\"|'[^']*')*>");
		String str = source.substring(0, pos);
		Matcher m = p.matcher(str);
		while (m.find()) {
			if (tag.equalsIgnoreCase(m.group(1))) {
				if (is_inside_tag)
					is_inside_tag = false;
				else
					is_inside_tag = true;
			}
		}
		return is_inside_tag;
	}

	/**
	 * Applies one macro rule. Inside lj-raw, "$0" puts back the matched text; elsewhere the
	 * replacement may use the pattern's groups, such as $1. Positions are checked against the text
	 * passed in, which matches the text being scanned.
	 */
	private String applyAutoformattingRule(String source, String pattern,
			String replacement) {
		StringBuffer sb = new StringBuffer();
		Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(source);
		int pos;
		while (m.find()) {
			pos = m.start();
			if (isInsideTag(source, "lj-raw", pos)) {
				// keep the matched text unchanged
				m.appendReplacement(sb, "$0");
			} else {
				m.appendReplacement(sb, replacement);
			}
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Shows the about dialog, which is built once and reused on later calls.
	 */
	public void showAboutDialog() {
		showDialog(ABOUT_DIALOG);
	}

}
