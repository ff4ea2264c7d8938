/*
 * Builds a transparent dialog with a title, a list and an OK text button, and shows it from inside
 * either constructor. Because of that, callers fill it through setTitle, setAdapter,
 * setOnItemClick, setSelection and setTitleOnClick after it is already on screen. Both
 * constructors do the same setup; the one-argument form uses the Theme_Transparent style. OK
 * dismisses, and the back key can cancel it.
 */
package com.galrirex.client.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrirex.client.R;
import com.galrirex.client.adapter.UserDialogAdapter;
import com.galrirex.client.utils.Utils;

public class CustomUserDialog extends Dialog{
	Context mContext;
	ListView lv_content_dialog;
	TextView tv_title_dialog;
	TextView bt_ok_dialog;
	Typeface typeface;
	public CustomUserDialog(Context context) {
		super(context, R.style.Theme_Transparent);
		this.mContext = context;
		// The same typeface is applied to the title and the OK button below.
		typeface = Utils.getTypeface(mContext);

		
		setContentView(R.layout.view_dialog_user_feed);
		setCancelable(true);
		
		tv_title_dialog = (TextView) findViewById(R.id.tv_title_dialog);
		lv_content_dialog = (ListView) findViewById(R.id.lv_content_dialog);
		bt_ok_dialog = (TextView) findViewById(R.id.bt_ok_dialog);
		tv_title_dialog.setTypeface(typeface);
		bt_ok_dialog.setTypeface(typeface);
		bt_ok_dialog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				
			}
		});
		
		// Showing here means callers must not expect to configure the dialog before it appears.
		this.show();
	}
	
	public CustomUserDialog(Context context, int theme) {
		super(context, theme);
		this.mContext = context;
		typeface = Utils.getTypeface(mContext);
		
		setContentView(R.layout.view_dialog_user_feed);
		setCancelable(true);
		
		tv_title_dialog = (TextView)findViewById(R.id.tv_title_dialog);
		lv_content_dialog = (ListView) findViewById(R.id.lv_content_dialog);
		tv_title_dialog.setTypeface(typeface);
		bt_ok_dialog = (TextView)findViewById(R.id.bt_ok_dialog);
		bt_ok_dialog.setTypeface(typeface);
		bt_ok_dialog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				
			}
		});
		
		this.show();
	}
	
	public void setTitle(String title){
		tv_title_dialog.setText(title);
	}
	
	public void setOnItemClick(AdapterView.OnItemClickListener listener){
		lv_content_dialog.setOnItemClickListener(listener);
	}
	
	public void setAdapter(UserDialogAdapter adapter){
		lv_content_dialog.setAdapter(adapter);
		// Notifying right after binding makes the list draw the adapter's current data.
		adapter.notifyDataSetChanged();
	}
	
	public void setSelection(int position){
			// Scrolls to position + 1 rather than position: setSelection(3) scrolls smoothly
			// toward row 4.
			lv_content_dialog.smoothScrollToPosition(position + 1);
	}
	
	public void setTitleOnClick(View.OnClickListener listener){
		tv_title_dialog.setOnClickListener(listener);
	}
}
