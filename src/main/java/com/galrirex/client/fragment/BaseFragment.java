/*
 * Base for the newer screens' fragments. On attach it takes the request queue of its host
 * BaseActivity, and its dialog, network and keyboard helpers pass straight to that activity. These
 * helpers work only while the fragment is attached.
 */
package com.galrirex.client.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import com.android.volley.RequestQueue;
import com.galrirex.client.BaseActivity;

/**
 * Base of the newer screens' fragments: uses its BaseActivity's queue and dialogs; its own
 * requests carry TAG_REQUEST.
 */
public class BaseFragment extends Fragment {

	public RequestQueue mRequestQueue;
	/**
	 * Set per instance to the runtime subclass's simple name, so each fragment type tags its
	 * requests differently.
	 */
	public String TAG_REQUEST = getClass().getSimpleName();
	String mTitle;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must be a BaseActivity, since any other context throws ClassCastException on
		// attach.
		mRequestQueue = ((BaseActivity) context).mRequestQueue;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	/** See BaseActivity.notifyLogin; nothing here. */
	public void notifyLogin(Object data) {
	}

	/**
	 * getActivity is null once the fragment is detached, so these helpers are only valid between
	 * onAttach and onDetach.
	 */
	public void showProgressDialog(String textMessage, DialogInterface.OnCancelListener onCancelListener) {
		((BaseActivity) getActivity()).showProgressDialog(textMessage, onCancelListener);
	}

	public void hideProgressDialog() {
		((BaseActivity) getActivity()).hideProgressDialog();
	}

	public void showAlertDialog(String mMessage) {
		((BaseActivity) getActivity()).showAlertDialog(mMessage);
	}

	public boolean isOnline() {
		return ((BaseActivity) getActivity()).isOnline();
	}

	public void hideSoftKeyboard() {
		((BaseActivity) getActivity()).hideSoftKeyboard();
	}
}
