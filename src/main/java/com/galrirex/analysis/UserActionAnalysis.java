/*
 * Lazily created process-wide singleton that fans each analytics callback out to every registered
 * UserActionInterface in registration order. Callers register handlers through addHandler and then
 * report viewer changes and user actions here. Each method walks the handler list and forwards its
 * arguments unchanged, except that onViewEvent is delivered as onShowEvent. If a handler throws,
 * the exception propagates and the handlers after it miss that event.
 */
package com.galrirex.analysis;

import com.rennevo.ljclient.objects.LJUser;

import java.util.ArrayList;
import java.util.Iterator;

public class UserActionAnalysis  
{

	/**
	 * Volatile so the double-checked locking in getInstance never hands out a partly constructed
	 * instance.
	 */
	private volatile static UserActionAnalysis mInstance;
	private ArrayList<UserActionInterface> mUserActionList = new ArrayList<UserActionInterface>();
	
	private UserActionAnalysis()
	{
		
	}
	
	public static UserActionAnalysis getInstance()
	{
		// The outer check skips locking once the instance exists; the inner check stops two
		// threads that both saw null from creating two instances.
		if (mInstance == null) 
		{
			synchronized (UserActionAnalysis.class) 
			{
				if (mInstance == null) 
				{
					mInstance = new UserActionAnalysis();
				}
			}
		}
	    return mInstance;
	}
	
	public void addHandler(UserActionInterface uai)
	{
		// Duplicates are not filtered: a handler added twice receives every event twice.
		mUserActionList.add(uai);
	}
	
	public void onViewJournal(String encodedName, String journalType)
	{
		Iterator<UserActionInterface> iter = mUserActionList.iterator();
		while (iter.hasNext()) 
		{
			UserActionInterface ael = iter.next();
			// The encodedName argument is passed through as the handler's journalName.
			ael.onViewJournal(encodedName, journalType);
		}
	}
	
	public void onApplicationStart()
	{
		Iterator<UserActionInterface> iter = mUserActionList.iterator();
		while (iter.hasNext()) 
		{
			UserActionInterface ael = iter.next();
			ael.onApplicationStart();
		}
	}

	public void setViewer(LJUser user)
	{
		Iterator<UserActionInterface> iter = mUserActionList.iterator();
		while (iter.hasNext()) 
		{
			UserActionInterface ael = iter.next();
			// Each handler replaces its viewer and drops its cached name digest and ciphertext.
			ael.setViewer(user);
		}
	}

	
	public void onRefreshJournal(String encodedName, String journalType)
	{
		Iterator<UserActionInterface> iter = mUserActionList.iterator();
		while (iter.hasNext()) 
		{
			UserActionInterface ael = iter.next();
			ael.onRefreshJournal(encodedName, journalType);
		}
	}
	
	public void onMoreEvents(String encodedName, String journalType)
	{
		Iterator<UserActionInterface> iter = mUserActionList.iterator();
		while (iter.hasNext()) 
		{
			UserActionInterface ael = iter.next();
			ael.onMoreEvents(encodedName, journalType);
		}
	}

	public void onViewEvent(String encodedName, String journalType, int eventID)
	{
		Iterator<UserActionInterface> iter = mUserActionList.iterator();
		while (iter.hasNext()) 
		{
			UserActionInterface ael = iter.next();
			// Forwarded under the interface's onShowEvent name.
			ael.onShowEvent(encodedName, journalType, eventID);
		}
	}

	public void onAddComment(String encodedName, String journalType, int eventID)
	{
		Iterator<UserActionInterface> iter = mUserActionList.iterator();
		while (iter.hasNext()) 
		{
			UserActionInterface ael = iter.next();
			ael.onAddComment(encodedName, journalType, eventID);
		}
	}
	
	public void onViewComments(String encodedName, String journalType, int eventID, int CommentCount)
	{
		Iterator<UserActionInterface> iter = mUserActionList.iterator();
		while (iter.hasNext()) 
		{
			UserActionInterface ael = iter.next();
			// CommentCount is forwarded as is; the handlers shown here do not include it in what
			// they send.
			ael.onViewComments(encodedName, journalType, eventID, CommentCount);
		}
	}
	
	public void onRefreshFriendsPage()
	{
		Iterator<UserActionInterface> iter = mUserActionList.iterator();
		while (iter.hasNext()) 
		{
			UserActionInterface ael = iter.next();
			// No journal arguments; handlers receive friends-page events without journal context.
			ael.onRefreshFriendsPage();
		}
	}
	
	public void onFriendsPageMoreEvents()
	{
		Iterator<UserActionInterface> iter = mUserActionList.iterator();
		while (iter.hasNext()) 
		{
			UserActionInterface ael = iter.next();
			ael.onFriendsPageMoreEvents();
		}
	}
	
	public void onEditEvent(String encodedName, String journalType, int eventID)
	{
		Iterator<UserActionInterface> iter = mUserActionList.iterator();
		while (iter.hasNext()) 
		{
			UserActionInterface ael = iter.next();
			ael.onEditEvent(encodedName, journalType, eventID);
		}
	}

	public void onViewCommentThread(String encodedName, String journalType, int eventID, long talkID)
	{
		Iterator<UserActionInterface> iter = mUserActionList.iterator();
		while (iter.hasNext()) 
		{
			UserActionInterface ael = iter.next();
			ael.onViewCommentThread(encodedName, journalType, eventID, talkID);
		}
	}
	
	public void onCommentReplyToPost(String encodedName, String journalType, int eventID)
	{
		Iterator<UserActionInterface> iter = mUserActionList.iterator();
		while (iter.hasNext()) 
		{
			UserActionInterface ael = iter.next();
			ael.onCommentReplyToPost(encodedName, journalType, eventID);
		}
	}

	public void onCommentReplyToComment(String encodedName, String journalType, int eventID, long parentTalkID)
	{
		Iterator<UserActionInterface> iter = mUserActionList.iterator();
		while (iter.hasNext()) 
		{
			UserActionInterface ael = iter.next();
			// parentTalkID and eventID reach the handlers, which send only the journal name and
			// the event label.
			ael.onCommentReplyToComment(encodedName, journalType, eventID, parentTalkID);
		}
	}
	
}
