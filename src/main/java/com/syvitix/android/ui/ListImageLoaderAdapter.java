package com.syvitix.android.ui;

import android.graphics.Bitmap;

/**
 * What a ListImageLoader loads: the items of a list, each with its image URLs. imageLoaded is
 * called on the loader's thread, so it must post any change of views to the UI thread.
 */
public abstract class ListImageLoaderAdapter {
	public abstract int getItemCount();

	public abstract int getImageCountForItem(int item);

	/** null or "" for an image that item has not. */
	public abstract String getImageURL(int item, int image);

	public abstract void imageLoaded(int item, int image, Bitmap bitmap);
}
