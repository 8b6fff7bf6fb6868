/*
 * Shows the album titles of one owner in a list, fetched once through PhotosGetAlbums on the first
 * activation, with a centre spinner during the load and a centred message for no albums or an
 * error. Tapping a row starts PhotoListActivity for that album, passing the owner's name and photo
 * from the hosting WallActivity or from the host activity's intent.
 */
package com.syvitix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvitix.android.api.PhotoAlbum;
import com.syvitix.android.api.PhotosGetAlbums;
import com.syvitix.android.ui.HighlightDrawable;

import java.util.Vector;

/**
 * The photo albums of a user or group (negative uid), loaded on the first onActivate; a tap opens
 * the album in PhotoListActivity. Hosted by PhotoAlbumListActivity and by ProfilePhotosView's
 * albums page.
 */
public class PhotoAlbumsView extends FrameLayout implements AdapterView.OnItemClickListener {
	private int uid;
	private Vector<PhotoAlbum> albums=new Vector<PhotoAlbum>();
	private ListView list;
	private AlbumsAdapter adapter;
	private ProgressBar progress;
	private TextView emptyView;
	/**
	 * Set when a load starts and cleared only on failure, so after a success onActivate loads
	 * nothing more.
	 */
	private boolean loaded=false;

	public PhotoAlbumsView(Context context, int uid) {
		super(context);
		this.uid=uid;
		setBackgroundColor(0xffffffff);
		list=new ListView(context);
		list.setAdapter(adapter=new AlbumsAdapter());
		list.setCacheColorHint(0xffffffff);
		list.setOnItemClickListener(this);
		addView(list);
		progress=new ProgressBar(context);
		progress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		// The spinner is visible from construction until the first load answers.
		addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		emptyView=new TextView(context);
		emptyView.setTextColor(0xff777777);
		emptyView.setTextSize(17);
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setText(R.string.no_albums);
		emptyView.setVisibility(View.GONE);
		addView(emptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	/** The first activation loads the albums. */
	public void onActivate(){
		if(!loaded)
			loadData();
	}

	/** The rows hold no images, so there is nothing to free. */
	public void onDeactivate(){
	}

	private void loadData(){
		// Marking loaded before the request stops a second onActivate from starting another while
		// this one is out.
		loaded=true;
		progress.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.GONE);
		new PhotosGetAlbums(uid).setCallback(new PhotosGetAlbums.Callback(){
			public void success(Vector<PhotoAlbum> result){
				// Results are appended, which works because a view loads successfully only once.
				albums.addAll(result);
				adapter.notifyDataSetChanged();
				progress.setVisibility(View.GONE);
				// The text is set back because a failed earlier attempt left it at the error
				// message.
				emptyView.setText(R.string.no_albums);
				emptyView.setVisibility(albums.size()==0 ? View.VISIBLE : View.GONE);
			}
			public void fail(int ecode, String emsg){
				// the next activation tries again
				loaded=false;
				progress.setVisibility(View.GONE);
				emptyView.setText(R.string.error);
				emptyView.setVisibility(View.VISIBLE);
			}
		}).exec(this);
	}

	private String title(PhotoAlbum a){
		return a.title==null || a.title.length()==0 ? getResources().getString(R.string.album_unnamed) : a.title;
	}

	/**
	 * PhotoListActivity reads aid, oid and title; the name and photo of the owner go on to the
	 * viewer, and a group admin (is_admin of the hosting screen) may add photos (can_add).
	 */
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id){
		PhotoAlbum a=albums.get(pos);
		Intent intent=new Intent(getContext(), PhotoListActivity.class);
		intent.putExtra("aid", a.id);
		intent.putExtra("oid", uid);
		intent.putExtra("title", title(a));
		// A wall screen holds the owner's name and photo as fields; other hosts pass on their own
		// intent extras, and only for them does is_admin 1 allow adding photos.
		if(getContext() instanceof WallActivity){
			intent.putExtra("username", ((WallActivity)getContext()).userName);
			intent.putExtra("userphoto", ((WallActivity)getContext()).userPhoto);
		}else{
			Intent host=((Activity)getContext()).getIntent();
			intent.putExtra("username", host.getStringExtra("username"));
			intent.putExtra("userphoto", host.getStringExtra("userphoto"));
			if(host.getIntExtra("is_admin", 0)==1)
				intent.putExtra("can_add", true);
		}
		getContext().startActivity(intent);
	}

	private class AlbumsAdapter extends BaseAdapter{
		public int getCount(){
			return albums.size();
		}
		public Object getItem(int pos){
			return albums.get(pos);
		}
		public long getItemId(int pos){
			// Rows are identified by album id rather than by position.
			return albums.get(pos).id;
		}
		public View getView(int pos, View view, ViewGroup parent){
			if(view==null){
				view=View.inflate(getContext(), R.layout.photoalbums_item, null);
				view.setBackgroundDrawable(new HighlightDrawable());
				Global.setFontOnAll(view);
			}
			((TextView)view.findViewById(R.id.album_title)).setText(title(albums.get(pos)));
			return view;
		}
	}
}
