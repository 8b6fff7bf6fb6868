/*
 * Shows photos as a grid of square thumbnails inside a FrameLayout, with a centred spinner and a
 * text for the empty or error state. Callers pick the source with setType (paged all, user or fave
 * lists) or setAlbum (one whole album) before onActivate. loadData sends the matching request, and
 * each success callback adds its photos through appendList, which posts updateList to refresh the
 * adapter and restart the thumbnail loader for the visible range. onScroll tracks that range, asks
 * for the next page of 100 when the last cell shows, and starts a 300 ms timer that reloads
 * thumbnails once scrolling pauses. A broadcast removes deleted photos by index, and onDeactivate
 * drops the loaded bitmaps.
 */
package com.syvitix.android;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvitix.android.api.FaveGetPhotos;
import com.syvitix.android.api.PhotosGet;
import com.syvitix.android.api.PhotosGetAll;
import com.syvitix.android.api.PhotosGetUserPhotos;
import com.syvitix.android.ui.ListImageLoader;
import com.syvitix.android.ui.ListImageLoaderAdapter;
import com.syvitix.android.ui.PhotoListItem;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class PhotoListView extends FrameLayout implements OnScrollListener, OnItemClickListener{
	/**
	 * When type is above zero, it is also passed to the viewer as "list_type" in onItemClick, so
	 * album mode (type 0) sends no list paging extras.
	 */
	public static final int TYPE_ALL=2, TYPE_USER=1, TYPE_FAVE=4, TYPE_FEED=3;
	public static final String ACTION_PHOTO_DELETED="com.syvitix.android.PHOTO_DELETED";
	/**
	 * Shared by the adapter, the image loader adapter, the delete receiver and the click handler;
	 * a grid position below photos.size() is an index into this vector.
	 */
	private Vector<Photo> photos=new Vector<Photo>();
	private GridView list;
	/**
	 * A non-zero aid selects album mode in loadData; cellSize and cellPadding start from init and
	 * are replaced in onLayout once the real width is known.
	 */
	private int aid, cellSize, cellPadding, type, uid;
	private PhotosAdapter adapter;
	private ListImageLoader imgLoader;
	/**
	 * dataLoading keeps a second request from starting while one is running; moreAvailable decides
	 * whether the adapter adds filler cells and a footer spinner and whether scrolling fetches
	 * another page.
	 */
	private boolean dataLoading=false, moreAvailable=true;
	public int total=0;
	private ProgressBar bigProgress;
	/**
	 * Last visible range reported by onScroll; the loader reloads this range and imageLoaded drops
	 * bitmaps outside it.
	 */
	private int viStart, viCount;
	private Timer timer;
	/**
	 * Set by the first appendList, so updateList shows the empty text only after some load has
	 * finished.
	 */
	private boolean loaded=false;
	private TextView noPhotosText;
	
	/**
	 * Removes the photo at the broadcast's "index" when its "aid" matches this view's album, or
	 * when this is the fave list and the intent has a "fave" extra. A missing index reads as -1
	 * and is ignored; an out-of-range index throws, the exception is swallowed and the list is
	 * refreshed anyway.
	 */
	private BroadcastReceiver receiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if(ACTION_PHOTO_DELETED.equals(intent.getAction())){
				int idx=intent.getIntExtra("index", -1);
				int aid=intent.getIntExtra("aid", -1);
				if(aid==PhotoListView.this.aid || (type==TYPE_FAVE && intent.hasExtra("fave"))){
					if(idx>=0){
						try{
							photos.remove(idx);
						} catch(Exception x){}
						updateList();
					}
				}
			}
		}
	};
	
	public PhotoListView(Context context) {
		super(context);
		init();
	}

	public PhotoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	/**
	 * Must be called before the first loadData; uid goes to the all and user requests, while the
	 * fave request does not use it.
	 */
	public void setType(int _type, int _uid){
		type=_type;
		uid=_uid;
	}
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		IntentFilter filter=new IntentFilter();
		filter.addAction(ACTION_PHOTO_DELETED);
		// Registered on attach and unregistered on detach, so the two calls stay paired for every
		// attach cycle.
		getContext().registerReceiver(receiver, filter);
	}
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		getContext().unregisterReceiver(receiver);
		// Cancels any pending scroll-stop task so it does not touch the loader after the view
		// leaves the window.
		if(timer!=null){
			timer.cancel();
			timer=null;
		}
	}

	public PhotoListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init(){
		// Initial cell sizes depend on the screen size class; onLayout overrides them from the
		// actual width.
		if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)==Configuration.SCREENLAYOUT_SIZE_XLARGE){
			cellSize=Global.scale(105);
			cellPadding=Global.scale(10);
		}else{
			cellSize=Global.scale(70);
			cellPadding=Global.scale(7);
		}
		
		setBackgroundColor(0xFF000000);
		// With AUTO_FIT and NO_STRETCH, the number of columns comes from the column width and
		// columns keep that width instead of stretching.
		list=(GridView)inflate(getContext(), R.layout.white_scroll_gridview, null);
		list.setColumnWidth(cellSize);
		list.setNumColumns(GridView.AUTO_FIT);
		list.setAdapter(adapter=new PhotosAdapter());
		list.setGravity(Gravity.CENTER_HORIZONTAL);
		list.setVerticalSpacing(cellPadding);
		list.setHorizontalSpacing(cellPadding);
		list.setOnScrollListener(this);
		list.setOnItemClickListener(this);
		list.setVerticalFadingEdgeEnabled(false);
		list.setSelector(new ColorDrawable(0));
		list.setStretchMode(GridView.NO_STRETCH);
		list.setPadding(Global.scale(7), 0, Global.scale(7), 0);
		addView(list);

		// The loader gets its item count and URLs from PhotoImageAdapter, which reads the photos
		// vector directly.
		imgLoader=new ListImageLoader();
		imgLoader.allowRepeat=false;
		imgLoader.setAdapter(new PhotoImageAdapter());
		bigProgress=new ProgressBar(getContext());
		LayoutParams lp=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity=Gravity.CENTER;
		bigProgress.setLayoutParams(lp);
		bigProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_light));
		addView(bigProgress);
		noPhotosText=new TextView(getContext());
		noPhotosText.setTextColor(0xffeeeeee);
		noPhotosText.setText(R.string.no_photos);
		noPhotosText.setTextSize(17);
		noPhotosText.setGravity(Gravity.CENTER);
		noPhotosText.setVisibility(View.GONE);
		FrameLayout.LayoutParams lparams=new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lparams.gravity=Gravity.CENTER;
		noPhotosText.setLayoutParams(lparams);
		Global.setFontOnAll(noPhotosText);
		addView(noPhotosText);
	}
	
	/**
	 * A _total of zero or less keeps the current total; the loadData callbacks pass 0 because they
	 * already set total themselves. The loader is cancelled before the vector grows, and
	 * updateList restarts it.
	 */
	public void appendList(List<Photo> _p, int _total){
		if(_total>0)
			total=_total;
		loaded=true;
		
		imgLoader.cancel();
		bigProgress.setVisibility(View.GONE);
		photos.addAll(_p);
		
		updateList();
	}

	/**
	 * Adds one photo and counts it in total, without changing moreAvailable.
	 */
	public void appendList(Photo _p){
		total++;
		
		imgLoader.cancel();
		bigProgress.setVisibility(View.GONE);
		photos.add(_p);
		
		updateList();
	}
	
	/**
	 * The offset sent is photos.size(), so each page follows on from the end of the list. Example:
	 * total 250 with 100 shown asks for offset 100; 200 after that is still below 250, so
	 * moreAvailable stays true; the next page of 50 reaches 250 and paging stops.
	 */
	private void loadData(){
		if(dataLoading)
			return;
		dataLoading=true;
		noPhotosText.setVisibility(View.GONE);
		noPhotosText.setText(R.string.no_photos);
		if(photos.size()==0)
			bigProgress.setVisibility(View.VISIBLE);
		// These are separate ifs, not else-ifs, so a non-zero aid also runs the album branch
		// below, whatever the type is.
		if(type==TYPE_ALL){
			new PhotosGetAll(uid, photos.size(), 100).setCallback(new PhotosGetAll.Callback() {
				@Override
				public void success(int total, Vector<Photo> _photos) {
					PhotoListView.this.total=total;
					dataLoading=false;
					// Worked out before appendList adds _photos, so the sum is the list size after
					// this page is added.
					moreAvailable=total>(_photos.size()+photos.size());
					appendList(_photos, 0);
					bigProgress.setVisibility(View.GONE);
					noPhotosText.setVisibility(total!=0 ? GONE : VISIBLE);
				}
				@Override
				public void fail(int ecode, String emsg) {
					dataLoading=false;
					bigProgress.setVisibility(View.GONE);
					noPhotosText.setVisibility(VISIBLE);
					noPhotosText.setText(R.string.error);
				}
			}).exec(this);
		}
		if(type==TYPE_USER){
			new PhotosGetUserPhotos(uid, photos.size(), 100).setCallback(new PhotosGetUserPhotos.Callback() {
				@Override
				public void success(int total, Vector<Photo> _photos) {
					PhotoListView.this.total=total;
					dataLoading=false;
					moreAvailable=total>(_photos.size()+photos.size());
					appendList(_photos, 0);
					bigProgress.setVisibility(View.GONE);
					noPhotosText.setVisibility(total!=0 ? GONE : VISIBLE);
				}
				@Override
				public void fail(int ecode, String emsg) {
					dataLoading=false;
					bigProgress.setVisibility(View.GONE);
					noPhotosText.setVisibility(VISIBLE);
					noPhotosText.setText(R.string.error);
				}
			}).exec(this);
		}
		if(type==TYPE_FAVE){
			new FaveGetPhotos(photos.size(), 100).setCallback(new FaveGetPhotos.Callback() {
				@Override
				public void success(int total, Vector<Photo> _photos) {
					PhotoListView.this.total=total;
					dataLoading=false;
					moreAvailable=total>(_photos.size()+photos.size());
					appendList(_photos, 0);
					bigProgress.setVisibility(View.GONE);
					noPhotosText.setVisibility(total!=0 ? GONE : VISIBLE);
				}
				@Override
				public void fail(int ecode, String emsg) {
					dataLoading=false;
					bigProgress.setVisibility(View.GONE);
					noPhotosText.setVisibility(VISIBLE);
					noPhotosText.setText(R.string.error);
				}
			}).exec(this);
		}
		// Album mode loads the whole album in one request with no paging; on failure the error
		// text is not shown.
		if(aid!=0){
			moreAvailable=false;
			new PhotosGet(uid, aid).setCallback(new PhotosGet.Callback(){
				@Override
				public void success(Vector<Photo> _photos){
					total=_photos.size();
					dataLoading=false;
					appendList(_photos, 0);
					bigProgress.setVisibility(View.GONE);
					
					noPhotosText.setVisibility(total!=0 ? GONE : VISIBLE);
					
				}
				@Override
				public void fail(int ecode, String emsg){
					dataLoading=false;
					bigProgress.setVisibility(View.GONE);
				}
			}).exec(this);
		}
	}
	
	/**
	 * Turns paging off, so the adapter shows no footer and scrolling never asks for more.
	 */
	public void setAlbum(int _uid, int _aid){
		uid=_uid;
		aid=_aid;
		moreAvailable=false;
	}
	
	/**
	 * Posted so the adapter and loader are always touched on the UI thread, even from API
	 * callbacks. The empty text shows once a load has finished, the list is empty and no other
	 * load is running.
	 */
	private void updateList(){
		post(new Runnable(){
			public void run(){
				imgLoader.cancel();
				adapter.notifyDataSetChanged();
				imgLoader.load(viStart, viCount);
				noPhotosText.setVisibility(loaded && photos.size()<=0 && !dataLoading ? VISIBLE : GONE);
			}
		});
	}
	
	public Vector<Photo> getList(){
		return photos;
	}
	
	/**
	 * Each photo has exactly one image, its thumbURL, so the loader's item indexes are photo
	 * indexes.
	 */
	private class PhotoImageAdapter extends ListImageLoaderAdapter{
		@Override
		public int getItemCount() {
			return photos.size();
		}

		@Override
		public int getImageCountForItem(int item) {
			return 1;
		}

		@Override
		public String getImageURL(int item, int image) {
			return photos.elementAt(item).thumbURL;
		}

		@Override
		public void imageLoaded(final int item, final int image, final Bitmap bitmap) {
			// The grid child for a photo is found by subtracting the first visible position; a
			// bitmap that arrives after its cell has scrolled out of the last range is dropped.
			if(item<viStart || item-viStart>viCount)
				return;
			post(new Runnable(){
				public void run(){
					try{
						PhotoListItem it=(PhotoListItem)list.getChildAt(item-list.getFirstVisiblePosition());
						if(it!=null)
							it.setBitmapAnimated(bitmap);
					}catch(Exception x){}
				}
			});
		}
	}
	
	private class PhotosAdapter extends BaseAdapter{
		int lastPosition=-1;
		@Override
		public int getCount() {
			if(moreAvailable && photos.size()>0){
				int w=PhotoListView.this.getWidth();
				if(w==0)
					w=getResources().getDisplayMetrics().widthPixels;
				if(cellSize==0 || cellPadding==0){
					if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)==Configuration.SCREENLAYOUT_SIZE_XLARGE){
						cellSize=105;
						cellPadding=10;
					}else{
						cellSize=Global.scale(70);
						cellPadding=Global.scale(7);
					}
				}
				// pad the last row with empty cells so the footer starts on a new row
				int add=((w/(cellSize+cellPadding)-(photos.size()%(w/(cellSize+cellPadding))))%(w/(cellSize+cellPadding)));
				// Example: w 720 and cellSize+cellPadding 180 give 4 columns; 10 photos need
				// (4-2)%4 = 2 filler cells, so lastPosition is 12 and the count is 13. With 8
				// photos the padding is (4-0)%4 = 0.
				lastPosition=photos.size()+add;
				return lastPosition+1;
			}
			return photos.size();
		}

		@Override
		public Object getItem(int pos) {
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		/**
		 * Photo, filler and footer cells are separate view types so that recycling never passes
		 * one kind of view to another.
		 */
		@Override
		public int getViewTypeCount() {
			return 3;
		}
		
		@Override
		public int getItemViewType(int pos) {
			// Positions from photos.size() up to lastPosition-1 are fillers (type 1); lastPosition
			// itself is the footer (type 2).
			return pos<photos.size() ? 0 : (pos>=photos.size() && pos!=lastPosition ? 1 : 2);
		}

		@Override
		public boolean isEnabled(int pos) {
			// Filler and footer cells cannot be clicked, so onItemClick only gets photo positions.
			return pos<photos.size();
		}

		@Override
		public View getView(int pos, View conv, ViewGroup group) {
			if(pos<photos.size()){
				PhotoListItem item;
				if(conv==null || !(conv instanceof PhotoListItem)){
					item=new PhotoListItem(getContext());
				}else
					item=(PhotoListItem)conv;
				// Only an already cached thumbnail is set right away; otherwise the cell is reset
				// and imageLoaded fills it later.
				Bitmap img=null;
				if(imgLoader.isAlreadyLoaded(photos.elementAt(pos).thumbURL))
					img=imgLoader.getImage(photos.elementAt(pos).thumbURL);
				if(img!=null)
					item.setBitmap(img);
				else
					item.reset();
				// Top padding only for cells in the first row: with width 720 and
				// cellSize+cellPadding 180, positions 0 to 3 give 180 to 720, below 725, and
				// position 4 gives 900.
				item.setPadding(0, (pos+1)*(cellSize+cellPadding)<getWidth()+5 ? Global.scale(7) : 0, 0, 0);
				item.setLayoutParams(new GridView.LayoutParams(cellSize, cellSize));
				return item;
			}else if(pos==lastPosition){
				if(conv==null){
					FooterView fv=new FooterView(getContext());
					// The footer spans the view's width and is one cell tall, holding a spinner
					// for the page being loaded.
					GridView.LayoutParams lp=new GridView.LayoutParams(PhotoListView.this.getWidth(), cellSize);
					fv.setLayoutParams(lp);
					return fv;
				}else{
					conv.setLayoutParams(new GridView.LayoutParams(PhotoListView.this.getWidth(), cellSize));
					return conv;
				}
			}else{
				if(conv==null){
					View v=new View(getContext());
					v.setLayoutParams(new GridView.LayoutParams(cellSize, cellSize));
					return v;
				}
				return conv;
			}
		}
	}
	
	private class FooterView extends FrameLayout{
		public FooterView(Context context) {
			super(context);
			ProgressBar pb=new ProgressBar(context);
			// On xlarge screens the right margin is a fixed 33 pixels; otherwise it is scaled.
			FrameLayout.LayoutParams lp=new LayoutParams(Global.scale(30), Global.scale(30));
			lp.gravity=Gravity.RIGHT|Gravity.CENTER_VERTICAL;
			if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)==Configuration.SCREENLAYOUT_SIZE_XLARGE)
				lp.rightMargin=33;
			else
				lp.rightMargin=Global.scale(22);
			pb.setLayoutParams(lp);
			pb.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_light));
			addView(pb);
		}
	}

	@Override
	public void onScroll(AbsListView av, int first_visible, int num_visible,
			int total_items) {
		// Runs only when the visible range changes; each change replaces the timer, so the task
		// fires 300 ms after the last change.
		if(viCount!=num_visible || viStart!=first_visible){
			if(timer!=null)
				timer.cancel();
			timer=new Timer();
			timer.schedule(new ScrollStopTimerTask(), 300);
			viCount=num_visible;
			viStart=first_visible;
			// The next page is requested only when the last adapter item is visible, nothing is
			// loading, the grid is not empty and more photos exist.
			if(first_visible+num_visible==total_items && !dataLoading && num_visible!=0 && total_items!=0 && moreAvailable){
				loadData();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int state) {
		Log.d("vk", "SCROLL STATE CHANGED");
		// Touch scrolling or a fling stops thumbnail loading; the scroll-stop timer starts it
		// again.
		if(state==OnScrollListener.SCROLL_STATE_FLING || state==OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
			Log.d("vk", "here.");
			imgLoader.cancel();
		}
	}
	
	private class ScrollStopTimerTask extends TimerTask{
		@Override
		public void run() {
			imgLoader.cancel();
			imgLoader.load(viStart, viCount);
		}
	}
	
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Example with scaled padding of 5 and 15: w 480 gives if4 115, below 130, so 4 columns of
		// 115 with padding 5, allW 475 and side padding 2. w 1200 gives cells of 130, 1200/135 = 8
		// columns, padding min(20, 15) = 15, allW 1145 and side padding 27.
		if(changed){
			int w=r-l;
			int minPadding=Global.scale(5);
			int maxPadding=Global.scale(15);
			int maxCellSize=130;
			int if4=w/4-minPadding;
			int cols;
			if(if4<maxCellSize){
				cellSize=if4;
				cellPadding=minPadding;
				cols=4;
			}else{
				cellSize=maxCellSize;
				cols=w/(maxCellSize+minPadding);
				cellPadding=Math.min((w-cellSize*cols)/cols, maxPadding);
			}
			Log.d("vk", cols+" cols, size "+cellSize+", padding "+cellPadding+", if4 "+if4);
			int allW=cellSize*cols+cellPadding*(cols-1);
			
			list.setVerticalSpacing(cellPadding);
			list.setHorizontalSpacing(cellPadding);
			list.setPadding((w-allW)/2, 0, (w-allW)/2, 0);
			list.setColumnWidth(cellSize);
			// Redraws the cells so they pick up the new cellSize and padding.
			updateList();
		}
	}

	@Override
	public void onItemClick(android.widget.AdapterView<?> aview, View view,
			int pos, long id) {
		// The whole current list is passed so the viewer can move between photos starting at
		// photo_index.
		Photo[] array=new Photo[photos.size()];
		for(int i=0;i<photos.size();i++)
			array[i]=photos.elementAt(i);
		Intent intent=new Intent(getContext(), PhotoViewerActivity.class);
		intent.putExtra("photo_list", array);
		intent.putExtra("photo_index", pos);
		// Paged lists also send their type, uid and total and are marked incomplete; album mode
		// skips these.
		if(type>0){
			intent.putExtra("list_type", type);
			intent.putExtra("list_uid", uid);
			intent.putExtra("list_total", total);
			intent.putExtra("incomplete", true);
		}
		intent.putExtra("descr", photos.get(pos).descr);
		intent.putExtra("aid", aid);
		// When the full-size URL is already in ImageCache, the cell's current bitmap goes along as
		// "thumb".
		if(ImageCache.isInCache(photos.get(pos).fullURL)){
			PhotoListItem it=(PhotoListItem)view;
			Bitmap b=it.getBitmap();
			if(b!=null)
					intent.putExtra("thumb", b);
		}
		// Inside WallActivity the user fields are read from it; otherwise they are copied from the
		// hosting activity's own intent extras.
		if(getContext() instanceof WallActivity){
			intent.putExtra("username", ((WallActivity)getContext()).userName);
			intent.putExtra("userphoto", ((WallActivity)getContext()).userPhoto);
		}else{
			intent.putExtra("username", ((Activity)getContext()).getIntent().getStringExtra("username"));
			intent.putExtra("userphoto", ((Activity)getContext()).getIntent().getStringExtra("userphoto"));
		}
		// From API 16 the viewer scales up from a rectangle a fifth of the screen in size, centred
		// on the tapped cell; on a 1080x1920 screen that rectangle is 216x384.
		if(Build.VERSION.SDK_INT>=16){
			int iw=getResources().getDisplayMetrics().widthPixels/5;
			int ih=getResources().getDisplayMetrics().heightPixels/5;
			ActivityOptions opts=ActivityOptions.makeScaleUpAnimation(view, view.getWidth()/2-iw/2, view.getHeight()/2-ih/2, iw, ih);
			getContext().startActivity(intent, opts.toBundle());
		}else{
			getContext().startActivity(intent);
		}
	}

	/**
	 * The first activation loads data; later ones only redraw and restart thumbnail loading.
	 */
	public void onActivate(){
		if(photos.size()==0)
			loadData();
		else
			updateList();
		imgLoader.activate();
	}
	/**
	 * Clears the loader's images and blanks every visible photo cell; onActivate fills them in
	 * again through updateList.
	 */
	public void onDeactivate(){
		imgLoader.cancel();
		imgLoader.clear();
		for(int i=0;i<list.getChildCount();i++){
			View v=list.getChildAt(i);
			if(v instanceof PhotoListItem){
				((PhotoListItem)v).reset();
			}
		}
	}
}
