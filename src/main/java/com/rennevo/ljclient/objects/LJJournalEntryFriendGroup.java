/*
 * Links a journal entry to a friend group as one row of journalentryfriendgroup, so one entry can
 * belong to several groups through several rows.
 */
package com.rennevo.ljclient.objects;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName="journalentryfriendgroup")
public class LJJournalEntryFriendGroup {
	/**
	 * Neither column is a key, so the table can hold duplicate pairs.
	 */
	@DatabaseField(columnName="journalentry_id")
	private int mJournalEntryId;
	
	@DatabaseField(columnName="friendgroup_id")
	private int mFriendGroupId;
	
	public void setJournalEntryId(int journalEntryId) {
		this.mJournalEntryId = journalEntryId;
	}
	
	public int getJournalEntryId() {
		return mJournalEntryId;
	}
	
	public void setFriendGroupId(int friendGroupId) {
		this.mFriendGroupId = friendGroupId;
	}
	
	public int getFriendGroupId() {
		return mFriendGroupId;
	}
}
