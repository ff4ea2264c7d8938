/*
 * Runs the sign-in screen. On start it either reuses a stored user and goes on to the main screen,
 * or, when asked to change account, wipes cached data and shows the username and password form.
 * Pressing login runs LoginTask, which calls the server and stores the user, journals and friend
 * groups. LoadAndSaveUserDataTask then fills the database with userpic names, tags, friends and
 * groups, showing a progress dialog for each stage. Both tasks share the static login response,
 * which launchMainActivity clears. If the friend list lacks the locale's support community, a
 * dialog offers to join it before MainActivity opens.
 */
package com.rennevo.ljclient.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rennevo.ljclient.LJClientApplication;
import com.rennevo.ljclient.LJServer;
import com.rennevo.ljclient.Preferences;
import com.rennevo.ljclient.db.DatabaseHelper;
import com.rennevo.ljclient.imageservice.ImageServiceHelper;
import com.rennevo.ljclient.objects.LJFriend;
import com.rennevo.ljclient.objects.LJFriendGroup;
import com.rennevo.ljclient.objects.LJJournal;
import com.rennevo.ljclient.objects.LJTag;
import com.rennevo.ljclient.objects.LJUser;
import com.rennevo.ljclient.objects.LJUserpic;
import com.rennevo.ljclient.utils.CommonUtils;
import com.rennevo.ljclient.utils.ImageDownloader;
import com.rennevo.ljclient.xmlrpc.messages.LJEditFriendsRsp;
import com.rennevo.ljclient.xmlrpc.messages.LJGetFriendsRsp;
import com.rennevo.ljclient.xmlrpc.messages.LJLoginRsp;
import com.rennevo.ljclient.xmlrpcservice.XmlRpcServiceHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.galrirex.analysis.UserActionAnalysis;
import com.galrirex.client.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends the ORMLite base activity, so getHelper() returns the DatabaseHelper that every task
 * here uses for storage. The activity itself handles the login button click.
 */
public class LoginActivity extends OrmLiteBaseActivity<DatabaseHelper> implements View.OnClickListener{
	private final String LOG_TAG = getClass().getSimpleName();
	
	static {
        OpenHelperManager.setOpenHelperClass(DatabaseHelper.class);
	}
	
    /**
     * Ids passed to showDialog/removeDialog and resolved in onCreateDialog.
     */
    private static final int	DOWNLOAD_DATA_DIALOG = 1;
    private static final int	ADD_TO_COMMUNITY_DIALOG = 2;
    private static final int	UPGRADE_ACCOUNT_DIALOG = 3;
    private static final int	CLEANUP_DATA_DIALOG = 4;

    /**
     * Kept so onDestroy can cancel a download that is still running.
     */
    private LoadAndSaveUserDataTask mLoadAndSaveUserDataTask;
    private EditText 		mUsernameTextView;
    private EditText 		mPasswordTextView;
    private Button			mLoginButton;
    private LJUser 			mUser = null;
    
    /**
     * Static, so it is shared across instances: LoginTask writes it, LoadAndSaveUserDataTask and
     * saveUserData read it, and launchMainActivity sets it back to null.
     */
    private static LJLoginRsp		mLoginResponse;
    /**
     * Name of the support community to offer, or null when the user already has it as a friend. It
     * is set at the end of the data download.
     */
    private String mAddToSupportCommunity = null;
    private AddToSupportCommunityTask mAddToSupportCommunityTask;
    private DetachableResultReceiver mReceiver;
    private LoginTask mLoginTask;
    
    private TextView mCreateAccountText;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Log.d(LOG_TAG, "OnCreate");

	    // Language and preferences are set up before the layout is inflated, so strings resolve in
	    // the chosen locale and the Preferences calls below have a backing store.
	    Preferences.setContextLanguage(this);
	    
	    Preferences.setPreferences(getSharedPreferences("lj_preferences", MODE_PRIVATE));

	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.login_screen);
	    
	    Log.d(LOG_TAG, "setContentView");
	    // The receiver is created before cleanupData runs, because clearCache reports back through
	    // it to dismiss the cleanup dialog.
	    mReceiver  = new DetachableResultReceiver(new Handler());
	    mReceiver.setReceiver(new ClearCacheResultReceiver());
	    
	    // Passed in when switching accounts. It makes the screen skip the stored user and clear
	    // the old data instead.
	    Boolean change_account = getIntent().getBooleanExtra("CHANGE_ACCOUNT", false);

	    ((LJClientApplication) getApplication()).startTracker();
	    
	    // With a stored user the login form is bypassed. If the default images have not been saved
	    // yet, SaveDefaultImagesTask saves them first and then launches the main screen itself;
	    // otherwise the main screen is launched at once.
	    if (!change_account) {
		    mUser = getHelper().getUser();
		    if (mUser != null) {
		    	LJServer.setLJUser(mUser);
		    	if (!Preferences.isDefaultImagesSaved()) {
		    		new SaveDefaultImagesTask().execute();
		    	} else {
		    		launchMainActivity();
		    	}
		    }
	    } else {
	    	// The stored user is not read here, so mUser stays null until a new login.
	    	cleanupData();
	    }
	    
	    // Runs on every path, even after launchMainActivity has already called finish(), so the
	    // views are still wired up.
	    setupViews();	    
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}

	
	@Override
    protected void onDestroy() {
	    super.onDestroy();
	    // Cancelling with interruption stops the background download. Detaching the receiver keeps
	    // a later clear-cache result from calling removeDialog on a destroyed activity.
	    if (mLoadAndSaveUserDataTask != null)  {
	    	mLoadAndSaveUserDataTask.cancel(true);
	    }
	    mReceiver.clearReceiver();
	}

	private void setupViews() {
		Log.d(LOG_TAG, "setupViews");
		mUsernameTextView = (EditText)findViewById(R.id.text_username);
		mPasswordTextView = (EditText)findViewById(R.id.text_password);
		mLoginButton = (Button)findViewById(R.id.button_login);
		// Fields start empty on every creation, so a re-created screen never shows earlier input.
		mUsernameTextView.setText("");
		mPasswordTextView.setText("");

		mCreateAccountText = (TextView) findViewById(R.id.textCreateAccount);
		String create_account = getString(R.string.login_create_account);

		// Builds an HTML anchor around the localized label. LinkMovementMethod below makes the
		// link tappable, so it opens in a browser.
		String html_string = "<a href=\"" + 
				"https://www.galrirex.com/create.bml?from=AndroidFlyPreinstalled"+
				"\">" + create_account + "</a>";
		Spanned htmlString = Html.fromHtml(html_string);
		
		mCreateAccountText.setText(htmlString);
		mCreateAccountText.setMovementMethod(LinkMovementMethod.getInstance());

		mLoginButton.setOnClickListener(this);
		Log.v(LOG_TAG, "setupViews complete");
	}

	/**
	 * Back sends the whole task to the background instead of only closing this screen. The key is
	 * still passed to the superclass afterwards.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(true);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Builds dialogs lazily by id. Android caches each one after first creation, and
	 * CLEANUP_DATA_DIALOG is destroyed with removeDialog once the cache clear finishes.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    switch (id) {
	    case DOWNLOAD_DATA_DIALOG:
	    	return new AlertDialog.Builder(this)
		        .setTitle(R.string.login_welcome)
		    	.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage(R.string.login_download_data)
		        .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
		            // Yes starts the full download of pics, tags and friends. No skips it and
		            // opens the main screen with only the login data saved.
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	mLoadAndSaveUserDataTask = new LoadAndSaveUserDataTask();
		            	mLoadAndSaveUserDataTask.execute();
		            }
		        })
		        .setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	launchMainActivity();
		            }
		        })
		        .create();
    	case ADD_TO_COMMUNITY_DIALOG:
	    	return new AlertDialog.Builder(this)
		        .setTitle(R.string.login_support_community)
		    	.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage(R.string.login_support_community_add)
		        .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	mAddToSupportCommunityTask = new AddToSupportCommunityTask();
		            	mAddToSupportCommunityTask.execute();
		            }
		        })
		        .setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	launchMainActivity();
		            }
		        })
		        .create();
    	// Shown for free accounts (type 1). OK still continues with the same data download as for
    	// paid accounts, so the dialog is only a notice.
    	case UPGRADE_ACCOUNT_DIALOG:
	    	Resources res = getResources();
	    	return new AlertDialog.Builder(this)
		        .setTitle(res.getString(R.string.editevent_view_upgradeljaccount))
		    	.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage(res.getString(R.string.editevent_view_upgradeljaccounttext))
		        .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	mLoadAndSaveUserDataTask = new LoadAndSaveUserDataTask();
		            	mLoadAndSaveUserDataTask.execute();
		            }
		        })
		        .create();
    	// Indeterminate spinner while cached data is removed. ClearCacheResultReceiver removes it.
    	case CLEANUP_DATA_DIALOG:
    		ProgressDialog dialog = new ProgressDialog(this);
    		dialog.setIndeterminate(true);
    		dialog.setMessage(getString(R.string.removing_cache));
    		return dialog;
	    default:
	        return super.onCreateDialog(id);
	    }
	}

    /**
     * Input is trimmed, so a name made only of spaces counts as empty. The first empty field found
     * shows a toast and stops; otherwise a new LoginTask starts.
     */
    public void onClick(View v) {
    	String username = mUsernameTextView.getText().toString().trim();
    	String password = mPasswordTextView.getText().toString().trim();
    	
    	if (username.length() == 0) {
    		Toast.makeText(this, R.string.login_enter_username, Toast.LENGTH_SHORT).show();
    		return;
    	}

    	if (password.length() == 0) {
    		Toast.makeText(this, R.string.login_enter_password, Toast.LENGTH_SHORT).show();
    		return;
    	}

    	mLoginTask = new LoginTask(username, password);
    	mLoginTask.execute();
    }

    /**
     * Logs in off the UI thread. The cancelable progress dialog lets the user abort, which routes
     * to onCancel.
     */
    private class LoginTask extends AsyncTask<Void, Void, Void> implements DialogInterface.OnCancelListener {

    	private String 			mUsername;
        private String 			mPassword;
        private ProgressDialog	mDialog;

    	private LoginTask(String username, String password) {
    		mUsername = username;
    		mPassword = password;
    	}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		    // freezeOrientation and unfreezeOrientation have empty bodies, so these calls
		    // currently change nothing.
		    freezeOrientation();
		    // Dismisses any dialog left over before showing a new one.
		    if (mDialog != null) {
		    	mDialog.dismiss();
		    }
            mDialog = ProgressDialog.show(LoginActivity.this, "", 
            		getResources().getString(R.string.login_login_to_server));
            mDialog.setCancelable(true);
            mDialog.setOnCancelListener(this);
		}

		@Override
		protected Void doInBackground(Void... params) {
	        // Default images are saved inside the background work when a previous run has not done
	        // it yet.
	        if (!Preferences.isDefaultImagesSaved()) {
	        	ImageServiceHelper.saveDefaultImages(LoginActivity.this);
	        }

	    	// Cleared first, so a failed login leaves null, which onPostExecute treats as failure
	    	// and LoadAndSaveUserDataTask refuses to use.
	    	mLoginResponse = null;
	    	mLoginResponse = LJServer.login(mUsername, mPassword);
	    	// User data is written only on a response that was not cancelled. saveUserData also
	    	// sets mUser, whose account type onPostExecute reads.
	    	if (mLoginResponse != null && !isCancelled()) {
	    		saveUserData(mUsername, mPassword,
	    				mLoginResponse.getUseJournals(),
	    				mLoginResponse.getFriendGroups());
	    	}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void params) {
			// The progress dialog is dismissed before branching on cancel, success or failure.
			mDialog.dismiss();
			if (isCancelled()) {
		    	Toast.makeText(LoginActivity.this, R.string.login_cancelled, Toast.LENGTH_LONG).show();
		    	unfreezeOrientation();
			} else if (mLoginResponse != null) {
				// Account type:
				// 1 - Free
				// 2 - Paid
				// 3 - Perm
				if(mUser.getAccountType() == 1){
					// A free account gets the upgrade notice first. Any other type goes straight
					// to the data download.
					showDialog(UPGRADE_ACCOUNT_DIALOG);
				} else {
					mLoadAndSaveUserDataTask = new LoadAndSaveUserDataTask();
					mLoadAndSaveUserDataTask.execute();
				}
			} else {
	    			// When the server gave no error text, a missing connection is assumed.
	    			// Example: a null message shows the login-failed string followed by the
	    			// no-connection string.
	    			String errtext;
					String error_msg = LJServer.getErrorMessage();
					if (error_msg == null) {
						error_msg = getResources().getString(R.string.common_no_connection);
					}
					errtext = getResources().getString(R.string.login_failed)+" "+error_msg;
					
		            Resources res = getResources();
		            
					// Prepare variables for dialog
		            final String error = error_msg;
		            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
		            builder.setMessage(errtext)

		                   .setNeutralButton(res.getString(R.string.common_ok),new DialogInterface.OnClickListener() {
		                       // Compares the server's error text case-insensitively, so only that
		                       // exact message clears the password field. The username is kept.
		                       public void onClick(DialogInterface dialog, int id) {
		                       	// If user credentials are not valid, clean up password field
		                       	if (error.equalsIgnoreCase("Invalid password"))
		                       	{
									mPasswordTextView.setText("");
		                       	} 
		                       	dialog.cancel();
		                       }
		                   });
		            AlertDialog alert = builder.create();
		            alert.show();
		            unfreezeOrientation();
			}
		}

		/**
		 * Cancelling the progress dialog cancels the task with interruption and reports it to the
		 * user right away.
		 */
		@Override
		public void onCancel(DialogInterface dialog) {
			cancel(true);
	    	Toast.makeText(LoginActivity.this, R.string.login_cancelled, Toast.LENGTH_LONG).show();
	    	unfreezeOrientation();
		}
    }

	/**
	 * Any result from the clear-cache service closes the cleanup spinner, whatever its result
	 * code.
	 */
	private class ClearCacheResultReceiver implements DetachableResultReceiver.Receiver {

		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			removeDialog(CLEANUP_DATA_DIALOG);
		}

	}
	
    /**
     * Downloads account data in stages (userpic names, tags, friends, friend groups), checking for
     * cancellation between stages. Returning true means done or cancelled; false means a server
     * call failed.
     */
    private class LoadAndSaveUserDataTask extends AsyncTask<Void, String, Boolean> implements DialogInterface.OnCancelListener {

    	private ProgressDialog mDialog;

		@Override
		protected void onPreExecute() {
		    freezeOrientation();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// A cancelled run returns true. onPostExecute then skips its error toast, because it
			// checks isCancelled first.
			if (isCancelled()) {
				return true;
			}
			
			if (mLoginResponse == null) {
				return false;
			}
			
			// Each publishProgress swaps the progress dialog for one with the new stage message,
			// via onProgressUpdate.
			publishProgress(getResources().getString(
					R.string.login_loading_pics));
			// Stores only userpic URLs and names. The bitmap-downloading loadAndSaveUserPics is
			// not called here.
			loadAndSaveUserPicNames(mLoginResponse.getmUserPics(), mLoginResponse
							.getmUserPicNames(), mLoginResponse.getDefaultPicUrl());

			if (isCancelled()) {
				return true;
			}
			
			publishProgress(getResources().getString(
					R.string.login_loading_tags));
			// A null tag list aborts the rest of the stages. The friends request is then never
			// made.
			ArrayList<LJTag> user_tags = LJServer.getUserTags();
			if (user_tags == null) {
				return false;
			}
			
			if (isCancelled()) {
				return true;
			}

			// Each stage stores its list and then sets its download flag, so a flag is set only
			// after its data has been written.
			getHelper().updateDataList(
					user_tags, LJTag.class);
			Preferences.setDownloadFlag(
					"ljclient.download.flag.usertags", true);

			if (isCancelled()) {
				return true;
			}
			
			publishProgress(getResources().getString(
					R.string.login_loading_friends));
			LJGetFriendsRsp friends_rsp = LJServer.getFriendsList();

			if (friends_rsp == null) {
				return false;
			}

			// The response's friends are copied into a list, because updateDataList and
			// supportCommunityRequired take a List.
			List<LJFriend> friend_list =
				new ArrayList<LJFriend>();
			for (LJFriend f : friends_rsp.getFriends()) {
	    		friend_list.add(f);
	    	}

			if (isCancelled()) {
				return true;
			}

			getHelper().updateDataList(
					friend_list, LJFriend.class);
			Preferences.setDownloadFlag(
	    			"ljclient.download.flag.friends", true);

			List<LJFriendGroup> friend_groups =
				new ArrayList<LJFriendGroup>();
			for (LJFriendGroup g : friends_rsp.getFriendGroups()) {
				friend_groups.add(g);
	    	}
			
			if (isCancelled()) {
				return true;
			}
			
			getHelper().updateDataList(
					friend_groups, LJFriendGroup.class);
			Preferences.setDownloadFlag(
	    			"ljclient.download.flag.friendgroups", true);

			// Computed last from the freshly downloaded friends. onPostExecute or onCancel reads
			// it to choose between the main screen and the join dialog.
			mAddToSupportCommunity = supportCommunityRequired(friend_list);

			return true;
		}
		
		/**
		 * Closes the progress dialog on cancellation. The try/catch absorbs a failed dismiss.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (mDialog != null) {
				try {
					mDialog.dismiss();
				} catch (Exception e) {
					// No dialog
				}
			}
			unfreezeOrientation();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (mDialog != null) {
				try {
					mDialog.dismiss();
				} catch (Exception e) {
					// No dialog
				}
			}
			// Nothing is shown on cancel. On failure a toast appears and the user stays on the
			// login screen; on success the app either opens the main screen or offers the
			// community.
			if (!isCancelled()) {
				if (!result) {
		    		String error_msg = LJServer.getErrorMessage();
		    		if (error_msg == null) {
		    			error_msg = getResources().getString(R.string.common_no_connection);
		    		}
		    		Toast.makeText(LoginActivity.this, 
		    				getResources().getString(R.string.login_data_download_failed)
		    				+" "+
		    				error_msg, 
		    				Toast.LENGTH_LONG).show();
				} else {
					if (mAddToSupportCommunity == null) {
						launchMainActivity();
					} else {
						showDialog(ADD_TO_COMMUNITY_DIALOG);
					}
				}
			}
			unfreezeOrientation();
		}

		/**
		 * values[0] is the stage message. Each stage replaces the previous dialog and re-attaches
		 * this task as its cancel listener.
		 */
		@Override
		protected void onProgressUpdate(String... values) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
            mDialog = ProgressDialog.show(LoginActivity.this, "", values[0]);
            mDialog.setCancelable(true);
            mDialog.setOnCancelListener(this);
		}

		/**
		 * Cancelling a stage does not return to the login form. Login data is already saved, so
		 * the app moves on just as a success would.
		 */
		@Override
		public void onCancel(DialogInterface dialog) {
			cancel(true);
			if (mAddToSupportCommunity == null) {
				launchMainActivity();
			} else {
				showDialog(ADD_TO_COMMUNITY_DIALOG);
			}
		}
    }

    /**
     * Adds the support community named in mAddToSupportCommunity through the edit-friends call,
     * and stores every friend the server reports as added.
     */
    private class AddToSupportCommunityTask extends AsyncTask<Void, Void, Void> implements DialogInterface.OnCancelListener {

    	private ProgressDialog mDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		    freezeOrientation();
		    mDialog = ProgressDialog.show(LoginActivity.this, "", 
					getResources().getString(R.string.login_support_community_adding));
		    mDialog.setCancelable(true);
		    mDialog.setOnCancelListener(this);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Sends a single-name add list and null as the second argument.
			ArrayList<String> add_to_support_comm = new ArrayList<String>();
			add_to_support_comm.add(mAddToSupportCommunity);
			LJEditFriendsRsp rsp = 
				LJServer.editFriends(
						add_to_support_comm, null);
			// A null response means the add failed. Nothing is stored, and onPostExecute still
			// opens the main screen.
			if (rsp != null) {
				for (LJFriend f : rsp.getAddedFriends()) {
					getHelper().addObjectToTable(
							f, LJFriend.class);
				}
			}
			return null;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		    unfreezeOrientation();
		}
		
		/**
		 * The main screen opens whether or not the add succeeded.
		 */
		@Override
		protected void onPostExecute(Void result) {
			mDialog.dismiss();
			launchMainActivity();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancels, then opens the main screen. onCancelled restores orientation.
			cancel(true);
			launchMainActivity();
		}
    }

    /**
     * Builds and saves the user from the login response. The password is stored as an MD5 hash,
     * the account type is derived from the capability mask, and journals and friend groups are
     * written.
     */
    private void saveUserData(
		String 			username, 
		String 			password, 
		String[] 		journals,
		LJFriendGroup[] friend_groups) 
	{
		mUser = new LJUser();
		mUser.setLoginName(username);
		mUser.setPasswordHash(CommonUtils.getMD5Hash(password.getBytes()));
		int account_caps = mLoginResponse.getCaps();
		// Starts as free. Example: caps 0x8000 gives 0x8000 & 0x98 = 0, then the 0x8000 test gives
		// type 3. Caps 0x8008 matches 0x08 in the paid mask first, giving type 2.
		int account_type = 1;
		// Capability bits: 0x98 marks a paid account, 0x8000 a permanent one
		if ((account_caps & 0x98) != 0) {
			account_type = 2;
		} else if ((account_caps & 
				0x8000) == 0x8000) {
			account_type = 3;
		}
		mUser.setAccountType(account_type);
		// Saved before the tasks continue, so the stored user exists for the next launch even if
		// the data download then fails.
		getHelper().upadateUser(mUser);
		// A null journal list writes nothing and leaves the journals flag unset. Friend groups are
		// written in every case.
		if (journals != null) {
			ArrayList<LJJournal> journals_list = new ArrayList<LJJournal>();
			for (String j : journals) {
				LJJournal journal = new LJJournal();
				journal.setJournalName(j);
				journals_list.add(journal);
			}
			getHelper().updateDataList(journals_list, LJJournal.class);
			Preferences.setDownloadFlag("ljclient.download.flag.usejournals", true);
		}
		getHelper().updateDataArray(friend_groups, LJFriendGroup.class);
	}

	/**
	 * Like loadAndSaveUserPicNames, but it downloads each bitmap and skips any pic whose download
	 * returns null.
	 */
	private void loadAndSaveUserPics(
			String[] 		users_pics, 
			String[]		users_pic_names,
			String			default_pic_url) 
	{
		// A null or empty URL array writes nothing and leaves the userpics flag unset. Mismatched
		// arrays are logged and skipped the same way, since index i must pair a URL with its name.
		if (users_pics == null || users_pics.length == 0) return;
		if (users_pics.length != users_pic_names.length) {
			Log.e(LOG_TAG, "Userpic urls and names arrays mismatch!");
			return;
		}
		for (int i = 0; i < users_pics.length; i++) {
			Bitmap bm = ImageDownloader.downloadBitmap(users_pics[i]);
			if (bm != null) {
				LJUserpic userpic = new LJUserpic();
				userpic.setUserpicName(users_pic_names[i]);
				userpic.setUserpicUrl(users_pics[i]);
				userpic.setIsDefault(false);
				// The default match ignores case. The preference is filled only while it is still
				// the empty string, so an earlier user choice is kept.
				if (users_pics[i].equalsIgnoreCase(default_pic_url)) {
					userpic.setIsDefault(true);
					if (Preferences.getDefaultsUserpic().equals("")) {
						Preferences.setDefaultsUserpic(userpic.getUserpicName());
					}
				}
				userpic.setUserpicImage(bm);
				getHelper().addObjectToTable(userpic, LJUserpic.class);
			}
		}
		Preferences.setDownloadFlag("ljclient.download.flag.userpics", true);
	}
	
	/**
	 * Stores one LJUserpic row per URL/name pair, with no image, marked as the current user's. The
	 * entry whose URL equals default_pic_url is marked default. Example: three pics where the
	 * second matches give rows with isDefault false, true, false.
	 */
	private void loadAndSaveUserPicNames(
			String[] 		users_pics, 
			String[]		users_pic_names,
			String			default_pic_url) 
	{
		if (users_pics == null || users_pics.length == 0) return;
		if (users_pics.length != users_pic_names.length) {
			Log.e(LOG_TAG, "Userpic urls and names arrays mismatch!");
			return;
		}
		for (int i = 0; i < users_pics.length; i++) {
			LJUserpic userpic = new LJUserpic();
			userpic.setUserpicName(users_pic_names[i]);
			userpic.setUserpicUrl(users_pics[i]);
			userpic.setIsDefault(false);
			userpic.setIsCurrentUser(true);
			if (users_pics[i].equalsIgnoreCase(default_pic_url)) {
				userpic.setIsDefault(true);
				if (Preferences.getDefaultsUserpic().equals("")) {
					Preferences.setDefaultsUserpic(userpic.getUserpicName());
				}
			}
			getHelper().addObjectToTable(userpic, LJUserpic.class);
		}
		Preferences.setDownloadFlag("ljclient.download.flag.userpics", true);
	}

	/**
	 * Clears the shared login response, forwards any share-intent content to MainActivity, then
	 * finishes this activity so Back does not return to login.
	 */
	private void launchMainActivity() {
		mLoginResponse = null;
		
		String extra_text = null;
		ArrayList<String> extra_images = null;
		
		// Share intents are passed on. The text goes through as plain text; stream URIs become strings
		// under "EXTRA_IMAGE".
		Bundle extras = this.getIntent().getExtras();
        // Example: ACTION_SEND_MULTIPLE with two stream URIs yields a two-element list.
        // ACTION_SEND with one URI yields one; any other action forwards no images even if a
        // stream is present.
        if (extras != null) {
        	CharSequence shared_text = extras.getCharSequence(Intent.EXTRA_TEXT);
        	extra_text = shared_text != null ? shared_text.toString() : null;
			if (extras.containsKey(Intent.EXTRA_STREAM)) {
				String action = this.getIntent().getAction();
	            if (Intent.ACTION_SEND.equals(action)) {
	            	Uri uri = (Uri) extras
	            			.getParcelable(Intent.EXTRA_STREAM);
	            	if (uri != null) {
	            		extra_images = new ArrayList<String>();
	            		extra_images.add(uri.toString());
	            	}
	            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
		        	ArrayList<Parcelable> uris = extras
		        			.getParcelableArrayList(Intent.EXTRA_STREAM);
	            	// Each item is cast to Uri, so the list is expected to hold only Uri
	            	// parcelables.
	            	if (uris != null && uris.size() != 0) {
	            		extra_images = new ArrayList<String>();
	            		for (Parcelable p : uris) {
	            			extra_images.add(((Uri)p).toString());
	            		}
	            	}
	            }
	        }
        }

		Intent intent = new Intent(this, MainActivity.class);
		
		if (extra_text == null) {
			Log.d(LOG_TAG, "No EXTRA_TEXT");
		} else {
			Log.d(LOG_TAG, "EXTRA_TEXT = "+extra_text);
			intent.putExtra("EXTRA_TEXT", extra_text);
		}
		
		if (extra_images == null) {
			Log.d(LOG_TAG, "No EXTRA_IMAGE");
		} else {
			// The list is copied into a String[] for the intent extra. An empty list adds no
			// extra.
			if (extra_images.size() != 0) {
				String[] array = new String[extra_images.size()];
				for (int i = 0; i < extra_images.size(); i++) {
					array[i] = extra_images.get(i);
				}
				intent.putExtra("EXTRA_IMAGE", array);
			}
		}

		startActivity(intent);
		finish();
	}

	/**
	 * Returns the support community name the user should be offered, or null when it already
	 * appears in friend_list. Example: a "ru" locale gives "ljmobile_ru", and a friend named
	 * "LJMobile_RU" matches, since the comparison ignores case, so null is returned.
	 */
	private String supportCommunityRequired(List<LJFriend> friend_list) {
    	String required_community;
    	if (getResources().getConfiguration().locale.getLanguage().
    			equalsIgnoreCase("ru")) {
    		required_community = "ljmobile_ru";
    	} else {
    		required_community = "ljmobile";
    	}
    	for (LJFriend f : friend_list) {
    		if (f.getUserName()
    				.equalsIgnoreCase(
    						required_community)) {
    			return null;
    		}
    	}
    	Log.v(LOG_TAG, "Required support community"+required_community);
    	return required_community;
	}

	/**
	 * Empty body: the calls around the tasks have no effect on rotation.
	 */
	private void freezeOrientation() {
	}

	private void unfreezeOrientation() {
	}

	/**
	 * The spinner is shown before the clear starts, because its result arrives later through
	 * mReceiver. The database cache and the stored viewer are reset first.
	 */
	private void cleanupData() {
		showDialog(CLEANUP_DATA_DIALOG);
		DatabaseHelper.cleanCache();
		UserActionAnalysis.getInstance().setViewer(null);
		XmlRpcServiceHelper.clearCache(this, true, mReceiver);
	}

	/**
	 * Used when a stored user exists but the default images have not been saved. It shows a
	 * loading dialog, then opens the main screen after a fixed pause.
	 */
	private class SaveDefaultImagesTask extends AsyncTask<Void, Void, Void> {
		
		private ProgressDialog mDialog;

		@Override
		protected void onPreExecute() {
            mDialog = ProgressDialog.show(LoginActivity.this, "", 
        					getResources().getString(R.string.common_loading));
            mDialog.setCancelable(true);
			// The save call runs here, on the UI thread, before doInBackground starts.
			ImageServiceHelper.saveDefaultImages(LoginActivity.this);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// A fixed two-second wait keeps the loading dialog visible. An interrupt is only
				// printed, and onPostExecute still launches the main screen.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mDialog.dismiss();
			launchMainActivity();
		}

	}
    
}
