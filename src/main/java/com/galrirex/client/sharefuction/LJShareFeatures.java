/*
 * Each share method builds a target and hands it to the system. The five social methods put the
 * URL-encoded address, and for four of them the title, into a share page's query string and open
 * it through view. The text and mail methods fill intent extras instead, and let the user pick an
 * app from a chooser.
 */
package com.galrirex.client.sharefuction;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Shares an entry's title and address: the web share pages of the social sites (in the browser or
 * their app), and text or mail through the apps that send them.
 */
public class LJShareFeatures {

	public static void shareToVkontate(Context context, String title, String url) {
		view(context, "https://vk.com/share.php?url=" + encode(url) + "&title=" + encode(title));
	}

	public static void shareToTwitter(Context context, String title, String url) {
		view(context, "https://twitter.com/intent/tweet?text=" + encode(title) + "&url=" + encode(url));
	}

	public static void shareToTumblr(Context context, String title, String url) {
		view(context, "https://www.tumblr.com/share/link?url=" + encode(url) + "&name=" + encode(title));
	}

	public static void shareToGooglePlus(Context context, String title, String url) {
		// Only the address goes into this page's query; the title argument is not used.
		view(context, "https://plus.google.com/share?url=" + encode(url));
	}

	public static void shareToFacebook(Context context, String title, String url) {
		view(context, "https://www.facebook.com/sharer/sharer.php?u=" + encode(url) + "&t=" + encode(title));
	}

	public static void shareToMMS(Context context, String title, String url) {
		// An sms: URI with no number opens a message composer; the text travels in the sms_body
		// extra, with the title and address separated by a space.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
		intent.putExtra("sms_body", title + " " + url);
		context.startActivity(Intent.createChooser(intent, title));
	}

	public static void shareToMail(Context context, String title, String url) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to apps that accept mail messages.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, title + "\n" + url);
		context.startActivity(Intent.createChooser(intent, title));
	}

	private static void view(Context context, String address) {
		// With no chooser, the system sends the https address to its default handler for that
		// page.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
	}

	private static String encode(String s) {
		try {
			// A null argument becomes an empty parameter. URLEncoder turns spaces into '+', so "a
			// b&c" becomes "a+b%26c".
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java guarantees UTF-8 support, so this branch is not reached in practice.
			return "";
		}
	}
}
