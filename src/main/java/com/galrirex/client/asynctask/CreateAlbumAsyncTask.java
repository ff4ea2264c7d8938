/*
 * Creates a photo album named ljapp_photo_album for the logged-in user with one signed JSON POST.
 * The static excute builds the URL from the stored user id and attaches the callback, and then the
 * request hooks fill, send and answer. Each outcome reaches the callback either as the new album's
 * id or as an error message, and every call is guarded because the callback may be null.
 */
package com.galrirex.client.asynctask;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.galrirex.client.BaseActivity;
import com.galrirex.client.http.VolleyAsyncTask;
import com.galrirex.client.http.VolleyRequest;
import com.galrirex.client.oauth.OAuth;
import com.galrirex.client.sharedpreference.LJSharedPreference;
import com.galrirex.client.utils.Utils;
import com.galrirex.client.xml2json.JSONObject;

import java.util.ArrayList;

/**
 * Creates the user's photo album and reports its id to the callback.
 */
public class CreateAlbumAsyncTask extends VolleyAsyncTask {
    static final String ALBUM_NAME = "ljapp_photo_album";
    GetPhotoAlbumAsyncTask.GetAlbumCallback mCallback;

    public CreateAlbumAsyncTask(BaseActivity activity, String url) {
        super(activity, activity.mRequestQueue, Request.Method.POST, url);
        Utils.log("RequestCreateAlbum", url);
    }

    /**
     * Reads "userid" from the stored user info, so it needs a finished login, since otherwise the
     * JSON parse or get fails before any request is made.
     */
    public static void excute(BaseActivity mActivity, GetPhotoAlbumAsyncTask.GetAlbumCallback mCallback) {
        String userId = "" + new JSONObject(LJSharedPreference.getUserInfo(mActivity)).get("userid");
        CreateAlbumAsyncTask task = new CreateAlbumAsyncTask(mActivity, "https://api.example:81/os/1.0/rest/albums/" + userId + "/@self");
        task.mCallback = mCallback;
        task.execute();
    }

    @Override
    public void onPreExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int position) {
        VolleyRequest request = arrayRequest.get(position);
        try {
            request.getHeaders().put("Content-Type", "application/json");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The body is {"title":"ljapp_photo_album"}, sent with the Content-Type set just above.
        request.setPostData(new JSONObject().put("title", ALBUM_NAME).toString());
        OAuth.getInstance().signVolleyRequest(request);
    }

    @Override
    public void onPostExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int position, String result) {
        Utils.log("ResponseCreateAlbum", result);
        JSONObject response = new JSONObject(result);
        // Success needs status "OK" and a "result" object, and the callback then gets result.id.
        // Any other reply gets the fixed failure message.
        if (response.has("status") && response.getString("status").equals("OK") && response.has("result")) {
            if (mCallback != null) {
                mCallback.callback(response.getJSONObject("result").getInt("id"));
            }
        } else if (mCallback != null) {
            mCallback.onError("Failed to create album");
        }
    }

    @Override
    public void onErrorExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int position, VolleyError error) {
        if (mCallback != null) {
            // Falls back to "" when Volley gives no error or no message.
            mCallback.onError(error != null && error.getMessage() != null ? error.getMessage() : "");
        }
    }

    @Override
    public void onErrorBeforeRun(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int position) {
        if (mCallback != null) {
            // An empty message here marks a failure that happened before the request was sent.
            mCallback.onError("");
        }
    }
}
