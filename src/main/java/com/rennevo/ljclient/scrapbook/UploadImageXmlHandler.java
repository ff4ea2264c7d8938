package com.rennevo.ljclient.scrapbook;

/**
 * Reads <UploadPicResponse><URL>...</URL></UploadPicResponse>.
 */
public class UploadImageXmlHandler extends ScrapbookXmlHandler {
	private String mUrl;
	
	@Override
	protected void onElement(String name, String text) {
		if ("URL".equals(name)) {
			mUrl = text;
		}
	}
	
	/**
	 * Null when the upload failed; getErrorString then gives the host's message.
	 */
	public String getUrlString() {
		return mUrl;
	}
	
	public String getErrorString() {
		return mError;
	}
}
