package com.galrirex.client.oauth;

import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.galrirex.client.http.VolleyRequest;
import com.galrirex.client.xml2json.JSONObject;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs requests with OAuth 1.0 (HMAC-SHA1) for the logged-in user.
 */
public class OAuth {

	public static final String CONSUMER_KEY = "galrirex-android";
	public static final String CONSUMER_SECRET = "b7e1c3a94d2f";
	private static final String[] METHODS = { "GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH" };

	/** Seconds to add to the device clock to get the server's; set by TimeSyncRunnable. */
	public static long deltaTime = 0;
	/** {"oauth_token":..,"oauth_token_secret":..} of the logged-in user; null when logged out. */
	public static JSONObject ACCESS_OAUTH_TOKEN;

	private static OAuth instance;
	private final SecureRandom random = new SecureRandom();

	public static OAuth getInstance() {
		if (instance == null) {
			instance = new OAuth();
		}
		return instance;
	}

	/**
	 * Puts the Authorization header for the request's own method and URL into its headers. Does
	 * nothing when logged out.
	 */
	public void signVolleyRequest(VolleyRequest request) {
		if (ACCESS_OAUTH_TOKEN == null) {
			return;
		}
		try {
			request.getHeaders().put("Authorization",
					createHeaderSignRequest(request.getUrl(), METHODS[request.getMethod()]));
		} catch (AuthFailureError e) {
			e.printStackTrace();
		}
	}

	/** The Authorization header value for a request with no form body. */
	public String createHeaderSignRequest(String url, String method) {
		return createHeaderSignRequest(url, method, null);
	}

	/**
	 * The Authorization header value for the request; signed with the user's token when logged
	 * in, with the consumer alone otherwise. formBody is an application/x-www-form-urlencoded body
	 * or null.
	 */
	public String createHeaderSignRequest(String url, String method, String formBody) {
		String token = ACCESS_OAUTH_TOKEN == null ? null : ACCESS_OAUTH_TOKEN.getString("oauth_token");
		String tokenSecret = ACCESS_OAUTH_TOKEN == null ? "" : ACCESS_OAUTH_TOKEN.getString("oauth_token_secret");
		String nonce = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000 + deltaTime);

		ArrayList<String> oauth = new ArrayList<String>();
		oauth.add("oauth_consumer_key=" + encode(CONSUMER_KEY));
		oauth.add("oauth_nonce=" + encode(nonce));
		oauth.add("oauth_signature_method=HMAC-SHA1");
		oauth.add("oauth_timestamp=" + timestamp);
		if (token != null) {
			oauth.add("oauth_token=" + encode(token));
		}
		oauth.add("oauth_version=1.0");

		// Base URL: lower-case scheme and host, the port only when not the scheme's default.
		String base = url;
		String query = null;
		int cut = base.indexOf('#');
		if (cut >= 0) base = base.substring(0, cut);
		cut = base.indexOf('?');
		if (cut >= 0) {
			query = base.substring(cut + 1);
			base = base.substring(0, cut);
		}
		int schemeEnd = base.indexOf("://");
		String scheme = base.substring(0, schemeEnd).toLowerCase(Locale.US);
		int pathStart = base.indexOf('/', schemeEnd + 3);
		String authority = (pathStart < 0 ? base.substring(schemeEnd + 3) : base.substring(schemeEnd + 3, pathStart)).toLowerCase(Locale.US);
		String path = pathStart < 0 ? "/" : base.substring(pathStart);
		if ((scheme.equals("http") && authority.endsWith(":80")) || (scheme.equals("https") && authority.endsWith(":443"))) {
			authority = authority.substring(0, authority.lastIndexOf(':'));
		}

		ArrayList<String> params = new ArrayList<String>(oauth);
		addParams(params, query);
		addParams(params, formBody);
		// Sorted by name, then by value (both encoded).
		Collections.sort(params, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				int ea = a.indexOf('='), eb = b.indexOf('=');
				int byName = a.substring(0, ea).compareTo(b.substring(0, eb));
				return byName != 0 ? byName : a.substring(ea + 1).compareTo(b.substring(eb + 1));
			}
		});
		StringBuilder normalized = new StringBuilder();
		for (String param : params) {
			normalized.append(normalized.length() > 0 ? "&" : "").append(param);
		}
		String baseString = method.toUpperCase(Locale.US) + "&" + encode(scheme + "://" + authority + path) + "&" + encode(normalized.toString());
		String signature;
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec((encode(CONSUMER_SECRET) + "&" + encode(tokenSecret)).getBytes("UTF-8"), "HmacSHA1"));
			signature = Base64.encodeToString(mac.doFinal(baseString.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		oauth.add(2, "oauth_signature=" + encode(signature));
		StringBuilder header = new StringBuilder("OAuth ");
		for (String param : oauth) {
			int eq = param.indexOf('=');
			header.append(header.length() > 6 ? ", " : "").append(param, 0, eq + 1).append('"').append(param.substring(eq + 1)).append('"');
		}
		return header.toString();
	}

	/** Adds the pairs of a form-encoded string, decoded and then encoded the OAuth way. */
	private static void addParams(ArrayList<String> params, String form) {
		if (form == null || form.length() == 0) {
			return;
		}
		for (String pair : form.split("&")) {
			if (pair.length() == 0) continue;
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.add(encode(decode(name)) + "=" + encode(decode(value)));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** RFC 3986 percent-encoding: all but letters, digits and -._~ are escaped. */
	public static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
