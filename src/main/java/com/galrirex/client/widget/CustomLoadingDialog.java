/*
 * Shows a loading dialog with an optional message line, sized from the screen width. Both
 * constructors inflate custom_loading_dialog, size and dim the window, and find the message view.
 * showDialog then sets the message and cancel listener and shows the dialog. The context must be
 * an Activity for the display-metrics cast.
 */
package com.galrirex.client.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.galrirex.client.R;
import com.galrirex.client.utils.Utils;

public class CustomLoadingDialog extends Dialog {

	Context mContext;
	TextView tv_loading;

	public CustomLoadingDialog(Context context) {
		super(context, R.style.Theme_Transparent);
		mContext = context;
		setContentView(R.layout.custom_loading_dialog);
		setCancelable(true);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = getWindow();
		// get width
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) mContext).getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		int space = (int) mContext.getResources().getDimension(
				R.dimen.margin_window_width);
		// Starts from the current window attributes so the theme's other settings survive.
		lp.copyFrom(window.getAttributes());
		// Screen width minus six margins, e.g. 1080 - 6 * 30 = 900px.
		lp.width = displayMetrics.widthPixels - (space * 6);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.dimAmount = 0.65f; // Dim level. 0.0 - no dim, 1.0 - complete
								// opaque
		window.setAttributes(lp);

		tv_loading = (TextView) findViewById(R.id.tv_loading);

	}

	public CustomLoadingDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
		setContentView(R.layout.custom_loading_dialog);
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

		tv_loading = (TextView) findViewById(R.id.tv_loading);

	}
	/**
	 * The message line is hidden when Utils.isStringEmpty reports the message empty. The listener
	 * replaces any earlier cancel listener, and because the dialog is cancelable a back press
	 * cancels it and calls the listener.
	 */
	public void showDialog(String message, DialogInterface.OnCancelListener listener){
		if (!Utils.isStringEmpty(message)) {
			tv_loading.setVisibility(View.VISIBLE);
		} else {
			tv_loading.setVisibility(View.GONE);
		}
		tv_loading.setText(message);
		setOnCancelListener(listener);
		show();

    }

	/**
	 * Doesn't change visibility, so text set after showDialog hid the line stays invisible.
	 */
	public void setMessage(String message) {
		tv_loading.setText(message);
	}
}
