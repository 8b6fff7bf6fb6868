/*
 * A FrameLayout that pages video lists from the API and shows them under a search bar, with a
 * footer spinner, a central progress bar and a "no videos" text. The source is a user's videos,
 * videos with a user, favourites, or a remote search. loadData chooses and sends the request, each
 * callback appends to listVideos (everything loaded from the source) and videos (what is shown),
 * and updateList posts the adapter refresh. Typing filters listVideos locally, and submitting
 * starts a remote search. Reaching the list end loads the next page, taps open the player or
 * comments or return a selection, and long presses offer delete or add.
 */
package com.syvitix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.FaveGetVideos;
import com.syvitix.android.api.GetUserNameAndPhoto;
import com.syvitix.android.api.VideoAdd;
import com.syvitix.android.api.VideoAlbum;
import com.syvitix.android.api.VideoFile;
import com.syvitix.android.api.VideoGet;
import com.syvitix.android.api.VideoGetAlbums;
import com.syvitix.android.api.VideoGetUserVideos;
import com.syvitix.android.api.VideoSearch;
import com.syvitix.android.api.WallDelete;
import com.syvitix.android.ui.HighlightDrawable;
import com.syvitix.android.ui.ListImageLoaderAdapter;
import com.syvitix.android.ui.ListImageLoaderWrapper;
import com.syvitix.android.ui.RefreshableListView;

import java.util.Vector;

/**
 * Acts as its own list's click, long-click and editor-action listener, and as the thumbnail
 * loader's listener, which reports when the last item is reached.
 */
public class VideoListView extends FrameLayout implements ListImageLoaderWrapper.Listener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener, AdapterView.OnItemLongClickListener{
	private RefreshableListView list;
	private VideoAdapter adapter;
	private FrameLayout footerView;
	private ProgressBar bigProgress;
	private int uid, type;
	private ListImageLoaderWrapper imgWrapper;
	private TextView noVideosView;
	private View searchBar;
	/**
	 * videos backs both adapters; listVideos is the unfiltered set from the type-specific request,
	 * used as that request's offset and as the source for local filtering and for restoring after
	 * a search.
	 */
	private Vector<VideoFile> videos=new Vector<>(), listVideos=new Vector<VideoFile>();
	/**
	 * dataLoading keeps scroll-triggered loads from overlapping; moreAvailable comes from the last
	 * response and gates the next page.
	 */
	private boolean dataLoading=false, moreAvailable=true;
	/**
	 * searchQuery is the remote query committed through the editor action, while localSearchQuery
	 * is the live text filter applied to each new page.
	 */
	private String searchQuery="", localSearchQuery="";
	/**
	 * Set until the first updateList reveals the search bar and scrolls past it.
	 */
	private boolean firstLoad=true;
	/**
	 * The request in flight; loadData cancels it before sending a new one, and each callback
	 * clears it.
	 */
	private APIRequest currentRequest=null;
    private View focusable;
	/**
	 * Counts entries in videos that came from local title matches rather than the remote search,
	 * so the search offset is videos.size()-numLocal; 3 local matches plus 20 remote results give
	 * offset 20.
	 */
	private int numLocal=0;
	/**
	 * When set, a tap returns the video to the calling activity instead of opening it.
	 */
	public boolean selectMode=false;
	
	public static final int TYPE_USER=0, TYPE_WITH_USER=1, TYPE_FAVE=2;
	
	public static final int COMMENTS_REQ=700;
	
	/**
	 * Fetched on the first showAlbums call and reused after that.
	 */
	private Vector<VideoAlbum> albums=null;
	/**
	 * 0 selects all videos; otherwise it holds an album id passed to VideoGet.
	 */
	private int currentAlbum=0;

	
	private boolean needFullReload=true;
	
	/**
	 * uid and type are assigned before init, because init reads type and may start loadData, which
	 * uses both.
	 */
	public VideoListView(Context context, int uid, int type) {
		super(context);
		this.uid=uid;
		this.type=type;
		init();
	}
	
	/**
	 * The layout constructors leave uid and type at 0, which is TYPE_USER with uid 0, so init
	 * loads at once.
	 */
	public VideoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public VideoListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Builds the footer spinner, the search header, the list, the progress bar and the empty text;
	 * it loads the first page except for favourites, which wait for an outside loadData call.
	 */
	private void init(){
		footerView=new FrameLayout(getContext());
		ProgressBar pb=new ProgressBar(getContext());
		pb.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(Global.scale(30), Global.scale(30));
		lp.gravity=Gravity.CENTER;
		pb.setLayoutParams(lp);
		// Hidden until a response reports more pages.
		pb.setVisibility(View.GONE);
		footerView.setPadding(Global.scale(7), Global.scale(7), Global.scale(7), Global.scale(7));
		footerView.addView(pb);
		
		searchBar=inflate(getContext(), R.layout.search_bar, null);
		((EditText)searchBar.findViewById(R.id.search_edit)).setOnEditorActionListener(this);
		((EditText)searchBar.findViewById(R.id.search_edit)).addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each keystroke shows or hides the clear button and refilters the already loaded
				// videos.
				searchBar.findViewById(R.id.search_clear).setVisibility(s.length()>0 ? VISIBLE : GONE);
				localSearch(s.toString());
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		searchBar.findViewById(R.id.search_clear).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((EditText)searchBar.findViewById(R.id.search_edit)).setText("");
				searchBar.findViewById(R.id.search_clear).setVisibility(GONE);
				// A null event makes onEditorAction commit the empty query, which restores videos
				// from listVideos if a remote search was active.
				onEditorAction((EditText) searchBar.findViewById(R.id.search_edit), 0, null);
				localSearch("");
			}
		});
		
		Global.setFontOnAll(searchBar);
		// INVISIBLE keeps the header's space but hides it until updateList first runs.
		searchBar.setVisibility(INVISIBLE);
        // A zero-size focusable view in the header takes focus so the EditText does not grab it
        // and raise the keyboard.
        focusable=new View(getContext());
        focusable.setFocusable(true);
        focusable.setFocusableInTouchMode(true);
        focusable.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        ((ViewGroup)searchBar).addView(focusable);
        focusable.requestFocus();
		
		setBackgroundColor(0xffffffff);
		list=new RefreshableListView(getContext());
		// Header and footer are not selectable, and the header shifts item positions by one, which
		// the click handlers subtract.
		list.addFooterView(footerView, null, false);
		list.addHeaderView(searchBar, null, false);
		list.setAdapter(adapter=new VideoAdapter());
		list.setCacheColorHint(0xffffffff);
		list.setBackgroundColor(0xffffffff);
		list.setDividerHeight(0);
		list.setVerticalFadingEdgeEnabled(false);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		list.setRefreshEnabled(false);
		addView(list);
		// The wrapper loads thumbnails for rows through VideoImagesAdapter and calls back into
		// this view.
		imgWrapper=new ListImageLoaderWrapper(new VideoImagesAdapter(), list, this);
		bigProgress=new ProgressBar(getContext());
		bigProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		FrameLayout.LayoutParams lp2=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp2.gravity=Gravity.CENTER;
		bigProgress.setLayoutParams(lp2);
		bigProgress.setVisibility(View.VISIBLE);
		addView(bigProgress);
		noVideosView=new TextView(getContext());
		noVideosView.setTextColor(0xff777777);
		noVideosView.setText(R.string.no_videos);
		noVideosView.setTextSize(17);
		noVideosView.setGravity(Gravity.CENTER);
		FrameLayout.LayoutParams lparams=new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lparams.gravity=Gravity.CENTER;
		noVideosView.setLayoutParams(lparams);
		noVideosView.setVisibility(View.GONE);
		addView(noVideosView);
			
		if(type!=TYPE_FAVE)
			loadData();
	}
	
	/**
	 * Albums are fetched once behind a progress dialog; a failed fetch shows nothing.
	 */
	public void showAlbums(){
		if(albums!=null){
			doShowAlbums();
		}else{
			new VideoGetAlbums(uid).setCallback(new VideoGetAlbums.Callback(){
				
				public void success(Vector<VideoAlbum> albums) {
					VideoListView.this.albums=new Vector<VideoAlbum>();
					VideoListView.this.albums.addAll(albums);
					doShowAlbums();
				}
				
				public void fail(int ecode, String emsg) {}
			}).wrapProgress(getContext()).exec(this);
		}
	}
	
	public void doShowAlbums(){
		// Item 0 is "all videos" and album i sits at index i+1.
		String[] items=new String[albums.size()+1];
		items[0]=getResources().getString(R.string.all_videos);
		for(int i=0;i<albums.size();i++)
			items[i+1]=albums.get(i).title;
		new AlertDialog.Builder(getContext()).setTitle(R.string.playlists).setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Shifting the index makes -1 mean all videos; which=2 becomes albums.get(1).
				which--;
				if(which==-1)
					currentAlbum=0;
				else
					currentAlbum=albums.get(which).id;
				// Clearing both lists restarts the VideoGet offset (listVideos.size()) at 0 for
				// the new album.
				videos.clear();
				listVideos.clear();
				updateList();
				bigProgress.setVisibility(View.VISIBLE);
				noVideosView.setVisibility(View.GONE);
				footerView.getChildAt(0).setVisibility(View.GONE);
				loadData();
			}
		}).show();
	}
	
	/**
	 * A non-empty searchQuery sends a remote search of 20; otherwise the type picks a request of
	 * 50 at offset listVideos.size().
	 */
	public void loadData(){
		if(currentRequest!=null)
			currentRequest.cancel();
		if(searchQuery.length()>0){
			dataLoading=true;
			currentRequest=new VideoSearch(searchQuery, videos.size()-numLocal, 20).setCallback(new VideoSearch.Callback() {
				public void success(Vector<VideoFile> v) {
					// Only on the first page, local title matches are put before the remote
					// results and counted in numLocal.
					if(videos.size()==0){
						for(VideoFile vf:listVideos){
							if(vf.title.toLowerCase().indexOf(searchQuery.toLowerCase())>-1){
								videos.add(vf);
								numLocal++;
							}
						}
					}
					videos.addAll(v);
					updateList();
					dataLoading=false;
					bigProgress.setVisibility(View.GONE);
					// Searching stops after a page comes back empty.
					moreAvailable=v.size()>0;
					footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
					currentRequest=null;
				}
				public void fail(int ecode, String emsg) {
					currentRequest=null;
					dataLoading=false;
					Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
				}
			}).exec(this);
		}else{
			if(type==TYPE_USER){
				dataLoading=true;
				currentRequest=new VideoGet(uid, listVideos.size(), 50, currentAlbum).setCallback(new VideoGet.Callback(){
					@Override
					public void success(int count, Vector<VideoFile> v) {
						// Each new page passes through the live filter before it is shown, but
						// listVideos always receives the whole page.
						if(localSearchQuery.equals(""))
							videos.addAll(v);
						else{
							for(VideoFile vf:v){
								if(vf.title.toLowerCase().indexOf(localSearchQuery.toLowerCase())>-1){
									videos.add(vf);
									numLocal++;
								}
							}
						}
						listVideos.addAll(v);
						updateList();
						dataLoading=false;
						bigProgress.setVisibility(View.GONE);
						// More is available while pages are non-empty or the server count exceeds
						// what is loaded; count 120 with 100 loaded keeps paging.
						moreAvailable=v.size()>0 || count>listVideos.size();
						footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
						currentRequest=null;
					}
					@Override
					public void fail(int ecode, String emsg) {
						dataLoading=false;
						currentRequest=null;
						Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
					}
				}).exec(this);
			}
			// These checks are separate ifs, but type holds one value, so one request is sent.
			if(type==TYPE_WITH_USER){
				dataLoading=true;
				currentRequest=new VideoGetUserVideos(uid, listVideos.size(), 50).setCallback(new VideoGetUserVideos.Callback(){
					@Override
					public void success(int count, Vector<VideoFile> v) {
						if(localSearchQuery.equals(""))
							videos.addAll(v);
						else{
							for(VideoFile vf:v){
								if(vf.title.toLowerCase().indexOf(localSearchQuery.toLowerCase())>-1){
									videos.add(vf);
									numLocal++;
								}
							}
						}
						listVideos.addAll(v);
						updateList();
						dataLoading=false;
						bigProgress.setVisibility(View.GONE);
						moreAvailable=v.size()>0 || count>listVideos.size();
						footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
						currentRequest=null;
					}
					@Override
					public void fail(int ecode, String emsg) {
						dataLoading=false;
						currentRequest=null;
						Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
					}
				}).exec(this);
			}
			if(type==TYPE_FAVE){
				dataLoading=true;
				currentRequest=new FaveGetVideos(listVideos.size(), 50).setCallback(new FaveGetVideos.Callback(){
					@Override
					public void success(int count, Vector<VideoFile> v) {
						if(localSearchQuery.equals(""))
							videos.addAll(v);
						else{
							for(VideoFile vf:v){
								if(vf.title.toLowerCase().indexOf(localSearchQuery.toLowerCase())>-1){
									videos.add(vf);
									numLocal++;
								}
							}
						}
						listVideos.addAll(v);
						updateList();
						dataLoading=false;
						bigProgress.setVisibility(View.GONE);
						moreAvailable=v.size()>0 || count>listVideos.size();
						footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
						currentRequest=null;
					}
					@Override
					public void fail(int ecode, String emsg) {
						dataLoading=false;
						currentRequest=null;
						Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
					}
				}).exec(this);
			}
		}
	}
	
	/**
	 * View.post queues the refresh on the UI thread, so it runs after the caller's changes to the
	 * lists.
	 */
	private void updateList(){
		post(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
				imgWrapper.updateImages();
				if(firstLoad){
					searchBar.setVisibility(VISIBLE);
					// Position 1 is the first row after the search header, which scrolls the
					// header out of view.
					list.setSelection(1);
					firstLoad=false;
                    focusable.requestFocus();
				}
				// The empty text shows only when nothing is listed and the big progress bar is
				// gone.
				noVideosView.setVisibility(videos.size()==0 && bigProgress.getVisibility()!=View.VISIBLE ? View.VISIBLE : View.GONE);
				// Dragging is disabled while nothing is shown unless a load is pending.
				list.setDraggingEnabled(videos.size()!=0 || bigProgress.getVisibility()==View.VISIBLE);
			}
		});
	}
	
	@Override
	public void onScrolledToLastItem() {
		// Loads the next page only when rows exist, no load is running and the last response
		// allowed more.
		if(!dataLoading && moreAvailable && videos.size()>0)
			loadData();
	}

	@Override
	public void onScrollStarted() {
	}

	@Override
	public void onScrollStopped() {
	}
	
	/**
	 * Rows come from videos by index; getItem returns null, so click handlers read videos
	 * directly.
	 */
	private class VideoAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return videos.size();
		}

		@Override
		public Object getItem(int pos) {
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			// Recycled rows are reused; a fresh row gets the highlight background, a scaled 75
			// height and the app font.
			if(v==null){
				v=inflate(getContext(), R.layout.video_list_item, null);
				v.setBackgroundDrawable(new HighlightDrawable());
				v.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, Global.scale(75)));
				Global.setFontOnAll(v);
			}
			VideoFile vf=videos.get(pos);
			// Over an hour shows h:mm:ss, so 3725 gives 1:02:05; otherwise m:ss, so 125 gives 2:05
			// and exactly 3600 gives 60:00.
			if(vf.duration>3600)
				((TextView)v.findViewById(R.id.video_duration)).setText(String.format("%d:%02d:%02d", vf.duration/3600, (vf.duration%3600)/60, vf.duration%60));
			else
				((TextView)v.findViewById(R.id.video_duration)).setText(String.format("%d:%02d", vf.duration/60, vf.duration%60));
			((TextView)v.findViewById(R.id.video_title)).setText(vf.title);
			((TextView)v.findViewById(R.id.video_descr)).setText(vf.descr);
			// Shows the view count when it is positive, else the upload date.
			if(vf.views>0)
				((TextView)v.findViewById(R.id.video_add_time)).setText(Global.langPlural(R.array.video_views, vf.views, getResources()));
			else
				((TextView)v.findViewById(R.id.video_add_time)).setText(getResources().getString(R.string.video_uploaded_date, Global.langDateDay(vf.date)));
			v.findViewById(R.id.video_descr).setVisibility(vf.descr.length()>0 ? View.VISIBLE : View.GONE);
			// A recycled row is cleared when its thumbnail is not cached, and imageLoaded fills it
			// in later.
			if(imgWrapper.isAlreadyLoaded(vf.urlThumb))
				((ImageView)v.findViewById(R.id.video_image)).setImageBitmap(imgWrapper.get(vf.urlThumb));
			else
				((ImageView)v.findViewById(R.id.video_image)).setImageBitmap(null);
			
			return v;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> aview, View view, int pos, long id) {
		// pos counts the header row, so it is shifted before indexing videos.
		if(selectMode){
			Activity a=(Activity) getContext();
			Intent intent=new Intent();
			intent.putExtra("video", videos.get(pos-list.getHeaderViewsCount()));
			a.setResult(Activity.RESULT_OK, intent);
			a.finish();
		}else if(searchQuery!=null && searchQuery.length()>0){
			Intent intent=new Intent(getContext(), NewVideoPlayerActivity.class);
			intent.putExtra("file", videos.get(pos-list.getHeaderViewsCount()));
			getContext().startActivity(intent);
		}else{
			openVideoComments(videos.get(pos-list.getHeaderViewsCount()));
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> aview, View view, int pos, long id) {
		if(selectMode)
			return false;
		final int i=pos-list.getHeaderViewsCount();
		// Rejects presses on the header and footer, whose shifted index falls outside videos.
		if(i<0 || i>=videos.size())
			return false;
		final VideoFile vf=videos.get(i);
		// The user's own list outside a remote search offers delete; any other list offers adding
		// to the user's videos.
		if(searchQuery.length()==0 && (uid==0 || uid==Global.uid)){
			new AlertDialog.Builder(getContext()).setItems(new String[]{getResources().getString(R.string.comments), getResources().getString(R.string.delete)}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
					case 0:
						openVideoComments(vf);
						break;
					case 1:
						deleteVideo(vf);
						break;
					}
				}
			}).show();
		}else{
			new AlertDialog.Builder(getContext()).setItems(new String[]{getResources().getString(R.string.comments), getResources().getString(R.string.add)}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
					case 0:
						openVideoComments(vf);
						break;
					case 1:
						addVideo(vf);
						break;
					}
				}
			}).show();
		}
		return true;
	}
	
	private void openVideoComments(final VideoFile vf){
		// The owner's name and photo come from preferences for the user's own videos, from the
		// video when present, or else from an API call behind a progress dialog.
		if(vf.oid==Global.uid){
			SharedPreferences gp=getContext().getSharedPreferences((String)null, 0);
			doOpenComments(gp.getString("username", "DELETED"), gp.getString("userphoto", ""), vf);
		}else if(vf.ownerName!=null){
			doOpenComments(vf.ownerName, vf.ownerPhoto, vf);
		}else{
			new GetUserNameAndPhoto(vf.oid).setCallback(new GetUserNameAndPhoto.Callback() {
				@Override
				public void success(String name, String photo_url) {
					doOpenComments(name, photo_url, vf);
				}

				@Override
				public void fail(int ecode, String emsg) {
					Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
				}
			}).wrapProgress(getContext()).exec(this);
		}
	}
	
	/**
	 * Wraps the video in a NewsEntry as an attachment, with the video id as post id and the owner
	 * as both user and owner, and opens PostViewActivity on it.
	 */
	private void doOpenComments(String name, String photo, VideoFile vf){
		Intent intent=new Intent(getContext(), PostViewActivity.class);
		NewsEntry e=new NewsEntry();
		e.attachments.add(new VideoAttachment(vf));
		e.text=vf.descr;
		e.time_l=vf.date;
		e.time=Global.langDate(getResources(), e.time_l);
		e.postID=vf.vid;
		e.userID=e.ownerID=vf.oid;
		e.type=2;
		e.flags|=2;
		e.userName=name;
		e.userPhotoURL=photo;
		intent.putExtra("entry", (Parcelable) e);
		getContext().startActivity(intent);
	}
	
	/**
	 * Asks for confirmation; only "yes" sends the delete.
	 */
	private void deleteVideo(final VideoFile vf){
		new AlertDialog.Builder(getContext()).setMessage(R.string.delete_video_confirm).setTitle(R.string.delete_video).setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dlg, int whichButt){
				doDeleteVideo(vf);
			}
		}).setNegativeButton(R.string.no, null).show();
	}
	private void doDeleteVideo(final VideoFile vf){
		// On success the video is removed from the lists here; on failure only a toast shows.
		new WallDelete(vf.oid, vf.vid, 2).setCallback(new WallDelete.Callback(){
			public void success(){
                removeItem(vf.oid, vf.vid);
			}
			public void fail(int ecode, String emsg){
				Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(getContext()).exec(this);
	}

    /**
     * The loop stops right after removing, since going on over the Vector after a remove in a
     * for-each would throw ConcurrentModificationException.
     */
    public void removeItem(int oid, int vid){
        for(VideoFile f:videos){
            if(f.oid==oid && f.vid==vid){
                videos.remove(f);
                // Removing from both lists keeps the video from reappearing when the filter or
                // search is cleared.
                listVideos.remove(f);
                updateList();
                break;
            }
        }
    }
	
	private void addVideo(final VideoFile vf){
		new VideoAdd(vf.oid, vf.vid).setCallback(new VideoAdd.Callback(){
			public void success(){
				// Only a list of the current user's own videos gains the added item, and only in
				// listVideos, so it appears when videos is next rebuilt from listVideos.
				if(type==TYPE_USER && (uid==0 || uid==Global.uid))
					listVideos.add(vf);
				Toast.makeText(getContext(), getResources().getString(R.string.video_added, vf.title), Toast.LENGTH_SHORT).show();
			}
			public void fail(int ecode, String emsg){
				Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).exec(this);
	}

	@Override
	public boolean onEditorAction(TextView view, int actID, KeyEvent event) {
		// A null event, as from the clear button, or a key-down commits the text, and an unchanged
		// query does nothing.
		if(event==null || event.getAction()==KeyEvent.ACTION_DOWN){
			String sq=view.getText().toString();
			if(!sq.equals(searchQuery)){
				searchQuery=sq;
				// A new query restarts local-match counting and hides the footer until results
				// decide moreAvailable.
				numLocal=0;
				footerView.getChildAt(0).setVisibility(View.GONE);
				videos.clear();
				// An empty query restores all loaded videos without a request, while a non-empty
				// one clears the list and starts the search at offset 0.
				if(sq.length()==0){
					videos.addAll(listVideos);
					updateList();
				}else{
					updateList();
					noVideosView.setVisibility(View.GONE);
					bigProgress.setVisibility(VISIBLE);
					loadData();
				}
				InputMethodManager imm=(InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
		// Returns true in every case, consuming the action.
		return true;
	}
	
	/**
	 * Case-insensitive substring filter over listVideos; an empty query matches every title,
	 * because indexOf("") is 0.
	 */
	private void localSearch(String q){
		localSearchQuery=q;
		Log.d("vk", "LOCAL SEARCH "+q);
		videos.clear();
		for(VideoFile vf:listVideos){
			if(vf.title.toLowerCase().indexOf(q.toLowerCase())>-1)
				videos.add(vf);
		}
		updateList();
	}
	
	/**
	 * Supplies one thumbnail URL per row in videos to the image loader.
	 */
	private class VideoImagesAdapter extends ListImageLoaderAdapter{
		@Override
		public int getItemCount() {
			return videos.size();
		}
		@Override
		public int getImageCountForItem(int pos) {
			return 1;
		}
		@Override
		public String getImageURL(int pos, int num) {
			String url=null;
			// Returns null for an index past the end of videos.
			try{
				if(pos<videos.size())
					url=videos.get(pos).urlThumb;
			}catch(Exception x){}
			return url;
		}
		@Override
		public void imageLoaded(int pos, int num, final Bitmap b) {
			// Converts the data index to a list position and drops images for rows that are not
			// visible.
			pos+=list.getHeaderViewsCount();
			if(pos<list.getFirstVisiblePosition() || pos>list.getLastVisiblePosition())
				return;
			final int _pos=pos-list.getHeaderViewsCount();
			post(new Runnable() {
				@Override
				public void run() {
					// The child index is the list position minus the first visible position; a row
					// that has scrolled away by then yields null and is skipped.
					View v=list.getChildAt(_pos+list.getHeaderViewsCount()-list.getFirstVisiblePosition());
					if(v!=null && v.findViewById(R.id.video_image)!=null)
						((ImageView)v.findViewById(R.id.video_image)).setImageBitmap(b);
				}
			});
		}
	}
	
	/**
	 * Counts all loaded videos, not the filtered ones on screen.
	 */
	public int getCount(){
		return listVideos.size();
	}
	
	public void invalidateList(){
		// Invalidates the adapter 10 ms later through the view's queue instead of at once.
		postDelayed(new Runnable() {
			public void run(){
				adapter.notifyDataSetInvalidated();
			}
		}, 10);
	}

}
