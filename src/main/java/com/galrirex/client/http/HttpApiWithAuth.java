/*
 * Implements HttpApi by passing each doHttp call unchanged to the matching BaseHttpApi method, so
 * all request, header and status handling lives there.
 */
package com.galrirex.client.http;

import android.graphics.Bitmap;

import java.io.IOException;

import org.json.JSONException;

public class HttpApiWithAuth extends BaseHttpApi {
	
	/**
	 * Keeps the default content type, text/xml in UTF-8.
	 */
	public HttpApiWithAuth() {
		super();
	}

	/**
	 * The given type replaces the default for every connection-based request made through this
	 * instance.
	 */
	public HttpApiWithAuth(String contentType) {
		super(contentType);
	}

	@Override
	public String doHttpPost(String url_request, String data,
			String headerOauth) throws SiliconPrimeException, IOException,
			JSONException {
		return excuteHttpPost(url_request, data, headerOauth);
	}

	@Override
	public String doHttpGet(String url_request, String headerOauth)
			throws SiliconPrimeException, IOException, JSONException {
		return excuteHttpGet(url_request, headerOauth);
	}

	@Override
	public String doHttpPostPhoto(String url_request, String data,
			Bitmap bitmap, String headerOauth) throws SiliconPrimeException,
			IOException, JSONException {
		// The multipart upload sets its own entity type and does not use the content type field.
		return executeHttpPostPhoto(url_request, data, bitmap, headerOauth);
	}

	@Override
	public String doHttpDelete(String url_request, String headerOauth)
			throws SiliconPrimeException, IOException, JSONException {
		return excuteHttpDelete(url_request, headerOauth);
	}

	@Override
	public Response doHttpPostXML(String url_request, String data)
			throws SiliconPrimeException, IOException, Exception {
		return excuteHttpPostXML(url_request, data);
	}

}
