/*
 * Shows one image full screen in a zoomable view, loaded with Universal Image Loader from the
 * imageUrl intent extra. The action bar is hidden and a close button finishes the activity. A
 * progress overlay is visible while loading and hidden on success or failure, and a failure also
 * shows a network-problem alert.
 */
package com.galrirex.client;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.galrirex.client.widget.ZoomableImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class PhotoActivity extends BaseActivity{
	/**
	 * Stays empty when the extra is missing, and then no load is started.
	 */
	private String url = "";

	private RelativeLayout progressBar;
	private Button bt_close;
	DisplayImageOptions options;

	ImageLoader imageLoader = ImageLoader.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getIntent() != null && getIntent().hasExtra("imageUrl")) {
			url = getIntent().getStringExtra("imageUrl");
		}
		
		// The empty-userpic drawable stands in for an empty uri or a failed load; images are
		// cached on disk and decoded as RGB_565, which takes two bytes per pixel instead of four,
		// with EXIF orientation applied.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.empty_userpic)
		.showImageOnFail(
				R.drawable.empty_userpic)
		.resetViewBeforeLoading(true).cacheOnDisk(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true).build();
		
		// The layout must be set before the lookups below, which need its views.
		setContentView(R.layout.activity_photo);
		
		progressBar = (RelativeLayout) findViewById(R.id.progressBar);
		bt_close = (Button) findViewById(R.id.bt_close);
		getSupportActionBar().hide();
		
		if (!TextUtils.isEmpty(url)) {
			ZoomableImageView touch = (ZoomableImageView) findViewById(R.id.IMAGEID);
			// The listener's callbacks run for this single load, toggling the overlay that was
			// found above.
			imageLoader.displayImage(url, touch,  options, new SimpleImageLoadingListener () {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					progressBar.setVisibility(View.VISIBLE);
				}
					
				@Override
				public void onLoadingFailed(String imageUri, View view,
						com.nostra13.universalimageloader.core.assist.FailReason failReason) {
					progressBar.setVisibility(View.GONE);
					showAlertDialog(getResources().getString(R.string.network_problem));
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					progressBar.setVisibility(View.GONE);
				}
			});
		}
		bt_close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	

}
