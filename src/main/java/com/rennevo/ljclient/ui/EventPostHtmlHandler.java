/*
 * Splits an event's HTML into an ordered list of ViewItemInfo entries for display. parse first
 * runs preprocessCustomTags, which swaps em and strong, decodes &lt; and &gt;, turns line breaks
 * into <br>, and escapes each tag whose name isStandartTag rejects. It then walks the remaining
 * tags: img, lj-cut, lj-poll, lj user and lj-embed tags close the current text run and add their
 * own item, while other tags stay inside the run. Each text run goes through prepareTextViewItem,
 * which renders it with Html.fromHtml and a strike handler built on processStrike and getLast.
 */
package com.rennevo.ljclient.ui;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.util.Log;

import com.rennevo.ljclient.db.DatabaseHelper;
import com.rennevo.ljclient.objects.LJPoll;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.XMLReader;

public class EventPostHtmlHandler {

	/**
	 * Tags are matched with a case-sensitive startsWith against the whole tag text, so these
	 * prefixes, not exact names, decide the branch in parse.
	 */
	private final static String LJCUT_START_TAG = "<lj-cut";
	private final static String LJCUT_END_TAG = "</lj-cut>";
	private final static String IMG_TAG = "<img";
	private final static String IMG_SRC_PATTERN = "src=\"(.*?)\"";
	/**
	 * The trailing space keeps this from matching "<lj-poll-N>" tags, which LJPOLL_ID_TAG handles
	 * as single self-contained poll items.
	 */
	private final static String LJPOLL_START_TAG = "<lj-poll ";
	private final static String LJPOLL_ID_TAG = "<lj-poll-";
	private final static String LJPOLL_END_TAG = "</lj-poll>";
	private final static String LJ_USER_TAG = "<lj user";
	private final static String LJ_EMBED_TAG = "<lj-embed";

	public static ArrayList<ViewItemInfo> parse(Context context, String source) {
		source = preprocessCustomTags(source);

		ArrayList<ViewItemInfo> view_items = new ArrayList<ViewItemInfo>();

		// Matches any "<...>" run, with an optional space after "<". Tags escaped by
		// preprocessCustomTags begin with "&lt;" and are never matched here.
		Pattern p = Pattern.compile("<\\s?[^>]*>");
		Matcher m = p.matcher(source);

		// chunk_start marks where the current text run begins. chunk_end follows the last tag
		// seen, so the two differ while the run contains non-splitting tags.
		int chunk_start = 0;
		int chunk_end = 0;
		int pre_chunk_start = 0;
		int pre_chunk_end = 0;
		while (m.find()) {
			String tag = m.group(0);
			// True means the tag ends the current text run: the text before it becomes its own
			// item, placed ahead of the tag's item.
			boolean text_chunk_end_found = true;
			ViewItemInfo item_info = null;
			if (tag.startsWith(IMG_TAG)) {
				item_info = prepareImageViewItem(context, m.group(0));
			} else if (tag.startsWith(LJCUT_START_TAG)) {
				item_info = prepareLjCutStartItem(m.group(0));
			} else if (tag.startsWith(LJCUT_END_TAG)) {
				item_info = prepareLjCutEndItem();
			} else if (tag.startsWith(LJPOLL_START_TAG)) {
				// Only the start offset is recorded. The run before the poll is flushed as text
				// because text_chunk_end_found stays true, and the poll body is read later as one
				// slice.
				pre_chunk_start = m.start(0);
				pre_chunk_end = m.start(0);
			} else if (tag.startsWith(LJPOLL_END_TAG)) {
				chunk_end = m.end(0);
				// The slice covers the whole poll from "<lj-poll " through "</lj-poll>", so LJPoll
				// gets the full block. Text inside it is not emitted separately because
				// chunk_start jumps past the end tag.
				String poll_text = source.substring(pre_chunk_start, chunk_end);
				item_info = preparePollViewItem(poll_text);
				chunk_end = m.end(0);
				chunk_start = m.end(0);
				text_chunk_end_found = false;
			} else if (tag.startsWith(LJPOLL_ID_TAG)) {
				item_info = preparePollViewItem(tag);
			} else if (tag.startsWith(LJ_USER_TAG)) {
				Log.d("HTML_PARSER", "LJ USER: " + tag);
				item_info = new ViewItemInfo();
				// lj user items share the html text type
				item_info.type = 0;
				item_info.data = tag;
			} else if (tag.startsWith(LJ_EMBED_TAG)) {
				item_info = prepareLJEmbedViewItem(m.group(0));
			} else {
				text_chunk_end_found = false;
			}
			if (text_chunk_end_found) {
				chunk_end = m.start(0);
				String text_chunk =
					source.substring(chunk_start, chunk_end);
				Log.d("HTML_PARSE", "TEXT=" + text_chunk);
				chunk_start = m.end(0);
				chunk_end = m.end(0);
				ViewItemInfo text_item =
					prepareTextViewItem(text_chunk);
				if (text_item != null) {
					view_items.add(text_item);
				}
			} else {
				// Formatting tags such as <b> or <br> remain inside the run so Html.fromHtml sees
				// them.
				chunk_end = m.end(0);
			}
			if (item_info != null) {
				view_items.add(item_info);
			}
		}
		//Add final text
		if (chunk_start != chunk_end) {
			String text_chunk = source.substring(chunk_start, source.length());
			ViewItemInfo text_item = prepareTextViewItem(text_chunk);
			if (text_item != null) {
				view_items.add(text_item);
			}
		} else if ((chunk_start == chunk_end) && (chunk_end != source.length())) {
			String text_chunk = source.substring(chunk_start, source.length());
			ViewItemInfo text_item = prepareTextViewItem(text_chunk);
			if (text_item != null) {
				view_items.add(text_item);
			}
		} else if ((chunk_end == 0) && (source.length() != 0)) {
			String text_chunk = source.substring(0, source.length());
			ViewItemInfo text_item = prepareTextViewItem(text_chunk);
			if (text_item != null) {
				view_items.add(text_item);
			}
		}

		return view_items;
	}

	private static ViewItemInfo prepareTextViewItem(String source) {
		ViewItemInfo i = new ViewItemInfo();
		// html text item
		i.type = 0;
		// Empty paragraphs become two line breaks. Then one leading "<p>" and one trailing "<p>"
		// or "</p>" are cut, so the item starts and ends without extra paragraph spacing.
		String s = source.replaceAll("<p>&nbsp;</p>", "<br><br>");
		if (s.startsWith("<p>")) {
			s = s.substring(3);
		}
		if (s.endsWith("<p>")) {
			s = s.substring(0, s.length() - 3);
		}
		if (s.endsWith("</p>")) {
			s = s.substring(0, s.length() - 4);
		}
		Spanned s1 = Html.fromHtml(s, null, new Html.TagHandler() {
			@Override
			public void handleTag(boolean opening, String tag,
					Editable output,
					XMLReader xmlReader) {
				// Html.fromHtml passes tags it does not handle itself to this handler. strike and
				// s become StrikethroughSpan through processStrike.
				if (tag.equalsIgnoreCase("strike") || tag.equals("s")) {
					processStrike(opening, output);
				}
			}

		});
		// When rendering yields no characters, the raw markup minus p tags is kept, so data holds
		// a String instead of a Spanned.
		if (s1.length() == 0) {
			i.data = s.replaceAll("<p>", "").replaceAll("</p>", "");
		} else {
			i.data = s1;
		}
		return i;
	}

	/**
	 * On opening, a zero-length SPAN_MARK_MARK span marks where struck text starts. On closing,
	 * that marker is replaced by an exclusive span from the mark to the current end. Example:
	 * "a<s>bc</s>" marks at 1 and closes at 3, striking "bc"; an empty "<s></s>" leaves no span.
	 */
	private static void processStrike(boolean opening, Editable output) {
		int len = output.length();
		if (opening) {
			output.setSpan(new StrikethroughSpan(), len, len, Spannable.SPAN_MARK_MARK);
		} else {

			Object obj = getLast(output, StrikethroughSpan.class);
			int where = output.getSpanStart(obj);
			output.removeSpan(obj);
			if (where != len) {
				output.setSpan(new StrikethroughSpan(), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	private static Object getLast(Editable text, Class kind) {
		/*
		 * Returns the last span of the given kind that is still
		 * marked as open (SPAN_MARK_MARK).
		 */
		Object[] objs = text.getSpans(0, text.length(), kind);
		if (objs.length == 0) {
			return null;
		} else {
			// Scans from the end of the array to take the latest marker, so nested strike tags
			// close innermost first.
			for (int i = objs.length; i > 0; i--) {
				if (text.getSpanFlags(objs[i - 1]) == Spannable.SPAN_MARK_MARK) {
					return objs[i - 1];
				}
			}
			return null;
		}
	}

	private static ViewItemInfo prepareLjCutStartItem(String source) {
		// Greedy match from the first to the last quote in the tag, with the quotes stripped.
		// Example: <lj-cut text="More"> gives "More". With no quote, the default label is used.
		Pattern p = Pattern.compile("\"(.*)\"");
		Matcher m = p.matcher(source);
		String text = "Read more...";
		if (m.find()) {
			text = m.group(0).substring(1, m.group(0).length() - 1);
		}

		ViewItemInfo i = new ViewItemInfo();
		// lj-cut start item
		i.type = 2;
		i.data = text;
		return i;
	}

	private static ViewItemInfo prepareLjCutEndItem() {
		ViewItemInfo i = new ViewItemInfo();
		// lj-cut end item
		i.type = 3;
		i.data = null;
		return i;
	}

	private static ViewItemInfo prepareImageViewItem(Context context, String source) {
		ViewItemInfo i = null;
		if (source.trim().length() != 0) {
			String img_src = null;
			Pattern src_pattern = Pattern.compile(IMG_SRC_PATTERN);
			Matcher src_matcher = src_pattern.matcher(source);
			if (src_matcher.find()) {
				String src = src_matcher.group(0);
				// Cuts the 5 characters of src=" and the closing quote. Example: src="a.jpg" gives
				// a.jpg. With no src, null is returned and parse adds no item, though the tag
				// still splits the text.
				img_src = src.substring(5, src.length() - 1);

				i = new ViewItemInfo();
				// image item
				i.type = 1;
				i.data = img_src;
			}
		}
		return i;
	}

	private static String getChachedImagePath(Context context, String serverUrl) {
		DatabaseHelper db = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		String path = db.getCachedImagePath(serverUrl);
		OpenHelperManager.releaseHelper();
		return path;
	}

	private static ViewItemInfo preparePollViewItem(String source) {
		ViewItemInfo i = new ViewItemInfo();
		// Receives either a whole <lj-poll ...>...</lj-poll> block or a single <lj-poll-N> tag.
		LJPoll poll = new LJPoll(source);
		// poll item
		i.type = 4;
		i.data = poll;
		return i;
	}

	private static ViewItemInfo prepareLJEmbedViewItem(String tag) {
		ViewItemInfo i = new ViewItemInfo();
		// lj-embed item
		i.type = 6;
		i.data = tag;
		return i;
	}

	private static String preprocessCustomTags(String source) {
		// Entities are decoded before tag classification, so markup that arrives as &lt;...&gt; is
		// treated as real tags.
		String s = fixStrongItalicTags(source)
			.replace("&lt;", "<")
			.replace("&gt;", ">")
			.replace("\r\n", "\n")
			.replace("\r", "\n")
			.replace("\n", "<br>");
		// Group 1 is the tag name, ending at whitespace, ">" or "/". Attribute values in quotes
		// may contain ">" without ending the match.
		Pattern p = Pattern.compile("</?([A-Za-z][^\\s>/]*)(?:[^>\"']|\"[^\"]*\"|'[^']*')*>");
		Matcher m;
		boolean custom_tag_found = false;
		// Each pass escapes only the first non-standard tag and then restarts the matcher, since
		// rebuilding the string shifts offsets. The loop ends because an escaped tag starts with
		// "&lt;" and no longer matches. Example: "<table border=1>" becomes "&lt;table
		// border=1&gt;".
		do {
			custom_tag_found = false;
			m = p.matcher(s);
			while (m.find() && !custom_tag_found) {
				String tag_name = m.group(1);
				Log.d("HTML_PARSE", "Found tag:" + tag_name + ", is standart: " + isStandartTag(tag_name));
				if (!isStandartTag(tag_name)) {
					String new_tag = m.group(0);
					int start = m.start(0);
					int end = m.end(0);
					new_tag = new_tag.replace("<", "&lt;").replace(">", "&gt;");
					s =
						s.substring(0, start) + new_tag + s.substring(end);
					custom_tag_found = true;
				}
			}
		} while (custom_tag_found);
		return s;
	}

	private static String fixStrongItalicTags(String source) {
		//Swap em and strong tags
		return source
			.replace("<em>", "<ljclient_em>")
			.replace("</em>", "</ljclient_em>")
			.replace("<strong>", "<em>")
			.replace("</strong>", "</em>")
			.replace("<ljclient_em>", "<strong>")
			.replace("</ljclient_em>", "</strong>");
	}

	private static boolean isStandartTag(String tag) {
		// Names are compared case-insensitively, except the case-sensitive "lj-poll-" prefix.
		// Because && binds tighter than ||, the last clause works as one condition and accepts
		// exactly h1 to h6.
		return tag.equalsIgnoreCase("br") || tag.equalsIgnoreCase("p")
			|| tag.equalsIgnoreCase("div")
			|| tag.equalsIgnoreCase("em")
			|| tag.equalsIgnoreCase("b")
			|| tag.equalsIgnoreCase("strong")
			|| tag.equalsIgnoreCase("strike")
			|| tag.equalsIgnoreCase("s")
			|| tag.equalsIgnoreCase("cite")
			|| tag.equalsIgnoreCase("dfn")
			|| tag.equalsIgnoreCase("i")
			|| tag.equalsIgnoreCase("big")
			|| tag.equalsIgnoreCase("small")
			|| tag.equalsIgnoreCase("font")
			|| tag.equalsIgnoreCase("blockquote")
			|| tag.equalsIgnoreCase("tt")
			|| tag.equalsIgnoreCase("u")
			|| tag.equalsIgnoreCase("sup")
			|| tag.equalsIgnoreCase("sub")
			|| tag.equalsIgnoreCase("img")
			|| tag.equalsIgnoreCase("lj-cut")
			|| tag.equalsIgnoreCase("lj-poll")
			|| tag.startsWith("lj-poll-")
			|| tag.equalsIgnoreCase("lj user")
			|| tag.equalsIgnoreCase("lj-pq")
			|| tag.equalsIgnoreCase("lj-pi")
			|| tag.equalsIgnoreCase("lj-embed")
			|| tag.length() == 2
				&& Character.toLowerCase(tag.charAt(0)) == 'h'
				&& tag.charAt(1) >= '1' && tag.charAt(1) <= '6';
	}

}
