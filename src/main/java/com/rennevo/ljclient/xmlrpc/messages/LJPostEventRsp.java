/*
 * Holds the reply to a post request: the item id, anum, entry URL and any warnings, each field
 * tagged with the response parameter name it corresponds to. The getters only return the stored
 * values.
 */
package com.rennevo.ljclient.xmlrpc.messages;

import com.rennevo.ljclient.xmlrpc.annotations.LJParam;

public class LJPostEventRsp {
    public int getItemId() {
        return mItemId;
    }

    public int getAnum() {
        return mAnum;
    }

    public String getUrl() {
        return mUrl;
    }

    public String[] getWarnings() {
        return mWarnings;
    }

    @LJParam(paramName = "itemid")
    private int mItemId;

    @LJParam(paramName = "anum")
    private int mAnum;

    @LJParam(paramName = "url")
    private String mUrl;

    @LJParam(paramName = "warnings")
    private String[] mWarnings;
}
