/*
 * Holds one request's HTTP method, URL and JSON data, and pairs parallel method and URL arrays
 * into such holders.
 */
package com.galrirex.client.http;

import com.galrirex.client.xml2json.JSONObject;

public class VolleyParam {
	public int method;
	public String url;
	public JSONObject data;

	/**
	 * Returns null when the lengths differ, and leaves data null in every built entry.
	 */
	public static VolleyParam[] getVolleyParams(int[] para_method, String[] para_url) {
		VolleyParam[] array = null;
		if (para_method.length != para_url.length) {
			return null;
		}
		array = new VolleyParam[para_method.length];
		for (int i = 0; i < array.length; i++) {
			array[i] = new VolleyParam();
			array[i].method = para_method[i];
			array[i].url = para_url[i];
		}
		return array;
	}
}
