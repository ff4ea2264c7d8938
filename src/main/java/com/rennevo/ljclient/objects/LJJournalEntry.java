/*
 * Represents one journal post, stored by ORMLite in the journalentry table and keyed by item id.
 * Besides the columns that carry LJParam names, it holds local-only state such as draft, sync and
 * privacy fields. Mood, music, location, tags, userpic name, options and creation date live inside
 * an LJEntryProperties object saved as one serialized column. Each setter for these values creates
 * that object on first use. Each getter returns a fallback value while the object is still null.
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
import java.util.Date;

@DatabaseTable(tableName = "journalentry")
public class LJJournalEntry implements Serializable {
    private static final long serialVersionUID = 3L;
    
	/**
	 * Primary key; it starts at -1 until setItemId or a loaded row gives it another value.
	 */
	@LJParam(paramName = "itemid")
	@DatabaseField(id=true, columnName = "itemid")
	private int mItemId = -1;
	
	@LJParam(paramName = "subject")
	@DatabaseField(columnName = "subject")
	private String mSubject = "";

	@LJParam(paramName="event")
	@DatabaseField(columnName = "eventtext")
	private String mEventText = "";
	
	@LJParam(paramName = "props")
	@DatabaseField(columnName = "properties", dataType=DataType.SERIALIZABLE)
	private LJEntryProperties mProperties = null;
	
	@LJParam(paramName = "security")
	@DatabaseField(columnName = "security")
	private String mVisibility = "public";
	
	@LJParam(paramName = "allowmask") 
	@DatabaseField(columnName = "allowmask")
	private int mMask = 0;
	
	@LJParam(paramName = "eventtime")
	@DatabaseField(columnName = "postdate")
	private String mPostDate = "";
	
	/**
	 * Kept as a number alongside the text post date; there is no setter for it here.
	 */
	@LJParam(paramName = "event_timestamp")
	@DatabaseField(columnName = "event_timestamp")
	private long mPostTimestamp = 0;
	
	@LJParam(paramName = "url")
	@DatabaseField(columnName = "posturl")
	private String PostUrl = "";
	
	/**
	 * Added to the shifted item id in getDitemId.
	 */
	@LJParam(paramName = "anum")
	@DatabaseField(columnName = "anum")
	private int mAuthenticationNumber = 0;
	
	/**
	 * Not a database column, so the poster name is lost when an entry is read back from the table,
	 * and getPosterName then returns null.
	 */
	@LJParam(paramName = "poster")
	private String mEventPoster = null;

    @LJParam(paramName = "identity_display")
    @DatabaseField(columnName = "identity_display")
	private String mIdentityDisplay = null;

    @LJParam(paramName = "identity_url")
    @DatabaseField(columnName = "identity_url")
	private String mIdentityUrl = null;

    @LJParam(paramName = "reply_count")
    @DatabaseField(columnName = "reply_count")
	private int mCommentsNumber = 0;
	
	/**
	 * This field and the ones after it have a column but no LJParam name, so they hold state kept
	 * only in the local table.
	 */
	@DatabaseField(columnName = "createdlocally")
	private boolean mCreatedLocally = false;
	
	@DatabaseField(columnName = "issynchronized")
	private boolean mIsSynchronized = false;
	
	@DatabaseField(columnName = "journals")
	private String mJournals = "";
	
	@DatabaseField(columnName = "privacy_list")
	private String mPrivacyList = "";
	
	@DatabaseField(columnName = "privacy_value")
	private String mPrivacyValue = "";
	
	@DatabaseField(columnName = "promo_link")
    private boolean mPromoLinkPresent = false;
	
	@DatabaseField(columnName = "save_time")
	private long mSaveTime = 0;
	
	@DatabaseField(columnName = "is_draft")
	private boolean mIsDraft = false;
	
	/**
	 * ORMLite needs this no-argument constructor. New entries start with the field defaults above,
	 * for example public visibility and mask 0.
	 */
	public LJJournalEntry()
	{
	}
		
	public void setItemId(int itemId) {
		this.mItemId = itemId;
	}

	public int getItemId() {
		return mItemId;
	}

	public void setVisibility(String state) {
		this.mVisibility = state;
	}

	public String getVisibility() {
		return mVisibility;
	}

	public void setMask(int mask) {
		this.mMask = mask;
	}
	
	public int getMask() {
		return mMask;
	}
	
	public void setPostDate(String date) {
		this.mPostDate = date;
	}
	
	public String getPostDate() {
		return mPostDate;
	}
	
	public void setPostUrl(String url) {
		PostUrl = url;
	}
	
	public String getPostUrl() {
		return PostUrl;
	}
	
	/**
	 * Creates the properties object on first use so a mood can be set on a fresh entry; getMood
	 * returns an empty string while no properties exist.
	 */
	public void setMood(String mood) {
		if (mProperties == null) {
			mProperties = new LJEntryProperties();
		}

		mProperties.setCurrentMood(mood);
	}
	
	public String getMood() {
		return mProperties != null ? mProperties.getCurrentMood() : "";
	}
	
	public void setMoodId(int id) {
		if (mProperties == null) {
			mProperties = new LJEntryProperties();
		}
		
		mProperties.setCurrentMoodId(id);
	}
	
	/**
	 * Falls back to -1 when there are no properties, unlike the string getters, which fall back to
	 * an empty string.
	 */
	public int getMoodId() {
		return mProperties != null ? mProperties.getCurrentMoodId() : -1;
	}
	
	public void setCoordinates(String coordinates) {
		if (mProperties == null) {
			mProperties = new LJEntryProperties();
		}
		
		mProperties.setCurrentCoords(coordinates);
	}
	
	public String getCoordinates() {
		return mProperties != null ? mProperties.getCurrentCoords() : "";
	}
	
	/**
	 * Stores the value in the location property; setCoordinates writes a separate property.
	 */
	public void setLocation(String coordinates) {
		if (mProperties == null) {
			mProperties = new LJEntryProperties();
		}

		mProperties.setCurrentLocation(coordinates);
	}
	
	public String getLocation() {
		return mProperties != null ? mProperties.getCurrentLocation() : "";
	}
	
	public void setIsAutoformatDisabled(boolean isAutoformatDisabled) {
		if (mProperties == null) {
			mProperties = new LJEntryProperties();
		}

		mProperties.setOptPreformatted(isAutoformatDisabled);
	}
	
	public boolean isIsAutoformatDisabled() {
		return mProperties != null && mProperties.isOptPreformatted();
	}
	
	/**
	 * Writes the value straight into the nocomments option, without the inversion that
	 * setSendNotifications applies.
	 */
	public void setCommentsSecurity(boolean commentsSecurity) {
		if (mProperties == null) {
			mProperties = new LJEntryProperties();
		}

		mProperties.setOptNocomments(commentsSecurity);
	}
	
	public boolean isCommentsSecurity() {
	    return mProperties != null ? mProperties.isOptNocomments() : false;
	}
	
	public void setMusic(String music) {
		if (mProperties == null) {
			mProperties = new LJEntryProperties();
		}
		
		mProperties.setCurrentMusic(music);
	}
	
	public String getMusic() {
		return mProperties != null ? mProperties.getCurrentMusic() : "";
	}
	
	public void setCreatedLocally(boolean mCreatedLocally) {
		this.mCreatedLocally = mCreatedLocally;
	}
	
	public boolean isCreatedLocally() {
		return mCreatedLocally;
	}
	
	public void setCommentsNumber(int commentsNumber) {
		this.mCommentsNumber = commentsNumber;
	}
	
	public int getCommentsNumber() {
		return mCommentsNumber;
	}
	
	/**
	 * The flag is written inverted into the noemail option.
	 */
	public void setSendNotifications(boolean sendNotifications) {
		if (mProperties == null) {
			mProperties = new LJEntryProperties();
		}

		mProperties.setOptNoemail(!sendNotifications);
	}
	
	/**
	 * With no properties this returns false even though noemail was never set. After
	 * setSendNotifications(true), noemail is false and this returns true.
	 */
	public boolean isSendNotifications() {
		return mProperties != null && !mProperties.isOptNoemail();
	}
	
	public void setTags(String tags) {
		if (mProperties == null) {
			mProperties = new LJEntryProperties();
		}

		mProperties.setTagList(tags);
	}
	
	public String getTags() {
		return mProperties != null ? mProperties.getTagList() : "";
	}
	
	public void setUserpicName(String userpicName) {
		if (mProperties == null) {
			mProperties = new LJEntryProperties();
		}

		mProperties.setPictureKeyword(userpicName);
	}
	
	public String getUserpicName() {
		return mProperties != null ? mProperties.getPictureKeyword() : "";
	}
	
	public void setIsSynchronized(boolean isSynchronized) {
		this.mIsSynchronized = isSynchronized;
	}
	
	public boolean isIsSynchronized() {
		return mIsSynchronized;
	}
	
	public void setCreationDate(Date creationDate) {
		if (mProperties == null) {
			mProperties = new LJEntryProperties();
		}

		mProperties.setRevTime(creationDate);
	}
	
	/**
	 * While no properties exist, each call returns a new Date for the current moment, so two calls
	 * can give different values.
	 */
	public Date getCreationDate() {
		return mProperties != null ? mProperties.getRevTime() : new Date();
	}
	
	public void setProperties(LJEntryProperties properties) {
		this.mProperties = properties;
	}
	
	public LJEntryProperties getProperties() {
		return mProperties;
	}
	
	public void setSubject(String subject) {
		this.mSubject = subject;
	}
	
	public String getSubject() {
		return mSubject;
	}
	
	public void setEventText(String eventText) {
		this.mEventText = eventText;
	}
	
	public String getEventText() {
		return mEventText;
	}
	
	public String getJournals()
	{
		return mJournals;
	}
	
	public void setJournals(String journals)
	{
		this.mJournals = journals;
	}
	
	public String getPrivacyList() {
	    return mPrivacyList;
	}

	public void setPrivacyList(String privacyList) {
	    this.mPrivacyList = privacyList;
	}

	public String getPrivacyValue() {
	    return mPrivacyValue;
	}

	public void setPrivacyValue(String privacyValue) {
	    this.mPrivacyValue = privacyValue;
	}

	public boolean isPromoLinkPresent() {
        return mPromoLinkPresent;
    }

    public void setPromoLinkPresent(boolean promoLinkPresent) {
        this.mPromoLinkPresent = promoLinkPresent;
    }

    public long getSaveTime() {
        return mSaveTime;
    }
    
    public void setSaveTime(long saveTime) {
        this.mSaveTime = saveTime;
    }

    public boolean isDraft() {
        return mIsDraft;
    }
    
    public void setDraft(boolean isDraft) {
        this.mIsDraft = isDraft;
    }

    public long getPostTimestamp() {
        return mPostTimestamp;
    }

    public int getAnum() {
        return mAuthenticationNumber;
    }
    
    /**
     * Combines item id and anum as itemId * 256 + anum; for example, item 5 with anum 17 gives
     * 1280 + 17 = 1297. The anum is added without masking, so values above 255 spill into the item
     * id bits. Item ids of 8,388,608 or more overflow int after the shift.
     */
    public int getDitemId() {
        return (mItemId << 8) + mAuthenticationNumber;
    }

    public String getPosterName() {
        return mEventPoster;
    }

    public String getIdentityDisplay() {
        return mIdentityDisplay;
    }

    public String getIdentityUrl() {
        return mIdentityUrl;
    }

    /**
     * Private hooks for Java serialization that only delegate to the defaults. All non-static
     * fields are written, including the poster name, which has no table column.
     */
    private void writeObject(ObjectOutputStream dest) throws IOException {
        dest.defaultWriteObject();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
    }
}
