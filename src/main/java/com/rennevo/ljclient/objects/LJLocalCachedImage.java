/*
 * Describes one image in the local cache table: its server URL, the ditem id of the post it
 * belongs to, whether a version exists for portrait and for landscape, and the size for each
 * orientation. The public column-name constants let queries use the same names as the annotations.
 * The database generates the id, and that id also names the cache file.
 */
package com.rennevo.ljclient.objects;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName="localimagecache")
public class LJLocalCachedImage {
	public static final String ID_FIELD_NAME = "id";
	public static final String SERVER_PATH_FIELD_NAME = "imageurl";
	public static final String PORTRAIT_FIELD_NAME = "portrait";
	public static final String LANDSCAPE_FIELD_NAME = "landscape";
	public static final String WIDTH_PORT_FIELD_NAME = "width_port";
	public static final String HEIGHT_PORT_FIELD_NAME = "height_port";
	public static final String WIDTH_LAND_FIELD_NAME = "width_land";
	public static final String HEIGHT_LAND_FIELD_NAME = "height_land";

	/**
	 * Assigned by the database on insert, so it is 0 until the row has been created.
	 */
	@DatabaseField(columnName = ID_FIELD_NAME, generatedId = true)
	private int mId;
	
	@DatabaseField(columnName = SERVER_PATH_FIELD_NAME)
	private String mImageURL;
	
	@DatabaseField(columnName = "ditem_id")
	private int mLJItemID;
	
	/**
	 * The setters store 1 or 0, and the getters test for exactly 1, so any other stored value
	 * reads as unavailable.
	 */
	@DatabaseField(columnName = PORTRAIT_FIELD_NAME)
	private int mCachedForPortrait;
	
	@DatabaseField(columnName = LANDSCAPE_FIELD_NAME)
	private int mCachedForLandscape;
	
	// Image size for portrait mode.
	@DatabaseField(columnName = WIDTH_PORT_FIELD_NAME)
	private int mWidthPort;

	@DatabaseField(columnName = HEIGHT_PORT_FIELD_NAME)
	private int mHeightPort;
	
	@DatabaseField(columnName = WIDTH_LAND_FIELD_NAME)
	private int mWidthLand;

	@DatabaseField(columnName = HEIGHT_LAND_FIELD_NAME)
	private int mHeightLand;

	public void setImageURL(String imageURL) {
		this.mImageURL = imageURL;
	}
	
	public String getImageURL() {
		return mImageURL;
	}
	
	public int getImageId() {
		return mId;
	}

	public int getLJItemId() {
		return mLJItemID;
	}
	
	public void setLJItemId(int id) {
		mLJItemID = id;
	}
	
	public boolean isAvailableForLandscape() {
		return mCachedForLandscape == 1;
	}
	
	public boolean isAvailableForPortrait() {
		return mCachedForPortrait == 1;
	}
	
	public void setAvailableForLandscape(boolean b) {
		mCachedForLandscape = b?1:0;
	}

	public void setAvailableForPortrait(boolean b) {
		mCachedForPortrait = b?1:0;
	}
	
	/**
	 * Builds the file name from the generated id; for example, id 42 gives cache_image_42. Before
	 * the row is inserted, every instance yields cache_image_0.
	 */
	public String getCacheImageFileName() {
		return "cache_image_" + mId;
	}

	// Land
	public void setSizeLand(int width, int height) {
		mWidthLand = width;
		mHeightLand = height;
	}

	// Portrait
	public void setSizePort(int width, int height) {
		mWidthPort = width;
		mHeightPort = height;		
	}
	
	public int getWidthLand() {
		return mWidthLand;
	}

	public int getHeightLand() {
		return mHeightLand;
	}

	public int getWidthPort() {
		return mWidthPort;
	}

	public int getHeightPort() {
		return mHeightPort;
	}
}
