/*
 * Callbacks a post view uses to report deletion, interaction and long clicks, and to query local
 * image cache data.
 */
package com.rennevo.ljclient.ui;

import android.view.View;

import com.rennevo.ljclient.objects.LJLocalCachedImage;

public interface LJPostViewEventListener {
	public void onViewDelete(ViewItemInfo itemInfo);
	public void onViewInteraction(boolean jsLock);
	public void onItemLongClick(View image);
	public String getCachedImagePath(String fileName);
	public LJLocalCachedImage getLocalImageCacheInfo(String src);
}
