package com.syvitix.android.ui;

import android.graphics.Bitmap;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListImageLoader run by the list's scrolling: it is the list's scroll listener, loads the
 * images of the rows on screen whenever the list stands still (a touch scroll or fling drops the
 * pending load), and tells the listener when the scroll starts and stops and when the last row
 * comes into view. Item indices are adapter indices, without the list's header rows. With a null
 * adapter it only gives the scroll and paging calls.
 */
public class ListImageLoaderWrapper implements AbsListView.OnScrollListener {
	private ListImageLoader loader=new ListImageLoader();
	private ListView list;
	private Listener listener;
	private AbsListView.OnScrollListener scrollListener;
	private int scrollState=SCROLL_STATE_IDLE;
	private int first=-1, visible=-1, total=-1;

	public interface Listener{
		public void onScrolledToLastItem();
		public void onScrollStarted();
		public void onScrollStopped();
	}

	public ListImageLoaderWrapper(ListImageLoaderAdapter adapter, ListView list, Listener listener){
		this.list=list;
		this.listener=listener;
		if(adapter!=null)
			loader.setAdapter(adapter);
		list.setOnScrollListener(this);
	}

	/** Another listener that gets every scroll event too. */
	public void setOnScrollListener(AbsListView.OnScrollListener l){
		scrollListener=l;
	}

	public ListView getListView(){
		return list;
	}

	/** Loads the images of the rows on screen now. UI thread. */
	public void updateImages(){
		if(list.getChildCount()==0)
			return;
		loader.load(list.getFirstVisiblePosition()-list.getHeaderViewsCount(), list.getLastVisiblePosition()-list.getFirstVisiblePosition()+1);
	}

	public boolean isAlreadyLoaded(String url){
		return loader.isAlreadyLoaded(url);
	}

	public Bitmap get(String url){
		return loader.getImage(url);
	}

	public void clear(){
		loader.clear();
	}

	public void activate(){
		loader.activate();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
		if(scrollListener!=null)
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		if(firstVisibleItem==first && visibleItemCount==visible && totalItemCount==total)
			return;
		first=firstVisibleItem;
		visible=visibleItemCount;
		total=totalItemCount;
		// the rows changed without a scroll (new data, a layout): load their images now
		if(scrollState==SCROLL_STATE_IDLE)
			updateImages();
		if(listener!=null && visibleItemCount>0 && firstVisibleItem+visibleItemCount>=totalItemCount)
			listener.onScrolledToLastItem();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int state){
		if(scrollListener!=null)
			scrollListener.onScrollStateChanged(view, state);
		int prev=scrollState;
		scrollState=state;
		if(state==SCROLL_STATE_IDLE){
			updateImages();
			if(listener!=null)
				listener.onScrollStopped();
		}else{
			loader.cancel();
			if(prev==SCROLL_STATE_IDLE && listener!=null)
				listener.onScrollStarted();
		}
	}
}
