/*
 * Holds the reply to a user-tags request as one read-only array of tags.
 */
package com.rennevo.ljclient.xmlrpc.messages;

import com.rennevo.ljclient.objects.LJTag;
import com.rennevo.ljclient.xmlrpc.annotations.LJParam;

public class LJGetUserTagsRsp {

	public LJTag[] getTags() {
		return mTags;
	}
	@LJParam(paramName="tags")
	private LJTag[] mTags;

}
