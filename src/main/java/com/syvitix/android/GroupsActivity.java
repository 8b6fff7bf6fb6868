/*
 * Shows a user's groups in one sectioned list: pending invitations, up to three upcoming events,
 * all groups, local filter matches and paged server search results. The user id comes from the
 * "uid" extra; the search bar, invitations and cache writes are used only when it equals
 * Global.uid, and a missing extra counts as equal. loadList fetches groups with GroupsGet, fills
 * groups and events, may first show the cached copy, and rebuilds the local search index. Every
 * data change ends in updateList, which refreshes GroupsAdapter and the shared empty view.
 * GroupsImageLoaderAdapter mirrors the adapter's sections so photo loading lines up with list
 * rows.
 */
package com.syvitix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.Group;
import com.syvitix.android.api.GroupInvitation;
import com.syvitix.android.api.GroupsGet;
import com.syvitix.android.api.GroupsGetInvites;
import com.syvitix.android.api.GroupsJoin;
import com.syvitix.android.api.GroupsLeave;
import com.syvitix.android.api.GroupsSearch;
import com.syvitix.android.cache.GroupsCache;
import com.syvitix.android.ui.HighlightDrawable;
import com.syvitix.android.ui.ListImageLoaderWrapper;
import com.syvitix.android.ui.MultiSectionAdapter;
import com.syvitix.android.ui.RefreshableListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class GroupsActivity extends CustomTitleActivity{
	private RefreshableListView groupsList;
	private ProgressBar progress;
	private GroupsAdapter adapter;
	/**
	 * Every group of the shown user; backs section 2 and is the source for events and the local
	 * search index.
	 */
	private Vector<Group> groups=new Vector<Group>();
	/**
	 * Groups with type 1 and a start time later than now, sorted by start time and cut to at most
	 * three.
	 */
	private Vector<Group> events=new Vector<Group>();
	private ListImageLoaderWrapper imgLoader;
	private FrameLayout groupsWrap;
	private TextView text;
	/**
	 * Pending invitations for section 0; loadInvitations only appends to it and accept or decline
	 * remove entries.
	 */
	private ArrayList<GroupInvitation> invitations=new ArrayList<GroupInvitation>();
	/**
	 * Server search results shown in section 4; while it is non-empty sections 0 to 2 report no
	 * rows.
	 */
	private Vector<Group> searchResults=new Vector<Group>();
	private View searchBar;
	private boolean isSearch=true;
	private String searchQuery;
	private ProgressBar searchProgress;
	private FrameLayout searchFooterView;
	/**
	 * searchLoading is true while a request is in flight, searchMoreAvailable while fewer results
	 * are shown than the server total, searchPreloading routes the next response into
	 * preloadedSearchResults, and searchPreloadOnReady asks for a preload once the current request
	 * ends.
	 */
	protected boolean searchLoading=false, searchMoreAvailable=false, searchPreloading=false, searchPreloadOnReady=false;
	private TextView searchEmptyView;
	/**
	 * Posted in onPause and cancelled in onResume, so images are freed only when the pause lasts
	 * 300 ms.
	 */
	private Runnable pendingClear;
	/**
	 * Results already fetched but not yet shown; they are moved into searchResults when the list
	 * is scrolled to its end.
	 */
	private Vector<Group> preloadedSearchResults=new Vector<Group>();
	
	private SearchIndexer<Group> indexer=new SearchIndexer<Group>();
	/**
	 * Current text of the search field; when non-empty, sections 0 to 2 report no rows and section
	 * 3 shows the local matches.
	 */
	private String localSearchQuery="";
	private Vector<Group> localSearchResults=new Vector<Group>();
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// The extra defaults to Global.uid, so a missing "uid" is treated as the user's own list.
		isSearch=getIntent().getIntExtra("uid", Global.uid)==Global.uid;
		
		groupsList=createListView();
		// Stays hidden until data arrives; the GroupsGet callback fades it in and reloadFromCache
		// shows it at once.
		groupsList.setVisibility(View.GONE);
		
		// The search header and the paging footer exist only on the user's own list.
		if(isSearch){
			// The footer holds a small spinner that loadSearch shows while more server results
			// remain.
			searchFooterView=new FrameLayout(this);
			ProgressBar pb=new ProgressBar(this);
			pb.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
			FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(Global.scale(30), Global.scale(30));
			lp.gravity=Gravity.CENTER;
			pb.setLayoutParams(lp);
			pb.setVisibility(View.GONE);
			searchFooterView.setPadding(0, Global.scale(7), 0, Global.scale(7));
			searchFooterView.addView(pb);
			searchBar=View.inflate(this, R.layout.search_bar, null);
			// Header and footer are added as non-selectable, but they still shift positions, so
			// click and image code subtract getHeaderViewsCount.
			groupsList.addHeaderView(searchBar, null, false);
			groupsList.addFooterView(searchFooterView, null, false);
			final EditText searchEdit=(EditText)searchBar.findViewById(R.id.search_edit);
			searchEdit.setHint(R.string.groups_search_hint);
			searchEdit.addTextChangedListener(new TextWatcher(){
				@Override
				public void afterTextChanged(Editable s){}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after){}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count){
					searchBar.findViewById(R.id.search_clear).setVisibility(s.length()>0 ? View.VISIBLE : View.GONE);
				}
			});
			
			// Each keystroke refilters locally and drops any server results and paging state
			// through updateLocalSearch.
			searchEdit.addTextChangedListener(new TextWatcher(){
				@Override
				public void afterTextChanged(Editable s){}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after){}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count){
					updateLocalSearch(s.toString());
				}
			});
			
			// Resets the server search and its paging flags; setting the text to empty also fires
			// the watchers, which empty the local results.
			searchBar.findViewById(R.id.search_clear).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					searchEdit.setText("");
					searchBar.findViewById(R.id.search_clear).setVisibility(View.GONE);
					searchFooterView.getChildAt(0).setVisibility(View.GONE);
					searchResults.clear();
					preloadedSearchResults.clear();
					updateList();
					unfocusSearchField();
					searchQuery="";
					searchMoreAvailable=false;
				}
			});
			searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener(){
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
					// The action is consumed even for an empty field, so no search starts.
					if(searchEdit.getText().toString().length()==0) return true;
					searchQuery=searchEdit.getText().toString();
					if(searchQuery==null || searchQuery.length()==0) return true;
					// Clearing first matters because loadSearch uses the number of shown results
					// as the server offset, so a new query starts at 0.
					searchResults.clear();
					preloadedSearchResults.clear();
					updateList();
					loadSearch();
					searchFooterView.getChildAt(0).setVisibility(View.GONE);
					unfocusSearchField();
					return true;
				}
			});
		}
		
		groupsList.setAdapter(adapter=new GroupsAdapter());
		
		progress=new ProgressBar(this);
		progress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		FrameLayout.LayoutParams pparams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		pparams.gravity=Gravity.CENTER;
		progress.setLayoutParams(pparams);
		
		// Paging: a first request asks for 100 rows, shows 50 and keeps 50 in reserve; reaching
		// the end appends the reserve (now 100 shown) and preloads 50 more from offset 100 into
		// the reserve.
		imgLoader=new ListImageLoaderWrapper(new GroupsImageLoaderAdapter(), groupsList, new ListImageLoaderWrapper.Listener(){
			public void onScrolledToLastItem(){
				// A normal request in flight blocks paging, but a running preload does not; it is
				// handled in the branch below.
				if(searchLoading && !searchPreloading)
					return;
				if(!searchMoreAvailable)
					return;
				if(searchPreloading){
					// a preload is running: show its results as soon as it finishes
					searchPreloading=false;
					searchPreloadOnReady=true;
				}else if(preloadedSearchResults.size()>0){
					Log.i("vk", "append search results "+searchResults.size()+" + "+preloadedSearchResults.size());
					searchResults.addAll(preloadedSearchResults);
					updateList();
					preloadedSearchResults.clear();
					// The next request refills the reserve instead of the visible list.
					searchPreloading=true;
					loadSearch();
				}else{
					loadSearch();
				}
			}
			public void onScrollStarted(){}
			public void onScrollStopped(){}
		});
		
		groupsWrap=new FrameLayout(this);
		groupsWrap.addView(groupsList);
		// The user's own list gets the plain message; another user's list formats its message with
		// the "name0" extra.
		TextView emptyView=getIntent().getIntExtra("uid", Global.uid)==Global.uid ? createEmptyView(R.string.no_groups, null) : createEmptyView(R.string.no_groups_o, getIntent().getStringExtra("name0"));
		groupsWrap.addView(emptyView);
		groupsWrap.addView(progress);
		groupsWrap.setBackgroundColor(0xffffffff);
		setContentView(groupsWrap);
		
		// One TextView serves as the empty view for the group list, for search results and for the
		// private-list message.
		searchEmptyView=emptyView;
		text=emptyView;

		loadList();
		
		indexer.bind(groups);
	}
	
	/**
	 * Hides the keyboard and moves focus to the search icon so the edit field no longer holds it.
	 */
	public void unfocusSearchField(){
		InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(searchBar.findViewById(R.id.search_edit).getWindowToken(), 0);
	    searchBar.findViewById(R.id.search_icon).requestFocus();
	}
	
	/**
	 * Focus is requested first so the keyboard opens for the field.
	 */
	public void focusSearchField(){
		searchBar.findViewById(R.id.search_edit).requestFocus();
	    InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	    imm.showSoftInput(searchBar.findViewById(R.id.search_edit), 0);
	}
	
	private RefreshableListView createListView(){
		RefreshableListView list=new RefreshableListView(this);
		list.setCacheColorHint(0xffffffff);
		list.setBackgroundColor(0xffffffff);
		list.setDividerHeight(0);
		list.setVerticalFadingEdgeEnabled(false);
		list.setRefreshEnabled(false);
		// The item id comes from GroupsAdapter.getItemId and is a group id, so the wall is opened
		// with its negated value; a failed lookup gives id 0.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id){
				int i=pos-groupsList.getHeaderViewsCount();
				Intent intent=new Intent(GroupsActivity.this, WallActivity.class);
				intent.putExtra("wall_id", (int)-id);
				startActivity(intent);
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id){
				// Positions inside the search header give a negative index and are ignored.
				int i=pos-((ListView)parent).getHeaderViewsCount();
				if(i<0)
					return false;
				// Only rows that resolve to section 0 with a real item index are invitations; only
				// those open the decline menu.
				int[] p=adapter.resolveIndex(i);
				if(p[0]!=0 || p[1]==-1)
					return false;
				// Any exception from the lookup or the dialog is ignored and the long click still
				// counts as handled.
				try{
					final GroupInvitation g=invitations.get(p[1]);
					AlertDialog.Builder builder=new AlertDialog.Builder(GroupsActivity.this);
					builder.setItems(new String[]{getResources().getString(R.string.group_decline_invitation)}, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which){
							declineInvitation(g);
						}
					});
					builder.show();
				} catch(Exception x){}
				return true;
			}
		});
		return list;
	}
	
	/**
	 * Builds a hidden centred grey message; with a non-null fmtArg the string resource is
	 * formatted with it.
	 */
	private TextView createEmptyView(int stringID, String fmtArg){
		TextView text=new TextView(this);
		text.setTextColor(0xff777777);
		text.setTextSize(17);
		text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		if(fmtArg==null)
			text.setText(stringID);
		else
			text.setText(getResources().getString(stringID, fmtArg));
		Global.setFontOnAll(text);
		text.setVisibility(View.GONE);
		return text;
	}

	/**
	 * Starts the network request, then may show the cached list right away; the response replaces
	 * it later.
	 */
	private void loadList(){
		new GroupsGet(getIntent().getIntExtra("uid", Global.uid)).setCallback(new GroupsGet.Callback(){
			public void success(Vector<Group> _groups){
				groups.clear();
				events.clear();
				// Events are collected only for the user's own list and only when their start
				// time, in Unix seconds, is after now.
				for(Group g : _groups){
					groups.add(g);
					if(getIntent().getIntExtra("uid", Global.uid)==Global.uid && g.type==1 && g.startTime>(int)(System.currentTimeMillis()/1000L))
						events.add(g);
				}
				if(getIntent().getIntExtra("uid", Global.uid)==Global.uid){
					// Ascending by start time, so cutting to three keeps the nearest events; for
					// example start times now+10, now+5, now+20, now+1 give now+1, now+5, now+10.
					Collections.sort(events, new Comparator<Group>(){
						public int compare(Group lhs, Group rhs){
							return lhs.startTime<rhs.startTime ? -1 : (lhs.startTime>rhs.startTime ? 1 : 0);
						}
					});
					if(events.size()>3)
						events.setSize(3);
				}
				updateList();
				progress.setVisibility(View.GONE);
				imgLoader.updateImages();
				// The fade-in runs only the first time the list becomes visible, not when the
				// cached copy already showed it.
				if(groupsList.getVisibility()!=View.VISIBLE){
					groupsList.setVisibility(View.VISIBLE);
					AlphaAnimation aa=new AlphaAnimation(0f, 1f);
					aa.setDuration(200);
					groupsList.startAnimation(aa);
				}
				// For the user's own list the fresh data replaces the cache, and invitations are
				// requested only after the groups have arrived.
				if(getIntent().getIntExtra("uid", Global.uid)==Global.uid){
					GroupsCache.replace(_groups, GroupsActivity.this);
					loadInvitations();
				}
				// The local search index is rebuilt from the response so filtering covers the
				// fresh data.
				indexer.bind(_groups);
				indexer.build();
			}
			public void fail(int ecode, String emsg){
				progress.setVisibility(View.GONE);
				// Error code 260 shows the private-list message in the empty view; any other error
				// only shows a toast.
				if(ecode==260){
					text.setText(R.string.groups_list_private);
					text.setVisibility(View.VISIBLE);
				}
				else
					Toast.makeText(getApplicationContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
			}
		}).exec(this);
		// The cache is shown for a uid of 0, or for the user's own list when the cache has
		// entries.
		if(getIntent().getIntExtra("uid", Global.uid)==0 || (getIntent().getIntExtra("uid", Global.uid)==Global.uid && GroupsCache.hasEntries(this)))
			reloadFromCache();
	}
	
	/**
	 * Rebuilds groups, events and the search index from GroupsCache; unlike the network path,
	 * events are derived without checking the uid.
	 */
	private void reloadFromCache(){
		Vector<Group> cache=GroupsCache.get(this);
		groups.clear();
		events.clear();
		for(Group g : cache){
			groups.add(g);
			if(g.type==1 && g.startTime>(int)(System.currentTimeMillis()/1000L))
				events.add(g);
		}
		Collections.sort(events, new Comparator<Group>(){
			public int compare(Group lhs, Group rhs){
				return lhs.startTime<rhs.startTime ? -1 : (lhs.startTime>rhs.startTime ? 1 : 0);
			}
		});
		if(events.size()>3)
			events.setSize(3);
		
		updateList();
		progress.setVisibility(View.GONE);
		groupsList.setVisibility(View.VISIBLE);
		
		indexer.bind(groups);
		indexer.build();
	}

	/**
	 * Failures are ignored, so the invitations section simply stays as it was.
	 */
	private void loadInvitations(){
		new GroupsGetInvites().setCallback(new GroupsGetInvites.Callback(){
			@Override
			public void success(ArrayList<GroupInvitation> invs){
				invitations.addAll(invs);
				updateList();
			}
			@Override
			public void fail(int ecode, String emsg){}
		}).exec(this);
	}
	
	/**
	 * Offset is the count of shown results; the preloaded reserve is not counted, so preloading
	 * starts exactly after what is visible.
	 */
	private void loadSearch(){
		searchEmptyView.setVisibility(View.GONE);
		// The centre spinner appears only when nothing is shown yet; later pages use the footer
		// spinner.
		if(searchResults.size()==0)
			progress.setVisibility(View.VISIBLE);
		searchLoading=true;
		new GroupsSearch(searchQuery, searchResults.size(), searchPreloading ? 50 : 100).setCallback(new GroupsSearch.Callback(){
			@Override
			public void success(Vector<Group> groups, int total){
				// A preload response goes straight into the reserve; a normal response over 50
				// rows is split, for example 100 rows give 50 shown and 50 in reserve.
				if(searchPreloading){
					preloadedSearchResults.addAll(groups);
				}else if(groups.size()>50){
					searchResults.addAll(groups.subList(0, 50));
					preloadedSearchResults.addAll(groups.subList(50, groups.size()));
				}else{
					searchResults.addAll(groups);
				}
				searchPreloading=false;
				if(searchPreloadOnReady){
					searchPreloading=true;
					searchPreloadOnReady=false;
					loadSearch();
				}
				// More is available while shown results are below the server total, for example 50
				// shown of 230.
				searchMoreAvailable=searchResults.size()<total;
				progress.setVisibility(View.GONE);
				searchFooterView.getChildAt(0).setVisibility(searchMoreAvailable ? View.VISIBLE : View.GONE);
				// An empty result shows the "nothing found" text and turns off dragging of the
				// list.
				if(searchResults.size()==0){
					searchEmptyView.setText(R.string.nothing_found);
					searchEmptyView.setVisibility(View.VISIBLE);
					groupsList.setDraggingEnabled(false);
				}else{
					searchEmptyView.setVisibility(View.GONE);
					groupsList.setDraggingEnabled(true);
				}
				updateList();
				searchLoading=false;
			}
			@Override
			public void fail(int ecode, String emsg){
				Toast.makeText(GroupsActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
				progress.setVisibility(View.GONE);
				searchEmptyView.setVisibility(View.VISIBLE);
				searchLoading=false;
			}
		}).exec(this);
	}
	
	/**
	 * Five fixed sections: 0 invitations, 1 events, 2 groups, 3 local matches, 4 server results;
	 * all row lookups and image lookups use this numbering.
	 */
	private class GroupsAdapter extends MultiSectionAdapter{
		@Override
		public int getSectionCount(){
			return 5;
		}
		/**
		 * Sections 0 to 2 report no rows while a local query or server results are present, so
		 * search rows are shown on their own.
		 */
		@Override
		public int getItemCount(int section){
			switch(section){
			case 0:
				return localSearchQuery.length()>0 || searchResults.size()>0 ? 0 : invitations.size();
			case 1:
				return localSearchQuery.length()>0 || searchResults.size()>0 ? 0 : events.size();
			case 2:
				return localSearchQuery.length()>0 || searchResults.size()>0 ? 0 : groups.size();
			case 3:
				return localSearchResults.size();
			case 4:
				return searchResults.size();
			}
			return 0;
		}
		
		/**
		 * Rows are built from three layouts by section and reused; getItemViewType keeps the
		 * layouts apart so a reused row always matches its section.
		 */
		@Override
		public View getView(int section, int pos, View view){
			if(view==null){
				view=View.inflate(GroupsActivity.this, section==0 ? R.layout.groups_invitation_item : (section==1 ? R.layout.friend_suggest_item : R.layout.friend_list_item), null);
				// The flist_item_online view is kept only in invitation rows, where it acts as the
				// accept button.
				if(section>0){
					((ViewGroup)view).removeView(view.findViewById(R.id.flist_item_online));
				}
				view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Global.scale(58)));
				view.setBackgroundDrawable(new HighlightDrawable());
				Global.setFontOnAll(view);
			}
			Group g=null;
			switch(section){
			case 0:
				g=invitations.get(pos).group;
				((TextView)view.findViewById(R.id.flist_item_info)).setText(getResources().getString(R.string.group_invites_you, invitations.get(pos).inviter.fullName));
				((TextView)view.findViewById(R.id.flist_item_info)).setTextColor(getResources().getColorStateList(R.color.hint));
				// The group is stored on the row so invitationClickListener can read it from the
				// button's parent.
				view.setTag(g);
				view.findViewById(R.id.flist_item_online).setOnClickListener(invitationClickListener);
				view.findViewById(R.id.flist_item_online).setFocusable(false);
				view.findViewById(R.id.flist_item_online).setFocusableInTouchMode(false);
				break;
			case 1:
				g=events.get(pos);
				((TextView)view.findViewById(R.id.flist_item_info)).setText(Global.langDate(getResources(), g.startTime));
				((TextView)view.findViewById(R.id.flist_item_info)).setTextColor(getResources().getColorStateList(R.color.hint));
				break;
			case 2:
				g=groups.get(pos);
				break;
			case 3:
				g=localSearchResults.get(pos);
				break;
			case 4:
				g=searchResults.get(pos);
				break;
			}
			
			((TextView)view.findViewById(R.id.flist_item_text)).setText(g.name);
			// A photo already loaded is set at once; otherwise a placeholder shows until
			// imageLoaded replaces it.
			if(imgLoader.isAlreadyLoaded(g.photo))
				((ImageView)view.findViewById(R.id.flist_item_photo)).setImageBitmap(imgLoader.get(g.photo));
			else
				((ImageView)view.findViewById(R.id.flist_item_photo)).setImageResource(R.drawable.photo_loading);
			
			((HighlightDrawable)view.getBackground()).setFirst(pos==0);
			
			return view;
		}
		
		@Override
		public String getSectionTitle(int section){
			switch(section){
			case 0:
				return getResources().getString(R.string.groups_invitations);
			case 1:
				return getResources().getString(R.string.groups_upcoming_events);
			case 2:
				return getResources().getString(R.string.groups);
			case 3:
				return "";
			case 4:
				return getResources().getString(R.string.search_results);
			}
			return "";
		}
		/**
		 * Returns the group id used by the click listener; an index out of range falls back to 0.
		 */
		@Override
		public long getItemId(int section, int item){
			try{
			switch(section){
			case 0:
				return invitations.get(item).group.id;
			case 1:
				return events.get(item).id;
			case 2:
				return groups.get(item).id;
			case 3:
				return localSearchResults.get(item).id;
			case 4:
				return searchResults.get(item).id;
			}
			}catch(Exception e){}
			return 0;
		}
		/**
		 * The groups header is shown only when events or invitations are also listed, so a plain
		 * list has no header; section 3 never has one.
		 */
		@Override
		public boolean isSectionHeaderVisible(int section){
			switch(section){
			case 0:
				return invitations.size()>0 && localSearchQuery.length()==0 && searchResults.size()==0;
			case 1:
				return events.size()>0 && localSearchQuery.length()==0 && searchResults.size()==0;
			case 2:
				return groups.size()>0 && (events.size()>0 || invitations.size()>0) && localSearchQuery.length()==0 && searchResults.size()==0;
			case 3:
				return false;
			case 4:
				return searchResults.size()>0;
			}
			return true;
		}
		/**
		 * Sections 0 and 1 get their own view types, 3 and 2, matching their own layouts; every
		 * other section shares type 0.
		 */
		@Override
		public int getExtraViewTypeCount(){
			return 2;
		}
		@Override
		public int getItemViewType(int section, int pos){
			switch(section){
			case 0:
				return 3;
			case 1:
				return 2;
			}
			return 0;
		}
	}
	
	/**
	 * Accepts an invitation: the group is read from the tag on the button's parent row, then
	 * joined on the server.
	 */
	private View.OnClickListener invitationClickListener=new View.OnClickListener(){
		public void onClick(View v){
			final Group g=(Group) ((View)v.getParent()).getTag();
			new GroupsJoin(g.id).setCallback(new GroupsJoin.Callback(){
				public void success(){
					Toast.makeText(GroupsActivity.this, R.string.group_invitation_accepted, Toast.LENGTH_SHORT).show();
					groups.add(g);
					GroupsCache.add(g, GroupsActivity.this);
					// The loop stops after the first match, since removing from a list while
					// iterating it with for-each would otherwise throw
					// ConcurrentModificationException.
					for(GroupInvitation inv:invitations){
						if(inv.group.id==g.id){
							invitations.remove(inv);
							break;
						}
					}
					updateList();
					sendBroadcast(new Intent("com.syvitix.android.GROUPS_UPDATED"));
					// The menu counter is decremented and clamped at 0; when no invitations are
					// left locally but the counter is still positive, more are fetched. Any
					// exception here is ignored.
					try{
						int ng=MenuListView.counters.get("groups");
						ng--;
						if(ng<0) ng=0;
						MenuListView.counters.put("groups", ng);
						if(invitations.size()==0 && ng>0)
							loadInvitations();
						if(MenuListView.lastInstance!=null)
							MenuListView.lastInstance.updateList();
					}catch(Exception x){}
				}
				public void fail(int ecode, String emsg){}
			}).wrapProgress(GroupsActivity.this).exec(GroupsActivity.this);
		}
	};
	/**
	 * Forwards section counts and header visibility to the list adapter so image indexes line up
	 * with list rows; each row has one photo.
	 */
	private class GroupsImageLoaderAdapter extends MultiSectionImageLoaderAdapter{
		@Override
		public int getSectionCount(){
			return adapter.getSectionCount();
		}

		@Override
		public int getItemCount(int section){
			return adapter.getItemCount(section);
		}

		@Override
		public boolean isSectionHeaderVisible(int section){
			return adapter.isSectionHeaderVisible(section);
		}

		@Override
		public int getImageCountForItem(int section, int item){
			return 1;
		}

		@Override
		public String getImageURL(int section, int item, int image){
			try{
			switch(section){
			case 0:
				return invitations.get(item).group.photo;
			case 1:
				return events.get(item).photo;
			case 2:
				return groups.get(item).photo;
			case 3:
				return localSearchResults.get(item).photo;
			case 4:
				return searchResults.get(item).photo;
			}
			}catch(Exception e){}
			return null;
		}

		@Override
		public void imageLoaded(int index, int image, final Bitmap bitmap){
			if(index>=0){
				// The image index is an adapter position, so the header count is added to get the
				// list position.
				final int item=index+groupsList.getHeaderViewsCount();
				runOnUiThread(new Runnable(){
					public void run(){
						// The row is found relative to the first visible position; a row scrolled
						// out of view gives null and is skipped.
						View v=groupsList.getChildAt(item-groupsList.getFirstVisiblePosition());
						if(v!=null){
							View vv=v.findViewById(R.id.flist_item_photo);
							if(vv!=null)
								((ImageView) vv).setImageBitmap(bitmap);
						}
					}
				});
			}
		}
	}
	
	/**
	 * Declines by leaving the group on the server, then updates the list and the menu counter the
	 * same way as accepting.
	 */
	private void declineInvitation(final GroupInvitation inv){
		new GroupsLeave(inv.group.id).setCallback(new GroupsLeave.Callback(){
			public void success(){
				invitations.remove(inv);
				updateList();
				Toast.makeText(GroupsActivity.this, R.string.group_invitation_declined, Toast.LENGTH_SHORT).show();
				try{
					int ng=MenuListView.counters.get("groups");
					ng--;
					if(ng<0) ng=0;
					MenuListView.counters.put("groups", ng);
					if(invitations.size()==0 && ng>0)
						loadInvitations();
					if(MenuListView.lastInstance!=null)
						MenuListView.lastInstance.updateList();
				}catch(Exception x){}
			}
			
			public void fail(int ecode, String emsg){}
		}).wrapProgress(this).exec(this);
	}
	
	private void updateList(){
		adapter.notifyDataSetChanged();
		// The empty view appears only once the list itself is no longer GONE, so it stays hidden
		// before the first load; dragging is off while the list is empty.
		searchEmptyView.setVisibility(adapter.getCount()<=0  && groupsList.getVisibility()!=View.GONE ? View.VISIBLE : View.GONE);
		groupsList.setDraggingEnabled(adapter.getCount()>0);
	}
	
	/**
	 * Same navigation as the listener set in createListView: opens the wall for the negated item
	 * id.
	 */
	private AdapterView.OnItemClickListener listClickListener=new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id){
			int i=pos-groupsList.getHeaderViewsCount();
			Intent intent=new Intent(GroupsActivity.this, WallActivity.class);
			intent.putExtra("wall_id", (int)-id);
			startActivity(intent);
		}
	};
	
	/**
	 * Clears the highlight of every visible row that is an HLLinearLayout.
	 */
	private void deselectAll(){
		for(int i=0;i<groupsList.getChildCount();i++){
			View v=groupsList.getChildAt(i);
			if(v!=null && v instanceof HLLinearLayout)
				((HLLinearLayout)v).deselect();
		}
	}
	
	/**
	 * Any change of the field text drops server results and the reserve and turns off paging.
	 */
	private void updateLocalSearch(String q){
		localSearchQuery=q;
		localSearchResults.clear();
		// An empty query leaves the local matches empty, so sections 0 to 2 show again.
		if(q.length()>0)
			localSearchResults.addAll(indexer.search(q));
		searchResults.clear();
		preloadedSearchResults.clear();
		searchMoreAvailable=false;
		searchFooterView.getChildAt(0).setVisibility(View.GONE);
		updateList();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Images are freed after 300 ms, so a quick pause and resume keeps them.
		groupsList.postDelayed(pendingClear=new Runnable(){
			public void run(){
				Global.removeImages(groupsList);
				imgLoader.clear();
			}
		}, 300);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Cancels the clear posted in onPause if it has not run yet.
		groupsList.removeCallbacks(pendingClear);
		imgLoader.activate();
		imgLoader.updateImages();
		// On tablets the adapter data is invalidated 10 ms after resume.
		if(Global.isTablet){
			groupsList.postDelayed(new Runnable(){
				@Override
				public void run(){
					adapter.notifyDataSetInvalidated();
				}
			}, 10);
		}
		// For the user's own list with data already loaded, groups and events are rebuilt from the
		// cache, which includes groups added with GroupsCache.add.
		if(getIntent().getIntExtra("uid", Global.uid)==Global.uid && groups.size()>0)
			reloadFromCache();
	}
	
}
