/*
 * Holds the reply to a friends request as three read-only arrays: friend groups, people who list
 * the user, and the user's own friends. Each array is tagged with its LJParam name and is null
 * when it was never filled.
 */
package com.rennevo.ljclient.xmlrpc.messages;

import com.rennevo.ljclient.objects.LJFriend;
import com.rennevo.ljclient.objects.LJFriendGroup;
import com.rennevo.ljclient.xmlrpc.annotations.LJParam;

public class LJGetFriendsRsp 
{

	public LJFriendGroup[] getFriendGroups() {
		return mFriendGroups;
	}
	@LJParam (paramName="friendgroups")
	private LJFriendGroup[] mFriendGroups;
	
	/**
	 * Returns the friendofs array, which is a separate list from the friends array.
	 */
	public LJFriend[] getFriendOfs() {
		return mLJFriendOfs;
	}
	@LJParam (paramName="friendofs")
	private LJFriend[] mLJFriendOfs;
	
	public LJFriend[] getFriends() {
		return mLJFriends;
	}
	@LJParam (paramName="friends")
	private LJFriend[] mLJFriends;

}
