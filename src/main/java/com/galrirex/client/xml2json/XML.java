/*
 * toJSONObject walks the text with a one-element int array as a shared cursor. skipMarkup moves
 * the cursor past declarations and comments to the next element. parseElement reads that element
 * and recurses into its children with the same cursor, building nested objects through accumulate.
 * Attribute and text values are unescaped, then typed by JSONTokener.stringToValue. The private
 * toString(object, tagName) recurses over objects and arrays, escaping text with escape.
 */
package com.galrirex.client.xml2json;

/**
 * Converts between XML text and JSONObject. Each element becomes a key; repeated elements become
 * a JSONArray, an empty element "", text that reads as a number, true, false or null that value.
 * Attributes become keys of the element's object, and text beside child elements or attributes
 * goes under "content". XML.toString does the reverse: a JSONArray value repeats its key's
 * element.
 */
public class XML {

	public static JSONObject toJSONObject(String string) {
		JSONObject jo = new JSONObject();
		// A one-element array, so each helper can move the cursor for its caller.
		int[] pos = { 0 };
		// Every top-level element goes into the same object, so several roots become separate
		// keys, or a JSONArray when their names repeat.
		while (skipMarkup(string, pos)) {
			parseElement(string, pos, jo);
		}
		return jo;
	}

	/** Skips text, declarations and comments; true when an element starts at pos. */
	private static boolean skipMarkup(String s, int[] pos) {
		for (;;) {
			int lt = s.indexOf('<', pos[0]);
			// At a closing tag it returns false, with pos just past any markup it skipped, so
			// parseElement's loop finds that tag itself.
			if (lt < 0 || lt + 1 >= s.length()) return false;
			char c = s.charAt(lt + 1);
			if (c == '?') pos[0] = end(s, "?>", lt);
			else if (s.startsWith("<!--", lt)) pos[0] = end(s, "-->", lt);
			else if (c == '!') pos[0] = end(s, ">", lt);
			else if (c == '/') return false;
			else {
				pos[0] = lt;
				return true;
			}
		}
	}

	private static int end(String s, String mark, int from) {
		int i = s.indexOf(mark, from);
		// An unclosed comment, declaration or CDATA section throws, giving the offset where it
		// began.
		if (i < 0) throw new JSONException("Unclosed markup at " + from);
		return i + mark.length();
	}

	/** Reads the element at pos (on its '<') and accumulates it into parent. */
	private static void parseElement(String s, int[] pos, JSONObject parent) {
		int i = pos[0] + 1;
		int nameEnd = i;
		while (nameEnd < s.length() && " \t\r\n/>".indexOf(s.charAt(nameEnd)) < 0) nameEnd++;
		// The name runs up to the first white space, '/' or '>'.
		String name = s.substring(i, nameEnd);
		JSONObject jo = new JSONObject();
		i = nameEnd;
		for (;;) {
			while (s.charAt(i) <= ' ') i++;
			char c = s.charAt(i);
			if (c == '/' || c == '>') break;
			// Each attribute has the form name=value, with either quote character. The value ends
			// at the next occurrence of its opening quote, so a='x' gives x.
			int eq = s.indexOf('=', i);
			String attr = s.substring(i, eq).trim();
			int q = eq + 1;
			while (s.charAt(q) <= ' ') q++;
			int close = s.indexOf(s.charAt(q), q + 1);
			accumulate(jo, attr, JSONTokener.stringToValue(unescape(s.substring(q + 1, close))));
			i = close + 1;
		}
		// For a self-closing tag the element becomes "" when it has no attributes, otherwise its
		// attribute object; pos moves past "/>".
		if (s.charAt(i) == '/') {
			pos[0] = i + 2;
			accumulate(parent, name, jo.length() == 0 ? "" : jo);
			return;
		}
		i++;
		StringBuilder text = new StringBuilder();
		for (;;) {
			int lt = s.indexOf('<', i);
			if (lt < 0) throw new JSONException("Unclosed element " + name);
			text.append(unescape(s.substring(i, lt)));
			// CDATA text is copied without unescaping, cutting off the 9 characters of <![CDATA[
			// and the 3 of ]]>.
			if (s.startsWith("<![CDATA[", lt)) {
				int e = end(s, "]]>", lt);
				text.append(s, lt + 9, e - 3);
				i = e;
			} else if (s.startsWith("</", lt)) {
				i = end(s, ">", lt);
				break;
			} else {
				pos[0] = lt;
				// Text on both sides of a child goes into one buffer, so <a>x<b/>y</a> gives
				// a:{b:"",content:"xy"}.
				if (skipMarkup(s, pos)) parseElement(s, pos, jo);
				i = pos[0];
			}
		}
		pos[0] = i;
		String content = text.toString().trim();
		// With no attributes or children, the element is just its typed text: <n>42</n> gives 42,
		// and <e></e> gives "".
		if (jo.length() == 0) {
			accumulate(parent, name, JSONTokener.stringToValue(content));
		} else {
			if (content.length() > 0) accumulate(jo, "content", JSONTokener.stringToValue(content));
			accumulate(parent, name, jo);
		}
	}

	private static void accumulate(JSONObject jo, String key, Object value) {
		// A second value under a key turns the key into a JSONArray of both, and later values are
		// appended. So <r><i>1</i><i>2</i></r> gives r:{i:[1,2]}.
		Object old = jo.opt(key);
		if (old == null) jo.put(key, value);
		else if (old instanceof JSONArray) ((JSONArray) old).put(value);
		else jo.put(key, new JSONArray().put(old).put(value));
	}

	private static String unescape(String s) {
		// Text without '&' is returned as is. An '&' with no later ';' is kept literally, and
		// unknown names such as &nbsp; stay as written.
		if (s.indexOf('&') < 0) return s;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int semi = c == '&' ? s.indexOf(';', i) : -1;
			if (semi < 0) {
				sb.append(c);
				continue;
			}
			String entity = s.substring(i + 1, semi);
			if (entity.equals("amp")) sb.append('&');
			else if (entity.equals("lt")) sb.append('<');
			else if (entity.equals("gt")) sb.append('>');
			else if (entity.equals("quot")) sb.append('"');
			else if (entity.equals("apos")) sb.append('\'');
			else if (entity.startsWith("#x") || entity.startsWith("#X")) sb.appendCodePoint(Integer.parseInt(entity.substring(2), 16));
			else if (entity.startsWith("#")) sb.appendCodePoint(Integer.parseInt(entity.substring(1)));
			else sb.append('&').append(entity).append(';');
			i = semi;
		}
		return sb.toString();
	}

	private static String escape(String string) {
		StringBuilder sb = new StringBuilder(string.length());
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String toString(Object object) {
		return toString(object, null);
	}

	/** The object as XML; tagName wraps it, or null for none. */
	private static String toString(Object object, String tagName) {
		StringBuilder sb = new StringBuilder();
		if (object instanceof JSONObject) {
			JSONObject jo = (JSONObject) object;
			if (tagName != null) sb.append('<').append(tagName).append('>');
			for (String key : jo.keySet()) {
				Object value = jo.opt(key);
				// The content key writes its escaped text inline, not as an element, reversing
				// what parseElement does.
				if (key.equals("content")) {
					sb.append(escape(value.toString()));
				} else if (value instanceof JSONArray) {
					JSONArray ja = (JSONArray) value;
					// Each array item repeats the key's element, so i:[1,2] writes
					// <i>1</i><i>2</i>.
					for (int i = 0; i < ja.length(); i++) sb.append(toString(ja.opt(i), key));
				} else if ("".equals(value)) {
					sb.append('<').append(key).append("/>");
				} else {
					sb.append(toString(value, key));
				}
			}
			if (tagName != null) sb.append("</").append(tagName).append('>');
			return sb.toString();
		}
		if (object instanceof JSONArray) {
			JSONArray ja = (JSONArray) object;
			// A top-level array with no wrapping name writes each item as an <array> element.
			for (int i = 0; i < ja.length(); i++) sb.append(toString(ja.opt(i), tagName == null ? "array" : tagName));
			return sb.toString();
		}
		String string = object == null ? "null" : escape(object.toString());
		// With no tag name, a plain value becomes quoted text. An empty string becomes a
		// self-closing element, and null writes "null".
		return tagName == null ? "\"" + string + "\"" : string.length() == 0 ? "<" + tagName + "/>"
				: "<" + tagName + ">" + string + "</" + tagName + ">";
	}
}
