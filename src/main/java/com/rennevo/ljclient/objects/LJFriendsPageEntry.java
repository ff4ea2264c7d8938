/*
 * Holds one friends-page post as a plain bean that ORMLite maps to the friendspageevents table,
 * with one column per annotated field. Most fields also carry an LJParam name. Where the two names
 * differ, such as ditemid versus friends_page_entry_id or props versus properties, queries must
 * use the column name. The class is also Serializable: the nested userpic object is part of Java
 * serialization but has no table column, while the properties object is stored in one column as
 * serialized bytes.
 */
package com.rennevo.ljclient.objects;

import com.rennevo.ljclient.xmlrpc.annotations.LJParam;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

@DatabaseTable(tableName = "friendspageevents")
public class LJFriendsPageEntry implements Serializable {
    private static final long serialVersionUID = 3L;
    
	@LJParam(paramName = "posterurl")
	@DatabaseField(columnName = "posterurl")
	private String mPosterUrl;
	
	@LJParam(paramName = "journalname")
	@DatabaseField(columnName = "journalname")
	private String mJournalName;

	@LJParam(paramName = "journalurl")
	@DatabaseField(columnName = "journalurl")
	private String mJournalUrl;
	
	@LJParam(paramName = "do_captcha")
	@DatabaseField(columnName = "do_captcha")
	private boolean mDoCaptcha;
	
	@LJParam(paramName = "postertype")
	@DatabaseField(columnName = "postertype")
	private String mPosterType;

	@LJParam(paramName = "postername")
	@DatabaseField(columnName = "postername")
	private String mPosterName;

	@LJParam(paramName = "subject_raw")
	@DatabaseField(columnName = "subject_raw")
	private String mSubjectRaw;

	@LJParam(paramName = "event_raw")
	@DatabaseField(columnName = "event_raw")
	private String mEventRaw;

	@LJParam(paramName = "security")
	@DatabaseField(columnName = "security")
	private String mSecurity;

	/**
	 * Primary key of the table, so rows are identified by this value and two entries with the same
	 * value map to one row.
	 */
	@LJParam(paramName = "ditemid")
	@DatabaseField(columnName = "friends_page_entry_id", id=true)
	private int mDItemId;
	
	@LJParam(paramName = "logtime")
	@DatabaseField(columnName = "logtime")
	private String mLogTime;
	
	@LJParam(paramName = "poster_userpic_url")
	@DatabaseField(columnName = "poster_userpic_url")
	private String mPosterUserpicUrl;

	@LJParam(paramName = "reply_count")
	@DatabaseField(columnName = "reply_count")
	private int mReplyCount;

	/**
	 * Neither this field nor the identity URL has a setter, so both stay null unless something
	 * fills them reflectively, as ORMLite does when it reads a row.
	 */
	@LJParam(paramName = "identity_display")
	@DatabaseField(columnName = "identity_display")
	private String mIdentityDisplay = null;

	@LJParam(paramName = "identity_url")
	@DatabaseField(columnName = "identity_url")
	private String mIdentityUrl = null;
	
	@LJParam(paramName = "journaltype")
	@DatabaseField(columnName = "journaltype")
	private String mJournalType;
	
	/**
	 * Stored with DataType.SERIALIZABLE, so the whole LJEntryProperties object is written as
	 * Java-serialized bytes into one column. Rows already saved therefore depend on that class
	 * keeping a compatible serialized form.
	 */
	@LJParam(paramName = "props")
	@DatabaseField(columnName = "properties", dataType=DataType.SERIALIZABLE)
	private LJEntryProperties mProperties;
	
	/**
	 * Has no DatabaseField, so it is not written to the table and stays null on entries loaded
	 * from it. It is still included in Java serialization.
	 */
	@LJParam(paramName = "userpic")
	private LJFriendUserpic mUserpic;
	
	/**
	 * Pair of a user id and a picture id with no setters or constructor arguments, so its fields
	 * are either set reflectively or stay 0.
	 */
	public static final class LJFriendUserpic implements Serializable {
	    @LJParam(paramName = "userid")
	    private int mUserId;
	    
        @LJParam(paramName = "picid")
        private int mPicId;
        
        public int getPicId() {
            return mPicId;
        }

        public int getUserId() {
            return mUserId;
        }
	}
	
	/**
	 * No-argument constructor that ORMLite needs to create instances when it reads rows.
	 */
	public LJFriendsPageEntry() {
	}
	
	public LJFriendUserpic getUserpic() {
        return mUserpic;
    }

    public void setUserpic(LJFriendUserpic userpic) {
        this.mUserpic = userpic;
    }

    public String getJournalType() {
		return mJournalType;
	}

	public void setJournalType(String journalType) {
		this.mJournalType = journalType;
	}

	public String getJournalName() {
		return mJournalName;
	}

	public void setJournalName(String journalName) {
		this.mJournalName = journalName;
	}

	public boolean isDoCaptcha() {
		return mDoCaptcha;
	}

	public void setDoCaptcha(boolean doCaptcha) {
		this.mDoCaptcha = doCaptcha;
	}

	public int getDItemId() {
		return mDItemId;
	}

	public void setDItemId(int itemId) {
		this.mDItemId = itemId;
	}


	public String getPosterType() {
		return mPosterType;
	}

	public void setPosterType(String posterType) {
		this.mPosterType = posterType;
	}


	public String getPosterName() {
		return mPosterName;
	}

	public void setPosterName(String posterName) {
		this.mPosterName = posterName;
	}


	public String getSubjectRaw() {
		return mSubjectRaw;
	}

	public void setSubjectRaw(String subjectRaw) {
		this.mSubjectRaw = subjectRaw;
	}

	public String getEventRaw() {
		return mEventRaw;
	}

	public void setEventRaw(String eventRaw) {
		this.mEventRaw = eventRaw;
	}

	public String getSecurity() {
		return mSecurity;
	}

	public void setSecurity(String security) {
		this.mSecurity = security;
	}

	public String getLogTime() {
		return mLogTime;
	}

	public void setLogTime(String logTime) {
		this.mLogTime = logTime;
	}

	public String getPosterUserpicUrl() {
		return mPosterUserpicUrl;
	}

	public void setPosterUserpicUrl(String posterUserpicUrl) {
		this.mPosterUserpicUrl = posterUserpicUrl;
	}

	public String getJournalUrl() {
		return mJournalUrl;
	}

	public void setJournalUrl(String journalUrl) {
		this.mJournalUrl = journalUrl;
	}


	public String getPosterUrl() {
		return mPosterUrl;
	}

	public void setPosterUrl(String posterUrl) {
		this.mPosterUrl = posterUrl;
	}


	public int getReplyCount() {
		return mReplyCount;
	}
	
	public String getIdentityDisplay()
	{
		return mIdentityDisplay;
	}
	
	public String getIdentityUrl()
	{
		return mIdentityUrl;
	}

	public void setReplyCount(int replyCount) {
		this.mReplyCount = replyCount;
	}
	
	public LJEntryProperties getProperties() {
		return mProperties;
	}

	public void setProperties(LJEntryProperties properties) {
		this.mProperties = properties;
	}
	
	/**
	 * Java serialization calls these private hooks, and both only delegate to the default
	 * mechanism. The stream layout is therefore the default field-by-field one, tied to
	 * serialVersionUID 3L.
	 */
	private void writeObject(ObjectOutputStream dest) throws IOException {
        dest.defaultWriteObject();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
    }


}
