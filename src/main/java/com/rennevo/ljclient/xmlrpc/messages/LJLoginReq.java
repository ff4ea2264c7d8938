/*
 * Builds a login request carrying credentials, a client version string and five flags that choose
 * which extra lists the reply should include. Credential strings start empty rather than null, and
 * auth_method starts at "clear". setAuthData then replaces the credential strings and picks the
 * auth mode from whether the password is null. All five include flags start false and are set
 * together through setFlags.
 */
package com.rennevo.ljclient.xmlrpc.messages;

import com.rennevo.ljclient.xmlrpc.annotations.LJMethod;
import com.rennevo.ljclient.xmlrpc.annotations.LJParam;
import com.rennevo.ljclient.xmlrpc.annotations.LJSerializable;

@LJSerializable
@LJMethod(methodName="LJ.XMLRPC.login")
public class LJLoginReq extends LJRequest {

	/**
	 * The empty-string defaults mean an untouched request sends blank credentials, while
	 * auth_response has no initializer and stays null.
	 */
	@LJParam(paramName="username")
	private String mUsername = "";
	
	@LJParam(paramName="auth_response")
	private String mAuthResponse;
	
	@LJParam(paramName="password")
	private String mPassword = "";
	
	@LJParam(paramName="auth_method")
	private String mAuthMethod = "clear";
	
	@LJParam(paramName="auth_challenge")
	private String mAuthChallenge = "";
	
	@LJParam(paramName="ver")
	private int mVersion = 1;
	
	@LJParam(paramName="clientversion")
	private String mClientVersion = "android";
	
	@LJParam(paramName="getmoods")
	private boolean mGetMoods = false;

	@LJParam(paramName="getmenus")
	private boolean mGetMenus = false;
	
	@LJParam(paramName="getpickws")
	private boolean mGetPickWs = false;
	
	@LJParam(paramName="getpickwurls")
	private boolean mGetPickWUrls = false;
	
	@LJParam(paramName="getcaps")
	private boolean mGetCaps = false;

	
	/**
	 * All five flags are overwritten at once, so a caller wanting one flag changed must pass the
	 * current values of the other four.
	 */
	public void setFlags(boolean get_moods, boolean get_menus,
			boolean get_pickws, boolean get_pickwurls, boolean get_caps) 
	{
		mGetMoods =  get_moods;
		mGetMenus =  get_menus;
		mGetPickWs =  get_pickws;
		mGetPickWUrls =  get_pickwurls;
		mGetCaps = get_caps;
	}

	/**
	 * Replaces the empty defaults outright, so passing null stores null; a null password selects
	 * challenge mode, and any other password, even an empty one, selects clear mode.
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

	public String getClientVersion() {
		return mClientVersion;
	}

	/**
	 * Replaces the "android" default with any string, null included.
	 */
	public void setClientVersion(String mClientVersion) {
		this.mClientVersion = mClientVersion;
	}


}
