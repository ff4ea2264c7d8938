/*
 * A recipient picker that pairs a fixed row for the logged-in user with a list of friend groups
 * from a FriendGroupAdapter, and shows itself from the constructor. isCheckLoginUser tracks the
 * user row and matches the img_check image. The lay_check click handler and the adapter's check
 * callback keep that row and the checked groups from both being selected after the user row is
 * switched on. setAdapter must be called before the user row is tapped or getResultCheck runs,
 * since both use adapter.
 */
package com.galrirex.client.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galrirex.client.R;
import com.galrirex.client.adapter.FriendGroupAdapter;
import com.galrirex.client.interfaces.OnNotifyEmptyCheck;
import com.galrirex.client.utils.Utils;
import com.galrirex.client.xml2json.JSONObject;

import java.util.ArrayList;

public class SendToInPostDialog extends Dialog {
	/**
	 * Public so the caller can attach the confirm action; this dialog sets no listener on it.
	 */
	public Button bt_ok;
	Button bt_cancel;
	Activity mContext;
	TextView tv_title_dialog;
	LinearLayout lay_check;
	boolean isCheckLoginUser = true;
	private ListView listView;
	String username = "";
	Typeface typeface;
	FriendGroupAdapter adapter;
	private ArrayList<JSONObject> jsons;

	public SendToInPostDialog(Activity context, String username, ArrayList<JSONObject> jsons) {
		super(context, R.style.Theme_DialogCustom);
		this.mContext = context;
		typeface = Utils.getTypeface(mContext);
		this.username = username;
		setContentView(R.layout.view_dialog_sendto);
		setCancelable(true);

		settupView();
		

		show();
	}

	private void settupView() {
		tv_title_dialog = (TextView) findViewById(R.id.tv_title_dialog);
		tv_title_dialog.setTypeface(typeface);
		bt_ok = (Button) findViewById(R.id.bt_ok);
		bt_cancel = (Button) findViewById(R.id.bt_cancel);
		lay_check = (LinearLayout) findViewById(R.id.lay_check);

		TextView tv_name = (TextView) findViewById(R.id.tv_name);
		tv_name.setText(username);

		lay_check.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no group checked, tapping the user row does nothing, so the user row cannot
				// be switched off when nothing else is selected.
				if (adapter.getCheckedList().size() == 0)
					return;
				// Switching the user row on clears every checked group; switching it off leaves
				// the groups as they are.
				isCheckLoginUser = !isCheckLoginUser;
				if (isCheckLoginUser) {
					((ImageView) findViewById(R.id.img_check)).setImageResource(R.drawable.img_setting_selected);
					adapter.clearCheck();
				} else {
					((ImageView) findViewById(R.id.img_check)).setImageResource(R.drawable.img_setting_not_selected);
				}
			}
		});

		bt_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});

		listView = (ListView) findViewById(R.id.listView);
	}

	public void setTitle(String title) {
		tv_title_dialog.setText(title);
	}

	public void setAdapter(FriendGroupAdapter adapter) {
		this.adapter = adapter;
		adapter.setMutilCheck(false);

		// If groups are already checked when the adapter arrives, the user row starts unselected.
		if (!adapter.getCheckedList().isEmpty()) {
			isCheckLoginUser = false;
			((ImageView) findViewById(R.id.img_check)).setImageResource(R.drawable.img_setting_not_selected);
		}

		listView.setAdapter(adapter);

		// The adapter's callback drives the user row: true selects it and false deselects it,
		// updating both the flag and the image.
		adapter.setOnNotifyOnCheck(new OnNotifyEmptyCheck() {

			@Override
			public void onNotifyEmptyCheck(boolean flag) {
				if (flag) {
					isCheckLoginUser = true;
					((ImageView) findViewById(R.id.img_check)).setImageResource(R.drawable.img_setting_selected);
				} else {
					isCheckLoginUser = false;
					((ImageView) findViewById(R.id.img_check)).setImageResource(R.drawable.img_setting_not_selected);
				}
			}
		});
	}

	public ArrayList<JSONObject> getResultCheck() {
		// Example: with two groups checked and the user row off, the result has two entries; with
		// none checked and the row on, it has one entry whose name is username and checked is
		// true.
		ArrayList<JSONObject> result = adapter.getCheckedList();
		if (isCheckLoginUser) {
			JSONObject user = new JSONObject();
			user.put("name", username);
			user.put("checked", true);
			result.add(user);
		}
		return result;
	}
}
