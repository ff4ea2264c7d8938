package com.galrirex.client.image;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;

/**
 * Images of feed text come from the app's assets (the user icon "img_usericon.png" that marks an
 * lj user); any other source shows nothing.
 */
public class HtmlImageGetterFeed implements Html.ImageGetter {

	Context mContext;

	public HtmlImageGetterFeed(Context context) {
		mContext = context;
	}

	@Override
	public Drawable getDrawable(String source) {
		Drawable drawable;
		try {
			InputStream is = mContext.getAssets().open(source);
			drawable = new BitmapDrawable(mContext.getResources(), BitmapFactory.decodeStream(is));
			is.close();
		} catch (IOException e) {
			drawable = new ColorDrawable(Color.TRANSPARENT);
		}
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		return drawable;
	}
}
