/*
 * Displays a friend list inside a pull-to-refresh list, with a search bar as the list header, a
 * spinner footer, and centred "no results" and progress overlays drawn above it. setList supplies
 * the friends, and updateDisplayableList filters them into displayableList and rebuilds a
 * first-letter searchIndex. Typing runs updateSearch, which does a local prefix search (plus a
 * transliterated variant) and enables paging. Scrolling to the end then calls doGlobalSearch,
 * which pages server results into globalSearchResults and buffers extras in
 * preloadedSearchResults. FriendListAdapter and SearchUserPhotosAdapter read the same three
 * vectors in the same section order, and clicks either open a wall screen or go to
 * OnSelectListener.
 */
package com.syvitix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.MessagesSearchDialogs;
import com.syvitix.android.api.UsersSearch;
import com.syvitix.android.ui.HighlightDrawable;
import com.syvitix.android.ui.ListImageLoader;
import com.syvitix.android.ui.ListImageLoaderAdapter;
import com.syvitix.android.ui.MultiSectionAdapter;
import com.syvitix.android.ui.RefreshableListView;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class FriendListView extends FrameLayout implements AbsListView.OnScrollListener, RefreshableListView.OnRefreshListener{
	/**
	 * Highlight modes read by getView, and they affect only rows from displayableList:
	 * HL_FIRSTNAME bolds the first name, HL_LASTNAME bolds the rest of the name, and any other
	 * value bolds the whole name.
	 */
	public static final int HL_NONE=0;
	public static final int HL_FIRSTNAME=1;
	public static final int HL_LASTNAME=2;
	
	/**
	 * Server search results for the current query, appended a page at a time and shown as the
	 * second section while searching.
	 */
	private Vector<UserProfile> globalSearchResults=new Vector<UserProfile>();
	/**
	 * The caller's Vector from setList is held as is and is the source for displayableList and
	 * searchIndex.
	 */
	private Vector<UserProfile> friends=new Vector<UserProfile>();
	/**
	 * Friends currently shown: all friends, only online ones, or the local search matches.
	 */
	private Vector<UserProfile> displayableList=new Vector<UserProfile>();
	/**
	 * Shown as section 0 above all friends, but only while not searching.
	 */
	private Vector<UserProfile> firstHints=new Vector<UserProfile>();
	/**
	 * Server results already fetched but not yet shown; onScroll moves them into
	 * globalSearchResults when the user reaches the end.
	 */
	private Vector<UserProfile> preloadedSearchResults=new Vector<UserProfile>();
	private boolean moreAvailable=false;
	private String currentQuery="";
	private boolean dataLoading=false;
	/**
	 * Recreated on every scroll event, so photos load only once scrolling has been quiet for 300
	 * ms.
	 */
	private Timer timer=null;
	private ProgressBar bigProgress;
	private TextView noResultsView;
	private FrameLayout footerView;
	/**
	 * Every row view the adapter ever inflated, kept so that imageLoaded can find a row by its
	 * photo-URL tag and deselectAll can reach each row.
	 */
	private Vector<View> visibleViews=new Vector<View>();
	private Vector<Integer> visibleIDs=new Vector<Integer>();
	private View searchBar;
	/**
	 * First visible position and visible count from the last onScroll, passed to the image loader.
	 */
	private int viStart, viCount;
	private boolean showOnlineOnly=false;
	private boolean searching=false, globalSearchEnabled=true;
	/**
	 * Maps the lowercased first letter of a first or last name to the friends filed under it.
	 */
	private ConcurrentHashMap<String, Vector<UserProfile>> searchIndex=new ConcurrentHashMap<String, Vector<UserProfile>>();
	private ListImageLoader imgLoader;
	private OnSelectListener selectListener=null;
	private RefreshableListView list;
	private EditText searchEdit;
	private APIRequest currentSearchRequest=null;
	private int highlightMode=HL_NONE;
	/**
	 * Seconds since the epoch at the last setList; 0 means the list has never been set.
	 */
	private int lastUpdate;
	private boolean selectMode=false;
	/**
	 * When true, the next user search fetches 50 results into preloadedSearchResults instead of
	 * showing them.
	 */
	private boolean preloading;
	/**
	 * Set when the end of the list is reached while preloading is still flagged, so the next
	 * successful search starts a prefetch.
	 */
	private boolean preloadOnReady;
	private Runnable pendingClear;
	/**
	 * One span instance is shared by every row's name. It draws in Global.boldFont, white when the
	 * row is pressed or selected and blue otherwise.
	 */
	private StyleSpan boldSpan=new StyleSpan(Typeface.BOLD){
		@Override
		public void updateDrawState(TextPaint ds){
			ds.setTypeface(Global.boldFont);
			ds.setColor(Global.isPressedOrSelected(ds.drawableState) ? 0xFFFFFFFF : 0xFF4D6A8B);
		}
	};

	public FriendListView(Context context){
		super(context);
		init();
	}

	public FriendListView(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}

	public FriendListView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Builds the list with a search-bar header and a spinner footer, then adds noResultsView and
	 * bigProgress after it, so they draw on top. The search bar stays INVISIBLE until updateList
	 * first sees items.
	 */
	private void init(){
		setBackgroundColor(0xFFFFFFFF);
		footerView=new FrameLayout(getContext());
		ProgressBar pb=new ProgressBar(getContext());
		pb.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(Global.scale(30), Global.scale(30));
		lp.gravity=Gravity.CENTER;
		pb.setLayoutParams(lp);
		footerView.setPadding(0, Global.scale(7), 0, Global.scale(7));
		footerView.addView(pb);
		searchBar=inflate(getContext(), R.layout.search_bar, null);
		list=new RefreshableListView(getContext());
		// The header is not selectable, and because it takes list position 0, adapter positions
		// are offset by getHeaderViewsCount.
		list.addHeaderView(searchBar, null, false);
		list.addFooterView(footerView, null, false);
		list.setAdapter(new FriendListAdapter());
		list.setDivider(null);
		list.setCacheColorHint(0xFFFFFFFF);
		list.setBackgroundColor(0xFFFFFFFF);
		list.setVerticalFadingEdgeEnabled(false);
		list.setOnScrollListener(this);
		list.setOnRefreshListener(this);
		addView(list);
		searchEdit=(EditText)searchBar.findViewById(R.id.search_edit);
		searchEdit.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){
				// Each keystroke reruns updateSearch, which cancels any server request still in
				// flight.
				searchBar.findViewById(R.id.search_clear).setVisibility(s.length()>0 ? View.VISIBLE : View.GONE);
				updateSearch(s.toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			
			@Override
			public void afterTextChanged(Editable s){}
		});
		searchBar.findViewById(R.id.search_clear).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				searchEdit.setText("");
				updateSearch("");
				searchBar.findViewById(R.id.search_clear).setVisibility(View.GONE);
			}
		});
		showSmallProgress(false);
		searchBar.setVisibility(View.INVISIBLE);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int pos, long id){
				Intent intent;
				// getItemId returns 0 when its lookup fails, so the uid is taken from firstHints
				// at pos minus one minus the header count. For example, pos 3 with one header view
				// gives firstHints[1]. Any exception leaves id at 0.
				if(id==0){
					try{
						id=firstHints.get(pos-1-list.getHeaderViewsCount()).uid;
					}catch(Exception x){
					}
				}
				// In single-select mode the full profile is taken from displayableList, then from
				// globalSearchResults. If neither has a match, the listener gets a bare profile
				// carrying only the uid. selectListener is used without a null check.
				if(selectMode){
					if(!multiSelect){
						UserProfile up=new UserProfile();
						up.uid=(int)id;
						for(UserProfile p:displayableList){
							if(p.uid==up.uid){
								selectListener.onSelect(p);
								return;
							}
						}
						for(UserProfile p:globalSearchResults){
							if(p.uid==up.uid){
								selectListener.onSelect(p);
								return;
							}
						}
						selectListener.onSelect(up);
					}else{
						UserProfile up=new UserProfile();
						up.uid=(int)id;
						for(UserProfile p:displayableList){
							if(p.uid==up.uid)
								up=p;
						}
						if(selectedUsers.contains(up)){
							selectedUsers.remove(up);
						}else{
							selectedUsers.add(up);
						}
						((ImageView)view.findViewById(R.id.flist_item_check)).setImageResource(selectedUsers.contains(up) ? R.drawable.checkbox_on : R.drawable.checkbox_off);
						selectListener.onMultiSelectChanged(selectedUsers.size());
					}
					return;
				}else{
					// Outside select mode, the tapped uid opens WallActivity as the "wall_id"
					// extra.
					intent=new Intent(getContext(), WallActivity.class);
					intent.putExtra("wall_id", (int)id);
				}
				
				getContext().startActivity(intent);
			}
		});
		imgLoader=new ListImageLoader();
		imgLoader.setAdapter(new SearchUserPhotosAdapter());
		
		noResultsView=new TextView(getContext());
		noResultsView.setTextColor(0xFF777777);
		noResultsView.setText(R.string.no_friends);
		noResultsView.setTextSize(17);
		noResultsView.setGravity(Gravity.CENTER);
		noResultsView.setVisibility(View.GONE);
		FrameLayout.LayoutParams lparams=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lparams.gravity=Gravity.CENTER;
		noResultsView.setLayoutParams(lparams);
		addView(noResultsView);
		
		bigProgress=new ProgressBar(getContext());
		bigProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity=Gravity.CENTER;
		bigProgress.setLayoutParams(params);
		bigProgress.setVisibility(View.VISIBLE);
		addView(bigProgress);
	}
	
	/**
	 * Returns the live list that multi-select mutates.
	 */
	public ArrayList<UserProfile> getSelectedUsers(){
		return selectedUsers;
	}
	
	/**
	 * Multi-select turns off the post-click highlight. Rows that are already inflated keep their
	 * old layout, because getView picks the layout only when inflating.
	 */
	public void setSelectMode(boolean enabled, boolean multi){
		selectMode=enabled;
		multiSelect=multi;
		list.setHighlightAfterClick(!multi);
		list.setSelection(0);
	}
	
	/**
	 * Replaces searchIndex with an empty map, then fills it. Each friend is filed under the first
	 * letter of the first name, and also under the last name's letter when that differs: "Anna
	 * Ivanova" goes under "a" and "i", while "Anna Adams" goes only under "a". A friend with an
	 * empty first name is never indexed. If friends changes during the loop, the index stays
	 * partial and is rebuilt 200 ms later on the UI thread.
	 */
	private synchronized void createSearchIndex(){
		long t1=System.currentTimeMillis();
		searchIndex=new ConcurrentHashMap<String, Vector<UserProfile>>();
		try{
			for(UserProfile u:friends){
				String c1=null;
				String c2=null;
				if(u==null)
					continue;
				if(u.firstName.length()>0)
					c1=u.firstName.substring(0, 1).toLowerCase();
				if(u.lastName.length()>0)
					c2=u.lastName.substring(0, 1).toLowerCase();
				if(c1!=null){
					if(!searchIndex.containsKey(c1))
						searchIndex.put(c1, new Vector<UserProfile>());
					searchIndex.get(c1).add(u);
				}
				if(c1!=null && c2!=null && !c1.equals(c2)){
					if(!searchIndex.containsKey(c2))
						searchIndex.put(c2, new Vector<UserProfile>());
					searchIndex.get(c2).add(u);
				}
			}
		}catch(ConcurrentModificationException x){
			postDelayed(new Runnable(){
				@Override
				public void run(){
					createSearchIndex();
				}
			}, 200);
		}
		Log.d("vk", "created index in "+(System.currentTimeMillis()-t1)+"ms");
	}
	
	/**
	 * Hides the initial spinner, adopts the caller's Vector without copying it, refilters and
	 * reindexes it, refreshes the rows, and stamps lastUpdate.
	 */
	public void setList(Vector<UserProfile> friendlist, boolean onlineOnly){
		bigProgress.clearAnimation();
		noResultsView.clearAnimation();
		bigProgress.setVisibility(View.GONE);
		showOnlineOnly=onlineOnly;
		noResultsView.setText(showOnlineOnly ? R.string.no_online_friends : R.string.no_friends);
		friends=friendlist;
		updateDisplayableList();
		updateList();
		lastUpdate=(int)(System.currentTimeMillis()/1000);
	}
	
	public void enableGlobalSearch(boolean enable){
		globalSearchEnabled=enable;
	}
	
	/**
	 * Rebuilds displayableList from friends, applying the online filter. While searching, the
	 * current query is rerun before createSearchIndex, so it matches against the index built from
	 * the previous friends list. The empty view is only shown here; updateList hides it.
	 */
	public synchronized void updateDisplayableList(){
		if(showOnlineOnly){
			displayableList.clear();
			for(UserProfile up:friends){
				if(up==null)
					continue;
				if(up.online>0)
					displayableList.add(up);
			}
		}else{
			displayableList.clear();
			displayableList.addAll(friends);
		}
		if(displayableList.size()==0 && !searching){
			noResultsView.setText(showOnlineOnly ? R.string.no_online_friends : R.string.no_friends);
			noResultsView.setVisibility(View.VISIBLE);
		}
		if(searching)
			updateSearch(currentQuery);
		createSearchIndex();
	}
	
	/**
	 * Cancels pending photo loads and any server request, clearing dataLoading so a new request
	 * can start. An empty query leaves search mode. Any other query resets paging: server results
	 * are cleared, and moreAvailable lets the next end-of-list scroll start a server search.
	 */
	private void updateSearch(String q){
		imgLoader.cancel();
		if(currentSearchRequest!=null){
			currentSearchRequest.cancel();
			currentSearchRequest=null;
			dataLoading=false;
		}
		if(q.length()==0){
			searching=false;
			updateDisplayableList();
			updateList();
		}else{
			currentQuery=q;
			searching=true;
			moreAvailable=true;
			globalSearchResults.clear();
			doLocalSearch(q);
			updateList();
		}
	}
	
	/**
	 * Parallel tables used for character-by-character replacement. Multi-letter Latin entries come
	 * before their single letters, so "sch" is replaced before "s", "c" or "h" in the reverse
	 * direction. Entries with an empty Latin side are skipped when converting back.
	 */
	private static final String[] translit1={"щ", "ж", "ч", "ш", "ю", "я", "а", "б", "в", "г", "д", "е", "з", "и", "й", "к", "л", "м", "н", "о", "п", "р", "с", "т", "у", "ф", "х", "ц", "ъ", "ы", "ь", "э"};
	private static final String[] translit2={"sch", "zh", "ch", "sh", "yu", "ya", "a", "b", "v", "g", "d", "e", "z", "i", "j", "k", "l", "m", "n", "o", "p", "r", "s", "t", "u", "f", "h", "c", "", "y", "", "e"};
	/**
	 * Both directions are computed, and the Cyrillic-to-Latin result is used unless it left the
	 * query unchanged. For example, "sha" has no Cyrillic, so the reverse conversion is used: "sh"
	 * becomes "ш" and "a" becomes "а", giving "ша".
	 */
	private void doLocalSearch(String query){
		String sstr=query.toLowerCase();
		String sstr_translit1=sstr, sstr_translit2=sstr;
		for(int i=0;i<translit1.length;i++){
			sstr_translit1=sstr_translit1.replace(translit1[i], translit2[i]);
			if(translit2[i].length()>0)
				sstr_translit2=sstr_translit2.replace(translit2[i], translit1[i]);
		}
		// Cyrillic input gets a Latin variant, Latin input a Cyrillic one
		String sstr_translit=sstr_translit1.equals(sstr) ? sstr_translit2 : sstr_translit1;
		
		if(query.length()==0){
			searching=false;
		}else{
			displayableList.clear();
			searching=true;
			// Only friends filed under the query's first character are scanned. Because the index
			// keys are first letters of names, this bucket holds every possible prefix match. The
			// online filter is reapplied here, since displayableList has just been cleared.
			Vector<UserProfile> st=searchIndex.get(sstr.substring(0, 1));
			if(st!=null){
				for(UserProfile u:st){
					if((u.firstName.toLowerCase().startsWith(sstr) || u.lastName.toLowerCase().startsWith(sstr)) && ((showOnlineOnly && u.online>0) || !showOnlineOnly)){
						displayableList.add(u);
					}
				}
			}
			// A query made only of letters whose Latin form is empty, such as "ъ", transliterates
			// to "", so the second pass is skipped. Matches from the variant are appended without
			// duplicates.
			if(sstr_translit.length()>0){
				st=searchIndex.get(sstr_translit.substring(0, 1));
				if(st!=null){
					for(UserProfile u:st){
						if((u.firstName.toLowerCase().startsWith(sstr_translit) || u.lastName.toLowerCase().startsWith(sstr_translit)) && ((showOnlineOnly && u.online>0) || !showOnlineOnly)){
							if(!displayableList.contains(u)) displayableList.add(u);
						}
					}
				}
			}
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev){
		// Any touch-down while the search bar holds focus hides the soft keyboard; the event is
		// still dispatched as usual.
		if(ev.getAction()==MotionEvent.ACTION_DOWN && searchBar.findFocus()!=null){
			InputMethodManager inputManager=(InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(searchBar.findFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		return super.onInterceptTouchEvent(ev);
	}
	
	/**
	 * When true, global search looks up dialogs in a single request (moreAvailable becomes false
	 * afterwards) and section headers are hidden.
	 */
	public boolean searchChats=false;
	private void doGlobalSearch(String q){
		// A repeat call for the query already loading is ignored; any other call cancels the
		// previous request.
		if(dataLoading && q.equals(currentQuery))
			return;
		if(this.currentSearchRequest!=null){
			currentSearchRequest.cancel();
			currentSearchRequest=null;
		}
		noResultsView.setVisibility(View.GONE);
		currentQuery=q;
		dataLoading=true;
		showSmallProgress(true);
		if(searchChats){
			currentSearchRequest=(MessagesSearchDialogs)new MessagesSearchDialogs(q).setCallback(new MessagesSearchDialogs.Callback(){
				@Override
				public void success(ArrayList<UserProfile> results) {
					currentSearchRequest=null;
					if(results.size()==0){
						noResultsView.setText(R.string.nothing_found);
						noResultsView.setVisibility(View.VISIBLE);
					}
					for(UserProfile p:results){
						boolean contains=false;
						for(UserProfile p2:displayableList){
							if(p2.uid==p.uid){
								contains=true;
								break;
							}
						}
						if(!contains)
							globalSearchResults.add(p);
					}
					moreAvailable=false;
					showSmallProgress(moreAvailable);
					updateList();
					dataLoading=false;
					if(viCount==0)
						viCount=list.getHeight()/Global.scale(58);
					imgLoader.load(viStart, viCount);
				}

				@Override
				public void fail(int ecode, String emsg) {
					currentSearchRequest=null;
					Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
					showSmallProgress(moreAvailable);
					dataLoading=false;
				}
			}).exec(this);
		}else
		currentSearchRequest=(UsersSearch)new UsersSearch(q, globalSearchResults.size(), preloading ? 50 : 100).setCallback(new UsersSearch.Callback(){
			@Override
			public void success(UserProfile[] foundUsers, int total){
				currentSearchRequest=null;
				if(total==0 && foundUsers.length==0){
					noResultsView.setText(R.string.nothing_found);
					noResultsView.setVisibility(View.VISIBLE);
				}
				Vector<UserProfile> results=new Vector<UserProfile>();
				for(UserProfile p:foundUsers){
					results.add(p);
				}
				if(preloading){
					preloadedSearchResults.addAll(results);
				}else{
					// A normal response of 100 shows 50 and buffers 50. The next end-of-list
					// scroll moves that buffer into view and prefetches 50 more from offset 100.
					if(results.size()>50){
						globalSearchResults.addAll(results.subList(0, 50));
						preloadedSearchResults.addAll(results.subList(50, results.size()));
					}else{
						globalSearchResults.addAll(results);
					}
				}
				preloading=false;
				if(preloadOnReady){
					preloading=true;
					preloadOnReady=false;
					doGlobalSearch(currentQuery);
				}
				// Paging stops once the shown count reaches the server total; buffered results are
				// not counted.
				moreAvailable=total<=globalSearchResults.size() ? false : true;
				showSmallProgress(moreAvailable);
				updateList();
				dataLoading=false;
				if(viCount==0)
					viCount=list.getHeight()/Global.scale(58);
				imgLoader.load(viStart, viCount);
			}

			@Override
			public void fail(int ecode, String emsg){
				currentSearchRequest=null;
				Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
				showSmallProgress(moreAvailable);
				dataLoading=false;
			}
		}).exec(this);
	}
	
	@Override
	public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount){
		if(timer!=null)
			timer.cancel();
		timer=new Timer();
		timer.schedule(new ScrollStopTimerTask(), 300);
		
		viCount=visibleItemCount;
		viStart=firstVisibleItem;
		
		if(firstVisibleItem+visibleItemCount==totalItemCount && !dataLoading && visibleItemCount!=0 && totalItemCount!=0 && moreAvailable && globalSearchEnabled){
			// When preloading is still set while nothing is loading, no request is sent; the flags
			// are only swapped so the next successful search starts a prefetch.
			if(preloading){
				preloading=false;
				preloadOnReady=true;
			}else if(preloadedSearchResults.size()>0){
				globalSearchResults.addAll(preloadedSearchResults);
				updateList();
				preloadedSearchResults.clear();
				preloading=true;
				doGlobalSearch(currentQuery);
			}else{
				doGlobalSearch(currentQuery);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView listView, int scrollState){
		// Photo loads stop once the finger starts dragging; ScrollStopTimerTask restarts them
		// after scrolling settles.
		if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
			imgLoader.cancel();
		}
	}

	public void deselectAll(){
		// Every row view ever inflated is cast to HLRelativeLayout, so both row layouts need that
		// root type.
		for(View view:visibleViews){
			((HLRelativeLayout)view).deselect();
		}
	}

	/**
	 * Posts the refresh to the UI thread, so the context must be an Activity. The first time the
	 * list has items, it jumps to position 2 and reveals the search bar.
	 */
	public void updateList(){
		imgLoader.cancel();
		((Activity)getContext()).runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if(displayableList.size()>0 || globalSearchResults.size()>0){
					noResultsView.setVisibility(View.GONE);
				}
				((BaseAdapter)((HeaderViewListAdapter)list.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
				if(list.getCount()>0 && firstLoad){
					list.setSelection(2);
					searchBar.setVisibility(View.VISIBLE);
					firstLoad=false;
				}
			}
		});
	}
	
	/**
	 * The footer spinner also signals that more results can be fetched.
	 */
	private void showSmallProgress(boolean show){
		footerView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private class ScrollStopTimerTask extends TimerTask{
		/**
		 * Runs on the Timer's background thread.
		 */
		public void run(){
			imgLoader.load(viStart, viCount);
		}
	}

	/**
	 * Section layout: while not searching with hints, hints come first, then friends. Otherwise
	 * displayableList comes first, then globalSearchResults. There is a single section when
	 * neither applies.
	 */
	private class FriendListAdapter extends MultiSectionAdapter{
		@Override
		public View getView(int section, int item, View view){
			// first is always true, so only item 0 of each section is marked first.
			boolean first=true, applyHighlight=false;
			if(view==null){
				view=inflate(getContext(), multiSelect ? R.layout.friend_list_item_multiselect : R.layout.friend_list_item, null);
				visibleViews.add(view);
				view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, Global.scale(58)));
				view.setBackgroundDrawable(new HighlightDrawable());
				Global.setFontOnAll(view);
			}
			// An empty profile stands in when the section is unmatched. The row is tagged with the
			// photo URL so imageLoaded can find it, and any exception below leaves the row only
			// partly bound.
			UserProfile profile=new UserProfile();
			if(!searching && firstHints.size()>0){
				switch(section){
					case 0:
						profile=firstHints.elementAt(item);
						applyHighlight=false;
						break;	
					case 1:
						applyHighlight=true;
						profile=displayableList.elementAt(item);
						break;	
				}
			}else{
				switch(section){
					case 0:
						applyHighlight=true;
						profile=displayableList.elementAt(item);
						break;	
					case 1:
						profile=globalSearchResults.elementAt(item);
						applyHighlight=false;
						break;	
				}
			}
			try{
				view.setTag(profile.photo);
				CharSequence uname;
				String fullName=profile.fullName;
				Editable editable=Editable.Factory.getInstance().newEditable(profile.firstName+" "+profile.lastName);
				// applyHighlight is true only for friend rows, so hint and global rows always get
				// a whole-name bold.
				if(highlightMode==HL_FIRSTNAME && applyHighlight){
					editable.setSpan(boldSpan, 0, profile.firstName.length(), 0);
				}else if(highlightMode==HL_LASTNAME && applyHighlight){
					editable.setSpan(boldSpan, profile.firstName.length(), editable.length(), 0);
				}else{
					editable.setSpan(boldSpan, 0, editable.length(), 0);
				}
				uname=editable;
				((android.widget.TextView)view.findViewById(R.id.flist_item_text)).setText(uname);
				// ids above 2000000000 are multi-user chats
				if(profile.uid>2000000000){
					((ImageView)view.findViewById(R.id.flist_item_photo)).setImageResource(R.drawable.ic_chat_multi);
				}else if(imgLoader.isAlreadyLoaded(profile.photo)){
					((ImageView)view.findViewById(R.id.flist_item_photo)).setImageBitmap(imgLoader.getImage(profile.photo));
				}else{
					((ImageView)view.findViewById(R.id.flist_item_photo)).setImageResource(R.drawable.photo_loading);
				}
				view.findViewById(R.id.flist_item_online).setVisibility(profile.online>0 ? View.VISIBLE : View.GONE);
				if(multiSelect)
					((ImageView)view.findViewById(R.id.flist_item_check)).setImageResource(selectedUsers.contains(profile) ? R.drawable.checkbox_on : R.drawable.checkbox_off);
			}catch(Exception x){
			}
			((HighlightDrawable)view.getBackground()).setFirst(item==0 ? first : false);
			return view;
		}

		@Override
		public boolean isSectionHeaderVisible(int section){
			// Headers are hidden for chat search. While searching they are shown only for
			// non-empty sections, and otherwise only when hints exist.
			if(searchChats)
				return false;
			if(searching && globalSearchEnabled){
				if(section==0)
					return displayableList.size()>0;
				else
					return globalSearchResults.size()>0;
			}else{
				return firstHints.size()>0;
			}
		}

		@Override
		public int getSectionCount(){
			// Searching always gives two sections, even with global search disabled, in which case
			// the second is normally empty.
			return (searching || firstHints.size()>0) ? 2 : 1;
		}

		@Override
		public int getItemCount(int section){
			if(!searching && firstHints.size()>0){
				switch(section){
					case 0:
						return firstHints.size();
					case 1:
						return displayableList.size();
				}
			}else{
				switch(section){
					case 0:
						return displayableList.size();
					case 1:
						return globalSearchResults.size();
				}
			}
			return 0;
		}

		@Override
		public long getItemId(int section, int item){
			try{
				if(!searching && firstHints.size()>0){
					switch(section){
						case 0:
							return firstHints.elementAt(item).uid;
						case 1:
							return displayableList.elementAt(item).uid;
					}
				}else{
					switch(section){
						case 0:
							return displayableList.elementAt(item).uid;
						case 1:
							return globalSearchResults.elementAt(item).uid;
					}
				}
			}catch(Exception x){
			}
			return 0;
		}

		@Override
		public String getSectionTitle(int section){
			if(searching){
				switch(section){
					case 0:
						return getResources().getString(R.string.search_friends);
					case 1:
						return getResources().getString(R.string.search_global);
				}
			}else if(firstHints.size()>0){
				switch(section){
					case 0:
						return getResources().getString(R.string.important_friends);
					case 1:
						return getResources().getString(R.string.all_friends);
				}
			}
			return "";
		}

	}

	/**
	 * Maps the image loader's flat positions across the same sections as FriendListAdapter,
	 * without headers. For example, with 3 hints and no search, pos 4 maps to displayableList[1].
	 */
	private class SearchUserPhotosAdapter extends ListImageLoaderAdapter{
		@Override
		public int getImageCountForItem(int pos){
			return 1;
		}

		@Override
		public int getItemCount(){
			return searching ? (displayableList.size()+globalSearchResults.size()) : (displayableList.size()+firstHints.size());
		}

		@Override
		public String getImageURL(int pos, int n){
			String url;
			try{
				if(!searching){
					if(pos<firstHints.size()){
						return firstHints.elementAt(pos).photo;
					}else{
						pos-=firstHints.size();
					}
				}
				if(pos<displayableList.size()){
					url=displayableList.elementAt(pos).photo;
				}else{
					url=globalSearchResults.elementAt(pos-displayableList.size()).photo;
				}
			}catch(Exception x){
				// On a bad position the sizes are logged and "" is returned as the URL.
				Log.e("vk", "exception "+pos+"; "+displayableList.size()+", "+globalSearchResults.size());
				url="";
			}
			return url;
		}

		@Override
		public void imageLoaded(int pos, int n, final Bitmap bitmap){
			String url=getImageURL(pos, n);
			View targetView=null;
			for(View view:visibleViews){
				if(url!=null && url.equals(view.getTag())){
					targetView=view;
					break;
				}
			}
			if(targetView!=null){
				final View targetView2=targetView;
				targetView.post(new Runnable(){
					@Override
					public void run(){
						((ImageView)targetView2.findViewById(R.id.flist_item_photo)).setImageBitmap(bitmap);
					}
				});
			}
		}
	}

	/**
	 * onRefresh fires on pull-to-refresh, and onMultiSelectChanged receives the new selection
	 * count.
	 */
	public interface OnSelectListener{
		public void onSelect(UserProfile u);
		public void onRefresh();
		public void onMultiSelectChanged(int count);
	}

	public void setOnSelectListener(OnSelectListener listener){
		selectListener=listener;
	}

	public void setHighlightMode(int mode){
		highlightMode=mode;
		updateList();
	}

	/**
	 * Copies the given users; null clears the hints.
	 */
	public void setFirstHints(Vector<UserProfile> users){
		firstHints.clear();
		if(users!=null)
			firstHints.addAll(users);
		updateList();
	}
	
	/**
	 * Ends the pull-to-refresh state started by onRefresh.
	 */
	public void refreshDone(){
		list.refreshDone();
	}
	
	@Override
	public void onRefresh(){
		if(selectListener!=null)
			selectListener.onRefresh();
	}

	@Override
	public String getLastUpdatedTime(){
		// Shows the relative time of the last setList, or a "not updated" string while lastUpdate
		// is 0.
		return lastUpdate>0 ? getResources().getString(R.string.updated)+" "+Global.langDateRelativeNoDiff(lastUpdate, getResources()) : getResources().getString(R.string.not_updated);
	}
	
	/**
	 * Images are freed 300 ms later; an onResume within that window cancels this through
	 * pendingClear.
	 */
	public void onPause(){
		postDelayed(pendingClear=new Runnable(){
			@Override
			public void run(){
				Global.removeImages(list);
				imgLoader.clear();
			}
		}, 300);
	}
	
	/**
	 * Reactivates the loader, reloads the visible range, and invalidates the adapter 10 ms later
	 * so the rows rebind.
	 */
	public void onResume(){
		removeCallbacks(pendingClear);
		imgLoader.activate();
		imgLoader.load(viStart, viCount);
		postDelayed(new Runnable(){
			@Override
			public void run(){
				try{
					((BaseAdapter)((HeaderViewListAdapter)list.getAdapter()).getWrappedAdapter()).notifyDataSetInvalidated();
				}catch(Exception x){}
			}
		}, 10);
	}

	@Override
	public void onScrolled(float offset){
		// Pulling past 10 scaled units fades the overlays out after 300 ms, and tag 0 marks them
		// as faded. Moving back within that distance fades them in and resets the tag to null.
		if(offset>Global.scale(10)){
			if(noResultsView.getTag()==null){
				postDelayed(new Runnable(){
					@Override
					public void run(){
						AlphaAnimation aa=new AlphaAnimation(1f, 0f);
						aa.setFillAfter(true);
						aa.setDuration(200);
						if(noResultsView.getVisibility()==View.VISIBLE)
							noResultsView.startAnimation(aa);
						if(bigProgress.getVisibility()==View.VISIBLE)
							bigProgress.startAnimation(aa);
						noResultsView.setTag(0);
					}
				}, 300);
			}
		}else if(Integer.valueOf(0).equals(noResultsView.getTag())){
			postDelayed(new Runnable(){
				@Override
				public void run(){
					AlphaAnimation aa=new AlphaAnimation(0f, 1f);
					aa.setFillAfter(true);
					aa.setDuration(200);
					if(noResultsView.getVisibility()==View.VISIBLE)
						noResultsView.startAnimation(aa);
					if(bigProgress.getVisibility()==View.VISIBLE)
						bigProgress.startAnimation(aa);
					noResultsView.setTag(null);
				}
			}, 300);
		}
	}
	
	/**
	 * Cleared by updateList once the list first has items.
	 */
	private boolean firstLoad=true;
	/**
	 * Chooses the row layout and click handling; set through setSelectMode.
	 */
	private boolean multiSelect=false;
	/**
	 * Toggled by multi-select clicks and read by getView to draw the checkboxes.
	 */
	private ArrayList<UserProfile> selectedUsers=new ArrayList<UserProfile>();
}
