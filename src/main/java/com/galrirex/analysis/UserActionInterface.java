/*
 * Callbacks each analytics backend implements: setViewer identifies who is browsing,
 * onApplicationStart marks launch, and the remaining methods each report one journal, post,
 * comment or friends-page action with its journal name and type.
 */
package com.galrirex.analysis;

import com.rennevo.ljclient.objects.LJUser;

public interface UserActionInterface 
{
	/**
	 * Should precede page events, since the handlers shown here drop any event while no viewer is
	 * set.
	 */
	void setViewer(LJUser user);
	void onViewJournal(String journalName, String journalType);
	void onApplicationStart();
	void onRefreshJournal(String journalName, String journalType);
	void onMoreEvents(String journalName, String journalType);
	void onShowEvent(String journalName, String journalType, int eventID);
	void onAddComment(String journalName, String journalType, int eventID);
	void onViewComments(String journalName, String journalType, int eventID, int commentCount);
	void onRefreshFriendsPage();
	void onFriendsPageMoreEvents();
	void onEditEvent(String journalName, String journalType, int eventID);
	void onViewCommentThread(String journalName, String journalType, int eventID, long talkID);
	void onCommentReplyToPost(String journalName, String journalType, int eventID);
	void onCommentReplyToComment(String journalName, String journalType, int eventID, long parentTalkID);
}
