/*
 * Gives the app one entry point for server calls: constants for endpoints, XML-RPC method names
 * and JSON-RPC request bodies. It forwards each requestToService call to an HttpApiWithAuth
 * created in its constructor. That one HttpApi holds the content type, so setContentType changes
 * it for every later connection-based call from this service. Failures pass through unchanged as
 * SiliconPrimeException or as I/O, JSON and parsing exceptions.
 */
package com.galrirex.client.http;

import android.graphics.Bitmap;

import java.io.IOException;

import org.json.JSONException;

public class SiliconPrimeHttpService {	
	/**
	 * XML-RPC method names, kept next to BASE_XML_RPC, the XML-RPC endpoint under BASE_URL_HTTPS.
	 */
	public static final String METHOD_GET_USERPICS = "LJ.XMLRPC.getuserpics";
	public static final String METHOD_GET_USERTAGS = "LJ.XMLRPC.getusertags";
	public static final String METHOD_GET_COMMENTS = "LJ.XMLRPC.getcomments";
	public static final String METHOD_ADD_COMMENTS = "LJ.XMLRPC.addcomment";
	public static final String METHOD_EDIT_COMMENTS = "LJ.XMLRPC.editcomment";
	public static final String METHOD_DELETE_COMMENTS = "LJ.XMLRPC.deletecomments";
	public static final String METHOD_GET_EVENTS = "LJ.XMLRPC.getevents";
	/**
	 * BASE_URL names an explicit port, while BASE_URL_HTTPS uses the scheme default; the
	 * no-authentication base is the same string as BASE_URL, and the two REST bases are equal.
	 */
	public static final String BASE_URL = "https://service.example:81";
	public static final String BASE_URL_HTTPS = "https://service.example";
	public static final String BASE_XML_RPC = BASE_URL_HTTPS + "/interface/xmlrpc";
	public static final String BASE_URL_NO_AUTHENTICATE = BASE_URL;
	public static final String BASE_URL_API_REST = BASE_URL_HTTPS	+ "/os/1.0/rest/";
	public static final String BASE_URL_API_REST_HTTPS = BASE_URL_HTTPS	+ "/os/1.0/rest/";
	
	/**
	 * Both end in "?", so a query such as one of the request= constants below is appended
	 * directly; since both derive from BASE_URL, they are identical.
	 */
	public static final String BASE_URL_SOCIAL_GET_NO_AUTHENTICATE = BASE_URL_NO_AUTHENTICATE + "/__api/?";
	public static final String BASE_URL_SOCIAL_GET = BASE_URL + "/__api/?";
	
	/**
	 * Starts with its own "?", so it is appended to a path that has no query yet.
	 */
	public static final String PARAM_FIELDS_REQUEST_FRIENDS = "?fields=id,displayName,preferredUsername,aboutMe,birthday,gender,thumbnailUrl,profileUrl,lj_journalType,addresses,name,urls,relationships";

	/**
	 * Form-style parameters whose value is a JSON-RPC 2.0 call with empty params and id 1;
	 * URL_SOCIAL_GET_GROUP instead sends a batch of three calls with ids 1, 2 and 3.
	 */
	public static final String	URL_SOCIAL_GET_CATEGORY	 = "request={\"jsonrpc\":\"2.0\",\"method\":\"browse.get_categories\",\"params\":{},\"id\":1}";
	public static final String	URL_SOCIAL_GET_COMMUNITY	 = "request={\"jsonrpc\":\"2.0\",\"method\":\"browse.get_communities\",\"params\":{},\"id\":1}";
	public static final String	URL_SOCIAL_GET_GROUP	 = "request=[{\"jsonrpc\":\"2.0\",\"method\":\"discovery.get_categories\",\"params\":{},\"id\":1},{\"jsonrpc\":\"2.0\",\"method\":\"homepage.get_categories\",\"params\":{},\"id\":2},{\"jsonrpc\":\"2.0\",\"method\":\"browse.get_categories\",\"params\":{},\"id\":3}]";
	public static final String	URL_SOCIAL_GET_EDITORIAL_GROUP	 = "request={\"jsonrpc\":\"2.0\",\"method\":\"discovery.get_categories\",\"params\":{},\"id\":1}";
	
	
	
	public static final String METHOD_GET_FRIEND_PAGE = "LJ.XMLRPC.getfriendspage";
	public static final String METHOD_ADD_EVENT = "LJ.XMLRPC.postevent";
	public static final String METHOD_EDIT_EVENT = "LJ.XMLRPC.editevent";

	/**
	 * The single HttpApi that every call goes through; it is assigned only in the constructors.
	 */
	private HttpApi 	mHttpApi;

	public SiliconPrimeHttpService() {
		mHttpApi = new HttpApiWithAuth();
	}

	public SiliconPrimeHttpService(String contentType) {
		mHttpApi = new HttpApiWithAuth(contentType);
	}

	public void setContentType(String contentType) {
		mHttpApi.setContentType(contentType);
	}

	public String requestToServicePost(String url_request, String data,
			String headerOauth) throws SiliconPrimeException,
			IOException, JSONException {

		return mHttpApi.doHttpPost(url_request , data, headerOauth);

	}

	public String requestToServiceGet(String url_request,String headerOauth) throws SiliconPrimeException,
		IOException, JSONException {
		return mHttpApi.doHttpGet(url_request,headerOauth);
	}

	public String requestToServiceDelete(String url_request, String headerOauth)
			throws SiliconPrimeException, IOException, JSONException {
		return mHttpApi.doHttpDelete(url_request, headerOauth);
	}

	public String requestToServicePostPhoto(String url_request, String data,
			Bitmap bitmap, String headerOauth) throws SiliconPrimeException,
			IOException, JSONException {
		return mHttpApi.doHttpPostPhoto(url_request, data, bitmap, headerOauth);
	}

	public Response requestToServicePostXML(String url_request, String data)
			throws SiliconPrimeException, IOException, Exception {
		return mHttpApi.doHttpPostXML(url_request, data);
	}

}
