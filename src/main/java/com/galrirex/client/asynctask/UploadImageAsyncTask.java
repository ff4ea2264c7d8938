/*
 * Uploads one picture from a content Uri into an album off the UI thread. doInBackground reads the
 * whole file into memory, writes it as the single "file" part of a multipart POST signed for the
 * URL and method only, and reads the JSON reply. It returns either the picture's URL or an
 * Exception instead of throwing, and onPostExecute, on the UI thread, sends a String to callback
 * and anything else to onError.
 */
package com.galrirex.client.asynctask;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.galrirex.client.oauth.OAuth;
import com.galrirex.client.sharedpreference.LJSharedPreference;
import com.galrirex.client.utils.Utils;
import com.galrirex.client.xml2json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads one picture into the user's album (multipart/form-data, one part "file") and hands its
 * web address to the callback.
 */
public class UploadImageAsyncTask extends AsyncTask<Void, Void, Object> {
    Context mContext;
    int mAlbumId;
    String mFileUri;
    UploadImageCallback mCallback;

    /**
     * The callback is called without a null check, so callers must pass one.
     */
    public static void upload(Context context, int albumId, String fileUri, UploadImageCallback callback) {
        UploadImageAsyncTask task = new UploadImageAsyncTask();
        task.mContext = context;
        task.mAlbumId = albumId;
        task.mFileUri = fileUri;
        task.mCallback = callback;
        task.execute();
    }

    /** Returns the picture's address, or the Exception that stopped the upload. */
    @Override
    protected Object doInBackground(Void... params) {
        InputStream in = null;
        HttpURLConnection conn = null;
        try {
            // The stored user info must hold "userid", since otherwise the parse fails and the
            // exception is handed to onError.
            String userId = "" + new JSONObject(LJSharedPreference.getUserInfo(mContext)).get("userid");
            String url = "https://api.example:81/os/1.0/rest/mediaItems/" + userId + "/" + mAlbumId;
            Uri uri = Uri.parse(mFileUri);
            // The resolver's type may be null, and the part then says image/jpeg.
            String type = mContext.getContentResolver().getType(uri);
            // The Uri's last path segment becomes the part's filename.
            String name = uri.getLastPathSegment();
            in = mContext.getContentResolver().openInputStream(uri);
            // The whole file is held in memory before the connection is opened.
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0;) {
                data.write(buffer, 0, n);
            }
            in.close();

            // The current time in milliseconds makes the boundary differ between uploads.
            String boundary = "----LJAppBoundary" + System.currentTimeMillis();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Only the URL and method are signed, and the multipart body is not part of the
            // signature.
            conn.setRequestProperty("Authorization", OAuth.getInstance().createHeaderSignRequest(url, "POST"));
            OutputStream out = conn.getOutputStream();
            // The part is laid out as "--boundary", CRLF, the Content-Disposition line, CRLF, the
            // Content-Type line, a blank line, the raw bytes, then CRLF and "--boundary--" as the
            // closing line.
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                    + "\"\r\nContent-Type: " + (type != null ? type : "image/jpeg") + "\r\n\r\n").getBytes("UTF-8"));
            data.writeTo(out);
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.close();

            int status = conn.getResponseCode();
            // Status 400 and above is read from the error stream, which may be null, and the loop
            // then leaves the text empty.
            InputStream response = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            for (int n; response != null && (n = response.read(buffer)) > 0;) {
                text.write(buffer, 0, n);
            }
            conn.disconnect();
            Utils.log("ResponseUploadImage", text.toString("UTF-8"));
            // A reply that is not JSON throws here and is returned as that exception.
            JSONObject result = new JSONObject(text.toString("UTF-8"));
            // Both HTTP 200 and a JSON status of "OK" are needed, and the address is then
            // result.url.
            if (status == HttpURLConnection.HTTP_OK && result.has("status") && result.getString("status").equals("OK")) {
                return result.getJSONObject("result").getString("url");
            }
            // Any other reply becomes an Exception carrying the status code and the reply text.
            return new Exception("Upload failed: " + status + " " + text.toString("UTF-8"));
        } catch (Exception e) {
            return e;
        } finally {
            // Runs on every path, so the stream and connection are released even when an exception
            // skipped the close and disconnect above.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // Every non-String result is an Exception, because doInBackground returns nothing else.
        if (result instanceof String) {
            mCallback.callback((String) result);
        } else {
            mCallback.onError((Exception) result);
        }
    }

    public interface UploadImageCallback {
        public void callback(String url);

        public void onError(Exception errorMsg);
    }
}
