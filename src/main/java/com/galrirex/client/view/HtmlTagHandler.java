package com.galrirex.client.view;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;

import org.xml.sax.XMLReader;

/**
 * Adds what Html.fromHtml leaves out for feed text: strike, s and del strike the text through.
 */
public class HtmlTagHandler implements Html.TagHandler {

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		if (!tag.equalsIgnoreCase("strike") && !tag.equalsIgnoreCase("s") && !tag.equalsIgnoreCase("del")) {
			return;
		}
		int len = output.length();
		if (opening) {
			// A zero-length mark where the tag opened; the closing tag turns it into the span.
			output.setSpan(new StrikethroughSpan(), len, len, Spannable.SPAN_MARK_MARK);
			return;
		}
		StrikethroughSpan[] spans = output.getSpans(0, len, StrikethroughSpan.class);
		for (int i = spans.length - 1; i >= 0; i--) {
			if (output.getSpanFlags(spans[i]) == Spannable.SPAN_MARK_MARK) {
				int where = output.getSpanStart(spans[i]);
				output.removeSpan(spans[i]);
				if (where != len) {
					output.setSpan(new StrikethroughSpan(), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				return;
			}
		}
	}
}
