/*
 * Builds a one-button message dialog whose window is sized from the screen width. Both
 * constructors inflate view_alert_dialog, set the window width, height and dim, and make the OK
 * view dismiss the dialog. Callers then set the text and, if they wish, replace the OK handler or
 * label through the setters. The context must be an Activity, because the constructors cast it to
 * read the display metrics.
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

public class AlertDialog extends Dialog {

    
	/**
	 * Used to resolve string resources in setMessage(int) and, through the Activity cast, to read
	 * display metrics.
	 */
	Context mContext;
    TextView tv_title_dialog;
    TextView bt_ok_dialog;
   
    public AlertDialog(Context context) {
        super(context, R.style.Theme_Transparent);

        mContext = context;
        setContentView(R.layout.view_alert_dialog);
        setCancelable(true);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = getWindow();
        // get width
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        int space = (int) mContext.getResources().getDimension(
                R.dimen.margin_window_width);
        // Copying the window's current attributes first keeps the theme's other settings, so only
        // width, height and dim are overridden.
        lp.copyFrom(window.getAttributes());
        // Width is the screen width minus six margins: a 1080px screen with a 30px margin
        // dimension gives 1080 - 180 = 900px. getDimension returns pixels as a float, which the
        // int cast truncates.
        lp.width = displayMetrics.widthPixels - (space * 6);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.dimAmount = 0.65f; // Dim level. 0.0 - no dim, 1.0 - complete
                              // opaque
        window.setAttributes(lp);

        tv_title_dialog = (TextView) findViewById(R.id.tv_title_dialog);

        bt_ok_dialog = (TextView) findViewById(R.id.bt_ok_dialog);
        // By default OK only closes the dialog; setOkButtonClick replaces this listener, so a
        // replacement must call dismiss itself if the dialog should close.
        bt_ok_dialog.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Same setup as the one-argument constructor, but with a theme chosen by the caller instead of
     * Theme_Transparent.
     */
    public AlertDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
        setContentView(R.layout.view_alert_dialog);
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

        bt_ok_dialog = (TextView) findViewById(R.id.bt_ok_dialog);
        bt_ok_dialog.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setMessage(String title) {
        tv_title_dialog.setText(title);
    }
    
    /**
     * Resolves the resource id through the stored context before showing the text.
     */
    public void setMessage(int resString){
    	tv_title_dialog.setText(mContext.getString(resString));
    }
    
    /**
     * Replaces the default dismiss listener rather than adding to it.
     */
    public void setOkButtonClick(View.OnClickListener listener){
    	bt_ok_dialog.setOnClickListener(listener);
    }
    /**
     * Changes only the OK label; its click behaviour stays as it was.
     */
    public void setOkTitleButton(String title){
    	bt_ok_dialog.setText(title);
    }
}
