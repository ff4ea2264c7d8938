/*
 * Builds the struct, member JSON shape and appends name/value pairs to its shared members array.
 * setData(name, type, value) wraps the value under its type key, so (id, int, 5) adds {name: id,
 * value: {int: 5}}. The two-argument form stores the value as given.
 */
package com.galrirex.client.utils;

import com.galrirex.client.xml2json.JSONArray;
import com.galrirex.client.xml2json.JSONObject;

public class StructValue extends JSONObject{

    JSONArray members;

    public StructValue() {
        members = new JSONArray();
        put("struct", new JSONObject().put("member", members));
    }

    public StructValue setData(Object name, String typeValue, Object value) {
        JSONObject member = new JSONObject();
        member.put("name", name);
        member.put("value", new JSONObject().put(typeValue, value));
        members.put(member);
        return this;
    }

    public StructValue setData(Object name, Object value){
        JSONObject member = new JSONObject();
        member.put("name", name);
        member.put("value", value);
        members.put(member);
        return this;
    }
}
