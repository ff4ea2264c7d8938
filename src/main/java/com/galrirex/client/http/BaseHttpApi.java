/*
 * Sends HTTP requests for the HttpApi contract and turns each reply into a string, a parsed
 * XML-RPC Response, or a SiliconPrimeException. The GET, POST, DELETE and XML-RPC methods all open
 * their connection through createHttpURLConnection, which applies the shared contentType field and
 * the common headers. Each caller then adds Authorization, writes any body, and reads the status
 * code to decide between returning the body and throwing. The photo upload instead builds a
 * multipart request on an Apache HttpClient. Because contentType is one mutable field, changing it
 * affects every later connection-based request on the same instance.
 */
package com.galrirex.client.http;

import android.graphics.Bitmap;

import com.galrirex.client.LJApplication;
import com.galrirex.client.utils.XMLRPCSerializer;
import com.newrelic.agent.android.instrumentation.HttpInstrumentation;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class BaseHttpApi implements HttpApi {
	/**
	 * Seconds, multiplied by 1000 for the connect timeout, so 30 gives 30000 ms.
	 */
	protected static final int TIMEOUT = 30; 
	public String contentType = "text/xml;charset=UTF-8";

	public BaseHttpApi() {

	}
	
	public BaseHttpApi(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * Returns a configured connection that is not yet connected, so callers can still add headers;
	 * they must do so before getOutputStream or getResponseCode opens it.
	 */
	public HttpURLConnection createHttpURLConnection(URL url, String method)
			throws IOException {
		HttpURLConnection conn = (HttpURLConnection) HttpInstrumentation.openConnection(url.openConnection());
		conn.setDoInput(true);
		conn.setUseCaches(false);
		conn.setConnectTimeout(TIMEOUT * 1000);
		conn.setRequestMethod(method);
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setRequestProperty("Accept", "application/json,text/html,text/plain");
		conn.setRequestProperty("Content-Type", this.contentType);
		conn.setRequestProperty(
				"User-Agent",
				"Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.57 Safari/537.36");
		conn.setRequestProperty("Content-Type", this.contentType);
		
		// The version header goes out only once the static value is set; while it is null,
		// requests are sent without it.
		if(LJApplication.HEADER_VERSION_APP != null) {
			conn.setRequestProperty("X-LJApp-Version", LJApplication.HEADER_VERSION_APP);
		}
		
		return conn;
	}

	public String getContentType() {
		return this.contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * Returns the body for 200, 201 and 204. A 400, 401 or 404 throws with the server's reason
	 * phrase and that code, and a 500 throws a fixed message. Any other status throws a message
	 * holding the status, so a 503 gives getResponeCode() 503.
	 */
	public String excuteHttpPost(String sUrl, String content, String header)
			throws SiliconPrimeException, IOException, JSONException {
		URL url = new URL(sUrl);

		StringBuilder response = new StringBuilder();
		HttpURLConnection conn = createHttpURLConnection(url, "POST");

		// A null or empty header leaves Authorization unset.
		if (header != null && !header.equals("")) {
			conn.setRequestProperty("Authorization", header);
		}

		DataOutputStream dos = null;
		BufferedReader in = null;
		try {
			// Has to come before getOutputStream for the connection to accept a request body.
			conn.setDoOutput(true);

			dos = new DataOutputStream(conn.getOutputStream());
			byte[] request_body = content.getBytes();

			for (int i = 0; i < request_body.length; i++) {
				dos.writeByte(request_body[i]);
			}
			// Reading the status completes the request, so every body byte must be written before
			// this call.
			int statusCode = conn.getResponseCode();
			switch (statusCode) {
			case HttpStatus.SC_OK:
			case HttpStatus.SC_CREATED:
			case HttpStatus.SC_NO_CONTENT:
				in = new BufferedReader(new InputStreamReader(conn
						.getInputStream(), "UTF-8"));
				String inputLine;
				// readLine drops line breaks, so lines are joined with nothing between them: a
				// body "a\nb" comes back as "ab", and an empty body as "".
				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				in.close();
				return response.toString();
			case HttpStatus.SC_BAD_REQUEST:
				throw new SiliconPrimeException(conn.getResponseMessage(), 400);
			case HttpStatus.SC_UNAUTHORIZED:
				throw new SiliconPrimeException(
						conn.getResponseMessage(), 401);
			case HttpStatus.SC_NOT_FOUND:
			    throw new SiliconPrimeException(
						conn.getResponseMessage(), 404);
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				throw new SiliconPrimeException(
						"Server is down. Try again later.", 500);
			default:
				throw new SiliconPrimeException(
						"Error connecting to LiveJournal: " + statusCode
								+ ". Try again later.", statusCode);
			}
		} finally {
			// Runs on the return path and on every throw, so the connection is disconnected
			// whatever the status.
			if (dos != null) {
				dos.close();
			}
			if (in != null) {
				in.close();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Same status handling as excuteHttpPost, but 201 is not a success here, so a 201 reply falls
	 * to the default case and throws with code 201; no body is written.
	 */
	public String excuteHttpGet(String sUrl, String header)
			throws SiliconPrimeException, IOException, JSONException {
		URL url = new URL(sUrl);

		StringBuilder response = new StringBuilder();
		HttpURLConnection conn = createHttpURLConnection(url, "GET");

		if (header != null && !header.equals("")) {
			conn.setRequestProperty("Authorization", header);
		}

		DataOutputStream dos = null;
		BufferedReader in = null;
		try {
			int statusCode = conn.getResponseCode();
			switch (statusCode) {
			case HttpStatus.SC_OK:
			case HttpStatus.SC_NO_CONTENT:
				in = new BufferedReader(new InputStreamReader(conn
						.getInputStream(), "UTF-8"));
				String inputLine;
				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				in.close();
				return response.toString();
			case HttpStatus.SC_BAD_REQUEST:
				throw new SiliconPrimeException(conn.getResponseMessage(), 400);
			case HttpStatus.SC_UNAUTHORIZED:
				throw new SiliconPrimeException(
						conn.getResponseMessage(), 401);
			case HttpStatus.SC_NOT_FOUND:
			    throw new SiliconPrimeException(
						conn.getResponseMessage(), 404);
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				throw new SiliconPrimeException(
						"Server is down. Try again later.", 500);
			default:
				throw new SiliconPrimeException(
						"Error connecting to LiveJournal: " + statusCode
								+ ". Try again later.", statusCode);
			}
		} finally {
			if (dos != null) {
				dos.close();
			}
			if (in != null) {
				in.close();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Matches excuteHttpGet except for the DELETE method; again only 200 and 204 return a body.
	 */
	public String excuteHttpDelete(String sUrl, String header)
			throws SiliconPrimeException, IOException, JSONException {
		URL url = new URL(sUrl);

		StringBuilder response = new StringBuilder();
		HttpURLConnection conn = createHttpURLConnection(url, "DELETE");

		if (header != null && !header.equals("")) {
			conn.setRequestProperty("Authorization", header);
		}

		DataOutputStream dos = null;
		BufferedReader in = null;
		try {
			int statusCode = conn.getResponseCode();
			switch (statusCode) {
			case HttpStatus.SC_OK:
			case HttpStatus.SC_NO_CONTENT:
				in = new BufferedReader(new InputStreamReader(conn
						.getInputStream(), "UTF-8"));
				String inputLine;
				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				in.close();
				return response.toString();
			case HttpStatus.SC_BAD_REQUEST:
				throw new SiliconPrimeException(conn.getResponseMessage(), 400);
			case HttpStatus.SC_UNAUTHORIZED:
				throw new SiliconPrimeException(
						conn.getResponseMessage(), 401);
			case HttpStatus.SC_NOT_FOUND:
			    throw new SiliconPrimeException(
						conn.getResponseMessage(), 404);
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				throw new SiliconPrimeException(
						"Server is down. Try again later.", 500);
			default:
				throw new SiliconPrimeException(
						"Error connecting to LiveJournal: " + statusCode
								+ ". Try again later.", statusCode);
			}
		} finally {
			if (dos != null) {
				dos.close();
			}
			if (in != null) {
				in.close();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Sends the text and the image as one multipart POST on a new DefaultHttpClient and returns
	 * the first line of the reply; the reply's status code is not examined.
	 */
	public String executeHttpPostPhoto(String sUrl, String data,
			Bitmap bitmap, String header) throws SiliconPrimeException,
			IOException, JSONException {
		String mResponse = null;
		String strException = null;

		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();
		HttpPost httpPost = new HttpPost(sUrl);

		// Added by hand because this path does not use createHttpURLConnection.
		if (header != null && !header.equals("")) {
			httpPost.addHeader("Authorization", header);
		}
		
		if(LJApplication.HEADER_VERSION_APP != null) {
			httpPost.addHeader("X-LJApp-Version", LJApplication.HEADER_VERSION_APP);
		}
		
		MultipartEntity entity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		entity.addPart("body", new StringBody(data, Charset
				.forName(HTTP.UTF_8)));

		ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
		// The bitmap is re-encoded as JPEG at quality 80 whatever its source, and sent as part
		// "photo" named file.jpg.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArray);
		byte[] bytes = byteArray.toByteArray();
		entity.addPart("photo", new ByteArrayBody(bytes, "image/jpg",
				"file.jpg"));

		httpPost.setEntity(entity);
		try {
			// httpClient is a DefaultHttpClient, so the instanceof test is true and the request
			// always goes through HttpInstrumentation.execute.
			HttpResponse response = !(httpClient instanceof HttpClient) ? httpClient.execute(httpPost, localContext) : HttpInstrumentation.execute(httpClient, httpPost, localContext);
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent(),
							HTTP.UTF_8));
			try {
				mResponse = reader.readLine();
			} finally {
				reader.close();
			}
		} catch (ClientProtocolException e) {
			// The message is kept rather than rethrown so that the finally block shuts the client
			// down first; it is then thrown with getResponeCode() at the default 200.
			strException = e.getMessage();
		} catch (IOException e) {
			strException = e.getMessage();
		} finally {
			// Releases the connections of the client created for this one call, on success and on
			// failure.
			httpClient.getConnectionManager().shutdown();
		}
		if (strException != null) {
			throw new SiliconPrimeException(strException);
		}

		return mResponse;
	}

	/**
	 * Parses the XML-RPC reply into a Response. A params reply yields success with the
	 * deserialized value, and a fault yields error, for example "XMLRPC Fault: Invalid password
	 * [code 101]". Any other element yields an error naming it. HTTP errors throw without a
	 * status, so getResponeCode() returns 200.
	 */
	public Response excuteHttpPostXML(String sUrl, String content)
			throws SiliconPrimeException, IOException, Exception {
		URL url = new URL(sUrl);

		HttpURLConnection conn = createHttpURLConnection(url, "POST");

		DataOutputStream dos = null;
		BufferedReader in = null;
		try {
			conn.setDoOutput(true);

			dos = new DataOutputStream(conn.getOutputStream());
			byte[] request_body = content.getBytes();

			for (int i = 0; i < request_body.length; i++) {
				dos.writeByte(request_body[i]);
			}
			int statusCode = conn.getResponseCode();
			switch (statusCode) {
			case HttpStatus.SC_OK:
			case HttpStatus.SC_CREATED:
			case HttpStatus.SC_NO_CONTENT:

				XmlPullParser pullParser = XmlPullParserFactory.newInstance()
						.newPullParser();

				// empty <value /> elements are expanded before parsing
				SearchAndReplaceInputStream is = new SearchAndReplaceInputStream(
						conn.getInputStream(), "<value />", "<value> </value>");
				pullParser.setInput(is, "UTF-8");
				pullParser.nextTag(); // <methodResponse>
				// Throws from the parser if the root element is not methodResponse, before
				// anything is deserialized.
				pullParser.require(XmlPullParser.START_TAG, null,
						"methodResponse");
				pullParser.nextTag(); // <params> or <fault>

				String tag = pullParser.getName();
				if (tag.equals("params")) {

					// Steps from params to param and then to value, so that
					// XMLRPCSerializer.deserialize starts with the parser on the value element.
					pullParser.nextTag();
					pullParser.require(XmlPullParser.START_TAG, null, "param");

					pullParser.nextTag(); // <value>

					Object obj = XMLRPCSerializer.deserialize(pullParser);
					return Response.success(obj);
				} else if (tag.equals("fault")) {
					pullParser.nextTag(); // <value>

					// The fault value is read as a struct; faultCode must be present as an Integer
					// for the cast and the unboxing to succeed.
					@SuppressWarnings("unchecked")
					Map<String, Object> map = (Map<String, Object>) XMLRPCSerializer
							.deserialize(pullParser);
					String faultString = (String) map.get("faultString");
					int faultCode = (Integer) map.get("faultCode");

					return Response.error(
							"XMLRPC Fault: " + faultString + " [code "
									+ faultCode + "]");
				} else {
					return Response
							.error("Bad tag <"
									+ tag
									+ "> in XMLRPC response - neither <params> nor <fault>");
				}
			case HttpStatus.SC_BAD_REQUEST:
				throw new SiliconPrimeException(conn.getResponseMessage());
			case HttpStatus.SC_UNAUTHORIZED:
				throw new SiliconPrimeException(conn.getResponseMessage());
			case HttpStatus.SC_NOT_FOUND:
			    throw new SiliconPrimeException(conn.getResponseMessage());
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				throw new SiliconPrimeException(
						"Server is down. Try again later.");
			default:
				throw new SiliconPrimeException(
						"Error connecting to LiveJournal: " + statusCode
								+ ". Try again later.");
			}
		} finally {
			if (dos != null) {
				dos.close();
			}
			if (in != null) {
				in.close();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

}
