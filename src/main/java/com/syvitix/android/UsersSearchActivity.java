/*
 * Reuses the inherited list, progress and footer with a text query as the data source:
 * onEditorAction resets the state and calls loadData, which requests results from an offset past
 * everything shown or preloaded. Nothing loads before the first query, because loadData returns
 * while query is null.
 */
package com.syvitix.android;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvitix.android.api.UsersSearch;

import java.util.Arrays;
import java.util.List;

/**
 * People search (the Search key of the main screens): the list of UserListActivity, filled from
 * users.search for the text of the search bar above it, a page at a time; a row opens the person's
 * wall.
 */
public class UsersSearchActivity extends UserListActivity implements TextView.OnEditorActionListener {
	private EditText searchEdit;
	private TextView emptyView;
	private String query;
	private APIRequest currentRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTitle(R.string.people);
		super.onCreate(savedInstanceState);
		// No spinner shows until a search starts.
		progress.setVisibility(View.GONE);
		footerView.getChildAt(0).setVisibility(View.GONE);
		View bar=View.inflate(this, R.layout.search_bar, null);
		// A non-selectable header, so the bar scrolls with the results.
		list.addHeaderView(bar, null, false);
		searchEdit=(EditText)bar.findViewById(R.id.search_edit);
		searchEdit.setOnEditorActionListener(this);
		bar.findViewById(R.id.search_clear).setVisibility(View.GONE);
		emptyView=new TextView(this);
		emptyView.setText(R.string.nothing_found);
		emptyView.setTextColor(0xFF777777);
		emptyView.setTextSize(17);
		emptyView.setVisibility(View.GONE);
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity=android.view.Gravity.CENTER;
		contentView.addView(emptyView, lp);
		searchEdit.requestFocus();
	}

	/** The IME's search action (or Enter) starts a new search for the text. */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
		String q=v.getText().toString().trim();
		// A blank query is consumed and changes nothing; the current results stay.
		if(q.length()==0)
			return true;
		((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
		if(currentRequest!=null)
			currentRequest.cancel();
		query=q;
		// Clearing the flags lets loadData pass its guard and fetch a regular page rather than a
		// preload.
		dataLoading=preloading=preloadOnReady=false;
		users.clear();
		preloadedUsers.clear();
		updateList();
		emptyView.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
		loadData();
		return true;
	}

	/** The next page of results, in UserListActivity's way of paging (100, or 50 ahead of time). */
	@Override
	public void loadData(){
		if(dataLoading || query==null)
			return;
		dataLoading=true;
		// The offset counts shown and preloaded results, so with 50 shown and 50 preloaded the
		// next request starts at 100; a preload asks for 50, a normal load for 100.
		currentRequest=new UsersSearch(query, users.size()+preloadedUsers.size(), preloading ? 50 : 100).setCallback(new UsersSearch.Callback(){
			public void success(UserProfile[] found, int total){
				dataLoading=false;
				List<UserProfile> newusers=Arrays.asList(found);
				if(preloading)
					preloadedUsers.addAll(newusers);
				else if(newusers.size()>50){
					users.addAll(newusers.subList(0, 50));
					preloadedUsers.addAll(newusers.subList(50, newusers.size()));
				}else
					users.addAll(newusers);
				preloading=false;
				// A preload asked for while this request ran starts now; dataLoading is already
				// false, so the guard lets it through.
				if(preloadOnReady){
					preloading=true;
					preloadOnReady=false;
					loadData();
				}
				updateList();
				// Counts shown users only; the footer spinner stays visible while more remain.
				moreAvailable=users.size()<total;
				progress.setVisibility(View.GONE);
				footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
				emptyView.setVisibility(users.size()==0 ? View.VISIBLE : View.GONE);
			}
			public void fail(int ecode, String emsg){
				dataLoading=false;
				progress.setVisibility(View.GONE);
			}
		}).exec(this);
	}
}
