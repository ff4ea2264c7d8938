/*
 * Shows a list of users from JSON objects as rows with an avatar, an upper-cased name, a comment
 * line and an add button. The constructor reads the signed-in user's id from stored user info. A
 * tap on a row's name, avatar or comment then opens either the user's own profile or another
 * user's profile. The add button shows only when isMe is true and passes the row's object to the
 * hosting SearchActivity. setArrayData, clearListView and remove change the list and refresh the
 * view.
 */
package com.galrirex.client.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrirex.client.BaseActivity;
import com.galrirex.client.ProfileDetailActivity;
import com.galrirex.client.R;
import com.galrirex.client.SearchActivity;
import com.galrirex.client.sharedpreference.LJSharedPreference;
import com.galrirex.client.utils.LJLog;
import com.galrirex.client.xml2json.JSONObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.Locale;

public class FriendFollowAdapter extends BaseAdapter {
	Context mContext;
	ArrayList<JSONObject> arrayData;
	DisplayImageOptions options;
	ImageLoader imageLoader = ImageLoader.getInstance();
	private boolean isMe;
	private String myProfileID;

	public FriendFollowAdapter(Context _ctx, ArrayList<JSONObject> listData, boolean isMe) {
		this.mContext = _ctx;
		this.arrayData = listData;
		this.isMe = isMe;
		// The stored user info is parsed as JSON, and its userid is kept for the comparison in
		// gotoProfileUser.
		JSONObject userInfo = new JSONObject(LJSharedPreference.getUserInfo(_ctx));
		myProfileID = userInfo.getString("userid");
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_avatar)
				.showImageForEmptyUri(R.drawable.img_avatar)
				.showImageOnFail(R.drawable.img_avatar)
				.resetViewBeforeLoading(true).cacheOnDisk(true)
				.cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.build();
	}

	public ArrayList<JSONObject> getArrayData() {
		return arrayData;
	}

	public void setArrayData(ArrayList<JSONObject> array) {
		arrayData = array;
		this.notifyDataSetChanged();
	}
	
	/**
	 * Clears the list in place. Because the adapter holds the caller's list rather than a copy,
	 * the caller's list is emptied too.
	 */
	public void clearListView(){
		arrayData.clear();
	    this.notifyDataSetChanged();
	}
	
	public void remove(JSONObject json){
		// Removes only the first element equal to json.
		this.arrayData.remove(json);
		this.notifyDataSetChanged();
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
					R.layout.view_friend_follow, null);
			holder = new ViewHolder();
			holder.img_avatar = (ImageView) v.findViewById(R.id.img_avatar);
			holder.tv_title = (TextView) v.findViewById(R.id.tv_title);
			holder.tv_comment = (TextView) v.findViewById(R.id.tv_comment);
			holder.bt_add = (Button) v.findViewById(R.id.bt_add);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		if(arrayData!= null && arrayData.size()>0){
			setupItemToView(holder, pos);
		}
		if(isMe){
			holder.bt_add.setVisibility(View.VISIBLE);
		}else{
			holder.bt_add.setVisibility(View.GONE);
		}
		// Listeners are replaced on every bind, so each one acts on the object at the position
		// this row currently shows.
		holder.bt_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addFriend(arrayData.get(pos));
			}
		});
		holder.tv_title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoProfileUser(arrayData.get(pos));
			}
		});
		holder.img_avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoProfileUser(arrayData.get(pos));
			}
		});
		holder.tv_comment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoProfileUser(arrayData.get(pos));
			}
		});
		return v;
	}

	private void gotoProfileUser(JSONObject json) {
		try {
			LJLog.log("userInfo", json.toString());
			JSONObject userInfo = json;
			JSONObject objectProfile = new JSONObject();
			// Ids arrive as "galrirex.com:<number>". The prefix is stripped so the id can be
			// compared with the stored userid; for example, "galrirex.com:123" becomes "123".
			String id = userInfo.getString("id").replace("galrirex.com:", "");
			objectProfile.put("userId", id);
			// The display name fills both userName and fullName, and a missing thumbnailUrl
			// becomes an empty avatar.
			objectProfile.put("userName", userInfo.getString("displayName"));
			objectProfile.put("fullName", userInfo.getString("displayName"));
			if(userInfo.has("thumbnailUrl")){
				objectProfile.put("userAvatar", userInfo.getString("thumbnailUrl"));
			}else{
				objectProfile.put("userAvatar", "");
			}
			objectProfile.put("isCommunities", false);
			objectProfile.put("tag", "");
			
			// Case is ignored, so an id matching the stored userid opens the user's own profile
			// and any other id opens another user's profile. Any failure above is only logged, and
			// no profile opens.
			if(myProfileID.equalsIgnoreCase(id)){
				ProfileDetailActivity.showMyProfile((BaseActivity)mContext, objectProfile.toString());
			}else{
				ProfileDetailActivity.showAnotherProfile((BaseActivity)mContext, objectProfile.toString());
			}
		} catch (Exception e) {
			LJLog.log(e);
		}
	}

	public class ViewHolder {
		public Button bt_add;
		public ImageView img_avatar;
		public TextView tv_title;
		public TextView tv_comment;
	}
	
	/**
	 * Works only when the adapter's context is a SearchActivity; any other activity makes the cast
	 * throw ClassCastException.
	 */
	private void addFriend(JSONObject json){
		((SearchActivity)mContext).addFriend(json);
	}

	private void setupItemToView(ViewHolder holder, int position) {
		JSONObject object = arrayData.get(position);
		String url = "";
		if (object.has("thumbnailUrl")) {
			url = object.getString("thumbnailUrl");
		}
		// An absent or empty thumbnailUrl shows the local avatar without calling the image loader.
		if (!TextUtils.isEmpty(url)) {
			imageLoader.displayImage(url, holder.img_avatar, options);
		} else {
			holder.img_avatar.setImageResource(R.drawable.img_avatar);
		}
		holder.tv_title.setText(object.getString("displayName").toUpperCase(Locale.getDefault()));
		// A search key takes precedence, so such rows show the click-to-follow prompt even when
		// aboutMe is present.
		if (object.has("search")) {
			holder.tv_comment.setText(mContext.getString(R.string.click_to_follow));
		} else if (object.has("aboutMe")) {
			holder.tv_comment.setText(object.getString("aboutMe"));
		} else {
			holder.tv_comment.setText("");
		}
	}
}
