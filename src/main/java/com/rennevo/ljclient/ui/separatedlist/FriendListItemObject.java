/*
 * Wraps a friend for list display, passing the friend's user name to the base item.
 */
package com.rennevo.ljclient.ui.separatedlist;

import com.rennevo.ljclient.objects.LJFriend;

public class FriendListItemObject extends ListItemObject
{
   public LJFriend friend;   
   
   public FriendListItemObject(LJFriend f)
   {
      super(f.getUserName());
      friend = f;
   }
}
