/*
 * Reply for editfriends; XMLRPCProxy fills mAddedFriends from the "added" array, converting each
 * element to LJFriend.
 */
package com.rennevo.ljclient.xmlrpc.messages;

import com.rennevo.ljclient.objects.LJFriend;
import com.rennevo.ljclient.xmlrpc.annotations.LJParam;

public class LJEditFriendsRsp
{
    @LJParam(paramName = "added")
    private LJFriend[] mAddedFriends;

    public LJFriend[] getAddedFriends()
    {
        return mAddedFriends;
    }
}
