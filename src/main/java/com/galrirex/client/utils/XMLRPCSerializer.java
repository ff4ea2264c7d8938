package com.galrirex.client.utils;

import android.util.Base64;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads one XML-RPC value: struct as Map, array as Object[], i4/int as Integer, i8 as Long,
 * boolean as Boolean, double as Double, dateTime.iso8601 as Date, base64 as byte[], string or
 * untyped text as String.
 */
public class XMLRPCSerializer {

	/** The parser stands on the value's start tag; it is left on its end tag. */
	public static Object deserialize(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, "value");
		StringBuilder untyped = new StringBuilder();
		while (parser.next() == XmlPullParser.TEXT) {
			untyped.append(parser.getText());
		}
		if (parser.getEventType() == XmlPullParser.END_TAG) {
			return untyped.toString();
		}
		String type = parser.getName();
		Object obj;
		if (type.equals("struct")) {
			Map<String, Object> map = new HashMap<String, Object>();
			while (parser.nextTag() == XmlPullParser.START_TAG) { // <member>
				parser.nextTag(); // <name>
				String name = parser.nextText();
				parser.nextTag(); // <value>
				map.put(name, deserialize(parser));
				parser.nextTag(); // </member>
			}
			obj = map;
		} else if (type.equals("array")) {
			ArrayList<Object> list = new ArrayList<Object>();
			parser.nextTag(); // <data>
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				list.add(deserialize(parser));
			}
			parser.nextTag(); // </array>
			obj = list.toArray();
		} else {
			String text = parser.nextText();
			if (type.equals("i4") || type.equals("int")) obj = Integer.valueOf(text.trim());
			else if (type.equals("i8")) obj = Long.valueOf(text.trim());
			else if (type.equals("boolean")) obj = text.trim().equals("1");
			else if (type.equals("double")) obj = Double.valueOf(text.trim());
			else if (type.equals("base64")) obj = Base64.decode(text, Base64.DEFAULT);
			else if (type.equals("dateTime.iso8601")) {
				try {
					obj = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss", Locale.US).parse(text.trim());
				} catch (ParseException e) {
					throw new XmlPullParserException("Bad date " + text);
				}
			} else obj = text;
		}
		parser.nextTag(); // </value>
		return obj;
	}
}
