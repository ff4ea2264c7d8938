/*
 * A text-entry dialog with a title, an EditText and OK and Cancel text buttons. Each constructor
 * sets the content view, then sizes the window to the screen width minus six times the
 * margin_window_width dimension, wraps its height to the content, and sets a 0.65 dim behind it.
 * It then looks up the four views and styles each with Utils.typefaceTextView. Unlike the other
 * dialogs here, it is not shown by its constructors, so the caller fills it with the setters and
 * then shows it. Cancel dismisses by default, and OK does nothing until setOkButtonClick supplies
 * a listener.
 */
package com.galrirex.client.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.galrirex.client.R;
import com.galrirex.client.utils.Utils;

public class InputDialog extends Dialog {
	/**
	 * Must be an Activity, since every constructor casts it to read the display metrics; it is
	 * also used to resolve string resources.
	 */
	Context mContext;
	EditText et_messages_dialog;
	TextView tv_title_dialog;
	TextView bt_ok_dialog;
	TextView bt_cancel_dialog;

	public InputDialog(Context context) {
		super(context, R.style.Theme_DialogCustom);
		this.mContext = context;

		setContentView(R.layout.view_input_dialog);
		setCancelable(true);

		// lp starts as a copy of the window's current attributes, so only width, height and dim
		// amount change when it is applied.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = InputDialog.this.getWindow();

		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// getDimension returns pixels as a float; the cast drops the fraction.
		int space = (int) context.getResources().getDimension(R.dimen.margin_window_width);

		lp.copyFrom(window.getAttributes());

		// Example: a 1080 px wide screen with a 20 px margin gives 1080 - 20 * 6 = 960 px.
		lp.width = displayMetrics.widthPixels - space * 6;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.dimAmount = 0.65f;

		window.setAttributes(lp);

		tv_title_dialog = (TextView) findViewById(R.id.tv_title_dialog);
		Utils.typefaceTextView(tv_title_dialog);
		bt_ok_dialog = (TextView) findViewById(R.id.bt_ok_dialog);
		Utils.typefaceTextView(bt_ok_dialog);
		bt_cancel_dialog = (TextView) findViewById(R.id.bt_cancel_dialog);
		Utils.typefaceTextView(bt_cancel_dialog);
		et_messages_dialog = (EditText) findViewById(R.id.et_messages_dialog);
		Utils.typefaceTextView(et_messages_dialog);

		bt_cancel_dialog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * Same setup as the one-argument form, but the caller picks the window theme.
	 */
	public InputDialog(Context context, int theme) {
		super(context, theme);
		this.mContext = context;

		setContentView(R.layout.view_input_dialog);
		setCancelable(true);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = InputDialog.this.getWindow();

		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int space = (int) context.getResources().getDimension(R.dimen.margin_window_width);

		lp.copyFrom(window.getAttributes());

		lp.width = displayMetrics.widthPixels - space * 6;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.dimAmount = 0.65f;

		window.setAttributes(lp);

		tv_title_dialog = (TextView) findViewById(R.id.tv_title_dialog);
		Utils.typefaceTextView(tv_title_dialog);
		bt_ok_dialog = (TextView) findViewById(R.id.bt_ok_dialog);
		Utils.typefaceTextView(bt_ok_dialog);
		bt_cancel_dialog = (TextView) findViewById(R.id.bt_cancel_dialog);
		Utils.typefaceTextView(bt_cancel_dialog);
		et_messages_dialog = (EditText) findViewById(R.id.et_messages_dialog);
		Utils.typefaceTextView(et_messages_dialog);
		bt_cancel_dialog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * The layout argument sets the content view, and the theme argument styles the window.
	 */
	public InputDialog(Context context, int layout, int theme) {
		// The given layout must contain views with the ids tv_title_dialog, bt_ok_dialog,
		// bt_cancel_dialog and et_messages_dialog, because each one is looked up and used below.
		super(context, theme);
		this.mContext = context;
		setContentView(layout);
		setCancelable(true);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = InputDialog.this.getWindow();

		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int space = (int) context.getResources().getDimension(R.dimen.margin_window_width);

		lp.copyFrom(window.getAttributes());

		lp.width = displayMetrics.widthPixels - space * 6;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.dimAmount = 0.65f;

		window.setAttributes(lp);

		tv_title_dialog = (TextView) findViewById(R.id.tv_title_dialog);
		Utils.typefaceTextView(tv_title_dialog);
		bt_ok_dialog = (TextView) findViewById(R.id.bt_ok_dialog);
		Utils.typefaceTextView(bt_ok_dialog);
		bt_cancel_dialog = (TextView) findViewById(R.id.bt_cancel_dialog);
		Utils.typefaceTextView(bt_cancel_dialog);
		et_messages_dialog = (EditText) findViewById(R.id.et_messages_dialog);
		Utils.typefaceTextView(et_messages_dialog);

		bt_cancel_dialog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void setMessageInput(String message) {
		et_messages_dialog.setText(message);
	}

	public void setMessageInput(int titleResouce) {
		// Looks up the string resource through mContext and shows it as the current input text.
		et_messages_dialog.setText(mContext.getString(titleResouce));
	}

	public void setTitleDialog(String message) {
		tv_title_dialog.setText(message);
	}

	public void setTitleDialog(int titleResouce) {
		tv_title_dialog.setText(mContext.getString(titleResouce));
	}

	public void setOkButtonClick(View.OnClickListener listener) {
		// OK does not dismiss on its own, so this listener must call dismiss if the dialog should
		// close.
		bt_ok_dialog.setOnClickListener(listener);
	}

	public void setCancelButtonClick(View.OnClickListener listener) {
		// A null listener is ignored, so the default dismiss stays; a non-null one replaces it and
		// must dismiss for itself.
		if (listener == null)
			return;
		bt_cancel_dialog.setOnClickListener(listener);
	}
	
	public void setOkTitleButton(String title) {
		bt_ok_dialog.setText(title);
	}
	

	public void setCancelTitleButton(String title) {
		bt_cancel_dialog.setText(title);
	}

	public EditText getEt_messages_dialog() {
		// Gives callers the input field so they can read the entered text, for example from the OK
		// listener.
		return et_messages_dialog;
	}

}
