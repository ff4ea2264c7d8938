/*
 * Lists feed actions as rows of an icon and a label taken from two parallel arrays, where index i
 * of the text array goes with index i of the icon array. Rows are recycled through a ViewHolder,
 * and a separator line shows under every row except the last.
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

public class FeedOptionAdapter extends BaseAdapter {
	Typeface tf;
	LayoutInflater layoutInflater;
	Context mContext;
	String[] objectText;
	int[] objectResource;

	public FeedOptionAdapter(Context mContext, String[] objectText,int[] objectResource) {
		this.layoutInflater = LayoutInflater.from(mContext);
		this.mContext = mContext;
		this.objectText = objectText;
		this.objectResource = objectResource;
		this.tf = Utils.getTypeface(mContext);
	}

	@Override
	public int getCount() {
		// The count comes from the text array alone, so the icon array needs at least as many
		// entries. If it is shorter, getView throws, its catch prints the error, and the row is
		// returned unfilled.
		return objectText.length;
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			ViewHolder holder;
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.view_item_feed_option, null);
				holder = new ViewHolder();
				holder.img_action = (ImageView) convertView.findViewById(R.id.img_action);
				holder.tv_action = (TextView) convertView.findViewById(R.id.tv_action);
				holder.line = (TextView) convertView.findViewById(R.id.line_seperate);
				// The typeface is set only when the row is inflated, because recycled rows keep
				// it.
				holder.tv_action.setTypeface(tf);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String object = objectText[position];
			int resource = objectResource[position];
			// The last position hides the separator, and every other position shows it again,
			// since a recycled row may arrive with it hidden.
			if (position == objectText.length - 1) {
				holder.line.setVisibility(View.GONE);
			} else {
				holder.line.setVisibility(View.VISIBLE);
			}
			holder.tv_action.setText(object);
			holder.img_action.setImageResource(resource);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	class ViewHolder {
		TextView tv_action;
		ImageView img_action;
		TextView line;

	}
}
