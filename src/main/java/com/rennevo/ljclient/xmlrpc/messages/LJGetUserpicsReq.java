/*
 * Builds a getuserpics request naming only a journal. Unlike the other requests here, it does not
 * extend LJRequest and has no credential fields or ver value.
 */
package com.rennevo.ljclient.xmlrpc.messages;

import com.rennevo.ljclient.xmlrpc.annotations.LJMethod;
import com.rennevo.ljclient.xmlrpc.annotations.LJParam;
import com.rennevo.ljclient.xmlrpc.annotations.LJSerializable;

@LJSerializable
@LJMethod(methodName="LJ.XMLRPC.getuserpics")
public class LJGetUserpicsReq {

	@LJParam(paramName="journal")
	private String mJournal;

	/**
	 * The journal stays null unless this is called, and there is no getter.
	 */
	public void setJournal(String mJournal) {
		this.mJournal = mJournal;
	}

}
