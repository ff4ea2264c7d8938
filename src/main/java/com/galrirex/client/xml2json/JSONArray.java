/*
 * JSONArray wraps an ArrayList and is filled either by put calls or by parsing from a JSONTokener.
 * The parser calls JSONTokener.nextValue for each element, so nested objects and arrays recurse
 * through the same tokener. The typed getters all start from get, which turns an index outside the
 * list into a JSONException. toString writes each element through JSONObject.valueToString.
 */
package com.galrirex.client.xml2json;

import java.util.ArrayList;

/**
 * A JSON array. put(index, value) beyond the end pads with NULL.
 */
public class JSONArray {

	private final ArrayList<Object> list = new ArrayList<Object>();

	public JSONArray() {
	}

	public JSONArray(JSONTokener x) {
		if (x.nextClean() != '[') throw x.syntaxError("A JSONArray text must start with '['");
		// For "[]" this returns at once, leaving the list empty.
		if (x.nextClean() == ']') return;
		x.back();
		for (;;) {
			// A comma where a value should be means a skipped element, stored as NULL: "[1,,2]"
			// reads as 1, NULL, 2.
			if (x.nextClean() == ',') {
				x.back();
				list.add(JSONObject.NULL);
			} else {
				x.back();
				list.add(x.nextValue());
			}
			switch (x.nextClean()) {
			// ';' separates elements the same way as ','. A separator right before ']' is allowed,
			// so "[1,2,]" has two elements.
			case ';':
			case ',':
				if (x.nextClean() == ']') return;
				x.back();
				break;
			case ']':
				return;
			default:
				throw x.syntaxError("Expected a ',' or ']'");
			}
		}
	}

	public JSONArray(String source) {
		this(new JSONTokener(source));
	}

	public Object get(int index) {
		Object value = opt(index);
		// NULL is a stored object, so get returns it; only an index outside the list throws.
		if (value == null) throw new JSONException("JSONArray[" + index + "] not found.");
		return value;
	}

	Object opt(int index) {
		return index < 0 || index >= list.size() ? null : list.get(index);
	}

	public int getInt(int index) {
		Object value = get(index);
		try {
			// A string such as "42" is parsed; a Double is truncated by intValue.
			return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
		} catch (NumberFormatException e) {
			throw new JSONException("JSONArray[" + index + "] is not a number.");
		}
	}

	public JSONObject getJSONObject(int index) {
		Object value = get(index);
		if (value instanceof JSONObject) return (JSONObject) value;
		throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
	}

	public JSONArray getJSONArray(int index) {
		Object value = get(index);
		if (value instanceof JSONArray) return (JSONArray) value;
		throw new JSONException("JSONArray[" + index + "] is not a JSONArray.");
	}

	public int length() {
		return list.size();
	}

	public JSONArray put(Object value) {
		list.add(value);
		return this;
	}

	public JSONArray put(int index, Object value) {
		if (index < 0) throw new JSONException("JSONArray[" + index + "] not found.");
		while (list.size() <= index) list.add(JSONObject.NULL);
		// Padding with NULL first means put(3, x) on an empty array gives [null,null,null,x].
		list.set(index, value);
		return this;
	}

	public Object remove(int index) {
		// An index outside the list returns null instead of throwing.
		return index < 0 || index >= list.size() ? null : list.remove(index);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("[");
		for (Object value : list) {
			if (sb.length() > 1) sb.append(',');
			sb.append(JSONObject.valueToString(value));
		}
		return sb.append(']').toString();
	}
}
