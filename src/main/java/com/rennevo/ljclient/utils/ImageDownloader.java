package com.rennevo.ljclient.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import com.rennevo.ljclient.ui.LJImageDownloaderEventListener;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Downloads images over HttpManager. The instance methods load into ImageViews in the background
 * and keep the downloaded bitmaps in a small memory cache of their own.
 */
public class ImageDownloader {
	private static final String LOG_TAG = "ImageDownloader";
	private static final int CACHE_SIZE = 64;

	private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(CACHE_SIZE);

	public static Bitmap downloadBitmap(String url) {
		return downloadImage(url, null);
	}

	public static Bitmap downloadBitmap(String url, Size size) {
		return downloadImage(url, size);
	}

	/**
	 * Scaled down to fit size (when given), keeping proportions. Null on any failure.
	 */
	public static Bitmap downloadImage(String url, Size size) {
		try {
			HttpResponse response = HttpManager.execute(new HttpGet(url));
			byte[] data = EntityUtils.toByteArray(response.getEntity());
			if (response.getStatusLine().getStatusCode() != 200) {
				Log.w(LOG_TAG, "Error " + response.getStatusLine().getStatusCode() + " while retrieving " + url);
				return null;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			int width = 0;
			if (size != null) {
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, options);
				if (options.outWidth <= 0)
					return null;
				width = Math.min(size.getWidth(), (int) ((long) options.outWidth * size.getHeight() / options.outHeight));
				options.inJustDecodeBounds = false;
				options.inSampleSize = ImageUtils.getSampleSize(options.outWidth, width);
			}
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			if (bitmap == null || size == null || bitmap.getWidth() <= width)
				return bitmap;
			Bitmap result = ImageUtils.resize(bitmap, Math.max(1, width));
			bitmap.recycle();
			return result;
		} catch (IOException e) {
			Log.w(LOG_TAG, "Error while retrieving " + url, e);
		} catch (IllegalArgumentException e) {
			Log.w(LOG_TAG, "Bad url " + url, e);
		}
		return null;
	}

	public Bitmap getBitmapFromCache(String url) {
		return mCache.get(url);
	}

	public void addBitmapToCache(String url, Bitmap bitmap) {
		if (url != null && bitmap != null)
			mCache.put(url, bitmap);
	}

	/**
	 * Shows a cached bitmap at once and returns false. Otherwise the view shows default_bitmap in
	 * a DownloadedDrawable while the image downloads, and true is returned. When the download
	 * ends, the bitmap (null on failure) goes to the view if it still waits for this url, and to
	 * listener with that view (null if the view was reused meanwhile).
	 */
	public boolean download(String url, ImageView imageView, Size size, LJImageDownloaderEventListener listener, Bitmap default_bitmap) {
		Bitmap bitmap = getBitmapFromCache(url);
		DownloadTask task = getDownloadTask(imageView);
		if (bitmap != null) {
			if (task != null)
				task.cancel(true);
			imageView.setImageBitmap(bitmap);
			return false;
		}
		if (task != null && url.equals(task.mUrl) && task.getStatus() != AsyncTask.Status.FINISHED)
			return true;
		if (task != null)
			task.cancel(true);
		task = new DownloadTask(url, imageView, size, listener);
		imageView.setImageDrawable(new DownloadedDrawable(imageView.getResources(), task, default_bitmap));
		task.execute();
		return true;
	}

	private static DownloadTask getDownloadTask(ImageView imageView) {
		Drawable drawable = imageView != null ? imageView.getDrawable() : null;
		return drawable instanceof DownloadedDrawable ? ((DownloadedDrawable) drawable).mTask.get() : null;
	}

	private class DownloadTask extends AsyncTask<Void, Void, Bitmap> {
		private final String mUrl;
		private final WeakReference<ImageView> mView;
		private final Size mSize;
		private final LJImageDownloaderEventListener mListener;

		DownloadTask(String url, ImageView view, Size size, LJImageDownloaderEventListener listener) {
			mUrl = url;
			mView = new WeakReference<ImageView>(view);
			mSize = size;
			mListener = listener;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			return downloadImage(mUrl, mSize);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			addBitmapToCache(mUrl, bitmap);
			ImageView view = mView.get();
			if (view != null && getDownloadTask(view) != this)
				view = null;
			if (view != null && bitmap != null)
				view.setImageBitmap(bitmap);
			if (mListener != null)
				mListener.onImageDownload(bitmap, mUrl, view);
		}
	}

	/**
	 * Placeholder that shows the default bitmap and remembers the download filling its view.
	 */
	public static class DownloadedDrawable extends BitmapDrawable {
		private final WeakReference<DownloadTask> mTask;

		private DownloadedDrawable(Resources res, DownloadTask task, Bitmap default_bitmap) {
			super(res, default_bitmap);
			mTask = new WeakReference<DownloadTask>(task);
		}
	}
}
