/*
 * Shows userpics as rows of an image and a name, with one selected position drawn in a darker
 * background. A row takes its image from the LJUserpic when one is held; otherwise ImageDownloader
 * fetches the URL into the row's ImageView using a default bitmap. The downloader reports back
 * through onImageDownload, which stores the bitmap on the matching userpic so later binds reuse
 * it. The selection is an index set through setSelection, and -1 selects nothing.
 */
package com.rennevo.ljclient.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennevo.ljclient.objects.LJUserpic;
import com.rennevo.ljclient.utils.ImageDownloader;
import com.galrirex.client.R;

import java.util.ArrayList;
import java.util.List;

public class UserpicArrayAdapter  extends ArrayAdapter<LJUserpic> implements LJImageDownloaderEventListener {
  
  /**
   * Holds the same list passed to the constructor, and getCount and getItem read it directly.
   */
  private List<LJUserpic>       userpics = new ArrayList<LJUserpic>();
  
  private final static String   tag = "UserpicArrayAdapter";
  
  private       TextView        iconName;
  private       ImageView       icon;
  private final ImageDownloader mImageDownloader = new ImageDownloader();
  /**
   * -1 matches no position, so no row is highlighted until setSelection is called.
   */
  private       int             mPosSel = -1;
  
  private Bitmap mDefaultUserpicImage;
  
  public UserpicArrayAdapter(Context context, List<LJUserpic> objects) {
    super(context, R.layout.preferences_userpic_row, objects);
    userpics = objects;
    Resources res = context.getResources();
    mDefaultUserpicImage = BitmapFactory.decodeResource(res, R.drawable.ic_userpic);
  }

  public void setSelection(int sel) {
    mPosSel = sel;
    // Invalidating makes the list rebind its rows, so the highlight moves to the new position.
    notifyDataSetInvalidated();
  }
  
  public int getSelection() {
    return mPosSel;
  }
  
  @Override
  public int getCount() {
    return userpics.size();
  }

  @Override
  public LJUserpic getItem(int index) {
    return userpics.get(index);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View row = convertView;

    if (row == null) {
      Log.d(tag, "Starting XML Row Inflation ... ");
      LayoutInflater inflater=(LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      row = inflater.inflate(R.layout.preferences_userpic_row, parent, false);
      Log.d(tag, "Successfully completed XML Row Inflation!");
    }

    // The background is set on every bind because recycled rows keep the colour from their earlier
    // position.
    if (position == mPosSel) {
      row.setBackgroundResource(android.R.color.darker_gray);
    } else {
      row.setBackgroundResource(android.R.color.background_dark);
    }
    LJUserpic userpic = getItem(position);

    // Get references to the image and label views
    icon = (ImageView) row.findViewById(R.id.image_preferencespic);
    // icon and iconName are overwritten on each bind and only used within this call.
    iconName = (TextView) row.findViewById(R.id.text_label);
    
    Bitmap bm = userpic.getUserpicImage();
    if (bm != null) {
      icon.setImageBitmap(bm);
    } else {
      /* download image */
      mImageDownloader.download(userpic.getUserpicUrl(), icon, null, this, mDefaultUserpicImage);
    }
    iconName.setText(userpic.getUserpicName());
    
    return row;
  }  
  
  /**
   * Stores the image on the first userpic whose URL matches, ignoring case; the passed view is not
   * touched here.
   */
  public void onImageDownload(Bitmap image, String url, ImageView view) {
    // Save userpic in the object
    for (LJUserpic userpic: userpics) {
      if (userpic.getUserpicUrl().equalsIgnoreCase(url)) {
        userpic.setUserpicImage(image);
        break;
      }
    }
  }
}
