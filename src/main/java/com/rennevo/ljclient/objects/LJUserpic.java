/*
 * Describes one userpic for ORMLite's userpic table: its name, URL, flags, owner name and the
 * image itself. The image is stored serialized through a SerializableBitmap wrapper, while callers
 * only deal in Bitmap.
 */
package com.rennevo.ljclient.objects;

import android.graphics.Bitmap;

import com.rennevo.ljclient.db.SerializableBitmap;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "userpic")
public class LJUserpic {

	/**
	 * Assigned by ORMLite on insert and has no setter, so it stays 0 on an object that has not
	 * been saved.
	 */
	@DatabaseField(columnName = "userpic_id", generatedId = true)
	private int mUserpicId;
	@DatabaseField (columnName = "userpicname")
	private String mUserpicName;
	/**
	 * unique = true, so the table holds at most one row per URL.
	 */
	@DatabaseField (columnName = "userpicurl", unique = true)
	private String mUserpicUrl;
	@DatabaseField (columnName = "isdeleted")
	private boolean mIsDeleted;
	@DatabaseField (columnName = "isdefault")
	private boolean mIsDefault;
	@DatabaseField (columnName = "userpicimage", dataType = DataType.SERIALIZABLE)
	private SerializableBitmap mUserpicImage;
	@DatabaseField (columnName = "iscurrentuser")
	private boolean mIsCurrentUser = false;
	@DatabaseField (columnName = "username")
	private String mUserName;

	public LJUserpic() {
	}

	public int getUserpicId() {
		return mUserpicId;
	}

	public void setUserpicName(String value) {
		mUserpicName = value;
	}

	public String getUserpicName() {
		return mUserpicName;
	}

	public void setUserpicUrl(String value) {
		mUserpicUrl = value;
	}

	public String getUserpicUrl() {
		return mUserpicUrl;
	}

	public void setIsDeleted(boolean value) {
		mIsDeleted = value;
	}

	public boolean isIsDeleted() {
		return mIsDeleted;
	}

	public void setIsDefault(boolean value) {
		mIsDefault = value;
	}

	public boolean isIsDefault() {
		return mIsDefault;
	}

	/**
	 * Wraps the bitmap so the SERIALIZABLE column can persist it; getUserpicImage unwraps it and
	 * returns null when no wrapper was ever set.
	 */
	public void setUserpicImage(Bitmap value) {
		mUserpicImage = new SerializableBitmap(value);
	}

	public Bitmap getUserpicImage() {
		return mUserpicImage != null ? mUserpicImage.getBitmap() : null;
	}
	
	/**
	 * Built from the generated id, so id 12 gives "userpic_12.png" and an unsaved object gives
	 * "userpic_0.png".
	 */
	public String getCachedFilename() {
		return "userpic_" + mUserpicId + ".png";
	}

	public void setIsCurrentUser(boolean isCurrentUser) {
		this.mIsCurrentUser = isCurrentUser;
	}

	public boolean isCurrentUser() {
		return mIsCurrentUser;
	}

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String userName) {
		this.mUserName = userName;
	}
}
