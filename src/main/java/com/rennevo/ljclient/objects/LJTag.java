/*
 * Stores a tag as a row of the "tags" table with a generated id, its name filled from the "name"
 * parameter.
 */
package com.rennevo.ljclient.objects;

import com.rennevo.ljclient.xmlrpc.annotations.LJParam;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName="tags")
public class LJTag implements Comparable<LJTag> {
	@DatabaseField(columnName = "id", generatedId = true)
	private int mId;
	
	@LJParam(paramName = "name")
	@DatabaseField(columnName = "name")
	private String mName;
	
	public int compareTo(LJTag another) {
		// Compares through toString, so null names count as empty and sort before any named tag.
		return toString().compareToIgnoreCase(another.toString());
	}
	
	@Override
	public String toString() {
		return mName != null ? mName : "";
	}
}
