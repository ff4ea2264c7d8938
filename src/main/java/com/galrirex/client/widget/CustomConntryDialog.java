/*
 * Shows a three-option choice dialog and marks the current option with a check image. The
 * constructor inflates the layout, looks up the views, shows the dialog, then applies the mark for
 * currentType. The option buttons are public and get no listeners here, so callers attach the
 * handlers and call showCheckImage again to move the mark.
 */
package com.galrirex.client.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrirex.client.R;
import com.galrirex.client.utils.Utils;

public class CustomConntryDialog extends Dialog{

	Context mContext;
	/**
	 * Public so callers can attach click handlers; none are set in this class.
	 */
	public Button bt_cylliric;
	public Button bt_non_cylliric;
	public Button bt_ukraine;
	TextView tv_title_dialog;
	private  ImageView img_cylliric;
	private  ImageView img_non_cylliric;
	private  ImageView img_ukraine;
	Typeface typeface;
		
	public CustomConntryDialog(Context context,String currentType) {
		super(context, R.style.Theme_Transparent);
		
		mContext = context;
		
		typeface = Utils.getTypeface(mContext);

		setContentView(R.layout.view_dialog_country);
		setCancelable(true);
		settupView();
		show();
		// Runs after settupView, so the image fields are already set.
		showCheckImage(currentType);
	}
	
	public void showCheckImage(String type){
		// Match is exact and case-sensitive. "cyr" and "noncyr" select the first two marks, and
		// any other string, empty included, shows the third. A null type throws on equals.
		if(type.equals("cyr"))
		{
			img_cylliric.setVisibility(View.VISIBLE);
			img_non_cylliric.setVisibility(View.GONE);
			img_ukraine.setVisibility(View.GONE);
		}else if(type.equals("noncyr"))
		{
			img_cylliric.setVisibility(View.GONE);
			img_non_cylliric.setVisibility(View.VISIBLE);
			img_ukraine.setVisibility(View.GONE);
		}else 
		{
			img_cylliric.setVisibility(View.GONE);
			img_non_cylliric.setVisibility(View.GONE);
			img_ukraine.setVisibility(View.VISIBLE);
		}
	}
	
	private void settupView() {
		tv_title_dialog = (TextView) findViewById(R.id.tv_title_dialog);
		tv_title_dialog.setTypeface(typeface);
		bt_cylliric    = (Button)findViewById(R.id.bt_cylliric);
		bt_non_cylliric   = (Button)findViewById(R.id.bt_non_cylliric);
		bt_ukraine = (Button)findViewById(R.id.bt_ukraine);
		img_cylliric = (ImageView)findViewById(R.id.img_cylliric);
		img_non_cylliric = (ImageView)findViewById(R.id.img_non_cylliric);
		img_ukraine = (ImageView)findViewById(R.id.img_ukraine);
	}

	public void setTitle(String title) {
		tv_title_dialog.setText(title);
	}
}
