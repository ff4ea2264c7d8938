/*
 * Declares the request operations the service layer calls; in the shown implementation a non-empty
 * headerOauth becomes the Authorization header, and doHttpPostXML takes none.
 */
package com.galrirex.client.http;

import android.graphics.Bitmap;

import java.io.IOException;

import org.json.JSONException;

public interface HttpApi {
	
	/**
	 * Changes the Content-Type used by later requests.
	 */
	void setContentType(String contentType);

	String doHttpPost(String url_request, String data, String headerOauth) throws SiliconPrimeException, IOException, JSONException;

	String doHttpGet(String url_request, String headerOauth) throws SiliconPrimeException, IOException, JSONException;

	String doHttpDelete(String url_request, String headerOauth) throws SiliconPrimeException, IOException, JSONException;

	String doHttpPostPhoto(String url_request, String data, Bitmap bitmap, String headerOauth) throws SiliconPrimeException, IOException, JSONException;

	Response doHttpPostXML(String url_request, String data) throws SiliconPrimeException, IOException, Exception;
	
}
