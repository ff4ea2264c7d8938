/*
 * A transparent list dialog with a title, shown from inside either constructor. The caller then
 * fills it with setDatas, which wraps the strings in an ArrayAdapter that writes each one into
 * tv_title of view_item_list_action. Item taps go to the listener given to setOnItemClick, and a
 * tap on the lay_bg background dismisses the dialog. Both constructors do the same setup and
 * differ only in theme.
 */
package com.galrirex.client.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrirex.client.R;
import com.galrirex.client.utils.Utils;

import java.util.ArrayList;

public class ListActionDialog extends Dialog {
	Context mContext;
	ListView lv_content_dialog;
	TextView tv_title_dialog;
	Typeface typeface;
	RelativeLayout lay_bg;

	public ListActionDialog(Context context) {
		super(context, R.style.Theme_Transparent);
		this.mContext = context;
		typeface = Utils.getTypeface(mContext);

		setContentView(R.layout.view_dialog_list_action);
		setCancelable(true);

		tv_title_dialog = (TextView) findViewById(R.id.tv_title_dialog);
		lv_content_dialog = (ListView) findViewById(R.id.lv_content_dialog);
		tv_title_dialog.setTypeface(typeface);

		// The background view closes the dialog when tapped, besides the back key allowed by
		// setCancelable.
		lay_bg = (RelativeLayout) findViewById(R.id.lay_bg);
		lay_bg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Shown only after all views are found and wired, so the dialog is usable the moment it
		// appears.
		this.show();
	}

	public ListActionDialog(Context context, int theme) {
		super(context, theme);
		this.mContext = context;
		typeface = Utils.getTypeface(mContext);

		setContentView(R.layout.view_dialog_list_action);
		setCancelable(true);

		tv_title_dialog = (TextView) findViewById(R.id.tv_title_dialog);
		lv_content_dialog = (ListView) findViewById(R.id.lv_content_dialog);
		tv_title_dialog.setTypeface(typeface);
		
		lay_bg = (RelativeLayout) findViewById(R.id.lay_bg);
		lay_bg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		

		this.show();
	}

	public void setTitle(String title) {
		tv_title_dialog.setText(title);
	}

	public void setOnItemClick(AdapterView.OnItemClickListener listener) {
		lv_content_dialog.setOnItemClickListener(listener);
	}

	public void setDatas(ArrayList<String> datas) {
		// Each call builds a new adapter and replaces whatever list was shown before.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.view_item_list_action, R.id.tv_title,
				datas);
		lv_content_dialog.setAdapter(adapter);

	}

}
