/*
 * Builds a getfriendspage request whose fields are tagged with LJParam names, and the class names
 * the remote method. setAuthData fills the shared credential fields and chooses the auth mode. The
 * other setters fill paging, widget trimming, group and journal filters. ver, asxml and groupmask
 * start with fixed values, and only groupmask can be changed.
 */
package com.rennevo.ljclient.xmlrpc.messages;

import com.rennevo.ljclient.xmlrpc.annotations.LJMethod;
import com.rennevo.ljclient.xmlrpc.annotations.LJParam;
import com.rennevo.ljclient.xmlrpc.annotations.LJSerializable;

import java.util.Date;

@LJSerializable
@LJMethod(methodName="LJ.XMLRPC.getfriendspage")
public class LJGetFriendsPageReq extends LJRequest {

	/**
	 * A null password selects challenge mode, and anything else, including an empty string,
	 * selects clear mode; this replaces the "clear" default set on the field.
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
	 * itemshow, skip, trim_widgets and widgets_img_length default to 0 because they are ints with
	 * no initializer, so an untouched request sends zeros rather than leaving them out.
	 */
	@LJParam(paramName="itemshow")
	private int mItemShow;

	@LJParam(paramName="skip")
	private int mSkip;

	@LJParam(paramName="before")
	private Date mBefore;

	@LJParam(paramName="trim_widgets")
	private int mTrimWidgets;

	@LJParam(paramName="widgets_img_length")
	private int mWidgetsImgLength;

	@LJParam(paramName="asxml")
	private boolean mAsXml = true;
	
	@LJParam(paramName="parseljtags")
	private boolean mParseLjTags = true;
	
	/**
	 * The default of -1 is an int with every bit set in two's complement; setGroupmask replaces it
	 * with any value, unchecked.
	 */
	@LJParam(paramName="groupmask")
	private int mGroupmask = -1;

	@LJParam(paramName="journaltype")
	private String mJournaltype;

	/**
	 * lastsync and before are plain Date references, kept as the objects handed in, so changing
	 * such a Date after setting it also changes this request.
	 */
	@LJParam(paramName="lastsync")
	private Date mLastSync;

	public int getItemShow() {
		return mItemShow;
	}

	public void setItemShow(int mItemShow) {
		this.mItemShow = mItemShow;
	}

	public int getSkip() {
		return mSkip;
	}

	public void setSkip(int mSkip) {
		this.mSkip = mSkip;
	}

	public Date getBefore() {
		return mBefore;
	}

	public void setBefore(Date mBefore) {
		this.mBefore = mBefore;
	}

	public int getTrimWidgets() {
		return mTrimWidgets;
	}

	public void setTrimWidgets(int mTrimWidgets) {
		this.mTrimWidgets = mTrimWidgets;
	}

	public Date getLastSync() {
		return mLastSync;
	}

	public void setLastSync(Date mLastSync) {
		this.mLastSync = mLastSync;
	}

	public boolean isParseLjTags() {
		return mParseLjTags;
	}

	public void setParseLjTags(boolean mParseLjTags) {
		this.mParseLjTags = mParseLjTags;
	}

	public int getWidgetsImgLength() {
		return mWidgetsImgLength;
	}

	public void setWidgetsImgLength(int mWidgetsImgLength) {
		this.mWidgetsImgLength = mWidgetsImgLength;
	}

	/**
	 * There is no getter for journaltype or groupmask; they can only be written, and journaltype
	 * stays null unless set.
	 */
	public void setJournaltype(String type) {
		mJournaltype = type;
	}

	public void setGroupmask(int mask) {
		mGroupmask = mask;		
	}

}
