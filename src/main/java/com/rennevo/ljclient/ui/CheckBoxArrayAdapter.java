/*
 * Shows rows from a list of maps through SimpleAdapter and keeps each row's "chk" entry in step
 * with its checkbox. getView tags the row's text1 and checkbox views with a holder carrying the
 * row position and the checkbox, and registers the adapter as their click listener. onClick reads
 * that holder back to find the item map.
 */
package com.rennevo.ljclient.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckBoxArrayAdapter extends SimpleAdapter implements View.OnClickListener
{
	
	
    public CheckBoxArrayAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) 
    {
		super(context, data, resource, from, to);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = super.getView(position, convertView, parent);
		if (v.getTag() == null)
		{
			TextView tv = (TextView) v.findViewById(android.R.id.text1);
			CheckBox cb = (CheckBox) v.findViewById(android.R.id.checkbox);
			
			ViewHolder holder = new ViewHolder();
			holder.CheckBox = cb;
			holder.Position = position;
			tv.setTag(holder);
			cb.setTag(holder);
			tv.setOnClickListener(this);
			cb.setOnClickListener(this);
		}
		return v;
	}

	public void onClick(View v) 
	{
		ViewHolder holder = (ViewHolder) v.getTag();
		@SuppressWarnings("unchecked")
		HashMap<String, Object> hash = (HashMap<String, Object>) getItem(holder.Position);
		
		// A checkbox click copies its new state into the map. A click on the text flips the stored
		// value, so "chk" must already hold a non-null Boolean, and then mirrors it onto the
		// checkbox.
		if (v.getClass() == CheckBox.class)
		{
			Boolean chk = ((CheckBox) v).isChecked();
			hash.put("chk", chk);
		}
		else
		{
			Boolean chk = (Boolean) hash.get("chk");
			hash.put("chk", !chk);
			holder.CheckBox.setChecked(!chk);
		}
	}
	
	private class ViewHolder
	{
		public CheckBox CheckBox;
		public int Position;
	}
}
