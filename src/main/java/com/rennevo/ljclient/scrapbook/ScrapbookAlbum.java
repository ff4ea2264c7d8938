/*
 * Holds the name of one album, as GetGalsXmlHandler reads it.
 */
package com.rennevo.ljclient.scrapbook;

public class ScrapbookAlbum {
	private String mName;
	
	public ScrapbookAlbum(String name) {
		mName = name;
	}
	
	public String getName() {
		return mName;
	}
}
