/*
 * Builds a two-button confirm dialog sized from the screen width. Its three constructors differ
 * only in theme and layout. Each one inflates the layout, sets the window width, height and dim,
 * applies the Utils typeface to the message and both buttons, and makes Cancel dismiss the dialog.
 * OK has no handler until setOkButtonClick supplies one. The context must be an Activity for the
 * display-metrics cast.
 */
package com.galrirex.client.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.galrirex.client.R;
import com.galrirex.client.utils.Utils;

public class ConfirmDialog extends Dialog {


	/**
	 * Used for string resources in setMessage(int) and for the Activity cast that reads display
	 * metrics.
	 */
	Context mContext;
	TextView tv_title_dialog;
	TextView bt_ok_dialog;
	TextView bt_cancel_dialog;
	
	

	public ConfirmDialog(Context context) {
		super(context, R.style.Theme_Transparent);

		mContext = context;
		setContentView(R.layout.view_confirm_dialog);
		setCancelable(true);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = getWindow();
		// get width
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) mContext).getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		int space = (int) mContext.getResources().getDimension(
				R.dimen.margin_window_width);
		// Starts from the window's current attributes so the theme's other settings survive.
		lp.copyFrom(window.getAttributes());
		// Screen width minus six margins: for example 1080px - 6 * 30px = 900px. The float from
		// getDimension is truncated to int.
		lp.width = displayMetrics.widthPixels - (space * 6);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.dimAmount = 0.65f; // Dim level. 0.0 - no dim, 1.0 - complete
								// opaque
		window.setAttributes(lp);

		tv_title_dialog = (TextView) findViewById(R.id.tv_title_dialog);
		Utils.typefaceTextView(tv_title_dialog);
		
		// OK gets no listener here, so tapping it does nothing until setOkButtonClick is called.
		bt_ok_dialog = (TextView) findViewById(R.id.bt_ok_dialog);
		Utils.typefaceTextView(bt_ok_dialog);
		
		bt_cancel_dialog = (TextView) findViewById(R.id.bt_cancel_dialog);
		Utils.typefaceTextView(bt_cancel_dialog);
		// Cancel closes the dialog by default; setCancelButtonClick can replace this.
		bt_cancel_dialog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

	}

	/**
	 * Same as the one-argument constructor, but with the caller's theme.
	 */
	public ConfirmDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
		setContentView(R.layout.view_confirm_dialog);
		setCancelable(true);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = getWindow();
		// get width
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) mContext).getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		int space = (int) mContext.getResources().getDimension(
				R.dimen.margin_window_width);
		lp.copyFrom(window.getAttributes());
		lp.width = displayMetrics.widthPixels - (space * 6);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.dimAmount = 0.65f; // Dim level. 0.0 - no dim, 1.0 - complete
								// opaque
		window.setAttributes(lp);

		tv_title_dialog = (TextView) findViewById(R.id.tv_title_dialog);
		Utils.typefaceTextView(tv_title_dialog);
		
		bt_ok_dialog = (TextView) findViewById(R.id.bt_ok_dialog);
		Utils.typefaceTextView(bt_ok_dialog);
		
		bt_cancel_dialog = (TextView) findViewById(R.id.bt_cancel_dialog);
		Utils.typefaceTextView(bt_cancel_dialog);
		bt_cancel_dialog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	/**
	 * The caller supplies the layout. It must contain tv_title_dialog, bt_ok_dialog and
	 * bt_cancel_dialog, or findViewById returns null and setting the Cancel listener throws.
	 */
	public ConfirmDialog(Context context,int layout,  int theme) {
		super(context, theme);
		mContext = context;
		setContentView(layout);
		setCancelable(true);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = getWindow();
		// get width
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) mContext).getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		int space = (int) mContext.getResources().getDimension(
				R.dimen.margin_window_width);
		lp.copyFrom(window.getAttributes());
		lp.width = displayMetrics.widthPixels - (space * 6);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.dimAmount = 0.65f; // Dim level. 0.0 - no dim, 1.0 - complete
								// opaque
		window.setAttributes(lp);

		tv_title_dialog = (TextView) findViewById(R.id.tv_title_dialog);
		Utils.typefaceTextView(tv_title_dialog);
		
		bt_ok_dialog = (TextView) findViewById(R.id.bt_ok_dialog);
		Utils.typefaceTextView(bt_ok_dialog);
		
		bt_cancel_dialog = (TextView) findViewById(R.id.bt_cancel_dialog);
		Utils.typefaceTextView(bt_cancel_dialog);
		bt_cancel_dialog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void setMessage(String message) {
		tv_title_dialog.setText(message);
	}

	public void setMessage(int titleResouce) {
		tv_title_dialog.setText(mContext.getString(titleResouce));
	}
	
	/**
	 * Replaces any listener OK has; the listener must call dismiss if the dialog should close.
	 */
	public void setOkButtonClick(View.OnClickListener listener){
		bt_ok_dialog.setOnClickListener(listener);
	}
	public void setCancelButtonClick(View.OnClickListener listener){
		// A null listener is ignored, so Cancel keeps its current handler, which is dismiss by
		// default. A non-null listener replaces that handler, and closing the dialog becomes its
		// job.
		if(listener != null)
		bt_cancel_dialog.setOnClickListener(listener);
	}
	public void setOkTitleButton(String title){
		bt_ok_dialog.setText(title);
	}
	/**
	 * Changes only the Cancel label.
	 */
	public void setCancelTitleButton(String title){
		bt_cancel_dialog.setText(title);
	}
	
}
