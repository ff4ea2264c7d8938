/*
 * Resolves each img source in Html-parsed text to a drawable resource of that name in the app's
 * own package, sized to the drawable's intrinsic dimensions.
 */
package com.galrirex.client.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;

@SuppressWarnings("deprecation")
public class SmajlGetter implements Html.ImageGetter {
    private Resources resources;
    Context c;

    public SmajlGetter(Context c) {
        resources = c.getResources();
        this.c = c;
    }

    @Override
    public Drawable getDrawable(String source) {
        // An unknown name gives identifier 0, for which no drawable is returned.
        int id = resources.getIdentifier(source, "drawable", c.getPackageName());
        if (id == 0) {
            return null;
        }
        Drawable d = resources.getDrawable(id);
        // A new drawable's bounds are empty, so without this it would draw at zero size.
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        return d;
    }
}
