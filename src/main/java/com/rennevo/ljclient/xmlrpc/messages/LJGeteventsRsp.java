/*
 * Holds the reply to a getevents request as one read-only array of journal entries, null if it was
 * never filled.
 */
package com.rennevo.ljclient.xmlrpc.messages;

import com.rennevo.ljclient.objects.LJJournalEntry;
import com.rennevo.ljclient.xmlrpc.annotations.LJParam;

public class LJGeteventsRsp {

	public LJJournalEntry[] getEvents() {
		return mEvents;
	}

	@LJParam(paramName="events")
	private LJJournalEntry[] mEvents;


}
