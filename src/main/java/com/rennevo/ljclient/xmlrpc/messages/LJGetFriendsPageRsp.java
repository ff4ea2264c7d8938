/*
 * Holds the reply to a friends-page request: a skip count and an array of entries, each tagged
 * with its LJParam name and exposed read-only.
 */
package com.rennevo.ljclient.xmlrpc.messages;

import com.rennevo.ljclient.objects.LJFriendsPageEntry;
import com.rennevo.ljclient.xmlrpc.annotations.LJParam;

public class LJGetFriendsPageRsp {

	public int getSkip() {
		return mSkip;
	}
	@LJParam(paramName="skip")
	private int mSkip;
	
	public LJFriendsPageEntry[] getEntries() {
		return mEntries;
	}
	@LJParam(paramName="entries")
	private LJFriendsPageEntry[] mEntries;

}
