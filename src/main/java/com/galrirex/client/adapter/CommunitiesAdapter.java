/*
 * Binds a list of community JSON objects to rows that show an avatar, a title and either a post
 * button or an arrow. getView recycles rows through a ViewHolder, fills them in setupItemToView,
 * and attaches click handlers for the row's position. The post button opens the post editor for
 * that community, and a tap elsewhere on the row opens the community's profile. Which button shows
 * depends on isMutual reading the community's relationships. Both handlers cast the context to
 * BaseActivity, so the adapter needs an activity of that type as its context.
 */
package com.galrirex.client.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrirex.client.AddPostActivity;
import com.galrirex.client.BaseActivity;
import com.galrirex.client.ProfileDetailActivity;
import com.galrirex.client.R;
import com.galrirex.client.xml2json.JSONArray;
import com.galrirex.client.xml2json.JSONObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class CommunitiesAdapter extends BaseAdapter {
	Context mContext;
	ArrayList<JSONObject> arrayData;
	DisplayImageOptions options;
	ImageLoader imageLoader = ImageLoader.getInstance();

	public CommunitiesAdapter(Context _ctx, ArrayList<JSONObject> listData) {
		this.mContext = _ctx;
		this.arrayData = listData;
	    options = new DisplayImageOptions.Builder()
	    .showImageOnLoading(R.drawable.img_avatar)
		.showImageForEmptyUri(R.drawable.img_avatar)
		.showImageOnFail(R.drawable.img_avatar)
		.resetViewBeforeLoading(true)
		.cacheOnDisk(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true)
		.build();
	}

	public ArrayList<JSONObject> getArrayData() {
		return arrayData;
	}

	/**
	 * Replaces the list without calling notifyDataSetChanged, so the list view redraws only once
	 * that is called.
	 */
	public void setArrayData(ArrayList<JSONObject> array) {
		arrayData = array;
	}

	@Override
	public int getCount() {
		return arrayData.size();
	}

	@Override
	public Object getItem(int position) {
		return arrayData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int pos, View v, ViewGroup parent) {
		ViewHolder holder;
		if (v == null) {
			v = LayoutInflater.from(mContext).inflate(
					R.layout.view_communities, null);
			holder = new ViewHolder();
			holder.img_avatar = (ImageView) v.findViewById(R.id.img_avatar);
			holder.tv_title = (TextView) v.findViewById(R.id.tv_title);
			holder.ib_option_join_post_pending = (ImageButton) v.findViewById(R.id.ib_option_join_post_pending);
			holder.ib_arrow = (ImageButton) v.findViewById(R.id.ib_arrow);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		if(arrayData!= null && arrayData.size()>0){
			setupItemToView(holder, pos);
		}
		// Listeners are set again on every bind, including recycled rows, so each click reads the
		// object at the position this row currently shows.
		holder.ib_option_join_post_pending.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the editor in add mode to post to this community, named by its username,
				// with an empty body and subject.
				String journal = arrayData.get(pos).getString("username");
				JSONObject data = new JSONObject();
				data.put("is_community", true);
				data.put("journalname", journal);
				data.put("bodyFeed", "");
				data.put("subjectTitle", "");
				data.put("isAddNew", "show add");
				AddPostActivity.showEditPost((BaseActivity)mContext, data.toString());
			}
		});
		v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goToProfile(arrayData.get(pos));
			}
		});
		return v;
	}

	public class ViewHolder {
		public ImageView img_avatar;
		public TextView tv_title;
		public ImageButton ib_option_join_post_pending;
		public ImageButton ib_arrow;
	}

	private void setupItemToView(ViewHolder holder, int position) {
		JSONObject obj = arrayData.get(position);
		if (obj.has("userpic")) {
			String url = obj.getString("userpic");
			if (!TextUtils.isEmpty(url)) {
				imageLoader.displayImage(url, holder.img_avatar, options);
			} else {
				holder.img_avatar.setImageResource(R.drawable.img_avatar);
			}
		} else {
			holder.img_avatar.setImageResource(R.drawable.img_avatar);
		}
		if (obj.has("display_name")) {
			String name = obj.getString("display_name");
			if (!TextUtils.isEmpty(name)) {
				holder.tv_title.setText(name);
			} else {
				holder.tv_title.setText("");
			}
		} else {
			holder.tv_title.setText("");
		}
		// A mutual relationship shows the post button and hides the arrow, and any other result
		// does the reverse. If reading the array throws, the exception is swallowed and both
		// buttons keep the visibility they already had.
		if (obj.has("relationships")) {
			try {
				JSONArray relationships = obj.getJSONArray("relationships");
				if (isMutual(relationships)) {
					holder.ib_option_join_post_pending.setVisibility(View.VISIBLE);
					holder.ib_arrow.setVisibility(View.GONE);
				} else {
					holder.ib_option_join_post_pending.setVisibility(View.GONE);
					holder.ib_arrow.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
			}
		} else {
			holder.ib_option_join_post_pending.setVisibility(View.GONE);
			holder.ib_arrow.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Counts entries whose value is friend or friendof, ignoring case, and returns true as soon as
	 * the count reaches two. For example, the values friend and FriendOf give true and a lone
	 * friend gives false. Two friend entries also give true, because matches are counted rather
	 * than kinds.
	 */
	private boolean isMutual(JSONArray array) {
		int j = 0;
		for (int i = 0; i < array.length(); i++) {
			String value = array.getJSONObject(i).getString("value");
			if(value.equalsIgnoreCase("friend")||value.equalsIgnoreCase("friendof")){
				j++;
			}
			if(j == 2){
				return true;
			}
		}
		return false;
	}
	
	private void goToProfile(JSONObject obj) {
		// Prefixing an empty string turns the id into text whether it is stored as a number or a
		// string. A non-numeric id makes parseInt throw NumberFormatException.
		int userId = Integer.parseInt("" + obj.get("id"));
		String username = obj.getString("username");
		String userAvatar = "";
		if (obj.has("userpic")) {
			userAvatar = obj.getString("userpic");
		}
		JSONObject objectProfile = new JSONObject();
		objectProfile.put("userId", userId);
		objectProfile.put("userName", username);
		// The username doubles as the full name, and a missing userpic becomes an empty avatar
		// string.
		objectProfile.put("fullName", username);
		objectProfile.put("userAvatar", userAvatar);
		objectProfile.put("isCommunities", true);
		objectProfile.put("tag", "");
		
		ProfileDetailActivity.showAnotherProfile((BaseActivity) mContext, objectProfile.toString());
	}
}
