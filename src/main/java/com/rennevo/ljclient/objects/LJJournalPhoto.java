/*
 * Records one journal photo in the journalphoto table, keyed by an id that also carries the
 * LJParam name id. The file name, camera flag, hash and sync URL are local columns only.
 */
package com.rennevo.ljclient.objects;

import com.rennevo.ljclient.xmlrpc.annotations.LJParam;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName="journalphoto")
public class LJJournalPhoto {
	/**
	 * Primary key, so only one row can exist per photo id.
	 */
	@LJParam(paramName = "id")
	@DatabaseField(id=true, columnName = "journal_photo_id")
	private int mJournalPhotoId;
	
	@DatabaseField(columnName = "lj_file_name")
	private String mFileName;	
	
	@DatabaseField(columnName = "fromcamera")
	private boolean mFromCamera; // whether photo taken from camera or not
	
	/**
	 * setHash and getHash pass the array itself rather than a copy, so changing that array
	 * afterwards changes what this object holds.
	 */
	@DatabaseField(columnName = "hash")
	private byte[] mHash;
	
	@DatabaseField(columnName = "syncurl")
	private String mSyncURL;

	public void setJournalPhotoId(int journalPhotoId) {
		this.mJournalPhotoId = journalPhotoId;
	}
	
	public int getJournalPhotoId() {
		return mJournalPhotoId;
	}
	
	public void setFileName(String fileName) {
		this.mFileName = fileName;
	}
	
	public String getFileName() {
		return mFileName;
	}

	public void setFromCamera(boolean fromCamera) {
		this.mFromCamera = fromCamera;
	}
	
	public boolean isFromCamera() {
		return mFromCamera;
	}
	
	public void setHash(byte[] hash) {
		this.mHash = hash;
	}
	
	public byte[] getHash() {
		return mHash;
	}
	
	public void setSyncURL(String syncURL) {
		this.mSyncURL = syncURL;
	}
	
	public String getSyncURL() {
		return mSyncURL;
	}
}
