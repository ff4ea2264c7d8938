/*
 * Declares what a screen offers its callers: a cancellable progress dialog, alert dialogs with an
 * optional OK handler, and a network connectivity check.
 */
package com.galrirex.client;

import android.content.DialogInterface;
import android.view.View;

public interface BaseInterface {
	public void showProgressDialog(String textMessage, DialogInterface.OnCancelListener onCancelListener);
	public void hideProgressDialog();
	public void showAlertDialog(String mMessage);
	public void showAlertDialog(String mMessage, View.OnClickListener mOKClick);
	public boolean isOnline();
	public void hideAlertDialog();
}
