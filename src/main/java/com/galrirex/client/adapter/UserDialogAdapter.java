/*
 * Lists users from a JSONArray, one row each showing a rank number, an uppercased username and a
 * count value. Rows are reused through a holder kept in the view tag. Any exception while binding
 * is printed and the row is returned with whatever it already showed.
 */
package com.galrirex.client.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrirex.client.R;
import com.galrirex.client.utils.Utils;
import com.galrirex.client.xml2json.JSONArray;
import com.galrirex.client.xml2json.JSONException;
import com.galrirex.client.xml2json.JSONObject;

import java.util.Locale;

public class UserDialogAdapter extends BaseAdapter {
	Context mContext;
	LayoutInflater layoutInflater;
	JSONArray objects;
	private Typeface tf;

	public UserDialogAdapter(Context mContext, JSONArray objects) {
		this.layoutInflater = LayoutInflater.from(mContext);
		this.mContext = mContext;
		this.objects = objects;
		tf = Utils.getTypeface(mContext);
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
		// Missing keys stop binding partway, so a reused row can keep earlier text in the fields
		// not yet set.
		try {
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.view_item_user_dialog, null);
				holder = new ViewHolder();
				holder.tv_no = (TextView) convertView.findViewById(R.id.tv_no);
				holder.img_icon = (ImageView) convertView.findViewById(R.id.img_icon);
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tv_count_number = (TextView) convertView.findViewById(R.id.tv_count_number);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			JSONObject object = objects.getJSONObject(position);

			// The typeface is applied on every bind and only to the rank text.
			holder.tv_no.setTypeface(tf);
			// The rank comes from the item's "position" key, not from the adapter position, so the
			// list order and the numbers can differ.
			holder.tv_no.setText(Integer.toString(object.getInt("position")));
			
			// Locale.US keeps the uppercasing independent of the device locale.
			holder.tv_name.setText(object.getString("username").toUpperCase(Locale.US));
			holder.tv_count_number.setText(object.getString("value"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	class ViewHolder {
		ImageView img_icon;
		TextView tv_name;
		TextView tv_no;
		TextView tv_count_number;
	}
}
