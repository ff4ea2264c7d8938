package com.galrirex.client.xml2json;

/**
 * Reads JSON text. Lenient: keys and values may be unquoted words (XMLBodyRequest splices an
 * unquoted method name into its text), and a word that reads as a number, true, false or null
 * becomes that value.
 */
public class JSONTokener {

	private final String s;
	private int i;

	public JSONTokener(String s) {
		this.s = s;
	}

	public void back() {
		if (i > 0) i--;
	}

	public char next() {
		return i < s.length() ? s.charAt(i++) : 0;
	}

	/** The next character that is not white space, or 0 at the end. */
	public char nextClean() {
		char c;
		do {
			c = next();
		} while (c != 0 && c <= ' ');
		return c;
	}

	public String nextString(char quote) {
		StringBuilder sb = new StringBuilder();
		for (;;) {
			char c = next();
			if (c == 0 || c == '\n' || c == '\r') throw syntaxError("Unterminated string");
			if (c == quote) return sb.toString();
			if (c == '\\') {
				c = next();
				switch (c) {
				case 'b': sb.append('\b'); break;
				case 't': sb.append('\t'); break;
				case 'n': sb.append('\n'); break;
				case 'f': sb.append('\f'); break;
				case 'r': sb.append('\r'); break;
				case 'u':
					if (i + 4 > s.length()) throw syntaxError("Illegal escape.");
					sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
					i += 4;
					break;
				default: sb.append(c);
				}
			} else {
				sb.append(c);
			}
		}
	}

	public Object nextValue() {
		char c = nextClean();
		switch (c) {
		case '"':
		case '\'':
			return nextString(c);
		case '{':
			back();
			return new JSONObject(this);
		case '[':
			back();
			return new JSONArray(this);
		}
		StringBuilder sb = new StringBuilder();
		while (c >= ' ' && ",:]}/\\\"[{;=#".indexOf(c) < 0) {
			sb.append(c);
			c = next();
		}
		if (c != 0) back();
		String string = sb.toString().trim();
		if (string.length() == 0) throw syntaxError("Missing value");
		return stringToValue(string);
	}

	/** true, false, null, a number (Integer, Long or Double), or else the string itself. */
	static Object stringToValue(String string) {
		if (string.length() == 0) return string;
		if (string.equalsIgnoreCase("true")) return Boolean.TRUE;
		if (string.equalsIgnoreCase("false")) return Boolean.FALSE;
		if (string.equalsIgnoreCase("null")) return JSONObject.NULL;
		char b = string.charAt(0);
		if ((b >= '0' && b <= '9') || b == '-') {
			try {
				if (string.indexOf('.') >= 0 || string.indexOf('e') >= 0 || string.indexOf('E') >= 0) {
					Double d = Double.valueOf(string);
					if (!d.isInfinite() && !d.isNaN()) return d;
				} else {
					Long l = Long.valueOf(string);
					if (l.toString().equals(string)) {
						return l == l.intValue() ? (Object) l.intValue() : l;
					}
				}
			} catch (NumberFormatException ignore) {
			}
		}
		return string;
	}

	public JSONException syntaxError(String message) {
		return new JSONException(message + " at " + i);
	}
}
