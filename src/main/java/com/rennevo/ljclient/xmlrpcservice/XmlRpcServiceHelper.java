/*
 * Static starters for XmlRpcService jobs. Each method puts its arguments into an intent under the
 * service's ARG_ keys, attaches the result receiver, sets the matching action and calls
 * startService. Results arrive later on the receiver: a result code plus a bundle that holds the
 * calling intent and the job's data or error message. No method waits for the job or checks its
 * arguments.
 */
package com.rennevo.ljclient.xmlrpcservice;

import android.content.Context;
import android.content.Intent;

import com.rennevo.ljclient.ui.DetachableResultReceiver;

public class XmlRpcServiceHelper {
    /**
     * A skip of 0 makes the service replace the stored friends page; any other skip appends to it.
     */
    public static void getFriendsPage(Context context, int items_show, int items_skip,
                                      DetachableResultReceiver receiver) {
        Intent i = new Intent(context, XmlRpcService.class);
        i.putExtra(XmlRpcService.ARG_PAGE_SIZE, items_show);
        i.putExtra(XmlRpcService.ARG_SKIP_EVENTS, items_skip);
        i.putExtra(XmlRpcService.ARG_RECEIVER, receiver);
        i.setAction(XmlRpcService.LOAD_FRIENDS_PAGE_MSG);
        context.startService(i);
    }

    /**
     * No journal and no save flag are set, so the service passes a null journal to getEvents and
     * saves the results. A skip of 0 clears the stored events first.
     */
    public static void getEvents(Context context, int items_skip,
                                 DetachableResultReceiver receiver) {
        Intent i = new Intent(context, XmlRpcService.class);
        i.putExtra(XmlRpcService.ARG_SKIP_EVENTS, items_skip);
        i.putExtra(XmlRpcService.ARG_RECEIVER, receiver);
        i.setAction(XmlRpcService.LOAD_EVENTS);
        context.startService(i);
    }

    /**
     * Sets the save flag to false, so events of the named journal are returned without changing
     * the stored events.
     */
    public static void getEvents(Context context, String journal, int items_skip,
                                 DetachableResultReceiver receiver) {
        Intent i = new Intent(context, XmlRpcService.class);
        i.putExtra(XmlRpcService.ARG_JOURNAL, journal);
        i.putExtra(XmlRpcService.ARG_SKIP_EVENTS, items_skip);
        i.putExtra(XmlRpcService.ARG_SAVE_TO_DB, false);
        i.putExtra(XmlRpcService.ARG_RECEIVER, receiver);
        i.setAction(XmlRpcService.LOAD_EVENTS);
        context.startService(i);
    }

    /**
     * The talk id is put as a long extra, which matches the service's getLongExtra read.
     */
    public static void getComments(Context context, int post_id, long talk_id, int skip, String journal,
                                   DetachableResultReceiver receiver) {
        Intent i = new Intent(context, XmlRpcService.class);
        i.putExtra(XmlRpcService.ARG_EVENT_ID, post_id);
        i.putExtra(XmlRpcService.ARG_TALK_ID, talk_id);
        i.putExtra(XmlRpcService.ARG_SKIP_EVENTS, skip);
        i.putExtra(XmlRpcService.ARG_RECEIVER, receiver);
        i.putExtra(XmlRpcService.ARG_JOURNAL, journal);
        i.setAction(XmlRpcService.LOAD_COMMENTS_MSG);
        context.startService(i);
    }

    /**
     * The parent talk id is sent as a long; the service reads it as a long and narrows it to int
     * before calling addComment.
     */
    public static void addComment(Context context, int post_id, long parent_talk_id,
                                  String subject, String body, String journal, String userpic,
                                  DetachableResultReceiver receiver) {
        Intent i = new Intent(context, XmlRpcService.class);
        i.putExtra(XmlRpcService.ARG_EVENT_ID, post_id);
        i.putExtra(XmlRpcService.ARG_TALK_ID, parent_talk_id);
        i.putExtra(XmlRpcService.ARG_SUBJECT, subject);
        i.putExtra(XmlRpcService.ARG_BODY, body);
        i.putExtra(XmlRpcService.ARG_JOURNAL, journal);
        i.putExtra(XmlRpcService.ARG_USERPIC, userpic);
        i.putExtra(XmlRpcService.ARG_RECEIVER, receiver);
        i.setAction(XmlRpcService.ADD_COMMENT_MSG);
        context.startService(i);
    }

    /**
     * Entries starting with "http" come back unchanged. The receiver gets one in-progress reply
     * per image, then a final reply holding the results array.
     */
    public static void uploadImages(Context context, String[] images,
                                    String image_album,
                                    DetachableResultReceiver receiver) {
        Intent i = new Intent(context, XmlRpcService.class);
        i.putExtra(XmlRpcService.ARG_IMAGE_ALBUM, image_album);
        i.putExtra(XmlRpcService.ARG_IMAGES_ARRAY, images);
        i.putExtra(XmlRpcService.ARG_RECEIVER, receiver);
        i.setAction(XmlRpcService.UPLOAD_IMAGES_MSG);
        context.startService(i);
    }

    /**
     * clear_user is passed on to cleanupDatabase. The service drops every queued job before
     * queuing this cleanup.
     */
    public static void clearCache(Context context, boolean clear_user,
                                  DetachableResultReceiver receiver) {
        Intent i = new Intent(context, XmlRpcService.class);
        i.putExtra(XmlRpcService.ARG_CLEAR_USER, clear_user);
        i.putExtra(XmlRpcService.ARG_RECEIVER, receiver);
        i.setAction(XmlRpcService.CLEAR_CACHE_MSG);
        context.startService(i);
    }
}
