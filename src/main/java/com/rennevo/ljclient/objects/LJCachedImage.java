/*
 * ORMLite entity for the cachedimage table that links an image URL and a local file path to the
 * image's MD5 hash, which is the row id. The static constants name the columns so queries can
 * refer to them.
 */
package com.rennevo.ljclient.objects;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "cachedimage")
public class LJCachedImage {
	public final static String SERVER_PATH_FIELD_NAME = "imageurl";
	public final static String HASH_FIELD_NAME = "md5hash";
	public final static String LOCAL_PATH_FIELD_NAME = "localpath";
	/**
	 * Not unique, because rows are keyed by hash, so the same URL may appear on several rows.
	 */
	@DatabaseField(unique = false, id = false, columnName = SERVER_PATH_FIELD_NAME)
	private String mImageURL;
	/**
	 * MD5 and not SHA1 !!! 
	 */
	@DatabaseField(unique = false, id = true, columnName = HASH_FIELD_NAME)	
	private String mImageMD5Hash;
	@DatabaseField(unique = false, id = false, columnName = LOCAL_PATH_FIELD_NAME)
	private String mImageLocalPath;
	
	/**
	 * ORMLite needs a no-argument constructor to build the objects it reads.
	 */
	public LJCachedImage(){}
	
	public LJCachedImage(String anImageMD5Hash){
		mImageMD5Hash = anImageMD5Hash;
	}
	
	public void setImageURL(String aImageURL){
		mImageURL = aImageURL;
	}
	
	public String getImageURL(){
		return mImageURL;
	}
	
	public String getImageMD5Hash() {
		return mImageMD5Hash;
	}

	public void setImageMD5Hash(String anImageMD5Hash) {
		this.mImageMD5Hash = anImageMD5Hash;
	}

	public String getImageLocalPath() {
		return mImageLocalPath;
	}

	public void setImageLocalPath(String anImageLocalPath) {
		this.mImageLocalPath = anImageLocalPath;
	}	
}
