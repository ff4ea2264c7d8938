/*
 * Shows a comma-separated list of names as text in which each name is its own clickable span.
 * gatherLinksForText rebuilds the displayed text through gatherLinks, which records each name's
 * character range, and then attaches one span per range. A click on a span passes the name to the
 * listener set through setOnTextLinkClickListener.
 */
package com.galrirex.client.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.galrirex.client.utils.Utils;

import java.util.ArrayList;

public class ClickLinkTextView extends TextView {

	private ArrayList<Hyperlink> listOfLinks;
	SpannableString linkableText;
	TextLinkClickListener mListener;

	public ClickLinkTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Each call replaces the whole text and builds a new list of links, so earlier spans are not
	 * kept.
	 */
	public void gatherLinksForText(String text) {
		listOfLinks = new ArrayList<Hyperlink>();
		String textString = gatherLinks(listOfLinks, text);
		linkableText = new SpannableString(textString);
		for (int ii = 0; ii < listOfLinks.size(); ii++) {
			Hyperlink linkSpec = listOfLinks.get(ii);
			// Exclusive-exclusive spans do not grow when text is inserted right at their edges.
			linkableText.setSpan(linkSpec.span, linkSpec.start, linkSpec.end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		this.setText(linkableText);
	}

	public void setOnTextLinkClickListener(TextLinkClickListener newListener) {
		mListener = newListener;
	}

	/**
	 * Trims each comma-separated piece, skips empty ones and joins the rest with ", ", recording
	 * each name's range. For example, "a, bb,,c" gives "a, bb, c" with ranges [0,1), [3,5) and
	 * [7,8).
	 */
	private final String gatherLinks(ArrayList<Hyperlink> links, String textString) {
		int start = 0;
		int end = 0;
		String result = "";
		String[] temp = textString.split(",");
		if (temp == null || temp.length <= 0) {
			return result;
		}
		for (int ii = 0; ii < temp.length; ii++) {
			String communityName = temp[ii].trim();
			if (Utils.isStringEmpty(communityName)) {
				continue;
			}
			end = start;
			// start stays 0 only until the first non-empty name is added, so this branch decides
			// whether a separator is needed.
			if(start > 0) {
				// skip the ", " separator
				start = start + 2;
				end = start;
				result = result + ", " + communityName;
			} else {
				result = communityName;
			}
			start = end;
			end += communityName.length();
			Hyperlink spec = new Hyperlink();
			spec.textSpan = communityName;
			spec.span = new InternalURLSpan(communityName);
			spec.start = start;
			spec.end = end;
			links.add(spec);
			start = end;
		}
		return result;
	}
	
	/*
	 * Represents a clickable link within the text
	 */
	class Hyperlink {
		CharSequence textSpan;
		InternalURLSpan span;
		int start;
		int end;
	}

	/*
	 * Our own URLSpan class which implements an onClick() method which
	 * perform our desired callback
	 */
	public class InternalURLSpan extends ClickableSpan {

		private String clickedSpan;

		public InternalURLSpan(String clickedString) {
			clickedSpan = clickedString;
		}

		/**
		 * Sends the name stored for this span to whichever listener was last set on the enclosing
		 * view.
		 */
		@Override
		public void onClick(View textView) {
			// Call back to our listener with the textclicked
			mListener.onTextLinkClick(textView, clickedSpan);
		}
	}

	/*
	 * Our public interface for callback
	 */
	public interface TextLinkClickListener {

		public void onTextLinkClick(View textView, String clickedString);
	}
}
