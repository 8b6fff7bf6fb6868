/*
 * Shows the photo_loading placeholder until load() runs. Each call to load() starts a new thread,
 * and a null bitmap from the cache leaves the placeholder in place.
 */
package com.syvitix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * A photo that loads itself: load() fetches url through ImageCache and shows it.
 */
public class PhotoAttachView extends ImageView {
	private String url;

	public PhotoAttachView(Context context, String url, OnClickListener onClick){
		super(context);
		this.url=url;
		setOnClickListener(onClick);
		setAdjustViewBounds(true);
		setImageResource(R.drawable.photo_loading);
	}

	public void load(){
		new Thread(new Runnable(){
			public void run(){
				final Bitmap b=ImageCache.get(url);
				if(b!=null)
					post(new Runnable(){
						public void run(){
							setImageBitmap(b);
						}
					});
			}
		}).start();
	}
}
