package com.syvitix.android;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import java.util.Vector;

/**
 * Loads the images of a few ImageViews once: each view's tag is its image's URL. add() queues
 * the views, start() fetches them one after another on a thread of their own (through
 * ImageCache) and sets each bitmap on its view on the UI thread, unless the view has been given
 * another URL meanwhile. With the "loadImages" setting off only cached images are shown, and a
 * big image (big=true) is shown only from the cache while NetworkStateReceiver.disableBigImages
 * is set.
 */
public class ImageLoader {
	private Vector<ImageView> views=new Vector<ImageView>();
	private Vector<Boolean> big=new Vector<Boolean>();

	/** n is not used: every caller passes 0. */
	public ImageLoader add(ImageView v, boolean big, int n){
		if(v!=null){
			views.add(v);
			this.big.add(big);
		}
		return this;
	}

	public void start(){
		final ImageView[] vv=views.toArray(new ImageView[views.size()]);
		final String[] urls=new String[vv.length];
		for(int i=0;i<vv.length;i++)
			urls[i]=vv[i].getTag() instanceof String ? (String)vv[i].getTag() : null;
		final boolean[] bb=new boolean[vv.length];
		for(int i=0;i<bb.length;i++)
			bb[i]=big.get(i);
		final Handler ui=new Handler(Looper.getMainLooper());
		new Thread(new Runnable(){
			public void run(){
				boolean fetch=PreferenceManager.getDefaultSharedPreferences(VKApplication.context).getBoolean("loadImages", true);
				for(int i=0;i<vv.length;i++){
					final String url=urls[i];
					if(url==null || url.length()==0)
						continue;
					if((!fetch || (bb[i] && NetworkStateReceiver.disableBigImages)) && !ImageCache.isInCache(url))
						continue;
					final Bitmap bmp=ImageCache.get(url);
					if(bmp==null)
						continue;
					final ImageView v=vv[i];
					ui.post(new Runnable(){
						public void run(){
							if(url.equals(v.getTag()))
								v.setImageBitmap(bmp);
						}
					});
				}
			}
		}).start();
	}
}
