package com.syvitix.android.ui;

import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.syvitix.android.ImageCache;
import com.syvitix.android.Log;
import com.syvitix.android.VKApplication;

import java.util.HashMap;

/**
 * Loads the images of the rows a list shows. load(start, count) asks for the adapter's items
 * start..start+count-1 (clamped to the adapter) and replaces any range asked for before; one
 * worker thread fetches them through ImageCache and hands each bitmap to adapter.imageLoaded on
 * that thread. The bitmaps stay here for getImage until clear(). With the "loadImages" setting
 * off, only images that are already cached are shown.
 */
public class ListImageLoader {
	/** When false, an image already handed to the adapter is not handed on again by later loads. */
	public boolean allowRepeat=true;
	private ListImageLoaderAdapter adapter;
	private final HashMap<String, Bitmap> images=new HashMap<String, Bitmap>();
	private boolean active=true, pending, running;
	private int reqStart, reqCount;
	/** Goes up on every load, cancel and clear, so a running job sees that it is outdated. */
	private volatile int generation;

	public void setAdapter(ListImageLoaderAdapter a){
		adapter=a;
	}

	public ListImageLoaderAdapter getAdapter(){
		return adapter;
	}

	/** May be called on any thread. */
	public synchronized void load(int start, int count){
		if(!active || adapter==null)
			return;
		reqStart=start;
		reqCount=count;
		pending=true;
		generation++;
		if(!running){
			running=true;
			new Thread(new Runnable(){
				public void run(){
					work();
				}
			}).start();
		}
	}

	/** Drops the range asked for; an image being fetched is kept but not handed on. */
	public synchronized void cancel(){
		pending=false;
		generation++;
	}

	/** Drops the loaded bitmaps and stops loading until activate(). */
	public synchronized void clear(){
		cancel();
		active=false;
		synchronized(images){
			images.clear();
		}
	}

	public synchronized void activate(){
		active=true;
	}

	public boolean isAlreadyLoaded(String url){
		if(url==null)
			return false;
		synchronized(images){
			return images.containsKey(url);
		}
	}

	public Bitmap getImage(String url){
		if(url==null)
			return null;
		synchronized(images){
			return images.get(url);
		}
	}

	private void work(){
		while(true){
			int start, count, gen;
			ListImageLoaderAdapter a;
			synchronized(this){
				if(!pending){
					running=false;
					return;
				}
				pending=false;
				start=reqStart;
				count=reqCount;
				gen=generation;
				a=adapter;
			}
			boolean fetch=PreferenceManager.getDefaultSharedPreferences(VKApplication.context).getBoolean("loadImages", true);
			if(start<0){
				count+=start;
				start=0;
			}
			int end=Math.min(start+count, a.getItemCount());
			for(int i=start;i<end && gen==generation;i++){
				try{
					int n=a.getImageCountForItem(i);
					for(int j=0;j<n && gen==generation;j++){
						String url=a.getImageURL(i, j);
						if(url==null || url.length()==0)
							continue;
						Bitmap bmp;
						synchronized(images){
							bmp=images.get(url);
						}
						if(bmp!=null){
							if(allowRepeat)
								a.imageLoaded(i, j, bmp);
							continue;
						}
						if(!fetch && !ImageCache.isInCache(url))
							continue;
						bmp=ImageCache.get(url);
						if(bmp==null)
							continue;
						synchronized(this){
							// cleared meanwhile: nothing is kept
							if(!active)
								continue;
							synchronized(images){
								images.put(url, bmp);
							}
						}
						if(gen==generation)
							a.imageLoaded(i, j, bmp);
					}
				}catch(Exception x){
					// the list changed under the adapter: the next load asks again
					Log.w("vk", x);
				}
			}
		}
	}
}
