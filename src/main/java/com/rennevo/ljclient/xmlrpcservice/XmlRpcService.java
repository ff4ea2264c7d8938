/*
 * Runs network and database jobs for the client on up to three background HandlerThreads.
 * onStartCommand maps each intent action to an internal job code, picks a worker with
 * getServiceHandler and queues a message carrying the start id, the job code and the intent. The
 * worker runs the job, replies through the intent's ResultReceiver with the calling intent
 * attached, and then calls stopIfIdle. The service stops once no worker is running or holding a
 * job. The database helper is opened on first use and released in onDestroy, which also quits
 * every worker looper.
 */
package com.rennevo.ljclient.xmlrpcservice;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.Log;

import com.rennevo.ljclient.LJServer;
import com.rennevo.ljclient.Preferences;
import com.rennevo.ljclient.db.DatabaseHelper;
import com.rennevo.ljclient.imageservice.ImageService;
import com.rennevo.ljclient.objects.FriendGroupsFilter;
import com.rennevo.ljclient.objects.LJFriendsPageEntry;
import com.rennevo.ljclient.objects.LJJournalEntry;
import com.rennevo.ljclient.objects.LJLocalCachedImage;
import com.rennevo.ljclient.objects.LJPostComment;
import com.rennevo.ljclient.objects.LJUser;
import com.rennevo.ljclient.scrapbook.ScrapbookServer;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.galrirex.client.R;

import java.io.File;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;

public class XmlRpcService extends Service {
    static {
        // Registers the helper class with OpenHelperManager before any instance exists, so
        // getHelper's OpenHelperManager.getHelper call builds a DatabaseHelper.
        OpenHelperManager.setOpenHelperClass(DatabaseHelper.class);
    }

    /**
     * Intent actions that onStartCommand matches; XmlRpcServiceHelper sets them on the intents it
     * sends.
     */
    public static final String LOAD_FRIENDS_PAGE_MSG = "LOAD_FRIENDS_PAGE";
    public static final String LOAD_EVENTS = "LOAD_EVENTS";

    public static final String LOAD_COMMENTS_MSG = "LOAD_COMMENTS";
    public static final String ADD_COMMENT_MSG = "ADD_COMMENT";
    public static final String UPLOAD_IMAGES_MSG = "UPLOAD_IMAGES";
    public static final String CLEAR_CACHE_MSG = "CLEAR_CACHE";
    public static final String RESET_WORKER_THREADS_MSG = "RESET_WORKER_THREADS";

    /**
     * Extra keys shared by the request intents and the result bundles sent back to the receiver.
     */
    public static final String ARG_RECEIVER = "RESULT_RECEIVER";
    public static final String ARG_RESULT_EVENTS = "RESULT_EVENTS";
    public static final String ARG_CALLING_INTENT = "CALLING_INTENT";
    public static final String ARG_TALK_ID = "TALK_ID";
    public static final String ARG_EVENT_ID = "EVENT_ID";
    public static final String ARG_SKIP_EVENTS = "SKIP_EVENTS";
    public static final String ARG_PAGE_SIZE = "PAGE_SIZE";
    public static final String ARG_SUBJECT = "SUBJECT";
    public static final String ARG_BODY = "BODY";
    public static final String ARG_USERPIC = "USERPIC";
    public static final String ARG_ERROR_MSG = "ERROR_MSG";
    public static final String ARG_JOURNAL = "JOURNAL";
    public static final String ARG_IMAGES_ARRAY = "IMAGES_ARRAY";
    public static final String ARG_IMAGE_ALBUM = "IMAGE_ALBUM";
    public static final String ARG_IMAGE_UPLOAD_IN_PROGRESS = "IMAGE_UPLOAD_IN_PROGRESS";
    public static final String ARG_CLEAR_USER = "CLEAR_USER";
    public static final String ARG_SAVE_TO_DB = "SAVE_TO_DB";

    /**
     * Result codes passed to ResultReceiver.send.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = 1;

    /**
     * Job codes carried in Message.arg2; handleMessage switches on them.
     */
    private static final int LOAD_FRIENDS_PAGE_THREAD_MSG = 0;
    private static final int LOAD_COMMENTS_THREAD_MSG = 1;
    private static final int ADD_COMMENT_THREAD_MSG = 2;
    private static final int LOAD_EVENTS_THREAD_MSG = 3;
    private static final int UPLOAD_IMAGES_THREAD_MSG = 4;
    private static final int CLEAR_CACHE_THREAD_MSG = 5;
    /**
     * Every job message uses this one what-value, so hasMessages and removeMessages with it find
     * all pending jobs on a worker.
     */
    private static final int THREAD_MSG_ID = 456;

    private static final int MAX_THREADS = 3;

    private ArrayList<ServiceHandler> mServiceHandlers;
    private DatabaseHelper mDatabaseHelper;
    /**
     * Round-robin index into mServiceHandlers, used only once MAX_THREADS workers exist.
     */
    private int thread_selector = 0;
    /**
     * Highest start id whose job has finished; stopIfIdle passes it to stopSelf.
     */
    private int mStopId = 0;

    /**
     * Synchronized so workers on different threads share one helper; it is acquired on the first
     * call and released in onDestroy.
     */
    private synchronized DatabaseHelper getHelper() {
        if (mDatabaseHelper == null) {
            mDatabaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return mDatabaseHelper;
    }

    /**
     * Returns the first worker that is not running a job; queued messages are not counted, so an
     * idle worker with pending jobs can still be picked. If none is idle and the cap is reached,
     * workers are handed out in turn. For example, with three busy workers and thread_selector at
     * 3, the index resets to 0, worker 0 is returned and the selector becomes 1. Otherwise a new
     * thread is started and added.
     */
    public synchronized ServiceHandler getServiceHandler() {
        Log.d("ImageService", "Worker threads running: " + mServiceHandlers.size());

        /* check for unused worker threads */
        for (ServiceHandler h : mServiceHandlers) {
            if (!h.isBusy()) {
                Log.d("ImageService", "Returning existing worker thread");
                return h;
            }
        }
        /* If max active thread count has been reached
         * return existing service handlers in round-robin manner */
        if (mServiceHandlers.size() >= MAX_THREADS) {
            if (thread_selector >= mServiceHandlers.size()) {
                thread_selector = 0;
            }
            Log.d("ImageService", "MAX_THREADS reached, return worker thread " + thread_selector);

            return mServiceHandlers.get(thread_selector++);
        }

        Log.d("ImageService", "Creating new worker thread");
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started before getLooper can return its looper.
        thread.start();

        ServiceHandler h = new ServiceHandler(thread.getLooper());
        mServiceHandlers.add(h);
        return h;
    }

    /**
     * Drops only the jobs still waiting in each worker's queue; a job already running goes on.
     * Dropped jobs never send a result and never reach stopIfIdle.
     */
    private void clearWorkerThreadQueues() {
        Log.d("XmlRpcService", "Worker threads running: " + mServiceHandlers.size());
        for (ServiceHandler h : mServiceHandlers) {
            if (h.hasMessages(THREAD_MSG_ID)) {
                Log.d("ImageService", "Clearing message queue" + mServiceHandlers.size());
                h.removeMessages(THREAD_MSG_ID);
            }
        }
    }

    /**
     * Called by a worker when its job ends. The service stops only once no worker runs or holds a
     * job, and then with the newest start id finished so far, so a start that arrives meanwhile
     * keeps it running.
     */
    private synchronized void stopIfIdle(int startId) {
        // Keeps the highest id seen: if id 5 finishes after id 7, mStopId stays 7.
        mStopId = Math.max(mStopId, startId);
        for (ServiceHandler h : mServiceHandlers) {
            if (h.isBusy() || h.hasMessages(THREAD_MSG_ID)) {
                return;
            }
        }
        stopSelf(mStopId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; they can only start the service.
        return null;
    }

    @Override
    public void onCreate() {
        Log.d("XmlRpcService", "OnCreate");
        // The list must exist before the first onStartCommand, which reaches getServiceHandler.
        mServiceHandlers = new ArrayList<ServiceHandler>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        for (ServiceHandler h : mServiceHandlers) {
            // Quitting each looper ends its thread, and any jobs still queued on it are discarded.
            h.getLooper().quit();
        }

        // Released only if getHelper ever acquired it, so each acquire is paired with one release.
        if (mDatabaseHelper != null) {
            OpenHelperManager.releaseHelper();
            mDatabaseHelper = null;
        }
    }

    /**
     * A null intent, a missing action or an unknown action stops this start id without doing any
     * work. A recognised job is queued with its startId, and the worker hands that id to
     * stopIfIdle when it finishes. RESET_WORKER_THREADS clears the queues and stops its own id.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            stopSelf(startId);
        } else if (intent.getAction() == null) {
            stopSelf(startId);
        } else {
            Log.d("XmlRpcService", "OnStartCommand " + intent.getAction());
            if (intent.getAction().equals(LOAD_FRIENDS_PAGE_MSG)) {
                ServiceHandler h = getServiceHandler();
                // Each job is queued the same way: the shared what-value, the start id in arg1,
                // the job code in arg2 and the intent in obj.
                Message msg = h.obtainMessage(THREAD_MSG_ID);
                msg.arg1 = startId;
                msg.arg2 = LOAD_FRIENDS_PAGE_THREAD_MSG;
                msg.obj = intent;
                h.sendMessage(msg);
            } else if (intent.getAction().equals(RESET_WORKER_THREADS_MSG)) {
                clearWorkerThreadQueues();
                stopSelf(startId);
            } else if (intent.getAction().equals(LOAD_COMMENTS_MSG)) {
                ServiceHandler h = getServiceHandler();
                Message msg = h.obtainMessage(THREAD_MSG_ID);
                msg.arg1 = startId;
                msg.arg2 = LOAD_COMMENTS_THREAD_MSG;
                msg.obj = intent;
                h.sendMessage(msg);
            } else if (intent.getAction().equals(ADD_COMMENT_MSG)) {
                ServiceHandler h = getServiceHandler();
                Message msg = h.obtainMessage(THREAD_MSG_ID);
                msg.arg1 = startId;
                msg.arg2 = ADD_COMMENT_THREAD_MSG;
                msg.obj = intent;
                h.sendMessage(msg);
            } else if (intent.getAction().equals(LOAD_EVENTS)) {
                ServiceHandler h = getServiceHandler();
                Message msg = h.obtainMessage(THREAD_MSG_ID);
                msg.arg1 = startId;
                msg.arg2 = LOAD_EVENTS_THREAD_MSG;
                msg.obj = intent;
                h.sendMessage(msg);
            } else if (intent.getAction().equals(UPLOAD_IMAGES_MSG)) {
                ServiceHandler h = getServiceHandler();
                Message msg = h.obtainMessage(THREAD_MSG_ID);
                msg.arg1 = startId;
                msg.arg2 = UPLOAD_IMAGES_THREAD_MSG;
                msg.obj = intent;
                h.sendMessage(msg);
            } else if (intent.getAction().equals(CLEAR_CACHE_MSG)) {
                /* Pending work is dropped before the cache cleanup is queued */
                clearWorkerThreadQueues();
                ServiceHandler h = getServiceHandler();
                Message msg = h.obtainMessage(THREAD_MSG_ID);
                msg.arg1 = startId;
                msg.arg2 = CLEAR_CACHE_THREAD_MSG;
                msg.obj = intent;
                h.sendMessage(msg);
            } else {
                stopSelf(startId);
            }
        }
        // START_STICKY lets the system restart the service after it is killed, passing a null
        // intent, which the first branch stops at once.
        return START_STICKY;
    }

    /**
     * Runs jobs one at a time on its looper's thread. mBusy stays true from the start of a job
     * until it ends.
     */
    private final class ServiceHandler extends Handler {
        /**
         * Set and cleared by the worker's own thread; getServiceHandler and stopIfIdle read it to
         * decide whether the worker is free.
         */
        private boolean mBusy = false;

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        public boolean isBusy() {
            return mBusy;
        }

        @Override
        public void handleMessage(Message msg) {
            mBusy = true;

            Intent intent = (Intent) msg.obj;
            // Each branch reports through this receiver. The bundle b carries the original intent,
            // so the caller can tell which request a reply belongs to.
            ResultReceiver receiver = intent.getParcelableExtra(ARG_RECEIVER);
            Bundle b = new Bundle();
            b.putParcelable(ARG_CALLING_INTENT, intent);
            // Kept so stopIfIdle gets this job's start id once the job ends.
            int startId = msg.arg1;

            switch (msg.arg2) {
                case LOAD_FRIENDS_PAGE_THREAD_MSG: {
                    // Defaults are a page of 20 and no skip.
                    int items_show = intent.getIntExtra(ARG_PAGE_SIZE, 20);
                    int skip = intent.getIntExtra(ARG_SKIP_EVENTS, 0);
                    FriendGroupsFilter groups_filter = Preferences.getFriendsFilter();
                    int result = RESULT_OK;
                    ArrayList<LJFriendsPageEntry> events = LJServer.getFriendsPage(items_show, skip, groups_filter);
                    if (events != null) {
                        // A skip of 0 means the first page: it replaces the stored friends list.
                        // Later pages, for example skip 20, are appended.
                        if (skip == 0) {
                            getHelper().updateDataList(events, LJFriendsPageEntry.class);
                        } else {
                            getHelper().addObjectsToTable(events, LJFriendsPageEntry.class);
                        }
                        b.putSerializable(ARG_RESULT_EVENTS, events);
                    } else {
                        // A null list from the server is the only error signal here, and no error
                        // message is added.
                        result = RESULT_ERROR;
                    }
                    receiver.send(result, b);
                    break;
                }
                case LOAD_COMMENTS_THREAD_MSG: {
                    // Missing ids default to -1.
                    int post_id = intent.getIntExtra(ARG_EVENT_ID, -1);
                    long talk_id = intent.getLongExtra(ARG_TALK_ID, -1);
                    int skip = intent.getIntExtra(ARG_SKIP_EVENTS, 0);
                    String journal = intent.getStringExtra(ARG_JOURNAL);
                    Log.d("megatest_commentsparams", "" + post_id + " " + talk_id + " " + skip + " " + journal);
                    int result = RESULT_OK;

                    ArrayList<LJPostComment> comments = LJServer.getComments(post_id,
                            talk_id, journal, skip);
                    if (comments != null) {
                        b.putSerializable(ARG_RESULT_EVENTS, comments);
                    } else {
                        result = RESULT_ERROR;
                    }
                    receiver.send(result, b);
                    break;
                }
                case ADD_COMMENT_THREAD_MSG: {
                    String subject = intent.getStringExtra(ARG_SUBJECT);
                    String body = intent.getStringExtra(ARG_BODY);
                    String journal = intent.getStringExtra(ARG_JOURNAL);
                    String userpic = intent.getStringExtra(ARG_USERPIC);
                    int post_id = intent.getIntExtra(ARG_EVENT_ID, -1);
                    /* the parent talk id is stored as a long extra */
                    int parent_id = (int) intent.getLongExtra(ARG_TALK_ID, -1);
                    int result = RESULT_OK;

                    // A false result becomes RESULT_ERROR, with the server's message when there is
                    // one. An UnknownHostException becomes RESULT_ERROR with the localized
                    // no-connection text.
                    try {
                        boolean addCommentResult = LJServer.addComment(subject, body,
                                journal, userpic, post_id, parent_id);
                        if (!addCommentResult) {
                            result = RESULT_ERROR;
                            String err_msg = LJServer.getErrorMessage();
                            if (err_msg != null) {
                                b.putString(ARG_ERROR_MSG, err_msg);
                            }
                        }
                    } catch (UnknownHostException e) {
                        result = RESULT_ERROR;
                        String err_msg = XmlRpcService.this.getString(R.string.common_no_connection);
                        b.putString(ARG_ERROR_MSG, err_msg);
                    }

                    receiver.send(result, b);
                    break;
                }
                case LOAD_EVENTS_THREAD_MSG: {
                    int skip = intent.getIntExtra(ARG_SKIP_EVENTS, 0);
                    String journal = intent.getStringExtra(ARG_JOURNAL);
                    // Saving defaults to true; the journal-specific getEvents helper sends false,
                    // which leaves the stored events untouched.
                    boolean saveToDB = intent.getBooleanExtra(ARG_SAVE_TO_DB, true);
                    int result = RESULT_OK;
                    ArrayList<LJJournalEntry> events = LJServer.getEvents(skip, journal);
                    if (events != null) {
                        if (saveToDB) {
                            // When saving, the first page clears the stored events before
                            // inserting; later pages are appended.
                            if (skip == 0) {
                                getHelper().removeEvents();
                            }
                            getHelper().addObjectsToTable(events, LJJournalEntry.class);
                        }
                        b.putSerializable(ARG_RESULT_EVENTS, events);
                    } else {
                        result = RESULT_ERROR;
                    }
                    receiver.send(result, b);
                    break;
                }
                case UPLOAD_IMAGES_THREAD_MSG: {
                    String imageAlbum = intent.getStringExtra(ARG_IMAGE_ALBUM);
                    String[] images = intent.getStringArrayExtra(ARG_IMAGES_ARRAY);
                    String[] results = new String[images.length];
                    LJUser u = getHelper().getUser();
                    String url;
                    // Entries starting with "http" are kept as they are. Every other entry is
                    // uploaded with the stored user's login and password hash. Each result goes
                    // into the same index as its source.
                    for (int i = 0; i < images.length; i++) {
                        url = images[i];
                        if (url.startsWith("http")) {
                            results[i] = url;
                        } else {
                            results[i] = ScrapbookServer.uploadImage(XmlRpcService.this, imageAlbum, url,
                                    u.getLoginName(), u.getPasswordHash());
                        }
                        // The same bundle is reused for every send. For 3 images the receiver gets
                        // three in-progress sends and then a final one with the flag false and the
                        // results array, four in all.
                        b.putBoolean(ARG_IMAGE_UPLOAD_IN_PROGRESS, true);
                        receiver.send(XmlRpcService.RESULT_OK, b);
                    }
                    b.putBoolean(ARG_IMAGE_UPLOAD_IN_PROGRESS, false);
                    b.putStringArray(ARG_IMAGES_ARRAY, results);
                    receiver.send(XmlRpcService.RESULT_OK, b);

                    break;
                }
                case CLEAR_CACHE_THREAD_MSG: {
                    // The user is cleared only when asked, and cleanupDatabase always runs. The
                    // image cache table and the cache files are cleared only when external storage
                    // is writable.
                    boolean clear_user = intent.getBooleanExtra(ARG_CLEAR_USER, false);
                    getHelper().cleanupDatabase(clear_user);
                    if (isExternalStorageWritable()) {
                        Log.d("ImageService", "Starting database cleanup...");
                        try {
                            getHelper().cleanupTable(LJLocalCachedImage.class);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        Log.d("ImageService", "Database cleanup complete");
                        Log.d("ImageService", "Removing cache files...");
                        String cache_folder = ImageService.getExternalImageCacheDir(XmlRpcService.this).getPath();
                        File cache_folder_object = new File(cache_folder);
                        if (cache_folder_object.exists()) {
                            for (File f : cache_folder_object.listFiles()) {
                                // Files whose path contains "default" are kept.
                                if (!f.getPath().contains("default")) {
                                    f.delete();
                                }
                            }
                        }
                        Log.d("ImageService", "Cache cleaned");
                    }
                    receiver.send(XmlRpcService.RESULT_OK, b);
                    break;
                }
            }
            // mBusy is cleared before stopIfIdle so that this worker counts as idle in that check.
            mBusy = false;
            stopIfIdle(startId);
        }
    }

    /* Checks if external storage is mounted for writing */
    private boolean isExternalStorageWritable() {
        // Returns true only for MEDIA_MOUNTED; read-only or any other state gives false.
        boolean result = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            result = false;
        }
        return result;
    }
}
