/*
 * Shows a list dialog with OK and Cancel buttons. The constructor inflates
 * view_dialog_muitichoice, finds the title, buttons and list, and shows the dialog immediately.
 * The rows come only from the adapter passed to setAdapter. The buttons are public and get no
 * listeners here, so callers handle them.
 */
package com.galrirex.client.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galrirex.client.R;
import com.galrirex.client.adapter.FriendGroupAdapter;
import com.galrirex.client.utils.Utils;
import com.galrirex.client.xml2json.JSONObject;

import java.util.ArrayList;

public class CustomMuitiChoiceDialog extends Dialog{

	/**
	 * Public so callers attach click handlers; none are set in this class.
	 */
	public Button bt_ok;
	public Button bt_cancel;
	TextView tv_title_dialog;			
	Activity mContext;
	Typeface typeface;
	private ListView listView;
	private ArrayList<JSONObject> jsons ;
	
	
	
	public CustomMuitiChoiceDialog(Activity context, ArrayList<JSONObject> jsons) {
		super(context, R.style.Theme_DialogCustom);
		
		mContext = context;
		
		typeface = Utils.getTypeface(mContext);

		setContentView(R.layout.view_dialog_muitichoice);
		setCancelable(true);
		
		settupView();
		show();
	}
	
	private void settupView() {
		tv_title_dialog = (TextView) findViewById(R.id.tv_title_dialog);
		tv_title_dialog.setTypeface(typeface);
		bt_ok  = (Button)findViewById(R.id.bt_ok);
		bt_cancel   = (Button)findViewById(R.id.bt_cancel);
		listView = (ListView)findViewById(R.id.listView);
	}

	public void setTitle(String title) {
		tv_title_dialog.setText(title);
	}
	
    /**
     * Usually called after the constructor has already shown the dialog; the list fills once the
     * adapter is set.
     */
    public void setAdapter(FriendGroupAdapter adapter) {
    	listView.setAdapter(adapter);
	}
}
