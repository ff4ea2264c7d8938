/*
 * Holds one personal message whose every field is tied both to a column of the ORMLite table
 * personalmessage and, through LJParam, to a named parameter. The same object can therefore be
 * filled from a parameter map and stored as a row. All accessors are plain pass-throughs except
 * the read state, which is kept as a one-letter string and exposed as a boolean.
 */
package com.rennevo.ljclient.objects;

import com.rennevo.ljclient.xmlrpc.annotations.LJParam;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "personalmessage")
public class LJPersonalMessage {
	// these fields are received from server:
	@DatabaseField(columnName = "friend_group_id", id = true)
	@LJParam(paramName = "id")
	private int mFriendGroupId;

	@DatabaseField(columnName = "qid")
	@LJParam(paramName = "qid")
	private int mQid;

	@DatabaseField(columnName = "messagedate")
	@LJParam(paramName = "when")
	private Date mMessageDate;

	/**
	 * The column is named isread but holds the one-letter state string, not a boolean.
	 */
	@DatabaseField(columnName = "isread")
	@LJParam(paramName = "state")
    private String mState;
    // state - N - new, R - read

	@DatabaseField(columnName = "typecode")
	@LJParam(paramName = "type")
	private int mTypeCode;

	@LJParam(paramName = "typename")
    @DatabaseField(columnName = "typename")
    private String mTypeName;

	@LJParam(paramName = "from")
    @DatabaseField(columnName = "fromuser")
    private String mFromUser;

	@LJParam(paramName = "to")
    @DatabaseField(columnName = "touser")
    private String mToUser;

	@LJParam(paramName = "subject")
    @DatabaseField(columnName = "subject")
    private String mSubject;

	@LJParam(paramName = "picture")
    @DatabaseField(columnName = "userpicurl")
    private String mUserpicUrl;

	@LJParam(paramName = "body")
    @DatabaseField(columnName = "body")
    private String mBody;

    public void setmFriendGroupId(int mFriendGroupId) {
        this.mFriendGroupId = mFriendGroupId;
    }

    public int getmFriendGroupId() {
        return mFriendGroupId;
    }

    public void setmQid(int mQid) {
        this.mQid = mQid;
    }

    public int getmQid() {
        return mQid;
    }

    public void setMessageDate(Date messageDate) {
        this.mMessageDate = messageDate;
    }

    public Date getMessageDate() {
        return this.mMessageDate;
    }

    /**
     * true stores "R" and false stores "N"; no other value can be set through this method.
     */
    public void setIsRead(boolean isRead) {
        this.mState = isRead? "R" : "N";
    }

    /**
     * Only the exact string "R" counts as read; a null state, as in a new object, or any other
     * letter gives false.
     */
    public boolean isIsRead() {
        return "R".equals(mState);
    }

    public void setTypeCode(int type) {
        this.mTypeCode = type;
    }

    public int getTypeCode() {
        return this.mTypeCode;
    }

    public void setTypeName(String typeName) {
        this.mTypeName = typeName;
    }

    public String getTypeName() {
        return this.mTypeName;
    }

    public void setFromUser(String from) {
        this.mFromUser = from;
    }

    public String getFromUser() {
        return this.mFromUser;
    }

    public void setToUser(String to) {
        this.mToUser = to;
    }

    public String getToUser() {
        return this.mToUser;
    }

    public void setSubject(String subject) {
        this.mSubject = subject;
    }

    public String getSubject() {
        return this.mSubject;
    }

    public void setUserpicUrl(String url) {
        this.mUserpicUrl = url;
    }

    public String getUserpicUrl() {
        return this.mUserpicUrl;
    }

    public void setBody(String body) {
        this.mBody = body;
    }

    public String getBody() {
        return this.mBody;
    }
}
