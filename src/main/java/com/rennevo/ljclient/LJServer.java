/*
 * Static gateway to an XML-RPC journal service, sharing one client, the logged-in user and a
 * per-journal userpic cache across all calls. Most authenticated methods follow the same path:
 * fetch a fresh challenge, sign the request with the stored user's credentials, send it through
 * XMLRPCProxy, and return the typed response (or a list copied from it). Failures are turned into
 * null or false; a server fault's text is kept for getErrorMessage, while other errors leave that
 * text null. login or setLJUser must run before any signed call, since signing reads the stored
 * user.
 */
package com.rennevo.ljclient;

import android.util.Log;

import com.rennevo.ljclient.objects.FriendGroupsFilter;
import com.rennevo.ljclient.objects.LJChallenge;
import com.rennevo.ljclient.objects.LJFriendsPageEntry;
import com.rennevo.ljclient.objects.LJJournalEntry;
import com.rennevo.ljclient.objects.LJPostComment;
import com.rennevo.ljclient.objects.LJTag;
import com.rennevo.ljclient.objects.LJUser;
import com.rennevo.ljclient.objects.LJUserpic;
import com.rennevo.ljclient.utils.CommonUtils;
import com.rennevo.ljclient.xmlrpc.XMLRPCProxy;
import com.rennevo.ljclient.xmlrpc.messages.LJAddCommentReq;
import com.rennevo.ljclient.xmlrpc.messages.LJAddCommentsRsp;
import com.rennevo.ljclient.xmlrpc.messages.LJEditEventReq;
import com.rennevo.ljclient.xmlrpc.messages.LJEditFriendsReq;
import com.rennevo.ljclient.xmlrpc.messages.LJEditFriendsRsp;
import com.rennevo.ljclient.xmlrpc.messages.LJGetChallengeReq;
import com.rennevo.ljclient.xmlrpc.messages.LJGetCommentsReq;
import com.rennevo.ljclient.xmlrpc.messages.LJGetCommentsRsp;
import com.rennevo.ljclient.xmlrpc.messages.LJGetEventsReq;
import com.rennevo.ljclient.xmlrpc.messages.LJGetFriendsPageReq;
import com.rennevo.ljclient.xmlrpc.messages.LJGetFriendsPageRsp;
import com.rennevo.ljclient.xmlrpc.messages.LJGetFriendsReq;
import com.rennevo.ljclient.xmlrpc.messages.LJGetFriendsRsp;
import com.rennevo.ljclient.xmlrpc.messages.LJGetGroupsReq;
import com.rennevo.ljclient.xmlrpc.messages.LJGetGroupsRsp;
import com.rennevo.ljclient.xmlrpc.messages.LJGetUserTagsReq;
import com.rennevo.ljclient.xmlrpc.messages.LJGetUserTagsRsp;
import com.rennevo.ljclient.xmlrpc.messages.LJGetUserpicsReq;
import com.rennevo.ljclient.xmlrpc.messages.LJGetUserpicsRsp;
import com.rennevo.ljclient.xmlrpc.messages.LJGeteventsRsp;
import com.rennevo.ljclient.xmlrpc.messages.LJLoginReq;
import com.rennevo.ljclient.xmlrpc.messages.LJLoginRsp;
import com.rennevo.ljclient.xmlrpc.messages.LJPostEventReq;
import com.rennevo.ljclient.xmlrpc.messages.LJPostEventRsp;
import com.rennevo.ljclient.xmlrpc.messages.LJRequest;
import com.galrirex.analysis.UserActionAnalysis;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;
import org.xmlrpc.android.XMLRPCFault;

public class LJServer {

	private static final String SERVICE_URL = "https://www.galrirex.com/interface/xmlrpc";
	private static final boolean USER_SECURE_LOGIN = true;

	private static final String LOG_TAG = "LJServer";

	/**
	 * Written only on the failure paths. A server fault stores its fault string, while transport,
	 * reflection or other errors store null. Successful calls do not clear it, so it describes the
	 * most recent failure.
	 */
	private static String mErrorMessage;
	/**
	 * One client built in the static initializer and reused by every request in this class.
	 */
	private static XMLRPCClient mXMLRPCClient;
	private static LJChallenge mCurrentChallenge;
	/**
	 * Holds the login name and the MD5 of the password. setRequestAuthData reads it for every
	 * signed request.
	 */
	private static LJUser mUser;

	public static final int EVENT_POST_MODE_POST = 1;
	public static final int EVENT_POST_MODE_EDIT = 2;

	/**
	 * Userpic lists keyed by journal name, filled by getUserpics. All access is synchronized on
	 * the map itself, and most fetch methods clear it first, so cached pictures last only until
	 * the next such fetch.
	 */
	private static HashMap<String, ArrayList<LJUserpic>> mUserPics = new HashMap<String, ArrayList<LJUserpic>>();

	public static LJUser getUser() {
		return mUser;
	}
	
	/**
	 * Unlike login, which replaces mUser directly, this also passes the user to the analysis
	 * singleton as its viewer.
	 */
	public static void setLJUser(LJUser user) {
		mUser = user;
		UserActionAnalysis.getInstance().setViewer(mUser);
	}

	static {
		mXMLRPCClient = new XMLRPCClient(SERVICE_URL);
	}

	/**
	 * Re-authenticates with the credentials already held in mUser without asking for the password
	 * again. If mUser is null, the NullPointerException from signing falls into the generic catch
	 * and null is returned. usepics is passed as the third and fourth login flags, where login
	 * always passes true.
	 */
	public static LJLoginRsp relogin(boolean usepics) {
		try {
			String challenge = getChallengeString();
			if (challenge == null)
				return null;

			LJLoginReq getChallengeRequest = new LJLoginReq();

			setRequestAuthData(getChallengeRequest, challenge);
			
			getChallengeRequest.setFlags(false, false, usepics, usepics, true);

			LJLoginRsp response = XMLRPCProxy.call(mXMLRPCClient,
					getChallengeRequest, LJLoginRsp.class);
			Log.v(LOG_TAG, "ReLogin successfull for: "
					+ response.getFullName());
			return response;
		} catch (XMLRPCFault f) {
			f.printStackTrace();
			Log.v(LOG_TAG, "Get friends failed: " + f.getLocalizedMessage());
			mErrorMessage = f.getFaultString();
			return null;
		} catch (XMLRPCException e) {
			e.printStackTrace();
			Log.v(LOG_TAG, "Get friends failed: " + e.getLocalizedMessage());
			mErrorMessage = null;
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			mErrorMessage = null;
			return null;
		}

	}

	/**
	 * The challenge is fetched before mUser is touched, so a null challenge leaves the previous
	 * user in place. After that point mUser is replaced even if the login call itself fails. The
	 * password is hashed with its platform-default byte encoding, and that hash is what later
	 * signatures build on.
	 */
	public static LJLoginRsp login(String username, String password) {
		try {
			String challenge = getChallengeString();
			if (challenge == null)
				return null;

			mUser = new LJUser();
			mUser.setLoginName(username);
			mUser.setPasswordHash(CommonUtils.getMD5Hash(password.getBytes()));
			
			LJLoginReq getChallengeRequest = new LJLoginReq();

			setRequestAuthData(getChallengeRequest, challenge);
			getChallengeRequest.setFlags(false, false, true, true, true);
							
			LJLoginRsp response = XMLRPCProxy.call(mXMLRPCClient,
					getChallengeRequest, LJLoginRsp.class);
			Log.v(LOG_TAG, "Login successfull for: " + response.getFullName());
			return response;
		} catch (XMLRPCFault f) {
			f.printStackTrace();
			Log.v(LOG_TAG, "Get friends failed: " + f.getLocalizedMessage());
			mErrorMessage = f.getFaultString();
			return null;
		} catch (XMLRPCException e) {
			e.printStackTrace();
			Log.v(LOG_TAG, "Get friends failed: " + e.getLocalizedMessage());
			mErrorMessage = null;
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			mErrorMessage = null;
			return null;
		}
	}

	/**
	 * post_mode selects the message type: EVENT_POST_MODE_EDIT sends an edit request, and any
	 * other value, not only EVENT_POST_MODE_POST, posts a new entry. Both paths set usejournal and
	 * expect the same response type, which carries the entry URL.
	 */
	public static LJPostEventRsp postEvent(LJJournalEntry event,
			String usejournal, int post_mode) {
		try {
			String challenge = getChallengeString();
			if (challenge == null)
				return null;

			LJPostEventRsp response = null;
			if (post_mode == EVENT_POST_MODE_EDIT) {
				LJEditEventReq getChallengeRequest = new LJEditEventReq(event);
				setRequestAuthData(getChallengeRequest, challenge);
				getChallengeRequest.useJournal(usejournal);
				response = XMLRPCProxy.call(mXMLRPCClient, getChallengeRequest,
						LJPostEventRsp.class);
			} else {
				LJPostEventReq getChallengeRequest = new LJPostEventReq(event);
				setRequestAuthData(getChallengeRequest, challenge);
				getChallengeRequest.useJournal(usejournal);
				response = XMLRPCProxy.call(mXMLRPCClient, getChallengeRequest,
						LJPostEventRsp.class);
			}
			
			Log.v(LOG_TAG, "Post event successfull: "
					+ response.getUrl());
			return response;
		} catch (XMLRPCFault f) {
			f.printStackTrace();
			Log.v(LOG_TAG, "Post event failed: " + f.getLocalizedMessage());
			mErrorMessage = f.getFaultString();
			return null;
		} catch (XMLRPCException e) {
			e.printStackTrace();
			Log.v(LOG_TAG, "Post event failed: " + e.getLocalizedMessage());
			mErrorMessage = null;
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			mErrorMessage = null;
			return null;
		}
	}

	public static LJGetFriendsRsp getFriendsList() {
		// The userpic cache is cleared before the request is attempted, so it is emptied even when
		// the request fails.
		synchronized (mUserPics) { mUserPics.clear(); }
		try {
			String challenge = getChallengeString();
			if (challenge == null)
				return null;
			
			LJGetFriendsReq getFriendsRequest = new LJGetFriendsReq();
			setRequestAuthData(getFriendsRequest, challenge);
			
			// Both options are turned on, so the returned friends carry birthday and group data.
			getFriendsRequest.setIncludeBirthdays(true);
			getFriendsRequest.setIncludeGroups(true);

			LJGetFriendsRsp response = XMLRPCProxy.call(mXMLRPCClient,
					getFriendsRequest, LJGetFriendsRsp.class);
			Log.v(LOG_TAG, "Get friends req success: "
					+ response.getFriends().length);
			return response;
		} catch (XMLRPCFault f) {
			f.printStackTrace();
			Log.v(LOG_TAG, "Get friends failed: " + f.getLocalizedMessage());
			mErrorMessage = f.getFaultString();
			return null;
		} catch (XMLRPCException e) {
			e.printStackTrace();
			Log.v(LOG_TAG, "Get friends failed: " + e.getLocalizedMessage());
			mErrorMessage = null;
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			mErrorMessage = null;
			return null;
		}
	}

	public static ArrayList<LJJournalEntry> getRecentEvent() {
		synchronized (mUserPics) { mUserPics.clear(); }
		//fetch most recent event
		LJGetEventsReq r = new LJGetEventsReq();
		// Together with the item id of -1, select type "one" is the form used here for the latest
		// entry; no skip or journal is set, so the request falls back to whatever LJGetEventsReq
		// defaults to.
		r.setSelectType("one");
		r.setItemId(-1);
		
		return getEvents(r);
	}

	public static ArrayList<LJJournalEntry> getEvents(int skip) {
		// A null usejournal is passed through to the request unchanged.
		return getEvents(skip, null);
	}

	/**
	 * Pages through entries with select type "lastn": skip is the number of newest entries to pass
	 * over. Lj tags are parsed on the server side. The delegate below clears the cache again,
	 * which is harmless.
	 */
	public static ArrayList<LJJournalEntry> getEvents(int skip, String usejournal) {
		synchronized (mUserPics) { mUserPics.clear(); }
		LJGetEventsReq r = new LJGetEventsReq();
		r.setSelectType("lastn");
		r.setSkip(skip);
		r.setItemId(-1);
		r.setUseJournal(usejournal);
		r.setParseLjTags(true);
		
		return getEvents(r);
	}

	/**
	 * Shared by the overloads above and by callers that build their own request. The request is
	 * signed here, so any auth data the caller set is overwritten. The returned list is a fresh
	 * ArrayList copy of the response array.
	 */
	public static ArrayList<LJJournalEntry> getEvents(LJGetEventsReq r) {
		synchronized (mUserPics) { mUserPics.clear(); }
		try {
			String challenge = getChallengeString();
			if (challenge == null)
				return null;

			setRequestAuthData(r, challenge);

			LJGeteventsRsp response = XMLRPCProxy.call(mXMLRPCClient, r,
					LJGeteventsRsp.class);
			Log.v(LOG_TAG,
					"Get events req success: " + response.getEvents().length);

			ArrayList<LJJournalEntry> list = new ArrayList<LJJournalEntry>();
			
			LJJournalEntry[] arr = response.getEvents();
			for (int i = 0; i < arr.length; i++) {
				list.add(arr[i]);
			}
			
			return list;
		} catch (XMLRPCFault f) {
			f.printStackTrace();
			Log.v(LOG_TAG, "Get friends failed: " + f.getLocalizedMessage());
			mErrorMessage = f.getFaultString();
			return null;
		} catch (XMLRPCException e) {
			e.printStackTrace();
			Log.v(LOG_TAG, "Get friends failed: " + e.getLocalizedMessage());
			mErrorMessage = null;
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			mErrorMessage = null;
			return null;
		}
	}

	/**
	 * comment_id of -1 means the whole post: only the post id is sent, with the "mobile" expand
	 * strategy. Any other value asks for the thread under that comment via dtalkid and
	 * "mobile_thread". Returns an empty list when the response has no comments, and null when the
	 * call throws.
	 */
	public static ArrayList<LJPostComment> getComments(int post_id, long comment_id, String journal, int skip) {
		synchronized (mUserPics) { mUserPics.clear(); }
		
		LJGetCommentsReq r = new LJGetCommentsReq();
		// Errors while getting the challenge are only printed here; execution continues to build
		// and send the request either way.
		try {
			String challenge = getChallengeString();
			
			setRequestAuthData(r, challenge);


		} catch (XMLRPCException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}

		r.setDitemid(post_id);
		r.setSkip(skip);
		r.setJournal(journal);
		if (comment_id != -1) {
			r.setDtalkid(comment_id);
			r.setExpand_strategy("mobile_thread");
		} else {
			r.setExpand_strategy("mobile");
		}

		LJGetCommentsRsp response;
		try {
			response = XMLRPCProxy.call(mXMLRPCClient, r, LJGetCommentsRsp.class);
			ArrayList<LJPostComment> list = new ArrayList<LJPostComment>();

			if (response.getComments() != null)
			list.addAll(Arrays.asList(response.getComments()));
			
			return list;
		} catch (XMLRPCException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
		
		
		return null;
	}

	/**
	 * Returns true once the server answers without a fault, whatever status it reports; that
	 * status is only logged. comment_to of -1 posts a top-level comment, and any other value
	 * replies to that comment. A transport failure caused by an unknown host is rethrown as a new
	 * UnknownHostException so callers can tell "no network" apart from other failures. Faults
	 * store their text and are not printed.
	 */
	public static boolean addComment(String subject, String body, String journal, String userpic, int post_id, int comment_to) throws UnknownHostException {
		try {
			String challenge = getChallengeString();
			if (challenge == null)
				return false;
			
			LJAddCommentReq request = new LJAddCommentReq();

			setRequestAuthData(request, challenge);
			request.setSubject(subject);
			request.setBody(body);
			request.setJournal(journal);
			request.setUserpic(userpic);
			request.setPostId(post_id);
			if (comment_to != -1) {
				request.setParentCommentId(comment_to);
			}

			LJAddCommentsRsp response = XMLRPCProxy.call(mXMLRPCClient,
					request, LJAddCommentsRsp.class);
			
			Log.d(LOG_TAG, "Comment add operation: " + response.getStatus());
			return true;
		} catch (XMLRPCFault f) {
			mErrorMessage = f.getFaultString();
			return false;
		} catch (XMLRPCException e) {
			e.printStackTrace();
			mErrorMessage = null;
			Throwable cause = e.getCause();
			if (cause instanceof UnknownHostException) {
				// The thrown exception carries no message or cause; only its type reaches the
				// caller.
				throw new UnknownHostException();
			}
			return false;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			mErrorMessage = null;
			return false;
		} catch (InstantiationException e) {
			e.printStackTrace();
			mErrorMessage = null;
			return false;
		}
	}

	public static ArrayList<LJFriendsPageEntry> getFriendsPage(int items_show,
			int skip, FriendGroupsFilter fgf) {
		// fgf must be non-null. A null filter throws when fgf.All is read, and the generic catch
		// turns that into a null result.
		synchronized (mUserPics) { mUserPics.clear(); }
		try {
			String challenge = getChallengeString();
			if (challenge == null)
				return null;

			LJGetFriendsPageReq r = new LJGetFriendsPageReq();

			setRequestAuthData(r, challenge);
			// A skip of 0 is not sent, leaving the request at its default offset.
			if (skip != 0)
				r.setSkip(skip);
			r.setItemShow(items_show);
			r.setParseLjTags(true);
			
			// The filter is applied only when All is not set. Types are joined with a leading
			// comma and then stripped: Communities and Translations selected gives ",C,T", which
			// becomes "C,T".
			if (fgf.All != true) {
				String types = "";
				if (fgf.Communities) types += ",C";
				if (fgf.Journals) types += ",P";
				if (fgf.Translations) types += ",T";
				if (!types.equals("")) types = types.substring(1).trim();	

				int groupmask = 0;
				if (fgf.CustomGroups != null) {
					// Each custom group id sets one bit. Ids {1, 3} give 2 | 8 = 10. Java shifts
					// an int by the count mod 32, so id 33 sets the same bit as id 1.
					for (int i = 0; i < fgf.CustomGroups.length; i++) {
						groupmask |= (1 << fgf.CustomGroups[i]);
					}
				}
				
				// When no type and no group is chosen, neither field is sent, so the request is
				// the same as with All set.
				if (!types.equals("")) {
					r.setJournaltype(types);
				}
				if (groupmask != 0) {
					r.setGroupmask(groupmask);
				}
			}

			LJGetFriendsPageRsp response = XMLRPCProxy.call(mXMLRPCClient, r,
					LJGetFriendsPageRsp.class);
			Log.v(LOG_TAG,
					"Get events req success: " + response.getEntries().length);

			ArrayList<LJFriendsPageEntry> list = new ArrayList<LJFriendsPageEntry>();
			
			LJFriendsPageEntry[] arr = response.getEntries();
			for (int i = 0; i < arr.length; i++) {
				list.add(arr[i]);
			}
			
			return list;
		} catch (XMLRPCFault f) {
			f.printStackTrace();
			Log.v(LOG_TAG, "Get friends failed: " + f.getLocalizedMessage());
			mErrorMessage = f.getFaultString();
			return null;
		} catch (XMLRPCException e) {
			e.printStackTrace();
			Log.v(LOG_TAG, "Get friends failed: " + e.getLocalizedMessage());
			mErrorMessage = null;
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			mErrorMessage = null;
			return null;
		}
	}
	
	public static LJGetGroupsRsp getFriendGroupsList() {
		// Also clears the userpic cache before requesting the friend groups.
		synchronized (mUserPics) { mUserPics.clear(); }
		try {
			String challenge = getChallengeString();
			if (challenge == null)
				return null;
			
			LJGetGroupsReq getFriendGroupsRequest = new LJGetGroupsReq();
			setRequestAuthData(getFriendGroupsRequest, challenge);

			LJGetGroupsRsp response = XMLRPCProxy.call(mXMLRPCClient,
					getFriendGroupsRequest, LJGetGroupsRsp.class);
			Log.v(LOG_TAG, "Get friends groups req success: "
					+ response.getFriendGroups().length);
			return response;
		} catch (XMLRPCFault f) {
			f.printStackTrace();
			Log.v(LOG_TAG, "Get friends failed: " + f.getLocalizedMessage());
			mErrorMessage = f.getFaultString();
			return null;
		} catch (XMLRPCException e) {
			e.printStackTrace();
			Log.v(LOG_TAG, "Get friends failed: " + e.getLocalizedMessage());
			mErrorMessage = null;
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			mErrorMessage = null;
			return null;
		}
	}

	/**
	 * The only method here that reads the userpic cache. It sends no auth data. The lock is held
	 * only around get and put, not around the network call, so two callers asking for the same
	 * name at once can both fetch it, and the later put replaces the earlier list. On an exception
	 * nothing is cached and null is returned.
	 */
	public static ArrayList<LJUserpic> getUserpics(String username) {

		ArrayList<LJUserpic> list = null;
		synchronized (mUserPics) {
			list = mUserPics.get(username);
		}
		if (list == null) {
			LJGetUserpicsReq getUserpicsRequest = new LJGetUserpicsReq();
			getUserpicsRequest.setJournal(username);
			LJGetUserpicsRsp response;
			try {
				response = XMLRPCProxy.call(mXMLRPCClient,
						getUserpicsRequest, LJGetUserpicsRsp.class);

				list = new ArrayList<LJUserpic>();

				String[] names = response.getUserPicNames();
				String[] urls = response.getUserPics();
				// If either array is missing, an empty list is cached, so the name is not fetched
				// again until the cache is cleared. names drives the loop, so urls must be at
				// least as long.
				if (names != null && urls != null) {
					for (int i = 0; i < names.length; i++) {
						LJUserpic userpic = new LJUserpic();
						userpic.setUserpicName(names[i]);
						userpic.setUserpicUrl(urls[i]);
						userpic.setIsDeleted(false);
						
						// Matching ignores case. A null default URL makes equalsIgnoreCase return
						// false, so no picture is marked default.
						userpic.setIsDefault(urls[i].equalsIgnoreCase(response.getDefaultpicUrl()));
 						
						list.add(userpic);
					}
				}
				
				synchronized (mUserPics) { mUserPics.put(username, list); }
			} catch (XMLRPCException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Tags are copied into a new list. A null tag array throws inside the loop, and the generic
	 * catch turns that into null.
	 */
	public static ArrayList<LJTag> getUserTags() {
		try {
			String challenge = getChallengeString();
			if (challenge == null)
				return null;

			LJGetUserTagsReq getUserTagsRequest = new LJGetUserTagsReq();
			setRequestAuthData(getUserTagsRequest, challenge);

			LJGetUserTagsRsp response = XMLRPCProxy.call(mXMLRPCClient,
					getUserTagsRequest, LJGetUserTagsRsp.class);
			ArrayList<LJTag> list = new ArrayList<LJTag>();
			
			for (LJTag tag : response.getTags()) {
				list.add(tag);
			}
			
			return list;
		} catch (XMLRPCFault f) {
			f.printStackTrace();
			Log.v(LOG_TAG, "Get friends failed: " + f.getLocalizedMessage());
			mErrorMessage = f.getFaultString();
			return null;
		} catch (XMLRPCException e) {
			e.printStackTrace();
			Log.v(LOG_TAG, "Get friends failed: " + e.getLocalizedMessage());
			mErrorMessage = null;
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			mErrorMessage = null;
			return null;
		}
	}

	/**
	 * Wraps the name in a one-element add list with no delete list. Only XMLRPCException and the
	 * two reflection exceptions are caught, and none of them update mErrorMessage. A null
	 * challenge or any failure returns null.
	 */
	public static LJEditFriendsRsp addFriend(String username) {

		try {
			String challenge = getChallengeString();
			if (challenge == null)
				return null;
						
			LJEditFriendsReq r = new LJEditFriendsReq(new String[] {username}, null);
			setRequestAuthData(r, challenge);
			LJEditFriendsRsp response = XMLRPCProxy.call(mXMLRPCClient,
					r, LJEditFriendsRsp.class);
			
		return response;
		} catch (XMLRPCException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Either list is passed straight to the request constructor. The log line reads the
	 * added-friends array, so a response without one throws and is turned into null by the generic
	 * catch.
	 */
	public static LJEditFriendsRsp editFriends(List<String> addFriends, List<String> deleteFriends) {
		try {
			String challenge = getChallengeString();
			if (challenge == null)
				return null;

			LJEditFriendsReq getFriendsRequest = new LJEditFriendsReq(addFriends, deleteFriends);
			setRequestAuthData(getFriendsRequest, challenge);

			LJEditFriendsRsp response = XMLRPCProxy.call(mXMLRPCClient,
					getFriendsRequest, LJEditFriendsRsp.class);
			Log.d(LOG_TAG, "Added friends: "
					+ response.getAddedFriends().length);
			return response;
		} catch (XMLRPCFault f) {
			f.printStackTrace();
			Log.v(LOG_TAG, "Get friends failed: " + f.getLocalizedMessage());
			mErrorMessage = f.getFaultString();
			return null;
		} catch (XMLRPCException e) {
			e.printStackTrace();
			Log.v(LOG_TAG, "Get friends failed: " + e.getLocalizedMessage());
			mErrorMessage = null;
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			mErrorMessage = null;
			return null;
		}
	}

	/**
	 * Called before every signed request, so each request is signed with its own fresh challenge.
	 * It also records the challenge object in mCurrentChallenge. It returns null when the proxy
	 * yields no challenge object, and callers treat that as a failed call.
	 */
	private static String getChallengeString() throws XMLRPCException,
			IllegalAccessException, InstantiationException {

		LJGetChallengeReq getChallengeRequest = new LJGetChallengeReq();

		LJChallenge challenge = XMLRPCProxy.call(mXMLRPCClient,
				getChallengeRequest, LJChallenge.class);
		mCurrentChallenge = challenge;

		return challenge == null ? null : challenge
				.getChallenge();
	}
	
	/**
	 * null means either that no call has failed yet or that the last failure was not a server
	 * fault.
	 */
	public static String getErrorMessage() {
		return mErrorMessage;
	}

	/**
	 * The signature is the MD5 of the challenge text followed by the stored password hash. The
	 * password itself never goes into a request.
	 */
	private static String prepareAuthResponse(String challenge,
			String password_hash) {
				return CommonUtils.getMD5Hash((challenge + password_hash)
						.getBytes());
	}
	
	private static void setRequestAuthData(LJRequest r, String challenge) {
		// Signing needs mUser to be set, since a null user throws here. The second argument, the
		// plain password, is always null, so only the challenge and its response authenticate the
		// request.
		r.setAuthData(mUser.getLoginName(), null, challenge, prepareAuthResponse(challenge, mUser.getPasswordHash()));
	}
}
