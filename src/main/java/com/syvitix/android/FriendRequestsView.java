package com.syvitix.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.FriendsDelete;
import com.syvitix.android.api.FriendsGet;
import com.syvitix.android.cache.FriendsCache;
import com.syvitix.android.ui.HighlightDrawable;
import com.syvitix.android.ui.ListImageLoaderAdapter;
import com.syvitix.android.ui.ListImageLoaderWrapper;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The incoming friend requests, to accept (friends.add) or decline (friends.delete); when there
 * are none, the friend suggestions, to send a request to. Each answer lowers the request counter
 * (LongPollService, the Friends tab badge, the menu) and is told with FRIEND_REQUESTS_CHANGED,
 * an accepted friend also joins the friend list (FRIEND_LIST_CHANGED). A tap on a row opens the
 * person's wall.
 */
public class FriendRequestsView extends FrameLayout implements ListImageLoaderWrapper.Listener, AdapterView.OnItemClickListener {
	private static final String PERMISSION="su.ynd.vk2.permission.ACCESS_DATA";

	/** A request: who, their message, and 0 waiting, 1 accepted, 2 declined. */
	static class Request{
		UserProfile profile;
		String message;
		int state;
	}

	Request[] reqs=new Request[0];
	/** A suggested user's f is set once a request has been sent to them. */
	Vector<UserProfile> suggestions=new Vector<UserProfile>();
	private ListView list;
	private ReqsAdapter adapter;
	private ListImageLoaderWrapper imgLoader;
	private ProgressBar progress;
	private TextView emptyView;
	private boolean dataLoading=false;

	public FriendRequestsView(Context context) {
		super(context);
		setBackgroundColor(0xffffffff);
		list=new ListView(context);
		list.setAdapter(adapter=new ReqsAdapter());
		list.setDivider(null);
		list.setCacheColorHint(0xffffffff);
		list.setOnItemClickListener(this);
		imgLoader=new ListImageLoaderWrapper(new PhotosAdapter(), list, this);
		addView(list);
		progress=new ProgressBar(context);
		progress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		progress.setVisibility(View.GONE);
		addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		emptyView=new TextView(context);
		emptyView.setTextColor(0xff777777);
		emptyView.setTextSize(17);
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setText(R.string.no_friend_requests);
		emptyView.setVisibility(View.GONE);
		addView(emptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	/** The requests and the suggestions, in one execute. */
	public void loadData(){
		if(dataLoading)
			return;
		dataLoading=true;
		progress.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.GONE);
		emptyView.setText(R.string.no_friend_requests);
		String fields="online,"+FriendsGet.photoField();
		new APIRequest("execute")
			.param("code", "return {r:API.friends.getRequests({fields:\""+fields+"\"}),s:API.friends.getSuggestions({fields:\""+fields+"\"})};")
			.handler(new APIRequest.APIHandler(){
				public void success(JSONObject o){
					dataLoading=false;
					progress.setVisibility(View.GONE);
					try{
						JSONObject r=o.getJSONObject("response");
						JSONArray a=r.optJSONArray("r");
						Request[] rr=new Request[a==null ? 0 : a.length()];
						for(int i=0;i<rr.length;i++){
							rr[i]=new Request();
							rr[i].profile=FriendsGet.profile(a.getJSONObject(i));
							rr[i].message=a.getJSONObject(i).optString("message");
						}
						reqs=rr;
						suggestions.clear();
						a=r.optJSONArray("s");
						for(int i=0;a!=null && i<a.length();i++)
							suggestions.add(FriendsGet.profile(a.getJSONObject(i)));
					}catch(JSONException x){
						Log.w("vk", x);
					}
					adapter.notifyDataSetChanged();
					emptyView.setVisibility(reqs.length==0 && suggestions.size()==0 ? View.VISIBLE : View.GONE);
				}
				public void fail(int ecode, String emsg){
					dataLoading=false;
					progress.setVisibility(View.GONE);
					emptyView.setText(R.string.err_text);
					emptyView.setVisibility(View.VISIBLE);
				}
			}).exec(this);
	}

	public void onPause(){
		imgLoader.clear();
	}

	public void onResume(){
		imgLoader.activate();
	}

	/** Requests while there are any, else suggestions. */
	private boolean showReqs(){
		return reqs.length>0;
	}

	private void accept(final Request r){
		new APIRequest("friends.add").param("uid", r.profile.uid).handler(new APIRequest.APIHandler(){
			public void success(JSONObject o){
				r.state=1;
				// sortFriendList tells the friend list itself
				if(Global.friends!=null){
					Global.friends.add(r.profile);
					Global.sortFriendList();
				}else
					getContext().sendBroadcast(new Intent(FriendsActivity.ACTION_FRIEND_LIST_CHANGED), PERMISSION);
				FriendsCache.add(r.profile, getContext());
				requestAnswered();
			}
			public void fail(int ecode, String emsg){
				Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(getContext()).exec(this);
	}

	private void decline(final Request r){
		new FriendsDelete(r.profile.uid).setCallback(new FriendsDelete.Callback(){
			public void success(int uid, int result){
				r.state=2;
				requestAnswered();
			}
			public void fail(int ecode, String emsg){
				Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(getContext()).exec(this);
	}

	private void sendRequest(final UserProfile p){
		new APIRequest("friends.add").param("uid", p.uid).handler(new APIRequest.APIHandler(){
			public void success(JSONObject o){
				p.f=true;
				adapter.notifyDataSetChanged();
			}
			public void fail(int ecode, String emsg){
				Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(getContext()).exec(this);
	}

	private void requestAnswered(){
		adapter.notifyDataSetChanged();
		int n=Math.max(0, LongPollService.numFriendRequests-1);
		LongPollService.numFriendRequests=n;
		MenuListView.counters.put("friends", n);
		if(MenuListView.lastInstance!=null)
			MenuListView.lastInstance.updateList();
		if(MainActivity.lastInstance!=null)
			MainActivity.lastInstance.setTabBadge(4, n);
		getContext().sendBroadcast(new Intent(FriendsActivity.ACTION_FRIEND_REQUESTS_CHANGED), PERMISSION);
	}

	public void onItemClick(AdapterView<?> parent, View view, int pos, long id){
		Intent intent=new Intent(getContext(), WallActivity.class);
		intent.putExtra("wall_id", ((UserProfile)adapter.getItem(pos)).uid);
		getContext().startActivity(intent);
	}

	public void onScrolledToLastItem(){}

	public void onScrollStarted(){}

	public void onScrollStopped(){}

	private class ReqsAdapter extends BaseAdapter{
		public int getCount(){
			return showReqs() ? reqs.length : suggestions.size();
		}
		public Object getItem(int pos){
			return showReqs() ? reqs[pos].profile : suggestions.get(pos);
		}
		public long getItemId(int pos){
			return pos;
		}
		public View getView(int pos, View view, ViewGroup parent){
			if(view==null){
				view=View.inflate(getContext(), R.layout.friends_req_item, null);
				view.setBackgroundDrawable(new HighlightDrawable());
				Global.setFontOnAll(view);
				// the buttons find their row's item through their tag, set on every bind below
				view.findViewById(R.id.friend_req_btn_add).setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						Object item=v.getTag();
						if(item instanceof Request)
							accept((Request)item);
						else
							sendRequest((UserProfile)item);
					}
				});
				view.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						decline((Request)v.getTag());
					}
				});
			}
			UserProfile p=(UserProfile)getItem(pos);
			String message=null;
			int info=0;
			if(showReqs()){
				Request r=reqs[pos];
				message=r.message;
				view.findViewById(R.id.friend_req_btn_add).setTag(r);
				view.findViewById(R.id.button1).setTag(r);
				view.findViewById(R.id.button1).setVisibility(r.state==0 ? View.VISIBLE : View.GONE);
				info=r.state==1 ? R.string.friend_req_accepted : r.state==2 ? R.string.friend_req_declined : 0;
			}else{
				view.findViewById(R.id.friend_req_btn_add).setTag(p);
				view.findViewById(R.id.button1).setVisibility(View.GONE);
				info=p.f ? R.string.friend_req_sent : 0;
			}
			((TextView)view.findViewById(R.id.friend_req_name)).setText(p.fullName);
			((TextView)view.findViewById(R.id.friend_req_message)).setText(message);
			view.findViewById(R.id.friend_req_message).setVisibility(message==null || message.length()==0 ? View.GONE : View.VISIBLE);
			view.findViewById(R.id.friend_req_btn_add).setVisibility(info==0 ? View.VISIBLE : View.GONE);
			view.findViewById(R.id.friend_req_info).setVisibility(info==0 ? View.GONE : View.VISIBLE);
			if(info!=0)
				((TextView)view.findViewById(R.id.friend_req_info)).setText(info);
			if(imgLoader.isAlreadyLoaded(p.photo))
				((ImageView)view.findViewById(R.id.friend_req_photo)).setImageBitmap(imgLoader.get(p.photo));
			else
				((ImageView)view.findViewById(R.id.friend_req_photo)).setImageResource(R.drawable.photo_loading);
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
			return ((UserProfile)adapter.getItem(item)).photo;
		}
		public void imageLoaded(int item, int image, final Bitmap bitmap){
			final int position=item+list.getHeaderViewsCount();
			post(new Runnable(){
				public void run(){
					if(position<list.getFirstVisiblePosition() || position>list.getLastVisiblePosition())
						return;
					View v=list.getChildAt(position-list.getFirstVisiblePosition());
					if(v!=null)
						((ImageView)v.findViewById(R.id.friend_req_photo)).setImageBitmap(bitmap);
				}
			});
		}
	}
}
