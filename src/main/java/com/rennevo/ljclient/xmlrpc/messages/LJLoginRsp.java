/*
 * Holds the reply to a login request: a message, the user's name, ID and caps value, moods,
 * journals the user may post to, picture keywords and URLs, a default picture URL, a fastserver
 * flag and friend groups. Each field is tagged with its LJParam name. Fields declared after the
 * getters are still ordinary instance fields, so their order in the source has no effect.
 */
package com.rennevo.ljclient.xmlrpc.messages;

import com.rennevo.ljclient.objects.LJFriendGroup;
import com.rennevo.ljclient.objects.LJMood;
import com.rennevo.ljclient.xmlrpc.annotations.LJParam;

public class LJLoginRsp {

	@LJParam(paramName="message")
	private String mMessage;

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String mMessage) {
		this.mMessage = mMessage;
	}

	public String getFullName() {
		return mFullName;
	}

	public void setFullName(String mFullName) {
		this.mFullName = mFullName;
	}

	/**
	 * Moods, usejournals, picture lists and friend groups have getters but no setters here, so
	 * they keep whatever was filled into them.
	 */
	@LJParam(paramName="moods")
	private LJMood[] mUserMoods;
	
	public LJMood[] getUserMoods() {
		return mUserMoods;
	}

	@LJParam(paramName="usejournals")
	private String[] mUseJournals;
	
	/**
	 * Returns the pickws array declared further down, and getmUserPics returns the pickwurls
	 * array, two separate arrays whose lengths are not checked against each other.
	 */
	public String[] getmUserPicNames() {
		return mUserPicNames;
	}

	public String[] getmUserPics() {
		return mUserPics;
	}

	
	
	public String[] getUseJournals() {
		return mUseJournals;
	}

	/**
	 * caps is kept as a raw int, with no decoding of its bits in this class.
	 */
	@LJParam(paramName="caps")
	private int mCaps;

	public int getCaps() {
		return mCaps;
	}

	public void setCaps(int mCaps) {
		this.mCaps = mCaps;
	}

	public String getDefaultPicUrl() {
		return mDefaultPicUrl;
	}

	public void setDefaultPicUrl(String mDefaultPicUrl) {
		this.mDefaultPicUrl = mDefaultPicUrl;
	}

	/**
	 * A missing fastserver value leaves the boolean default of false.
	 */
	public boolean getFastServer() {
		return mFastServer;
	}

	public void setFastServer(boolean mFastServer) {
		this.mFastServer = mFastServer;
	}

	public int getUserId() {
		return mUserId;
	}

	public void setUserId(int mUserId) {
		this.mUserId = mUserId;
	}

	public LJFriendGroup[] getFriendGroups() {
		return mFriendGroups;
	}

	/**
	 * These hold the same parameter names as in the userpics reply, so a login that asked for
	 * picture keywords and URLs brings the same kinds of data.
	 */
	@LJParam(paramName="pickws")
	private String[] mUserPicNames;
	
	@LJParam(paramName="pickwurls")
	private String[] mUserPics;
	
	@LJParam(paramName="defaultpicurl")
	private String mDefaultPicUrl;

	@LJParam(paramName="fastserver")
	private boolean mFastServer;

	@LJParam(paramName="userid")
	private int mUserId;

	@LJParam(paramName="fullname")
	private String mFullName;
	
	@LJParam (paramName="friendgroups")
	private LJFriendGroup[] mFriendGroups;
	
	
}
