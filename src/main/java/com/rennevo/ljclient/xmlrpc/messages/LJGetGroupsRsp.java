/*
 * Holds the reply to a friend-group request as one read-only array of groups, null if it was not
 * filled.
 */
package com.rennevo.ljclient.xmlrpc.messages;

import com.rennevo.ljclient.objects.LJFriendGroup;
import com.rennevo.ljclient.xmlrpc.annotations.LJParam;

public class LJGetGroupsRsp {

	public LJFriendGroup[] getFriendGroups() {
		return mFriendGroups;
	}
	@LJParam(paramName="friendgroups")
	private LJFriendGroup[] mFriendGroups;

}
