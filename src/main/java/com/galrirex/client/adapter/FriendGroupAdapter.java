/*
 * Shows a list of named items as rows with a selection icon, where each item is a JSON object
 * holding a checked flag. Tapping the icon or the row toggles that flag. In single-check mode a
 * tap first clears every flag, so at most one item stays checked. An optional OnNotifyEmptyCheck
 * listener gets true when a single-check tap unchecks the chosen item, and false whenever a tap
 * checks an item. getCheckedList and clearCheck read or reset the flags across all items.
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
import com.galrirex.client.interfaces.OnNotifyEmptyCheck;
import com.galrirex.client.utils.Utils;
import com.galrirex.client.xml2json.JSONException;
import com.galrirex.client.xml2json.JSONObject;

import java.util.ArrayList;

public class FriendGroupAdapter extends BaseAdapter {
	Typeface tf;
	ArrayList<JSONObject> objects;
	LayoutInflater layoutInflater;
	Context mContext;
	/**
	 * Multi-check is the default, which the first constructor keeps.
	 */
	boolean isMutilCheck = true;
	
	public FriendGroupAdapter(Context mContext, ArrayList<JSONObject> objects) {
		this.layoutInflater = LayoutInflater.from(mContext);
		this.mContext = mContext;
		this.objects = objects;
		this.tf = Utils.getTypeface(mContext);
	}
	
	public FriendGroupAdapter(Context mContext, boolean isMutilCheck, ArrayList<JSONObject> objects) {
		this.layoutInflater = LayoutInflater.from(mContext);
		this.mContext = mContext;
		this.objects = objects;
		this.isMutilCheck = isMutilCheck;
		this.tf = Utils.getTypeface(mContext);
	}
	
	OnNotifyEmptyCheck onNotifyOnCheck ;

	
	public OnNotifyEmptyCheck getOnNotifyOnCheck() {
		return onNotifyOnCheck;
	}

	public void setOnNotifyOnCheck(OnNotifyEmptyCheck onNotifyOnCheck) {
		this.onNotifyOnCheck = onNotifyOnCheck;
	}

	public boolean isMutilCheck() {
		return isMutilCheck;
	}

	public void setMutilCheck(boolean isMutilCheck) {
		this.isMutilCheck = isMutilCheck;
	}

	/**
	 * Builds a new list of the items whose checked flag is true, in list order. The items
	 * themselves are shared with the adapter's list.
	 */
	public ArrayList<JSONObject> getCheckedList() {
		ArrayList<JSONObject> array = new ArrayList<JSONObject>();
		for(JSONObject j : objects){
			if(j.getBoolean("checked")){
				array.add(j);
			}
		}
		return array;
	}

	public void setData(ArrayList<JSONObject> objects){
		this.objects = objects;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return objects.size();
	}

	@Override
	public Object getItem(int position) {
		JSONObject o = null;
		try {
			o =  objects.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void clearCheck(){
		for(int i =0;i<objects.size();i++){
			objects.get(i).put("checked", false);
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			ViewHolder holder;
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.view_item_friend_group, null);
				holder = new ViewHolder();
				holder.lay_item = (RelativeLayout) convertView.findViewById(R.id.lay_item);
				holder.img_icon = (ImageView) convertView.findViewById(R.id.img_icon);
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				
				holder.tv_name.setTypeface(tf);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			JSONObject object = objects.get(position);
			boolean isChecked = object.getBoolean("checked");
			if(isChecked){
				holder.img_icon.setImageResource(R.drawable.img_setting_selected);
			}else{
				holder.img_icon.setImageResource(R.drawable.img_setting_not_selected);
			}
			// Both clickable views carry the row's object as their tag, so the one shared listener
			// can tell which item was tapped.
			holder.img_icon.setTag(object);
			holder.lay_item.setTag(object);
			holder.tv_name.setText(object.get("name")+"");
			
			holder.img_icon.setOnClickListener(onViewClick);
			holder.lay_item.setOnClickListener(onViewClick);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	private View.OnClickListener onViewClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			JSONObject obj = (JSONObject) v.getTag();
			boolean isChecked = obj.getBoolean("checked");
			// In single-check mode, with A checked, tapping B clears A, checks B and reports
			// false. Tapping B again clears all, reports true and leaves B unchecked. In
			// multi-check mode, unchecking an item sends no notice, even when it was the last one
			// checked.
			if(!isMutilCheck){
				for (int i = 0; i < objects.size(); i++) {
					objects.get(i).put("checked", false);
				}
				if(isChecked && onNotifyOnCheck != null){
					onNotifyOnCheck.onNotifyEmptyCheck(true);
				}
			}
			if (isChecked) {
				obj.put("checked", false);
			}else{
				obj.put("checked", true); 
				if(onNotifyOnCheck != null){
					onNotifyOnCheck.onNotifyEmptyCheck(false);
				}
			}
			// Redraws every row, so other rows whose flags were cleared show their new icons.
			notifyDataSetChanged();
		}
	};

	class ViewHolder {
		RelativeLayout lay_item;
		ImageView img_icon;
		TextView tv_name;
		
	}
}
