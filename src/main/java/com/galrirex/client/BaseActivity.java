package com.galrirex.client;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.galrirex.client.fragment.BaseFragment;
import com.galrirex.client.utils.Utils;
import com.galrirex.client.widget.AlertDialog;
import com.galrirex.client.widget.CustomLoadingDialog;

import java.util.ArrayList;

/**
 * Base of the newer screens: a Volley queue of its own, whose requests carry TAG_REQUEST, and the
 * shared loading and alert dialogs.
 */
public class BaseActivity extends ActionBarActivity implements BaseInterface {

	/** The screens alive now; notifyLoginAll reaches each of them. */
	private static final ArrayList<BaseActivity> sActivities = new ArrayList<BaseActivity>();

	public RequestQueue mRequestQueue;
	public String TAG_REQUEST = getClass().getSimpleName();

	CustomLoadingDialog mLoadingDialog;
	AlertDialog mAlertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Before super.onCreate, which re-attaches saved fragments that take this queue.
		mRequestQueue = Volley.newRequestQueue(this);
		super.onCreate(savedInstanceState);
		sActivities.add(this);
	}

	@Override
	protected void onDestroy() {
		sActivities.remove(this);
		hideProgressDialog();
		hideAlertDialog();
		mRequestQueue.stop();
		super.onDestroy();
	}

	@Override
	public void showProgressDialog(String textMessage, DialogInterface.OnCancelListener onCancelListener) {
		if (mLoadingDialog == null) {
			mLoadingDialog = new CustomLoadingDialog(this);
		}
		mLoadingDialog.showDialog(textMessage, onCancelListener);
	}

	@Override
	public void hideProgressDialog() {
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
	}

	@Override
	public void showAlertDialog(String mMessage) {
		showAlertDialog(mMessage, null);
	}

	/**
	 * mOKClick, when given, replaces the OK button's dismiss; it then closes the dialog itself
	 * (hideAlertDialog).
	 */
	@Override
	public void showAlertDialog(String mMessage, View.OnClickListener mOKClick) {
		hideAlertDialog();
		mAlertDialog = new AlertDialog(this);
		mAlertDialog.setMessage(mMessage);
		if (mOKClick != null) {
			mAlertDialog.setOkButtonClick(mOKClick);
		}
		mAlertDialog.show();
	}

	@Override
	public void hideAlertDialog() {
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}
	}

	@Override
	public boolean isOnline() {
		return Utils.isNetworkAvailable(this);
	}

	public void hideSoftKeyboard() {
		View view = getCurrentFocus() != null ? getCurrentFocus() : getWindow().getDecorView();
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Called after a log in with the login "data" JSON text (its "from" names the screen that
	 * asked for it), or with null. This one passes it to the screen's BaseFragments.
	 */
	public void notifyLogin(Object data) {
		if (getSupportFragmentManager().getFragments() == null) {
			return;
		}
		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			if (fragment instanceof BaseFragment) {
				((BaseFragment) fragment).notifyLogin(data);
			}
		}
	}

	/** Runs notifyLogin(data) on every screen alive. */
	public static void notifyLoginAll(Object data) {
		for (BaseActivity activity : new ArrayList<BaseActivity>(sActivities)) {
			activity.notifyLogin(data);
		}
	}
}
