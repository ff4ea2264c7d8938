/*
 * Builds a getusertags request that carries only credentials and a fixed ver of 1, tagged with
 * LJParam names. setAuthData fills the fields and chooses between clear and challenge modes.
 */
package com.rennevo.ljclient.xmlrpc.messages;

import com.rennevo.ljclient.xmlrpc.annotations.LJMethod;
import com.rennevo.ljclient.xmlrpc.annotations.LJParam;
import com.rennevo.ljclient.xmlrpc.annotations.LJSerializable;

@LJSerializable
@LJMethod(methodName="LJ.XMLRPC.getusertags")
public class LJGetUserTagsReq extends LJRequest 
{

	/**
	 * The choice rests only on whether the password is null: null gives challenge mode, and
	 * anything else gives clear mode.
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

	/**
	 * Starts as "clear" and is overwritten on every setAuthData call.
	 */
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

}
