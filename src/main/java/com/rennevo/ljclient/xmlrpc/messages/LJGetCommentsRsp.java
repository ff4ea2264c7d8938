/*
 * Holds one page of a comment listing as returned by the server, with paging counters and the
 * comment array. Each field is tagged with the LJParam name it corresponds to. The class has no
 * setters, so the package-private fields stay 0 or null unless code in this package, or code that
 * works by those names, fills them.
 */
package com.rennevo.ljclient.xmlrpc.messages;

import com.rennevo.ljclient.objects.LJPostComment;
import com.rennevo.ljclient.xmlrpc.annotations.LJParam;

public class LJGetCommentsRsp {

	public int getPage() {
		return mPage;
	}
	@LJParam(paramName="page")
	int mPage;
	
	public int getPages() {
		return mPages;
	}
	@LJParam(paramName="pages")
	int mPages;
	
	public int getPage_size() {
		return mPage_size;
	}
	@LJParam(paramName="page_size")
	int mPage_size;

	public int getTopitems() {
		return mTopitems;
	}
	@LJParam(paramName="topitems")
	int mTopitems;

	public int getTopitem_first() {
		return mTopitem_first;
	}
	@LJParam(paramName="topitem_first")
	int mTopitem_first;

	public int getTopitem_last() {
		return mTopitem_last;
	}
	@LJParam(paramName="topitem_last")
	int mTopitem_last;

	public int getSkip() {
		return mSkip;
	}
	@LJParam(paramName="skip")
	int mSkip;

	/**
	 * The items, itemshow and skip counts are kept apart from the top-level counts above, and
	 * nothing here checks one against another.
	 */
	public int getItems() {
		return mItems;
	}
	@LJParam(paramName="items")
	int mItems;

	public int getItemshow() {
		return mItemshow;
	}
	@LJParam(paramName="itemshow")
	int mItemshow;
	
	/**
	 * Returns the stored array itself rather than a copy, so a caller that edits it changes what
	 * later callers see; null if the field was never filled.
	 */
	public LJPostComment[] getComments() {
		return mComments;
	}
	@LJParam(paramName="comments")
	LJPostComment[] mComments;
}
