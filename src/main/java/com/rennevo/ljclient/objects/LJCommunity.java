/*
 * ORMLite entity for the community table. Only the id is tied to a server parameter through
 * LJParam, so the name, full name, deleted flag and membership type have to be set through the
 * accessors.
 */
package com.rennevo.ljclient.objects;

import com.rennevo.ljclient.xmlrpc.annotations.LJParam;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "community")
public class LJCommunity {
	/**
	 * The server id is the primary key, so there is one row per community id.
	 */
	@LJParam(paramName = "id")
	@DatabaseField(columnName = "community_id", unique = false, id = true)
	private int mCommunityId;
	@DatabaseField(columnName = "communityname")	
	private String mCommunityName;
	@DatabaseField(columnName = "communityfullname")	
	private String mCommunityFullName;
	/**
	 * Deletion is only a stored flag, and the row stays in the table when it is set.
	 */
	@DatabaseField(columnName = "deleted")	
	private boolean mDeleted;
	/**
	 * Stored as a single byte column; this class gives its values no meaning.
	 */
	@DatabaseField(columnName = "membershiptype")
	private byte mMembershipType;
		
	public void setmCommunityId(int a_communityId) {
		this.mCommunityId = a_communityId;
	}
	
	public int getmCommunityId() {
		return mCommunityId;
	}
	
	public void setmCommunityName(String a_communityName) {
		this.mCommunityName = a_communityName;
	}
	
	public String getmCommunityName() {
		return mCommunityName;
	}
	
	public void setmCommunityFullName(String a_communityFullName) {
		this.mCommunityFullName = a_communityFullName;
	}
	
	public String getmCommunityFullName() {
		return mCommunityFullName;
	}
	
	public void setmDeleted(boolean a_deleted) {
		this.mDeleted = a_deleted;
	}
	
	public boolean ismDeleted() {
		return mDeleted;
	}

	public void setmMembershipType(byte a_membershipType) {
		this.mMembershipType = a_membershipType;
	}

	public byte getmMembershipType() {
		return mMembershipType;
	}		
}
