/*
 * Shows a full-screen share action sheet with one tappable row per share service and a cancel
 * button. onCreate sets the content view, then settupView looks up the rows, routes all their
 * clicks to this dialog's onClick, and plays a show animation on the button group. Tapping cancel
 * or the sheet itself dismisses the dialog. Tapping a service row only calls the matching method
 * on the listener given to setDialogListener, if one is set, and leaves dismissal to that
 * listener.
 */
package com.galrirex.client.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galrirex.client.R;

public class CustomShareDialog extends Dialog implements View.OnClickListener {
	private Context mContext;
	/**
	 * One row per share service; settupView registers this dialog as the click handler for each,
	 * so onClick tells them apart by view id.
	 */
	private LinearLayout lay_facebook, lay_twitter, lay_message, lay_mail, lay_google_plus, lay_livejournal, lay_vkontakte,
			lay_tumblr;

	private LinearLayout lnButtonGroub;
	private RelativeLayout rlActionSheet;

	private Button bt_cancel;

	private String actionType = "";
	/**
	 * Optional and read at click time, so it can be set before or after the dialog is shown; while
	 * null, service taps do nothing.
	 */
	OnDialogDismissListener listener;

	/**
	 * Despite the name, nothing here is tied to dismissal: onClick calls exactly one of these
	 * methods each time its matching row is tapped.
	 */
	public interface OnDialogDismissListener {
		public void onShareFacebook();

		public void onShareGooglePlus();

		public void onShareLivejournal();

		public void onShareMail();

		public void onShareMessages();

		public void onShareTumblr();

		public void onShareTwitter();

		public void onShareVkontate();
	}

	public CustomShareDialog(Context activity) {
		super(activity, R.style.DialogFullScreenTheme);
		mContext = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_share);

		if (android.os.Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		// A touch outside the dialog window also dismisses it, alongside cancel and the sheet tap.
		setCanceledOnTouchOutside(true);

		// Runs after setContentView because findViewById searches the content view set there.
		settupView();
	}

	private void settupView() {
		rlActionSheet = (RelativeLayout) findViewById(R.id.rlActionSheet);
		lnButtonGroub = (LinearLayout) findViewById(R.id.lnButtonGroub);

		lay_facebook = (LinearLayout) findViewById(R.id.lay_facebook);
		lay_twitter = (LinearLayout) findViewById(R.id.lay_twitter);
		lay_message = (LinearLayout) findViewById(R.id.lay_message);
		lay_mail = (LinearLayout) findViewById(R.id.lay_mail);
		lay_google_plus = (LinearLayout) findViewById(R.id.lay_google_plus);
		lay_livejournal = (LinearLayout) findViewById(R.id.lay_livejournal);
		lay_vkontakte = (LinearLayout) findViewById(R.id.lay_vkontakte);
		lay_tumblr = (LinearLayout) findViewById(R.id.lay_tumblr);
		bt_cancel = (Button) findViewById(R.id.bt_cancel);

		lay_facebook.setOnClickListener(this);
		lay_twitter.setOnClickListener(this);
		lay_message.setOnClickListener(this);
		lay_mail.setOnClickListener(this);
		lay_google_plus.setOnClickListener(this);
		lay_livejournal.setOnClickListener(this);
		lay_vkontakte.setOnClickListener(this);
		lay_tumblr.setOnClickListener(this);
		bt_cancel.setOnClickListener(this);

		rlActionSheet.setVisibility(View.VISIBLE);
		// Only the button group is animated; the surrounding sheet simply becomes visible.
		lnButtonGroub.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.action_sheet_show));

		// A tap that reaches rlActionSheet itself dismisses the dialog, just like cancel.
		rlActionSheet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void setDialogListener(OnDialogDismissListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		// Cancel dismisses; each service row calls only its listener method and does not dismiss,
		// so the listener must close the dialog if needed.
		switch (v.getId()) {
		case R.id.bt_cancel:
			dismiss();
			break;
		case R.id.lay_twitter:
			if (listener != null) {
				listener.onShareTwitter();
			}
			break;
		case R.id.lay_facebook:
			if (listener != null) {
				listener.onShareFacebook();
			}
			break;
		case R.id.lay_message:
			if (listener != null) {
				listener.onShareMessages();
			}
			break;
		case R.id.lay_mail:
			if (listener != null) {
				listener.onShareMail();
			}
			break;
		case R.id.lay_google_plus:

			if (listener != null) {
				listener.onShareGooglePlus();
			}
			break;
		case R.id.lay_livejournal:
			if (listener != null) {
				listener.onShareLivejournal();
			}
			break;
		case R.id.lay_vkontakte:
			if (listener != null) {
				listener.onShareVkontate();
			}
			break;
		case R.id.lay_tumblr:
			if (listener != null) {
				listener.onShareTumblr();
			}
			break;
		default:
			break;
		}
	}

}
