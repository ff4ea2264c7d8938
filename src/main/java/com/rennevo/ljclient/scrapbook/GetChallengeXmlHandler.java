package com.rennevo.ljclient.scrapbook;

/**
 * Reads <GetChallengeResponse><Challenge>...</Challenge></GetChallengeResponse>.
 */
public class GetChallengeXmlHandler extends ScrapbookXmlHandler {
	private String mChallenge;
	
	@Override
	protected void onElement(String name, String text) {
		if ("Challenge".equals(name)) {
			mChallenge = text;
		}
	}
	
	/**
	 * Null when the response held an error.
	 */
	public String getChallengeString() {
		return mChallenge;
	}
}
