/*
 * ORMLite entity for the commentsdraft table that holds a draft's subject, body, journal and
 * parent id, keyed by post id.
 */
package com.rennevo.ljclient.objects;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Draft of a comment created from scratch, 
 * or draft of a reply to a comment
 */
@DatabaseTable(tableName = "commentsdraft")
public class LJCommentDraft {
		
	@DatabaseField(columnName = "subject")	
	private String mSubject;
	@DatabaseField(columnName = "body")	
	private String mBody;
	@DatabaseField(columnName = "journal")	
	private String mJournal;
	/**
	 * Primary key, so only one draft per post id can be stored, and a reply draft and a fresh
	 * draft on the same post cannot be kept side by side.
	 */
	@DatabaseField(columnName = "post_id", id = true)		
	private int mPostId;
	@DatabaseField(columnName = "parent_id")		
	private long mParentId;
	public String getSubject() {
		return mSubject;
	}
	public void setSubject(String aSubject) {
		this.mSubject = aSubject;
	}
	public String getBody() {
		return mBody;
	}
	public void setBody(String aBody) {
		this.mBody = aBody;
	}
	public String getJournal() {
		return mJournal;
	}
	/**
	 * The parameter has the same name as the field, so the this qualifier is needed; the post and
	 * parent setters work the same way.
	 */
	public void setJournal(String mJournal) {
		this.mJournal = mJournal;
	}
	public int getPostId() {
		return mPostId;
	}
	public void setPostId(int mPostId) {
		this.mPostId = mPostId;
	}
	public long getParentId() {
		return mParentId;
	}
	public void setParentId(long mParentId) {
		this.mParentId = mParentId;
	}
}
