/*
 * Collects named, typed parameters as JSON members and renders them as an XML method call. Every
 * request starts with a ver member of type i4 and value 4, and later members follow in call order.
 * createXMLRequest wraps them in methodCall, params, param, value and struct before XML.toString
 * converts the result.
 */
package com.galrirex.client.utils;

import com.galrirex.client.xml2json.JSONArray;
import com.galrirex.client.xml2json.JSONObject;
import com.galrirex.client.xml2json.XML;

public class XMLBodyRequest {

    JSONArray data;

    boolean isOauth;

    public XMLBodyRequest() {
        isOauth = false;
        data = new JSONArray();
        put("ver", "i4", 4);
    }

    /**
     * Appends a typed member to the given object's member array, creating that array when it is
     * absent; this request's own parameters are left untouched.
     */
    public XMLBodyRequest createStructValue(JSONObject jsonObject, String key, String typeName, Object object) {

        if (jsonObject == null) {
            jsonObject = new JSONObject();
            jsonObject.put("member", new JSONArray());
        } else if (!jsonObject.has("member")) {
            jsonObject.put("member", new JSONArray());
        }

        JSONObject member = new JSONObject();
        member.put("name", key);
        member.put("value", new JSONObject().put(typeName, object));

        jsonObject.getJSONArray("member").put(member);
        return this;
    }

    public boolean isOauth() {
        return isOauth;
    }

    /**
     * Enabling appends an auth_method member on each call; disabling does not remove one already
     * added.
     */
    public void setOauth(boolean isOauth) {
        this.isOauth = isOauth;
        if (isOauth) {
            put("auth_method", "string", "oauth");
        }
    }

    public XMLBodyRequest put(String name, String typeName, Object object) {
        JSONObject member = new JSONObject();
        member.put("name", name);
        member.put("value", new JSONObject().put(typeName, object));
        data.put(member);
        return this;
    }

    public XMLBodyRequest put(String name, Object object) {
        JSONObject member = new JSONObject();
        member.put("name", name);
        member.put("value", object);
        data.put(member);
        return this;
    }

    public String createXMLRequest(String methodName) {
        // methodName is spliced into the JSON text without quotes, so it must parse as a single
        // value. The six closing braces in tmp close the six objects opened here.
        String JSON = "{\"methodCall\":{\"methodName\":" + methodName
                + ",\"params\":{\"param\":{\"value\":{\"struct\":{\"member\":";
        String tmp = "}}}}}}";
        JSONObject jsonObject = new JSONObject(JSON + data.toString() + tmp);

        return "<?xml version=\"1.0\"?>" + XML.toString(jsonObject);
    }
}
