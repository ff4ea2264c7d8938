/*
 * Links a journal entry to a community as one row of the journalentrycommunity table, holding the
 * two ids side by side.
 */
package com.rennevo.ljclient.objects;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName="journalentrycommunity")
public class LJJournalEntryCommunity {
	/**
	 * No field is marked as id, so ORMLite cannot update or delete these rows by id.
	 */
	@DatabaseField(columnName="journalentry_id")
	private int mJournalEntryId;

	@DatabaseField(columnName="community_id")
	private int mCommunityId;
	
	public void setJournalEntryId (int journalEntryId) {
		this.mJournalEntryId = journalEntryId;
	}
	
	public int getJournalEntryId () {
		return mJournalEntryId;
	}

	public void setCommunityId (int communityId) {
		this.mCommunityId = communityId;
	}
	
	public int getCommunityId () {
		return mCommunityId;
	}
}
