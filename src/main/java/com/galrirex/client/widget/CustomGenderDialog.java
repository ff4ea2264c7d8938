/*
 * Shows a three-button choice dialog. The window is shrunk by fixed margins on both axes and
 * dimmed more heavily than the other dialogs. Each constructor sizes the window, looks up the
 * title and buttons through settupView, and shows the dialog at once. The buttons are public and
 * get no listeners here, so callers handle the taps. The context must be an Activity for the
 * display-metrics cast.
 */
package com.galrirex.client.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.galrirex.client.R;
import com.galrirex.client.utils.Utils;

public class CustomGenderDialog extends Dialog{

	Context mContext;
	/**
	 * Public so callers attach click handlers; none are set in this class.
	 */
	public Button bt_other;
	public Button bt_male;
	public Button bt_femal;
	TextView tv_title_dialog;
	Typeface typeface;
	
	
	public CustomGenderDialog(Context context) {
		super(context, R.style.Theme_Transparent);
		mContext = context;
		
		typeface = Utils.getTypeface(mContext);
		
		setContentView(R.layout.view_dialog_gender);
		setCancelable(true);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = getWindow();
		// get width
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) mContext).getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		int space_width = (int) mContext.getResources().getDimension(
				R.dimen.margin_window_width);
		// Reads the same margin_window_width dimension as the width.
		int space_height = (int) mContext.getResources().getDimension(
				R.dimen.margin_window_width);
		lp.copyFrom(window.getAttributes());
		// Screen width minus six margins, e.g. 1080 - 6 * 30 = 900px.
		lp.width = displayMetrics.widthPixels - (space_width * 6);
		// Screen height minus twenty margins, e.g. 1920 - 20 * 30 = 1320px.
		lp.height = displayMetrics.heightPixels - (space_height * 20);
		lp.dimAmount = 0.85f; // Dim level. 0.0 - no dim, 1.0 - complete
								// opaque
		lp.gravity = Gravity.CENTER_VERTICAL |Gravity.BOTTOM;
		window.setAttributes(lp);
		
	
		settupView();
		show();
	}
	
	/**
	 * Uses the caller's theme and inflates view_dialog_user_feed instead of view_dialog_gender.
	 * settupView then looks up the same ids in that layout.
	 */
	public CustomGenderDialog(Context context,   int theme) {
		super(context, theme);
		mContext = context;
		
		typeface = Utils.getTypeface(mContext);
		
		setContentView(R.layout.view_dialog_user_feed);
		setCancelable(true);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = getWindow();
		// get width
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) mContext).getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		int space_width = (int) mContext.getResources().getDimension(
				R.dimen.margin_window_width);
		int space_height = (int) mContext.getResources().getDimension(
				R.dimen.margin_window_width);
		lp.copyFrom(window.getAttributes());
		lp.width = displayMetrics.widthPixels - (space_width * 6);
		lp.height = displayMetrics.heightPixels - (space_height * 20);
		lp.dimAmount = 0.85f; // Dim level. 0.0 - no dim, 1.0 - complete
								// opaque
		window.setAttributes(lp);
		
	
		settupView();
		show();
	}
	
	private void settupView() {
		tv_title_dialog = (TextView) findViewById(R.id.tv_title_dialog);
		tv_title_dialog.setTypeface(typeface);
		
		bt_other  = (Button)findViewById(R.id.bt_other);
		bt_male  = (Button)findViewById(R.id.bt_male);
		bt_femal = (Button)findViewById(R.id.bt_female);
	}

	public void setTitle(String title) {
		tv_title_dialog.setText(title);
	}
}
