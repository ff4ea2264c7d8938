package com.rennevo.ljclient.scrapbook;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the photo host response handlers. Responses are <FBResponse> documents; a failed
 * request holds <Error code="N">message</Error> instead of its response element. Subclasses get
 * the trimmed text of every other element as it ends.
 */
abstract class ScrapbookXmlHandler extends DefaultHandler {
	private StringBuilder mText = new StringBuilder();
	protected String mError;
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		mText.setLength(0);
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		mText.append(ch, start, length);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) {
		String text = mText.toString().trim();
		mText.setLength(0);
		if ("Error".equals(qName)) {
			mError = text;
		} else {
			onElement(qName, text);
		}
	}
	
	protected abstract void onElement(String name, String text);
}
