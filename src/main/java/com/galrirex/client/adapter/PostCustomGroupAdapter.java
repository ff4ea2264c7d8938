/*
 * Shows a checkable list of named groups or tags held in a JSONArray, with a selected or
 * unselected icon per row. Tapping a row or its icon flips that item's "checked" flag in the array
 * itself and rebinds. Callers read the selection back from the same array, either as a bit mask of
 * ids through getAllowMask or as a merged tag string through getListTags.
 */
package com.galrirex.client.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrirex.client.R;
import com.galrirex.client.utils.Utils;
import com.galrirex.client.xml2json.JSONArray;
import com.galrirex.client.xml2json.JSONException;
import com.galrirex.client.xml2json.JSONObject;

public class PostCustomGroupAdapter extends BaseAdapter {
	
	Context mContext;
	LayoutInflater layoutInflater;
	JSONArray objects;
	Typeface tf;	

	public PostCustomGroupAdapter(Context mContext, JSONArray objects) {
		this.layoutInflater = LayoutInflater.from(mContext);
		this.mContext = mContext;
		this.objects = objects;
		tf = Utils.getTypeface(mContext);
	}
	
	/**
	 * Adds 1 << id for each checked item: ids 1 and 3 give 2 + 8 = 10. A duplicate id adds twice
	 * and carries into the next bit, and an int shift uses only the low 5 bits, so an id of 32
	 * adds 1.
	 */
	public int getAllowMask() {
		int allowmask = 0;
		for (int i = 0; i < objects.length(); i++) {
			JSONObject object = objects.getJSONObject(i);
			boolean checked = object.getBoolean("checked");
			if (checked) {
				int id = object.getInt("id");
				allowmask = allowmask + (1 << id);
				Utils.log("ValueSelected", allowmask + "");
			}
		}
		return allowmask;
	}

	/**
	 * Keeps old tags minus unchecked old ones, then appends newly checked tags. For example,
	 * oldTags "a, b" with b unchecked and c newly checked gives "a, c". Removal only drops
	 * pieces that equal the whole tag, so longer tags containing that text are kept.
	 */
	public String getListTags(String oldTags) {
		// Collects only newly checked tags; unchecked tags that were already present are stripped
		// from oldTags instead.
		String listTags = "";
		for (int i = 0; i < objects.length(); i++) {
			JSONObject object = objects.getJSONObject(i);
			String tag = "" + object.get("name");
			boolean isOldValue = object.getBoolean("isOldValue");
			boolean checked = object.getBoolean("checked");
			if (checked) {
				if (!isOldValue) {
					if (Utils.isStringEmpty(listTags)) {
						listTags += tag;
					} else {
						listTags += (", " + tag);
					}
				}
			} else {
				if (isOldValue) {
					oldTags = removeWholeTag(oldTags, tag);
				}
			}
		}

		String result = "";
		// Empty pieces, e.g. from ", a" splitting to "" and "a", are skipped so no stray
		// separators remain.
		String[] temps = oldTags.split(", ");
		for (String temp : temps) {
			if (!Utils.isStringEmpty(temp)) {
				if (Utils.isStringEmpty(result)) {
					result += temp;
				} else {
					result += (", " + temp);
				}
			}
		}

		// A separator is added only when both halves are non-empty, e.g. "a" with "" gives "a" and
		// "" with "c" gives "c".
		if (!Utils.isStringEmpty(result) && !Utils.isStringEmpty(listTags)) {
			result += ", ";
		}

		result += listTags;
		return result;
	}

	/**
	 * Splits only on ", " exactly, so tags joined by a bare comma count as one piece. Every piece
	 * equal to tag is removed, duplicates included, and an empty input returns "".
	 */
	private static String removeWholeTag(String tags, String tag) {
		String kept = "";
		for (String piece : tags.split(", ")) {
			if (!piece.equals(tag)) {
				kept += (Utils.isStringEmpty(kept) ? "" : ", ") + piece;
			}
		}
		return kept;
	}

	/**
	 * Replaces the backing array and redraws the list; the toggles then act on the new array's
	 * objects.
	 */
	public void setData(JSONArray objects) {
		this.objects = objects;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return objects.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns null if the array lookup throws.
		Object object = null;
		try {
			object = objects.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Any failure while binding, such as a missing key, is printed and the row is returned
		// partly filled.
		try {
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.view_item_friend_group, null);
				holder = new ViewHolder();
				holder.lay_item = (RelativeLayout)convertView.findViewById(R.id.lay_item);
				holder.img_icon = (ImageView) convertView.findViewById(R.id.img_icon);
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tv_name.setTypeface(tf);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			

			JSONObject object = objects.getJSONObject(position);

			boolean isChecked = object.getBoolean("checked");
			if (isChecked) {
				holder.img_icon.setImageResource(R.drawable.img_setting_selected);
			} else {
				holder.img_icon.setImageResource(R.drawable.img_setting_not_selected);
			}
			// Each bind stores the item object on both clickable views, so one shared listener can
			// find the item without knowing its position.
			holder.img_icon.setTag(object);
			holder.lay_item.setTag(object);
			holder.tv_name.setText("" + object.get("name"));
			holder.img_icon.setOnClickListener(onViewClick);
			holder.lay_item.setOnClickListener(onViewClick);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}
	
	// toggles the "checked" flag of the item stored in the view's tag
	private View.OnClickListener onViewClick= new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			
			JSONObject obj = (JSONObject)v.getTag();
			boolean isChecked = obj.getBoolean("checked");
			if (isChecked) {
				obj.put("checked", false);
				
			}else{
				obj.put("checked", true);
			}
			
			// The flag change lives in the JSONObject inside objects, so getAllowMask and
			// getListTags see it with no extra state.
			PostCustomGroupAdapter.this.notifyDataSetChanged();
			
		}
	};

	/**
	 * Created once per inflated row and kept in its tag, so reused rows skip the view lookups.
	 */
	class ViewHolder {
		ImageView img_icon;
		TextView tv_name;
		RelativeLayout lay_item;

	}
}
