/*
 * Loads, scales and caches images on background handler threads and reports each outcome through
 * the ResultReceiver carried in the request intent. onStartCommand turns each intent action into a
 * message code, checks the database cache record to choose between a cached read and a fresh load,
 * and posts the message to a worker returned by getServiceHandler. ServiceHandler.handleMessage
 * dispatches to loaders that read local files, previously saved copies or downloads. These loaders
 * write PNG copies under getExternalImageCacheDir and record them through DatabaseHelper, while
 * userpics also pass through an in-memory LruCache keyed by URL. handleMessage finishes by calling
 * stopSelf with the request's start id.
 */
package com.rennevo.ljclient.imageservice;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.ResultReceiver;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.rennevo.ljclient.LJServer;
import com.rennevo.ljclient.Preferences;
import com.rennevo.ljclient.db.DatabaseHelper;
import com.rennevo.ljclient.objects.LJLocalCachedImage;
import com.rennevo.ljclient.objects.LJUser;
import com.rennevo.ljclient.objects.LJUserpic;
import com.rennevo.ljclient.utils.ImageDownloader;
import com.rennevo.ljclient.utils.ImageUtils;
import com.rennevo.ljclient.utils.Size;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.galrirex.client.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * A started service only: onBind returns null, so callers talk to it solely through startService
 * intents and get answers back through the ResultReceiver extra.
 */
public class ImageService extends Service {

	/**
	 * Result codes passed as the resultCode of ResultReceiver.send; RESULT_IMAGE_CHACHED is sent
	 * as a second reply after RESULT_OK once the cache files have been written.
	 */
	public final static int RESULT_OK = 0;
	public final static int RESULT_OUT_OF_MEMORY = 1;
	public final static int RESULT_FILE_NOT_FOUND = 2;
	public final static int RESULT_EXTERNAL_STORAGE_NOT_AVAILABLE = 3;
	public final static int RESULT_IMAGE_DOWNLOAD_FAILED = 4;
	public final static int RESULT_IMAGE_CHACHED = 5;
	
	/**
	 * Bytes-bounded memory cache keyed by userpic URL, created in onCreate; the userpic paths are
	 * its only readers and writers, apart from the clear-cache job that empties it.
	 */
	private LruCache<String, Bitmap> mMemoryImagesCache;
	/**
	 * Workers, each with its own HandlerThread looper; the list grows lazily in getServiceHandler
	 * up to MAX_THREADS and the loopers are quit in onDestroy.
	 */
	private ArrayList<ServiceHandler> mServiceHandlers;
	/**
	 * Round-robin index into mServiceHandlers, used only once MAX_THREADS workers exist and none
	 * is idle.
	 */
	private int thread_selector = 0;
	/**
	 * Opened lazily by getHelper and released in onDestroy.
	 */
	private DatabaseHelper mDatabaseHelper;

	/**
	 * Extra keys read from the request intent.
	 */
	public static final String ARG_RECEIVER = "RESULT_RECEIVER";
	public static final String ARG_PATH = "PATH";
	public static final String ARG_SCREEN_ORIENTATION = "SCREEN_ORIENTATION";
	public static final String ARG_CALLING_INTENT = "CALLING_INTENT";

	/**
	 * Keys written into the result Bundle sent to the receiver.
	 */
	public static final String ARG_RESULT_IMAGE = "RESULT_IMAGE";
	public static final String ARG_RESULT_IMAGE_SIZE = "RESULT_IMAGE_SIZE";
	public static final String ARG_CACHE_IN_PROGRESS = "CACHE_IN_PROGRESS";
	public static final String ARG_IMAGE_PATH_LAND = "PATH_LAND";
	public static final String ARG_IMAGE_PATH_PORT = "PATH_PORT";
	public static final String ARG_IS_INLINE = "IS_INLINE";

	/**
	 * Extra keys used by userpic requests; ARG_DEFAULT is also written back onto the intent by
	 * loadUserpicList.
	 */
	public static final String ARG_USERNAME = "USERNAME";
	public static final String ARG_USERPICNAME = "USERPICNAME";
	public static final String ARG_DEFAULT = "DEFAULT";
	public static final String ARG_POST_ID = "POST_ID";
	public static final String ARG_VIEW_ID = "VIEW_ID";
	public static final String ARG_PLACEHOLDER_ID = "PLACEHOLDER_ID";
	
	/**
	 * Intent actions accepted by onStartCommand; any other action just stops the start request.
	 */
	public final static String LOAD_FP_IMAGE_MSG = "LOAD_FRIENDSPAGE_IMAGE";
	public final static String LOAD_IMAGE_MSG = "LOAD_IMAGE";
	public final static String LOAD_USERPIC_MSG = "LOAD_USERPIC";
	public final static String SAVE_DEFAULT_IMAGES_MSG = "SAVE_DEFAULT_IMAGES";
	
	public final static String CLEAR_IMAGE_CACHE_MSG = "CLEAR_IMAGE_CACHE";
	public final static String RESET_WORKER_THREADS_MSG = "RESET_WORKER_THREADS";
	
	/**
	 * Static, so the directory is resolved once and shared by every caller of the static
	 * getExternalImageCacheDir.
	 */
	private static File mLocalCacheDir;
	
	/**
	 * Every job message uses this one what code, so clearWorkerThreadQueues can drop all pending
	 * jobs with a single removeMessages; the job kind travels in arg2.
	 */
	private final static int THREAD_MSG_ID = 123;
	
	/**
	 * Job kinds carried in Message.arg2 and switched on in ServiceHandler.handleMessage.
	 */
	private final static int LOAD_IMAGE_THREAD_MSG = 0;
	private final static int LOAD_FP_IMAGE_THREAD_MSG = 1;
	private final static int LOAD_CACHED_IMAGE_THREAD_MSG = 2;
	private final static int LOAD_FP_CACHED_IMAGE_THREAD_MSG = 3;
	private final static int CLEAR_CACHE_THREAD_MSG = 4;
	private final static int LOAD_USERPIC_THREAD_MSG = 5;
	private final static int SAVE_DFLT_IMAGES_THREAD_MSG = 6;
	
	/**
	 * With a cap of 1 only one worker is ever created, so every request is queued behind the jobs
	 * already on that single thread.
	 */
	private final static int MAX_THREADS = 1;
	
	/**
	 * Subtracted from screen sizes to get target widths: on a 1080x1920 display the max dimension
	 * is 1810 and the min is 970.
	 */
	private final static int BITMAP_PADDING = 110;
	
	static {
		// Must be set before the first OpenHelperManager.getHelper call so ORMLite knows which
		// helper class to instantiate.
		OpenHelperManager.setOpenHelperClass(DatabaseHelper.class);
	}
	
	/**
	 * Synchronized because onStartCommand calls it on the main thread while workers call it on
	 * their own threads, and only one helper should be obtained.
	 */
	private synchronized DatabaseHelper getHelper() {
		
	    if (mDatabaseHelper == null) {
	    	mDatabaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
	    }
	    return mDatabaseHelper;
	}
	
	/**
	 * Returns true once an image has been sent from the memory cache or from the cached file on
	 * disk; returns false when cache_info is null or the file is missing, which tells callers to
	 * download instead.
	 */
	private boolean loadUserpic(LJUserpic cache_info, ResultReceiver receiver, Bundle bundle){
		boolean loaded =  false;
		if (cache_info != null) {
			String cached_path = getExternalImageCacheDir(this).getPath() + "/" + cache_info.getCachedFilename();
			Bitmap image = null;
			if(mMemoryImagesCache != null){
				// Same lock as the check-then-put in loadAndCacheUserpicImage; a memory hit
				// replies and returns without touching the disk or the database.
				synchronized (mMemoryImagesCache) {
					image = mMemoryImagesCache.get(cache_info.getUserpicUrl());
					if (image != null) {
						bundle.putParcelable(ARG_RESULT_IMAGE, image);
						bundle.putString(ARG_IMAGE_PATH_PORT, cached_path);
						receiver.send(ImageService.RESULT_OK, bundle);
						return true;
					}
				}
			}
			File cache_file = new File(cached_path);
			if (cache_file.exists()) {
				image = BitmapFactory.decodeFile(cached_path);
				if (image != null) {
					// The URL is checked because LruCache rejects null keys.
					if(mMemoryImagesCache != null && cache_info.getUserpicUrl() != null){
						mMemoryImagesCache.put(cache_info.getUserpicUrl(), image);
					}
				}
				// On a disk hit the record is passed to addUserpic before replying, and the file
				// path goes into the bundle alongside the decoded image.
				getHelper().addUserpic(cache_info);
				bundle.putParcelable(ARG_RESULT_IMAGE, image);
				bundle.putString(ARG_IMAGE_PATH_PORT, cached_path);
				receiver.send(ImageService.RESULT_OK, bundle);
				loaded = true;
			}
			
		}
		return loaded;
	}
	
	/**
	 * An empty URL returns without sending any reply to the receiver.
	 */
	private void loadUserpicByUrl(Intent intent, String userpic_url, ResultReceiver receiver, Bundle bundle){
		if(userpic_url.length() != 0){
			LJUserpic cache_info = getHelper().getUserpicByUrl(userpic_url);

			if(!loadUserpic(cache_info, receiver, bundle)){
				loadAndCacheUserpicImage(intent, userpic_url, receiver, bundle);
			}
		}
	}
	
	/**
	 * Two request forms: a direct userpic URL in ARG_PATH, or an owner name plus an optional
	 * userpic name.
	 */
	private void loadUserpic(Intent intent, ResultReceiver receiver, Bundle bundle) {
		String userpic_url = intent.getStringExtra(ARG_PATH);
		if(userpic_url != null){
			loadUserpicByUrl(intent, userpic_url, receiver, bundle);
		} else {

			
			String userpic_owner = intent.getStringExtra(ARG_USERNAME);
			String userpic_name = intent.getStringExtra(ARG_USERPICNAME);
			LJUserpic cache_info = null;
			// A named userpic is looked up by owner and name; without a name, only the logged-in
			// user's default is looked up locally, so other owners fall through to the server
			// list.
			if(userpic_name != null && userpic_name.length() != 0){
				cache_info = getHelper().getUserpicByUser(userpic_owner, userpic_name);
			} else {
				LJUser lj_user = getHelper().getUser();
				if(lj_user.getLoginName().equals(userpic_owner)){
					cache_info = getHelper().getDefaultUserpicForCurrentUser();
				}
			}
			
			// The else branch runs both when no record was found and when loadUserpic already
			// answered from cache, so a cached hit still fetches and syncs the list from LJServer.
			if(cache_info != null && !loadUserpic(cache_info, receiver, bundle)){
				loadAndCacheUserpicImage(intent, cache_info.getUserpicUrl(), receiver, bundle);
			} else {
				loadUserpicList(intent, receiver, bundle);
			}
			
		}
		
	}
	
	/**
	 * Fetches the owner's userpic list from LJServer and syncs each entry into the database,
	 * inserting new URLs and updating name, owner, default and current-user flags on known ones.
	 * It then sends the requested named userpic and the default userpic, so the receiver may get
	 * two replies. A null list sends nothing.
	 */
	private void loadUserpicList(Intent intent, ResultReceiver receiver, Bundle bundle){
		String userpic_owner = intent.getStringExtra(ARG_USERNAME);
		String userpic_name = intent.getStringExtra(ARG_USERPICNAME);
		LJUserpic user_pic = null;
		LJUserpic default_user_pic = null;
		ArrayList<LJUserpic> url_list = LJServer.getUserpics(userpic_owner);
		
		if(url_list != null){
			LJUser lj_user = getHelper().getUser();
			boolean loading_for_current_user = lj_user.getLoginName().equals(userpic_owner);
			for(LJUserpic upic : url_list){
				LJUserpic cache_info = getHelper().getUserpicByUrl(upic.getUserpicUrl());
				if(cache_info == null){
					upic.setUserName(userpic_owner);
					getHelper().addUserpic(upic);
				} else {
					cache_info.setUserpicName(upic.getUserpicName());
					cache_info.setUserName(userpic_owner);
					cache_info.setIsDefault(upic.isIsDefault());
					cache_info.setIsCurrentUser(loading_for_current_user);
					getHelper().updateObjectInTable(cache_info, LJUserpic.class);
				}
				// Matching the requested name flags the intent as default when that picture is the
				// default, so loadAndCacheUserpicImage stores the flag.
				if(upic.getUserpicName().equals(userpic_name)){
					user_pic = upic;
					if(upic.isIsDefault()){
						intent.putExtra(ARG_DEFAULT, true);
					}
				}
				if(upic.isIsDefault()){
					default_user_pic = upic;
				}
			}
			if(user_pic != null){
				LJUserpic cache_info = getHelper().getUserpicByUrl(user_pic.getUserpicUrl());
				if(cache_info == null || !loadUserpic(cache_info, receiver, bundle)){
					loadAndCacheUserpicImage(intent, user_pic.getUserpicUrl(), receiver, bundle);
				}
			}
			if(default_user_pic != null){
				// Set on the intent before the default is loaded, so a download stores the record
				// as default; the extra then stays on the intent.
				intent.putExtra(ARG_DEFAULT, true);
				LJUserpic cache_info = getHelper().getUserpicByUrl(default_user_pic.getUserpicUrl());
				if(cache_info == null || !loadUserpic(cache_info, receiver, bundle)){
					loadAndCacheUserpicImage(intent, default_user_pic.getUserpicUrl(), receiver, bundle);
				}
			}
			// Failure is reported only when the list came back but contained neither the named nor
			// a default userpic.
			if(user_pic == null && default_user_pic == null){
				receiver.send(ImageService.RESULT_IMAGE_DOWNLOAD_FAILED, bundle);
			}
		}
		
		
	}
	
	@Override
	public void onCreate() {
		
		// getMemoryClass is in megabytes; one eighth becomes the byte budget, e.g. 64 MB gives
		// 1024*1024*64/8 = 8,388,608 bytes.
		final int memory_class = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		final int cacheSize = 1024 * 1024 * memory_class / 8;
		mMemoryImagesCache = new LruCache<String, Bitmap>(cacheSize) {
            // Sizes entries in bytes to match the byte budget, e.g. a 100x100 ARGB_8888 bitmap
            // counts 400 bytes per row times 100 rows = 40,000.
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size is measured in bytes rather than
                // number of items.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
       
        
        // Starts empty; workers are created on demand by getServiceHandler.
        mServiceHandlers = new ArrayList<ServiceHandler>();
		
	}
	
	/**
	 * Returns the first idle worker. Failing that, once MAX_THREADS exist it rotates through them:
	 * with one busy worker and thread_selector 0, worker 0 is returned and the selector becomes 1,
	 * then resets to 0 on the next call. Otherwise it starts a new worker.
	 */
	public ServiceHandler getServiceHandler() {
		Log.d("ImageService", "Worker threads running: " + mServiceHandlers.size());
		for (ServiceHandler h: mServiceHandlers){
			if(!h.isBusy()){
				Log.d("ImageService", "Returning existing worker thread");
				return h;
			}
		}
		if(mServiceHandlers.size() >= MAX_THREADS){
			if(thread_selector >= mServiceHandlers.size()) {
				thread_selector = 0;
			}
			Log.d("ImageService", "MAX_THREADS reached, return worker thread " + thread_selector);
			return mServiceHandlers.get(thread_selector++);
		} else {
			Log.d("ImageService", "Creating new worker thread");
			// getLooper blocks until the new thread has prepared its looper, so the handler can be
			// built right after start.
			HandlerThread thread = new HandlerThread("ServiceStartArguments",Process.THREAD_PRIORITY_BACKGROUND);
			thread.start();
			ServiceHandler handler =  new ServiceHandler(thread.getLooper());
			mServiceHandlers.add(handler);
			return handler;
		}
	}
	
	/**
	 * Removes only queued job messages; a job already running in handleMessage is not interrupted.
	 */
	private void clearWorkerThreadQueues(){
		Log.d("ImageService", "Worker threads running: " + mServiceHandlers.size());
		for (ServiceHandler h: mServiceHandlers){
			if(h.hasMessages(THREAD_MSG_ID)){
				Log.d("ImageService", "Clearing message queue" + mServiceHandlers.size());
				h.removeMessages(THREAD_MSG_ID);
			}
		}
		
	}
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system recreate the service; a null intent from such a restart
		// goes to the final else, which stops it and returns START_NOT_STICKY.
		int result = START_STICKY;
		if(intent != null && intent.getAction() != null){
			ServiceHandler mServiceHandler;
			Log.d("ImageService", "OnStartCommand " + intent.getAction());
			// For each start request, send a message to start a job and deliver the
			// start ID so we know which request we're stopping when we finish the job
			Message msg;
			
			if (intent.getAction().equals(LOAD_IMAGE_MSG)) {
				
				mServiceHandler = getServiceHandler();
				// arg1 carries the start id that handleMessage passes to stopSelf; obj carries the
				// whole intent, including its receiver.
				msg = mServiceHandler.obtainMessage(THREAD_MSG_ID);
				msg.arg1 = startId;
				msg.obj = intent;
				String path = intent.getStringExtra(ARG_PATH);
				// A missing orientation defaults to 0, which is Surface.ROTATION_0 and is treated
				// as portrait.
				int screen_orientation = intent.getIntExtra(ARG_SCREEN_ORIENTATION, 0);
				
				// This database lookup runs on the main thread, before the job is queued.
				LJLocalCachedImage cache_info = getHelper().getLocalImageCacheInfo(path);
				
				if(cache_info == null){
					msg.arg2 = LOAD_IMAGE_THREAD_MSG;
				} else {
					// When a record exists but lacks the requested orientation, arg2 keeps the
					// default 0 from obtainMessage, which equals LOAD_IMAGE_THREAD_MSG, so the
					// image is loaded afresh.
					switch (screen_orientation) {
					case Surface.ROTATION_0:
					case Surface.ROTATION_180:
						// portrait 
						if (cache_info.isAvailableForPortrait()) {
							msg.arg2 = LOAD_CACHED_IMAGE_THREAD_MSG;
						}
						break;
					case Surface.ROTATION_90:
					case Surface.ROTATION_270:
						// landscape
						if (cache_info.isAvailableForLandscape()) {
							msg.arg2 = LOAD_CACHED_IMAGE_THREAD_MSG;
						}
						break;
					default:
						msg.arg2 = LOAD_IMAGE_THREAD_MSG;
						break;
					}
				}
				
				mServiceHandler.sendMessage(msg);
				
				
			} else if (intent.getAction().equals(LOAD_FP_IMAGE_MSG)) {
				
				mServiceHandler = getServiceHandler();
				msg = mServiceHandler.obtainMessage(THREAD_MSG_ID);
				msg.arg1 = startId;
				msg.obj = intent;
				String path = intent.getStringExtra(ARG_PATH);

				// For friends-page images any existing record, whatever its orientation flags,
				// selects the cached path.
				LJLocalCachedImage cache_info = getHelper().getLocalImageCacheInfo(path);
				
				if(cache_info == null){
					msg.arg2 = LOAD_FP_IMAGE_THREAD_MSG;
				} else {
					msg.arg2 = LOAD_FP_CACHED_IMAGE_THREAD_MSG;
				}
				mServiceHandler.sendMessage(msg);
				
			} else if (intent.getAction().equals(LOAD_USERPIC_MSG)) {
				
				mServiceHandler = getServiceHandler();
				msg = mServiceHandler.obtainMessage(THREAD_MSG_ID);
				msg.arg1 = startId;
				msg.arg2 = LOAD_USERPIC_THREAD_MSG;
				msg.obj = intent;
				mServiceHandler.sendMessage(msg);
				
			} else if (intent.getAction().equals(CLEAR_IMAGE_CACHE_MSG)) {
				
				mServiceHandler = getServiceHandler();
				msg = mServiceHandler.obtainMessage(THREAD_MSG_ID);
				msg.arg1 = startId;
				msg.arg2 = CLEAR_CACHE_THREAD_MSG;
				msg.obj = intent;
				mServiceHandler.sendMessage(msg);
				
			} else if (intent.getAction().equals(SAVE_DEFAULT_IMAGES_MSG)) {
				
				mServiceHandler = getServiceHandler();
				msg = mServiceHandler.obtainMessage(THREAD_MSG_ID);
				msg.arg1 = startId;
				msg.arg2 = SAVE_DFLT_IMAGES_THREAD_MSG;
				msg.obj = intent;
				mServiceHandler.sendMessage(msg);
				
			} else if (intent.getAction().equals(RESET_WORKER_THREADS_MSG)){
					
					// Only pending jobs are dropped; stopSelf(startId) stops the service only if
					// no newer start request has arrived.
					clearWorkerThreadQueues();
					stopSelf(startId);
				
			}else {
				ImageService.this.stopSelf(startId);
			}
		} else {
			stopSelf(startId);
			result = START_NOT_STICKY;
		}
		return result;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// We don't provide binding, so return null
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Quitting each looper ends its thread and discards messages still queued there.
		for (ServiceHandler h: mServiceHandlers){
			h.getLooper().quit();
		}
		// Pairs with getHelper, so the helper reference is released only when it was actually
		// obtained.
		if (mDatabaseHelper != null) {
			OpenHelperManager.releaseHelper();
			mDatabaseHelper = null;
	    }
	}
	
	/**
	 * Stores the URL under "USE_URL" first, so every reply, failures included, identifies the
	 * picture. It then downloads the image, adds it to the memory cache, records owner, name and
	 * default flag from the intent, and writes the PNG. It sends exactly one reply and returns the
	 * downloaded bitmap, or null.
	 */
	private Bitmap loadAndCacheUserpicImage(Intent intent, String userpic_url, ResultReceiver receiver, Bundle bundle){
		Bitmap result_image = null;
		int result = RESULT_OK;
		bundle.putString("USE_URL", userpic_url);
		String userpic_owner = intent.getStringExtra(ARG_USERNAME);
		String userpic_name = intent.getStringExtra(ARG_USERPICNAME);
		boolean userpic_default = intent.getBooleanExtra(ARG_DEFAULT, false);
		if (!isExternalStorageWritable()) {
			result = RESULT_EXTERNAL_STORAGE_NOT_AVAILABLE;
			receiver.send(result, bundle);
		} else {
			Log.d("Userpic/Service","Loading: " + userpic_url);
			result_image = ImageDownloader.downloadBitmap(userpic_url);
			if (result_image == null) {
				result = RESULT_IMAGE_DOWNLOAD_FAILED;
			} else {
				if(mMemoryImagesCache != null){
					// Keeps an entry that another thread may have inserted for the same URL.
					synchronized (mMemoryImagesCache) {
						Bitmap tmp_image = mMemoryImagesCache.get(userpic_url);
						if (tmp_image == null) {
							mMemoryImagesCache.put(userpic_url, result_image);
						}
					}
				}
				LJUserpic cache_info = new LJUserpic();
				cache_info.setUserpicUrl(userpic_url);
				cache_info.setUserpicImage(result_image);
				cache_info.setUserName(userpic_owner);
				cache_info.setUserpicName(userpic_name);
				cache_info.setIsDefault(userpic_default);
				
				getHelper().addUserpic(cache_info);
				final String cached_path = saveUserpicImage(cache_info, result_image);
				if (cached_path != null) {
					bundle.putParcelable(ARG_RESULT_IMAGE, result_image);
					bundle.putString(ARG_IMAGE_PATH_PORT, cached_path);
				} else {
					// A successful download whose file write failed is reported as a download
					// failure, with no image in the bundle.
					result = RESULT_IMAGE_DOWNLOAD_FAILED;
				}
			}
			receiver.send(result, bundle);
		}
		
		return result_image;
		
	}
	
	/**
	 * Resolves the image from one of three sources: a file under external storage, a local copy
	 * known to the helper, or a download. For the first two it scales to the current screen width,
	 * replies RESULT_OK with ARG_CACHE_IN_PROGRESS, saves the copy for the requested orientation,
	 * then replies RESULT_IMAGE_CHACHED. Downloads produce both orientations and cache both.
	 */
	private Bitmap loadAndCacheImage(Intent intent, String path, int screen_orientation, ResultReceiver receiver,
			Bundle bundle) {
		Log.d("ImageService", "Load and cache image for orientation " + getCacheFileSuffix(screen_orientation));
		Bitmap result_bitmap = null;
		Bitmap bitmap_port = null;
		Bitmap bitmap_land = null;
		String storage_path = Environment.getExternalStorageDirectory().getPath();
		// Width in the current orientation, so a portrait 1080-wide screen scales to 970.
		int image_width = getScreenWidth();
		int result = RESULT_OK;
		int result_imagesize = 0;
		if (!isExternalStorageWritable()) {
			result = RESULT_EXTERNAL_STORAGE_NOT_AVAILABLE;
			receiver.send(result, bundle);
		} else if (path.startsWith(storage_path)) {
			// local image
			try {
				// Paths under the external storage root are read as local files instead of being
				// downloaded.
				result_bitmap = ImageUtils.loadScaledImage(path, image_width, false);
				if (result_bitmap != null) {
					// Pixel bytes are row bytes times height, e.g. 970 wide at 4 bytes per pixel
					// and 600 high = 3,880 * 600 = 2,328,000.
					result_imagesize = result_bitmap.getRowBytes()* result_bitmap.getHeight();
					bundle.putParcelable(ARG_RESULT_IMAGE, result_bitmap);
					bundle.putInt(ARG_RESULT_IMAGE_SIZE, result_imagesize);
				} else {
					result = RESULT_FILE_NOT_FOUND;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				result = RESULT_FILE_NOT_FOUND;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				
				result = RESULT_OUT_OF_MEMORY;
			}
			// The receiver gets the image first and a second RESULT_IMAGE_CHACHED reply with the
			// same bundle after the file is written.
			if(result == RESULT_OK){
				bundle.putBoolean(ARG_CACHE_IN_PROGRESS, true);
				receiver.send(result, bundle);
				saveCachedImage(path, result_bitmap, screen_orientation);
				receiver.send(RESULT_IMAGE_CHACHED, bundle);
			} else {
				receiver.send(result, bundle);
			}
		} else {
			// A remote path may already have a local copy; it is used only if the file still
			// exists on disk.
			String local_path = getHelper().getCachedImagePath(path);
			if (local_path != null && new File(local_path).exists()) {
				try {
					result_bitmap = ImageUtils.loadScaledImage(local_path, image_width, false);
				if (result_bitmap != null) {
				result_imagesize = result_bitmap.getRowBytes()* result_bitmap.getHeight();
				bundle.putParcelable(ARG_RESULT_IMAGE, result_bitmap);
				bundle.putInt(ARG_RESULT_IMAGE_SIZE, result_imagesize);
				} else {
					result = RESULT_FILE_NOT_FOUND;
				}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					result = RESULT_FILE_NOT_FOUND;
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					
					result = RESULT_OUT_OF_MEMORY;
				}
				if(result == RESULT_OK){
					bundle.putBoolean(ARG_CACHE_IN_PROGRESS, true);
					receiver.send(result, bundle);
					saveCachedImage(path, result_bitmap, screen_orientation);
					receiver.send(RESULT_IMAGE_CHACHED, bundle);
				} else {
					receiver.send(result, bundle);
				}
			} else {
				// re download image
				
				Log.d("ImageService", "Starting image download...");
				String url = path;
				try {
					if(!path.startsWith("http")){
						url = "http://" + path;
					}
					
					// The Size bound's second value is the longer screen side less padding, so
					// this bitmap is the landscape version.
					bitmap_land = ImageDownloader.downloadBitmap(url, new Size(20000,getMaxScreenDimension()));
					
					if (bitmap_land == null) {
						result = RESULT_IMAGE_DOWNLOAD_FAILED;
					} else {
						Log.d("ImageService", "Image downloaded");
						// A landscape requester is answered immediately, before the portrait copy
						// is scaled.
						if(screen_orientation == Surface.ROTATION_90 || screen_orientation == Surface.ROTATION_270){
							result_imagesize = bitmap_land.getRowBytes()* bitmap_land.getHeight();
							bundle.putParcelable(ARG_RESULT_IMAGE, bitmap_land);
							bundle.putInt(ARG_RESULT_IMAGE_SIZE, result_imagesize);
							bundle.putBoolean(ARG_CACHE_IN_PROGRESS, true);
							receiver.send(result, bundle);
						}
						// The portrait copy is the landscape bitmap scaled to the shorter screen
						// side less padding; an orientation outside the four rotations gets no
						// image reply before caching.
						bitmap_port = ImageUtils.scaleImage(bitmap_land, getMinScreenDimension());
						if(screen_orientation == Surface.ROTATION_0 || screen_orientation == Surface.ROTATION_180){
							result_imagesize = bitmap_port.getRowBytes()* bitmap_port.getHeight();
							bundle.putParcelable(ARG_RESULT_IMAGE, bitmap_port);
							bundle.putInt(ARG_RESULT_IMAGE_SIZE, result_imagesize);
							bundle.putBoolean(ARG_CACHE_IN_PROGRESS, true);
							receiver.send(result, bundle);
						}
					}
				} catch (OutOfMemoryError e) {
					// Both bitmaps are recycled and null is returned without a failure code being
					// sent.
					e.printStackTrace();
					if(bitmap_land != null){
						bitmap_land.recycle();
					}
					if(bitmap_port != null){
						bitmap_port.recycle();
					}
					
					return null;
				}
	
				if (result != RESULT_OK) {
					receiver.send(result, bundle);
				} else {
					Log.d("ImageService", "Saving cache files...");
					// Both orientation files are written, so the record gains both availability
					// flags and a later request in either orientation takes the cached path.
					saveCachedImage(path, bitmap_port, Surface.ROTATION_0);
					saveCachedImage(path, bitmap_land, Surface.ROTATION_90);
					Log.d("ImageService", "Cache files saved");
					// The bitmap not returned is recycled; for an unknown orientation neither is
					// recycled and result_bitmap stays null.
					switch (screen_orientation) {
					case Surface.ROTATION_0:
					case Surface.ROTATION_180:
						result_bitmap = bitmap_port;
						bitmap_land.recycle();
						break;
					case Surface.ROTATION_90:
					case Surface.ROTATION_270:
						result_bitmap = bitmap_land;
						bitmap_port.recycle();
						break;
					default:
						break;
					}
					
					receiver.send(RESULT_IMAGE_CHACHED, bundle);
	
					
				}

			}
		}
		return result_bitmap;
	}

	/**
	 * Builds landscape and portrait copies, sized to the longer and shorter screen sides less
	 * padding, from a local file, a known local copy or a download. saveFpCachedImage writes both
	 * copies and puts their paths in the bundle. A single reply then follows, carrying paths
	 * rather than bitmaps plus the ARG_IS_INLINE flag.
	 */
	private void loadAndCacheFpImage(String path, ResultReceiver receiver, Bundle bundle) {
		Log.d("ImageService", "Load and cache image: " + path);
		Bitmap bitmap_land = null;
		Bitmap bitmap_port = null;
		String storage_path = Environment.getExternalStorageDirectory().getPath();
		int max_image_width = getMaxScreenDimension();
		int min_image_width = getMinScreenDimension();
		int result = RESULT_OK;
		if (!isExternalStorageWritable()) {
			result = RESULT_EXTERNAL_STORAGE_NOT_AVAILABLE;
			receiver.send(result, bundle);
		} else if (path.startsWith(storage_path)) {
			// local image
			try {
				bitmap_land = ImageUtils.loadScaledImage(path, max_image_width, false);
				bitmap_port = ImageUtils.loadScaledImage(path, min_image_width, false);
				
				if(bitmap_land == null | bitmap_port == null){
					result = RESULT_FILE_NOT_FOUND;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				result = RESULT_FILE_NOT_FOUND;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				result = RESULT_OUT_OF_MEMORY;
			}
			if(result == RESULT_OK){
				saveFpCachedImage(path, bitmap_port, bitmap_land, bundle);
				// ARG_IS_INLINE is true when the portrait copy is under 20 pixels high.
				bundle.putBoolean(ARG_IS_INLINE, (bitmap_port.getHeight() < 20));
				receiver.send(result, bundle);
			} else {
				receiver.send(result, bundle);
			}
		} else {
			String local_path = getHelper().getCachedImagePath(path);
			if (local_path != null && new File(local_path).exists()) {
				try {
					bitmap_land = ImageUtils.loadScaledImage(local_path, max_image_width, false);
					bitmap_port = ImageUtils.loadScaledImage(local_path, min_image_width, false);
					
					if(bitmap_land == null | bitmap_port == null){
						result = RESULT_FILE_NOT_FOUND;
					}
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					result = RESULT_FILE_NOT_FOUND;
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					
					result = RESULT_OUT_OF_MEMORY;
				}
				if(result == RESULT_OK){
					saveFpCachedImage(path, bitmap_port, bitmap_land, bundle);
					bundle.putBoolean(ARG_IS_INLINE, (bitmap_port.getHeight() < 20));
					receiver.send(result, bundle);
				} else {
					receiver.send(result, bundle);
				}
			} else {
				// re download image
				
				Log.d("ImageService", "Starting image download...");
				String url;
				try {
					// The path is trimmed here, so the trimmed form is both the download URL and
					// the database key used by saveFpCachedImage.
					path = path.trim();
					url = path;
					if(!path.startsWith("http")){
						url = "http://" + path;
					}
					
					bitmap_land = ImageDownloader.downloadImage(url, new Size(20000,getMaxScreenDimension()));
					
					if (bitmap_land == null) {
						result = RESULT_IMAGE_DOWNLOAD_FAILED;
					} else {
						Log.d("ImageService", "Image downloaded");
						
						bitmap_port = ImageUtils.scaleImage(bitmap_land, getMinScreenDimension());
					}
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					// Unlike loadAndCacheImage, an out-of-memory failure here sends
					// RESULT_OUT_OF_MEMORY to the receiver.
					result = RESULT_OUT_OF_MEMORY;
					if (bitmap_land != null) {
						bitmap_land.recycle();
					}

					if (bitmap_port != null) {
						bitmap_port.recycle();
					}
				}

				if (result == RESULT_OK) {
					saveFpCachedImage(path, bitmap_port, bitmap_land, bundle);
					bundle.putBoolean(ARG_IS_INLINE, (bitmap_port.getHeight() < 20));
					receiver.send(result, bundle);
				} else {
					receiver.send(result, bundle);
				}

			}
		}
	}
	
	/**
	 * Maps a rotation to a cache file suffix, e.g. ROTATION_270 gives "_land"; any unknown value
	 * gives "_port".
	 */
	public static String getCacheFileSuffix(int screen_orientation){
		String result;
		switch (screen_orientation) {
		case Surface.ROTATION_0:
		case Surface.ROTATION_180:
			// portrait
			result = "_port";
			break;
		case Surface.ROTATION_90:
		case Surface.ROTATION_270:
			// landscape
			result = "_land";
			break;
		default:
			result = "_port";
			break;
		}
		return result;
	}

	/**
	 * Writes one orientation's PNG for path, creating and re-reading the database record first if
	 * none exists.
	 */
	private void saveCachedImage(String path, Bitmap image_land, int screen_orientation) {
		LJLocalCachedImage cache_info = getHelper().getLocalImageCacheInfo(path);
		if (cache_info == null) {
			cache_info = new LJLocalCachedImage();
			cache_info.setImageURL(path);
			getHelper().addObjectToTable(cache_info, LJLocalCachedImage.class);
			cache_info = getHelper().getLocalImageCacheInfo(path);
		}
		
		

		String cached_file_name = cache_info.getCacheImageFileName();

		String cached_path = getExternalImageCacheDir(this).getPath();
		// The file name is the record's cache name plus the orientation suffix, e.g. the name
		// followed by "_land" for ROTATION_90.
		File cache_image = new File(cached_path + "/" + cached_file_name+getCacheFileSuffix(screen_orientation));

		try {
			cache_image.createNewFile();
			FileOutputStream out = new FileOutputStream(cached_path + "/" + cached_file_name+getCacheFileSuffix(screen_orientation));
			// PNG is lossless, so the quality value 100 has no effect on the output.
			image_land.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			// The availability flag and size are set only after the write succeeds; on an
			// IOException the record keeps its old flags, so a later request reloads the image.
			switch (screen_orientation) {
			case Surface.ROTATION_0:
			case Surface.ROTATION_180:
				// portrait
				cache_info.setAvailableForPortrait(true);
				cache_info.setSizePort(image_land.getWidth(), image_land.getHeight());
				break;
			case Surface.ROTATION_90:
			case Surface.ROTATION_270:
				// landscape
				cache_info.setAvailableForLandscape(true);
				cache_info.setSizeLand(image_land.getWidth(), image_land.getHeight());
				break;
			default:
				
				break;
			}
			getHelper().updateObjectInTable(cache_info, LJLocalCachedImage.class);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * A new record gets both availability flags and both sizes before any file is written; an
	 * existing record is stored again without size changes. Each bitmap that is not yet recycled
	 * is written as a PNG and recycled, so callers must not use their pixels afterwards. Both
	 * paths are put in the bundle whether or not the writes succeeded.
	 */
	private void saveFpCachedImage(String path, Bitmap bitmap_port, Bitmap bitmap_land, Bundle bundle){
		
		LJLocalCachedImage cache_info = getHelper().getLocalImageCacheInfo(path);
		if (cache_info == null) {
			cache_info = new LJLocalCachedImage();
			cache_info.setImageURL(path);
			cache_info.setAvailableForLandscape(true);
			cache_info.setAvailableForPortrait(true);
			cache_info.setSizeLand( bitmap_land.getWidth(), bitmap_land.getHeight());
			cache_info.setSizePort(bitmap_port.getWidth(), bitmap_port.getHeight());
			getHelper().addObjectToTable(cache_info, LJLocalCachedImage.class);
			cache_info = getHelper().getLocalImageCacheInfo(path);
		}
		

		String cached_file_name = cache_info.getCacheImageFileName();

		String cached_path = getExternalImageCacheDir(this).getPath();
		String cached_path_port =  cached_path + "/" + cached_file_name+getCacheFileSuffix(Surface.ROTATION_0);
		String cached_path_land =  cached_path + "/" + cached_file_name+getCacheFileSuffix(Surface.ROTATION_90);
		File cache_image_port = new File(cached_path_port);
		File cache_image_land = new File(cached_path_land);
		
		try {
			if(!bitmap_land.isRecycled()){
				cache_image_port.createNewFile();
				FileOutputStream out = new FileOutputStream(cache_image_land);
				bitmap_land.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				bitmap_land.recycle();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			if(!bitmap_port.isRecycled()){
				cache_image_port.createNewFile();
				FileOutputStream out = new FileOutputStream(cache_image_port);
				bitmap_port.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				bitmap_port.recycle();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		getHelper().updateObjectInTable(cache_info, LJLocalCachedImage.class);
		
		bundle.putString(ARG_IMAGE_PATH_LAND, cached_path_land);
		bundle.putString(ARG_IMAGE_PATH_PORT, cached_path_port);
		
		
	}

	
	/**
	 * Returns the absolute path of the written PNG, or null when creating or writing the file
	 * throws.
	 */
	private String saveUserpicImage(LJUserpic cache_info, Bitmap image){
		String cached_file_name = cache_info.getCachedFilename();

		String cached_path = getExternalImageCacheDir(this).getPath();
		File cache_image = new File(cached_path + "/" + cached_file_name);

		try {
			cache_image.createNewFile();
			FileOutputStream out = new FileOutputStream(cached_path + "/" + cached_file_name);
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return cached_path + "/" + cached_file_name;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	
	/**
	 * e.g. 1080x1920 gives 1920 - 110 = 1810.
	 */
	private int getMaxScreenDimension() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);

		int max = Math.max(metrics.heightPixels, metrics.widthPixels);
		return max - BITMAP_PADDING;
	}

	/**
	 * e.g. 1080x1920 gives 1080 - 110 = 970.
	 */
	private int getMinScreenDimension() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);

		int min = Math.min(metrics.heightPixels, metrics.widthPixels);
		return min - BITMAP_PADDING;
	}
	
	/**
	 * Depends on the current orientation: 970 in portrait and 1810 in landscape on a 1080x1920
	 * display.
	 */
	private int getScreenWidth() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);

		return metrics.widthPixels - BITMAP_PADDING;
	}
	
	/* Checks if external storage is available for read and write */
	private boolean isExternalStorageWritable() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}
	
	private boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		// Unlike the writable check, a read-only mount also counts; only the cached-image read
		// path uses this.
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Resolves the image cache directory once and keeps it in mLocalCacheDir. It prefers the
	 * context's external cache dir plus "/imagecache/". It falls back to a fixed path under the
	 * external storage root when the context is null, the call returns null or the method is
	 * missing, and it creates the directory if needed.
	 */
	public static File getExternalImageCacheDir(Context context) {
		if (mLocalCacheDir != null) return mLocalCacheDir;
	    // Fall back to building the external cache path ourselves when the context can't provide it
		String cachePath = null;
        
        if (context != null){
            try {
                File externalCacheDir = context.getExternalCacheDir();
                if(externalCacheDir != null){
                    cachePath = externalCacheDir.getPath();
                    cachePath += "/imagecache/";
                    
                }
            }
            catch (NoSuchMethodError e) {
            
            }
        }
        // Reached when no context was given, getExternalCacheDir returned null, or the method was
        // unavailable.
        if(cachePath == null){
        	File externalDir = Environment.getExternalStorageDirectory();
        	cachePath = externalDir.getPath();
        	cachePath += "/Android/data/com.galrirex.client/cache/imagecache/";
        }
        File result = new File(cachePath);
        if (!result.exists()) {
            result.mkdirs();
        }
        mLocalCacheDir = result;
        return result;
	    
	}

	
	// Handler that receives messages from the thread
	private final class ServiceHandler extends Handler {
		/**
		 * Set at the start and cleared at the end of handleMessage; getServiceHandler reads it to
		 * prefer an idle worker.
		 */
		private boolean mBusy = false;
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		public boolean isBusy(){
			return mBusy;
		}
		
		@Override
		public void handleMessage(Message msg) {
			mBusy = true;
			Intent intent = (Intent) msg.obj;
			// The receiver extra is used by every load branch; the clear-cache and save-defaults
			// jobs never send a reply.
			ResultReceiver receiver = (ResultReceiver) intent.getParcelableExtra(ARG_RECEIVER);
			int screen_orientation = intent.getIntExtra(ARG_SCREEN_ORIENTATION, 0);
			String path = intent.getStringExtra(ARG_PATH);
			int result = RESULT_OK;
			int result_imagesize = 0;
			Bitmap image = null;
			Bundle bundle = new Bundle();
			// The calling intent goes into every reply, so the receiver can match each answer to
			// its request.
			bundle.putParcelable(ARG_CALLING_INTENT, intent);
			LJLocalCachedImage cache_info;
			String cached_path;
			switch (msg.arg2) {
			case LOAD_IMAGE_THREAD_MSG:
				image = loadAndCacheImage(intent, path, screen_orientation, receiver, bundle);
				break;
			case LOAD_FP_IMAGE_THREAD_MSG:
				loadAndCacheFpImage(path, receiver, bundle);
				break;
			case LOAD_CACHED_IMAGE_THREAD_MSG:
				// Reads the saved copy for the requested orientation at its stored size, without
				// rescaling.
				cache_info = getHelper().getLocalImageCacheInfo(path);
				if (!isExternalStorageReadable()) {
					result = RESULT_EXTERNAL_STORAGE_NOT_AVAILABLE;
				} else if (cache_info == null) {
					result = RESULT_FILE_NOT_FOUND;
				} else {
					cached_path = cache_info.getCacheImageFileName()
							+ getCacheFileSuffix(screen_orientation);
					cached_path = getExternalImageCacheDir(ImageService.this).getPath() + "/" + cached_path;
					try {
						Log.d("ImageService", "Loading cache image: " + cached_path);
						image = ImageUtils.loadOriginalImage(cached_path);
						if (image != null) {
							result_imagesize = image.getRowBytes()* image.getHeight();
							bundle.putParcelable(ARG_RESULT_IMAGE, image);
							bundle.putInt(ARG_RESULT_IMAGE_SIZE, result_imagesize);
						} else {
							result = RESULT_FILE_NOT_FOUND;
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						Log.d("ImageService", "Can not find cache file!!!");
						// A record whose file has vanished is deleted and the image reloaded;
						// loadAndCacheImage sends its own replies, so break skips the send below.
						getHelper().removeObjectFromTable(cache_info, LJLocalCachedImage.class);
						loadAndCacheImage(intent, cache_info.getImageURL(), screen_orientation, receiver, bundle);
						
						break;
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						result = RESULT_OUT_OF_MEMORY;
					}
				}
				receiver.send(result, bundle);
				break;
			case LOAD_FP_CACHED_IMAGE_THREAD_MSG:
				// onStartCommand sends this code only when a record existed; the reply holds the
				// two file paths, with no bitmap and no check that the files exist.
				cache_info = getHelper().getLocalImageCacheInfo(path);
				cached_path = cache_info.getCacheImageFileName();
				cached_path = getExternalImageCacheDir(ImageService.this).getPath() + "/" + cached_path;
				String cached_path_port = cached_path + getCacheFileSuffix(Surface.ROTATION_0);
				String cached_path_land = cached_path + getCacheFileSuffix(Surface.ROTATION_90);
				bundle.putString(ARG_IMAGE_PATH_LAND, cached_path_land);
				bundle.putString(ARG_IMAGE_PATH_PORT, cached_path_port);
				receiver.send(result, bundle);
				break;
			case CLEAR_CACHE_THREAD_MSG:
				if(isExternalStorageWritable()){

					if(mMemoryImagesCache != null){
						// trimToSize(0) evicts every memory cache entry.
						mMemoryImagesCache.trimToSize(0);
					}
					
					Log.d("ImageService", "Starting database cleanup...");
					try {
						getHelper().cleanupTable(LJLocalCachedImage.class);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					Log.d("ImageService", "Database cleanup complete");
					Log.d("ImageService", "Removing cache files...");
					// Every file in the cache directory is deleted, including the default images
					// written by the save-defaults job, which share this directory.
					cached_path = getExternalImageCacheDir(ImageService.this).getPath();
					File dir = new File(cached_path);
					if(dir.exists()){
						File[] files = dir.listFiles();
						for(File file: files) { 
		
						    file.delete();
		
						}
					}
					Log.d("ImageService", "Cache cleaned");
				}
				break;
			case LOAD_USERPIC_THREAD_MSG:
				loadUserpic(intent, receiver, bundle);
				break;
			case SAVE_DFLT_IMAGES_THREAD_MSG:
				cached_path = getExternalImageCacheDir(ImageService.this).getPath();
				// Decodes eight drawables and writes them under fixed names; an exception stops
				// the remaining writes, and Preferences.setDefaultImagesSaved is called after the
				// try either way.
				Bitmap default_userpic = BitmapFactory.decodeResource(getResources(), R.drawable.ic_userinfo_user);
				Bitmap default_community = BitmapFactory.decodeResource(getResources(), R.drawable.ic_userinfo_community);
				Bitmap default_facebook = BitmapFactory.decodeResource(getResources(), R.drawable.ic_userinfo_facebook);
				Bitmap default_openid = BitmapFactory.decodeResource(getResources(), R.drawable.ic_userinfo_openid);
				Bitmap default_rss = BitmapFactory.decodeResource(getResources(), R.drawable.ic_userinfo_rss);
				Bitmap default_security_custom = BitmapFactory.decodeResource(getResources(), R.drawable.ic_security_custom);
				Bitmap default_security_friendsonly = BitmapFactory.decodeResource(getResources(), R.drawable.ic_security_friendsonly);
				Bitmap default_security_private = BitmapFactory.decodeResource(getResources(), R.drawable.ic_security_private);
				try {
					FileOutputStream outimage = new FileOutputStream(cached_path+"/default_userpic.png");
					default_userpic.compress(Bitmap.CompressFormat.PNG, 100, outimage);
					outimage.close();
					outimage = new FileOutputStream(cached_path+"/default_community.png");
					default_community.compress(Bitmap.CompressFormat.PNG, 100, outimage);
					outimage.close();
					outimage = new FileOutputStream(cached_path+"/default_facebook.png");
					default_facebook.compress(Bitmap.CompressFormat.PNG, 100, outimage);
					outimage.close();
					outimage = new FileOutputStream(cached_path+"/default_openid.png");
					default_openid.compress(Bitmap.CompressFormat.PNG, 100, outimage);
					outimage.close();
					outimage = new FileOutputStream(cached_path+"/default_rss.png");
					default_rss.compress(Bitmap.CompressFormat.PNG, 100, outimage);
					outimage.close();
					
					outimage = new FileOutputStream(cached_path+"/default_security_custom.png");
					default_security_custom.compress(Bitmap.CompressFormat.PNG, 100, outimage);
					outimage.close();
					outimage = new FileOutputStream(cached_path+"/default_security_friendsonly.png");
					default_security_friendsonly.compress(Bitmap.CompressFormat.PNG, 100, outimage);
					outimage.close();
					outimage = new FileOutputStream(cached_path+"/default_security_private.png");
					default_security_private.compress(Bitmap.CompressFormat.PNG, 100, outimage);
					outimage.close();
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				Preferences.setDefaultImagesSaved();
				
				break;
			}
			// stopSelf(startId) stops the service only when this is the most recent start request;
			// mBusy is cleared afterwards so the worker counts as idle again.
			ImageService.this.stopSelf(msg.arg1);
			mBusy = false;
		}
	}
	
}
