/*
 * Holds the reply to a userpics request: picture keywords, picture URLs and a default picture URL,
 * each tagged with its LJParam name. The names and URLs come as two separate arrays, and nothing
 * here checks that their lengths match.
 */
package com.rennevo.ljclient.xmlrpc.messages;

import com.rennevo.ljclient.xmlrpc.annotations.LJParam;

public class LJGetUserpicsRsp {

	@LJParam(paramName="pickws")
	private String[] mUserPicNames;

	@LJParam(paramName="pickwurls")
	private String[] mUserPics;

	@LJParam(paramName="defaultpicurl")
	private String mDefaultpicUrl;

	public String[] getUserPicNames() {
		return mUserPicNames;
	}

	public String[] getUserPics() {
		return mUserPics;
	}

	public String getDefaultpicUrl() {
		return mDefaultpicUrl;
	}
}
