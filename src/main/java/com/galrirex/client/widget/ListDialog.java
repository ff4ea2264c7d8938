package com.galrirex.client.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galrirex.client.adapter.FeedOptionAdapter;

/**
 * Wrapper around Dialog that shows the items of a string array in a listview.
 */
public abstract class ListDialog extends Dialog implements AdapterView.OnItemClickListener {
	private int mArrayStringRes;
	private int mCaptionRes;
	int[] resource;

	/**
	 * Create a ListDialog instance.
	 * 
	 * @param context
	 * @param arrayStringRes
	 *            the string array resource being displayed.
	 * @param captionRes
	 *            the resource for the caption title.
	 */
	public ListDialog(Context context, int arrayStringRes, int captionRes) {
		super(context);
		mArrayStringRes = arrayStringRes;
		mCaptionRes = captionRes;

	}

	/**
	 * This form leaves mCaptionRes at 0, so no title is set and the title bar is removed.
	 */
	public ListDialog(Context context, int arrayStringRes, int[] resource) {
		super(context);
		mArrayStringRes = arrayStringRes;
		this.resource = resource;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before setContentView below, which is still early enough to drop the title bar.
		if (resource != null) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		String[] strings = getContext().getResources().getStringArray(mArrayStringRes);

		ListView listView = new ListView(getContext());

		listView.setOnItemClickListener(this);

		FeedOptionAdapter mAdapter;
		
		// Without icon resources a plain one-line row per string is used. Otherwise
		// FeedOptionAdapter pairs strings with resource, and dividers are hidden.
		if(resource == null)
			listView.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, strings));
		else{	
			mAdapter  = new FeedOptionAdapter(getContext(), strings, resource);
			listView.setAdapter(mAdapter);
			listView.setDividerHeight(0);
		}
		
		setContentView(listView);
		// Only positive ids count as a caption, so 0 means no title.
		if (mCaptionRes > 0) {
			setTitle(mCaptionRes);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The subclass handler runs before the dialog is dismissed.
		onClick(position);
		dismiss();
	}

	/**
	 * Override this function to handle the onClick event.
	 * 
	 * @param which
	 */
	abstract protected void onClick(int which);
}
