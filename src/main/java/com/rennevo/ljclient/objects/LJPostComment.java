/*
 * Carries one comment on a post as a plain object that ORMLite stores in the comments table and
 * that the LJParam annotations tie to named parameters. Each field has a getter and a setter that
 * read or write it directly. The one exception is getDatepost, which fills an empty date from the
 * Unix-seconds field the first time it is read. Comments nest through the children array, which
 * holds objects of this same type, and through parentdtalkid, a long like the dtalkid key.
 */
package com.rennevo.ljclient.objects;

import com.rennevo.ljclient.xmlrpc.annotations.LJParam;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "comments")
public class LJPostComment {


	/**
	 * Holds further LJPostComment objects of this same type; the getter and setter pass the array
	 * reference straight through without copying it.
	 */
	@DatabaseField(columnName = "children")
	@LJParam(paramName = "children")
	private LJPostComment[] mChildren;
	/**
	 * Kept as an int rather than a boolean, so isShow() and isLoaded() return the raw number and
	 * callers must compare it themselves.
	 */
	@DatabaseField(columnName = "is_show")
	@LJParam(paramName = "is_show")
	private int mIsShow;
	@DatabaseField(columnName = "is_loaded")
	@LJParam(paramName = "is_loaded")
	private int mIsLoaded;
	/**
	 * Primary key of the table (id = true), so rows are identified by this value.
	 */
	@DatabaseField(id = true, columnName = "dtalkid")
	@LJParam(paramName = "dtalkid")
	private long mDtalkid;
	@DatabaseField(columnName = "ditemid")
	@LJParam(paramName = "ditemid")
	private int mDitemid;
	@DatabaseField(columnName = "parentdtalkid")
	@LJParam(paramName = "parentdtalkid")
	private long mParentdtalkid;
	@DatabaseField(columnName = "level")
	@LJParam(paramName = "level")
	private int mLevel;
	@DatabaseField(columnName = "subject")
	@LJParam(paramName = "subject")
	private String mSubject;
	@DatabaseField(columnName = "body")
	@LJParam(paramName = "body")
	private String mBody;
	/**
	 * Seconds since the Unix epoch. It is read under the parameter name datepostunix while the
	 * column keeps the underscore, and getDatepost derives mDatepost from it.
	 */
	@DatabaseField(columnName = "datepost_unix")
	@LJParam(paramName = "datepostunix")
	private int mDatepost_unix;
	@DatabaseField(columnName = "datepost")
	@LJParam(paramName = "datepost")
	private Date mDatepost;
	@DatabaseField(columnName = "state")
	@LJParam(paramName = "state")
	private String mState;
	@DatabaseField(columnName = "postername")
	@LJParam(paramName = "postername")
	private String mPostername;
	@DatabaseField(columnName = "posterid")
	@LJParam(paramName = "posterid")
	private int mPosterid;
	@DatabaseField(columnName = "identity_type")
	@LJParam(paramName = "identity_type")
	private String mIdentity_type;
	@DatabaseField(columnName = "identity_value")
	@LJParam(paramName = "identity_value")
	private String mIdentity_value;
	@DatabaseField(columnName = "identity_display")
	@LJParam(paramName = "identity_display")
	private String mIdentity_display;
	/**
	 * The parameter name is userpic while the column is poster_userpic_url; this and the
	 * datepost_unix field are the only two whose names differ.
	 */
	@DatabaseField(columnName = "poster_userpic_url")
	@LJParam(paramName = "userpic")
	private String mPoster_userpic_url;
	@DatabaseField(columnName = "thread_count")
	@LJParam(paramName = "thread_count")
	private int mThread_count;


	public LJPostComment() {
	}

	public int isShow() {
		return mIsShow;
	}

	public void setIsShow(int isShow) {
		mIsShow = isShow;
	}

	public int isLoaded() {
		return mIsLoaded;
	}

	public void setIsLoaded(int isLoaded) {
		mIsLoaded = isLoaded;
	}

	public long getDtalkid() {
		return mDtalkid;
	}

	public void setDtalkid(long dtalkid) {
		mDtalkid = dtalkid;
	}

	public int getDitemid() {
		return mDitemid;
	}

	public void setDitemid(int ditemid) {
		mDitemid = ditemid;
	}

	public long getParentdtalkid() {
		return mParentdtalkid;
	}

	public void setParentdtalkid(long parentdtalkid) {
		mParentdtalkid = parentdtalkid;
	}

	public int getLevel() {
		return mLevel;
	}

	public void setLevel(int level) {
		mLevel = level;
	}

	public String getSubject() {
		return mSubject;
	}

	public void setSubject(String subject) {
		mSubject = subject;
	}

	public String getBody() {
		return mBody;
	}

	public void setBody(String body) {
		mBody = body;
	}

	public int getDatepost_unix() {
		return mDatepost_unix;
	}

	public void setDatepost_unix(int datepostUnix) {
		mDatepost_unix = datepostUnix;
	}

	/**
	 * Fills the date lazily. When the stored Date is at epoch zero, it is replaced by one built
	 * from mDatepost_unix, and the replacement stays in the field so later calls return it
	 * directly. mDatepost must be non-null here, because getTime is called on it before any check.
	 */
	public Date getDatepost() {
		if (mDatepost.getTime() == 0) {
			// Casting to long before multiplying keeps the milliseconds from overflowing an int.
			// For example, 1500000000 seconds times 1000 is 1.5e12, far past the int limit of
			// about 2.1e9, and gives a Date at 1500000000000 ms.
			mDatepost = new Date((long) mDatepost_unix * 1000);
		}
		return mDatepost;
	}

	public void setDatepost(Date datepost) {
		mDatepost = datepost;
	}

	public String getState() {
		return mState;
	}

	public void setState(String state) {
		mState = state;
	}

	public String getPostername() {
		return mPostername;
	}

	public void setPostername(String postername) {
		mPostername = postername;
	}

	public int getPosterid() {
		return mPosterid;
	}

	public void setPosterid(int posterid) {
		mPosterid = posterid;
	}

	public String getIdentity_type() {
		return mIdentity_type;
	}

	public void setIdentity_type(String identityType) {
		mIdentity_type = identityType;
	}

	public String getIdentity_value() {
		return mIdentity_value;
	}

	public void setIdentity_value(String identityValue) {
		mIdentity_value = identityValue;
	}

	public String getIdentity_display() {
		return mIdentity_display;
	}

	public void setIdentity_display(String identityDisplay) {
		mIdentity_display = identityDisplay;
	}

	public String getPoster_userpic_url() {
		return mPoster_userpic_url;
	}

	public void setPoster_userpic_url(String posterUserpicUrl) {
		mPoster_userpic_url = posterUserpicUrl;
	}

	public int getThread_count() {
		return mThread_count;
	}

	public void setThread_count(int threadCount) {
		mThread_count = threadCount;
	}

	public LJPostComment[] getChildren() {
		return mChildren;
	}

	public void setChildren(LJPostComment[] children) {
		mChildren = children;
	}
}
