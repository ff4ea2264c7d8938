/*
 * Carries a string body and returns the reply as a UTF-8 string. The header map is created with
 * the request and returned live, so values a caller puts into it before sending are the headers
 * actually sent. A successful reply is decoded, cached by its headers, and handed to the listener.
 */
package com.galrirex.client.http;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * A Volley request with a text body and a UTF-8 text response. Callers put their headers straight
 * into the map that getHeaders returns; its "Content-Type" is also the body's type (UTF-8 text/xml
 * when unset).
 */
public class VolleyRequest extends Request<String> {

	private final Response.Listener<String> mListener;
	/**
	 * The same mutable map is returned every time, and there is no setter.
	 */
	private final Map<String, String> mHeaders = new HashMap<String, String>();
	private String mPostData;

	public VolleyRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		mListener = listener;
	}

	public void setPostData(String postData) {
		mPostData = postData;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return mHeaders;
	}

	@Override
	public String getBodyContentType() {
		// Without a "Content-Type" entry, the body goes as text/xml in UTF-8.
		return mHeaders.containsKey("Content-Type") ? mHeaders.get("Content-Type") : "text/xml;charset=UTF-8";
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		try {
			// With no post data, the request sends no body.
			return mPostData == null ? null : mPostData.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String text;
		try {
			// The reply is decoded as UTF-8 whatever charset its headers name.
			text = new String(response.data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			text = new String(response.data);
		}
		// Cache entries follow the reply's own cache headers.
		return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(String response) {
		mListener.onResponse(response);
	}
}
