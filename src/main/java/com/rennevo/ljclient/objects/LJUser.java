/*
 * Holds one account's login details, account tier and last sync times as an ORMLite row in the
 * user table, keyed by the numeric user id. Only the id carries an LJParam name; the other fields
 * are plain persisted values with direct getters and setters. getAccountTypeString and
 * getPackageType turn the integer tier in mAccountType into labels. getEncodedName derives a short
 * Base64 token from the login name.
 */
package com.rennevo.ljclient.objects;

import android.util.Base64;

import com.rennevo.ljclient.xmlrpc.annotations.LJParam;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "user")
public class LJUser {

	@DatabaseField(id = true, columnName = "user_id")
	@LJParam(paramName = "id")
	private int mUserId = 0;
	@DatabaseField(columnName = "loginname")
	private String mLoginName = null;
	@DatabaseField(columnName = "password")
	private String mPassword = null;
	@DatabaseField(columnName = "password_hash")
	private String mPasswordHash = null;
	@DatabaseField(columnName = "firstconnectiondate")
	private Date mFirstConnectionDate = null;
	@DatabaseField(columnName = "accounttype")
	private int mAccountType = 0;
	/**
	 * All four sync dates start null and stay null until a setter stores one.
	 */
	@DatabaseField(columnName = "lastsynctime")
	private Date mLastSyncTime = null;
	@DatabaseField(columnName = "lastinboxsynctime")
	private Date mLastInboxSyncTime = null;
	@DatabaseField(columnName = "lastcommentssynctime")
	private Date mLastCommentsSyncTime = null;
	@DatabaseField(columnName = "lastfpsynctime")
	private Date mLastFPSyncTime = null;

	/**
	 * These are the valid values for mAccountType; the default 0 matches none of them.
	 */
	public static final int ACCOUNT_BASIC = 1;
	public static final int ACCOUNT_PAID = 2;
	public static final int ACCOUNT_PLUS = 3;
	public static final int ACCOUNT_PERM = 4;

	/**
	 * Takes the smaller of 8 and the name's char count, then encodes that many leading bytes of
	 * getBytes() with flag 0 (Base64.DEFAULT). For "alexander" it encodes the bytes of "alexande".
	 * mLoginName must be set first, since length() is called on it.
	 */
	public String getEncodedName() {
		int nameLength = mLoginName.length() > 8 ? 8 : mLoginName.length();
		return Base64.encodeToString(mLoginName.getBytes(), 0, nameLength, 0);
	}

	public void setUserId(int value) {
		mUserId = value;
	}

	public int getUserId() {
		return mUserId;
	}

	public void setLoginName(String value) {
		mLoginName = value;
	}

	public String getLoginName() {
		return mLoginName;
	}

	public void setPassword(String value) {
		mPassword = value;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPasswordHash(String value) {
		mPasswordHash = value;
	}

	public String getPasswordHash() {
		return mPasswordHash;
	}

	public void setFirstConnectionDate(Date value) {
		mFirstConnectionDate = value;
	}

	public Date getFirstConnectionDate() {
		return mFirstConnectionDate;
	}

	public void setAccountType(int value) {
		mAccountType = value;
	}

	public int getAccountType() {
		return mAccountType;
	}

	public String getAccountTypeString() {
		String accountType = "unknown";
		// Any value outside 1 to 4, including the default 0, leaves the result as "unknown".
		switch (mAccountType) {
		case ACCOUNT_BASIC:
			accountType = "basic";
			break;
		case ACCOUNT_PAID:
			accountType = "paid";
			break;
		case ACCOUNT_PLUS:
			accountType = "plus";
			break;
		case ACCOUNT_PERM:
			accountType = "perm";
			break;
		}
		return accountType;
	}

	public String getPackageType() {
		String accountType = "no";
		// Only PAID and PERM yield a package name; PLUS, BASIC, 0 and any other value give "no".
		switch (mAccountType) {
		case ACCOUNT_PAID:
			accountType = "paid_account";
			break;
		case ACCOUNT_PLUS:
			accountType = "no";
			break;
		case ACCOUNT_PERM:
			accountType = "perm_account";
			break;
		}
		return accountType;
	}

	public void setLastSyncTime(Date value) {
		mLastSyncTime = value;
	}

	public Date getLastSyncTime() {
		return mLastSyncTime;
	}

	public void setLastInboxSyncTime(Date value) {
		mLastInboxSyncTime = value;
	}

	public Date getLastInboxSyncTime() {
		return mLastInboxSyncTime;
	}

	public void setLastCommentsSyncTime(Date value) {
		mLastCommentsSyncTime = value;
	}

	public Date getLastCommentsSyncTime() {
		return mLastCommentsSyncTime;
	}

	public void setLastFPSyncTime(Date value) {
		mLastFPSyncTime = value;
	}

	public Date getLastFPSyncTime() {
		return mLastFPSyncTime;
	}
}
