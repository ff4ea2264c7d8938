/*
 * Reports app-start and page-view events to the comScore analytics library, tagging each view with
 * an MD5 digest and an RSA-encrypted form of the current viewer's login name. The constructor
 * loads a public key from the app's assets and sets up comScore. setViewer swaps the viewer under
 * a write lock and clears both cached name forms. Each on* callback copies its journal name and
 * type into a CounterData and passes it to sendData with a page-group label. sendData holds the
 * read lock, fills a map of labelled fields and calls comScore.View only when a viewer has been
 * set.
 */
package com.galrirex.analysis;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.comscore.analytics.comScore;
import com.comscore.utils.TransmissionMode;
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

public class ComScoreAnalysis implements UserActionInterface {
	private Context  mAppContext;
	/**
	 * Set once in initializeCipher to encrypt with the bundled public key, then reused by
	 * encryptedName for every viewer.
	 */
	private Cipher mRsaCipher = null;
	/**
	 * Cached Base64 MD5 of the viewer's login name; null means not yet computed for the current
	 * viewer, and setViewer resets it.
	 */
	private String mHashedName = null; 
	/**
	 * Cached Base64 ciphertext of the login name; it also stays null after a failed encryption, so
	 * the next send tries again.
	 */
	private String mEncryptedName = null; 
	private LJUser mCurrentUser; 
	/**
	 * Guards mCurrentUser and both caches: setViewer takes the write lock and sendData the read
	 * lock.
	 */
	private  ReadWriteLock rwLock;
	
	public ComScoreAnalysis(Context app_context) throws Exception 
	{
		rwLock = new ReentrantReadWriteLock();
		// The cipher must exist before any event reaches sendData; a missing or unparsable key
		// asset throws out of the constructor.
		initializeCipher(app_context);
		initializeComScore(app_context);
	}
	
	private void initializeCipher(Context app_context) throws Exception 
	{
		mAppContext = app_context;
		// Reads the DER-encoded X.509 public key asset into a buffer sized by available(), then
		// builds an RSA key from it.
		InputStream inStream = mAppContext.getAssets().open("username_encryption.pub.der");
		byte[] buffer = new byte[inStream.available()];
		inStream.read(buffer);
		inStream.close();
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(buffer);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PublicKey pubKey = keyFactory.generatePublic(keySpec);
		// PKCS#1 v1.5 padding caps each doFinal at the key size minus 11 bytes, e.g. 117 bytes of
		// UTF-8 for a 1024-bit key.
		mRsaCipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
		mRsaCipher.init(Cipher.ENCRYPT_MODE, pubKey);
	}
	
	private void initializeComScore(Context app_context)
	{
		comScore.setAppContext(app_context);
		// Live transmission is restricted to Wi-Fi only when the download-mode preference is on;
		// otherwise comScore keeps its default mode.
		if (Preferences.getDownloadMode())
		{
			comScore.allowLiveTransmission(TransmissionMode.WIFIONLY);
		}
	}
	
	@Override
	public void setViewer(LJUser user)
	{
    	rwLock.writeLock().lock();
		try
		{
			// Clearing the caches together with the user swap keeps the digest and ciphertext from
			// describing the previous viewer.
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
		// Returns the cache without looking at userName, so the result is tied to whichever viewer
		// filled it.
		if (mHashedName != null)
		{
			return mHashedName;
		}
		byte[] userNameHashed = null;
		try 
		{
		    // The 16-byte MD5 digest encodes under Base64.DEFAULT as 24 characters followed by a
		    // newline.
		    MessageDigest md = MessageDigest.getInstance("MD5");
		    userNameHashed = md.digest(userName.getBytes("UTF-8"));
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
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
			// On failure this returns "" without caching, so that event sends an empty
			// sm_vd_encrypted and the next event retries.
			userNameEncrypted = mRsaCipher.doFinal(userName.getBytes("UTF-8"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return "";
		}
		// For a 1024-bit key the 128-byte ciphertext becomes 172 Base64 characters, which DEFAULT
		// wraps into lines of at most 76.
		mEncryptedName = Base64.encodeToString(userNameEncrypted, Base64.DEFAULT);
		return mEncryptedName;
	}
	
	private  void sendData(String event, CounterData data)
	{
    	// The read lock lets events run concurrently while keeping setViewer from replacing the
    	// user mid-send.
    	rwLock.readLock().lock();
		try
		{
		// With no viewer set the event is dropped and nothing is logged.
		if (mCurrentUser != null)
		{
			HashMap<String, String> edata = new HashMap<String, String>();
			String viewMyJournal = "no";
			String loginService = "lj";
			String visitedJournal = "undef";
			String pageGroup = "undef";
			// Friends-page events pass null, leaving both journal fields "undef" and the
			// own-journal flag "no"; a journal name equal to the viewer's login name sets it to
			// "yes".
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
			// Both identifiers derive from the login name and are reused from the caches until
			// setViewer clears them.
			String userIdMD5 = hashedName(mCurrentUser.getLoginName());
			String userIdRSA = encryptedName(mCurrentUser.getLoginName());
			edata.put("sm_vd_view_own_journal", viewMyJournal);
			edata.put("sm_vd_id", userIdMD5);
			edata.put("sm_vd_encrypted", userIdRSA);
			edata.put("sm_vd_login_status", "yes");
			edata.put("sm_vd_account_level", mCurrentUser.getAccountTypeString());
			edata.put("sm_vd_log_in_service", loginService);
			edata.put("sm_vd_premium_package", mCurrentUser.getPackageType());
			// The caller's journalType goes under sm_pd_account_type, while the event label is
			// sent as sm_pd_page_group.
			edata.put("sm_pd_account_type", pageGroup);
			edata.put("sm_pd_visited_journal_name", visitedJournal);
			edata.put("sm_pd_page_group", event);
			edata.put("sm_app_version", String.valueOf(Preferences.getAppVersion()));
			edata.put("sm_app_wifi", Preferences.getDownloadMode()?"yes":"no");
			edata.put("sm_app_lang", Preferences.getLanguage());

			// Fixed site identifiers added to every view event.
			edata.put("ns_site", "sup-total-apps");
			edata.put("sup_site", "a-livejournal-app");
			
			Log.v("comScore", event + " : " + edata.toString());

			comScore.View(edata);
		}
		}
		finally
		{
			rwLock.readLock().unlock();
		}
	}


	@Override
	public void onApplicationStart() {
		// Carries only app-level fields and no viewer data, so it is sent whether or not setViewer
		// has run.
		HashMap<String, String> edata = new HashMap<String, String>();
		edata.put("ns_site", "sup-total-apps");
		edata.put("sm_sup_site", "a-livejournal-app");
		edata.put("sm_app_version", String.valueOf(Preferences.getAppVersion()));
		edata.put("sm_app_wifi", Preferences.getDownloadMode()?"yes":"no");
		edata.put("sm_app_lang", Preferences.getLanguage());
		Log.v("comScore", "StartApplication" + edata.toString());
		comScore.Start("StartApplication", edata);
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
		// No journal context here, so sendData fills the journal fields with their defaults.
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
		// Reported under the "FriendsPage" label but with the edited journal's name and type.
		sendData("FriendsPage", data);
	}
	@Override
	public void onViewCommentThread(String journalName, String journalType, int eventID, long talkID) {
		// journalType is not copied, so sm_pd_account_type goes out as "undef"; the same holds for
		// both reply events below.
		CounterData data = new CounterData();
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
