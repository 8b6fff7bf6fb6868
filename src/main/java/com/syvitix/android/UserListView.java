/*
 * Builds a white list with a spinner footer that shows either bookmarked people or bookmarked
 * links, chosen by the type given to the constructor and fixed after that. loadData() fetches the
 * whole set in a single request with no paging, and loaded() hides the spinner and refreshes the
 * adapter. ItemsAdapter binds rows from whichever of users or links the type selects, and
 * PhotosAdapter hands the same rows' photo URLs to ListImageLoaderWrapper. Both adapters go
 * through photoURL, so the URL a row looks up in the loader's cache is the one the loader fetched.
 */
package com.syvitix.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvitix.android.api.FaveGetUsers;
import com.syvitix.android.ui.HighlightDrawable;
import com.syvitix.android.ui.ListImageLoaderAdapter;
import com.syvitix.android.ui.ListImageLoaderWrapper;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A page of FaveActivity: the bookmarked people (TYPE_FAVE; a tap opens the wall) or the
 * bookmarked links (TYPE_FAVE_LINKS: title and picture; a tap opens the URL through
 * vklink://view/?). Nothing loads until loadData(); the list's footer spins while it does.
 */
public class UserListView extends FrameLayout implements ListImageLoaderWrapper.Listener, AdapterView.OnItemClickListener {
	public static final int TYPE_FAVE=0, TYPE_FAVE_LINKS=1;

	ListView list;
	private int type;
	/**
	 * For either type only the matching vector is filled and read; the other stays empty.
	 */
	private Vector<UserProfile> users=new Vector<UserProfile>();
	private Vector<JSONObject> links=new Vector<JSONObject>();
	private FrameLayout footerView;
	private ItemsAdapter adapter;
	private ListImageLoaderWrapper imgLoader;
	/**
	 * Set from the start of a request until its success or failure, so a repeated loadData() in
	 * between is ignored.
	 */
	private boolean dataLoading=false;

	public UserListView(Context context, int type) {
		super(context);
		this.type=type;
		footerView=new FrameLayout(context);
		ProgressBar pb=new ProgressBar(context);
		pb.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(Global.scale(30), Global.scale(30));
		lp.gravity=Gravity.CENTER;
		pb.setLayoutParams(lp);
		pb.setVisibility(View.GONE);
		footerView.setPadding(0, Global.scale(7), 0, Global.scale(7));
		// The spinner is the footer's only child; loadData() and loaded() reach it as
		// getChildAt(0).
		footerView.addView(pb);
		list=new ListView(context);
		// The footer is not selectable, so taps on it never reach onItemClick; it is added before
		// setAdapter, which older Android versions require.
		list.addFooterView(footerView, null, false);
		list.setAdapter(adapter=new ItemsAdapter());
		list.setDivider(null);
		list.setCacheColorHint(0xffffffff);
		list.setBackgroundColor(0xffffffff);
		list.setVerticalFadingEdgeEnabled(false);
		list.setOnItemClickListener(this);
		imgLoader=new ListImageLoaderWrapper(new PhotosAdapter(), list, this);
		addView(list);
	}

	public void loadData(){
		if(dataLoading)
			return;
		dataLoading=true;
		footerView.getChildAt(0).setVisibility(View.VISIBLE);
		if(type==TYPE_FAVE){
			new FaveGetUsers().setCallback(new FaveGetUsers.Callback(){
				public void success(List<UserProfile> udata){
					// Replaces rather than appends, so a reload does not duplicate rows.
					users.clear();
					users.addAll(udata);
					loaded();
				}
				// On failure the previous rows stay; loaded() still hides the spinner and clears
				// the flag.
				public void fail(int ecode, String emsg){
					loaded();
				}
			}).exec(this);
		}
		if(type==TYPE_FAVE_LINKS){
			new APIRequest("fave.getLinks").param("count", 100).handler(new APIRequest.APIHandler(){
				public void success(JSONObject o){
					// [total, links...]
					links.clear();
					// Element 0 of the response array is the total, so copying starts at 1; a
					// missing array leaves links empty.
					JSONArray a=o.optJSONArray("response");
					for(int i=1;a!=null && i<a.length();i++)
						links.add(a.optJSONObject(i));
					loaded();
				}
				public void fail(int ecode, String emsg){
					loaded();
				}
			}).exec(this);
		}
	}

	private void loaded(){
		dataLoading=false;
		footerView.getChildAt(0).setVisibility(View.GONE);
		adapter.notifyDataSetChanged();
	}

	public void invalidateList(){
		// Queues notifyDataSetInvalidated to run 10 ms later on the view's thread instead of
		// calling it at once.
		postDelayed(new Runnable(){
			public void run(){
				adapter.notifyDataSetInvalidated();
			}
		}, 10);
	}

	public void onItemClick(AdapterView<?> parent, View view, int pos, long id){
		// Turns the list position into an index into users or links; this list has no headers, so
		// the count is 0 and pos is unchanged.
		pos-=list.getHeaderViewsCount();
		if(type==TYPE_FAVE){
			Intent intent=new Intent(getContext(), WallActivity.class);
			intent.putExtra("wall_id", users.get(pos).uid);
			getContext().startActivity(intent);
		}else{
			getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vklink://view/?"+links.get(pos).optString("url"))));
		}
	}

	/**
	 * The scroll callbacks do nothing: the whole set comes in one load, so there is no next page
	 * to fetch.
	 */
	public void onScrolledToLastItem(){}

	public void onScrollStarted(){}

	public void onScrollStopped(){}

	private String photoURL(int item){
		return type==TYPE_FAVE ? users.get(item).photo : links.get(item).optString("image_src");
	}

	private class ItemsAdapter extends BaseAdapter{
		public int getCount(){
			return type==TYPE_FAVE ? users.size() : links.size();
		}
		public Object getItem(int pos){
			// Returns null; everything that needs a row's data reads users or links by position
			// instead.
			return null;
		}
		public long getItemId(int pos){
			return pos;
		}
		public View getView(int pos, View view, ViewGroup parent){
			// Only a freshly inflated row gets its size, highlight background and fonts; a
			// recycled row keeps them and is just rebound below.
			if(view==null){
				view=View.inflate(getContext(), R.layout.friend_list_item, null);
				view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Global.scale(58)));
				view.setBackgroundDrawable(new HighlightDrawable());
				Global.setFontOnAll(view);
				((TextView)view.findViewById(R.id.flist_item_text)).setTypeface(Global.boldFont);
			}
			if(type==TYPE_FAVE){
				UserProfile p=users.get(pos);
				((TextView)view.findViewById(R.id.flist_item_text)).setText(p.fullName);
				view.findViewById(R.id.flist_item_online).setVisibility(p.online>0 ? View.VISIBLE : View.GONE);
			}else{
				((TextView)view.findViewById(R.id.flist_item_text)).setText(links.get(pos).optString("title"));
			}
			String url=photoURL(pos);
			// A photo already in the loader's cache shows at once; otherwise the placeholder stays
			// until imageLoaded replaces it while the row is visible.
			if(imgLoader.isAlreadyLoaded(url))
				((ImageView)view.findViewById(R.id.flist_item_photo)).setImageBitmap(imgLoader.get(url));
			else
				((ImageView)view.findViewById(R.id.flist_item_photo)).setImageResource(R.drawable.photo_loading);
			return view;
		}
	}

	private class PhotosAdapter extends ListImageLoaderAdapter{
		public int getItemCount(){
			return adapter.getCount();
		}
		public int getImageCountForItem(int item){
			return 1;
		}
		public String getImageURL(int item, int image){
			return photoURL(item);
		}
		public void imageLoaded(int item, int image, final Bitmap bitmap){
			// Item indices leave out headers, so the header count is added back to get a list
			// position; with 0 headers, item 5 is position 5, and with first visible position 3 it
			// is child 2.
			final int position=item+list.getHeaderViewsCount();
			// post runs the update on the view's thread; rows off screen are skipped and pick up
			// the cached bitmap when getView binds them again.
			post(new Runnable(){
				public void run(){
					if(position<list.getFirstVisiblePosition() || position>list.getLastVisiblePosition())
						return;
					View v=list.getChildAt(position-list.getFirstVisiblePosition());
					if(v!=null)
						((ImageView)v.findViewById(R.id.flist_item_photo)).setImageBitmap(bitmap);
				}
			});
		}
	}
}
