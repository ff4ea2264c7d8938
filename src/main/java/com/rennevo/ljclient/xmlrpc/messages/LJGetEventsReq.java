/*
 * Builds a getevents request whose fields are tagged with LJParam names and whose class names the
 * remote method. Callers set credentials through setAuthData and pick the selection mode and its
 * arguments through the setters. Paging and formatting fields start with defaults, so a request
 * that only sets auth data and a select type still carries howmany, skip, asxml, lineendings and
 * parseljtags values.
 */
package com.rennevo.ljclient.xmlrpc.messages;

import com.rennevo.ljclient.xmlrpc.annotations.LJMethod;
import com.rennevo.ljclient.xmlrpc.annotations.LJParam;
import com.rennevo.ljclient.xmlrpc.annotations.LJSerializable;

import java.util.Date;

@LJSerializable
@LJMethod(methodName="LJ.XMLRPC.getevents")
public class LJGetEventsReq extends LJRequest {

	/**
	 * A null password switches to challenge mode, so the challenge and response must then be
	 * non-null to be useful; any non-null password, even an empty one, gives clear mode.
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

	@LJParam(paramName="auth_challenge")
	private String mAuthChallenge;
	
	@LJParam(paramName="auth_response")
	private String mAuthResponse;

	/**
	 * There is no initial value, so auth_method stays null until setAuthData runs, unlike the
	 * friends and groups requests, which start at "clear".
	 */
	@LJParam(paramName="auth_method")
	private String mAuthMethod;

	@LJParam(paramName="password")
	private String mPassword;

	@LJParam(paramName="username")
	private String mUsername;

	@LJParam(paramName="selecttype")
	private String mSelectType;

	public void setSelectType(String type) {
		mSelectType = type;
	}

	public String getSelectType() {
		return mSelectType;
	}
	/**
	 * The setters keep at most one of before and beforedate non-null, because each clears the
	 * other; the last one called wins.
	 */
	@LJParam(paramName="before")
	private Date mBefore;
	
	@LJParam(paramName="beforedate")
	private Date mBeforeDate;
	
	@LJParam(paramName="itemid")
	private int mItemId;

	/**
	 * Without calls to setHowMany or setSkip, a request asks for 10 items starting at offset 0.
	 */
	@LJParam(paramName="howmany")
	private int mHowMany = 10;	
	
	@LJParam(paramName="skip")
	private int mSkip = 0;
	
	@LJParam(paramName="asxml")
	private boolean mAsXml = true;
	
	@LJParam(paramName="lineendings")
	private String mLineEndings = "unix";
	
	@LJParam(paramName="parseljtags")
	private boolean mParseLjTags = true;
	
	@LJParam(paramName="usejournal")
	private String mUseJournal;
	
	
	/**
	 * Values meant for setSelectType, which stores any string as given without checking it against
	 * these.
	 */
	public static final String SELECT_TYPE_LASTN="lastn";
	public static final String SELECT_TYPE_DAY="day";
	public static final String SELECT_TYPE_BEFORE="before";
	public static final String SELECT_TYPE_MULTIPLE="multiple";
	public static final String SELECT_TYPE_SYNC="syncitems";
	public static final String SELECT_TYPE_ONE="one";
	

	public void setBefore(Date date) {
		mBefore = date;
		mBeforeDate = null;		
	}

	public void setBeforeDate(Date date) {
		mBeforeDate = date;
		mBefore = null;		
	}

	public void setHowMany(int howmany) {
		mHowMany = howmany;
	}

	
	public void setItemId(int mItemId) {
		this.mItemId = mItemId;
	}

	public int getItemId() {
		return this.mItemId;
	}

	/**
	 * No bounds check is made, so a negative skip is stored as given.
	 */
	public void setSkip(int skip) {
		mSkip = skip;		
	}

	public void setUseJournal(String journal) {
		mUseJournal = journal;		
	}

	public void setParseLjTags(boolean mParseLjTags) {
		this.mParseLjTags = mParseLjTags;
	}
	
	
}
