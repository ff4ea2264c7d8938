/*
 * Fills a LinearLayout with one tab view per TabModel and tracks which tab is active. The active
 * state lives only in the views: the visibility of each tab's popup_menu_iv. A click records the
 * previously active index and passes the clicked caption and index to the listener. It does not
 * change the active tab, so callers switch tabs with setItemIndex.
 */
package com.galrirex.client.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrirex.client.R;
import com.galrirex.client.model.TabModel;
import com.galrirex.client.utils.Utils;

import java.util.ArrayList;

public class TabGroup {

	private LinearLayout mParentLayout;
	private OnChangeListener mListener;

	public interface OnChangeListener {
		public void onChange(int index);
		public void onTabClick(View view, final int index);
	}

	public TabGroup(LinearLayout parentLayout) {
		mParentLayout = parentLayout;
	}

	/**
	 * Removes existing children before inflating, so repeated calls replace the tabs. Types 1 and
	 * 3 use the same spinner layout and type 2 uses the custom one. Every tab starts inactive.
	 */
	public void setItems(ArrayList<TabModel> items) {
		Context context = mParentLayout.getContext();

		mParentLayout.removeAllViews();
		
		for(int i = 0; i < items.size(); i++) {
			TabModel model = items.get(i);

			LayoutInflater inflater = LayoutInflater.from(context);
			View tabView = null;
			switch(model.getType()) {
			case 1:
				tabView = inflater.inflate(R.layout.view_tab_spinner, mParentLayout, false);
				TextView textView = (TextView) tabView.findViewById(R.id.caption_textview);
				Utils.typefaceTextView(textView);
				textView.setText(model.getValue());
				break;
			case 2:
				tabView = inflater.inflate(R.layout.view_tab_custom, mParentLayout, false);
				textView = (TextView) tabView.findViewById(R.id.caption_textview);
				Utils.typefaceTextView(textView);
				textView.setText(model.getValue());
				break;
			case 3:
				tabView = inflater.inflate(R.layout.view_tab_spinner, mParentLayout, false);
				textView = (TextView) tabView.findViewById(R.id.caption_textview);
				Utils.typefaceTextView(textView);
				textView.setText(model.getValue());
				break;
			}

			// Only the last tab hides its divider.
			if (i == items.size() -1) {
				tabView.findViewById(R.id.divider_view).setVisibility(View.GONE);
			}

			setTabActive(tabView, false);
			tabView.setOnClickListener(onTabClick);
			mParentLayout.addView(tabView);
		}

		// The weight sum equals the number of tabs, for example 3 for three items, and is 0 for an
		// empty list.
		mParentLayout.setWeightSum(items.size());
	}

	public void setOnChangeListener(OnChangeListener listener) {
		mListener = listener;
	}
	
	private int itemPrevious;

	public int getItemPrevious() {
		return itemPrevious;
	}

	/**
	 * Activates only the child at index. An index outside the range, such as -1, leaves every tab
	 * inactive.
	 */
	public void setItemIndex(int index) {
		for(int i = 0; i < mParentLayout.getChildCount(); i++) {
			View tabView = mParentLayout.getChildAt(i);
			setTabActive(tabView, i == index);
		}
	}

	/**
	 * An active tab shows its selected line and popup icon and has a black caption. An inactive
	 * tab hides both and uses grey 0xFFB8B8B8.
	 */
	private void setTabActive(View tabView, boolean value){
		View selectedView = tabView.findViewById(R.id.selected_line);
		selectedView.setVisibility(value ? View.VISIBLE : View.GONE);
		TextView textView = (TextView) tabView.findViewById(R.id.caption_textview);
		textView.setTextColor(value ? Color.BLACK : 0xFFB8B8B8);

		View popupIV = tabView.findViewById(R.id.popup_menu_iv);
		popupIV.setVisibility(!value ? View.GONE : View.VISIBLE);
	}

	/**
	 * Reads the state written by setTabActive. A tab counts as active only if its popup icon is
	 * visible.
	 */
	private boolean isTabActive(View tabView){
		View popupIV = tabView.findViewById(R.id.popup_menu_iv);
		return popupIV.getVisibility() == View.VISIBLE;
	}

	/**
	 * Returns the first active tab's index, or -1 if none is active.
	 */
	private int getItemIndex() {
		for(int i = 0; i < mParentLayout.getChildCount(); i++) {
			View tabView = mParentLayout.getChildAt(i);
			if (isTabActive(tabView)) {
				return i;
			}
		}
		return -1;
	}

	private View.OnClickListener onTabClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// Set before the listener runs so that the listener can read getItemPrevious. If tab 0
			// is active and tab 2 is clicked, itemPrevious becomes 0 and onTabClick gets tab 2's
			// caption and index 2.
			itemPrevious = getItemIndex();
			for(int i = 0; i < mParentLayout.getChildCount(); i++) {
				View tabView = mParentLayout.getChildAt(i);
				boolean isIndex = tabView.equals(v);
				if (isIndex) {
					if (mListener != null) {
						mListener.onTabClick(v.findViewById(R.id.caption_textview), i);
					}
				}
			}
		}
	};	
}
