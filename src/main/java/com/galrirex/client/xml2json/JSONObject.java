/*
 * JSONObject holds its pairs in a LinkedHashMap. It is filled by put, by parsing JSON through a
 * JSONTokener, or by copying from a map, another object, public fields, getter methods or a
 * resource bundle. put removes a key on a null value and putOpt skips null keys and values, so the
 * map never holds a Java null; JSON null is stored as the NULL sentinel. The typed getters start
 * from get, which throws JSONException for an absent key, and then check or convert the type.
 * toString and valueToString write compact JSON, quoting text through quote; JSONArray.toString
 * uses valueToString too.
 */
package com.galrirex.client.xml2json;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * A JSON object that keeps its keys in insertion order. getString gives any value as text.
 */
public class JSONObject {

	/** Stands for JSON null; equals(null) is true. */
	public static final Object NULL = new Object() {
		@Override
		public boolean equals(Object o) {
			// Being equal to null lets NULL.equals(x) match both a parsed JSON null and a Java
			// null.
			return o == null || o == this;
		}

		@Override
		public int hashCode() {
			return 0;
		}

		@Override
		public String toString() {
			return "null";
		}
	};

	private final Map<String, Object> map = new LinkedHashMap<String, Object>();

	public JSONObject() {
	}

	/** Copies the named keys that jo has. */
	public JSONObject(JSONObject jo, String[] names) {
		for (String name : names) {
			// opt gives null for an absent key and putOpt drops it, so names that jo lacks are
			// left out.
			putOpt(name, jo.opt(name));
		}
	}

	public JSONObject(JSONTokener x) {
		if (x.nextClean() != '{') throw x.syntaxError("A JSONObject text must begin with '{'");
		for (;;) {
			char c = x.nextClean();
			// nextClean yields 0 at the end of the text, so an object that is never closed fails
			// here.
			if (c == 0) throw x.syntaxError("A JSONObject text must end with '}'");
			if (c == '}') return;
			x.back();
			// The key goes through nextValue, so it may be quoted or a bare word. A bare key such
			// as 12 becomes a number, and toString turns it back into "12".
			String key = x.nextValue().toString();
			if (x.nextClean() != ':') throw x.syntaxError("Expected a ':' after a key");
			put(key, x.nextValue());
			switch (x.nextClean()) {
			case ';':
			case ',':
				// A trailing separator before '}' is accepted, and ';' counts as ','.
				if (x.nextClean() == '}') return;
				x.back();
				break;
			case '}':
				return;
			default:
				throw x.syntaxError("Expected a ',' or '}'");
			}
		}
	}

	public JSONObject(Map<String, Object> map) {
		for (Map.Entry<String, Object> e : map.entrySet()) {
			putOpt(e.getKey(), e.getValue());
		}
	}

	/** Copies the named public fields of object. */
	public JSONObject(Object object, String[] names) {
		for (String name : names) {
			try {
				// getField finds only public fields. A missing or unreadable field throws, and the
				// empty catch skips it.
				putOpt(name, object.getClass().getField(name).get(object));
			} catch (Exception ignore) {
			}
		}
	}

	/** Copies what the public getX()/isX() methods of bean return, under the key x. */
	public JSONObject(Object bean) {
		for (Method method : bean.getClass().getMethods()) {
			String name = method.getName();
			// Names starting with get lose 3 letters and names starting with is lose 2. getClass
			// is excluded, so a bean does not gain a class key.
			int cut = name.startsWith("get") && !name.equals("getClass") ? 3 : name.startsWith("is") ? 2 : 0;
			if (cut == 0 || name.length() == cut || method.getParameterTypes().length > 0
					|| Modifier.isStatic(method.getModifiers())) continue;
			String key = name.substring(cut);
			// The first letter is lowered unless the second is upper-case too: getName gives name,
			// getURL keeps URL, and isX gives x.
			key = key.length() == 1 || !Character.isUpperCase(key.charAt(1))
					? key.substring(0, 1).toLowerCase(Locale.ROOT) + key.substring(1) : key;
			try {
				// A getter that throws or returns null adds no key.
				putOpt(key, method.invoke(bean));
			} catch (Exception ignore) {
			}
		}
	}

	/** The keys and strings of a resource bundle. */
	public JSONObject(String baseName, Locale locale) {
		// The bundle is looked up through the current thread's context class loader.
		ResourceBundle bundle = ResourceBundle.getBundle(baseName, locale, Thread.currentThread().getContextClassLoader());
		for (Enumeration<String> keys = bundle.getKeys(); keys.hasMoreElements();) {
			String key = keys.nextElement();
			put(key, bundle.getString(key));
		}
	}

	public JSONObject(String source) {
		this(new JSONTokener(source));
	}

	public Object get(String key) {
		Object value = opt(key);
		// Only an absent key throws; a stored NULL is returned.
		if (value == null) throw new JSONException("JSONObject[" + quote(key) + "] not found.");
		return value;
	}

	Object opt(String key) {
		return key == null ? null : map.get(key);
	}

	public String getString(String key) {
		// Any value becomes text through its toString: NULL gives "null", and a nested object
		// gives its JSON.
		return get(key).toString();
	}

	public int getInt(String key) {
		Object value = get(key);
		try {
			// Numeric strings such as "7" are accepted as well as numbers; a Double is truncated.
			return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
		} catch (NumberFormatException e) {
			throw new JSONException("JSONObject[" + quote(key) + "] is not an int.");
		}
	}

	public long getLong(String key) {
		Object value = get(key);
		try {
			return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
		} catch (NumberFormatException e) {
			throw new JSONException("JSONObject[" + quote(key) + "] is not a long.");
		}
	}

	public boolean getBoolean(String key) {
		Object value = get(key);
		// Accepts Boolean values and the strings true and false in any letter case.
		if (value.equals(Boolean.FALSE) || "false".equalsIgnoreCase(value.toString())) return false;
		if (value.equals(Boolean.TRUE) || "true".equalsIgnoreCase(value.toString())) return true;
		throw new JSONException("JSONObject[" + quote(key) + "] is not a Boolean.");
	}

	public JSONObject getJSONObject(String key) {
		Object value = get(key);
		if (value instanceof JSONObject) return (JSONObject) value;
		throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONObject.");
	}

	public JSONArray getJSONArray(String key) {
		Object value = get(key);
		if (value instanceof JSONArray) return (JSONArray) value;
		throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONArray.");
	}

	public boolean has(String key) {
		return map.containsKey(key);
	}

	public Iterator<String> keys() {
		return keySet().iterator();
	}

	public Set<String> keySet() {
		return map.keySet();
	}

	public int length() {
		return map.size();
	}

	/** A null value removes the key. */
	public JSONObject put(String key, Object value) {
		if (key == null) throw new NullPointerException("Null key.");
		// Removing on null keeps Java null out of the map, so a null from opt always means the key
		// is absent.
		if (value == null) map.remove(key);
		else map.put(key, value);
		return this;
	}

	private JSONObject putOpt(String key, Object value) {
		return key != null && value != null ? put(key, value) : this;
	}

	public Object remove(String key) {
		return map.remove(key);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, Object> e : map.entrySet()) {
			if (sb.length() > 1) sb.append(',');
			sb.append(quote(e.getKey())).append(':').append(valueToString(e.getValue()));
		}
		return sb.append('}').toString();
	}

	static String valueToString(Object value) {
		if (value == null) return "null";
		if (value instanceof Number) {
			String s = value.toString();
			// Trailing zeros are trimmed only from a plain decimal form: a Double 3.0 prints as 3,
			// 1.0E10 keeps its exponent, and 100 keeps its zeros because it has no point.
			if (s.indexOf('.') > 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0) {
				while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
				if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
			}
			return s;
		}
		// These types already print as JSON. Every other value, such as a String or Character, is
		// quoted as text.
		if (value instanceof Boolean || value instanceof JSONObject || value instanceof JSONArray || value == NULL) {
			return value.toString();
		}
		return quote(value.toString());
	}

	static String quote(String string) {
		if (string == null) return "\"\"";
		StringBuilder sb = new StringBuilder(string.length() + 2).append('"');
		char prev = 0;
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			switch (c) {
			case '\\':
			case '"': sb.append('\\').append(c); break;
			// Escaping '/' only after '<' turns "</" into "<\/", so the output never contains the
			// sequence "</".
			case '/': if (prev == '<') sb.append('\\'); sb.append(c); break;
			case '\b': sb.append("\\b"); break;
			case '\t': sb.append("\\t"); break;
			case '\n': sb.append("\\n"); break;
			case '\f': sb.append("\\f"); break;
			case '\r': sb.append("\\r"); break;
			default:
				if (c < ' ' || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
				else sb.append(c);
			}
			prev = c;
		}
		return sb.append('"').toString();
	}
}
