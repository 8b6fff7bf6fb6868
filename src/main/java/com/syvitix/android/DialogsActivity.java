/*
 * Runs the conversation list screen: a pull-to-refresh list with a search-bar header, a load-more
 * footer, and a compose button that picks a friend and opens a chat. The static vectors dialogs
 * and searchResults hold the entries across instances, and the searching flag picks which one the
 * adapter, image loader, click handlers and count() read. Entries come from refresh() (first 40),
 * doLoadNext() (pages of 20), search() and broadcast events. Each path changes a vector and then
 * calls updateList(), which removes duplicate peers and notifies the adapter on the UI thread. Row
 * images load only after scrolling has paused for 300 ms. The search field's autocomplete matches
 * friends locally, with transliteration, then merges server results.
 */
package com.syvitix.android;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.syvitix.android.api.GetHistoryBatch;
import com.syvitix.android.api.GetMessageInfo;
import com.syvitix.android.api.MessagesGetDialogs;
import com.syvitix.android.api.MessagesSearchDialogs;
import com.syvitix.android.cache.ChatCache;
import com.syvitix.android.cache.DialogsCache;
import com.syvitix.android.ui.DialogEntryView;
import com.syvitix.android.ui.HighlightDrawable;
import com.syvitix.android.ui.ListImageLoader;
import com.syvitix.android.ui.ListImageLoaderAdapter;
import com.syvitix.android.ui.ListImageLoaderWrapper;
import com.syvitix.android.ui.RefreshableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the list's own refresh, scroll, click and long-click listener and as the search field's
 * editor-action listener, so every list event set up in onCreate comes back to methods of this
 * class.
 */
public class DialogsActivity extends CustomTitleActivity implements RefreshableListView.OnRefreshListener, OnEditorActionListener, OnItemClickListener, OnScrollListener, OnItemLongClickListener{
	/**
	 * Request code passed to startActivityForResult by the compose button and matched in
	 * onActivityResult.
	 */
	private static final int SEL_FRIEND_REQ=100;
	
	/**
	 * Every DialogEntryView that DialogsAdapter creates is added here and never removed.
	 * showLoading hides all of them, and imageLoaded scans them for the row whose tag equals the
	 * loaded item.
	 */
	Vector<View> views=new Vector<View>();
	/**
	 * Static, so loaded dialogs outlive a recreated activity; onCreate reads the disk cache only
	 * when this is empty. Entries are kept newest first, because new messages are inserted at
	 * index 0.
	 */
	public static Vector<DialogEntry> dialogs=new Vector<DialogEntry>();
	/**
	 * Filled by search() and processMessages(obj, true); cleared when a new query starts, when
	 * search mode ends, and on refresh while searching.
	 */
	public static Vector<DialogEntry> searchResults=new Vector<DialogEntry>();
	private RefreshableListView list;

	/**
	 * Cleared in onPause and set in onCreate and onResume. A new instance created while it is
	 * still true finishes immediately, without building views or registering the receiver.
	 */
	static boolean isActive=false;
	/**
	 * Assigned before the isActive check in onCreate, whereas instance is assigned only after a
	 * full setup and is reset to null in onDestroy.
	 */
	public static DialogsActivity sharedInstance=null;
	/**
	 * While true, search() restarts from offset 0, clears old results and requests counters, and
	 * onItemClick ignores taps.
	 */
	boolean refreshing=false;
	boolean searching=false;
	/**
	 * Set when a page or search fetch starts and cleared when it ends. onScroll starts no new
	 * fetch while it is set, unless a preload is running.
	 */
	boolean loading=false;
	/**
	 * The query of the current search. onEditorAction starts a new search only when the field text
	 * differs from it, and the paging and refresh paths repeat it.
	 */
	private String lastSearch="";
	LinearLayout loadMoreBar;
	ProgressBar progress;
	TextView noMsgText;
	static DialogsActivity instance;
	private ListImageLoader imgLoader;
	private boolean firstLoad=true;
	/**
	 * Server totals taken from element 0 of the response's "a" array. Compared with the loaded
	 * sizes to decide whether the footer shows and whether scrolling to the end fetches more.
	 */
	public static int numDialogs=0;
	public static int numSearchResults=0;
	/**
	 * Unix time in seconds of the last successful refresh, also saved through DialogsCache; 0
	 * means never updated.
	 */
	public static int lastUpdate=0;
	
	/**
	 * Restarted on every onScroll call, so ScrollStopTimerTask fires only once scrolling has
	 * paused for 300 ms. It then loads images for the range kept in viStart and viCount.
	 */
	private Timer timer;
	private int viCount;
	private int viStart;
	
	View searchBar;
	
	/**
	 * preloading marks a fetch that runs ahead of the rows count() shows, and while it is set
	 * count() reveals every loaded row. If the end is reached again during that fetch,
	 * preloadOnReady is set so that the completion handler starts the next fetch at once.
	 */
	private boolean preloading=false;
	private boolean preloadOnReady=false;
	
	/**
	 * Rebuilt by AutoCompleteAdapter.getView whenever the dropdown's ListView changes, and read by
	 * AutocompleteImageAdapter to find the visible rows.
	 */
	private ListImageLoaderWrapper acImgLoader;
	/**
	 * The server autocomplete request in flight. updateCompletion cancels it before it starts
	 * another, and it is reset to null on success or failure.
	 */
	private APIRequest acRequest;
	
	/**
	 * Paired by index with translit2. Multi-letter spellings come first, so "sch" is turned back
	 * before "sh" or "ch" can consume its letters. Two letters map to empty strings, and
	 * performFiltering skips those pairs in the reverse direction.
	 */
	private static final String[] translit1={"щ","ж","ч","ш","ю","я","а","б","в","г","д","е","з","и","й","к","л","м","н","о","п","р","с","т","у","ф","х","ц","ъ","ы","ь","э"};
	private static final String[] translit2={"sch","zh","ch","sh","yu","ya","a","b","v","g","d","e","z","i","j","k","l","m","n","o","p","r","s","t","u","f","h","c","","y","","e"};
	
	/**
	 * A zero-sized focusable view. Focus is moved here after the keyboard is hidden, so the search
	 * field loses focus without any visible view taking it.
	 */
	View focusable;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	inTab=true;
        super.onCreate(savedInstanceState);
        sharedInstance=this;
        
        if(isActive){
        	finish();
        	return;
        }
        
        FrameLayout root=new FrameLayout(this);

        FrameLayout.LayoutParams lp;
        
        list=new RefreshableListView(this);
        root.addView(list);
        
        noMsgText=new TextView(this);
        noMsgText.setText(R.string.no_messages);
        noMsgText.setTextSize(17);
        noMsgText.setTextColor(0x77000000);
        lp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity=Gravity.CENTER;
        noMsgText.setLayoutParams(lp);
        noMsgText.setVisibility(View.GONE);
        root.addView(noMsgText);
        
        progress=new ProgressBar(this);
        // Reuses the centred wrap-content params of noMsgText, so the spinner sits in the same
        // spot over the list.
        progress.setLayoutParams(lp);
        progress.setVisibility(View.GONE);
        progress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
        root.addView(progress);
        
        focusable=new View(this);
        focusable.setFocusable(true);
        focusable.setFocusableInTouchMode(true);
        focusable.setLayoutParams(new FrameLayout.LayoutParams(0,0));
        root.addView(focusable);
        
        View sv=View.inflate(this, R.layout.search_bar, null);
        searchBar=sv;
        ((EditText)sv.findViewById(R.id.search_edit)).setOnEditorActionListener(this);
        ((EditText)sv.findViewById(R.id.search_edit)).addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The clear button is visible only while the field has text, for example after
				// typing "a" and gone again after deleting it.
				searchBar.findViewById(R.id.search_clear).setVisibility(s.length()>0 ? View.VISIBLE : View.GONE);
			}
        });
        sv.findViewById(R.id.search_clear).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				((EditText)searchBar.findViewById(R.id.search_edit)).setText("");
				searchBar.findViewById(R.id.search_clear).setVisibility(View.GONE);
				// With the field now empty, onEditorAction leaves search mode if a search was
				// active and shows the dialogs again; otherwise it does nothing.
				onEditorAction((EditText)searchBar.findViewById(R.id.search_edit), EditorInfo.IME_ACTION_UNSPECIFIED, null);
			}
        });
        ((AutoCompleteTextView)sv.findViewById(R.id.search_edit)).setAdapter(autocompleteAdapter=new AutoCompleteAdapter());
        ((AutoCompleteTextView)sv.findViewById(R.id.search_edit)).setDropDownBackgroundDrawable(getResources().getDrawable(R.drawable.bg_quicksearch));
        ((AutoCompleteTextView)sv.findViewById(R.id.search_edit)).setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> aview, View view, int pos, long id) {
				// The row with uid -1 is the "search in messages" entry that performFiltering
				// always appends last. Choosing it runs a full message search with the typed text.
				// Choosing any other row opens that peer's chat.
				UserProfile p=autocompleteAdapter.list.get(pos);
				if(p.uid!=-1){
					Intent intent=new Intent(DialogsActivity.this, ChatActivity.class);
			        intent.putExtra("peerID", p.uid);
			        intent.putExtra("title", p.fullName);
			        // Chat peers, encoded as 2000000000 plus the chat id, get no photo extra; the
			        // autocomplete shows a fixed multi-chat icon for them instead.
			        if(p.uid<2000000000)
			        	intent.putExtra("photo", p.photo);
			        startActivity(intent);
				}else{
					onEditorAction((EditText)searchBar.findViewById(R.id.search_edit), EditorInfo.IME_ACTION_UNSPECIFIED, null);
				}
			}
        });
        // Build.VERSION.SDK is the API level as a string. Above level 10 the dropdown is sized to
        // its content.
        if(Integer.parseInt(Build.VERSION.SDK)>10)
        	((AutoCompleteTextView)sv.findViewById(R.id.search_edit)).setDropDownHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        
        // Footer spinner. updateList shows it only while the server total for the current mode
        // exceeds the loaded entries, and onScroll fetches more once it comes into view.
        loadMoreBar=new LinearLayout(this);
        loadMoreBar.setGravity(Gravity.CENTER);
        loadMoreBar.setPadding(Global.scale(7), Global.scale(7), Global.scale(7), Global.scale(7));
        ProgressBar pb=new ProgressBar(this);
        pb.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
        pb.setLayoutParams(new LinearLayout.LayoutParams(Global.scale(30), Global.scale(30)));
        loadMoreBar.addView(pb);
        
        // Both views are added as non-selectable. Because of the header, getAdapter() returns a
        // HeaderViewListAdapter wrapper, which updateList unwraps, and the click handlers subtract
        // getHeaderViewsCount() to turn list positions into vector indexes.
        list.addHeaderView(sv,null,false);
        list.addFooterView(loadMoreBar,null,false);
        list.setAdapter(new DialogsAdapter());
        list.setCacheColorHint(0xffffffff);
        list.setDividerHeight(0);
        list.setBackgroundColor(0xffffffff);
        list.setVerticalFadingEdgeEnabled(false);
        list.setOnRefreshListener(this);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
        list.setOnScrollListener(this);
        setContentView(root);
        
        ImageView btnWrite=new ImageView(this);
        btnWrite.setImageResource(R.drawable.ic_btn_write);
        LinearLayout.LayoutParams bparams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        bparams.gravity=Gravity.CENTER_VERTICAL;
        btnWrite.setLayoutParams(bparams);
        btnWrite.setPadding(0,0,Global.scale(3),0);
        // Opens FriendsActivity in a multiselect pick mode that includes chats. The chosen profile
        // comes back through onActivityResult under SEL_FRIEND_REQ.
        btnWrite.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View arg0) {
                Intent intent=new Intent(DialogsActivity.this, FriendsActivity.class);
                intent.putExtra("select", true);
                intent.putExtra("search_chats", true);
                intent.putExtra("multiselect", true);
                startActivityForResult(intent, SEL_FRIEND_REQ);
            }
            
        });
        addViewAtRight(btnWrite);
        
        instance=this;
        isActive=true;
        
        imgLoader=new ListImageLoader();
        imgLoader.setAdapter(new DialogsImageLoaderAdapter());

		// Reads the disk cache only when memory is empty, so a recreated activity keeps the
		// entries already loaded. lastUpdate is restored from the cache too, so the refresh header
		// shows its age.
		if(dialogs.size()==0 && DialogsCache.hasEntries(this)){
			DialogEntry[] cached=DialogsCache.get(this);
			lastUpdate=DialogsCache.getUpdateTime(this);
			for(DialogEntry e:cached){
				dialogs.add(e);
			}
		}
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.syvitix.android.MESSAGE_RSTATE_CHANGED");
		filter.addAction("com.syvitix.android.NEW_MESSAGE");
		filter.addAction("com.syvitix.android.REFRESH_DIALOGS");
		filter.addAction("com.syvitix.android.CHAT_TITLE_CHANGED");
		
		// Because a permission is passed, only senders holding that permission reach this
		// receiver. It is unregistered in onDestroy.
		registerReceiver(receiver, filter, "su.ynd.vk2.permission.ACCESS_DATA", null);
		
		// Consumes the pending reload flag. The refresh runs on the UI thread 100 ms later, after
		// onCreate has returned.
		if(LongPollService.needReloadDialogs){
			list.postDelayed(new Runnable(){
				public void run(){
					list.refresh();
				}
			}, 100);
			LongPollService.needReloadDialogs=false;
		}
    }
	
    /**
     * Keeps the in-memory list in step with events and handles four actions: a read-state change,
     * a forced refresh, a chat rename and a new message. Each match ends by calling updateList,
     * which posts to the UI thread.
     */
    private BroadcastReceiver receiver=new BroadcastReceiver(){
        public void onReceive(Context context, Intent intent){
        	// Matches by message id and updates only the first entry found. If no entry matches,
        	// nothing changes.
        	if("com.syvitix.android.MESSAGE_RSTATE_CHANGED".equals(intent.getAction())){
        		int peerID=intent.getIntExtra("peer_id", 0);
        		int mid=intent.getIntExtra("msg_id", 0);
        		boolean state=intent.getBooleanExtra("read_state", false);
        		for(DialogEntry e:dialogs){
        			if(e.mid==mid){
        				e.readState=state;
        				updateList();
        				return;
        			}
        		}
        	}
        	if("com.syvitix.android.REFRESH_DIALOGS".equals(intent.getAction())){
        		LongPollService.needReloadDialogs=false;
        		list.refresh();
        	}
        	if("com.syvitix.android.CHAT_TITLE_CHANGED".equals(intent.getAction())){
        		// Chat ids arrive without the offset, so 2000000000 is added to match the peer ids
        		// that processMessages builds; chat 15 becomes 2000000015. Every entry with that
        		// id is renamed.
        		int id=intent.getIntExtra("chat_id", 0)+2000000000;
        		String title=intent.getStringExtra("title");
        		for(DialogEntry de:dialogs){
        			if(de.profile.uid==id){
        				de.profile.fullName=title;
        				updateList();
        			}
        		}
        	}
        	// For a known peer, the entry is updated and moved to index 0. attachmentType becomes
        	// the index of the first nonzero attachCount element, or stays -1 when there are none;
        	// with counts [0,2,1] it becomes 1.
        	if("com.syvitix.android.NEW_MESSAGE".equals(intent.getAction())){
        		final int uid=intent.getIntExtra("peer_id", 0);
        		final Message msg=(Message)intent.getParcelableExtra("message");
        		for(int i=0;i<dialogs.size();i++){
        			DialogEntry e=dialogs.get(i);
        			if(e.profile.uid==uid){
        				e.setLastMessage(msg.text);
        				e.readState=msg.readState;
        				e.time=msg.time;
        				e.mid=msg.id;
        				e.attachmentType=-1;
        				e.isOut=intent.getBooleanExtra("is_out", false);
        				// The small photo beside the last message is the sender's photo for chat
        				// peers above 2000000000, the user's own photo from preferences for
        				// outgoing messages, and empty otherwise.
        				if(uid>2000000000){
        					e.lastMsgPhoto=intent.getStringExtra("sender_photo");
        				}else if(e.isOut){
        					e.lastMsgPhoto=DialogsActivity.this.getSharedPreferences((String)null, MODE_PRIVATE).getString("userphoto", "");
        				}else{
        					e.lastMsgPhoto="";
        				}
        				for(int j=0;j<msg.attachCount.length;j++){
        					if(msg.attachCount[j]>0){
        						e.attachmentType=j;
        						break;
        					}
        				}
        				dialogs.remove(e);
        				dialogs.add(0, e);
        				updateList();
        				// The profile of this peer is kept as lastMessageProfile when the previous
        				// one was the same peer or at most one new message is counted. It is
        				// cleared when new messages from different peers have piled up.
        				int prevUid=0;
        				if(LongPollService.lastMessageProfile!=null)
        					prevUid=LongPollService.lastMessageProfile.uid;
        				if(prevUid!=uid && LongPollService.numNewMessages>1)
        					LongPollService.lastMessageProfile=null;
        				else
        					LongPollService.lastMessageProfile=e.profile;
        				return;
        			}
        		}
        		// For a peer that is not in the list, the name and photo are fetched first; on
        		// success a new entry goes to the top and into DialogsCache. On failure nothing is
        		// added, and the message appears only after a later refresh.
        		new GetMessageInfo(uid, msg.id).setCallback(new GetMessageInfo.Callback(){
					@Override
					public void success(String photo, String name, boolean read) {
						UserProfile up=new UserProfile();
						up.fullName=name;
						up.photo=photo;
						up.uid=uid;
						DialogEntry e=new DialogEntry();
						e.isOut=msg.out;
						e.time=msg.time;
						e.mid=msg.id;
						e.profile=up;
						e.readState=msg.readState;
						e.setLastMessage(msg.text);
						dialogs.add(0, e);
						DialogsCache.add(e, DialogsActivity.this);
        				int prevUid=0;
        				if(LongPollService.lastMessageProfile!=null)
        					prevUid=LongPollService.lastMessageProfile.uid;
        				if(prevUid!=uid && LongPollService.numNewMessages>1)
        					LongPollService.lastMessageProfile=null;
        				else
        					LongPollService.lastMessageProfile=e.profile;
						updateList();
					}

					@Override
					public void fail(int ecode, String emsg) {}
        		}).exec(DialogsActivity.this);
        	}
        }
    };

	/**
	 * The try absorbs the exception unregisterReceiver throws for a receiver that was never
	 * registered, which happens when onCreate finished early.
	 */
	public void onDestroy(){
		super.onDestroy();
		instance=null;
		try{
			unregisterReceiver(receiver);
		}catch(Exception x){}
	}
    
	/**
	 * Safe to call from any thread, such as the broadcast and API callbacks, because the real
	 * update is posted to the UI thread.
	 */
	public void updateList(){
		runOnUiThread(new Runnable(){
			public void run(){
				updateList(true, 0);
			}
		});
	}
	
	/**
	 * Removes later duplicates of a profile.uid and keeps the first one, which is the newest
	 * because new entries are inserted at index 0; [A,B,A] becomes [A,B]. Any exception during the
	 * pass is ignored and the remaining entries stay as they are.
	 */
	public void updateList(boolean remove, int start){
        try{
        	ArrayList<Integer> ids=new ArrayList<Integer>();
        	for(int i=0;i<dialogs.size();i++){
        		if(ids.contains(dialogs.get(i).profile.uid)){
        			dialogs.remove(i);
        			i--;
        		}else{
        			ids.add(dialogs.get(i).profile.uid);
        		}
        	}
        }catch(Exception x){}

		imgLoader.cancel();
        runOnUiThread(new Runnable(){
            public void run(){
				loadMoreBar.clearAnimation();
				// The footer shows only while entries remain on the server for the active mode.
				// For example, with numDialogs 100 and 60 loaded it is visible, and with 100
				// loaded it is gone.
				loadMoreBar.setVisibility(searching ? (numSearchResults>searchResults.size() ? View.VISIBLE : View.GONE) : (numDialogs>dialogs.size() ? View.VISIBLE : View.GONE));
				noMsgText.setVisibility(count()==0 ? View.VISIBLE : View.GONE);
				// Clears the fade that onScrolled may have left on the text; with fillAfter set,
				// that fade would keep it invisible after it is shown again.
				noMsgText.post(new Runnable(){
					public void run(){
						noMsgText.clearAnimation();
					}
				});
				((BaseAdapter)((HeaderViewListAdapter)list.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
            }
        });
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Each scroll event restarts the 300 ms timer, so image loading waits until scrolling
		// pauses. The visible range is kept for ScrollStopTimerTask.
		if(timer!=null)
			timer.cancel();
		timer=new Timer();
		timer.schedule(new ScrollStopTimerTask(), 300);
		viCount=visibleItemCount;
		viStart=firstVisibleItem;

		// Fetches more when the last item, the footer included, is visible, no fetch is running
		// (or a preload is), the list is not empty, and fewer entries are loaded than the server
		// total for the mode.
		if (((firstVisibleItem + visibleItemCount) == totalItemCount && (!loading || preloading)) && (visibleItemCount!=0) && (totalItemCount!=0) && ((searching ? searchResults : dialogs).size()<(searching ? numSearchResults : numDialogs))) {
			// Search paging follows the same preload steps as loadNext but calls
			// search(lastSearch), which picks its batch size from preloading.
			if(searching){
		        loading=true;
		        if(preloading){
		        	preloading=false;
		        	preloadOnReady=true;
					search(lastSearch);
		        }else{
		        	if(count()<searchResults.size()){
		        		preloading=true;
		        		search(lastSearch);
		        	}else{
						search(lastSearch);
		        	}
				}
		        updateList();
			}else{
				loadNext();
			}
		}
	}

	/**
	 * When a touch scroll starts, pending image loads are cancelled, the keyboard is hidden with
	 * focus moved to the hidden view, and any highlighted row is deselected.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(scrollState==OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
			imgLoader.cancel();
			if(searchBar.findFocus()!=null){
				InputMethodManager inputManager=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(searchBar.findFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				focusable.requestFocus();
			}
			for(int i=0;i<list.getChildCount();i++){
				View v=list.getChildAt(i);
				if(v instanceof DialogEntryView)
					((DialogEntryView)v).deselect();
			}
		}
	}

	public void onResume(){
        super.onResume();
        // list is null when onCreate finished early for a duplicate instance, so nothing here runs
        // for it.
        if(list!=null){
        	isActive=true;
        	// Selects position 2 only on the first resume, so coming back from a chat keeps the
        	// user's scroll position.
        	if(firstLoad){
        		list.setSelection(2);
        		firstLoad=false;
        	}
    		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    		updateList();
    		((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(10);
			for(int i=0;i<list.getChildCount();i++){
				View v=list.getChildAt(i);
				if(v instanceof DialogEntryView)
					((DialogEntryView)v).deselect();
			}
			if(Global.isTablet){
	        	list.postDelayed(new Runnable(){
	        		public void run(){
	        			((BaseAdapter)((HeaderViewListAdapter)list.getAdapter()).getWrappedAdapter()).notifyDataSetInvalidated();
	        		}
	        	}, 10);
        	}
        }
	}
	
	public void onPause(){
		super.onPause();
        isActive=false;
        // Switches the soft-input mode back to pan while away; onResume sets resize again.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}
	
    /**
     * Only a successful pick from the compose flow opens a chat, built from the profile that
     * FriendsActivity returned.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==SEL_FRIEND_REQ && resultCode==RESULT_OK){
            UserProfile u=(UserProfile)data.getParcelableExtra("profile");
            Intent intent=new Intent(this, ChatActivity.class);
            intent.putExtra("peerID", u.uid);
            intent.putExtra("title", u.fullName);
            intent.putExtra("photo", u.photo);
            startActivity(intent);
        }
    }
    
    /**
     * loading is set at once on the caller's thread, while the views change on the UI thread.
     * While loading, the rows are made invisible and the "no messages" text is hidden even when
     * the total is zero.
     */
    public void showLoading(final boolean l){
    	loading=l;
    	runOnUiThread(new Runnable(){
    		public void run(){
    	        progress.setVisibility(l ? View.VISIBLE : View.GONE);
    	        noMsgText.setVisibility((searching ? numSearchResults : numDialogs)!=0 ? View.GONE : View.VISIBLE);
    	        if(l)
    	        	noMsgText.setVisibility(View.GONE);
    	        for(View v:views){
    	        	v.setVisibility(l ? View.INVISIBLE : View.VISIBLE);
    	        }
    		}
    	});
    }
    
	/**
	 * Pull-to-refresh entry point. refreshing makes search() restart at offset 0 and clear old
	 * results, and it blocks item taps until the response arrives.
	 */
	@Override
	public void onRefresh() {
		refreshing=true;
		if(searching){
			search(lastSearch);
		}else{
			refresh();
		}
	}
	
	/**
	 * Example with 40 loaded and a total of 100: count() shows 20. Reaching the end sets
	 * preloading, so all 40 show while rows 40 to 59 are fetched. After that, count() shows
	 * max(20, 60-20)=40, which keeps 20 rows in reserve for the next scroll.
	 */
	public void loadNext(){
        loading=true;
        if(preloading){
        	preloading=false;
        	preloadOnReady=true;
        	doLoadNext();
        }else{
        	// Both branches fetch. They differ only in whether the fetch is marked as a preload,
        	// which happens when count() is hiding loaded rows.
        	if(count()<dialogs.size()){
        		preloading=true;
            	doLoadNext();
        	}else{
	        	doLoadNext();
        	}
		}
        updateList();
	}
	
	/**
	 * Requests 20 entries at offset dialogs.size(), so each page continues from what is already
	 * loaded.
	 */
	private void doLoadNext() {
		new MessagesGetDialogs(dialogs.size(), 20).setCallback(new MessagesGetDialogs.Callback(){
			@Override
			public void success(int total, Vector<DialogEntry> results) {
				dialogs.addAll(results);
				loading=preloading=false;
				// If the end was reached again during a preload, another preload starts at once
				// from the new size, with loading staying in effect through that fetch.
				if(preloadOnReady){
					preloading=true;
					preloadOnReady=false;
					doLoadNext();
				}
				updateList();
			}

			@Override
			public void fail(int ecode, String emsg) {
				// Only loading is reset and a toast is shown, so the next scroll to the end tries
				// again.
				loading=false;
				Toast toast=Toast.makeText(DialogsActivity.this, getResources().getString(R.string.err_text), Toast.LENGTH_SHORT);
				toast.show();
			}
		}).exec(DialogsActivity.this);
	}

    /**
     * A single execute script fetches 40 dialogs, the profiles of their senders, the members
     * listed in each dialog's chat_active field (skipping empty ones), and the counters. The keys
     * a, p, p2 and c are the ones processMessages and this handler read.
     */
    public void refresh(){
    	(new APIRequest("execute")).param("code", "var a=API.messages.getDialogs({\"count\":40});"
    			+"var p=API.getProfiles({uids:a@.uid,fields:\""+(Global.displayDensity>1.0 ? "photo_medium_rec" : "photo_rec")+",online\"});"
    			+"var act=[]; var i=0; var _act=a@.chat_active; while(i<_act.length){if(_act[i].length+\"\"!=\"\"){act=act+_act[i];} i=i+1;}"
    			+"var p2=API.getProfiles({uids:act,fields:\""+(Global.displayDensity>1.0 ? "photo_medium_rec" : "photo_rec")+"\"});"
    			+"return{p2:p2,a:a,p:p,c:API.getCounters()};"
    			)
    	.handler(new APIRequest.APIHandler(){
			@Override
			public void success(JSONObject obj) {
		        try{
		        	// Empties the LongPollService caches before the list is replaced.
		        	LongPollService.cachedDialogs.clear();
		        	LongPollService.dialogsMoreAvailable.clear();
	            	// The list is cleared only when a response is present, so a malformed reply
	            	// keeps the old entries.
	            	if(obj!=null && obj.has("response")){
	            		dialogs.clear();
	            		processMessages(obj, false);
	            		DialogsCache.replace(dialogs, DialogsActivity.this);
	            		// The unread count comes from the counters' messages field and is set to 0
	            		// when the field is absent.
	            		JSONObject o=obj.getJSONObject("response").getJSONObject("c");
                        if(o.has("messages")){
        	                if(Global.longPoll!=null)
        	                	Global.longPoll.setNumUnread(o.getInt("messages"));
                        }else{
    	                	if(Global.longPoll!=null)
    	                		Global.longPoll.setNumUnread(0);
                        }
	            	}
		        }catch(Exception x){}
		        // These run even after a parse exception, so the spinner and the pull header are
		        // always reset on success.
		        showLoading(false);
		        Global.openChats.clear();
		        refreshing=false;
		        updateList();
		        list.refreshDone();
				lastUpdate=(int)(System.currentTimeMillis()/1000L);
				DialogsCache.setUpdateTime(DialogsActivity.this, lastUpdate);
			}

			@Override
			public void fail(int ecode, String emsg) {
				refreshing=false;
	            showLoading(false);
	            list.refreshDone();
	            Toast toast=Toast.makeText(DialogsActivity.this, getResources().getString(R.string.err_text), Toast.LENGTH_SHORT);
	            toast.show();
			}
		}).exec(DialogsActivity.this);
    }

    /**
     * Runs a message search for q in one execute script that returns the matches, the sender
     * profiles and the chat member profiles, plus counters when refreshing.
     */
    public void search(final String q){
    	// A refresh starts at offset 0; otherwise the search continues after the loaded results.
    	// For example, with 100 results and no preload, the next call asks for 100 more at offset
    	// 100.
    	int dstart=refreshing ? 0 : searchResults.size();
    	int dcount=preloading ? 50 : 100;
    	// the query is embedded in a script string literal, so backslashes and quotes are escaped
    	(new APIRequest("execute")).param("code", "var a=API.messages.search({\"count\":"+dcount+",\"offset\":"+dstart+",\"q\":\""+q.replace("\\", "\\\\").replace("\"", "\\\"")+"\"});var p=API.getProfiles({uids:a@.uid,fields:\""+(Global.displayDensity>1.0 ? "photo_medium_rec" : "photo_rec")+",online\"});var p2=API.getProfiles({uids:a@.chat_active,fields:\""+(Global.displayDensity>1.0 ? "photo_medium_rec" : "photo_rec")+"\"});return{a:a,p:p,p2:p2"+(refreshing ? ",c:API.getCounters()" : "")+"};"
    	)
    	.handler(new APIRequest.APIHandler(){
			@Override
			public void success(JSONObject obj) {
		        try{
	            	if(obj!=null && obj.has("response")){
	            		if(refreshing)
	            			searchResults.clear();
	            		// A missing "a" array is treated as zero results in search mode, so the
	            		// empty text appears. Otherwise processMessages appends results and sets
	            		// numSearchResults.
	            		JSONArray a=obj.optJSONObject("response").optJSONArray("a");
	            		loading=preloading=false;
	            		if(a!=null)
	            			processMessages(obj, true);
	            		else{
	            			searching=true;
	            			numSearchResults=0;
	            		}
						if(preloadOnReady){
							preloading=true;
							preloadOnReady=false;
							search(lastSearch);
						}
						// Counters are read only when refreshing, because only then does the
						// script ask for the "c" field.
						if(refreshing){
			            	lastUpdate=(int)(System.currentTimeMillis()/1000L);
				            JSONObject o=obj.getJSONObject("response").getJSONObject("c");
	                        if(o.has("messages")){
	        	                if(Global.longPoll!=null)
	        	                	Global.longPoll.setNumUnread(o.getInt("messages"));
	                        }else{
	    	                	if(Global.longPoll!=null)
	    	                		Global.longPoll.setNumUnread(0);
	                        }
						}
	            	}
	            }catch(Exception x){
	            	Log.w("vk", x);
	            }
		        // The refresh state is reset even after an exception, so the pull header does not
		        // stay stuck.
		        if(refreshing){
		        	Global.openChats.clear();
		        	refreshing=false;
		            list.refreshDone();
		        }
	            showLoading(false);
		        updateList();
			}

			@Override
			public void fail(int ecode, String emsg) {
				refreshing=false;
	            list.refreshDone();
	            showLoading(false);
	            Toast toast=Toast.makeText(DialogsActivity.this, getResources().getString(R.string.err_text), Toast.LENGTH_LONG);
	            toast.show();
			}
		}).exec(DialogsActivity.this);
    }
    
    /**
     * Turns an execute response into DialogEntry objects appended to dialogs or searchResults.
     * Callers clear the target vector first when they want it replaced, and the call also sets
     * searching to the search argument.
     */
    public void processMessages(JSONObject obj, boolean search){
    	searching=search;
    	try{
        	String myPhoto=getSharedPreferences((String)null, MODE_PRIVATE).getString("userphoto", "");
        	if(obj!=null && obj.has("response")){
        		// Profiles are indexed by uid from "p". An empty profile is stored under uid 0, so
        		// entries with uid 0 always find one.
        		HashMap<Integer, UserProfile> profiles=new HashMap<Integer, UserProfile>(); 
        		JSONArray p=obj.optJSONObject("response").optJSONArray("p");
        		if(p!=null)
        		for(int i=0;i<p.length();i++){
        			UserProfile up=new UserProfile();
        			up.firstName=p.optJSONObject(i).optString("first_name");
        			up.fullName=p.optJSONObject(i).optString("first_name")+" "+p.optJSONObject(i).optString("last_name");
        			up.photo=p.optJSONObject(i).optString(Global.displayDensity>1.0 ? "photo_medium_rec" : "photo_rec");
        			up.uid=p.optJSONObject(i).optInt("uid");
        			up.online=Global.getUserOnlineStatus(p.optJSONObject(i));
        			profiles.put(up.uid, up);
        		}
        		profiles.put(0, new UserProfile());
        		// Chat members from "p2" are added only when they are missing, so full profiles
        		// from "p" are never replaced by these photo-only ones.
        		JSONArray p2=obj.optJSONObject("response").optJSONArray("p2");
				if(p2!=null)for(int i=0;i<p2.length();i++){
        			UserProfile up=new UserProfile();
        			up.photo=p2.optJSONObject(i).optString(Global.displayDensity>1.0 ? "photo_medium_rec" : "photo_rec");
        			up.uid=p2.optJSONObject(i).optInt("uid");
        			if(!profiles.containsKey(up.uid))
        				profiles.put(up.uid, up);
        		}
        		JSONArray a=obj.optJSONObject("response").optJSONArray("a");
        		// Element 0 of "a" is the total count, and the messages start at index 1.
        		if(search)
        			numSearchResults=a.getInt(0);
        		else
        			numDialogs=a.getInt(0);
        		for(int i=1;i<a.length();i++){
        			DialogEntry entry=new DialogEntry();
        			JSONObject o=a.getJSONObject(i);
        			// Only the first attachment's type is used: photo 0, audio 1, video 2, doc 3.
        			// Without attachments, geo gives 5 and forwarded messages give 4.
        			if(o.has("attachments")){
        				String atype=o.getJSONArray("attachments").getJSONObject(0).getString("type");
        				if("photo".equals(atype))
        					entry.attachmentType=0;
        				if("video".equals(atype))
        					entry.attachmentType=2;
        				if("audio".equals(atype))
        					entry.attachmentType=1;
        				if("doc".equals(atype))
        					entry.attachmentType=3;
        			}else if(o.has("geo")){
        				entry.attachmentType=5;
        			}
        			else if(o.has("fwd_messages")){
        				entry.attachmentType=4;
        			}
        			if(profiles.containsKey(o.getInt("uid")))
        				entry.profile=profiles.get(o.getInt("uid"));
        			if(entry.profile==null){
        				entry.profile=new UserProfile();
        				entry.profile.uid=o.getInt("uid");
        			}
        			entry.readState=(o.getInt("read_state")==1);
        			entry.time=o.getInt("date");
        			entry.isOut=(o.getInt("out")==1);
        			// The user's own photo is shown for outgoing messages and, at first, for
        			// chats. Below, a chat entry switches to the sender's photo when that sender's
        			// profile is known.
        			if(entry.isOut || entry.profile.uid>2000000000){
        				entry.lastMsgPhoto=myPhoto;
        			}
        			if(o.has("mid")){
        				entry.mid=o.getInt("mid");
        			}
        			// A conference gets a synthetic profile with uid 2000000000+chat_id. Its photo
        			// is "M" followed by up to four member photos separated by "|"; chat_active
        			// [5,7] gives "M|url5|url7".
        			if(o.has("chat_id") || o.getInt("uid")==0){
        				UserProfile profile=new UserProfile();
        				profile.fullName=o.getString("title");
        				profile.uid=2000000000+o.optInt("chat_id");
        				try{
	        				JSONArray ca=o.getJSONArray("chat_active");
	        				profile.photo="M";
	        				// If a member has no profile, the NullPointerException is caught and
	        				// the photo keeps the parts built so far.
	        				for(int j=0;j<Math.min(ca.length(), 4);j++)
	        					profile.photo+="|"+profiles.get(ca.getInt(j)).photo;
        				}catch(Exception x){}
        				entry.profile=profile;
        				entry.isConference=true;
        				if(profiles.containsKey(o.getInt("uid")))
        					entry.lastMsgPhoto=profiles.get(o.getInt("uid")).photo;
        			}
        			// Turns "<br>" tags into the "<br/>" form before the text is stored.
        			entry.setLastMessage(o.getString("body").replace("<br>", "<br/>"));
        			(search ? searchResults : dialogs).add(entry);
        		}
        		updateList();
        		// Only dialog loads start the chat-cache sync, and search results never do.
        		if(!search)
        			updateCache();
        	}
        }catch(Exception x){
        	Log.w("vk", x);
        }
    }
    
    /**
     * On a low-priority background thread, finds peers whose cached chat is older than their
     * latest dialog message, up to 20, and fetches their histories in one batch.
     */
    public static void updateCache(){
    	Thread t=new Thread(new Runnable(){
    		public void run(){
    			final ArrayList<Integer> toUpdate=new ArrayList<Integer>();
    			// Works on a copy, so later changes to the shared vector do not affect this pass.
    			ArrayList<DialogEntry> _dialogs=new ArrayList<DialogEntry>();
    			_dialogs.addAll(dialogs);
    			for(DialogEntry dlg:_dialogs){
    				int ltime=ChatCache.getLastDate(VKApplication.context, dlg.profile.uid);
    				if(ltime<dlg.time){
    					toUpdate.add(dlg.profile.uid);
    					Log.d("vk", "will update "+dlg.profile.uid+" ["+ltime+";"+dlg.time+"]");
    				}
    				if(toUpdate.size()>=20)
    					break;
    			}
    			if(toUpdate.size()>0){
    				// execSync blocks this background thread until the batch returns. Only peers
    				// with a non-empty history are written to ChatCache.
    				new GetHistoryBatch(toUpdate).setCallback(new GetHistoryBatch.Callback(){
						@Override
						public void success(
								HashMap<Integer, ArrayList<Message>> messages) {
							for(int uid:toUpdate){
								ArrayList<Message> msgs=messages.get(uid);
								if(msgs!=null && msgs.size()>0){
									ChatCache.add(VKApplication.context, uid, msgs, true);
									Log.d("vk", "updated cache "+uid);
								}
							}
						}

						@Override
						public void fail(int ecode, String emsg) {
							Log.e("vk", "Update dialogs list failed.");
						}
    				}).execSync();
    			}
    		}
    	});
    	t.setPriority(Thread.MIN_PRIORITY);
    	t.start();
    }
    
    /**
     * New non-empty text starts a fresh search, and the same text as lastSearch is ignored. Empty
     * text while searching returns to the dialogs list. It returns true in every case, so the
     * action is consumed.
     */
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
    	if(v.getText()!=null && v.getText().length()>0 && !lastSearch.equals(v.getText().toString())){
    		showLoading(true);
    		searchResults.clear();
    		search(lastSearch=v.getText().toString());
        	InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        	focusable.requestFocus();
    	}
    	if(v.getText()!=null && v.getText().length()==0 && searching){
    		searchResults.clear();
    		searching=false;
    		lastSearch="";
    		updateList();
        	InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        	focusable.requestFocus();
    	}
    	return true;
    }
    
    /**
     * Hides a trailing batch of already-loaded rows as a preload buffer unless a preload is
     * running or all reported entries are loaded. For dialogs with 60 loaded, max(20, 60-20)
     * gives 40 rows; with 30 loaded it gives 20; with 15 it gives all 15. Search uses batches of
     * 50, so 120 results show 70.
     */
    private int count(){
    	return searching ? ((preloading || searchResults.size()>=numSearchResults) ? searchResults.size() : (searchResults.size()>50 ? Math.max(50, searchResults.size()-50) : searchResults.size())) : ((preloading || dialogs.size()>=numDialogs) ? dialogs.size() : (dialogs.size()>20 ? Math.max(20, dialogs.size()-20) : dialogs.size()));
    }
    
    /**
     * Builds the "updated ..." label from lastUpdate, or returns the not-updated string when it is
     * 0.
     */
    public String getLastUpdatedTime(){
    	return lastUpdate>0 ? getResources().getString(R.string.updated)+" "+Global.langDateRelativeNoDiff(lastUpdate, getResources()) : getResources().getString(R.string.not_updated);
    }
    
    /**
     * Shows count() rows, not the full vector, so the reserve from preloading stays hidden.
     * getItem and getItemId are placeholders, and the click handlers index the vectors directly.
     */
    private class DialogsAdapter extends BaseAdapter{
		public int getCount() {
			return count();
		}
		public Object getItem(int position) {
			return null;
		}
		public long getItemId(int position) {
			return 0;
		}
		public View getView(int position, View view, ViewGroup parent) {
			if(view==null){
				view=new DialogEntryView(DialogsActivity.this);
				view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
				views.add(view);
				Global.setFontOnAll(view);
			}
			((DialogEntryView)view).deselect();
			// The tag holds the bound position; DialogsImageLoaderAdapter.imageLoaded matches it
			// to find the row.
			view.setTag(position);
			DialogEntry de=(searching ? searchResults : dialogs).elementAt(position);
			((DialogEntryView)view).setData(de, searching);
			// Slot 0 is the peer photo and slot 1 the last-message photo. Each slot gets a cached
			// bitmap or null, so a recycled view never shows the previous row's image.
			if(imgLoader.isAlreadyLoaded(de.profile.photo)){
				((DialogEntryView)view).setBitmap(imgLoader.getImage(de.profile.photo), 0);
			}else{
				((DialogEntryView)view).setBitmap(null, 0);
			}
			
			if(imgLoader.isAlreadyLoaded(de.lastMsgPhoto)){
				((DialogEntryView)view).setBitmap(imgLoader.getImage(de.lastMsgPhoto), 1);
			}else{
				((DialogEntryView)view).setBitmap(null, 1);
			}
			
			return view;
		}
	}
    
    /**
     * Reports the full vector, including rows hidden by count(), with two images per item whose
     * indexes match the DialogEntryView bitmap slots.
     */
    private class DialogsImageLoaderAdapter extends ListImageLoaderAdapter{
		@Override
		public int getItemCount() {
			return (searching ? searchResults : dialogs).size();
		}
		@Override
		public int getImageCountForItem(int item) {
			return 2;
		}
		@Override
		public String getImageURL(int item, int image) {
			String s=null;
			// If the vector shrank under the loader, the out-of-bounds access is caught and null
			// is returned for that image.
			try{
				s = image==0 ?
					(searching ? searchResults : dialogs).elementAt(item).profile.photo :
					(searching ? searchResults : dialogs).elementAt(item).lastMsgPhoto;
			}catch(ArrayIndexOutOfBoundsException x){}
			return s;
		}
		@Override
		public void imageLoaded(final int item, final int image, final Bitmap bitmap) {
			// Runs on the UI thread and updates only the first created view whose tag equals the
			// item. If that row is not bound, the bitmap is dropped here.
			runOnUiThread(new Runnable(){
				public void run(){
					for(View v:views){
						if((Integer)v.getTag()==item){
							((DialogEntryView)v).setBitmap(bitmap, image);
							break;
						}
					}
				}
			});
		}
	}
    
    @Override
    public boolean onItemLongClick(AdapterView<?> aview, View view, int pos,
            long id) {
        // Works only in dialogs mode and only on real rows, not the header or footer. It offers to
        // delete the dialog, and deleteHistory asks for confirmation first.
        if(searching || pos-list.getHeaderViewsCount()<0 || pos-list.getHeaderViewsCount()>=dialogs.size())
            return false;
        final DialogEntry u=dialogs.elementAt(pos-list.getHeaderViewsCount());
        new AlertDialog.Builder(this).setItems(new String[]{getResources().getString(R.string.delete_dialog)}, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteHistory(u.profile.uid);
            }
        }).show();
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> aview, View view, int pos, long id) {
		// Taps are ignored during a refresh and on the header or footer positions.
		if(refreshing || pos-list.getHeaderViewsCount()<0 || pos-list.getHeaderViewsCount()>=(searching ? searchResults : dialogs).size())
			return;
		DialogEntry u=(searching ? searchResults : dialogs).elementAt(pos-list.getHeaderViewsCount());
		// A search hit opens that single message, and a dialog opens its chat. Conferences get no
		// photo extra, because their photo field holds the combined "M|..." string.
		if(searching){
            Intent intent=new Intent(this, MessageViewActivity.class);
            intent.putExtra("msg_id", u.mid);
            intent.putExtra("is_out", u.isOut);
            intent.putExtra("sender", u.profile.uid);
            intent.putExtra("sender_name", u.profile.fullName);
            if(!u.isOut)
            	intent.putExtra("sender_photo", u.profile.photo);
            startActivity(intent);
		}else{
			Intent intent=new Intent(this, ChatActivity.class);
			intent.putExtra("peerID", u.profile.uid);
			intent.putExtra("title", u.profile.fullName);
			if(!u.isConference)
				intent.putExtra("photo", u.profile.photo);
			intent.putExtra("online", u.profile.online);
			startActivity(intent);
		}
    }
    
    /**
     * After confirmation, deletes the conversation on the server. On success, only the first entry
     * with that uid is removed and numDialogs drops by one, so footer visibility stays correct.
     */
    private void deleteHistory(final int uid) {
        new AlertDialog.Builder(this).setTitle(R.string.delete_dialog_title).setMessage(R.string.delete_dialog_confirm).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                (new APIRequest("messages.deleteDialog")).param("uid", uid).handler(new APIRequest.APIHandler(){
                    @Override
                    public void success(JSONObject o) {
                        for(DialogEntry e:dialogs){
                            if(e.profile.uid==uid){
                                dialogs.remove(e);
                                numDialogs--;
                                updateList();
                                break;
                            }
                        }
                    }
                }).wrapProgress(DialogsActivity.this).exec(DialogsActivity.this);
            }
        }).setNegativeButton(R.string.no, null).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

	/**
	 * Called with the pull distance. Past 10 scaled pixels, the empty text and spinner fade out
	 * once, and the tag set to 0 marks the faded state. Back within 10 they fade in and the tag is
	 * cleared, so each fade starts only once per crossing.
	 */
	@Override
	public void onScrolled(float offset) {
		if(offset>Global.scale(10)){
			if(noMsgText.getTag()==null){
				AlphaAnimation aa=new AlphaAnimation(1.0f, 0.0f);
				aa.setFillAfter(true);
				aa.setDuration(200);
				if(noMsgText.getVisibility()==View.VISIBLE)
					noMsgText.startAnimation(aa);
				if(progress.getVisibility()==View.VISIBLE)
					progress.startAnimation(aa);
				noMsgText.setTag(0);
			}
		}else{
			if(Integer.valueOf(0).equals(noMsgText.getTag())){
				AlphaAnimation aa=new AlphaAnimation(0.0f, 1.0f);
				aa.setFillAfter(true);
				aa.setDuration(200);
				if(noMsgText.getVisibility()==View.VISIBLE)
					noMsgText.startAnimation(aa);
				if(progress.getVisibility()==View.VISIBLE)
					progress.startAnimation(aa);
				noMsgText.setTag(null);
			}
		}
	}
	
	/**
	 * Runs on the Timer thread and asks the loader for images in the last visible range recorded
	 * by onScroll.
	 */
	private class ScrollStopTimerTask extends TimerTask{
		@Override
		public void run() {
			if(imgLoader!=null)
				imgLoader.load(viStart, viCount);
		}
	}
	
	private AutoCompleteAdapter autocompleteAdapter;
	/**
	 * Its list always ends with the uid -1 "search in messages" row. The Filter turns a chosen
	 * item into text with getItem's toString, so picking a friend clears the field while picking
	 * the search row keeps the typed query.
	 */
	private class AutoCompleteAdapter extends BaseAdapter implements Filterable {
		ArrayList<UserProfile> list=new ArrayList<UserProfile>();
		int code;
		String lastSearchRequest=null;
		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			UserProfile p=list.get(position);
			return p.uid==-1 ? ((EditText)searchBar.findViewById(R.id.search_edit)).getText() : "";
		}

		public long getItemId(int position) {
			return list.get(position).uid;
		}
		
		/**
		 * Two view types, the search row and profile rows, so a recycled view is only handed to
		 * rows that use the same layout.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public int getItemViewType(int pos) {
			return list.get(pos).uid==-1 ? 1 : 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if(parent instanceof ListView){
				ListView lv=(ListView)parent;
				// The dropdown's ListView is recognised by its hashCode. When it changes, a new
				// image loader is built for it. From API 12, where attach listeners exist, the
				// popup window is made full-height and resizes with the keyboard.
				if(code!=parent.hashCode()){
					code=parent.hashCode();
					acImgLoader=new ListImageLoaderWrapper(new AutocompleteImageAdapter(), lv, null);
					if(Build.VERSION.SDK_INT>=12){
						lv.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){
							public void onViewDetachedFromWindow(View v){}
							public void onViewAttachedToWindow(View v) {
								WindowManager.LayoutParams lp=(WindowManager.LayoutParams) v.getRootView().getLayoutParams();
								lp.height=WindowManager.LayoutParams.FILL_PARENT;
								lp.softInputMode=WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
								v.getRootView().setLayoutParams(lp);
							}
						});
					}
				}
				// The divider is removed on the first bind of that ListView, and later binds skip
				// it.
				if(lv.getDividerHeight()!=0){
					lv.setDividerHeight(0);
					lv.setVerticalFadingEdgeEnabled(false);
				}
			}
			View view=convertView;
			UserProfile p=list.get(position);
			
			if(p.uid==-1){
				if(view==null){
					view=View.inflate(DialogsActivity.this, R.layout.search_messages_item, null);
					view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Global.scale(58)));
					view.setBackgroundDrawable(new HighlightDrawable());
					Global.setFontOnAll(view);
					// Sizes the search_p2 label to the measured width of its string at 14 scaled
					// pixels in the regular font.
					Paint paint=new Paint();
					paint.setTextSize(Global.scale(14));
					paint.setTypeface(Global.regFont);
					String t=getResources().getString(R.string.search_in_msgs2);
					view.findViewById(R.id.search_p2).setLayoutParams(new LinearLayout.LayoutParams((int)paint.measureText(t, 0, t.length()), ViewGroup.LayoutParams.WRAP_CONTENT));
				}
				((TextView)view.findViewById(R.id.search_text)).setText(lastSearchRequest);
				((TextView)view.findViewById(R.id.search_text)).setMaxWidth(DialogsActivity.this.list.getWidth()-Global.scale(180));
			}else{
				if(view==null){
					view=View.inflate(DialogsActivity.this, R.layout.friend_list_item, null);
					view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Global.scale(58)));
					view.setBackgroundDrawable(new HighlightDrawable());
					Global.setFontOnAll(view);
					((TextView)view.findViewById(R.id.flist_item_text)).setTypeface(Global.boldFont);
					((TextView)view.findViewById(R.id.flist_item_text)).setTextColor(getResources().getColorStateList(R.color.link));
				}
				((TextView)view.findViewById(R.id.flist_item_text)).setText(p.fullName);
				view.findViewById(R.id.flist_item_online).setVisibility(p.online>0 ? View.VISIBLE : View.GONE);

				// Chat peers at 2000000000 and above get the fixed multi-chat icon. Other rows
				// show a cached photo or a placeholder until AutocompleteImageAdapter.imageLoaded
				// replaces it.
				if(p.uid>=2000000000){
					((ImageView)view.findViewById(R.id.flist_item_photo)).setImageResource(R.drawable.ic_chat_multi);
				}else{
					if(acImgLoader.isAlreadyLoaded(p.photo)){
						((ImageView)view.findViewById(R.id.flist_item_photo)).setImageBitmap(acImgLoader.get(p.photo));
					}else{
						((ImageView)view.findViewById(R.id.flist_item_photo)).setImageResource(R.drawable.photo_loading);
					}
				}
			}
			
			return view;
		}
		
		@Override
		public Filter getFilter() {
			Filter myFilter = new Filter() {

				// Runs on the Filter's worker thread. A null constraint becomes "", which every
				// friend name contains, so all friends match.
				protected FilterResults performFiltering(CharSequence constraint) {
					ArrayList<UserProfile> result=new ArrayList<UserProfile>();
					UserProfile p1=new UserProfile();
					p1.uid=-1;
					String sstr=constraint!=null ? constraint.toString().toLowerCase() : "";
					lastSearchRequest=constraint!=null ? constraint.toString() : null;
					String sstr_translit=sstr;
					String sstr_translit2=sstr;
					
					// The forward pass turns Cyrillic into Latin ("миша" becomes "misha"), and the
					// reverse pass turns Latin into Cyrillic ("misha" becomes "миша").
					for(int i=0;i<translit1.length;i++){
						sstr_translit=sstr_translit.replace(translit1[i], translit2[i]);
						if(translit2[i].length()>0)
							sstr_translit2=sstr_translit2.replace(translit2[i], translit1[i]);
					}
					// If the forward pass changed nothing, the query had no Cyrillic letters, so
					// the reverse spelling is used as the alternative.
					if(sstr_translit.equals(sstr))
						sstr_translit=sstr_translit2;
				
					if(Global.friends!=null){
                        for(UserProfile u:Global.friends){
                            if(u.fullName.toLowerCase().indexOf(sstr)!=-1){
                            	result.add(u);
                            }
                        }
                        // The second pass adds friends who match only the transliterated spelling
                        // and skips those already found by the first pass.
                        if(sstr_translit.length()>0){
                            for(UserProfile u:Global.friends){
                                if(u.fullName.toLowerCase().indexOf(sstr_translit)!=-1 && !result.contains(u)){
                                	result.add(u);
                                }
                            }
                        }
                    }
					result.add(p1);
					Filter.FilterResults filterResults = new Filter.FilterResults();
					filterResults.count = result.size();
					filterResults.values = result;
					return filterResults;
				}

				// Runs on the UI thread and replaces the list with the local matches. It then asks
				// the server for more, and updateCompletion merges those in.
				@SuppressWarnings("unchecked")
				protected void publishResults(CharSequence q, FilterResults results) {
					if (results != null && results.values != null && results.values instanceof ArrayList<?>) {
						list.clear();
						list.addAll((ArrayList<UserProfile>)results.values);
					}
					if (results != null && results.count > 0)
						notifyDataSetChanged();
					else
						notifyDataSetInvalidated();
					if (q != null)
						updateCompletion(q.toString());
				}
			};
			return myFilter;
		}
	}
	
	/**
	 * Cancels the previous request, so results for an older query are not merged into the newer
	 * list.
	 */
	private void updateCompletion(final String q){
		if(acRequest!=null)
			acRequest.cancel();
		acRequest=new MessagesSearchDialogs(q).setCallback(new MessagesSearchDialogs.Callback(){
			@Override
			public void success(ArrayList<UserProfile> users) {
				acRequest=null;
				// Takes off the last row, the search-in-messages row, appends server users whose
				// uid is not yet listed, and puts that row back last. This relies on
				// performFiltering always placing it at the end.
				UserProfile p=autocompleteAdapter.list.remove(autocompleteAdapter.list.size()-1);
				for(UserProfile u: users){
					boolean contains=false;
					for(UserProfile u2:autocompleteAdapter.list){
						if(u2.uid==u.uid)
							contains=true;
					}
					if(!contains)
						autocompleteAdapter.list.add(u);
				}
				autocompleteAdapter.list.add(p);
				autocompleteAdapter.notifyDataSetChanged();
			}
			
			@Override
			public void fail(int ecode, String emsg) {
				acRequest=null;
			}
		}).exec(this);
	}
	
	private class AutocompleteImageAdapter extends ListImageLoaderAdapter{
		@Override
		public int getItemCount() {
			return autocompleteAdapter.list.size();
		}

		@Override
		public int getImageCountForItem(int item) {
			// Profiles below 2000000000 need one photo, while chat rows and indexes past the list
			// end need none.
			return item<autocompleteAdapter.list.size() ? (autocompleteAdapter.list.get(item).uid<2000000000 ? 1 : 0) : 0;
		}

		@Override
		public String getImageURL(int item, int image) {
			return autocompleteAdapter.list.get(item).photo;
		}

		@Override
		public void imageLoaded(final int item, int image, final Bitmap bitmap){
			// Only rows on screen are updated. The child index is the item minus the first visible
			// position; item 7 with first visible 5 is child 2.
			if(item>=acImgLoader.getListView().getFirstVisiblePosition() && item<=acImgLoader.getListView().getLastVisiblePosition()){
				runOnUiThread(new Runnable(){
					public void run(){
						View v=acImgLoader.getListView().getChildAt(item-acImgLoader.getListView().getFirstVisiblePosition());
						if(v!=null){
							View iv=v.findViewById(R.id.flist_item_photo);
							if(iv!=null && iv instanceof ImageView)
								((ImageView)iv).setImageBitmap(bitmap);
						}
					}
				});
			}
		}
	}
}
