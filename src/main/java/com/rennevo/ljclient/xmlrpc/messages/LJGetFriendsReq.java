/*
 * Builds a getfriends request, holding credentials and options for what the reply should include,
 * all tagged with LJParam names. setAuthData must be called to fill username and auth fields. The
 * three include flags default to false and the two limits to -1, and each can be read back through
 * a getter or changed through a setter.
 */
package com.rennevo.ljclient.xmlrpc.messages;

import com.rennevo.ljclient.xmlrpc.annotations.LJMethod;
import com.rennevo.ljclient.xmlrpc.annotations.LJParam;
import com.rennevo.ljclient.xmlrpc.annotations.LJSerializable;

@LJSerializable
@LJMethod(methodName="LJ.XMLRPC.getfriends")
public class LJGetFriendsReq extends LJRequest 
{

	/**
	 * A null password means challenge mode, with the challenge and response sent instead; a
	 * non-null password, even an empty one, means clear mode.
	 */
	@Override
	public void setAuthData(String username, String password, String auth_challenge, String auth_response) {
		mUsername = username;
		mPassword = password;
		mAuthChallenge = auth_challenge;
		mAuthResponse = auth_response;

		// Without a password, authenticate by challenge/response
		if (mPassword == null) {
			mAuthMethod = "challenge";
		} else
			mAuthMethod = "clear";		
	}

	@LJParam(paramName="ver")
	private int mVersion = 1;

	@LJParam(paramName="auth_method")
	private String mAuthMethod = "clear";
	
	@LJParam(paramName="auth_challenge")
	private String mAuthChallenge;
	
	@LJParam(paramName="auth_response")
	private String mAuthResponse;

	@LJParam(paramName="password")
	private String mPassword;

	@LJParam(paramName="username")
	private String mUsername;

	/**
	 * All three include flags start false, so a default request asks for none of the extra lists.
	 */
	@LJParam(paramName="includefriendof")
	private boolean mIncludeFriendOf = false;
	
	@LJParam(paramName="includegroups")
	private boolean mIncludeGroups = false;
	
	@LJParam(paramName="includebdays")
	private boolean mIncludeBirthdays = false;

	/**
	 * Both limits start at -1 and their setters accept any int without checking its range.
	 */
	@LJParam(paramName="friendlimit")
	private int mFriendLimit = -1;
	
	@LJParam(paramName="friendoflimit")
	private int mFriendOfLimit = -1;

	/**
	 * These boolean getters drop the usual is prefix, so includeFriendOf() reads the flag and
	 * setIncludeFriendOf writes it.
	 */
	public boolean includeFriendOf() {
		return mIncludeFriendOf;
	}

	public void setIncludeFriendOf(boolean mIncludeFriendOf) {
		this.mIncludeFriendOf = mIncludeFriendOf;
	}

	public boolean includeGroups() {
		return mIncludeGroups;
	}

	public void setIncludeGroups(boolean mIncludeGroups) {
		this.mIncludeGroups = mIncludeGroups;
	}

	public boolean includeBirthdays() {
		return mIncludeBirthdays;
	}

	public void setIncludeBirthdays(boolean mIncludeBirthdays) {
		this.mIncludeBirthdays = mIncludeBirthdays;
	}

	public int getFriendLimit() {
		return mFriendLimit;
	}

	public void setFriendLimit(int mFriendLimit) {
		this.mFriendLimit = mFriendLimit;
	}

	public int getFriendOfLimit() {
		return mFriendOfLimit;
	}

	public void setFriendOfLimit(int mFriendOfLimit) {
		this.mFriendOfLimit = mFriendOfLimit;
	}

}
