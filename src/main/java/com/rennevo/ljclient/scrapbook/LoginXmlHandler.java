package com.rennevo.ljclient.scrapbook;

/**
 * Reads <LoginResponse><Quota><Total/><Used/><Remaining/></Quota></LoginResponse>, in bytes.
 */
public class LoginXmlHandler extends ScrapbookXmlHandler {
	private long mUsed;
	private long mRemaining;
	private ScrapbookQuota mQuota;
	
	@Override
	protected void onElement(String name, String text) {
		if ("Used".equals(name)) {
			mUsed = Long.parseLong(text);
		} else if ("Remaining".equals(name)) {
			mRemaining = Long.parseLong(text);
		} else if ("Quota".equals(name)) {
			mQuota = new ScrapbookQuota(mUsed, mRemaining);
		}
	}
	
	/**
	 * Null when the response held no quota (an error).
	 */
	public ScrapbookQuota getQuota() {
		return mQuota;
	}
}
