/*
 * Static helpers that ask ImageService to do image work by starting it with an Intent whose action
 * names the job and whose extras carry its inputs. The load requests pass a
 * DetachableResultReceiver under "RESULT_RECEIVER" so the service can report back. The cache,
 * default-image and worker-reset requests carry only an action. Each call only sends the request
 * to the service and returns without waiting for the work.
 */
package com.rennevo.ljclient.imageservice;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.rennevo.ljclient.ui.DetachableResultReceiver;

public class ImageServiceHelper {

    /**
     * The path is logged before the request is sent; the other helpers log nothing.
     */
    public static void loadImage(final Context context, final String path, final int view_id,
            final int screen_orientation, final DetachableResultReceiver receiver) {
        
        Log.d("ImageServiceHelper", "LoadImage: " + path);
        
        final Intent i = new Intent(context, ImageService.class);
        i.putExtra("PATH", path);
        i.putExtra("SCREEN_ORIENTATION", screen_orientation);
        i.putExtra("RESULT_RECEIVER", receiver);
        // VIEW_ID and SCREEN_ORIENTATION are sent only by this request.
        i.putExtra("VIEW_ID", view_id);
        i.setAction("LOAD_IMAGE");
        context.startService(i);
    }
    
    public static void loadFriendpageImage(final Context context, final String path, final String placeholder_id,
            final DetachableResultReceiver receiver) {
        
        final Intent i = new Intent(context, ImageService.class);
        i.putExtra("PATH", path);
        i.putExtra("PLACEHOLDER_ID", placeholder_id);
        i.putExtra("RESULT_RECEIVER", receiver);
        i.setAction("LOAD_FRIENDSPAGE_IMAGE");
        context.startService(i);
    }
    
    public static void loadUserpicImage(final Context context, final String path, final String element_id,
            final String post_id, final DetachableResultReceiver receiver) {
        
        final Intent i = new Intent(context, ImageService.class);
        i.putExtra("PATH", path);
        // The element id travels under the PLACEHOLDER_ID key, the same key the friends-page
        // request uses.
        i.putExtra("PLACEHOLDER_ID", element_id);
        i.putExtra("POST_ID", post_id);
        i.putExtra("RESULT_RECEIVER", receiver);
        i.setAction("LOAD_USERPIC");
        context.startService(i);
    }
    
    public static void loadUserpicImageForUser(final Context context, 
            final String username, final String userpic_name, 
            final String element_id,
            final String post_id,
            final DetachableResultReceiver receiver) {
        
        // This uses the same LOAD_USERPIC action as loadUserpicImage but sends USERNAME and
        // USERPICNAME instead of PATH, so the two requests differ only in which extras are
        // present.
        final Intent i = new Intent(context, ImageService.class);
        i.putExtra("USERNAME", username);
        i.putExtra("USERPICNAME", userpic_name);
        i.putExtra("PLACEHOLDER_ID", element_id);
        i.putExtra("POST_ID", post_id);
        i.putExtra("RESULT_RECEIVER", receiver);
        i.setAction("LOAD_USERPIC");
        context.startService(i);
    }
    
    public static void saveDefaultImages(final Context context) {
        final Intent i = new Intent(context, ImageService.class);
        i.setAction("SAVE_DEFAULT_IMAGES");
        context.startService(i);
    }
    
    public static void clearCache(final Context context) {
        final Intent i = new Intent(context, ImageService.class);
        i.setAction("CLEAR_IMAGE_CACHE");
        context.startService(i);
    }
    
    public static void resetWorkerThreads(final Context context) {
        final Intent i = new Intent(context, ImageService.class);
        i.setAction("RESET_WORKER_THREADS");
        context.startService(i);
    }
}
