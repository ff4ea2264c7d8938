/*
 * Holds the used and remaining space that LoginXmlHandler reads from a login response; the total
 * is not kept.
 */
package com.rennevo.ljclient.scrapbook;

/**
 * Photo host space, in bytes.
 */
public class ScrapbookQuota {
	private long mUsedSpace;
	private long mRemainingSpace;
	
	public ScrapbookQuota(long usedSpace, long remainingSpace) {
		mUsedSpace = usedSpace;
		mRemainingSpace = remainingSpace;
	}
	
	public long getUsedSpace() {
		return mUsedSpace;
	}
	
	public long getRemainingSpace() {
		return mRemainingSpace;
	}
}
