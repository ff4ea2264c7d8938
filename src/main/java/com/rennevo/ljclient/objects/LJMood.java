/*
 * Maps one mood to the moods table, keyed by mood id, together with its name and the id of its
 * parent mood.
 */
package com.rennevo.ljclient.objects;

import com.rennevo.ljclient.xmlrpc.annotations.LJParam;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName="moods")
public class LJMood {
	@LJParam(paramName = "id")
	@DatabaseField(columnName = "mood_id", id=true)
	private int mId;
	
	@LJParam(paramName = "name")
	@DatabaseField(columnName = "name")
	private String mName;
	
	/**
	 * A plain int, so a mood whose parent was never set keeps the default 0.
	 */
	@LJParam(paramName = "parent")
	@DatabaseField(columnName = "parent")
	private int mParentId;
	
	public int getId() {
		return mId;
	}
	
	public void setId(int moodId) {	
		mId = moodId;
	}	

	public int getParentId() {
		return mParentId;
	}
	
	public void setmParentId(int parentId) {
		mParentId = parentId;
	}
	
	public String getName() {
		return mName;
	}
	
	public void setName(String moodName) {
		mName = moodName;
	}
}
