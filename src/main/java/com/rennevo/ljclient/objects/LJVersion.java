/*
 * Holds one version string in a field that ORMLite maps to a column named version.
 */
package com.rennevo.ljclient.objects;

import com.j256.ormlite.field.DatabaseField;

public class LJVersion {

	@DatabaseField(columnName = "version")
	private String mVersion;
	
	public LJVersion() {
		
	}
	
	public void setVersion(String value) {
		mVersion = value;
	}
	
	public String getVersion() {
		return mVersion;
	}
}
