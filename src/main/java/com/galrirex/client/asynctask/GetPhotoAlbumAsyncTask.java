/*
 * Finds the id of the user's photo album and passes it to a caller-supplied callback. The static
 * excute is the entry point: it sets the activity and callback fields that the constructor leaves
 * unset, then starts the request. The request is OAuth-signed only when the user is logged in. If
 * the response is OK but holds no album, the work is handed to CreateAlbumAsyncTask together with
 * the same activity and callback.
 */
package com.galrirex.client.asynctask;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.galrirex.client.BaseActivity;
import com.galrirex.client.http.VolleyAsyncTask;
import com.galrirex.client.http.VolleyRequest;
import com.galrirex.client.oauth.OAuth;
import com.galrirex.client.sharedpreference.LJSharedPreference;
import com.galrirex.client.utils.Utils;
import com.galrirex.client.xml2json.JSONArray;
import com.galrirex.client.xml2json.JSONObject;

import java.util.ArrayList;

public class GetPhotoAlbumAsyncTask extends VolleyAsyncTask {
    BaseActivity mActivity;
    GetAlbumCallback mCallback;
    String ALBUM_NAME = "ljapp_photo_album";

    public GetPhotoAlbumAsyncTask(Context context, RequestQueue request_queue, int method, String url) {
        super(context, request_queue, method, url);
        Utils.log("RequestGetPhotoAlbum", url);
    }

    public static void excute(BaseActivity mActivity, RequestQueue mRequestQueue, int mMethod, String mUrl, GetAlbumCallback mCallback) {
        GetPhotoAlbumAsyncTask task = new GetPhotoAlbumAsyncTask(mActivity, mRequestQueue, mMethod, mUrl);
        task.mActivity = mActivity;
        task.mCallback = mCallback;

        task.execute();
    }

    @Override
    public void onPreExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int position) {
        if (LJSharedPreference.isLogin(mActivity)) {
            OAuth.getInstance().signVolleyRequest(arrayRequest.get(position));
        }
    }

    @Override
    public void onPostExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int position, String result) {
        Utils.log("ResponseGetPhotoAlbum", result);
        JSONObject resultResponse = new JSONObject(result);
        // The value -1 means no album was found. For example, a result of [{"id":42},{"id":7}]
        // gives 42, while an empty array leaves -1.
        int albumId = -1;
        if (resultResponse.has("status") && resultResponse.getString("status").equals("OK")) {
            if (resultResponse.has("result")) {
                JSONArray arrayResult = resultResponse.getJSONArray("result");
                if (arrayResult.length() > 0) {
                    // Only the first entry of the result array is used.
                    albumId = arrayResult.getJSONObject(0).getInt("id");
                }
            }
            if (albumId != -1) {
                if (mCallback != null) {
                    mCallback.callback(albumId);
                }
            } else {
                // An OK reply with no album is not reported as an error here; the album-creation
                // task receives the callback instead.
                CreateAlbumAsyncTask.excute(mActivity, mCallback);
            }
        } else {
            // This branch runs when status is missing or is not "OK".
            if (mCallback != null) {
                mCallback.onError("Failed to get album");
            }
        }
    }

    @Override
    public void onErrorExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int position, VolleyError error) {
        if (mCallback != null) {
            if (error != null) {
                mCallback.onError(error.getMessage());
            } else {
                // A null VolleyError is reported as an empty message.
                mCallback.onError("");
            }
        }
    }

    @Override
    public void onErrorBeforeRun(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int position) {
        if (mCallback != null) {
            mCallback.onError("");
        }
    }

    /**
     * Callers receive either an album id or an error message, which may be empty.
     */
    public interface GetAlbumCallback {
        public void callback(int albumId);

        public void onError(String message);
    }
}
