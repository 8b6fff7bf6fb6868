/*
 * Shows a scrollable list of audio tracks and starts playback of the tapped one. The list can be
 * an owner's full list, recommendations, an album, or tracks saved on the device, with server
 * search results appended below a divider row. Loading fills myAudios, and localSearch filters it
 * into audios. The inner adapter draws audios, then the divider, then searchResults. A tap builds
 * one combined array and sends it to AudioPlayerService with action 2 and a position that skips
 * the divider. A sliding player drawer is either taken from MainActivity in tab mode or inflated
 * and added to the window decor, and it is shown only while the service has a current file. The
 * static instance fields let other instances add or remove rows after the player adds or deletes a
 * track.
 */
package com.syvitix.android;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.AudioGetLyrics;
import com.syvitix.android.cache.AudioCache;
import com.syvitix.android.ui.HighlightDrawable;
import com.syvitix.android.ui.RefreshableListView;
import com.syvitix.android.ui.SlidingDrawer;

import java.util.Timer;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that also acts as the click listener for each row's play button, the scroll listener,
 * the pull-to-refresh listener and the search field's editor-action listener.
 */
public class AudioListActivity extends CustomTitleListActivity implements View.OnClickListener, AbsListView.OnScrollListener, RefreshableListView.OnRefreshListener, TextView.OnEditorActionListener {

	/**
	 * lastInstance is set in onResume and cleared in onPause, so it is non-null only while this
	 * screen is in front; _lastInstance keeps the most recently paused one.
	 */
	public static AudioListActivity lastInstance=null, _lastInstance=null;
	/**
	 * Set to the instance opened in tab mode, so that add and delete on any instance can also
	 * update the list in the tab.
	 */
	public static AudioListActivity fromTab=null;

	/**
	 * Rows shown above the divider: the entries of myAudios that match the current local filter,
	 * rebuilt by localSearch.
	 */
	AudioFile[] audios=new AudioFile[0];
	/**
	 * Full list as loaded, before local filtering; addFromTop and delete edit this array, not
	 * audios.
	 */
	AudioFile[] myAudios=new AudioFile[0];
	/**
	 * Server search hits shown below the divider; an empty array means no divider row is drawn.
	 */
	AudioFile[] searchResults=new AudioFile[0];
	ImageView playlistBtn;
	Button tBtn1, tBtn2;
	View searchBar;
	private APIRequest searchRequest;
	private SlidingDrawer slidingPlayer;
	private LinearLayout ll;
	private boolean showSearch=false;
	/**
	 * From the "oid" extra, 0 when absent; a positive value is sent as "uid", otherwise its
	 * absolute value is sent as "gid" (-5 gives gid=5).
	 */
	private int ownerID=0;
	private Timer searchTimer=null;
	private String lastSearchQuery="";
	/**
	 * Every inflated row view is added here so that a scroll state change can clear its highlight;
	 * recycled views are not added twice.
	 */
	private Vector<View> viewsInList=new Vector<View>();
	private int statusBarHeight=0;
	/**
	 * Seconds since the epoch of the last successful list load, shown in the pull-to-refresh
	 * header.
	 */
	private int lastUpdate=(int)(System.currentTimeMillis()/1000);
	/**
	 * Parallel to listsTitles: 0 means the full list, -1 recommendations, -2 the saved list, and a
	 * positive value is an album id.
	 */
	private int[] listsIds=new int[0];
	private String[] listsTitles=new String[0];
	/**
	 * Set when a back key press closed the drawer, so that the matching key-up is swallowed and
	 * does not also leave the activity.
	 */
	private boolean backDownConsumed=false;
	/**
	 * Retries register() on the drawer's player view every 25 ms until it reports success.
	 */
	private Runnable regViewRunnable=new Runnable() {
		@Override
		public void run() {
			AudioPlayerView v=((AudioPlayerView)slidingPlayer.getContent());
			if(!v.register())
				slidingPlayer.postDelayed(this, 25);
		}
	};
	/**
	 * When the intent has a "select" extra, a tap returns the chosen file as the activity result
	 * instead of playing it.
	 */
	private boolean selectMode=false;
	/**
	 * Id of the list on screen, encoded as in listsIds; the saved-list checks in updateList and
	 * the receiver test it for -2.
	 */
	public int currentPlaylistID;
	private String currentPlaylistTitle;
	
	public void onCreate(Bundle b){
		super.onCreate(b);
		AudioCache.fillIDs(this);
		ownerID=getIntent().getIntExtra("oid", 0);
		// With no owner id this is the user's own music, which defaults to tab mode; an explicit
		// "inTab" extra overrides that.
		inTab=ownerID==0;
		selectMode=getIntent().hasExtra("select");
		if(getIntent().hasExtra("inTab"))
			inTab=getIntent().getBooleanExtra("inTab", false);
		if(inTab)
			fromTab=this;
		if(getIntent().hasExtra("username"))
			setTitle(String.format(getResources().getString(R.string.users_audio), getIntent().getStringExtra("username")));
		setContentView(R.layout.audio_list);

		getListView().setBackgroundColor(0xffffffff);
		impl.initGlobal();
		if(inTab){
		// Reuses the drawer owned by MainActivity; any exception, for example when there is no
		// main instance yet, leaves slidingPlayer null and falls through to inflating one.
		try{
			slidingPlayer=(SlidingDrawer)MainActivity.lastInstance.slidingPlayerView;
		}catch(Exception x){}
		}
	
		if(!inTab || slidingPlayer==null){
			slidingPlayer=(SlidingDrawer)View.inflate(this, R.layout.sliding_player, null);
			// Posted so the window has been laid out before its visible frame is read. The top
			// margin equals the frame's top edge, which keeps the drawer below the status bar when
			// it is added over the content.
			getListView().post(new Runnable(){
				public void run(){
					Rect rect=new Rect();
					Window window=getWindow();
					window.getDecorView().getWindowVisibleDisplayFrame(rect);
					FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(-1, -1);
					lp.topMargin=rect.top;
					lp.gravity=Gravity.BOTTOM;
					slidingPlayer.setLayoutParams(lp);
					FrameLayout decor=(FrameLayout)getWindow().getDecorView();
					decor.addView(slidingPlayer);
				}
			});
		}
		
		playlistBtn=new ImageView(this);
		playlistBtn.setImageResource(R.drawable.ic_btn_list);
		LinearLayout.LayoutParams bparams=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		bparams.gravity=Gravity.CENTER_VERTICAL;
		playlistBtn.setPadding(0, 0, Global.scale(3), 0);
		playlistBtn.setLayoutParams(bparams);
		playlistBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				showListSelectDialog(listsIds, listsTitles);
			}
		});
		addViewAtRight(playlistBtn);
		
		searchBar=View.inflate(this, R.layout.search_bar, null);
		// The search bar goes in as a list header, which shifts adapter positions by the header
		// count; the item click handler subtracts that count.
		LinearLayout ll=new LinearLayout(this);
		searchBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		ll.addView(searchBar);
		getListView().addHeaderView(ll);
		getListView().setAdapter(new AudioListAdapter());
		getListView().setOnScrollListener(this);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// i is the adapter position. With 5 audios and 3 search results, positions 0-4 are
				// tracks, 5 is the divider and 6-8 are results, so i=6 maps to searchResults[0].
				int i=position-getListView().getHeaderViewsCount();
				if(selectMode){
					Intent intent=new Intent();
					if(i<audios.length)
						intent.putExtra("audio", audios[i]);
					else
						intent.putExtra("audio", searchResults[i-audios.length-1]);
					setResult(RESULT_OK, intent);
					finish();
				}else{
					// Only track rows carry a position tag on their play button; the divider is a
					// plain TextView and is ignored here.
					if(view.findViewById(R.id.audio_item_playing) !=null && view.findViewById(R.id.audio_item_playing).getTag()!=null){
						final int _idx=(Integer)view.findViewById(R.id.audio_item_playing).getTag();
						slidingPlayer.setVisibility(View.VISIBLE);
						slidingPlayer.animateOpen();
						// Playback is sent only when nothing is loaded, or the service is at
						// another position or owner; otherwise the drawer just opens on the track
						// already playing.
						if(AudioPlayerService.sharedInstance==null || AudioPlayerService.sharedInstance.getPlaylistPosition()!=_idx || AudioPlayerService.sharedInstance.getOid()!=ownerID){
							// Runs 150 ms after the drawer starts opening and copies the arrays as
							// they are at that moment.
							slidingPlayer.postDelayed(new Runnable(){
								public void run(){
									int idx=_idx;
									Intent intent=new Intent(AudioListActivity.this, AudioPlayerService.class);
									intent.putExtra("action", 2);
									AudioFile[] files=new AudioFile[audios.length+searchResults.length];
									System.arraycopy(audios, 0, files, 0, audios.length);
									System.arraycopy(searchResults, 0, files, audios.length, searchResults.length);
									// Lists of 500 or more entries are handed over through the
									// static AudioPlayerService.listToPlay, and the intent carries
									// an empty array instead.
									if(files.length<500){
										intent.putExtra("list", files);
									}else{
										intent.putExtra("list", new AudioFile[0]);
										AudioPlayerService.listToPlay=files;
									}
									// skip the "search results" divider row
									if(idx>=audios.length)
										idx--;
									// With 5 audios, tag 6 becomes 5, which is searchResults[0] in
									// the combined array since the divider has no entry there.
									intent.putExtra("position", idx);
									startService(intent);
								}
							}, 150);
		
							// Registers the player view with retries when it is not yet
							// registered, so the drawer reflects the new playback.
							if(!((AudioPlayerView)slidingPlayer.getContent()).isRegistered)
								regViewRunnable.run();
						}
					}
				}
			}
		});

		((EditText)findViewById(R.id.search_edit)).addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s){
				
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			// Each edit filters the loaded list locally and at once; a server search runs only on
			// the keyboard action, the intent extra or a clear.
			public void onTextChanged(CharSequence str, int start, int before, int len){
				findViewById(R.id.search_clear).setVisibility(str.length()>0 ? View.VISIBLE : View.GONE);
				if(searchTimer!=null)
					searchTimer.cancel();
				localSearch(str.toString());
			}
		});
		// Clearing resets both sides: localSearch("") matches every loaded track and search("")
		// drops the server results.
		findViewById(R.id.search_clear).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if(searchTimer!=null)
					searchTimer.cancel();
				((EditText)findViewById(R.id.search_edit)).setText("");
				localSearch("");
				search("", -1);
				findViewById(R.id.search_clear).setVisibility(View.GONE);
			}
		});
		
		((EditText)findViewById(R.id.search_edit)).setOnEditorActionListener(this);

		((ProgressBar)findViewById(R.id.alist_progress)).setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		
		// Fetches the album list asynchronously; until it succeeds the dialog shows the three
		// defaults assigned below.
		loadPlaylists();
		
		// A "search_query" extra pre-fills the field, which also filters locally, then starts the
		// server search after 500 ms.
		if(getIntent().hasExtra("search_query")){
			final String search=getIntent().getStringExtra("search_query");
			((EditText)findViewById(R.id.search_edit)).setText(search);
			getListView().postDelayed(new Runnable(){
				public void run(){
					search(search, -1);
				}
			}, 500);
		}else{
			// Offline, the screen opens on the saved list (-2), which is read from AudioCache
			// rather than the API.
			if(NetworkStateReceiver.isConnected())
				loadList(0, null, -1, true);
			else
				loadList(-2, getResources().getString(R.string.audio_saved), -1, true);
		}
		
		getListView().setOnRefreshListener(this);
		
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.syvitix.android.UPDATE_AUDIO_LISTS");
		registerReceiver(receiver, filter);
		listsTitles=new String[] {getResources().getString(R.string.all_music), getResources().getString(R.string.recommended), getResources().getString(R.string.audio_saved)};
		listsIds=new int[] {0, -1, -2};
		
		slidingPlayer.setDrawingCacheEnabled(false);
		// In tab mode on API 11 and later, the tab bar is hidden while the drawer is open and
		// shown again when it closes or when a drag starts from the open state.
		if(inTab && Build.VERSION.SDK_INT>=11){
			slidingPlayer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener(){
				public void onDrawerClosed(){
					if(MainActivity.lastInstance!=null)
						MainActivity.lastInstance.tabbar.getTabsView().setVisibility(View.VISIBLE);
				}
			});
			slidingPlayer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener(){
				public void onDrawerOpened(){
					if(MainActivity.lastInstance!=null)
						MainActivity.lastInstance.tabbar.getTabsView().setVisibility(View.INVISIBLE);
				}
			});
			slidingPlayer.setOnDrawerScrollListener(new SlidingDrawer.OnDrawerScrollListener(){
				public void onScrollStarted(){
					Log.i("vk", "scroll started "+slidingPlayer.isOpened());
					if(slidingPlayer.isOpened() && MainActivity.lastInstance!=null)
						MainActivity.lastInstance.tabbar.getTabsView().setVisibility(View.VISIBLE);
				}
				public void onScrollEnded(){
					Log.i("vk", "scroll ended "+slidingPlayer.isOpened());
				}
			});
		}
	}
	
	/**
	 * Prepends one file to the unfiltered list and re-applies the current filter, so the new row
	 * appears only if it matches.
	 */
	public void addFromTop(AudioFile f){
		AudioFile[] nf=new AudioFile[myAudios.length+1];
		nf[0]=f;
		System.arraycopy(myAudios, 0, nf, 1, myAudios.length);
		myAudios=nf;
		localSearch(lastSearchQuery);
	}
	
	public void onDestroy(){
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	/**
	 * Matches by aid alone and removes the first hit; a file not found leaves everything
	 * unchanged. With 4 files and a hit at index 1, element 0 is copied, then elements 2-3 move to
	 * 1-2.
	 */
	public void delete(AudioFile f){
		int index=-1;
		for(int i=0;i<myAudios.length;i++){
			if(myAudios[i].aid==f.aid){
				index=i;
				break;
			}
		}
		if(index==-1)
			return;
		AudioFile[] list=new AudioFile[myAudios.length-1];
		if(list.length==0){
			myAudios=list;
			localSearch(lastSearchQuery);
			updateList();
			return;
		}
		System.arraycopy(myAudios, 0, list, 0, index);
		System.arraycopy(myAudios, index+1, list, index, list.length-index);
		myAudios=list;
		localSearch(lastSearchQuery);
	}

	public void updateList(){
		updateList(true);
	}

	/**
	 * All work is posted to the UI thread, so this can be called from request callbacks and worker
	 * threads. Pass false to leave the drawer's visibility as it is.
	 */
	public void updateList(final boolean updateSlidingPlayer){
		runOnUiThread(new Runnable(){
			public void run(){
				if(updateSlidingPlayer){
					if(lastInstance!=null && AudioPlayerService.sharedInstance!=null && AudioPlayerService.sharedInstance.getCurrentFile()!=null)
						slidingPlayer.setVisibility(View.VISIBLE);
					else
						slidingPlayer.setVisibility(View.GONE);
				}
				((BaseAdapter)((HeaderViewListAdapter)((ListView)findViewById(android.R.id.list)).getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
				// The empty-state text appears only when both arrays are empty and the spinner is
				// hidden, so nothing is shown while a load is running.
				if(audios.length==0 && searchResults.length==0 && findViewById(R.id.alist_progress).getVisibility()!=View.VISIBLE){
					String txt;
					if(showSearch){
						String sq=((EditText)findViewById(R.id.search_edit)).getText().toString();
						if(sq.length()>0){
							txt=String.format(getResources().getString(R.string.audio_nothing_found), sq);
						}else{
							txt=getResources().getString(R.string.audio_search_hint);
						}
					}else{
						txt=getResources().getString(R.string.no_audios);
						// For the saved list an empty result is explained by missing external
						// storage when the card is not mounted.
						if(currentPlaylistID==-2){
							if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
								txt=getResources().getString(R.string.sd_not_available);
						}
							
					}
					findViewById(R.id.alist_text).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.alist_text)).setText(txt);
				}else{
					findViewById(R.id.alist_text).setVisibility(View.GONE);
					// Any rows or a running load hide the text and show the playlist button.
					playlistBtn.setVisibility(View.VISIBLE);
				}
				findViewById(R.id.alist_text).clearAnimation();
				findViewById(R.id.alist_progress).clearAnimation();
			}
		});
	}
	
	/**
	 * id uses the listsIds encoding. playPos, when not -1, starts playback at that combined
	 * position after an API load. sBigProgress shows the spinner and empties the list first;
	 * pull-to-refresh passes false so the old rows stay visible.
	 */
	public void loadList(int id, String title, final int playPos, final boolean sBigProgress){
		if(AudioPlayerService.sharedInstance!=null)
			Log.d("vk", "pID="+currentPlaylistID+", nID="+id+", ip="+AudioPlayerService.sharedInstance.isPlaying());
		// Switching to another list while the player is paused drops the current file and hides
		// the drawer; a playing track is left alone.
		if(currentPlaylistID!=id && AudioPlayerService.sharedInstance!=null && !AudioPlayerService.sharedInstance.isPlaying()){
			slidingPlayer.setVisibility(View.GONE);
			AudioPlayerService.sharedInstance.setCurrentFile(null);			
		}
		currentPlaylistID=id;
		// The null title is stored as is, so reloads keep falling back to the default title below.
		currentPlaylistTitle=title;
		if(title==null){
			if(getIntent().hasExtra("username"))
				title=getResources().getString(R.string.users_audio, getIntent().getStringExtra("username"));
			else
				title=getResources().getString(R.string.my_music);
		}
			
		setTitle(title);
		((TextView)findViewById(R.id.title_text_view)).setText(title);
		if(sBigProgress){
			findViewById(R.id.alist_progress).setVisibility(View.VISIBLE);
			audios=new AudioFile[0];
			updateList(false);
		}
		// The saved list (-2) is read from AudioCache on a worker thread instead of the API, and
		// taken into the list on the UI thread. updateList posts its work there too.
		if(id==-2){
			// playPos is not used in this branch; the saved list is only reloaded.
			new Thread(new Runnable(){
				public void run(){
					final AudioFile[] cached=AudioCache.getCachedList(AudioListActivity.this);
					runOnUiThread(new Runnable(){
						public void run(){
							audios=myAudios=cached;
							findViewById(R.id.alist_progress).setVisibility(View.GONE);
							getListView().refreshDone();
							localSearch(lastSearchQuery);
						}
					});
					updateList();
				}
			}).start();
		}else{
		// Calls audio.getRecommendations for -1 and audio.get otherwise, adding album_id only for
		// positive ids.
		APIRequest req=new APIRequest("audio.get"+(id==-1 ? "Recommendations" : ""));
		if(id>0)
			req.param("album_id", id);
		req.param(ownerID>0 ? "uid" : "gid", Math.abs(ownerID))
		.handler(new APIRequest.APIHandler(){
			public void success(JSONObject r){
				try{
					JSONArray a=r.optJSONArray("response");
					// A reply without a "response" array is shown as an empty list.
					if(a==null){
						audios=myAudios=new AudioFile[0];
					}else{
						audios=new AudioFile[a.length()];
						myAudios=new AudioFile[a.length()];
						for(int i=0;i<a.length();i++){
							JSONObject f=a.getJSONObject(i);
							// A missing aid, owner_id, artist, title, duration or url throws
							// JSONException, which the catch below logs; lyrics_id is optional and
							// defaults to 0.
							AudioFile af=new AudioFile(f.getInt("aid"), f.getInt("owner_id"), f.getString("artist"), f.getString("title"), f.getInt("duration"), f.getString("url"));
							af.lyricsID=f.optInt("lyrics_id", 0);
							audios[i]=myAudios[i]=af;
						}
					}
					runOnUiThread(new Runnable(){
						public void run(){
							findViewById(R.id.alist_progress).setVisibility(View.GONE);
							getListView().refreshDone();
						}
					});
					localSearch(lastSearchQuery);
					updateList(false);
					// The position is passed unchanged; reloadCurrentList only asks for positions
					// inside audios, where no divider precedes it.
					if(playPos!=-1){
						Intent intent=new Intent(AudioListActivity.this, AudioPlayerService.class);
						intent.putExtra("action", 2);
						AudioFile[] files=new AudioFile[audios.length+searchResults.length];
						System.arraycopy(audios, 0, files, 0, audios.length);
						System.arraycopy(searchResults, 0, files, audios.length, searchResults.length);
						intent.putExtra("list", files);
						intent.putExtra("position", playPos);
						startService(intent);
					}
				}catch(Exception x){Log.w("vk", x);}
				// Set after the try block, so the timestamp moves even when parsing failed.
				lastUpdate=(int)(System.currentTimeMillis()/1000);
			}
			public void fail(int ecode, String emsg){
				runOnUiThread(new Runnable(){
					public void run(){
						findViewById(R.id.alist_progress).setVisibility(View.GONE);
						getListView().refreshDone();
						updateList(false);
					}
				});
			}
		}).exec(this);
		}
	}
	
	/**
	 * Runs the server search. An outstanding request is cancelled first, so only the latest query
	 * can fill searchResults. The same query again is ignored unless a playback position is
	 * requested.
	 */
	public void search(String q, final int playPos){
		if(searchRequest!=null){
			searchRequest.cancel();
			searchRequest=null;
		}
		// An empty query clears the server results and lastSearchQuery.
		if(q.length()==0){
			lastSearchQuery="";
			searchResults=new AudioFile[0];
			updateList();
			return;
		}
		if(q.equals(lastSearchQuery) && playPos==-1)
			return;
		lastSearchQuery=q;
		findViewById(R.id.alist_progress).setVisibility(View.VISIBLE);
		updateList();
		searchRequest=new APIRequest("audio.search").param("q", q).param("count", 200).handler(new APIRequest.APIHandler(){
			public void success(JSONObject r){
				try{
					JSONArray a=r.getJSONArray("response");
					// Element 0 of the response array is skipped; tracks are read from index 1, so
					// 4 elements yield 3 results.
					searchResults=new AudioFile[a.length()-1];
					for(int i=1;i<a.length();i++){
						JSONObject f=a.getJSONObject(i);
						AudioFile af=new AudioFile(f.getInt("aid"), f.getInt("owner_id"), f.getString("artist"), f.getString("title"), f.getInt("duration"), f.getString("url"));
						searchResults[i-1]=af;
					}
					runOnUiThread(new Runnable(){
						public void run(){
							findViewById(R.id.alist_progress).setVisibility(View.GONE);
						}
					});
					updateList();
					if(playPos!=-1){
						Intent intent=new Intent(AudioListActivity.this, AudioPlayerService.class);
						intent.putExtra("action", 2);
						AudioFile[] files=new AudioFile[audios.length+searchResults.length];
						System.arraycopy(audios, 0, files, 0, audios.length);
						System.arraycopy(searchResults, 0, files, audios.length, searchResults.length);
						intent.putExtra("list", files);
						intent.putExtra("position", playPos);
						startService(intent);
					}
				}catch(Exception x){
					Log.w("vk", x);
					// Any parse failure leaves no search results rather than a partly filled
					// array.
					searchResults=new AudioFile[0];
					runOnUiThread(new Runnable(){
						public void run(){
							findViewById(R.id.alist_progress).setVisibility(View.GONE);
						}
					});
					updateList();
				}
				searchRequest=null;
			}
			public void fail(int ecode, String emsg){
				searchRequest=null;
			}
		}).exec(this);
	}
	
	/**
	 * Case-insensitive substring match on artist or title; an empty query matches every non-null
	 * entry, since indexOf("") is 0. Result order follows myAudios.
	 */
	public void localSearch(String q){
		q=q.toLowerCase();
		Vector<AudioFile> r=new Vector<AudioFile>();
		for(AudioFile af:myAudios){
			if(af==null)
				continue;
			if(af.artist.toLowerCase().indexOf(q)>-1 || af.title.toLowerCase().indexOf(q)>-1)
				r.add(af);
		}
		audios=new AudioFile[r.size()];
		for(int i=0;i<r.size();i++)
			audios[i]=r.elementAt(i);
		updateList();
	}
	
	public int getOwnerID(){
		return ownerID;
	}
		
	/**
	 * Registers this instance as the visible one and routes volume keys to the music stream, via
	 * the parent when embedded in another activity such as a tab host.
	 */
	public void onResume(){
		super.onResume();
		lastInstance=this;
		updateList();
		if(AudioPlayerService.sharedInstance!=null && AudioPlayerService.sharedInstance.getCurrentFile()!=null)
			slidingPlayer.setVisibility(View.VISIBLE);
		else
			slidingPlayer.setVisibility(View.GONE);
		((AudioPlayerView)slidingPlayer.getContent()).register();
		if(getParent()!=null){
			getParent().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}else{
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}
	}
	
	public void onPause(){
		super.onPause();
		lastInstance=null;
		_lastInstance=this;
		if(inTab && slidingPlayer!=null)
			slidingPlayer.setVisibility(View.GONE);
		((AudioPlayerView)slidingPlayer.getContent()).unregister();
		if(getParent()!=null){
			// Integer.MIN_VALUE is AudioManager.USE_DEFAULT_STREAM_TYPE, so volume keys return to
			// their default behaviour once this screen is paused.
			getParent().setVolumeControlStream(Integer.MIN_VALUE);
		}else{
			setVolumeControlStream(Integer.MIN_VALUE);
		}
	}
	
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

	/**
	 * Any change in scroll state clears the highlight on every row created so far.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		for(View v:viewsInList)
			((HLLinearLayout)v).deselect();
	}
	
	public boolean onKeyDown(int code, KeyEvent ev){
		// Back first closes an open drawer; only a second press reaches the default handling.
		if(code==KeyEvent.KEYCODE_BACK && slidingPlayer.isOpened()){
			slidingPlayer.animateClose();
			backDownConsumed=true;
			return true;
		}

		return super.onKeyDown(code, ev);
	}
	
	public boolean onKeyUp(int code, KeyEvent ev){
		if(code==KeyEvent.KEYCODE_BACK && backDownConsumed){
			backDownConsumed=false;
			return true;
		}
		return super.onKeyUp(code, ev);
	}
	
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater inflater=getMenuInflater();
		inflater.inflate(R.menu.audio, menu);
		return true;
	}

	/**
	 * The menu shows track actions while the drawer is open and the general items otherwise. It is
	 * re-inflated whenever the audio items are missing from it.
	 */
	public boolean onPrepareOptionsMenu(Menu menu){
		if(slidingPlayer.isOpened()){
			if(menu.findItem(R.id.audio_cache)==null){
				menu.clear();
				MenuInflater inflater=getMenuInflater();
				inflater.inflate(R.menu.audio, menu);
			}
			boolean enableCache=PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enableAudioCache", true);
			menu.findItem(R.id.audio_cache).setVisible(true);
			menu.findItem(R.id.audio_delete).setVisible(true);
			menu.findItem(R.id.audio_add).setVisible(true);
			menu.findItem(R.id.audio_search_artist).setVisible(true);
			menu.findItem(R.id.audio_lyrics).setVisible(true);
			menu.findItem(R.id.audio_cache).setEnabled(enableCache);
			menu.findItem(R.id.main_menu_settings).setVisible(false);
			menu.findItem(R.id.main_menu_about).setVisible(false);
			menu.findItem(R.id.main_menu_exit).setVisible(false);
			// Delete is allowed for tracks owned by the current user or with owner 0, add for
			// every other owner, so at most one of the two is enabled.
			menu.findItem(R.id.audio_delete).setEnabled(AudioPlayerService.sharedInstance.getOid()==Global.uid || AudioPlayerService.sharedInstance.getOid()==0);
			menu.findItem(R.id.audio_add).setEnabled(AudioPlayerService.sharedInstance.getOid()!=Global.uid && AudioPlayerService.sharedInstance.getOid()!=0);
			menu.findItem(R.id.audio_lyrics).setEnabled(AudioPlayerService.sharedInstance!=null && AudioPlayerService.sharedInstance.getCurrentFile()!=null && AudioPlayerService.sharedInstance.getCurrentFile().lyricsID>0);
			AudioFile f=AudioPlayerService.sharedInstance.getCurrentFile();
			menu.findItem(R.id.audio_uncache).setVisible(true);
			// The cache item is hidden for a file the user already cached, leaving only uncache.
			if(f!=null && AudioCache.isCachedByUser(f.oid, f.aid))
				menu.findItem(R.id.audio_cache).setVisible(false);
		}else{
			if(menu.findItem(R.id.audio_cache)==null){
				menu.clear();
				MenuInflater inflater=getMenuInflater();
				inflater.inflate(R.menu.audio, menu);
			}
			menu.findItem(R.id.audio_cache).setVisible(false);
			menu.findItem(R.id.audio_delete).setVisible(false);
			menu.findItem(R.id.audio_add).setVisible(false);
			menu.findItem(R.id.audio_search_artist).setVisible(false);
			menu.findItem(R.id.audio_uncache).setVisible(false);
			menu.findItem(R.id.audio_lyrics).setVisible(false);
			menu.findItem(R.id.main_menu_settings).setVisible(true);
			menu.findItem(R.id.main_menu_about).setVisible(true);
			menu.findItem(R.id.main_menu_exit).setVisible(true);
		}
		// Returning false stops the menu from showing, so outside tab mode it appears only while
		// the drawer is open.
		return inTab || slidingPlayer.isOpened();
	}
	
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		case R.id.audio_cache:
			AudioFile f=AudioPlayerService.sharedInstance.getCurrentFile();
			if(!AudioCache.isCachedByUser(f.oid, f.aid))
				AudioCache.saveCurrent(true);
			return true;
		case R.id.audio_uncache:
			AudioCache.deleteCurrent();
			return true;
		case R.id.audio_lyrics:
			showAudioLyrics();
			return true;
		case R.id.audio_search_artist:
			slidingPlayer.animateClose();
			// Opens a new instance of this screen as the current user's list, pre-searched for the
			// playing artist.
			Intent intent=new Intent(this, AudioListActivity.class);
			intent.putExtra("search_query", AudioPlayerService.sharedInstance.getCurrentFile().artist);
			intent.putExtra("oid", Global.uid);
			startActivity(intent);
			return true;
		case R.id.audio_add:
			addCurrentFile();
			return true;
		case R.id.audio_delete:
			deleteCurrentFile();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Does nothing without a service or a current file; a file with no lyrics id shows an error
	 * toast instead of requesting lyrics.
	 */
	public void showAudioLyrics(){
		if(AudioPlayerService.sharedInstance==null)
			return;
		AudioFile f=AudioPlayerService.sharedInstance.getCurrentFile();
		if(f==null)
			return;
		
		if(f.lyricsID<=0){
			Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
			return;
		}
		new AudioGetLyrics(f.lyricsID)
		.setCallback(new AudioGetLyrics.Callback(){
			public void success(String text){
				new AlertDialog.Builder(AudioListActivity.this)
				.setTitle(R.string.audio_lyrics)
				.setMessage(text)
				.setPositiveButton(R.string.close, null)
				.show();
			}
			public void fail(int ecode, String emsg){
				Toast.makeText(AudioListActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
			}
		})
		.wrapProgress(this)
		.exec(this);
	}
	
	/**
	 * Adds the playing track to the user's list. On success the response is the new aid, and the
	 * current file is re-keyed to the user as owner before rows are prepended.
	 */
	public void addCurrentFile(){
		new APIRequest("audio.add")
		.param("aid", AudioPlayerService.sharedInstance.getAid())
		.param("oid", AudioPlayerService.sharedInstance.getOid())
		.handler(new APIRequest.APIHandler(){
			public void success(JSONObject r){
				Toast.makeText(AudioListActivity.this, R.string.audio_added, Toast.LENGTH_SHORT).show();
				try{
					AudioPlayerService.sharedInstance.setCurrentFileIDs(Global.uid, r.getInt("response"));
					if(fromTab!=null)
						fromTab.addFromTop(AudioPlayerService.sharedInstance.getCurrentFile());
					// Also prepends here when this is not the tab instance and shows the user's
					// own list, so the new row does not land in another owner's list.
					if(fromTab!=AudioListActivity.this && (ownerID==0 || ownerID==Global.uid))
						addFromTop(AudioPlayerService.sharedInstance.getCurrentFile());
					((AudioPlayerView)slidingPlayer.getContent()).addBtn.setVisibility(View.GONE);
				}catch(Exception x){
					Log.w("vk", x);
				}
			}
			public void fail(int ecode, String emsg){
				Toast.makeText(AudioListActivity.this, R.string.audio_add_error, Toast.LENGTH_SHORT).show();
			}
		})
		.exec(this);
	}
	
	public void deleteCurrentFile(){
		new APIRequest("audio.delete")
		.param("aid", AudioPlayerService.sharedInstance.getAid())
		.param("oid", AudioPlayerService.sharedInstance.getOid())
		.handler(new APIRequest.APIHandler(){
			public void success(JSONObject r){
				Toast.makeText(AudioListActivity.this, R.string.audio_deleted, Toast.LENGTH_SHORT).show();
				if(fromTab!=null)
					fromTab.delete(AudioPlayerService.sharedInstance.getCurrentFile());
				// Mirrors addCurrentFile: removes the row from the tab instance and, for a non-tab
				// screen of the user's own list, from this one too.
				if(fromTab!=AudioListActivity.this && (ownerID==0 || ownerID==Global.uid))
					delete(AudioPlayerService.sharedInstance.getCurrentFile());
				// When the service reports that no file remains, the drawer is closed and hidden.
				boolean needFinish=AudioPlayerService.sharedInstance.removeCurrentFile();
				if(needFinish){
					slidingPlayer.animateClose();
					slidingPlayer.setVisibility(View.GONE);
				}
			}
			public void fail(int ecode, String emsg){
				Toast.makeText(AudioListActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
			}
		})
		.exec(this);	
	}
	
	/**
	 * Requests up to 100 albums for the same owner; on failure or a parse error the previous
	 * choices stay.
	 */
	public void loadPlaylists(){
		new APIRequest("audio.getAlbums")
		.param("count", 100)
		.param(ownerID>0 ? "uid" : "gid", Math.abs(ownerID))
		.handler(new APIRequest.APIHandler(){
			public void success(JSONObject r){
				try{
					JSONArray a=r.getJSONArray("response");
					// Three fixed entries plus the response minus its element 0. A 4-element
					// response gives 6 entries, with albums from elements 1-3 at indices 3-5.
					listsTitles=new String[a.length()+2];
					listsIds=new int[a.length()+2];
					listsTitles[0]=getResources().getString(R.string.all_music);
					listsIds[0]=0;
					listsTitles[1]=getResources().getString(R.string.recommended);
					listsIds[1]=-1;
					listsTitles[2]=getResources().getString(R.string.audio_saved);
					listsIds[2]=-2;
					for(int i=1;i<a.length();i++){
						JSONObject o=a.getJSONObject(i);
						listsTitles[i+2]=o.getString("title");
						listsIds[i+2]=o.getInt("album_id");
					}
				}catch(Exception x){}
			}
			public void fail(int a, String b){}
		}).exec(this);
	}

	public RefreshableListView getListView(){
		return (RefreshableListView)super.getListView();
	}
	
	private void showListSelectDialog(final int[] ids, final String[] titles){
		new AlertDialog.Builder(this)
		.setTitle(R.string.playlists)
		.setItems(titles, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface d, int id){
				// The first entry passes a null title so loadList falls back to the default title;
				// every other choice uses its own title.
				loadList(ids[id], id>0 ? titles[id] : null, -1, true);
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener(){
			// Dismissing the dialog refetches the albums, so the next opening can show a newer
			// list.
			public void onCancel(DialogInterface d){
				loadPlaylists();
			}
		})
		.show();
	}
	
	/**
	 * Reloads the current list and starts playback at pos; positions in the search results return
	 * false and cause no reload.
	 */
	public boolean reloadCurrentList(int pos){
		if(pos<audios.length){
			loadList(currentPlaylistID, currentPlaylistTitle, pos, true);
			return true;
		}
		return false;
	}

	/**
	 * Handles taps on a row's play button, whose tag is the adapter position. The current file
	 * toggles play and pause; any other file starts a new combined playlist.
	 */
	@Override
	public void onClick(View v){
		AudioFile af;
		if(((Integer)v.getTag()<audios.length))
			af=audios[(Integer)v.getTag()];
		else
			af=searchResults[(Integer)v.getTag()-audios.length-1];
		if(AudioPlayerService.sharedInstance!=null && af.equals(AudioPlayerService.sharedInstance.getCurrentFile())){
			AudioPlayerService.sharedInstance.togglePlayPause();
			updateList();
		}else{
			Intent intent=new Intent(this, AudioPlayerService.class);
			intent.putExtra("action", 2);
			AudioFile[] files=new AudioFile[audios.length+searchResults.length];
			System.arraycopy(audios, 0, files, 0, audios.length);
			System.arraycopy(searchResults, 0, files, audios.length, searchResults.length);
			intent.putExtra("list", files);
			// Positions after the divider shift down by one: with 5 audios, tag 7 becomes 6, which
			// is searchResults[1] in the combined array.
			int idx=(Integer)v.getTag();
			if(idx>=audios.length)
				idx--;
			intent.putExtra("position", idx);
			startService(intent);

			if(!((AudioPlayerView)slidingPlayer.getContent()).isRegistered)
				regViewRunnable.run();
		}
	}

	@Override
	public void onRefresh(){
		// Pull-to-refresh reloads the same list without the big spinner, so current rows stay
		// until the reply arrives.
		loadList(currentPlaylistID, currentPlaylistTitle, -1, false);
	}

	@Override
	public String getLastUpdatedTime(){
		// lastUpdate is set from the clock at construction and after each load, so the relative
		// "updated" text is shown whenever it is positive.
		return lastUpdate>0 ? getResources().getString(R.string.updated)+" "+Global.langDateRelativeNoDiff(lastUpdate, getResources()) : getResources().getString(R.string.not_updated);
	}

	/**
	 * Fades the empty-state text and spinner out once the list is pulled more than 10 scaled
	 * pixels, and back in below that. Tag 0 on the text records the faded state, so each animation
	 * runs once per crossing.
	 */
	@Override
	public void onScrolled(float offset){
		TextView noMsgText=(TextView)findViewById(R.id.alist_text);
		AlphaAnimation aa;
		if(offset>Global.scale(10)){
			if(noMsgText.getTag()==null){
				aa=new AlphaAnimation(1f, 0f);
				aa.setFillAfter(true);
				aa.setDuration(200);
				if(noMsgText.getVisibility()==View.VISIBLE)
					noMsgText.startAnimation(aa);
				if(findViewById(R.id.alist_progress).getVisibility()==View.VISIBLE)
					findViewById(R.id.alist_progress).startAnimation(aa);
				noMsgText.setTag(0);
			}
		}else{
			if(noMsgText.getTag()!=null && ((Integer)0).equals(noMsgText.getTag())){
				aa=new AlphaAnimation(0f, 1f);
				aa.setFillAfter(true);
				aa.setDuration(200);
				if(noMsgText.getVisibility()==View.VISIBLE)
					noMsgText.startAnimation(aa);
				if(findViewById(R.id.alist_progress).getVisibility()==View.VISIBLE)
					findViewById(R.id.alist_progress).startAnimation(aa);
				noMsgText.setTag(null);
			}
		}
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
		// A null event comes from the keyboard's action button; with a hardware key only the down
		// event counts, so one press searches once.
		if(event==null || event.getAction()==KeyEvent.ACTION_DOWN){
			if(getCurrentFocus()!=null)
				((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			search(((EditText)findViewById(R.id.search_edit)).getText().toString(), -1);
		}
		return true;
	}
	
	/**
	 * Rows are audios, then one divider at index audios.length when there are search results, then
	 * searchResults. With 5 and 3 that is 9 rows.
	 */
	public class AudioListAdapter extends BaseAdapter{
		public int getCount(){
			return audios.length+searchResults.length+(searchResults.length>0 ? 1 : 0);
		}
	
		public Object getItem(int pos){
			return null;
		}
	
		public long getItemId(int p){
			return p;
		}
		
		public int getViewTypeCount(){
			return 2;
		}
		
		public int getItemViewType(int position){
			// Only the divider position uses view type 1, so recycled row layouts and the divider
			// TextView are not mixed.
			return position==audios.length ? 1 : 0;
		}
		
		public boolean isEnabled(int pos){
			return pos!=audios.length;
		}
	
		public View getView(final int position, View convertView, ViewGroup parent){
			final View v;
			boolean isDivider=position==audios.length;
			if(isDivider){
				if(convertView==null){
					TextView view=new TextView(AudioListActivity.this);
					v=view;
					view.setText(R.string.search_results);
					view.setBackgroundResource(R.drawable.bg_wallheader);
					view.setTextColor(0xff777777);
					view.setTextSize(13);
					view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
					view.setShadowLayer(0.00000001f, 0f, 1f, 0xffffffff);
					int padding=Global.scale(7);
					view.setPadding(padding, padding, padding, padding);
					view.setTypeface(Global.boldFont);
				}else
					v=convertView;
			}else{
				// A recycled view without the play button is not a track row and is replaced by a
				// freshly inflated one.
				if(convertView==null || convertView.findViewById(R.id.audio_item_playing)==null){
					v=((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.audio_item, null);
					viewsInList.add(v);
					v.findViewById(R.id.audio_item_playing).setOnClickListener(AudioListActivity.this);
					((ProgressBar)v.findViewById(R.id.audio_item_progress)).setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
					v.setBackgroundDrawable(new HighlightDrawable());
					Global.setFontOnAll(v);
				}else
					v=convertView;
					
				// The tag carries the adapter position used by onClick and by the list's item
				// click handler.
				v.findViewById(R.id.audio_item_playing).setTag(position);
				AudioFile af;
				if(position<audios.length && position>=0)
					af=audios[position];
				else if(position>0)
					af=searchResults[position-audios.length-1];
				else
					af=null;
				
				// Draws the artist part in the bold font, blue normally and white while the row is
				// pressed or selected.
				StyleSpan span1=new StyleSpan(Typeface.BOLD){
					public void updateDrawState(TextPaint ds){
						ds.setTypeface(Global.boldFont);
						ds.setColor(!v.isPressed() && !v.isSelected() ? 0xff597aa0 : 0xffffffff);
					}
				};
				if(af!=null){
					Editable editable=Editable.Factory.getInstance().newEditable(af.artist+" - "+af.title);
					editable.setSpan(span1, 0, af.artist.length(), 0);
				
					((TextView)v.findViewById(R.id.audio_item_text)).setText(editable);
					((HighlightDrawable)v.getBackground()).setFirst(position==0);
					// The pause icon shows only for the service's current file while it is
					// playing, and the spinner only while that file is still starting up.
					boolean pt = AudioPlayerService.sharedInstance!=null && af.equals(AudioPlayerService.sharedInstance.getCurrentFile()) && AudioPlayerService.sharedInstance.isPlaying();
					((ImageView)v.findViewById(R.id.audio_item_playing)).setImageResource(pt ? R.drawable.ic_pause_list : R.drawable.ic_play_list);
					v.findViewById(R.id.audio_item_progress).setVisibility(pt && AudioPlayerService.sharedInstance.initing ? View.VISIBLE : View.GONE);
					// The cached badge looks up the "oid_aid" key in AudioCache.cachedIDs.
					v.findViewById(R.id.audio_item_cached).setVisibility(AudioCache.cachedIDs.contains(af.oid+"_"+af.aid) ? View.VISIBLE : View.GONE);
				}
			}
			return v;
		}
	}

	/**
	 * Refreshes rows on the list-update broadcast registered in onCreate; with
	 * "reload_cached_list" it also rereads the saved list when it is on screen.
	 */
	private BroadcastReceiver receiver=new BroadcastReceiver(){
		public void onReceive(Context ctx, Intent intent){
			if("com.syvitix.android.UPDATE_AUDIO_LISTS".equals(intent.getAction())){
				updateList();
				if(intent.hasExtra("reload_cached_list") && currentPlaylistID==-2)
					loadList(currentPlaylistID, currentPlaylistTitle, 0, false);
			}
		}
	};
}
