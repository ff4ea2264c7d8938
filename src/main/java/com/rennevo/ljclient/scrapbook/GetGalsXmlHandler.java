/*
 * Collects one album per Name element, in document order, for a scrapbook gallery list.
 */
package com.rennevo.ljclient.scrapbook;

import java.util.ArrayList;

/**
 * Reads <GetGalsResponse><Gal id="N"><Name>...</Name></Gal>...</GetGalsResponse>.
 */
public class GetGalsXmlHandler extends ScrapbookXmlHandler {
	private ArrayList<ScrapbookAlbum> mAlbums = new ArrayList<ScrapbookAlbum>();
	
	@Override
	protected void onElement(String name, String text) {
		if ("Name".equals(name)) {
			mAlbums.add(new ScrapbookAlbum(text));
		}
	}
	
	/**
	 * Null when the response held an error.
	 */
	public ArrayList<ScrapbookAlbum> getAlbums() {
		// Albums read before an error are dropped, not returned.
		return mError == null ? mAlbums : null;
	}
}
