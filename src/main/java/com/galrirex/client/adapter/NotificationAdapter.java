/*
 * Binds a list of notification JSON objects to list rows showing an avatar, an unread badge, a
 * date and a title with a short text, and opens a detail screen when a row is tapped. The type
 * field switches both rendering and click handling between message rows (1) and comment rows (any
 * other value). getView writes derived strings ("dateTimeDisplay", "titleDisplay") back into each
 * JSON object, so later binds of the same item reuse them. A tap in message mode looks up the
 * conversation in arrayMessage and starts MessageActivity for a result, while comment mode
 * enriches the item and opens a feed detail. Both paths set the item's state to "R" and refresh.
 */
package com.galrirex.client.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrirex.client.BaseActivity;
import com.galrirex.client.FeedDetailActivity;
import com.galrirex.client.MessageActivity;
import com.galrirex.client.NotificationActivity;
import com.galrirex.client.R;
import com.galrirex.client.fragment.NotificationFragment;
import com.galrirex.client.utils.LJLog;
import com.galrirex.client.utils.Utils;
import com.galrirex.client.xml2json.JSONObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public class NotificationAdapter extends BaseAdapter {
	/**
	 * Held by reference: getView and the click handler put keys into these same objects, and
	 * setArrayNotifications swaps the whole list.
	 */
	private ArrayList<JSONObject> arrayNotifications;
	private Context mContext;
	ImageLoader imageLoader;
	DisplayImageOptions options;
	/**
	 * Keyed by the other party's name ("from", or "to" for type 19 items). It is read only by
	 * message-mode clicks and stays null when the two-argument constructor is used.
	 */
	HashMap<Object, NotificationFragment.Notification> arrayMessage;
	/**
	 * Defaults to 0, which selects comment rows; only the value 1 selects message rows.
	 */
	int type = 0;

	public NotificationAdapter(Context c,
			ArrayList<JSONObject> arrayNotifications) {
		this.mContext = c;
		this.arrayNotifications = arrayNotifications;
		imageLoader = ImageLoader.getInstance();
		// Placeholder avatar for loading, empty and failed URIs, cached both in memory and on
		// disk; the three-argument constructor's options omit the memory cache.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_avatar)
				.showImageForEmptyUri(R.drawable.img_avatar)
				.showImageOnFail(R.drawable.img_avatar).resetViewBeforeLoading(true).cacheOnDisk(true)
				.cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.build();
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public ArrayList<JSONObject> getArrayNotifications() {
		return arrayNotifications;
	}

	public void setArrayNotifications(
			ArrayList<JSONObject> arrayNotifications) {
		this.arrayNotifications = arrayNotifications;
	}

	public NotificationAdapter(
			Context c,
			ArrayList<JSONObject> arrayNotification,
			HashMap<Object, NotificationFragment.Notification> arrayMessage) {

		this.mContext = c;
		this.arrayNotifications = arrayNotification;
		this.arrayMessage = arrayMessage;
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.img_avatar)
				.showImageOnFail(R.drawable.img_avatar)
				.showImageOnLoading(R.drawable.img_avatar)
				.resetViewBeforeLoading(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.build();

	}

	public void setArrayMessage(HashMap<Object, NotificationFragment.Notification> arrayMessage) {
		this.arrayMessage = arrayMessage;
	}

	@Override
	public int getCount() {
		return this.arrayNotifications.size();
	}

	@Override
	public Object getItem(int position) {
		return this.arrayNotifications.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Rows are reused when possible but there is no holder, so each bind looks up every child
		// view again.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.view_notification, null);
		}
		final JSONObject data = arrayNotifications.get(position);

		ImageView img_avatar = (ImageView) convertView
				.findViewById(R.id.img_avatar);
		TextView tv_number = (TextView) convertView
				.findViewById(R.id.tv_number);
		TextView tv_title = (TextView) convertView.findViewById(R.id.tv_title);
		TextView tv_time = (TextView) convertView.findViewById(R.id.tv_time);
		TextView tv_comment = (TextView) convertView
				.findViewById(R.id.tv_comment);
		String dateTimeDisplay;

		// "when" is in seconds and is scaled to milliseconds before formatting, e.g. 1500000000
		// becomes 1500000000000; the result is cached on the item under "dateTimeDisplay".
		if (data.has("dateTimeDisplay")) {
			dateTimeDisplay = data.getString("dateTimeDisplay");
		} else {
			dateTimeDisplay = Utils.getTimeOnNotification(
					data.getLong("when") * 1000, "dd MMM");
			data.put("dateTimeDisplay", dateTimeDisplay);
		}

		tv_time.setText(dateTimeDisplay);

		// Avatar source order is "picture", then "poster_userpic_url", then the placeholder. The
		// placeholder is set explicitly so a reused row never keeps the previous avatar.
		if (data.has("picture")) {
			imageLoader.displayImage(data.getString("picture"), img_avatar,
					options);
		} else {
			if (data.has("poster_userpic_url")) {
				imageLoader.displayImage(data.getString("poster_userpic_url"),
						img_avatar, options);
			} else {
				img_avatar.setImageResource(R.drawable.img_avatar);
			}
		}

		// A state of "N" (any case) shows a badge of "1"; every other case hides it explicitly
		// because the row may be reused.
		if (data.has("state")) {
			if (data.getString("state").equalsIgnoreCase("N")) {
				tv_number.setText("1");
				tv_number.setVisibility(View.VISIBLE);
			} else {
				tv_number.setVisibility(View.GONE);
			}

		} else {
			tv_number.setVisibility(View.GONE);
		}

		// type 1 lists private messages, anything else lists comments
		if (type == 1) {
			// Rows carrying "poster_identity_type" take their title from
			// "poster_identity_display"; other rows use "from". Both branches share the same
			// summary logic.
			if (data.has("poster_identity_type")) {

				if (data.has("poster_identity_display")) {

					tv_title.setText(data.getString("poster_identity_display")
							.toUpperCase(Locale.getDefault()));
				} else {
					tv_title.setText("");
				}

				// The summary is shortened from "body" once and cached as "titleDisplay". The
				// comment is still cleared whenever "body" is absent, even if a cached summary
				// exists.
				String titleDisplay = "";
				if (data.has("titleDisplay")) {
					titleDisplay = data.getString("titleDisplay");
				} else if (data.has("body")) {
					titleDisplay = Utils.getShortText(mContext,
							data.getString("body"));
					data.put("titleDisplay", titleDisplay);
				}

				if (data.has("body")) {
					tv_comment.setText(Html.fromHtml(titleDisplay));
				} else {
					tv_comment.setText("");
				}
			} else {
				if (data.has("from")) {
					tv_title.setText(data.getString("from").toUpperCase(
							Locale.getDefault()));
				} else {
					tv_title.setText("");
				}
				String titleDisplay = "";
				if (data.has("titleDisplay")) {
					titleDisplay = data.getString("titleDisplay");
				} else if (data.has("body")) {
					titleDisplay = Utils.getShortText(mContext,
							data.getString("body"));
					data.put("titleDisplay", titleDisplay);
				}

				if (data.has("body")) {
					tv_comment.setText(Html.fromHtml(titleDisplay));
				} else {
					tv_comment.setText("");
				}
			}
		} else {
			if (data.has("poster")) {
				tv_title.setText(data.getString("poster").toUpperCase(
						Locale.getDefault()));
			}
			// Comment mode shows a fixed string instead of the body.
			tv_comment.setText(mContext.getString(R.string.one_commented));
		}

		// A new listener is attached on every bind so that it captures this row's position and
		// data object.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (type == 1) {
					Intent intent = new Intent(mContext, MessageActivity.class);

					ArrayList<NotificationFragment.Notification> mArray = new ArrayList<NotificationFragment.Notification>(
							arrayMessage != null ? arrayMessage.values() : new ArrayList<NotificationFragment.Notification>());
					Collections.sort(mArray);
					JSONObject json = new JSONObject();

					final JSONObject data1 = data;

					// Type 19 items have their "to" fields copied over "from_id" and "from" in the
					// shared data object, so later binds and clicks show the recipient as the
					// sender.
					int typeFilter = data1.getInt("type");

					// type 19: a message sent by the user, so the other party is "to"
					if (typeFilter == 19) {
						data1.put("from_id", data1.getInt("to_id"));
						data1.put("from", data1.getString("to"));
					}

					json.put("last_notification", data1);

					LJLog.log("MessageAdapter", data.toString());
					JSONObject js = null;
					// The screen is launched and the item marked read only when a message map is
					// present. After the type 19 copy, the "to" and "from" keys hold the same
					// name.
					if (arrayMessage != null) {
						if (typeFilter == 19) {
							js = arrayMessage.get(data1.getString("to"));
						} else {
							js = arrayMessage.get(data1.getString("from"));
						}
						// The payload carries this item as "last_notification" plus the
						// conversation's "new_messages"; the row position travels with it so the
						// result can be matched back to the row.
						json.put("new_messages", js.getJSONArray(("new_messages")));
						intent.putExtra("data", json.toString());
						intent.putExtra("position", position);

						((BaseActivity) mContext).startActivityForResult(intent,
								NotificationActivity.REQUEST_MESSAGE);
						// Marked read before refreshing, so the badge disappears on the next bind.
						arrayNotifications.get(position).put("state", "R");
						notifyDataSetChanged();
					}
				} else {
					LJLog.log("NotificationAdapter", data.toString());
					
					BaseActivity baseActivity = (BaseActivity) mContext;
					
					String journal = "";					
					if (data.has("journal")){
						journal = data.getString("journal");
					}					
					String poster = "";
					if (data.has("poster")){
						poster = data.getString("poster");
					}
					
					// "posterPic" is filled only when journal and poster match according to
					// Utils.isStringsEquals; otherwise it is set to empty.
					if (Utils.isStringsEquals(journal, poster)){
						if (data.has("poster_userpic_url"))
							data.put("posterPic", data.getString("poster_userpic_url"));
						else data.put("posterPic", "");
					}
					else data.put("posterPic", "");
					
					
					
					// "ditemid" is copied to "post_id", and "journal_id" is rewritten or defaults
					// to 0. "journal" is written back even when it was missing, so the serialized
					// payload always has these keys.
					if (data.has("ditemid"))
						data.put("post_id", data.getInt("ditemid"));
					if (data.has("journal_id"))
						data.put("journal_id", data.getInt("journal_id"));
					else data.put("journal_id", 0);
					
					data.put("journal", journal);
					
					FeedDetailActivity.showFeedDetail(baseActivity, 5, data.toString(), "");
					
					arrayNotifications.get(position).put("state", "R");					
					notifyDataSetChanged();					
				}
			}
		});
		return convertView;
	}

}
