/*
 * Logs page-view events through FlurryAgent, tagging each with an MD5 digest and an RSA-encrypted
 * form of the current viewer's login name. The constructor only loads the public key from the
 * app's assets; nothing here starts a Flurry session, and onApplicationStart sends nothing.
 * setViewer swaps the viewer under a write lock and clears the cached name forms, and each on*
 * callback passes a CounterData and a label to sendData. The label becomes the Flurry event name,
 * and the field map is built as in the comScore handler.
 */
package com.galrirex.analysis;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.rennevo.ljclient.Preferences;
import com.rennevo.ljclient.objects.LJUser;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.crypto.Cipher;

public class FlurryAnalysis implements UserActionInterface {
	private Context  mAppContext;
	/**
	 * Encrypts login names with the bundled public key; set once in initializeCipher and shared by
	 * all later events.
	 */
	private Cipher mRsaCipher = null;
	/**
	 * Base64 MD5 cache for the current viewer; null forces recomputation on the next send.
	 */
	private String mHashedName = null; 
	/**
	 * Ciphertext cache; a failed encryption leaves it null, so the next event retries.
	 */
	private String mEncryptedName = null; 
	private LJUser mCurrentUser; 
	/**
	 * setViewer takes the write lock and sendData the read lock, so user and caches change
	 * together.
	 */
	private  ReadWriteLock rwLock;
	
	public FlurryAnalysis(Context app_context) throws Exception 
	{
		rwLock = new ReentrantReadWriteLock();
		initializeCipher(app_context);
	}
	
	private void initializeCipher(Context app_context) throws Exception 
	{
		mAppContext = app_context;
		// The DER X.509 key is read into a buffer sized by available() and turned into an RSA
		// public key; a failure aborts construction.
		InputStream inStream = mAppContext.getAssets().open("username_encryption.pub.der");
		byte[] buffer = new byte[inStream.available()];
		inStream.read(buffer);
		inStream.close();
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(buffer);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PublicKey pubKey = keyFactory.generatePublic(keySpec);
		mRsaCipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
		mRsaCipher.init(Cipher.ENCRYPT_MODE, pubKey);
	}
	
	@Override
	public void setViewer(LJUser user)
	{
    	rwLock.writeLock().lock();
		try
		{
			// Resetting both caches with the user keeps identifiers from a previous viewer out of
			// later events.
			mHashedName = null;
			mEncryptedName = null;
			mCurrentUser = user;
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	
	@Override
	public void onViewJournal(String journalName, String journalType) 
	{
		CounterData data = new CounterData();
		data.journalName = journalName;
		data.journalType = journalType;
		sendData("JournalMainPage", data);
	}
	
	private String hashedName(String userName)
	{
		// The cached value is returned regardless of userName, which only matters on the first
		// call after setViewer.
		if (mHashedName != null)
		{
			return mHashedName;
		}
		byte[] userNameHashed = null;
		try 
		{
		    MessageDigest md = MessageDigest.getInstance("MD5");
		    userNameHashed = md.digest(userName.getBytes("UTF-8"));
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		// A 16-byte digest becomes 24 Base64 characters plus the trailing newline DEFAULT adds.
		mHashedName = Base64.encodeToString(userNameHashed, Base64.DEFAULT);
		return mHashedName;
	}

	private String encryptedName(String userName)
	{
		if (mEncryptedName != null)
		{
			return mEncryptedName;
		}
		byte[] userNameEncrypted = null;
		try
		{
			userNameEncrypted = mRsaCipher.doFinal(userName.getBytes("UTF-8"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Returns "" uncached, so this one event carries an empty sm_vd_encrypted field.
			return "";
		}
		mEncryptedName = Base64.encodeToString(userNameEncrypted, Base64.DEFAULT);
		return mEncryptedName;
	}
	
	private  void sendData(String event, CounterData data)
	{
    	rwLock.readLock().lock();
		try
		{
		// Events that arrive before a viewer is set are silently dropped.
		if (mCurrentUser != null)
		{
			HashMap<String, String> edata = new HashMap<String, String>();
			String viewMyJournal = "no";
			String loginService = "lj";
			String visitedJournal = "undef";
			String pageGroup = "undef";
			// With null data, as from friends-page events, the journal fields remain "undef".
			if (data != null)
			{
				if ( (data.journalName != null) && (data.journalName.equals(mCurrentUser.getLoginName() )) )
				{
					viewMyJournal = "yes";
				}
				if (data.journalName != null)
				{
					visitedJournal = data.journalName;
				}
				if (data.journalType != null)
				{
					pageGroup = data.journalType;
				}
			}
			String userIdMD5 = hashedName(mCurrentUser.getLoginName());
			String userIdRSA = encryptedName(mCurrentUser.getLoginName());
			edata.put("sm_vd_view_own_journal", viewMyJournal);
			edata.put("sm_vd_id", userIdMD5);
			edata.put("sm_vd_encrypted", userIdRSA);
			edata.put("sm_vd_login_status", "yes");
			edata.put("sm_vd_account_level", mCurrentUser.getAccountTypeString());
			edata.put("sm_vd_log_in_service", loginService);
			edata.put("sm_vd_premium_package", mCurrentUser.getPackageType());
			edata.put("sm_pd_account_type", pageGroup);
			edata.put("sm_pd_visited_journal_name", visitedJournal);
			edata.put("sm_pd_page_group", event);
			edata.put("sm_app_version", String.valueOf(Preferences.getAppVersion()));
			edata.put("sm_app_wifi", Preferences.getDownloadMode()?"yes":"no");
			edata.put("sm_app_lang", Preferences.getLanguage());
			
			Log.v("flurry:", event + " : " + edata.toString());

			// The page-group label doubles as the Flurry event name and is also stored under
			// sm_pd_page_group; logging runs under the read lock.
			FlurryAgent.logEvent(event, edata);
		}
		}
		finally
		{
			rwLock.readLock().unlock();
		}
	}


	@Override
	public void onApplicationStart() {
	}

	@Override
	public void onRefreshJournal(String journalName, String journalType) {
		CounterData data = new CounterData();
		data.journalName = journalName;
		data.journalType = journalType;
		sendData("JournalMainPage", data);
	}

	@Override
	public void onMoreEvents(String journalName, String journalType) {
		CounterData data = new CounterData();
		data.journalName = journalName;
		data.journalType = journalType;
		sendData("JournalMainPage", data);
	}

	@Override
	public void onShowEvent(String journalName, String journalType, int eventID) {
		CounterData data = new CounterData();
		data.journalName = journalName;
		data.journalType = journalType;
		sendData("PostMainPage", data);

	}
	@Override
	public void onAddComment(String journalName, String journalType, int eventID) {
		CounterData data = new CounterData();
		data.journalName = journalName;
		data.journalType = journalType;
		sendData("PostMainCommentsReply", data);
	}
	@Override
	public void onViewComments(String journalName, String journalType, int eventID, int commentCount) {
		CounterData data = new CounterData();
		data.journalName = journalName;
		data.journalType = journalType;
		sendData("PostComments", data);
	}
	@Override
	public void onRefreshFriendsPage() {
		sendData("FriendsPage", null);
	}
	@Override
	public void onFriendsPageMoreEvents() {
		sendData("FriendsPage", null);
	}
	@Override
	public void onEditEvent(String journalName, String journalType, int eventID) {
		CounterData data = new CounterData();
		data.journalName = journalName;
		data.journalType = journalType;
		// The edit action is logged with the "FriendsPage" label.
		sendData("FriendsPage", data);
	}
	@Override
	public void onViewCommentThread(String journalName, String journalType, int eventID, long talkID) {
		CounterData data = new CounterData();
		// Only the name is copied, so the account-type field defaults to "undef" here and in the
		// two reply callbacks.
		data.journalName = journalName;
		sendData("PostCommentsThread", data);
	}

	@Override
	public void onCommentReplyToPost(String journalName, String journalType,
			int eventID) {
		CounterData data = new CounterData();
		data.journalName = journalName;
		sendData("PostReply", data);
	}

	@Override
	public void onCommentReplyToComment(String journalName,
			String journalType, int eventID, long parentTalkID) {
		CounterData data = new CounterData();
		data.journalName = journalName;
		sendData("PostCommentsReplyToComment", data);
	}
}
