/*
 * Supplies rows for an autocomplete list of friends, each showing a name and an avatar. The
 * constructor pairs each name with the JSON object at the same index and stores the pairs in a
 * map. getView looks up the row's name in that map to fill the row, so the pairing follows the
 * name rather than its position.
 */
package com.galrirex.client.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrirex.client.R;
import com.galrirex.client.xml2json.JSONArray;
import com.galrirex.client.xml2json.JSONObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.Hashtable;

public class ArrayFriendsAdapter extends ArrayAdapter<String> {
	Hashtable<String,JSONObject> arrayFriends;
	Context mContext;
	DisplayImageOptions options;
	ImageLoader imageLoader = ImageLoader.getInstance();

	public ArrayFriendsAdapter(Context context, JSONArray listFriends,String[] nameFriends) {
		super(context, R.layout.view_friend_autocomplete, nameFriends);
		arrayFriends = new Hashtable<String, JSONObject>();
		mContext = context;
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.empty_userpic)
		.showImageOnFail(R.drawable.empty_userpic).resetViewBeforeLoading(true)
		.cacheOnDisk(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
		.build();
		// Pairs by index, so listFriends needs at least as many objects as nameFriends has names.
		// A repeated name keeps only the later object, and a null name throws because Hashtable
		// rejects null keys.
		for(int i =0;i<nameFriends.length;i++){
			arrayFriends.put(nameFriends[i], listFriends.getJSONObject(i));
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.view_friend_autocomplete, null);
		}
		String name = getItem(position);
		JSONObject friend = arrayFriends.get(name);
		TextView tv_name = (TextView) convertView.findViewById(R.id.tv_name);
		ImageView img_avatar = (ImageView) convertView.findViewById(R.id.img_avatar);

		// Without a thumbnailUrl key, the local avatar drawable is shown. A key with an empty or
		// failing URL gets empty_userpic from the display options instead.
		if(friend.has("thumbnailUrl")){
			imageLoader.displayImage(friend.getString("thumbnailUrl"), img_avatar, options);
		}else{
			img_avatar.setImageResource(R.drawable.img_avatar);
		}
		tv_name.setText(friend.getString("displayName"));
		return convertView;
	}
}
