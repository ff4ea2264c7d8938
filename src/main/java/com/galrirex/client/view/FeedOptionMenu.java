package com.galrirex.client.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galrirex.client.R;
import com.galrirex.client.utils.Utils;

public class FeedOptionMenu {

	public static void create(final Context activity, final View parentView, final boolean isOwnerFeed, final String communityName ) {
		parentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				int[] location = new int[2];
				parentView.getLocationOnScreen(location);

				//Initialize the Point with x, and y positions
				Point p = new Point();
				p.x = location[0];
				p.y = location[1];

				int popupHeight = 200;

				// Inflate the layout_popup.xml
				LinearLayout viewGroup = (LinearLayout) ((Activity)activity).findViewById(R.id.popup);
				LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View layout = layoutInflater.inflate(R.layout.layout_popup, viewGroup);
				
				if(isOwnerFeed){
					//then customize layout for edit and delete
					((ImageView) layout.findViewById(R.id.img_action_first)).setBackgroundResource(R.drawable.img_edit_post);
					((TextView) layout.findViewById(R.id.tv_action_first)).setText(activity.getString(R.string.edit_post));
					((ImageView) layout.findViewById(R.id.img_action_second)).setBackgroundResource(R.drawable.img_delete_post);
					((TextView) layout.findViewById(R.id.tv_action_second)).setText(activity.getString(R.string.delete_post));
				} else {
					//otherwise customize layout for report and hide
					((ImageView) layout.findViewById(R.id.img_action_first)).setBackgroundResource(R.drawable.img_report_post);
					((TextView) layout.findViewById(R.id.tv_action_first)).setText(activity.getString(R.string.report_feed));
					((ImageView) layout.findViewById(R.id.img_action_second)).setBackgroundResource(R.drawable.img_hide_post);
					((TextView) layout.findViewById(R.id.tv_action_second)).setText(activity.getString(R.string.hide_post));
				}

				// Creating the PopupWindow
				PopupWindow popup = new PopupWindow(activity);
				popup.setContentView(layout);
				
				popup.setWidth(Utils.getDisplaySize(activity).x - 20);
				popup.setHeight(popupHeight);
				popup.setFocusable(true);

				// Some offset to align the popup a bit to the right, and a bit down, relative to button's position.
				int OFFSET_X = 70;
				int OFFSET_Y = 70;

				// Clear the default translucent background
				popup.setBackgroundDrawable(new BitmapDrawable());
				// Displaying the popup at the specified location, + offsets.
				popup.showAtLocation(layout, Gravity.NO_GRAVITY, p.x + OFFSET_X, p.y + OFFSET_Y);
			}
		});
	}
}
