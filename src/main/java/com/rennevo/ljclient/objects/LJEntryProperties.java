package com.rennevo.ljclient.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.rennevo.ljclient.Preferences;
import com.rennevo.ljclient.xmlrpc.annotations.LJParam;
import com.rennevo.ljclient.xmlrpc.annotations.LJSerializable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

/**
 * 
 * Класс описывающий свойства записи {@link LJEntryProperties}. Данные
 * параметры не обязательны при формировании записи.
 * 
 */
@LJSerializable
public class LJEntryProperties implements Parcelable, Serializable {

	/**
	 * Kept fixed so that instances written with default Java serialization still pass the version
	 * check when compatible fields are added.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * поддержка передачи между активити.
	 */
	public static final Parcelable.Creator<LJEntryProperties> CREATOR = new Parcelable.Creator<LJEntryProperties>() {
		// Required by Parcelable; the platform uses it to rebuild instances passed between
		// activities.
		public LJEntryProperties createFromParcel(Parcel in) {
			return new LJEntryProperties(in);
		}

		public LJEntryProperties[] newArray(int size) {
			return new LJEntryProperties[size];
		}
	};

	/**
	 * Admin content flag
	 */
	@LJParam(paramName = "admin_content_flag")
	private String mAdminContentFlag = "";

	/**
	 * Является ли данная запись для взрослых
	 */
	@LJParam(paramName = "adult_content")
	private String mAdultContent = "";

	@LJParam(paramName = "commentalter")
	private int mCommentalter = 0;

	/**
	 * lat, lon post (for maps)
	 */
	@LJParam(paramName = "current_coords")
	private String mCurrentCoords = "";

	@LJParam(paramName = "current_location")
	private String mCurrentLocation = "";

	@LJParam(paramName = "current_music")
	private String mCurrentMusic = "";

	@LJParam(paramName = "current_mood")
	private String mCurrentMood = "";

	@LJParam(paramName = "current_moodid")
	private int mCurrentMoodId = 0;

	@LJParam(paramName = "hasscreened")
	private boolean mHasScreened = false;

	/**
	 * указанно ли для записи свое время
	 */
	@LJParam(paramName = "opt_backdated")
	private boolean mOptBackdated = false;

	/**
	 * не позволять комментировать запись
	 */
	@LJParam(paramName = "opt_nocomments")
	private boolean mOptNocomments = false;
	/**
	 * 
	 * Не посылать мыло на почту.
	 */
	@LJParam(paramName = "opt_noemail")
	private boolean mOptNoemail = true;

	/**
	 * Запись с форматированжем
	 */
	@LJParam(paramName = "opt_preformatted")
	private boolean mOptPreformatted;

	/**
	 * screening level
	 */
	@LJParam(paramName = "opt_screening")
	private String mOptScreening = "";

	/**
	 * Язык
	 */
	@LJParam(paramName = "personifi_lang")
	private String mPersonifiLang = "";

	@LJParam(paramName = "personifi_tags")
	private String mPersonifiTags = "";

	/**
	 * words in journal-post, number
	 */
	@LJParam(paramName = "personifi_word_count")
	private int mPersonifiWordCount = 0;

	/**
	 * Ключевое слово картинки
	 */
	@LJParam(paramName = "picture_keyword")
	private String mPictureKeyword = "";

	/**
	 * QotD question id
	 */
	@LJParam(paramName = "qotdid")
	private int mGotDId = 0;

	/**
	 * Номер ревизии
	 */
	@LJParam(paramName = "revnum")
	private int mRevNum = 0;

	/**
	 * Время ревизии в секундах
	 */
	@LJParam(paramName = "revtime")
	private int mRevTime;

	// время ревизии в виде даты
	private Date mRevTimeDate;

	/**
	 * Id смс сообщения, из которого постится
	 */
	@LJParam(paramName = "sms_msgid")
	private int mSmsMsgId = 0;

	@LJParam(paramName = "statusvis")
	private String mStatusVis = "";

	/**
	 * Ид-шник синдикации
	 */
	@LJParam(paramName = "syn_id")
	private String mSynId = "";

	/**
	 * for imported syndication posts.
	 */
	@LJParam(paramName = "syn_link")
	private String mSynLink = "";

	/**
	 * list of tags
	 */
	@LJParam(paramName = "taglist")
	private String mTagList = "";

	@LJParam(paramName = "unknown8bit")
	private boolean mUnknown8bit = false;

	@LJParam(paramName = "unsuspend_supportid")
	private int mUnsuspendSupportid = 0;

	/**
	 * used the rich-text editor
	 */
	@LJParam(paramName = "used_rte")
	private boolean mUsedRTE = true;

	/**
	 * Unlike the other string fields this one has no initializer; both constructors set it to "".
	 */
	@LJParam(paramName = "verticals_list")
	private String mVerticalsList;

	/**
	 * место заданное для записи
	 */
	private String mLocationString;

	/**
	 * the useragent that made this post
	 */
	@LJParam(paramName = "useragent")
	private String mUserAgent = "android";

	/**
	 * Repeats the field defaults. mOptPreformatted is left false and the revision date is the
	 * current time. mRevTime stays 0 until setRevTime is called.
	 */
	public LJEntryProperties() {

		mHasScreened = false;
		mOptBackdated = false;
		mCurrentCoords = "";
		mCurrentLocation = "";
		mCurrentMusic = "";
		mCurrentMood = "";
		mCurrentMoodId = 0;
		mStatusVis = "";
		mUsedRTE = true;
		mSynId = "";
		mSynLink = "";
		mGotDId = 0;
		mTagList = "";
		mUserAgent = "android";
		mOptNocomments = false;
		mOptNoemail = true;
		mAdminContentFlag = "";
		mAdultContent = "";
		mRevNum = 0;
		mUnsuspendSupportid = 0;
		mOptScreening = "";
		mUnknown8bit = false;
		mLocationString = "";
		mVerticalsList = "";
		this.mRevTimeDate = new Date();
	}

	/**
	 * Rebuilds an instance from a Parcel written by writeToParcel. Every field is read in exactly
	 * the order it was written. Adding, removing or reordering a field must therefore be done in
	 * both methods together, or every later value is read from the wrong slot. The defaults
	 * assigned first are all overwritten by the reads below.
	 */
	private LJEntryProperties(Parcel in) {
		mAdminContentFlag = "";
		mAdultContent = "";
		mCommentalter = 0;
		mCurrentCoords = "";
		mCurrentLocation = "";
		mCurrentMusic = "";
		mCurrentMood = "";
		mCurrentMoodId = 0;
		mHasScreened = false;
		mOptBackdated = false;
		mOptNocomments = false;
		mOptNoemail = true;
		mOptScreening = "";
		mPersonifiLang = "";
		mPersonifiTags = "";
		mPersonifiWordCount = 0;
		mPictureKeyword = "";
		mGotDId = 0;
		mRevNum = 0;
		mSmsMsgId = 0;
		mStatusVis = "";
		mSynId = "";
		mSynLink = "";
		mTagList = "";
		mUnknown8bit = false;
		mUnsuspendSupportid = 0;
		mUsedRTE = true;
		mUserAgent = "android";
		mVerticalsList = "";
		mLocationString = "";
		// A string written as null is read back as null. So after unparcelling these fields can be
		// null, although the public constructor always gives them "".
		mAdminContentFlag = in.readString();
		mAdultContent = in.readString();
		mCommentalter = in.readInt();
		mCurrentCoords = in.readString();
		mCurrentLocation = in.readString();
		mCurrentMusic = in.readString();
		mCurrentMood = in.readString();
		mCurrentMoodId = in.readInt();
		// Booleans travel as ints: 1 reads as true, any other value as false.
		mHasScreened = in.readInt() == 1;
		mOptBackdated = in.readInt() == 1;
		mOptNocomments = in.readInt() == 1;
		mOptNoemail = in.readInt() == 1;
		mOptPreformatted = in.readInt() == 1;
		mOptScreening = in.readString();
		mPersonifiLang = in.readString();
		mPersonifiTags = in.readString();
		mPersonifiWordCount = in.readInt();
		mPictureKeyword = in.readString();
		mGotDId = in.readInt();
		mRevNum = in.readInt();
		// The revision time travels as epoch milliseconds.
		mRevTimeDate = new Date(in.readLong());
		mSmsMsgId = in.readInt();
		mStatusVis = in.readString();
		mSynId = in.readString();
		mSynLink = in.readString();
		mTagList = in.readString();
		mUnknown8bit = in.readInt() == 1;
		mUnsuspendSupportid = in.readInt();
		mUsedRTE = in.readInt() == 1 ? true : false;
		mUserAgent = in.readString();
		mVerticalsList = in.readString();
		mLocationString = in.readString();
		// mRevTime is derived from the date rather than parcelled. For example, 1300000000999 ms /
		// 1000 = 1300000000 s. The long division already drops the fraction, and the int cast
		// holds seconds only up to 2147483647.
		this.mRevTime = (int) Math.floor(mRevTimeDate.getTime() / 1000);

	};

	/**
	 * Builds properties for a new entry from the saved defaults: place, tags and userpic keyword.
	 * Such entries are always marked preformatted. The preferences hold whether comments and
	 * notifications are enabled, so they are inverted into the no-comments and no-email options.
	 */
	public static LJEntryProperties Default() {
		LJEntryProperties result = new LJEntryProperties();
		result.setUserLocationString(Preferences.getDefaultsPlace());
		result.setTagList(Preferences.getDefaultsTags());
		result.setPictureKeyword(Preferences.getDefaultsUserpic());
		result.setOptPreformatted(true);
		result.setOptNocomments(!Preferences.getDefaultsComments());
		result.setOptNoemail(!Preferences.getDefaultsNotifications());
		return result;
	}

	/**
	 * @param mAdminContentFlag
	 *          the mAdminContentFlag to set
	 */
	public void setAdminContentFlag(String mAdminContentFlag) {
		this.mAdminContentFlag = mAdminContentFlag;
	}

	/**
	 * @return the mAdminContentFlag
	 */
	public String getAdminContentFlag() {
		return mAdminContentFlag;
	}

	/**
	 * @param mAdultContent
	 *          the mAdultContent to set
	 */
	public void setAdultContent(String mAdultContent) {
		this.mAdultContent = mAdultContent;
	}

	/**
	 * @return the mAdultContent
	 */
	public String getAdultContent() {
		return mAdultContent;
	}

	/**
	 * @param mCommentalter
	 *          the mCommentalter to set
	 */
	public void setCommentalter(int mCommentalter) {
		this.mCommentalter = mCommentalter;
	}

	/**
	 * @return the mCommentalter
	 */
	public int getCommentalter() {
		return mCommentalter;
	}

	/**
	 * @param mCurrentCoords
	 *          the mCurrentCoords to set
	 */
	public void setCurrentCoords(String mCurrentCoords) {
		this.mCurrentCoords = mCurrentCoords;
	}

	/**
	 * @return the mCurrentCoords
	 */
	public String getCurrentCoords() {
		return mCurrentCoords;
	}

	/**
	 * @param mCurrentLocation
	 *          the mCurrentLocation to set
	 */
	public void setCurrentLocation(String mCurrentLocation) {
		this.mCurrentLocation = mCurrentLocation;
	}

	/**
	 * @return the mCurrentLocation
	 */
	public String getCurrentLocation() {
		return mCurrentLocation;
	}

	public void setCurrentMusic(String mCurrentMusic) {
		this.mCurrentMusic = mCurrentMusic;
	}

	public String getCurrentMusic() {
		return mCurrentMusic;
	}

	public void setCurrentMood(String mCurrentMood) {
		this.mCurrentMood = mCurrentMood;
	}

	public String getCurrentMood() {
		return mCurrentMood;
	}

	public void setCurrentMoodId(int mCurrentMoodId) {
		this.mCurrentMoodId = mCurrentMoodId;
	}

	public int getCurrentMoodId() {
		return mCurrentMoodId;
	}

	public void setHasScreened(boolean mHasScreened) {
		this.mHasScreened = mHasScreened;
	}

	public boolean isHasScreened() {
		return mHasScreened;
	}

	public void setOptBackdated(boolean mOptBackdated) {
		this.mOptBackdated = mOptBackdated;
	}

	public boolean isOptBackdated() {
		return mOptBackdated;
	}

	/**
	 * @param mOptNocomments
	 *          the mOptNocomments to set
	 */
	public void setOptNocomments(boolean mOptNocomments) {
		this.mOptNocomments = mOptNocomments;
	}

	/**
	 * @return the mOptNocomments
	 */
	public boolean isOptNocomments() {
		return mOptNocomments;
	}

	/**
	 * @param mOptNoemail
	 *          the mOptNoemail to set
	 */
	public void setOptNoemail(boolean mOptNoemail) {
		this.mOptNoemail = mOptNoemail;
	}

	/**
	 * @return the mOptNoemail
	 */
	public boolean isOptNoemail() {
		return mOptNoemail;
	}

	/**
	 * @param mOptPreformatted
	 *          the mOptPreformatted to set
	 */
	public void setOptPreformatted(boolean mOptPreformatted) {
		this.mOptPreformatted = mOptPreformatted;
	}

	/**
	 * @return the mOptPreformatted
	 */
	public boolean isOptPreformatted() {
		return mOptPreformatted;
	}

	/**
	 * @param mOptScreening
	 *          the mOptScreening to set
	 */
	public void setOptScreening(String mOptScreening) {
		this.mOptScreening = mOptScreening;
	}

	/**
	 * @return the mOptScreening
	 */
	public String getOptScreening() {
		return mOptScreening;
	}

	/**
	 * @param mPersonifiLang
	 *          the mPersonifiLang to set
	 */
	public void setPersonifiLang(String mPersonifiLang) {
		this.mPersonifiLang = mPersonifiLang;
	}

	/**
	 * @return the mPersonifiLang
	 */
	public String getPersonifiLang() {
		return mPersonifiLang;
	}

	/**
	 * @param mPersonifiTags
	 *          the mPersonifiTags to set
	 */
	public void setPersonifiTags(String mPersonifiTags) {
		this.mPersonifiTags = mPersonifiTags;
	}

	/**
	 * @return the mPersonifiTags
	 */
	public String getPersonifiTags() {
		return mPersonifiTags;
	}

	/**
	 * @param mPersonifiWordCount
	 *          the mPersonifiWordCount to set
	 */
	public void setPersonifiWordCount(int mPersonifiWordCount) {
		this.mPersonifiWordCount = mPersonifiWordCount;
	}

	/**
	 * @return the mPersonifiWordCount
	 */
	public int getPersonifiWordCount() {
		return mPersonifiWordCount;
	}

	/**
	 * @param mPicture_Keyword
	 *          the mPicture_Keyword to set
	 */
	public void setPictureKeyword(String mPicture_Keyword) {
		this.mPictureKeyword = mPicture_Keyword;
	}

	/**
	 * @return the mPicture_Keyword
	 */
	public String getPictureKeyword() {
		return mPictureKeyword;
	}

	/**
	 * @param mGotDId
	 *          the mGotDId to set
	 */
	public void setGotDId(int mGotDId) {
		this.mGotDId = mGotDId;
	}

	/**
	 * @return the mGotDId
	 */
	public int getGotDId() {
		return mGotDId;
	}

	/**
	 * @param mRevNum
	 *          the mRevNum to set
	 */
	public void setRevNum(int mRevNum) {
		this.mRevNum = mRevNum;
	}

	/**
	 * @return the mRevNum
	 */
	public int getRevNum() {
		return mRevNum;
	}

	/**
	 * @param mRevTime
	 *          the mRevTime to set
	 */
	public void setRevTime(Date mRevTime) {
		// The date must not be null, because getTime is called on it at once. mRevTime keeps the
		// same moment in whole seconds, e.g. 5000 ms becomes 5.
		mRevTimeDate = mRevTime;
		this.mRevTime = (int) Math.floor(mRevTimeDate.getTime() / 1000);
	}

	/**
	 * @return the mRevTime
	 */
	public Date getRevTime() {
		return mRevTimeDate;
	}

	/**
	 * @param mSmsMsgId
	 *          the mSmsMsgId to set
	 */
	public void setSmsMsgId(int mSmsMsgId) {
		this.mSmsMsgId = mSmsMsgId;
	}

	/**
	 * @return the mSmsMsgId
	 */
	public int getSmsMsgId() {
		return mSmsMsgId;
	}

	/**
	 * @param mStatusVis
	 *          the mStatusVis to set
	 */
	public void setStatusVis(String mStatusVis) {
		this.mStatusVis = mStatusVis;
	}

	/**
	 * @return the mStatusVis
	 */
	public String getStatusVis() {
		return mStatusVis;
	}

	/**
	 * @param mSynId
	 *          the mSynId to set
	 */
	public void setSynId(String mSynId) {
		this.mSynId = mSynId;
	}

	/**
	 * @return the mSynId
	 */
	public String getSynId() {
		return mSynId;
	}

	/**
	 * @param mSynLink
	 *          the mSynLink to set
	 */
	public void setSynLink(String mSynLink) {
		this.mSynLink = mSynLink;
	}

	/**
	 * @return the mSynLink
	 */
	public String getSynLink() {
		return mSynLink;
	}

	/**
	 * @param mTagList
	 *          the mTagList to set
	 */
	public void setTagList(String mTagList) {
		this.mTagList = mTagList;
	}

	/**
	 * @return the mTagList
	 */
	public String getTagList() {
		return mTagList;
	}

	/**
	 * @param mUnknown8bit
	 *          the mUnknown8bit to set
	 */
	public void setUnknown8bit(boolean mUnknown8bit) {
		this.mUnknown8bit = mUnknown8bit;
	}

	/**
	 * @return the mUnknown8bit
	 */
	public boolean isUnknown8bit() {
		return mUnknown8bit;
	}

	/**
	 * @param mUnsuspendSupportid
	 *          the mUnsuspendSupportid to set
	 */
	public void setUnsuspendSupportid(int mUnsuspendSupportid) {
		this.mUnsuspendSupportid = mUnsuspendSupportid;
	}

	/**
	 * @return the mUnsuspendSupportid
	 */
	public int getUnsuspendSupportid() {
		return mUnsuspendSupportid;
	}

	/**
	 * @param mUsedRTE
	 *          the mUsedRTE to set
	 */
	public void setUsedRTE(boolean mUsedRTE) {
		this.mUsedRTE = mUsedRTE;
	}

	/**
	 * @return the mUsedRTE
	 */
	public boolean isUsedRTE() {
		return mUsedRTE;
	}

	/**
	 * @param mUserAgent
	 *          the mUserAgent to set
	 */
	public void setUserAgent(String mUserAgent) {
		this.mUserAgent = mUserAgent;
	}

	/**
	 * @return the mUserAgent
	 */
	public String getUserAgent() {
		return mUserAgent;
	}

	/**
	 * @param mVerticalsList
	 *          the mVerticalsList to set
	 */
	public void setVerticalsList(String mVerticalsList) {
		this.mVerticalsList = mVerticalsList;
	}

	/**
	 * @return the mVerticalsList
	 */
	public String getVerticalsList() {
		return mVerticalsList;
	}

	/**
	 * 
	 * Установить место в виде строки.
	 * 
	 * @param locationString
	 */
	public void setUserLocationString(String locationString) {
		// This value carries no LJParam name. It is kept only in the Parcel and Java
		// serialization, separate from current_location.
		this.mLocationString = locationString;

	}

	/**
	 * 
	 * Получить место в виде строки.
	 * 
	 * @return место записи
	 */
	public String getUserLocationString() {
		return mLocationString;
	}

	/**
	 * 0 because nothing written here is a file descriptor.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(android.os.Parcel out, int flags) {
		// writeLong below needs a date, so a missing revision time is written as the current time
		// instead of failing. This also stores the current time in this instance.
		if (mRevTimeDate == null) {
			mRevTimeDate = new Date();
		}

		// This write order is the read order of the Parcel constructor; keep the two in step.
		out.writeString(mAdminContentFlag);
		out.writeString(mAdultContent);
		out.writeInt(mCommentalter);
		out.writeString(mCurrentCoords);
		out.writeString(mCurrentLocation);
		out.writeString(mCurrentMusic);
		out.writeString(mCurrentMood);
		out.writeInt(mCurrentMoodId);
		// Each boolean is written as 1 or 0 to match the == 1 test on reading.
		out.writeInt(mHasScreened ? 1 : 0);
		out.writeInt(mOptBackdated ? 1 : 0);
		out.writeInt(mOptNocomments ? 1 : 0);
		out.writeInt(mOptNoemail ? 1 : 0);
		out.writeInt(mOptPreformatted ? 1 : 0);
		out.writeString(mOptScreening);
		out.writeString(mPersonifiLang);
		out.writeString(mPersonifiTags);
		out.writeInt(mPersonifiWordCount);
		out.writeString(mPictureKeyword);
		out.writeInt(mGotDId);
		out.writeInt(mRevNum);
		out.writeLong(mRevTimeDate.getTime());
		out.writeInt(mSmsMsgId);
		out.writeString(mStatusVis);
		out.writeString(mSynId);
		out.writeString(mSynLink);
		out.writeString(mTagList);
		out.writeInt(mUnknown8bit ? 1 : 0);
		out.writeInt(mUnsuspendSupportid);
		out.writeInt(mUsedRTE ? 1 : 0);
		out.writeString(mUserAgent);
		out.writeString(mVerticalsList);
		out.writeString(mLocationString);

	}

	/*
	 * Стандартная сериализация полей
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Writes every non-transient field, including mRevTimeDate and mLocationString, which have
		// no LJParam name.
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		in.defaultReadObject();
	}

}
