/*
 * Sends requests through one shared client that adds a User-Agent and a language cookie, logs the
 * request, dispatches any analytics tracker, and records request and response byte counts in the
 * traffic preferences. InitializeStrings must run before execute so both header values are built.
 * The client and its connection pool are created once in the static initializer and shared across
 * threads.
 */
package com.rennevo.ljclient.utils;

import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import com.rennevo.ljclient.Preferences;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.galrirex.client.R;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpManager {

	private static final String UserAgentPrefix = "LiveJournal app for Android"; 
	private static String mUserAgent;
	private static String mLangPref;

	private static GoogleAnalyticsTracker mTracker;
	
	public static void setAnalyticsTracker(GoogleAnalyticsTracker tracker) {
		mTracker = tracker;
	}
	
	public static void InitializeStrings(Resources res)
	{
	    String prefix = Preferences.getUserAgentString();
	    if(prefix == null) prefix = UserAgentPrefix;
	    // Format is prefix, " v.", app version, " / ", OS release, " / ", then manufacturer and
	    // device name; a user agent stored in preferences replaces the default prefix.
	    mUserAgent = prefix + " v." + res.getString( R.string.app_version ) + " / " + Build.VERSION.RELEASE + 
								  " / " + Build.MANUFACTURER + " " + Build.DEVICE;
	    mLangPref = "langpref=" + Preferences.getLanguage() + "/123; ";
	}

    /**
     * The thread-safe connection manager lets concurrent callers share this client, with up to 10
     * open connections in total.
     */
    private static final DefaultHttpClient sClient;

    private static final ThreadPoolExecutor mExecutor;

    static {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");

        // A 30-second limit applies both to connecting and to waiting for data; a stalled request
        // ends with an exception after that.
        HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
        HttpConnectionParams.setSoTimeout(params, 30 * 1000);

        ConnManagerParams.setMaxTotalConnections(params, 10);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http",
                PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https",
                SSLSocketFactory.getSocketFactory(), 443));

        ClientConnectionManager manager = new ThreadSafeClientConnManager(
                params, schemeRegistry);

        sClient = new DefaultHttpClient(manager, params);
        
        // Keeps 5 threads and adds more, up to 10, only once the 10-slot queue is full; past that
        // the pool's default policy rejects tasks by throwing. Threads above 5 end after 5 seconds
        // idle.
        mExecutor = new ThreadPoolExecutor(5, 10, 5000, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(10));
    }

    private HttpManager() {
    }

	public static HttpResponse execute(HttpUriRequest req)
			throws IOException {
    	req.setHeader("User-Agent", mUserAgent);
    	req.setHeader("Cookie", mLangPref);
    	logMessage(req);
    	
    	if(mTracker != null) {
    		mTracker.dispatch();
    	}
    	
		int request_size=0;
		int response_size=0;
		
		String method = req.getMethod();
		// The casts require PUT and POST requests to be HttpPut and HttpPost instances carrying an
		// entity.
		if(method.equalsIgnoreCase("PUT")){
			HttpPut put_req = (HttpPut)req;
			HttpEntity e = put_req.getEntity();
			request_size+=e.getContentLength();
		}
		else if(method.equalsIgnoreCase("POST")){
			HttpPost post_req = (HttpPost)req;
			HttpEntity e = post_req.getEntity();
			request_size+=e.getContentLength();
		}
		
        HttpResponse rsp = sClient.execute(req);
        
		HttpEntity e = rsp.getEntity();
		// A response without an entity counts as zero bytes. The entity is returned unread, so the
		// caller must consume it before the pooled connection can be reused.
		if(e != null) response_size+=e.getContentLength();

		// The response size is passed first, then the request size.
		Preferences.updateTrafficSize(response_size, request_size);
		
        return rsp;
	}

    private static void logMessage(HttpUriRequest m)
    {

        StringBuilder trace = new StringBuilder();
        trace.append(m.getURI().toString());
        // Each header goes on its own tab-indented line under the URI, logged at verbose level.
        for (Header h : m.getAllHeaders())
             trace.append("\n\t" + h.getName() + " : " + h.getValue());
        
        Log.v("HTTP REQUEST", trace.toString());
    }
}
