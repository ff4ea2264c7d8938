/*
 * Deletes one journal post and then updates whichever screen started the deletion. onPreExecute
 * shows a cancellable progress dialog and builds an OAuth-signed XML-RPC body carrying only
 * usejournal and ditemid under the method name LJ.XMLRPC.editevent. onPostExecute parses the XML
 * reply and acts on the host screen's concrete type. The progress dialog is hidden on the reply
 * path and on both error paths.
 */
package com.galrirex.client.asynctask;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.galrirex.client.BaseActivity;
import com.galrirex.client.FeedDetailActivity;
import com.galrirex.client.FilterByTagActivity;
import com.galrirex.client.MainActivity;
import com.galrirex.client.ProfileDetailActivity;
import com.galrirex.client.R;
import com.galrirex.client.http.VolleyAsyncTask;
import com.galrirex.client.http.VolleyRequest;
import com.galrirex.client.oauth.OAuth;
import com.galrirex.client.utils.LJLog;
import com.galrirex.client.utils.XMLBodyRequest;
import com.galrirex.client.utils.XMLBodyResponse;
import com.galrirex.client.xml2json.JSONObject;

import java.util.ArrayList;

public class DeleteEventAsyncTask extends VolleyAsyncTask {
    long ditemid;
    String usejournal = "";

    BaseActivity activity;

    public DeleteEventAsyncTask(Context context, RequestQueue request_queue, int method, String url, long ditemid, String usejournal) {
        super(context, request_queue, method, url);
        this.ditemid = ditemid;
        this.usejournal = usejournal;

        // The context must be a BaseActivity, or this cast throws; every later step uses this
        // field for dialogs and screen updates.
        activity = (BaseActivity) context;
    }

    @Override
    public void onPreExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int position) {
        activity.showProgressDialog(activity.getString(R.string.delete_post), new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the dialog cancels the request at this task's position in the shared
                // request list, not the whole queue.
                arrayRequest.get(position).cancel();
            }
        });

        XMLBodyRequest request = new XMLBodyRequest();
        request.setOauth(true);
        request.put("usejournal", "string", usejournal);
        request.put("ditemid", "string", ditemid);

        // The request is signed before the XML body is attached in the next steps.
        OAuth.getInstance().signVolleyRequest(arrayRequest.get(position));
        String postData = request.createXMLRequest("LJ.XMLRPC.editevent");
        arrayRequest.get(position).setPostData(postData);
    }

    @Override
    public void onPostExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int position, String result) {
        // A null result skips parsing but still reaches the dialog hide at the end.
        if (result != null) {
            try {
                JSONObject response = XMLBodyResponse.parseXMLResponse(result);
                // An itemid in the reply's value object is the only thing treated as success.
                if (response.getJSONObject("value").has("itemid")) {
                    // Each screen type gets its own update; any other BaseActivity subclass gets
                    // no update, only the hidden dialog.
                    if (activity instanceof MainActivity) {
                        MainActivity main = (MainActivity) activity;
                        main.deletePost(ditemid);
                    } else if (activity instanceof ProfileDetailActivity) {
                        ProfileDetailActivity profile = (ProfileDetailActivity) activity;
                        profile.deleteFeed(ditemid);
                    } else if (activity instanceof FilterByTagActivity) {
                        FilterByTagActivity filter = (FilterByTagActivity) activity;
                        filter.refreshFeed();
                    } else if (activity instanceof FeedDetailActivity) {
                        // The detail screen hands its caller a result with action "Delete Event"
                        // and the ditemid, then closes itself.
                        Intent intent = new Intent();
                        intent.setAction("Delete Event");
                        intent.putExtra("ditemid", ditemid);
                        activity.setResult(Activity.RESULT_OK, intent);
                        activity.finish();
                    }
                } else if (response.getJSONObject("value").has("faultCode")) {
                    // A faultCode reply shows the server's faultString to the user.
                    activity.showAlertDialog(response.getJSONObject("value").getString("faultString"));
                } else {
                    LJLog.log(new Exception("Error: " + response.toString()));
                }
            } catch (Exception e) {
                // Parse failures and missing value keys end here and are only logged.
                LJLog.log("Error: " + e.toString());
            }
        }

        activity.hideProgressDialog();
    }

    @Override
    public void onErrorExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int position, VolleyError error) {
        // A request error only closes the dialog; the user sees no message.
        activity.hideProgressDialog();
    }

    @Override
    public void onErrorBeforeRun(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int position) {
        activity.hideProgressDialog();
    }
}
