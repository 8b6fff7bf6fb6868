/*
 * Full-screen photo viewer that shows either a single photo URL or a browsable list of Photo
 * objects passed in the intent. It has two layouts: a single ZoomableImageView that reports swipes
 * through onNavNext/onNavPrev, or, with inline comments on, a ViewPager of PhotoViewerFragment
 * pages found by the tag "page"+index, with a comment bar and info bar laid over it. The list and
 * curPhoto are shared by everything. Navigation moves curPhoto, loadImage fetches bitmaps on
 * worker threads, and displayImage applies a result only if curPhoto still matches. loadNextPage
 * fills the list's empty tail as more pages arrive, and loadPhotoInfo fetches tags, likes and
 * owner details that updateInfoPanel renders.
 */
package com.syvitix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.Process;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.FaveGetPhotos;
import com.syvitix.android.api.GetFullPhotoList;
import com.syvitix.android.api.GetUserNameAndPhoto;
import com.syvitix.android.api.PhotosGetAll;
import com.syvitix.android.api.PhotosGetUserPhotos;
import com.syvitix.android.api.WallAddComment;
import com.syvitix.android.ui.CircularProgressBar;
import com.syvitix.android.ui.FragmentStatePagerAdapter;
import com.syvitix.android.ui.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoViewerActivity extends Activity implements ZoomableImageView.OnNavListener {
    /**
     * Request code for the friend picker started by sendPhoto; onActivityResult checks it before
     * reading the picked profile.
     */
    private static final int REQ_SEND_FRIEND = 2319;
    /**
     * Static bitmap a caller can leave here; onCreate uses it as the thumbnail when the "thumb"
     * extra is present but null, and clears it in the single-view layout.
     */
    public static Bitmap preview=null;
    /**
     * Result code set together with the deletion intent, which carries the deleted "index" and
     * "aid".
     */
    public static final int RESULT_PHOTO_DELETED = 4;
	/**
	 * Set in onDestroy; a load thread checks it before posting its bitmap to the UI thread.
	 */
	boolean cancel=false;
	/**
	 * Becomes true once displayImage has run; until then onCreateOptionsMenu returns false, so no
	 * menu appears before a photo is shown.
	 */
	boolean loaded=false;
	/**
	 * True when a photo list is being browsed, either from the intent or from the feed-entry
	 * request.
	 */
	boolean isList=false;
	/**
	 * Sized to the full list total, so slots from numLoaded onward stay null until loadNextPage
	 * writes them.
	 */
	Photo[] list=null;
	int curPhoto=-1;
	/**
	 * Neighbour bitmaps kept so onNavNext and onNavPrev can show the next or previous photo at
	 * once, without starting a load.
	 */
	Bitmap preloadedNextImage=null, prevImage;
	/**
	 * Pending photo-info request; loadPhotoInfo cancels it before starting a new one.
	 */
	private APIRequest infoRequest = null;
    PhotoTag[] currentPhotoTags = null;
    /**
     * Set before the list_type 2 page request and cleared by every page callback; preload threads
     * wait while it is true so they read the next slot only after it is filled.
     */
    private boolean dataLoading=false;
    /**
     * Count of leading list slots that hold photos; it is also the offset for the next page
     * request.
     */
    private int numLoaded=0;
    /**
     * Pending like or unlike request; like() cancels it and reverses its change before starting
     * another.
     */
    private APIRequest likeReq=null;
    /**
     * Holds the in-flight preload request so that a newer preload can abort it.
     */
    private ImageCache.RequestWrapper nextImgWrapper=new ImageCache.RequestWrapper();
    private boolean ignoreNextVisibilityChange=false;
    /**
     * Set in onPause, which clears the bitmaps, so that onResume knows it must load the image
     * again.
     */
    private boolean wasPaused=false;
    boolean controlsVisible=true;
    View commentBar=null;
    private ArrayList<NewsComment> comments=new ArrayList<NewsComment>();
    private boolean showInlineComments=false;
    View infobar;
    /**
     * Page on which the current drag started, or -1 when no drag is in progress; onPageScrolled
     * uses it to decide which way the comment bar slides.
     */
    private int prevActivePage=-1;
    private ViewPager viewPager;

	public void onCreate(Bundle b){
		super.onCreate(b);
		String url=getIntent().getStringExtra("photo");
	    // requestWindowFeature has to come before setContentView, so the window setup runs before
	    // any layout is chosen.
	    getWindow().setFormat(PixelFormat.RGBA_8888);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    // The pager layout needs API 13 or later and is not used when the caller asks to hide the
	    // bottom bar; otherwise the older single-view layout is used.
	    showInlineComments = Build.VERSION.SDK_INT>=13 && !getIntent().hasExtra("hide_bottombar");
	    if(!showInlineComments){
	        setContentView(R.layout.photo_viewer);
	        if(getIntent().hasExtra("descr"))
	            ((TextView)findViewById(R.id.photo_descr_text)).setText(getIntent().getStringExtra("descr"));
	        // In the single-view layout a tap toggles the controls only when a list is being
	        // browsed.
	        findViewById(R.id.photo_imgview).setOnClickListener(new View.OnClickListener(){
	            @Override
	            public void onClick(View v) {
	                if(isList)
	                    toggleControls();
	            }
	        });
	    }
	    if(getIntent().hasExtra("photo_list")){
	    	Parcelable[] parcelList=getIntent().getParcelableArrayExtra("photo_list");
	    	// The array takes the "list_total" size and falls back to the number of photos passed.
	    	// For example, 20 photos with list_total 150 give 150 slots, 20 filled, and numLoaded
	    	// 20.
	    	list=new Photo[getIntent().getIntExtra("list_total", parcelList.length)];
	    	numLoaded=parcelList.length;
	    	// The copy is capped at the array length in case more photos were passed than the
	    	// total says.
	    	System.arraycopy(parcelList, 0, list, 0, parcelList.length>list.length ? list.length : parcelList.length);
	    	curPhoto=getIntent().getIntExtra("photo_index", 0);
	    	if(!showInlineComments){
	    	    ZoomableImageView iv=(ZoomableImageView) findViewById(R.id.photo_imgview);
	    		if(list.length>1){
	    			iv.setIsList(true);
	    			// Going back is disabled only when the "incomplete" extra is set and the
	    			// viewer is on index 0; otherwise backward swipes wrap around.
	    			iv.setCanGoBack((getIntent().hasExtra("incomplete") && curPhoto!=0) || !getIntent().hasExtra("incomplete"));
	    			iv.setNavListener(this);
	    		}
	    	}
	    	isList=true;
	    	if(!showInlineComments)
	    	    ((TextView)findViewById(R.id.photo_number)).setText(getResources().getString(R.string.player_num, (curPhoto+1), list.length));
	    	// Clamps the start index into range before list is indexed; for example, photo_index 7
	    	// with 5 photos becomes 4.
	    	if(curPhoto<0) curPhoto=0;
	    	if(curPhoto>=list.length) curPhoto=list.length-1;
	    	url=list[curPhoto].fullURL;
	    	// When the viewer opens on the last loaded photo, the next page is requested at once,
	    	// so a forward swipe finds a filled slot.
	    	if(curPhoto==numLoaded-1)
	    		loadNextPage();
	    	// With only one photo there is no neighbour to preload.
	    	if(list.length>1)
	    		preloadNextImage();
	    }
	    
	    // For a feed entry the full photo list is fetched asynchronously. In pager mode the title,
	    // info bar and comment bar stay hidden (see below) until this callback shows them.
	    if(getIntent().hasExtra("feed_entry")){
	    	NewsEntry e=(NewsEntry) getIntent().getParcelableExtra("feed_entry");
	    	new GetFullPhotoList(e).setCallback(new GetFullPhotoList.Callback(){
                @Override
                public void success(Photo[] photos) {
                    // Keeps the current list if the result is null or shorter than it; an empty
                    // result is ignored too.
                    if(photos==null || (list!=null && photos.length<list.length))
                        return;
                    if(photos.length==0)
                        return;
                    list=photos;
                    ZoomableImageView iv=(ZoomableImageView) findViewById(R.id.photo_imgview);
                    curPhoto=getIntent().getIntExtra("photo_index", 0);
                    if(list.length>1){
                        if(!showInlineComments){
                            iv.setIsList(true);
                            iv.setNavListener(PhotoViewerActivity.this);
                        }else{
                            // The adapter's count depends on list, so it is refreshed before the
                            // pager jumps to the start photo and turns on looping.
                            viewPager.getAdapter().notifyDataSetChanged();
                            viewPager.setCurrentItem(curPhoto, false);
                            viewPager.setLoop(true);
                            viewPager.setLoopBack(true);
                            loadImage(list[curPhoto].fullURL, curPhoto);
                        }
                    }
                    isList=true;
                    ((TextView)findViewById(R.id.photo_number)).setText(getResources().getString(R.string.player_num, (curPhoto+1), list.length));
                    if(list.length>1)
                        preloadNextImage();
                    if(!showInlineComments)
                        findViewById(R.id.photo_controls).setVisibility(View.VISIBLE);
                    else{
                        findViewById(R.id.photo_title).setVisibility(View.VISIBLE);
                        if(infobar!=null)
                            infobar.setVisibility(View.VISIBLE);
                    }
                    updateInfoPanel();
                }
                
                @Override
                public void fail(int ecode, String emsg) {
                    Toast.makeText(PhotoViewerActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
                }
            }).exec(this);
	    }
	    
	    // Pager layout: a FrameLayout with the pager underneath, and the comment bar, title bar
	    // and info bar stacked over it.
	    if(showInlineComments){
	        curPhoto=getIntent().getIntExtra("photo_index", 0);
            FrameLayout fl=new FrameLayout(this);
            ViewPager pager=new ViewPager(this);
            pager.setId(123420);
            pager.setAdapter(new PhotoPagerAdapter());
            pager.setCurrentItem(curPhoto, false);
            // Forward looping needs more than one known photo; looping back is off for an
            // incomplete list so the user cannot wrap into unloaded slots.
            pager.setLoop(list!=null && list.length>1);
            pager.setLoopBack(!getIntent().hasExtra("incomplete"));
            pager.setBackgroundColor(0xff000000);
            viewPager=pager;
            fl.addView(pager);
            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
                @Override
                public void onPageSelected(int position) {
                    // Maps a page change onto list navigation. Neighbouring positions step forward
                    // or back, and the two wrap cases cover looping. For example, with 5 photos
                    // and curPhoto 4, position 0 calls onNavNext, which wraps curPhoto to 0.
                    if(position==curPhoto+1)
                        onNavNext();
                    if(position==curPhoto-1)
                        onNavPrev();
                    if(curPhoto==0 && position==list.length-1)
                        onNavPrev();
                    if(curPhoto==list.length-1 && position==0)
                        onNavNext();
                    updateInfoPanel();
                }
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // The first scroll event of a drag records the page it started from.
                    if(prevActivePage==-1)
                        prevActivePage=curPhoto;
                    // the comment bar follows the page being dragged
                    if(position==prevActivePage){
                        // The comment bar moves with the page. Dragging from page 3 towards 4
                        // keeps position at 3 while the offset grows, so the bar slides left by
                        // the same pixels. Dragging back towards 2 reports position 2, so the bar
                        // enters from the right at width minus offset.
                        commentBar.setTranslationX(-positionOffsetPixels);
                    }else if(position==prevActivePage-1){
                        commentBar.setTranslationX(commentBar.getWidth()-positionOffsetPixels);
                    }
                    // A zero offset means the pager has settled. The drag state is reset, and the
                    // comment bar is pushed down by its height minus the fragment's scroll. For
                    // example, a height of 120 with scrollTop 40 gives a translation of 80, and
                    // any scrollTop of 120 or more gives 0.
                    if(positionOffsetPixels==0){
                        prevActivePage=-1;
                        Fragment _f=getFragmentManager().findFragmentByTag("page"+curPhoto);
                        if(_f!=null && _f instanceof PhotoViewerFragment){
                            ((PhotoViewerFragment)_f).updateInfoPanelVisibility(true);
                            commentBar.setTranslationY(Math.max(0, commentBar.getHeight()-((PhotoViewerFragment)_f).getScrollTop()));
                            commentBar.setTranslationX(0);
                        }
                    }
                }
                @Override
                public void onPageScrollStateChanged(int state) {
                    // 1: the user started dragging
                    if(state==1){
                        Fragment _f1=getFragmentManager().findFragmentByTag("page"+(curPhoto+1));
                        Fragment _f2=getFragmentManager().findFragmentByTag("page"+(curPhoto-1));
                        Fragment _f=getFragmentManager().findFragmentByTag("page"+curPhoto);
                        // Neighbour pages get their info panel shown only if the controls are
                        // visible and the current page is scrolled away from the top; their scroll
                        // is reset so they come in at the top.
                        boolean show=controlsVisible;
                        if(_f!=null && _f instanceof PhotoViewerFragment){
                            show=((PhotoViewerFragment)_f).getScrollTop()!=0 && controlsVisible;
                        }
                        if(_f1!=null && _f1 instanceof PhotoViewerFragment){
                            ((PhotoViewerFragment)_f1).updateInfoPanelVisibility(false);
                            ((PhotoViewerFragment)_f1).setInfoPanelVisibility(show);
                            ((PhotoViewerFragment)_f1).resetScroll();
                        }
                        if(_f2!=null && _f2 instanceof PhotoViewerFragment){
                            ((PhotoViewerFragment)_f2).updateInfoPanelVisibility(false);
                            ((PhotoViewerFragment)_f2).setInfoPanelVisibility(show);
                            ((PhotoViewerFragment)_f2).resetScroll();
                        }
                    }
                }
            });
            // The comment bar is pinned to the bottom of the frame, over the pager.
            commentBar=View.inflate(this, R.layout.comment_bar, null);
            fl.addView(commentBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            commentBar.findViewById(R.id.wall_send_btn).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View arg0) {
                    sendComment();
                }
            });
            ((EditText)commentBar.findViewById(R.id.wall_view_comment_edit)).addTextChangedListener(new TextWatcher(){
                @Override
                public void afterTextChanged(Editable arg0) {}
                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
                @Override
                public void onTextChanged(CharSequence str, int arg1, int arg2, int len) {
                    // The send button is enabled only while the field has text; the isEnabled
                    // checks skip redundant setEnabled calls.
                    if(str.length()==0){
                        if(commentBar.findViewById(R.id.wall_send_btn).isEnabled())
                            commentBar.findViewById(R.id.wall_send_btn).setEnabled(false);
                    }else{
                        if(!commentBar.findViewById(R.id.wall_send_btn).isEnabled())
                            commentBar.findViewById(R.id.wall_send_btn).setEnabled(true);
                    }
                }
            });
            ((ProgressBar)commentBar.findViewById(R.id.wall_send_progress)).setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
            // The single-view layout is inflated only to borrow its title bar and bottom panel.
            // Each is removed from its parent first, because a view can be added to only one
            // parent.
            View vv=View.inflate(this, R.layout.photo_viewer, null);
            View titlebar=vv.findViewById(R.id.photo_title);
            ((ViewGroup)titlebar.getParent()).removeView(titlebar);
            fl.addView(titlebar);
            infobar=vv.findViewById(R.id.photo_bottom_panel);
            if(infobar!=null){
                ((ViewGroup)infobar.getParent()).removeView(infobar);
                infobar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Global.scale(47), Gravity.BOTTOM));
                fl.addView(infobar);
            }
            // Only after this can findViewById reach the borrowed title bar and info bar.
            setContentView(fl);
            if(list!=null)
                ((TextView)findViewById(R.id.photo_number)).setText(getResources().getString(R.string.player_num, (curPhoto+1), list.length));
	    }
	    
	    // For a feed entry in pager mode, the title and info bar are hidden and the comment bar is
	    // moved far below the screen until the feed-list callback shows them. Every other case
	    // loads the photo now.
	    if(getIntent().hasExtra("feed_entry") && showInlineComments){
	        if(infobar!=null) infobar.setVisibility(View.GONE);
	        findViewById(R.id.photo_title).setVisibility(View.GONE);
	        commentBar.setTranslationY(9000);
	    }else
	    	loadImage(url, curPhoto);

	    // Click handlers are wired to the info bar's buttons in pager mode, and to the activity
	    // layout otherwise.
	    if(showInlineComments && findViewById(R.id.photo_bottom_panel)!=null){
            if(infobar!=null){
                infobar.findViewById(R.id.photo_tags).setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v) {
                        showTags();
                    }
                });
                findViewById(R.id.photo_comments).setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Fragment _f=getFragmentManager().findFragmentByTag("page"+curPhoto);
                        if(_f!=null && _f instanceof PhotoViewerFragment){
                            ((PhotoViewerFragment)_f).showComments();
                        }
                    }
                });
                findViewById(R.id.photo_likes).setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v) {
                        like(curPhoto);
                    }
                });
            }
	    }else{
            // Tags open a chooser of tagged names; comments go to the current fragment in pager
            // mode or to showComments otherwise; likes toggle the current photo.
            findViewById(R.id.photo_tags).setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    showTags();            
                }
            });
            findViewById(R.id.photo_comments).setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    if(showInlineComments){
                        Fragment _f=getFragmentManager().findFragmentByTag("page"+curPhoto);
                        if(_f!=null && _f instanceof PhotoViewerFragment){
                            ((PhotoViewerFragment)_f).showComments();
                        }
                    }else
                        showComments();
                }
            });
            findViewById(R.id.photo_likes).setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    like(curPhoto);
                }
            });
            if(!showInlineComments){
                // In the single-view layout the controls and tag overlay are shown only for lists.
                // With hide_bottombar set, either the bottom panel or the right-hand column is
                // hidden, depending on which one the layout has.
                findViewById(R.id.photo_controls).setVisibility(isList ? View.VISIBLE : View.GONE);
                ((ZoomableImageView)findViewById(R.id.photo_imgview)).setTagsVisible(isList);
                if(isList)
                    updateInfoPanel();
                if(getIntent().hasExtra("hide_bottombar")){
                    if(findViewById(R.id.photo_bottom_panel)!=null)
                        findViewById(R.id.photo_bottom_panel).setVisibility(View.GONE);
                    else
                        findViewById(R.id.photo_viewer_right).setVisibility(View.GONE);
                }
            }
	    }
	    // A tap on the title bar closes the viewer.
	    findViewById(R.id.photo_title).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });
	    if(Integer.parseInt(Build.VERSION.SDK)>=11){
	        // Posted so that it runs after the layout is attached. When the system bars become
	        // visible again (flags 0), the controls come back unless the next change is flagged to
	        // be ignored.
	        getWindow().getDecorView().post(new Runnable(){
                @Override
                public void run() {
                    (viewPager!=null ? viewPager : findViewById(R.id.photoviewer)).setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                       @Override
                       public void onSystemUiVisibilityChange(int visibility) {
                           if(ignoreNextVisibilityChange)
                               ignoreNextVisibilityChange=false;
                           else if(visibility==0)
                               showControls();
                       }
                    });
                }
	        });
	    }
        if(Integer.parseInt(Build.VERSION.SDK)>=11){
            // On API 11+ an overflow button opens a PopupMenu filled by the same options-menu
            // callbacks, so it has the same items, the same enabled state, and the same item
            // handling.
            ImageView btnMenu=new ImageView(this);
            btnMenu.setPadding(Global.scale(5), 0, Global.scale(5)+1, 1);
            btnMenu.setImageResource(R.drawable.ic_btn_menu);
            LinearLayout.LayoutParams bparams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            bparams.gravity=Gravity.CENTER_VERTICAL;
            bparams.leftMargin=Global.scale(3);
            btnMenu.setLayoutParams(bparams);
            btnMenu.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    PopupMenu pm=new PopupMenu(PhotoViewerActivity.this, v);
                    onCreateOptionsMenu(pm.getMenu());
                    onPrepareOptionsMenu(pm.getMenu());
                    pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            return onOptionsItemSelected(item);
                        }
                    });
                    pm.show();
                }
            });
            ((ViewGroup)findViewById(R.id.photo_viewer_right)).addView(btnMenu);
        }
        // The thumbnail is either the Parcelable bitmap in the extra or, when that is null, the
        // static preview. In the single-view layout it replaces the progress indicator until the
        // full image arrives.
        if(getIntent().hasExtra("thumb")){
            Parcelable pb=getIntent().getParcelableExtra("thumb");
            if(!showInlineComments){
                findViewById(R.id.photo_progress).setVisibility(View.GONE);
                if(pb!=null)
                    ((ImageView) findViewById(R.id.photo_preview_imgview)).setImageBitmap((Bitmap)pb);
                else{
                    ((ImageView) findViewById(R.id.photo_preview_imgview)).setImageBitmap(preview);
                    preview=null;
                }
            }else{
                Fragment _f=getFragmentManager().findFragmentByTag("page"+curPhoto);
                if(_f!=null && _f instanceof PhotoViewerFragment)
                    ((PhotoViewerFragment)_f).setThumb(pb!=null ? (Bitmap)pb : preview);
            }
        }
        if(!showInlineComments)
            Global.setFontOnAll(findViewById(R.id.photoviewer));
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
	public void onDestroy(){
		super.onDestroy();
		// Stops pending load threads from posting results to a destroyed activity.
		cancel=true;
		if(!showInlineComments)
		    ((ImageView)findViewById(R.id.photo_imgview)).setImageBitmap(null);
	}
	
	public void onPause(){
		super.onPause();
		wasPaused=true;
		// Bitmaps are dropped 300 ms after pausing; because wasPaused is set, onResume loads the
		// current photo and its neighbour again.
		if(!showInlineComments)
		    findViewById(R.id.photo_imgview).postDelayed(new Runnable(){public void run(){
		        ((ImageView)findViewById(R.id.photo_imgview)).setImageBitmap(null);
		        ((ZoomableImageView)findViewById(R.id.photo_imgview)).setNextImage(null);
		    }}, 300);
	}
	
	public void onResume(){
		super.onResume();
		if(wasPaused){
			wasPaused=false;
			if(list!=null){
				// After a pause the list photo is reloaded, or the single "photo" URL with index 0
				// when there is no list.
				loadImage(list[curPhoto].fullURL, curPhoto);
				if(list.length>1)
					preloadNextImage();
			}else
				loadImage(getIntent().getStringExtra("photo"), 0);
		}
	}
	
	public boolean onKeyDown(int code, KeyEvent ev){
		// D-pad left and right are consumed in both layouts but only navigate in the single-view
		// layout.
		if(code==KeyEvent.KEYCODE_DPAD_RIGHT){
		    if(!showInlineComments)
		        ((ZoomableImageView)findViewById(R.id.photo_imgview)).navigateNext();
			return true;
		}
		if(code==KeyEvent.KEYCODE_DPAD_LEFT){
		    if(!showInlineComments)
		        ((ZoomableImageView)findViewById(R.id.photo_imgview)).navigatePrev();
			return true;
		}
		return super.onKeyDown(code, ev);
	}
	
	public boolean onCreateOptionsMenu(Menu menu){
		if(!loaded)
			return false;
		getMenuInflater().inflate(R.menu.photo, menu);
		return true;
	}
	
	public boolean onPrepareOptionsMenu(Menu menu){
	    try{
	        // Delete is enabled only when curPhoto is a valid index and the photo belongs to the
	        // current user; any exception here makes the method return false.
	        menu.findItem(R.id.photo_delete).setEnabled(list!=null && list.length>curPhoto && curPhoto>=0 && list[curPhoto].ownerID==Global.uid);
	    }catch(Exception x){
	        return false;
	    }
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		case R.id.photo_send:
			sendPhoto();
			break;
		case R.id.photo_save:
			savePhoto();
			break;
        case R.id.photo_delete:
            deletePhoto();
            break;
		}
		return true;
	}
	
	private void sendPhoto(){
		Intent intent=new Intent(this, FriendsActivity.class);
		intent.putExtra("select", true);
		startActivityForResult(intent, REQ_SEND_FRIEND);
	}
	
	private void deletePhoto(){
        new AlertDialog.Builder(this).setTitle(R.string.delete_photo)
        .setMessage(R.string.delete_photo_confirm).setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dlg, int w){
               doDeletePhoto();             
            }
        }).setNegativeButton(R.string.no, null).show();
    }
	
    private void doDeletePhoto(){
        final ProgressDialog pdlg=new ProgressDialog(this);
        pdlg.setCancelable(false);
        pdlg.setMessage(getResources().getString(R.string.loading));
        pdlg.show();
        // On success, one intent is both set as the result and broadcast, so the caller and any
        // registered list screen both learn which index to remove.
        new APIRequest("photos.delete").param("oid", list[curPhoto].ownerID).param("pid", list[curPhoto].id).handler(new APIRequest.APIHandler(){
            @Override
            public void success(JSONObject resp) {
                pdlg.dismiss();
                Intent intent=new Intent("com.syvitix.android.PHOTO_DELETED");
                intent.putExtra("index", curPhoto);
                intent.putExtra("aid", getIntent().getIntExtra("aid", -1));
                setResult(RESULT_PHOTO_DELETED, intent);
                sendBroadcast(intent);
                finish();
            }
            @Override
            public void fail(int ecode, String emsg) {
                pdlg.dismiss();
                Toast.makeText(PhotoViewerActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
            }
        }).exec(this);
    }
	
	private void savePhoto(){
		// Runs on a worker thread because it downloads or copies the image and then waits for the
		// media scanner.
		new Thread(new Runnable(){ public void run(){
			String url;
			if(list!=null)
				url=list[curPhoto].fullURL;
			else
				url=getIntent().getStringExtra("photo");
			String path=Environment.getExternalStorageDirectory().getAbsolutePath();
			if(!path.endsWith("/"))
				path+="/";
			path+="VK/";
			File dirFile=new File(path);
			if(!dirFile.exists())
				dirFile.mkdirs();
			// The file name is the last URL path segment; for example, ".../a/b/x123.jpg" gives
			// "x123.jpg" inside the storage folder.
			path+=url.substring(url.lastIndexOf('/')+1);
			final boolean ok=ImageCache.save(url, path);
			if(ok){
				MediaScannerConnection con=new MediaScannerConnection(PhotoViewerActivity.this, null);
				con.connect();
				// connect() is asynchronous, so the thread polls every 10 ms until the scanner is
				// connected before asking it to index the saved file.
				while(!con.isConnected()){
				    try{Thread.sleep(10);}catch(Exception x){}
				}
				con.scanFile(path, "image/jpeg");
				con.disconnect();
			}
            runOnUiThread(new Runnable(){
                public void run(){
                    Toast.makeText(getApplicationContext(), ok ? R.string.photo_save_ok : R.string.error, Toast.LENGTH_SHORT).show();
                }
            });
		}}).start();
	}
	
	void toggleControls(){
	    if(controlsVisible){
	        hideControls();
	    }else{
	    	showControls();
	    }
	    // The flag flips after acting, so it records the state the controls are now moving to.
	    controlsVisible=!controlsVisible;
	}
	
	private void showControls(){
	    // Acts only if the controls are hidden: a 100 ms fade-in for the controls and, in pager
	    // mode, the title and info bar as well.
	    if(findViewById(R.id.photo_controls).getVisibility()!=View.VISIBLE){
            AlphaAnimation aa=new AlphaAnimation(0, 1);
            aa.setDuration(100);
            findViewById(R.id.photo_controls).startAnimation(aa);
            findViewById(R.id.photo_controls).setVisibility(View.VISIBLE);
            if(showInlineComments){
                View v=findViewById(R.id.photo_title);
                if(v.getVisibility()==View.GONE){
                    v.setVisibility(View.VISIBLE);
                    v.startAnimation(aa);
                }
                Fragment _f=getFragmentManager().findFragmentByTag("page"+curPhoto);
                if(_f!=null && _f instanceof PhotoViewerFragment){
                    ((PhotoViewerFragment)_f).updateInfoPanelVisibility(true);
                }
                if(infobar!=null)
                    infobar.startAnimation(aa);
            }
            ((ZoomableImageView)findViewById(R.id.photo_imgview)).setTagsVisible(true);
            if(Integer.parseInt(Build.VERSION.SDK)>=11){
                ignoreNextVisibilityChange=false;
                try{
                    // setSystemUiVisibility is called through reflection, and any exception is
                    // swallowed.
                    View.class.getMethod("setSystemUiVisibility", int.class).invoke(findViewById(R.id.photoviewer), View.SYSTEM_UI_FLAG_VISIBLE);
                }catch(Exception e){}
            }
        }
	}
	
	private void hideControls(){
	    // Fades out over 350 ms; the views are set to GONE by a runnable posted with the same 350
	    // ms delay, so they disappear after the fade ends.
	    if(findViewById(R.id.photo_controls).getVisibility()!=View.GONE){
            AlphaAnimation aa=new AlphaAnimation(1, 0);
            aa.setDuration(350);
            findViewById(R.id.photo_controls).startAnimation(aa);
            if(showInlineComments){
                View v=findViewById(R.id.photo_title);
                if(v.getVisibility()==View.VISIBLE){
                    v.startAnimation(aa);
                }
                if(infobar!=null)
                    infobar.startAnimation(aa);
            }
            findViewById(R.id.photo_controls).postDelayed(new Runnable(){public void run(){
                findViewById(R.id.photo_controls).setVisibility(View.GONE);
                if(showInlineComments){
                    View v=findViewById(R.id.photo_title);
                    if(v.getVisibility()==View.VISIBLE){
                        v.setVisibility(View.GONE);
                    }
                    if(infobar!=null)
                        infobar.setVisibility(View.GONE);
                }
            }}, 350);
            ((ZoomableImageView)findViewById(R.id.photo_imgview)).setTagsVisible(false);
            if(Integer.parseInt(Build.VERSION.SDK)>=11){
                ignoreNextVisibilityChange=false;
                try{
                    // Dims the system bars while the controls are hidden.
                    View.class.getMethod("setSystemUiVisibility", int.class).invoke(findViewById(R.id.photoviewer), View.SYSTEM_UI_FLAG_LOW_PROFILE);
                }catch(Exception e){}
            }
        }
	}
	
	/**
	 * Loads url on a worker thread and shows it through displayImage; num is the list index the
	 * load was started for.
	 */
	private void loadImage(final String url, final int num){
	    if(!showInlineComments){
            findViewById(R.id.photo_imgview).setVisibility(View.INVISIBLE);
            findViewById(R.id.photo_progress).setVisibility(View.VISIBLE);
	    }
        boolean needLoad=true;
	    // In pager mode no load starts when the current page's fragment already holds its image.
	    if(showInlineComments){
	        Fragment _f=getFragmentManager().findFragmentByTag("page"+curPhoto);
	        if(_f!=null && _f instanceof PhotoViewerFragment){
	            if(((PhotoViewerFragment)_f).isImageLoaded())
	                needLoad=false;
	            else
	                needLoad=true;
	        }
	    }
        if(needLoad)
            new Thread(new Runnable(){
                public void run(){
                    Log.d("vk", "Load start "+url);
                    if(!showInlineComments)
                        ((CircularProgressBar)findViewById(R.id.photo_progress)).setProgress(0.0);
                    final Bitmap bmp=ImageCache.get(url, null, new ImageCache.ProgressCallback(){
                        @Override
                        public void onProgressChanged(int progress, int total) {
                            // Progress is shown as a fraction; for example, 30000 of 120000 bytes
                            // gives 0.25.
                            final double progr=(double)progress/total;
                            if(showInlineComments){
                                Fragment _f=getFragmentManager().findFragmentByTag("page"+curPhoto);
                                if(_f!=null && _f instanceof PhotoViewerFragment){
                                    ((PhotoViewerFragment)_f).setProgress(progr);
                                }
                            }else{
                                ((CircularProgressBar)findViewById(R.id.photo_progress)).setProgress(progr);
                            }
                        }
                    });
                    Log.d("vk", "Load ok "+bmp);
                    if(!cancel)
                        runOnUiThread(new Runnable(){public void run(){
                            // the user may have moved on to another photo meanwhile
                            if(num!=curPhoto){
                                return;
                            }
                            Log.i("vk", "img loaded "+bmp);
                            displayImage(bmp, true, num);
                        }});
                }
            }).start();
	}
	
	private void displayImage(Bitmap bmp, boolean animate, int idx){
		currentPhotoTags=null;
		// A null bitmap is replaced by the system alert icon drawn into a new bitmap, and a toast
		// reports the error; the throw and catch only produce a logged stack trace.
		if(bmp==null){
			try{
				throw new Exception("bmp==null");
			}catch(Exception x){
				Log.w("vk", x);
				Drawable d=getResources().getDrawable(android.R.drawable.ic_dialog_alert);
				bmp=Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
				Canvas c=new Canvas(bmp);
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				d.draw(c);
				Toast.makeText(this, R.string.photo_error, Toast.LENGTH_SHORT).show();
			}
		}
        if(showInlineComments){
            Fragment _f=getFragmentManager().findFragmentByTag("page"+curPhoto);
            if(_f!=null && _f instanceof PhotoViewerFragment && !((PhotoViewerFragment)_f).isImageLoaded())
                ((PhotoViewerFragment)_f).displayImage(bmp, animate, idx);
            // In pager mode the fragment shows the bitmap only if it has none yet, and loaded is
            // set either way.
            loaded=true;
        }else{
			((ImageView)findViewById(R.id.photo_imgview)).setImageBitmap(bmp);
			findViewById(R.id.photo_progress).setVisibility(View.GONE);
			loaded=true;
			if(animate){
				AlphaAnimation aa=new AlphaAnimation(0, 1);
				aa.setDuration(200);
				findViewById(R.id.photo_imgview).startAnimation(aa);
			}
			// In list mode the index is clamped and the viewer closes on an empty list. Info is
			// requested if it is missing; otherwise the cached tags are applied to the view.
			if(isList){
				if(curPhoto>=list.length)
					curPhoto=list.length-1;
				if(list.length==0){
					finish();
					return;
				}
				if(!list[curPhoto].infoLoaded)
					loadPhotoInfo();
				else
					((ZoomableImageView)findViewById(R.id.photo_imgview)).setTags(currentPhotoTags=list[curPhoto].tags);
	            updateInfoPanel();
			}
			findViewById(R.id.photo_imgview).setVisibility(View.VISIBLE);
			// The low-resolution preview stays for 500 ms after the full image appears, then it is
			// cleared and hidden.
			if(findViewById(R.id.photo_preview_imgview).getVisibility()==View.VISIBLE){
				findViewById(R.id.photo_preview_imgview).postDelayed(new Runnable(){
				public void run(){
					((ImageView)findViewById(R.id.photo_preview_imgview)).setImageBitmap(null);
					findViewById(R.id.photo_preview_imgview).setVisibility(View.GONE);
				}}, 500);
			}
		}
	}
	
	public void onNavNext(){
		// wait until the next page of the list has been loaded
		if(curPhoto==numLoaded-1 && numLoaded<list.length){
			// Retries every 100 ms while the slot after the last loaded one is still empty.
			findViewById(R.id.photo_imgview).postDelayed(new Runnable(){public void run(){
				onNavNext();
			}}, 100);
			return;
		}
		// Keeps the view's previous-image bitmap so that stepping back again needs no load.
		prevImage=((ZoomableImageView)findViewById(R.id.photo_imgview)).getPrevImage();
		curPhoto++;
		if(curPhoto>=list.length)
			curPhoto=0;
		// A preloaded bitmap is used once and then cleared; without one, the photo is loaded over
		// the network.
		if(preloadedNextImage==null)
			loadImage(list[curPhoto].fullURL, curPhoto);
		else{
			displayImage(preloadedNextImage, false, curPhoto);
			preloadedNextImage=null;
		}
		((TextView)findViewById(R.id.photo_descr_text)).setText(list[curPhoto].descr);
		((TextView)findViewById(R.id.photo_number)).setText(getResources().getString(R.string.player_num, (curPhoto+1), list.length));
		// Landing on the last loaded slot of an incomplete list fetches the next page.
		if(curPhoto==numLoaded-1 && numLoaded<list.length)
			loadNextPage();
		if(!showInlineComments)
			((ZoomableImageView)findViewById(R.id.photo_imgview)).setCanGoBack((getIntent().hasExtra("incomplete") && curPhoto!=0) || !getIntent().hasExtra("incomplete"));
		preloadNextImage();
	}
	public void onNavPrev(){
		// Mirrors onNavNext: the view's next image becomes the preloaded next bitmap, so going
		// forward again shows it at once.
		preloadedNextImage=((ZoomableImageView)findViewById(R.id.photo_imgview)).getNextImage();
		curPhoto--;
		if(curPhoto<0)
			curPhoto=list.length-1;
		// Wrapping back into an unfilled slot jumps to index 0. For example, with 150 slots and 20
		// loaded, going back from 0 lands on 149, which is null, so curPhoto becomes 0.
		if(list[curPhoto]==null)
		    curPhoto=0;
		if(prevImage==null)
			loadImage(list[curPhoto].fullURL, curPhoto);
		else{
			displayImage(prevImage, false, curPhoto);
			prevImage=null;
		}
		((TextView)findViewById(R.id.photo_descr_text)).setText(list[curPhoto].descr);
		((TextView)findViewById(R.id.photo_number)).setText(getResources().getString(R.string.player_num, (curPhoto+1), list.length));
		// Index before the new current photo, wrapping at 0; for example, curPhoto 0 in a list of
		// 5 gives 4. That neighbour is prepared only if its image is already cached.
		final int prevIndexRaw=(curPhoto-1==-1) ? list.length-1 : curPhoto-1;
		final int prevIndex=prevIndexRaw;
		if(list[prevIndex]!=null && ImageCache.isInCache(list[prevIndex].fullURL)){
			new Thread(new Runnable(){public void run(){
				prevImage=ImageCache.get(list[prevIndex].fullURL);
				if(!showInlineComments)
				    ((ZoomableImageView)findViewById(R.id.photo_imgview)).setPrevImage(prevImage);
				else{
				    Fragment _f=getFragmentManager().findFragmentByTag("page"+prevIndex);
				    if(_f!=null && _f instanceof PhotoViewerFragment){
				        ((PhotoViewerFragment)_f).displayImage(prevImage, false, prevIndex);
				        updateInfoPanel();
				    }
				}
			}}).start();
		}
		((ZoomableImageView)findViewById(R.id.photo_imgview)).setCanGoBack((getIntent().hasExtra("incomplete") && curPhoto!=0) || !getIntent().hasExtra("incomplete"));
	}
	
	private void loadNextPage(){
		// list_type picks the request (2, 1 or 4). Each request asks for 100 photos starting at
		// numLoaded, and any other type fetches nothing.
		int type=getIntent().getIntExtra("list_type", 0);
		final int uid=getIntent().getIntExtra("list_uid", 0);
		if(type==2){
			dataLoading=true;
			new PhotosGetAll(uid, numLoaded, 100).setCallback(new PhotosGetAll.Callback(){
				public void success(int total, Vector<Photo> photos){
					// Results go into the slots that follow the loaded ones. For example,
					// numLoaded 20 with 100 results fills slots 20 to 119, and numLoaded becomes
					// 120. The same photos are broadcast so the list screen can append them.
					for(int i=numLoaded;i<numLoaded+photos.size();i++){
						list[i]=photos.elementAt(i-numLoaded);
					}
					dataLoading=false;
					Intent intent=new Intent(ProfilePhotosView.ACTION_ADD_PHOTOS);
					intent.putExtra("list_type", 2);
					Photo[] pa=new Photo[photos.size()];
					photos.toArray(pa);
					intent.putExtra("photos", pa);
					intent.putExtra("uid", uid);
					sendBroadcast(intent);
					numLoaded+=photos.size();
					if(showInlineComments)
					    updateInlineCommentsPhoto();
				}
				public void fail(int ecode, String emsg){
					dataLoading=false;
				}
			}).exec(this);
		}
		if(type==1){
			new PhotosGetUserPhotos(uid, numLoaded, 100).setCallback(new PhotosGetUserPhotos.Callback(){
				@Override
				public void success(int total, Vector<Photo> photos) {
					for(int i=numLoaded;i<numLoaded+photos.size();i++){
						list[i]=photos.elementAt(i-numLoaded);
					}
					dataLoading=false;
					Intent intent=new Intent(ProfilePhotosView.ACTION_ADD_PHOTOS);
					intent.putExtra("list_type", 1);
					Photo[] pa=new Photo[photos.size()];
					photos.toArray(pa);
					intent.putExtra("photos", pa);
					intent.putExtra("uid", uid);
					sendBroadcast(intent);
					numLoaded+=photos.size();
                    if(showInlineComments)
                        updateInlineCommentsPhoto();
				}
				@Override
				public void fail(int ecode, String emsg) {
					dataLoading=false;
				}
			}).exec(this);
		}
		if(type==4){
			new FaveGetPhotos(numLoaded, 100).setCallback(new FaveGetPhotos.Callback(){
				@Override
				public void success(int total, Vector<Photo> photos) {
					for(int i=numLoaded;i<numLoaded+photos.size();i++){
						list[i]=photos.elementAt(i-numLoaded);
					}
					dataLoading=false;
					Intent intent=new Intent(ProfilePhotosView.ACTION_ADD_PHOTOS);
					intent.putExtra("list_type", 4);
					Photo[] pa=new Photo[photos.size()];
					photos.toArray(pa);
					intent.putExtra("photos", pa);
					intent.putExtra("uid", uid);
					sendBroadcast(intent);
					numLoaded+=photos.size();
					if(showInlineComments)
					    updateInlineCommentsPhoto();
				}
				@Override
				public void fail(int ecode, String emsg) {
					dataLoading=false;
				}
			}).exec(this);
		}
	}
	
	/**
	 * Hands the newly loaded photo to the current page if it still has no image. Looping back is
	 * enabled once the last slot is filled.
	 */
	private void updateInlineCommentsPhoto(){
	    Fragment _f=getFragmentManager().findFragmentByTag("page"+curPhoto);
        if(_f!=null && _f instanceof PhotoViewerFragment && !((PhotoViewerFragment)_f).isImageLoaded())
            ((PhotoViewerFragment)_f).setPhoto(list[curPhoto]);
        viewPager.setLoopBack(list[list.length-1]!=null);
	}
	
	private void preloadNextImage(){
		int pl=curPhoto+1;
		if(pl>=list.length)
			pl=0;
		// The next image is preloaded only on Wi-Fi or when it is already cached.
		if(list[pl]!=null && (isWifi() || ImageCache.isInCache(list[pl].fullURL)))
			new Thread(new Runnable(){public void run(){
				// Waits for a page request in flight, then aborts any older preload before
				// fetching.
				while(dataLoading)
					try{Thread.sleep(50);}catch(Exception x){}
				if(nextImgWrapper.request!=null){
					nextImgWrapper.request.abort();
					nextImgWrapper.request=null;
				}
                // Recomputes the next index because curPhoto may have changed while the thread
                // waited.
                int pl=curPhoto+1;
                if(pl>=list.length)
                    pl=0;
                if(list[pl]==null)
                    return;
				preloadedNextImage=ImageCache.get(list[pl].fullURL, nextImgWrapper, null);
		        if(preloadedNextImage==null) return;
		        // The bitmap is removed from ImageCache once fetched; from here on this activity
		        // holds it.
		        ImageCache.remove(list[pl].fullURL);
				if(!showInlineComments){
					((ZoomableImageView)findViewById(R.id.photo_imgview)).setNextImage(preloadedNextImage);
				}else{
					Fragment _f=getFragmentManager().findFragmentByTag("page"+(curPhoto+1));
					if(_f!=null && _f instanceof PhotoViewerFragment){
					    ((PhotoViewerFragment)_f).displayImage(preloadedNextImage, false, curPhoto+1);
					    Log.d("vk", "Setting next photo "+(curPhoto+1));
					}
				}
			}}).start();
	}
	
	private boolean isWifi(){
	    ConnectivityManager cm=(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo info=cm.getActiveNetworkInfo();
	    // Reports false when there is no active network.
	    return info!=null ? info.getType()==ConnectivityManager.TYPE_WIFI : false;
	}
	
	void updateInfoPanel(){
	    // In pager mode the current fragment refreshes its own panel first; the shared info bar
	    // (or the title bar when there is none) is updated below.
	    if(showInlineComments && infobar!=null){
	        Fragment _f=getFragmentManager().findFragmentByTag("page"+curPhoto);
	        if(_f!=null && _f instanceof PhotoViewerFragment){
	            ((PhotoViewerFragment)_f).updateInfoPanel();
	        }
	    }
	    try{
	        View f=showInlineComments ? infobar : findViewById(R.id.photoviewer);
	        if(showInlineComments && infobar==null)
	            f=findViewById(R.id.photo_title);
	        if(f!=null){
	    		((TextView)f.findViewById(R.id.photo_comments_n)).setText(list[curPhoto].nComments+"");
	    		((TextView)f.findViewById(R.id.photo_likes_n)).setText(list[curPhoto].nLikes+"");
	    		((TextView)f.findViewById(R.id.photo_tags_n)).setText(list[curPhoto].nTags+"");
	    		((ImageView)f.findViewById(R.id.photo_like_icon)).setImageResource(list[curPhoto].isLiked ? R.drawable.ic_photo_liked : R.drawable.ic_photo_like);
	    		((TextView)f.findViewById(R.id.photo_likes_n)).setTextColor(list[curPhoto].isLiked ? 0xff8ed1fc : 0xffffffff);
	    		// Counts are hidden when they are zero.
	    		f.findViewById(R.id.photo_comments_n).setVisibility(list[curPhoto].nComments>0 ? View.VISIBLE : View.GONE);
	    		f.findViewById(R.id.photo_likes_n).setVisibility(list[curPhoto].nLikes>0 ? View.VISIBLE : View.GONE);
	    		f.findViewById(R.id.photo_tags_n).setVisibility(list[curPhoto].nTags>0 ? View.VISIBLE : View.GONE);
	    		// With no tags the tags button is disabled and drawn at half opacity. Before API
	    		// 11 this is done with a zero-length alpha animation that keeps its end state, and
	    		// clearing that animation restores the button.
	    		if(list[curPhoto].nTags==0){
	    		    f.findViewById(R.id.photo_tags).setEnabled(false);
	    		    if(Build.VERSION.SDK_INT>=11)
	    		        f.findViewById(R.id.photo_tags).setAlpha(.5f);
	    		    else{
	                    AlphaAnimation aa=new AlphaAnimation(.5f, .5f);
	                    aa.setFillAfter(true);
	                    aa.setDuration(0);
	                    f.findViewById(R.id.photo_tags).startAnimation(aa);
	    		    }
	    		}else{
	                f.findViewById(R.id.photo_tags).setEnabled(true);
	                if(Build.VERSION.SDK_INT>=11)
	                    f.findViewById(R.id.photo_tags).setAlpha(1f);
	                else{
	                    f.findViewById(R.id.photo_tags).clearAnimation();
	                }
	            }
	            if(!showInlineComments){
                    ((TextView)f.findViewById(R.id.photo_descr_text)).setText((list[curPhoto].descr==null ? "" : list[curPhoto].descr));
                    // The user's own like is left out of the count shown in the sentence. For
                    // example, 3 likes including the user's gives 2 with the "likes me" plurals,
                    // while 1 like that is the user's gives 0, which shows the "only me" text.
                    int nl=list[curPhoto].nLikes;
                    if(list[curPhoto].isLiked)
                        nl--;
                    if(nl>0)
                        ((TextView)findViewById(R.id.photo_info_likes)).setText(Global.langPlural(list[curPhoto].isLiked ? R.array.wallview_likes_me : R.array.wallview_likes, nl, getResources()));
                    else
                        ((TextView)findViewById(R.id.photo_info_likes)).setText(R.string.wallview_likes_me_only);
                    // The whole likes row is hidden when there are no likes.
                    if(list[curPhoto].nLikes==0)
                        findViewById(R.id.photo_info_likes_wrap).setVisibility(View.GONE);
                    else
                        findViewById(R.id.photo_info_likes_wrap).setVisibility(View.VISIBLE);
	            }
	        }
        }catch(Exception x){Log.w("vk", x);}
	}
	
	private void loadPhotoInfo(){
	    // In pager mode the fragment fetches its own info.
	    if(showInlineComments){
            Fragment _f=getFragmentManager().findFragmentByTag("page"+curPhoto);
            if(_f!=null && _f instanceof PhotoViewerFragment){
                ((PhotoViewerFragment)_f).loadPhotoInfo();
            }
	    }else{
    		if(infoRequest!=null)
    			infoRequest.cancel();
    		// An owner id of 0 is taken to mean the current user.
    		if(list[curPhoto].ownerID==0)
    			list[curPhoto].ownerID=Global.uid;
    		// script fetching tags, comments, likes and owner info in a single "execute" call
    		String execCode;
    		// Both scripts fetch the tags, the comments and the extended photo record. They then
    		// take the owner's name and picture from a user or a group, depending on the sign of
    		// owner_id. A display density above 1 picks the larger picture field. The first
    		// variant also limits comments to the 5 newest and returns commenter profiles.
    		if(Build.VERSION.SDK_INT>=11 && showInlineComments)
    	        execCode="var t=API.photos.getTags({owner_id: "+list[curPhoto].ownerID+", pid: "+list[curPhoto].id+"});"
    	                +"var c=API.photos.getComments({owner_id: "+list[curPhoto].ownerID+", pid: "+list[curPhoto].id+", count: 5, sort: \"desc\"});"
    	                +"var l=API.photos.getById({photos: \""+list[curPhoto].ownerID+"_"+list[curPhoto].id+"\", extended: 1});"
    	                +"var oi; var on; var op; if(l[0].owner_id>0){ oi=API.users.get({uids:l[0].owner_id,fields:\"photo_rec,photo_medium_rec\"});"
    	                +"on=oi[0].first_name+\" \"+oi[0].last_name; op=oi[0]."+(Global.displayDensity>1.0f ? "photo_medium_rec" : "photo_rec")+";}"
    	                +"else{ oi=API.groups.getById({gid:-l[0].owner_id,extended:1}); on=oi[0].name; op=oi[0]."+(Global.displayDensity>1.0f ? "photo_medium" : "photo")+";}"
    	                +"return {t: t, c: c, l:l[0].likes, d:l[0].text, date: l[0].created, on: on, op: op, cu: API.getProfiles({uids:c@.from_id,fields:\""+(Global.displayDensity>1.0f ? "photo_medium_rec" : "photo_rec")+"\"})};";
    	        else
    	            execCode="var t=API.photos.getTags({owner_id: "+list[curPhoto].ownerID+", pid: "+list[curPhoto].id+"});"
    	                +"var c=API.photos.getComments({owner_id: "+list[curPhoto].ownerID+", pid: "+list[curPhoto].id+"});"
                        +"var l=API.photos.getById({photos: \""+list[curPhoto].ownerID+"_"+list[curPhoto].id+"\", extended: 1});"
                        +"var oi; var on; var op; if(l[0].owner_id>0){ oi=API.users.get({uids:l[0].owner_id,fields:\"photo_rec,photo_medium_rec\"});"
                        +"on=oi[0].first_name+\" \"+oi[0].last_name; op=oi[0]."+(Global.displayDensity>1.0f ? "photo_medium_rec" : "photo_rec")+";}"
                        +"else{ oi=API.groups.getById({gid:-l[0].owner_id,extended:1}); on=oi[0].name; op=oi[0]."+(Global.displayDensity>1.0f ? "photo_medium" : "photo")+";}"
                        +"return {t: t, c: c[0], l:l[0].likes, d:l[0].text, date: l[0].created, on: on, op: op};";
            // One "execute" request runs the whole script, so all details arrive in one response.
            infoRequest=new APIRequest("execute").param("code", execCode).handler(new APIRequest.APIHandler(){
                @Override
                public void success(JSONObject r) {
                    infoRequest=null;
                    try{
                        JSONObject resp=r.getJSONObject("response");
                        // nTags is reset first so that a missing tag array leaves it at 0. Each
                        // tag's x, y, x2, y2 box is copied into a PhotoTag, and the array is
                        // shared by the photo, the field and the view.
                        list[curPhoto].nTags=0;
                        JSONArray a=resp.optJSONArray("t");
                        if(a!=null){
                            list[curPhoto].nTags=a.length();
                            PhotoTag[] tags=new PhotoTag[a.length()];
                            for(int i=0;i<a.length();i++){
                                JSONObject tag=a.getJSONObject(i);
                                PhotoTag t=new PhotoTag();
                                t.id=tag.getInt("tag_id");
                                t.userID=tag.getInt("uid");
                                t.userName=tag.getString("tagged_name");
                                t.x1=(float)tag.getDouble("x");
                                t.y1=(float)tag.getDouble("y");
                                t.x2=(float)tag.getDouble("x2");
                                t.y2=(float)tag.getDouble("y2");
                                tags[i]=t;
                            }
                            ZoomableImageView view=((ZoomableImageView)findViewById(R.id.photo_imgview));
                            Photo photo=list[curPhoto];
                            currentPhotoTags=tags;
                            photo.tags=tags;
                            view.setTags(tags);
                        }
                        list[curPhoto].ownerName=resp.getString("on");
                        list[curPhoto].ownerPhoto=resp.getString("op");
                        // A null description is left untouched; any description still null
                        // afterwards becomes an empty string.
                        if(!resp.isNull("d"))
                            list[curPhoto].descr=resp.optString("d", "");
                        if(list[curPhoto].descr==null)
                            list[curPhoto].descr="";
                        list[curPhoto].date=resp.optInt("date");
                        // The comment count comes from "c", which this script returns as the first
                        // element of the comments result.
                        list[curPhoto].nComments=resp.optInt("c", 0);
                        JSONObject lk=resp.optJSONObject("l");
                        if(lk!=null){
                            list[curPhoto].nLikes=lk.optInt("count");
                            // user_likes equal to 1 means the current user has liked the photo.
                            list[curPhoto].isLiked=lk.optInt("user_likes")==1;
                        }
                        list[curPhoto].infoLoaded=true;
                        updateInfoPanel();
                    }catch(Exception x){
                        Log.w("vk", x);
                    }
                }
                @Override
                public void fail(int ecode, String emsg) {
                    infoRequest=null;
                }
            }).exec(this);
	    }
	}
	
    void likeCurrent(){
        like(curPhoto);
    }
	void showTags(){
		// Reads the tags stored on the photo; this local copy hides the field of the same name.
		final PhotoTag[] currentPhotoTags=list[curPhoto].tags;
	    if(currentPhotoTags!=null && currentPhotoTags.length>0){
	        String[] usernames=new String[currentPhotoTags.length];
	        for(int i=0;i<currentPhotoTags.length;i++)
	            usernames[i]=currentPhotoTags[i].userName;
	        new AlertDialog.Builder(this).setItems(usernames, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int uid=currentPhotoTags[which].userID;
                    // Only tags with a positive user id open that user's wall.
                    if(uid>0){
                        Intent intent=new Intent(PhotoViewerActivity.this, WallActivity.class);
                        intent.putExtra("wall_id", uid);
                        startActivity(intent);
                    }
                }
	        }).setTitle(R.string.tags).show();
	    }else{
	        Toast.makeText(this, R.string.photo_no_tags, Toast.LENGTH_SHORT).show();
	    }
	}
	
	void showComments(){
		// When list_type is not 1 and a username extra is present, the owner details come from the
		// loaded photo info. Otherwise they are fetched with a separate request behind a progress
		// wrapper.
		if(getIntent().getIntExtra("list_type", 0)!=1 && getIntent().hasExtra("username")){
			if(list[curPhoto].infoLoaded)
				openComments(list[curPhoto].ownerName, list[curPhoto].ownerPhoto);
			else{
				final ProgressDialog dlg=new ProgressDialog(this);
				dlg.show();
				dlg.setMessage(getResources().getString(R.string.loading));
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface arg0) {
					}
				});
				// poll until the photo info has arrived, then open the comments
				final Runnable r=new Runnable(){
					public void run(){
						if(dlg.isShowing()){
							if(list[curPhoto].infoLoaded){
								openComments(list[curPhoto].ownerName, list[curPhoto].ownerPhoto);
								dlg.dismiss();
							}else{
								findViewById(R.id.photoviewer).postDelayed(this, 50);
							}
						}
					}
				};
				findViewById(R.id.photoviewer).postDelayed(r, 50);
			}
		}else{
		    new GetUserNameAndPhoto(list[curPhoto].ownerID).setCallback(new GetUserNameAndPhoto.Callback(){
                @Override
                public void success(String name, String photo) {
                    openComments(name, photo);
                }
                @Override
                public void fail(int ecode, String emsg) {}
		    }).wrapProgress(this).exec(this);
		}
	}
	
	private void openComments(String username, String userphoto){
		// Wraps the photo as a feed entry with one photo attachment, so the post screen can show
		// its comments.
		Photo p=list[curPhoto];
		Intent intent=new Intent(this, PostViewActivity.class);
		NewsEntry pe=new NewsEntry();
		pe.type=1;
		// Mentions are converted and newlines become <br/> tags.
		pe.text=p.descr==null ? "" : Global.replaceMentions(p.descr).replace("\n", "<br/>");
		pe.attachments.add(new PhotoAttachment(p.thumbURL, null, p.ownerID, p.id, p.albumID));
		pe.ownerID=pe.userID=p.ownerID;
		pe.postID=p.id;
		pe.time_l=p.date;
		pe.time=Global.langDate(getResources(), p.date);
		pe.userName=username;
		pe.userPhotoURL=userphoto;
		pe.numLikes=p.nLikes;
		// Bit 8 is set only for a liked photo; bit 2 is always set.
		if(p.isLiked) pe.flags|=8;
		pe.flags|=2;
		intent.putExtra("entry", (Parcelable)pe);
		startActivity(intent);
	}
	
    /**
     * Optimistic toggle: the count and state change at once, the panel refreshes, and then the
     * request is sent. For example, an unliked photo with 5 likes shows 6 and liked, and likes.add
     * is sent.
     */
    private void like(final int p){
        if(likeReq!=null){
            likeReq.cancel();
            Log.d("vk", "like req cancel");
            // roll back the optimistic change made for the cancelled request
            if(likeReq.params.get("method").equals("likes.add")){
                list[p].isLiked=false;
                list[p].nLikes--;
                Log.d("vk", "likes--");
            }else{
                list[p].isLiked=true;
                list[p].nLikes++;
                Log.d("vk", "likes++");
            }
            likeReq=null;
        }
        Log.d("vk", "isLiked="+list[p].isLiked);
        if(list[p].isLiked)
            list[p].nLikes--;
        else
            list[p].nLikes++;
        list[p].isLiked=!list[p].isLiked;
        updateInfoPanel();
        likeReq=new APIRequest(list[p].isLiked ? "likes.add" : "likes.delete").param("type", "photo").param("owner_id", list[p].ownerID).param("item_id", list[p].id).handler(new APIRequest.APIHandler(){
            @Override
            public void success(JSONObject r) {
                try{
                    likeReq=null;
                    // On success the server's like count replaces the local guess.
                    list[p].nLikes=r.getJSONObject("response").getInt("likes");
                    updateInfoPanel();
                }catch(Exception x){}
                // Unliking a photo in the favourites list (type 4) broadcasts its index with
                // "fave" so the list can drop it.
                if(!list[p].isLiked && getIntent().getIntExtra("list_type", 0)==4){
                	Intent intent=new Intent("com.syvitix.android.PHOTO_DELETED");
                	intent.putExtra("index", p);
                	intent.putExtra("fave", 1);
                	sendBroadcast(intent);
                }
            }
            @Override
            public void fail(int ecode, String emsg) {
                // On failure the optimistic change is reversed by the method that was sent. For
                // error codes 230 or 231 the toggle runs again.
                list[p].isLiked=!list[p].isLiked;
                if(likeReq.params.get("method").equals("likes.add"))
                    list[p].nLikes--;
                else
                    list[p].nLikes++;
                likeReq=null;
                if(ecode==230 || ecode==231)
                    like(p);
            }
        }).exec(this);
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	if(requestCode==REQ_SEND_FRIEND && resultCode==RESULT_OK){
    		// The attachment string is "Aphoto" followed by owner and photo ids, then the thumb
    		// and full URLs, separated by "|". It is passed to a chat with the picked friend.
    		String attID="Aphoto"+list[curPhoto].ownerID+"_"+list[curPhoto].id+"|"+list[curPhoto].thumbURL+"|"+list[curPhoto].fullURL;
    		ArrayList<String> atts=new ArrayList<String>();
    		atts.add(attID);
    		UserProfile p=(UserProfile)data.getParcelableExtra("profile");
        	Intent intent=new Intent(this, ChatActivity.class);
        	intent.putExtra("peerID", p.uid);
        	intent.putExtra("title", p.fullName);
        	intent.putExtra("photo", p.photo);
        	intent.putExtra("attachments", atts);
        	startActivity(intent);
    	}
    }
    
    private void sendComment(){
        // An empty comment is ignored. While it is being sent, the field is locked and the button
        // is swapped for a progress indicator.
        final String txt=((EditText)commentBar.findViewById(R.id.wall_view_comment_edit)).getText().toString();
        if(txt.length()==0)
            return;
        commentBar.findViewById(R.id.wall_send_progress).setVisibility(View.VISIBLE);
        commentBar.findViewById(R.id.wall_send_btn).setVisibility(View.INVISIBLE);
        commentBar.findViewById(R.id.wall_view_comment_edit).setEnabled(false);
        new WallAddComment(list[curPhoto].ownerID, list[curPhoto].id, txt, 0, 1).setCallback(new WallAddComment.Callback(){
            @Override
            public void success(int cid) {
                commentBar.findViewById(R.id.wall_send_progress).setVisibility(View.GONE);
                commentBar.findViewById(R.id.wall_send_btn).setVisibility(View.VISIBLE);
                commentBar.findViewById(R.id.wall_view_comment_edit).setEnabled(true);
                ((EditText)commentBar.findViewById(R.id.wall_view_comment_edit)).setText("");
                // The local comment uses the saved user name and photo, with fallback values, and
                // the current time, so it can show before any reload.
                SharedPreferences prefs=getSharedPreferences((String)null, 0);
                NewsComment comment=new NewsComment();
                comment.cid=cid;
                comment.text=txt;
                comment.uid=Global.uid;
                comment.userName=prefs.getString("username", "DELETED");
                comment.userPhoto=prefs.getString("userphoto", "https://static.example/images/question_b.gif");
                comment.links=new Vector<>();
                comment.time=Global.langDate(getResources(), (int)(System.currentTimeMillis()/1000));
                Fragment _f=getFragmentManager().findFragmentByTag("page"+curPhoto);
                if(_f!=null && _f instanceof PhotoViewerFragment){
                    ((PhotoViewerFragment)_f).addComment(comment);
                }
                // The comment count is raised locally to match the added comment.
                list[curPhoto].nComments++;
                updateInfoPanel();
            }
            @Override
            public void fail(int ecode, String emsg) {
                commentBar.findViewById(R.id.wall_send_progress).setVisibility(View.GONE);
                commentBar.findViewById(R.id.wall_send_btn).setVisibility(View.VISIBLE);
                commentBar.findViewById(R.id.wall_view_comment_edit).setEnabled(true);
                Toast.makeText(PhotoViewerActivity.this, R.string.err_text, Toast.LENGTH_LONG).show();
            }
        }).exec(this);
    }
    
    /**
     * Builds one PhotoViewerFragment per list position; getCount returns 1 when there is no list,
     * so a single photo still gets a page.
     */
    private class PhotoPagerAdapter extends FragmentStatePagerAdapter{
        public PhotoPagerAdapter(){
            super(getFragmentManager());
        }
        @Override
        public Fragment getItem(final int position) {
            Log.i("vk", "getItem "+position);
            final PhotoViewerFragment f=new PhotoViewerFragment(position);
            if(list!=null && list[position]!=null){
                f.setPhoto(list[position]);
                // An image in the top cache is shown synchronously. One that is only in the cache
                // is read on a lowest-priority thread, and unloaded slots get an empty page.
                if(ImageCache.isInTopCache(list[position].fullURL)){
                    f.displayImage(ImageCache.get(list[position].fullURL), false, position);
                }else if(ImageCache.isInCache(list[position].fullURL)){
                	new Thread(new Runnable(){ public void run(){
                		Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
                		f.displayImage(ImageCache.get(list[position].fullURL), true, position);
	                }}).start();
                }
            }
            return f;
        }
        @Override
        public int getCount() {
            return list!=null ? list.length : 1;
        }
    }

}
