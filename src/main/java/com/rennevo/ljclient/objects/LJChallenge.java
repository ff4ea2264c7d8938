/*
 * Holds an auth challenge whose fields are filled from server response params through LJParam
 * names. It records the local creation time so that isValid can judge the challenge's age against
 * a clock value in milliseconds supplied by the caller.
 */
package com.rennevo.ljclient.objects;

import com.rennevo.ljclient.xmlrpc.annotations.LJParam;

import java.util.Calendar;

public class LJChallenge {

	@LJParam(paramName = "auth_scheme")
	private String mAuthScheme;
	@LJParam(paramName = "challenge")
	private String mChallenge;
	@LJParam(paramName = "expire_time")
	private int mExpireTime;
	@LJParam(paramName = "server_time")
	private int mServerTime;	
	/**
	 * Set at construction from Calendar in epoch milliseconds and used as the base time in
	 * isValid.
	 */
	private long mLocalCreateTime;
		
	/**
	 * in seconds
	 */
	private static final int CHALLENGE_LIVE_TIME = 60;
	
	public LJChallenge(){
		mLocalCreateTime = Calendar.getInstance().getTimeInMillis();
	}
	
	
	public String getAuthScheme() {
		return mAuthScheme;
	}
	public void setAuthScheme(String aAuthScheme) {
		this.mAuthScheme = aAuthScheme;
	}
	public String getChallenge() {
		return mChallenge;
	}
	public void setChallenge(String aChallenge) {
		this.mChallenge = aChallenge;
	}
	public int getExpireTime() {
		return mExpireTime;
	}
	public void setExpireTime(int aExpireTime) {
		this.mExpireTime = aExpireTime;
	}
	public int getServerTime() {
		return mServerTime;
	}
	public void setServerTime(int aServerTime) {
		this.mServerTime = aServerTime;
	}
	
	/**
	 * Takes expire time minus server time, caps it at CHALLENGE_LIVE_TIME, multiplies it by 100
	 * and adds it to the creation time, then returns true once aCurrentTime is past that point;
	 * for example, 1000 and 970 give 30, so the result turns true after creation plus 3000.
	 */
	public boolean isValid(long aCurrentTime) {
		int expire_interval = mExpireTime - mServerTime;
		if (expire_interval > CHALLENGE_LIVE_TIME){
			expire_interval = CHALLENGE_LIVE_TIME;
		}
		long local_expre_time = mLocalCreateTime + 100*expire_interval;
		return local_expre_time < aCurrentTime;
	}
	
	

}
