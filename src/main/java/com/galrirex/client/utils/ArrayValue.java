/*
 * Builds the nested JSON shape array, data, value for an array value and keeps every entry in one
 * shared members array. The typed constructor nests that array under a type key. Each setData
 * appends an entry, either as given or wrapped as {type: value}.
 */
package com.galrirex.client.utils;

import com.galrirex.client.xml2json.JSONArray;
import com.galrirex.client.xml2json.JSONObject;

public class ArrayValue extends JSONObject {

    JSONArray members;

    public ArrayValue() {
        members = new JSONArray();
        put("array", new JSONObject().put("data", new JSONObject().put("value", members)));
    }

    public ArrayValue(String typeValue) {
        members = new JSONArray();
        put("array", new JSONObject().put("data", new JSONObject().put("value", new JSONObject().put(typeValue, members))));
    }

    public ArrayValue setData(String typeValue, Object value) {
        JSONObject member = new JSONObject();
        member.put(typeValue, value);
        members.put(member);
        return this;
    }

    public ArrayValue setData(Object value) {
        members.put(value);
        return this;
    }
}
