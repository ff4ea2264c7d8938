/*
 * Configures a WebView, acts as its WebViewClient and loads HTML into it against the template
 * asset folder as base. Later changes reach the page through javascript: calls to
 * insertCommentsHtmlJSON, callJsFunction and deleteComment, which the loaded page must define.
 * Image urls found in loaded or added HTML are gathered in mImages, and getImgsUrls and
 * getFileNameIndex use that list.
 */
package com.galrirex.client.view;

import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galrirex.client.utils.Utils;
import com.galrirex.client.xml2json.JSONObject;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewWrapper extends WebViewClient {

	private class ImageData {
		String url;
		String fileName;
		boolean isLoad  = false;
	}
	
	private ArrayList<ImageData> mImages = new ArrayList<ImageData>();
	private WebView mWebView; 
	private int mImagesToLoad = -1;
	
	/**
	 * With LOAD_CACHE_ELSE_NETWORK, cached resources are used even when they are stale. The app
	 * cache directory is the context's cache dir, and a null there is caught so construction still
	 * finishes.
	 */
	public WebViewWrapper(WebView webView) {
		//Settings.
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setPluginState(WebSettings.PluginState.ON);

		settings.setLoadWithOverviewMode(true);
		settings.setSupportZoom(false);
		settings.setDefaultTextEncodingName("utf-8");
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

		settings.setUseWideViewPort(true);
		settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		settings.setAppCacheMaxSize( 100 * 1024 * 1024 ); // 100MB

		try {
			settings.setAppCachePath(webView.getContext().getCacheDir().getAbsolutePath());
		} catch(NullPointerException e) {
			e.printStackTrace();
		}

		settings.setAllowFileAccess( true );
		settings.setAllowFileAccessFromFileURLs(false);
		settings.setAllowUniversalAccessFromFileURLs(false);
		settings.setAppCacheEnabled( true );		
		webView.setWebViewClient(this);

		mWebView = webView;
	}

	/**
	 * Stores the expected image count, then loads the page the same way as the one-argument
	 * overload.
	 */
	public void loadHtml(String html, int imagesToLoad) {
		mImagesToLoad = imagesToLoad;
		loadHtml(html);
	}
	
	/**
	 * mImages is cleared first, so indices refer to this page and then to any later addHtml
	 * content. prepareHtml is called for the urls it collects, and the WebView receives the html
	 * as given.
	 */
	public void loadHtml(String html) {
		mImages.clear();
		prepareHtml(html);
		mWebView.loadDataWithBaseURL("file:///android_asset/01-Templates/", html, "text/html", "utf-8", null);
	}

	/**
	 * Wrapping the html in a JSONObject escapes quotes and newlines, so the argument is a valid
	 * JavaScript object literal such as {"html":"<p>\"a\"</p>"}. Images are appended to mImages
	 * without clearing it.
	 */
	public void addHtml(String html) {

		prepareHtml(html);

		try {
			JSONObject job = new JSONObject();
			job.put("html", html);
			mWebView.loadUrl("javascript:insertCommentsHtmlJSON(" + job.toString() + ")");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadDataWithBaseUrl(String url) {
		mWebView.loadUrl(url);
	}

	public void loadData(JSONObject object) {
		Utils.log("COMMENTS_ARRAY", object.toString());
		mWebView.loadUrl("javascript:callJsFunction(" + object.toString() + ")");
	}

	public void removeHtml(String html) {
		// The argument is placed into the script as it is, so it must already be a valid
		// JavaScript expression.
		mWebView.loadUrl("javascript:deleteComment(" + html + ")");
	}

	public ArrayList<String> getImgsUrls() {
		ArrayList<String> result = new ArrayList<String>(mImages.size());
		for (ImageData imageData : mImages) {
			result.add(imageData.url);
		}

		return result;
	}
	
	/**
	 * Takes the text after the first "imageTapped/" and returns the index of the first collected
	 * url equal to it, or -1. Without that marker, indexOf returns -1, so start is 11 and only the
	 * first 11 characters are dropped.
	 */
	public int getFileNameIndex(String fileNameUrl) {
		int startIndex = fileNameUrl.indexOf("imageTapped/") + "imageTapped/".length();
		String url = fileNameUrl.substring(startIndex);
		
		for(int i = 0; i < mImages.size(); i++) {
			ImageData imageData = mImages.get(i);
			if(Utils.isStringsEquals(imageData.url, url)) {
				return i;
			}
		}
		return -1;
	}
	
	// Collects image urls and renames their src attributes to data-src
	private String prepareHtml(String content) {
		// Group 1 is the src value in single or double quotes. Only the exact text "src=" is
		// renamed, so a tag written with spaces around '=' is collected but keeps its src
		// attribute. quoteReplacement keeps '$' and '\' in the tag literal.
		Pattern pattern = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
		Matcher matcher = pattern.matcher(content);
		StringBuffer stringBuffer = new StringBuffer();
		while(matcher.find()) {
			ImageData imageData = new ImageData();
			imageData.url = matcher.group(1);
			mImages.add(imageData);
			matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement(matcher.group().replaceAll("src=", "data-src=")));
		}
		matcher.appendTail(stringBuffer);
		return stringBuffer.toString();
	}
	
	private void changeImgsToLocal(WebView webView) {
	}
	
	public void loadAllImages() {
	}
	
	public WebView getWebView() {
		return mWebView;
	}
	
	/**
	 * Deletes whole img tags that have a quoted src attribute. img tags without one are kept.
	 */
	public static String removeImgs(String content) {
		Pattern pattern = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
		Matcher matcher = pattern.matcher(content);
		StringBuffer stringBuffer = new StringBuffer();
		while(matcher.find()) {
			matcher.appendReplacement(stringBuffer, "");
		}
		matcher.appendTail(stringBuffer);
		return stringBuffer.toString();	
	}
}
