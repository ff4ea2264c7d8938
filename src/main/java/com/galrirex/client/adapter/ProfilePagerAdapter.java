/*
 * Builds a fixed two-page profile pager. Page 0 shows avatar, name and description, and page 1
 * shows address, a name-and-birthday line, an optional link and a more-info button. Which JSON
 * keys are read depends on LJSharedPreference.isLogin: logged-in data uses "name.formatted",
 * "aboutMe", "addresses", "urls" and "profileUrl", other data uses "userAvatar" and "userName".
 * Each page is a freshly inflated ViewHolder layout that is added to the container and also
 * returned as the page key. The more-info button forwards a URL, or null, to the callback set with
 * setCallBack.
 */
package com.galrirex.client.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrirex.client.R;
import com.galrirex.client.sharedpreference.LJSharedPreference;
import com.galrirex.client.utils.Utils;
import com.galrirex.client.xml2json.JSONObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.Locale;

public class ProfilePagerAdapter extends PagerAdapter {
	JSONObject objects;
	Context mContext;
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	/**
	 * May be null; both click handlers check it before calling.
	 */
	OnProfileInfo mCallBack;
	
	public interface OnProfileInfo {
		public void onProfileInfoClick(String url);
	}

	public ProfilePagerAdapter(Context context, JSONObject objects) {
		this.mContext = context;
		this.objects = objects;
		// No loading image is set; resetViewBeforeLoading clears the avatar until the load
		// finishes.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.img_avatar)
				.showImageOnFail(R.drawable.img_avatar)
				.resetViewBeforeLoading(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.build();
	}
	
	public void setCallBack(OnProfileInfo callBack){
		this.mCallBack = callBack;
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// instantiateItem returns the page view itself, so identity of view and key is enough.
		return arg0.equals(arg1);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Pages are never recycled; each call inflates a new layout.
		ViewHolder view = new ViewHolder(mContext);
		Utils.typefaceViewGroup(view);
		String url;
		if (position == 0) {
			view.lay_img_avatar.setVisibility(View.VISIBLE);
			view.img_more_info.setVisibility(View.GONE);
			view.tv_name.setVisibility(View.VISIBLE);
			view.tv_description.setVisibility(View.VISIBLE);
			view.tv_birthday.setVisibility(View.GONE);
			view.tv_address.setVisibility(View.GONE);
			view.tv_link.setVisibility(View.GONE);
			if (LJSharedPreference.isLogin(mContext)) {
				
				// A missing URL becomes an empty string, which the loader treats as an empty URI
				// and so shows the placeholder avatar.
				if (objects.has("thumbnailUrl")){
					url = objects.getString("thumbnailUrl");
				}else{
					url = "";
				}
				imageLoader.displayImage(url, view.img_avatar, options, null);
				view.tv_name.setText(objects.getJSONObject("name")
						.getString("formatted").toUpperCase(Locale.US));
				view.tv_description.setText(objects.getString("aboutMe"));
			} else {
				if (objects.has("userAvatar")){
					url = objects.getString("userAvatar");
				}else{
					url = "";
				}
				
				imageLoader.displayImage(url, view.img_avatar, options, null);
				view.tv_name.setText(objects.getString("userName").toUpperCase(Locale.US));
				view.tv_description.setText("");
			}
		} else {
			view.lay_img_avatar.setVisibility(View.GONE);
			view.img_more_info.setVisibility(View.VISIBLE);
			view.tv_name.setVisibility(View.GONE);
			view.tv_description.setVisibility(View.GONE);
			// Birthday visibility is left unchanged on this page, so it shows whatever the layout
			// declares.
			view.tv_address.setVisibility(View.VISIBLE);

			if (LJSharedPreference.isLogin(mContext)) {

				// Only the first address's "formatted" value is shown.
				view.tv_address.setText(objects.getJSONArray("addresses")
						.getJSONObject(0).getString("formatted"));

				String name = objects.getJSONObject("name").getString(
						"formatted");
				String birthday = "";
				if (objects.has("birthday")){
					birthday = Utils.formatDOB(
							mContext, objects.getString("birthday"));
				}							
				// Without a birthday the line still keeps its separator, e.g. "Ann, ".
				view.tv_birthday.setText(name + ", " + birthday);
				if (objects.has("urls")) {
					view.tv_link
							.setText(objects.getJSONArray("urls")
									.getJSONObject(0).getString("value"));
					view.tv_link.setVisibility(View.VISIBLE);
				} else {
					view.tv_link.setVisibility(View.GONE);
				}

				// Read once here and captured by the listener, so later changes to objects do not
				// change the URL reported.
				final String profileUrl = objects.getString("profileUrl");
				view.img_more_info.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						if (mCallBack!=null) mCallBack.onProfileInfoClick(profileUrl);						
					}
				});
			} else {
				view.tv_address.setText("");
				view.tv_birthday.setText("");
				view.tv_link.setText("");
				
				view.img_more_info.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Logged-out pages report null instead of a profile URL.
						if (mCallBack!=null) mCallBack.onProfileInfoClick(null);		
						
					}
				});
			}
		}
		// destroyItem removes this same view when the pager drops the page.
		container.addView(view);
		return view;
	}

	private class ViewHolder extends LinearLayout {
		TextView tv_name;
		TextView tv_description;
		RelativeLayout lay_img_avatar;
		ImageView img_avatar;
		TextView img_more_info;
		TextView tv_birthday;
		TextView tv_address;
		TextView tv_link;

		/**
		 * The layout is inflated into this LinearLayout, making it the page root; the outer
		 * mContext is used for inflation rather than c.
		 */
		public ViewHolder(Context c) {
			super(c);
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.view_profile_item, this, true);

			tv_name = (TextView) findViewById(R.id.tv_name);
			tv_description = (TextView) findViewById(R.id.tv_description);
			lay_img_avatar = (RelativeLayout) findViewById(R.id.lay_img_avatar);
			img_avatar = (ImageView) findViewById(R.id.img_avatar);
			img_more_info = (TextView) findViewById(R.id.img_more_info);
			tv_birthday = (TextView) findViewById(R.id.tv_birthday);
			tv_address = (TextView) findViewById(R.id.tv_address);
			tv_link = (TextView) findViewById(R.id.tv_link);
		}

	}

}
