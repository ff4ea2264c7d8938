/*
 * Callback for delivering a downloaded bitmap with its path and target ImageView.
 */
package com.rennevo.ljclient.ui;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface LJImageDownloaderEventListener {
	public void onImageDownload(Bitmap image, String path, ImageView imageView);
}
