/*
 * Maps one row of the journal table, keyed by journal name, so each name can appear at most once.
 */
package com.rennevo.ljclient.objects;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName="journal")
public class LJJournal {
	@DatabaseField(id=true, columnName = "journal_name")
	private String mJournalName;

	public void setJournalName(String mJournalName) {
		this.mJournalName = mJournalName;
	}

	public String getJournalName() {
		return mJournalName;
	}
}
