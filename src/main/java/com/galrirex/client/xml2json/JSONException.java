package com.galrirex.client.xml2json;

/**
 * Unchecked, so callers may catch it or let it pass.
 */
public class JSONException extends RuntimeException {

	public JSONException(String message) {
		super(message);
	}
}
