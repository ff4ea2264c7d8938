package com.galrirex.client.utils;

import android.util.Base64;

import com.galrirex.client.xml2json.JSONArray;
import com.galrirex.client.xml2json.JSONObject;
import com.galrirex.client.xml2json.XML;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Set;

public class XMLBodyResponse {

	public static JSONObject parseXMLResponse(String inputXML) throws UnsupportedEncodingException {
		JSONObject xmlJSONObject =  XML.toJSONObject(inputXML);
		// the result
		JSONObject retValue = new JSONObject();
		if (xmlJSONObject.has("methodResponse")) {
			if (xmlJSONObject.getJSONObject("methodResponse").has("params")) {
				Object valueString  = xmlJSONObject.getJSONObject("methodResponse").getJSONObject("params").getJSONObject("param").get("value");
				// delegate the parser job
				valueString = getValueXML(valueString);
				retValue.put("value", valueString);
			} else {
				Object valueString  = xmlJSONObject.getJSONObject("methodResponse").getJSONObject("fault").get("value");
				valueString = getValueXML(valueString);
				retValue.put("value", valueString);
			}
		}
		return retValue;
	}
	
	private static Object getValueXML(Object object) throws UnsupportedEncodingException {
		Object retValue = object;
		if (object instanceof JSONObject) {
			final JSONObject jSONObject = (JSONObject) object;
			if (jSONObject.has("struct")) {
				// if struct is not a JSON Object, then just get it, the value is there
				if (jSONObject.get("struct") instanceof JSONObject) {
					Object member  = jSONObject.getJSONObject("struct").get("member");
					return getValueXML(member);
				} else {
					// return what is there. could be array
					return jSONObject.get("struct");
				}
			} else if (jSONObject.has("array")) {
				// if data is a JSON Object, then it holds the values directly
				if (jSONObject.getJSONObject("array").get("data") instanceof JSONObject) {
					Object value  = jSONObject.getJSONObject("array").getJSONObject("data").get("value");
					if (value instanceof JSONArray) {
						return getValueXML(value);
					} else {
						// single value: turn it into array
						return new JSONArray().put(getValueXML(value));
					}
				} else {
					Object value  = jSONObject.getJSONObject("array").get("data");
					if (value instanceof JSONArray) {
						// wrap the parsed data array into another array
						return new JSONArray().put(getValueXML(value));
					} else if ("".equals(value)) {
						// empty data element: empty array
						return new JSONArray();
					} else {
						return getValueXML(value);
					}
				}
			} else if (jSONObject.has("name")) {
				JSONObject aJSONObject = new JSONObject();
				Object value = getValueXML(jSONObject.get("value"));
				aJSONObject.put(jSONObject.getString("name"), value);
				return aJSONObject;
			} else {
				final Set<String> keyset = jSONObject.keySet();
				if (keyset.size() == 1) {
					final Iterator<String> iterator = keyset.iterator();
					if (iterator.hasNext()) {
						final String aKey = iterator.next();
						if (aKey.equals("base64")) {
							// decode the base64 payload as UTF-8 text
							byte[] data_64 = Base64.decode(jSONObject.getString(aKey), Base64.DEFAULT);
							return new String(data_64, "UTF-8");
						} else {
							// could be any other primitive data
							return jSONObject.get(aKey);
						}
					}
				} else {
					return object;
				}
			}
		} else if (object instanceof JSONArray) {
			JSONArray jSONArray = (JSONArray) object;
			JSONArray retArray = new JSONArray();
			JSONObject tempObject = new JSONObject();
			for (int i = 0; i < jSONArray.length(); i++) {
				Object value = getValueXML(jSONArray.get(i));
				if (jSONArray.get(i) instanceof JSONObject) {
					JSONObject newObject = (JSONObject) jSONArray.get(i);
					if (newObject.has("name")) {
						tempObject.put(newObject.getString("name"), getValueXML(newObject.get("value")));
					}
				}
				retArray.put(value);
			}
			// check for temp object
			if (tempObject.keySet().size() == jSONArray.length()) {
				// every element is a named member: turn it into object not array
				return tempObject;
			} else {
				return retArray;
			}
		}

		return retValue;
	}

}
