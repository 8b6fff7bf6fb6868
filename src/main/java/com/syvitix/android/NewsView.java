/*
 * Shows a scrolling feed of NewsEntry rows in a RefreshableListView, with a centred spinner and an
 * empty-state label stacked over it in this FrameLayout. loadData picks one of four sources:
 * favourite posts, a search query, the main feed or the comments feed. The last two come from
 * NewsfeedCache or NewsfeedCommentsCache on the first load when the cache has entries. A network
 * page asks for 20 entries, shows the first 10 through onDataLoaded and keeps the rest in
 * preloadedNews; reaching the list's end in onScroll shows that buffer and starts a 10-entry
 * preload. NewsAdapter draws rows from the shared news vector, while NewsPhotosAdapter gives
 * ListImageLoader the image URLs and puts loaded bitmaps into the row views kept in visibleViews.
 */
package com.syvitix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.syvitix.android.PhotoAttachment.FixedSizeImageView;
import com.syvitix.android.api.FaveGetPosts;
import com.syvitix.android.api.NewsfeedAddBan;
import com.syvitix.android.api.NewsfeedGet;
import com.syvitix.android.api.NewsfeedGetComments;
import com.syvitix.android.api.NewsfeedSearch;
import com.syvitix.android.cache.NewsfeedCache;
import com.syvitix.android.cache.NewsfeedCommentsCache;
import com.syvitix.android.ui.HighlightDrawable;
import com.syvitix.android.ui.ListImageLoader;
import com.syvitix.android.ui.ListImageLoaderAdapter;
import com.syvitix.android.ui.RefreshableListView;
import com.syvitix.android.ui.RefreshableListView.OnRefreshListener;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class NewsView extends FrameLayout implements OnScrollListener, OnRefreshListener
{
	/**
	 * Created only by addHeaderViews in search mode and null in every other mode, which is why
	 * onScrollStateChanged checks it before use.
	 */
	private EditText searchEdit;
	private View searchBar;
	RefreshableListView list;
	
	/**
	 * Loads images for the current window of visible rows; its adapter is NewsPhotosAdapter, which
	 * maps row and image indexes to URLs.
	 */
	protected ListImageLoader imgLoader;
	/**
	 * news backs both adapters and is indexed by row position without headers; preloadedNews holds
	 * fetched entries past the first 10 of a page that are not shown yet.
	 */
	protected Vector<NewsEntry> news=new Vector<NewsEntry>(), preloadedNews=new Vector<NewsEntry>();
	/**
	 * Every row view NewsAdapter has inflated; nothing here removes them, and they are searched by
	 * their position tag when a bitmap arrives.
	 */
	private Vector<View> visibleViews=new Vector<View>();
	/**
	 * dataLoading stays true from the start of loadData until a page is delivered or fails;
	 * moreAvailable is true when the last delivered batch was non-empty, and it gates both the
	 * footer spinner and paging on scroll.
	 */
	protected boolean dataLoading=false, moreAvailable=false;
	/**
	 * Replaced on each change of the visible window, so ScrollStopTimerTask fires only 400 ms
	 * after scrolling settles.
	 */
	private Timer timer=null;
	private boolean displayComments=false, isSearchView, faveMode;
	/**
	 * Unix seconds of the last delivery; 0 means nothing has been loaded yet, which lets the feed
	 * branches of loadData serve the first page from the cache.
	 */
	protected int lastUpdateTime=0;
	/**
	 * Server cursor for the next page, paired with offset; both are reset on refresh, and the main
	 * feed's values are saved in the "news" preferences.
	 */
	private String commentsFrom="0";
	protected TextView noNewsView;
	private ProgressBar bigProgress;
	protected boolean isAdmin=false;
	/**
	 * prependNewEntries makes onDataLoaded insert only unseen entries at the top instead of
	 * replacing the list; refreshingOnStart marks a refresh begun through refresh().
	 */
	private boolean prependNewEntries=false, refreshingOnStart=false;
	/**
	 * The visible window from onScroll; viStart is stored minus the header count so that it
	 * indexes news directly.
	 */
	private int viStart, viCount;
	/**
	 * preloading makes the next loadData fetch a 10-entry buffer page; preloadOnReady asks for one
	 * more load to be chained once the request in flight completes.
	 */
	protected boolean preloading=false, preloadOnReady=false;
	private String searchQuery=null;
	private int offset;
	protected FrameLayout footerView;
	/**
	 * The delayed image release scheduled by onPause; onResume cancels it if it has not run yet.
	 */
	private Runnable onPauseRunnable;
	
	public NewsView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public NewsView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public NewsView(Context context)
	{
		super(context);
		init();
	}
	
	
	/**
	 * With noinit true, no views are built, so initWithSearch or initFave can set their mode flag
	 * first and then call init themselves.
	 */
	public NewsView(Context context, boolean noinit)
	{
		super(context);
		if(!noinit)
			init();
	}

	/**
	 * Builds the footer spinner, the list, the empty label and the big spinner, and restores the
	 * saved feed cursor. Footer and headers are added before setAdapter, so the list wraps the
	 * adapter in the HeaderViewListAdapter that updateList casts to.
	 */
	protected void init(){
		setBackgroundColor(0xffffffff);
		footerView=new FrameLayout(getContext());
		ProgressBar pb=new ProgressBar(getContext());
		pb.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(Global.scale(30), Global.scale(30));
		lp.gravity=Gravity.CENTER;
		pb.setLayoutParams(lp);
		footerView.setPadding(0, Global.scale(7), 0, Global.scale(7));
		footerView.addView(pb);
		// Stays hidden until loadData or onDataLoaded shows it because more entries are expected.
		pb.setVisibility(View.GONE);
		imgLoader=new ListImageLoader();
		
		list=new RefreshableListView(getContext());
		list.addFooterView(footerView);
		
		addHeaderViews();
		
		// addHeaderViews is protected, so an override may already have set an adapter; NewsAdapter
		// is only the fallback.
		if(list.getAdapter()==null)
			list.setAdapter(new NewsAdapter());
		list.setDivider(null);
		list.setCacheColorHint(0xffffffff);
		list.setBackgroundColor(0xffffffff);
		list.setVerticalFadingEdgeEnabled(false);
		list.setOnScrollListener(this);
		list.setOnRefreshListener(this);
		addView(list);
		list.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View v, int pos, long id){
				try{
					// pos counts header rows, so with one search header, pos 1 maps to news[0]; a
					// click on the footer gives an index past the end, and the exception is
					// swallowed.
					NewsEntry e=news.elementAt(pos-list.getHeaderViewsCount());
					if(e.type==6 || e.type==7)
						return;
					Intent intent=new Intent(getContext(), PostViewActivity.class);
					intent.putExtra("entry", (Parcelable)e);
					intent.putExtra("is_admin", isAdmin);
					getContext().startActivity(intent);
				}catch(Exception x){}
			}
		});
		list.setOnItemLongClickListener(new OnItemLongClickListener(){
			public boolean onItemLongClick(AdapterView<?> adapterView, View v, int pos, long id){
				// Hiding a source is offered only in the plain news feed, not in comments, search
				// or favourites.
				if(displayComments || isSearchView || faveMode)
					return false;
				try{
					NewsEntry e=news.elementAt(pos-list.getHeaderViewsCount());
					if(e.type==6 || e.type==7)
						return false;
					// The sign of the entry's userID picks the toast text: a positive ID counts as
					// a user, any other value as a group.
					final int sid=e.userID;
					new AlertDialog.Builder(getContext())
					.setItems(new String[]{getResources().getString(R.string.hide_from_newsfeed)}, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								new NewsfeedAddBan(sid).setCallback(new NewsfeedAddBan.Callback(){
									public void success(){
										// Matches are gathered first and removed afterwards,
										// because removing from the Vector during its for-each
										// would throw ConcurrentModificationException.
										ArrayList<NewsEntry> toRemove=new ArrayList<NewsEntry>();
										for(NewsEntry en:news)
											if(en.userID==sid)
												toRemove.add(en);
										for(NewsEntry en:toRemove)
											news.remove(en);
										Toast.makeText(getContext(), sid>0 ? R.string.news_banned_user : R.string.news_banned_group, Toast.LENGTH_LONG).show();
										updateList();
									}
									public void fail(int ecode, String emsg){
										Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
									}
								}).wrapProgress(getContext()).exec(NewsView.this);
							}
						}).show();
				}catch(Exception x){}
				return true;
			}
		});
		if(imgLoader.getAdapter()==null)
			imgLoader.setAdapter(new NewsPhotosAdapter());
		noNewsView=new TextView(getContext());
		noNewsView.setTextColor(0xff777777);
		noNewsView.setText(R.string.no_news);
		noNewsView.setTextSize(17);
		noNewsView.setGravity(Gravity.CENTER);
		FrameLayout.LayoutParams lparams=new FrameLayout.LayoutParams(-1, -2);
		lparams.gravity=Gravity.CENTER;
		noNewsView.setLayoutParams(lparams);
		noNewsView.setVisibility(View.GONE);
		addView(noNewsView);
		
		bigProgress=new ProgressBar(getContext());
		bigProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		FrameLayout.LayoutParams lp2=new FrameLayout.LayoutParams(-2, -2);
		lp2.gravity=Gravity.CENTER;
		bigProgress.setLayoutParams(lp2);
		bigProgress.setVisibility(View.VISIBLE);
		addView(bigProgress);
		
		// Restores the cursor saved with the last cached first page, so paging after a load from
		// the cache continues from where that page ended.
		commentsFrom=getContext().getSharedPreferences("news", 0).getString("feed_from", "0");
		offset=getContext().getSharedPreferences("news", 0).getInt("feed_offset", 0);
	}
	
	/**
	 * Only in search mode: adds the search bar as a non-selectable header and wires its clear
	 * button and its search action.
	 */
	protected void addHeaderViews(){
		if(isSearchView){
			searchBar=View.inflate(getContext(), R.layout.search_bar, null);
			list.addHeaderView(searchBar, null, false);
			searchEdit=(EditText)searchBar.findViewById(R.id.search_edit);
			searchEdit.setHint(R.string.news_search_hint);
			searchEdit.addTextChangedListener(new TextWatcher(){
				public void afterTextChanged(Editable s){}
				
				public void beforeTextChanged(CharSequence s, int start, int count, int after){}

				public void onTextChanged(CharSequence s, int start, int before, int count){
					searchBar.findViewById(R.id.search_clear).setVisibility(s.length()>0 ? View.VISIBLE : View.GONE);				}
			});
			// Clearing empties results and buffer, stops paging and turns pull-to-refresh off
			// until the next query is run.
			searchBar.findViewById(R.id.search_clear).setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					searchEdit.setText("");
					searchBar.findViewById(R.id.search_clear).setVisibility(View.GONE);
					focusSearchField();
					news.clear();
					preloadedNews.clear();
					moreAvailable=false;
					updateList2();
					list.setRefreshEnabled(false);
		        	list.setDraggingEnabled(false);
		        	footerView.getChildAt(0).setVisibility(View.GONE);
				}
			});
			searchEdit.setOnEditorActionListener(new OnEditorActionListener(){
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
					// Empty input is ignored; otherwise searchQuery is set before loadData(true),
					// so loadData takes the search branch and resets the cursor to the first
					// result.
					if(searchEdit.getText().toString().length()!=0){
						searchQuery=searchEdit.getText().toString();
						if(searchQuery!=null && searchQuery.length()==0){}
						moreAvailable=false;
						loadData(true);
						news.clear();
						preloadedNews.clear();
						updateList2();
						noNewsView.setVisibility(View.GONE);
						noNewsView.clearAnimation();
						bigProgress.setVisibility(View.VISIBLE);
						unfocusSearchField();
					}
					return true;
				}
			});
		}
	}
	/**
	 * Sets isSearchView before init so addHeaderViews builds the search bar; the empty label
	 * becomes a top-aligned explanation pushed down by 100 scaled pixels.
	 */
	public void initWithSearch(){
		isSearchView=true;
		init();
		list.setRefreshEnabled(false);
		list.setDraggingEnabled(false);
		FrameLayout.LayoutParams lparams=new FrameLayout.LayoutParams(-1, -2);
		lparams.gravity=Gravity.TOP;
		noNewsView.setLayoutParams(lparams);
		noNewsView.setGravity(Gravity.CENTER_HORIZONTAL);
		noNewsView.setText(R.string.news_search_explain);
		noNewsView.setVisibility(View.VISIBLE);
		Global.setFontOnAll(noNewsView);
		noNewsView.setPadding(0, Global.scale(100), 0, 0);
	}
	/**
	 * Favourites mode has no pull-to-refresh; its paging offset comes from the size of news.
	 */
	public void initFave(){
		faveMode=true;
		init();
		list.setRefreshEnabled(false);
		list.setDraggingEnabled(false);
	}
	
	/**
	 * Inserts at the top and redraws on the UI thread through updateList.
	 */
	public void prepend(NewsEntry e){
		news.add(0, e);
		updateList();
	}
	/**
	 * An oid of 0 matches any owner. Only the first match is removed, and returning right away
	 * keeps the loop from going on over the changed vector.
	 */
	public void remove(int oid, int pid){
		for(NewsEntry e:news){
			if((oid==0 || e.ownerID==oid) && e.postID==pid){
				news.remove(e);
				updateList();
				return;
			}
		}
	}
	/**
	 * Patches the counters of the first matching entry in place; an oid of 0 matches any owner.
	 */
	public void update(int oid, int pid, int likes, int comments, boolean userLikes){
		for(NewsEntry e:news){
			if((oid==0 || e.ownerID==oid) && e.postID==pid){
				e.numLikes=likes;
				e.numComments=comments;
				e.flag(8, userLikes);
				updateList();
				return;
			}
		}
	}
	/**
	 * i tracks the index of the current entry so that set() can swap it; a ne.ownerID of 0 matches
	 * any owner.
	 */
	public void replace(NewsEntry ne){
		int i=0;
		for(NewsEntry e:news){
			if((ne.ownerID==0 || e.ownerID==ne.ownerID) && e.postID==ne.postID){
				news.set(i, ne);
				updateList();
				return;
			}
			i++;
		}
	}
	/** The cache and its cursor were replaced (the widget's refresh): what was held back is stale. */
	public void reloadFromCache(){
		news.clear();
		preloadedNews.clear();
		commentsFrom=getContext().getSharedPreferences("news", 0).getString("feed_from", "0");
		offset=getContext().getSharedPreferences("news", 0).getInt("feed_offset", 0);
		// With refresh false, the cached entries are appended to the news vector emptied just
		// above.
		onDataLoaded(NewsfeedCache.get(getContext()), false);
	}
	
	/**
	 * Only fills the field and adjusts visibility; no request is made until the editor action
	 * runs.
	 */
	public void setSearchQuery(String q){
		searchQuery=q;
		searchEdit.setText(q);
		if("".equals(q))
			bigProgress.setVisibility(View.GONE);
		else
			noNewsView.setVisibility(View.GONE);
	}
	public void focusSearchField(){
		searchEdit.requestFocus();
	    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
	            Context.INPUT_METHOD_SERVICE);
	    imm.showSoftInput(searchEdit, 0);
	}
	/**
	 * Hides the keyboard and moves focus to the search icon so that the edit field gives it up.
	 */
	public void unfocusSearchField(){
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
	            Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
	    searchBar.findViewById(R.id.search_icon).requestFocus();
	}
	
	/**
	 * Every branch asks for 10 entries when preloading and 20 otherwise. A reply of 10 or fewer
	 * goes into preloadedNews during a preload, or is shown otherwise; a longer reply shows its
	 * first 10 and buffers the rest. For example, 20 entries give 10 shown and 10 buffered;
	 * scrolling to the end shows the buffered 10 and preloads 10 more.
	 */
	public void loadData(final boolean refresh){
		dataLoading=true;
		// The footer spinner is visible only while more entries are expected.
		footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
		if(faveMode){
			// Favourites page by count: the offset is the number of entries in news, or 0 on
			// refresh or when news is empty.
			int fOffset=(news.size()>0 && !refresh) ? news.size() : 0;
			new FaveGetPosts(fOffset, preloading ? 10 : 20).setCallback(new FaveGetPosts.Callback(){
				public void success(NewsEntry[] news, int total){
					if(news.length<=10){
						if(preloading){
							for(int i=0;i<news.length;i++)
								preloadedNews.add(news[i]);
							dataLoading=false;
						}else
							onDataLoaded(news, refresh);
					}else{
						NewsEntry[] nn=new NewsEntry[10];
						System.arraycopy(news, 0, nn, 0, 10);
						onDataLoaded(nn, refresh);
						// On refresh, the old buffer is dropped before the new tail is added.
						if(refresh) preloadedNews.clear();
						for(int i=10;i<news.length;i++)
							preloadedNews.add(news[i]);
					}
					preloading=false;
					// A scroll reached the end while this request was in flight, so the next 10
					// are fetched at once as a preload.
					if(preloadOnReady){
						preloadOnReady=false;
						preloading=true;
						loadData(false);
					}
				}
				
				public void fail(int ecode, String emsg){
					dataLoading=false;
					// Resets the refresh-on-start state so that the next delivery appends
					// normally.
					prependNewEntries=refreshingOnStart=false;
					if(refresh)
						list.refreshDone();
					Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
				}
			}).exec(this);
		}else if(searchQuery!=null){
			// Pull-to-refresh turns on once a query has been run.
			list.setRefreshEnabled(true);
        	list.setDraggingEnabled(true);
			if(refresh){
				commentsFrom="0";
				offset=0;
			}
			new NewsfeedSearch(searchQuery, commentsFrom, offset, preloading ? 10 : 20).setCallback(new NewsfeedSearch.Callback(){
				public void success(NewsEntry[] news, String newFrom, int newOffset){
					commentsFrom=newFrom;
					offset=newOffset;
					if(news.length<=10){
						if(preloading){
							for(int i=0;i<news.length;i++)
								preloadedNews.add(news[i]);
							dataLoading=false;
						}else
							onDataLoaded(news, refresh);
					}else{
						NewsEntry[] nn=new NewsEntry[10];
						System.arraycopy(news, 0, nn, 0, 10);
						onDataLoaded(nn, refresh);
						if(refresh) preloadedNews.clear();
						for(int i=10;i<news.length;i++)
							preloadedNews.add(news[i]);
					}
					preloading=false;
					if(preloadOnReady){
						preloadOnReady=false;
						preloading=true;
						loadData(false);
					}
				}
				
				public void fail(int ecode, String emsg){
					dataLoading=false;
					prependNewEntries=refreshingOnStart=false;
					if(refresh)
						list.refreshDone();
					Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
				}
			}).exec(this);
		}else if(!displayComments){
			// The network is used once something has been loaded or when the cache is empty; only
			// the very first load is served from the cache.
			if(lastUpdateTime>0 || !NewsfeedCache.hasEntries(getContext())){
				if(refresh){
					commentsFrom="0";
					offset=0;
				}
				new NewsfeedGet(commentsFrom, offset, preloading ? 10 : 20).setCallback(new NewsfeedGet.Callback(){
					public void success(NewsEntry[] news, String newFrom, int newOffset){
						commentsFrom=newFrom;
						offset=newOffset;
						// Only refreshes and the first network load overwrite the cache and its
						// saved cursor, so the cache always holds the top of the feed and later
						// pages never replace it.
						if(refresh || lastUpdateTime==0){
							NewsfeedCache.replace(news, getContext());
							getContext().getSharedPreferences("news", 0).edit()
								.putString("feed_from", newFrom)
								.putInt("feed_offset", newOffset)
								.commit();
						}
						if(news.length<=10){
							if(preloading){
								for(int i=0;i<news.length;i++)
									preloadedNews.add(news[i]);
								dataLoading=false;
							}else
								onDataLoaded(news, refresh);
						}else{
							NewsEntry[] nn=new NewsEntry[10];
							System.arraycopy(news, 0, nn, 0, 10);
							onDataLoaded(nn, refresh);
							if(refresh) preloadedNews.clear();
							for(int i=10;i<news.length;i++)
								preloadedNews.add(news[i]);
						}
						preloading=false;
						if(preloadOnReady){
							preloadOnReady=false;
							preloading=true;
							loadData(false);
						}
						
						// Each successful feed fetch sends an "Update" broadcast to NewsWidget.
						Intent intent=new Intent(getContext(), NewsWidget.class);
						intent.setAction("Update");
						getContext().sendBroadcast(intent);
					}
					
					public void fail(int ecode, String emsg){
						dataLoading=false;
						prependNewEntries=refreshingOnStart=false;
						if(refresh)
							list.refreshDone();
						Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
					}
				}).exec(this);
			}else{
				// The cache path runs synchronously. Setting lastUpdateTime to the cache's own
				// time afterwards replaces the value onDataLoaded just wrote, and once it is above
				// 0 the next loadData goes to the network.
				NewsEntry[] e=NewsfeedCache.get(getContext());
				if(e.length<=10){
					onDataLoaded(e, refresh);
				}else{
					NewsEntry[] nn=new NewsEntry[10];
					System.arraycopy(e, 0, nn, 0, 10);
					onDataLoaded(nn, refresh);
					for(int i=10;i<e.length;i++)
						preloadedNews.add(e[i]);
				}
				lastUpdateTime=NewsfeedCache.getUpdateTime(getContext());
			}
		}else{
			// The comments feed pages by cursor alone, with no offset.
			if(refresh) commentsFrom="0";
			if(lastUpdateTime>0 || !NewsfeedCommentsCache.hasEntries(getContext())){
				new NewsfeedGetComments(commentsFrom, preloading ? 10 : 20).setCallback(new NewsfeedGetComments.Callback(){
					public void success(NewsEntry[] news, String newFrom){
						commentsFrom=newFrom;
						if(refresh || lastUpdateTime==0){
							NewsfeedCommentsCache.replace(news, getContext());
							// Saved under "comments_from", which setCommentsMode reads back.
							getContext().getSharedPreferences("news", 0).edit().putString("comments_from", newFrom).commit();
						}
						if(news.length<=10){
							if(preloading){
								for(int i=0;i<news.length;i++)
									preloadedNews.add(news[i]);
								dataLoading=false;
							}else
								onDataLoaded(news, refresh);
						}else{
							NewsEntry[] nn=new NewsEntry[10];
							System.arraycopy(news, 0, nn, 0, 10);
							onDataLoaded(nn, refresh);
							if(refresh) preloadedNews.clear();
							for(int i=10;i<news.length;i++)
								preloadedNews.add(news[i]);
						}
						preloading=false;
						if(preloadOnReady){
							preloadOnReady=false;
							preloading=true;
							loadData(false);
						}
					}
					
					public void fail(int ecode, String emsg){
						dataLoading=false;
						if(refresh)
							list.refreshDone();
						Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
					}
				}).exec(this);
			}else{
				NewsEntry[] e=NewsfeedCommentsCache.get(getContext());
				if(e.length<=10){
					onDataLoaded(e, refresh);
				}else{
					NewsEntry[] nn=new NewsEntry[10];
					System.arraycopy(e, 0, nn, 0, 10);
					onDataLoaded(nn, refresh);
					for(int i=10;i<e.length;i++)
						preloadedNews.add(e[i]);
				}
				lastUpdateTime=NewsfeedCommentsCache.getUpdateTime(getContext());
			}
		}
	}
	
	/**
	 * A linear scan using NewsEntry.equals, so prepending n entries to a list of m costs about n
	 * times m comparisons.
	 */
	private boolean containsEntry(NewsEntry e){
		for(NewsEntry en:news)
			if(en.equals(e))
				return true;
		return false;
	}
	
	/**
	 * Null input is ignored. Otherwise entries either replace or extend the list, or in prepend
	 * mode only unseen ones go on top, and then the scroll position, the spinners, paging state
	 * and the empty label are updated.
	 */
	protected void onDataLoaded(NewsEntry[] _news, boolean refresh){
		if(_news!=null){
			int firstVisible=list.getFirstVisiblePosition();
			int numAdded=0;
			// A refresh begun by refresh() while the list is scrolled past its first row switches
			// to prepending, so the rows being read are not replaced.
			if(refreshingOnStart && (!prependNewEntries))
				prependNewEntries=firstVisible>0;
			if(!prependNewEntries){
				if(refresh)
					news.clear();
				for(NewsEntry e:_news)
					news.add(e);
			}else{
				// Walking backward while inserting at index 0 keeps the server's order: for
				// [a,b,c], c goes in first, then b, then a, which leaves a,b,c on top.
				for(int i=_news.length-1;i>=0;i--){
					if(!containsEntry(_news[i])){
						news.add(0, _news[i]);
						numAdded++;
					}
				}
			}
			// Pixel top of the row to restore: the third child when at the top, otherwise the
			// first child, and -1 when there are too few children.
			int itemOffset=-1;
			if(refreshingOnStart)
				if(firstVisible==0){
					if(list.getChildCount()>2)
						itemOffset=list.getChildAt(2).getTop();
				}else{
					if(list.getChildCount()>0)
						itemOffset=list.getChildAt(0).getTop();
				}
			updateList();
			boolean removeAnim=true;
			if(refresh && prependNewEntries){
				// keep the previously visible entry in place after prepending
				list.setSelectionFromTop(firstVisible+numAdded, itemOffset);
				removeAnim=!(prependNewEntries && (firstVisible!=0 || numAdded!=0));
				prependNewEntries=false;
			}
			bigProgress.clearAnimation();
			noNewsView.clearAnimation();
			bigProgress.setVisibility(View.GONE);
			// An empty batch ends paging: the footer hides and onScroll stops loading.
			moreAvailable=_news.length>0;
			footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
			dataLoading=false;
			if(refresh)
				list.refreshDone(removeAnim);
			// Stored in seconds, the unit getLastUpdatedTime hands to
			// Global.langDateRelativeNoDiff.
			lastUpdateTime=(int)(System.currentTimeMillis()/1000);
			noNewsView.setVisibility(news.size()>0 ? View.GONE : View.VISIBLE);
			prependNewEntries=false;
			refreshingOnStart=false;
		}
	}
	
	protected void setEmptyLabel(int resID){
		noNewsView.setText(resID);
	}
	
	protected void setEmptyPadding(int p){
		noNewsView.setPadding(Global.scale(7), p, Global.scale(7), Global.scale(7));
	}
	
	/**
	 * Switches to the comments feed and restores its saved cursor; nothing is reloaded until
	 * loadData is called.
	 */
	public void setCommentsMode(boolean comments){
		displayComments=comments;
		commentsFrom=getContext().getSharedPreferences("news", 0).getString("comments_from", "0");
	}
	
	
	/**
	 * Posted so that the adapter notification and image loading run on the UI thread from any
	 * caller. Before the first scroll, viCount is 0, so images for 4 rows are requested.
	 */
	public void updateList(){
		post(new Runnable(){
			public void run(){
				((BaseAdapter)((HeaderViewListAdapter)list.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
				imgLoader.load(viStart, viCount==0 ? 4 : viCount);
				noNewsView.clearAnimation();
				// After a search has been run, the empty label changes from the explanation to
				// "nothing found".
				if(isSearchView && searchQuery!=null && searchQuery.length()>0)
					noNewsView.setText(R.string.nothing_found);
				noNewsView.setVisibility(news.size()>0 ? View.GONE : View.VISIBLE);
			}
		});
	}
	/**
	 * Only notifies the adapter, leaving images and the empty label as they are.
	 */
	public void updateList2(){
		post(new Runnable(){
			public void run(){
				((BaseAdapter)((HeaderViewListAdapter)list.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
			}
		});
	}
	public void invalidateList(){
		post(new Runnable(){
			public void run(){
				((BaseAdapter)((HeaderViewListAdapter)list.getAdapter()).getWrappedAdapter()).notifyDataSetInvalidated();
				imgLoader.load(viStart, viCount==0 ? 4 : viCount);
			}
		});
	}
	
	/**
	 * Acts only when the visible window changed; each change restarts the 400 ms timer for loading
	 * images.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if(viStart!=firstVisibleItem || viCount!=visibleItemCount){
			if(timer!=null)
				timer.cancel();
			timer=new Timer();
			timer.schedule(new ScrollStopTimerTask(), 400L);
			viCount=visibleItemCount;
			viStart=firstVisibleItem;
			// reached the end: show preloaded entries and preload the next page
			if((firstVisibleItem+visibleItemCount)>=totalItemCount && (!dataLoading || preloading) && visibleItemCount!=0 && totalItemCount!=0 && moreAvailable){
				if(preloading){
					preloading=false;
					preloadOnReady=true;
				}else if(preloadedNews.size()>0){
					NewsEntry[] nn=new NewsEntry[preloadedNews.size()];
					for(int i=0;i<preloadedNews.size();i++)
						nn[i]=preloadedNews.elementAt(i);
					preloadedNews.clear();
					onDataLoaded(nn, false);
					preloading=true;
					loadData(false);
				}else
					loadData(false);
			}
			// Stored without headers so that imgLoader receives news indexes.
			viStart-=list.getHeaderViewsCount();
		}
	}
	
	/**
	 * A touch scroll cancels pending image loads; any scroll change clears row selection and
	 * closes the search keyboard.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(scrollState==OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
			imgLoader.cancel();
		deselectAll();
		if(searchEdit!=null)
			if(searchEdit.isFocused())
				unfocusSearchField();
	}
	
	public void onRefresh(){
		loadData(true);
	}
	
	/**
	 * Captures the timer current at creation and runs on that timer's thread; cancelling it ends
	 * the thread after this single run.
	 */
	private class ScrollStopTimerTask extends TimerTask{
		private final Timer ownTimer=timer;
		public void run() {
			ownTimer.cancel();
			imgLoader.load(viStart, viCount);
		}
	}
	
	/**
	 * Image 0 of an item is the author photo, then one per photo or video attachment in order,
	 * then the last commenter's photo.
	 */
	protected class NewsPhotosAdapter extends ListImageLoaderAdapter{
		public int getItemCount(){
			return news.size();
		}
		public int getImageCountForItem(int item){
			// Starts at 1 for the author photo. For example, 2 photos, 1 video and a comment photo
			// give 5: 0 author, 1 to 3 attachments, 4 comment photo.
			int count=1;
			for(Attachment att:news.elementAt(item).attachments)
				if(att instanceof PhotoAttachment || att instanceof VideoAttachment)
					count++;
			if(news.elementAt(item).lastCommentUserPhoto!=null)
				count++;
			return count;
		}
		public String getImageURL(int item, int image){
			try{
				switch(image){
					case 0:
						return news.elementAt(item).userPhotoURL;
					default:
						int imgindex=0;
						for(Attachment att:news.elementAt(item).attachments){
							if(att instanceof PhotoAttachment){
								imgindex++;
								if(imgindex==image)
									return ((PhotoAttachment)att).getThumbURL();
							}
							if(att instanceof VideoAttachment){
								imgindex++;
								if(imgindex==image)
									return ((VideoAttachment)att).image;
							}
						}
						// Any index past the attachments resolves to the commenter photo; any
						// exception yields null.
						return news.elementAt(item).lastCommentUserPhoto;
				}
			}catch(Exception x){}	
			return null;
		}
		/**
		 * Posted to the UI thread; finds the row whose tag equals item, which getView sets to the
		 * news index.
		 */
		public void imageLoaded(final int item, final int image, final Bitmap bitmap){
			post(new Runnable(){
				public void run(){
					for(View view:visibleViews){
						if(view==null || view.getTag()==null || (Integer)view.getTag()!=item)
							continue;
						try{
						if(image!=0){
							// imgindex counts only photos and videos, while index counts every
							// attachment, which makes it the child position in the container; for
							// [audio, photo], image 1 lands on child 1.
							int imgindex=0, index=0;
							for(Attachment att:news.elementAt(item).attachments){
								 if(att instanceof PhotoAttachment){
									 imgindex++;
									 if(imgindex==image){
										 ((ViewGroup)view.findViewById(R.id.post_attach_container)).getChildAt(index).setTag(1);
										 ((ImageView)((ViewGroup)view.findViewById(R.id.post_attach_container)).getChildAt(index)).setImageBitmap(bitmap);
										 ((FixedSizeImageView)((ViewGroup)view.findViewById(R.id.post_attach_container)).getChildAt(index)).animateAlpha();
										 return;
									 }
								 }
								 if(att instanceof VideoAttachment){
									 imgindex++;
									 if(imgindex==image){
										 ((ViewGroup)view.findViewById(R.id.post_attach_container)).getChildAt(index).setTag(1);
										 ((VideoAttachView)((ViewGroup)view.findViewById(R.id.post_attach_container)).getChildAt(index)).setImageBitmap(bitmap);
										 return;
									 }
								 }
								 index++;
							}
							// When no attachment matched, the bitmap is the commenter photo, set
							// only if this row has that view.
							if(view.findViewById(R.id.ncomm_photo)!=null)
								((ImageView)view.findViewById(R.id.ncomm_photo)).setImageBitmap(bitmap);
						}else{
							((ImageView)view.findViewById(R.id.user_photo)).setImageBitmap(bitmap);
						}
						}catch(Exception x){}
						// Only the first row with a matching tag is updated.
						break;
					}
				}
			});
		}
	}
	
	/**
	 * Row positions are news indexes, because the header wrapper passes positions without headers.
	 */
	protected class NewsAdapter extends BaseAdapter{
		public int getCount(){
			return news.size();
		}
		public Object getItem(int pos){
			return pos;
		}
		public long getItemId(int id){
			return id;
		}
		
		/**
		 * Types 6, 7 and 8 are not clickable; areAllItemsEnabled returning false makes ListView
		 * consult this for each row.
		 */
		public boolean isEnabled(int position){
			return news.get(position).type!=6 && news.get(position).type!=7 && news.get(position).type!=8;
		}
		@Override
		public boolean areAllItemsEnabled(){
			return false;
		}
		
		@Override
		public int getViewTypeCount(){
			return 2;
		}
		/**
		 * Every row reports the same type, so any recycled view is a NewsItemView.
		 */
		@Override
		public int getItemViewType(int pos){
			return 1;
		}
		
		public View getView(int position, View cview, ViewGroup group){
			NewsItemView view;
			// A new view is recorded in visibleViews; its photo click opens the wall of the entry
			// held by the photo's parent NewsItemView.
			if(cview==null){
				view=(NewsItemView)inflate(getContext(), R.layout.news_item, null);
				visibleViews.add(view);
				view.findViewById(R.id.user_photo).setTag(1);
				view.setBackgroundDrawable(new HighlightDrawable());
				view.findViewById(R.id.user_photo).setOnClickListener(new OnClickListener(){
					public void onClick(View v){
						Intent intent=new Intent(getContext(), WallActivity.class);
						intent.putExtra("wall_id", ((NewsItemView)v.getParent()).e.userID);
						getContext().startActivity(intent);
					}
				});
			}else{
				view=(NewsItemView)cview;
				// A recycled view is reset before it is bound to another entry.
				view.reset();
			}
			
			view.setData(news.elementAt(position));
			if(imgLoader.isAlreadyLoaded(news.elementAt(position).userPhotoURL))
				((ImageView)view.findViewById(R.id.user_photo)).setImageBitmap(ImageCache.get(news.elementAt(position).userPhotoURL));
			else
				((ImageView)view.findViewById(R.id.user_photo)).setImageResource(R.drawable.photo_loading);
			// idx is the attachment position, which equals the child index in the container, the
			// same mapping imageLoaded uses.
			int idx=0;
			for(Attachment att:news.elementAt(position).attachments){
				if(att instanceof PhotoAttachment){
					String src=((PhotoAttachment)att).getThumbURL();
					if(imgLoader.isAlreadyLoaded(src) && imgLoader.getImage(src)!=null){
						((ImageView)((ViewGroup)view.findViewById(R.id.post_attach_container)).getChildAt(idx)).setImageBitmap(imgLoader.getImage(src));
						((FixedSizeImageView)((ViewGroup)view.findViewById(R.id.post_attach_container)).getChildAt(idx)).dontAnimate();
					}else{
						((ImageView)((ViewGroup)view.findViewById(R.id.post_attach_container)).getChildAt(idx)).setImageResource(R.drawable.photo_placeholder);
					}
				}
				if(att instanceof VideoAttachment){
					String src=((VideoAttachment)att).image;
					if(imgLoader.isAlreadyLoaded(src))
						((VideoAttachView)((ViewGroup)view.findViewById(R.id.post_attach_container)).getChildAt(idx)).setImageBitmap(imgLoader.getImage(src));
				}
				idx++;
			}
			if(news.elementAt(position).lastComment!=null){
				if(imgLoader.isAlreadyLoaded(news.elementAt(position).lastCommentUserPhoto))
					((ImageView)view.findViewById(R.id.ncomm_photo)).setImageBitmap(imgLoader.getImage(news.elementAt(position).lastCommentUserPhoto));
				else
					((ImageView)view.findViewById(R.id.ncomm_photo)).setImageResource(R.drawable.photo_loading);

			}
			// Type 8 rows skip this; position 0 marks the highlight background as first.
			if(news.get(position).type!=8)
				((HighlightDrawable)view.getBackground()).setFirst(position==0);
			// The tag lets imageLoaded find this row by news index.
			view.setTag(position);
			return view;
		}
	}
	
	public void deselectAll(){
		post(new Runnable(){
			public void run(){
				for(View v:visibleViews)
					((NewsItemView)v).deselect();
			}
		});
	}
	
	/**
	 * list.refresh leads through onRefresh to loadData(true); prepend keeps the current entries
	 * and adds new ones on top.
	 */
	public void refresh(boolean prepend){
		prependNewEntries=prepend;
		refreshingOnStart=true;
		list.refresh();
	}
	
	public String getLastUpdatedTime(){
		return lastUpdateTime>0 ? (getResources().getString(R.string.updated)+" "+Global.langDateRelativeNoDiff(lastUpdateTime, getResources())) : (getResources().getString(R.string.not_updated));
	}
	
	/**
	 * Images are released after 300 ms, so a quick onResume in that window cancels the release.
	 */
	public void onPause(){
		postDelayed(onPauseRunnable=new Runnable(){
			public void run(){
				Global.removeImages(list);
				imgLoader.clear();
				onPauseRunnable=null;
			}
		}, 300L);
	}
	
	public void onResume(){
		if(onPauseRunnable!=null){
			removeCallbacks(onPauseRunnable);
			onPauseRunnable=null;
		}
		imgLoader.activate();
		// Loads from one row before the first visible one: with first 3 and last 7, the start is 2
		// and the count 6.
		imgLoader.load(list.getFirstVisiblePosition()-1, list.getLastVisiblePosition()-list.getFirstVisiblePosition()+2);
	}
	
	/**
	 * Dragging past 10 scaled pixels fades out the empty label and the spinner once, with tag 0
	 * marking the faded state; dropping back under the threshold fades them in and clears the tag.
	 */
	public void onScrolled(float offset){
		if(offset>Global.scale(10)){
			if(noNewsView.getTag()==null){
				AlphaAnimation aa=new AlphaAnimation(1f, 0f);
				aa.setFillAfter(true);
				aa.setDuration(200L);
				if(noNewsView.getVisibility()==View.VISIBLE)
					noNewsView.startAnimation(aa);
				if(bigProgress.getVisibility()==View.VISIBLE)
					bigProgress.startAnimation(aa);
				noNewsView.setTag(0);
			}
		}else if(Integer.valueOf(0).equals(noNewsView.getTag())){
			AlphaAnimation aa=new AlphaAnimation(0f, 1f);
			aa.setFillAfter(true);
			aa.setDuration(200L);
			if(noNewsView.getVisibility()==View.VISIBLE)
				noNewsView.startAnimation(aa);
			if(bigProgress.getVisibility()==View.VISIBLE)
				bigProgress.startAnimation(aa);
			noNewsView.setTag(null);
		}
	}
}
