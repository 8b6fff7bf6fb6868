/*
 * Builds a white frame in code, holding the list and a centred spinner, then sends one
 * board.getTopics request. Its callback runs on the UI thread; it fills the topics vector,
 * refreshes the adapter and hides the spinner. On failure it hides the spinner and shows a toast
 * instead.
 */
package com.syvitix.android;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The discussion board of the group "gid": its topics, pinned ones first (board.getTopics), each
 * with its number of posts and the time of the last one.
 */
public class BoardTopicsActivity extends CustomTitleActivity {
	/**
	 * Only the success callback fills this, and the adapter reads it for every row.
	 */
	private Vector<JSONObject> topics=new Vector<JSONObject>();
	private TopicsAdapter adapter;
	private ProgressBar progress;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setTitle(R.string.topics);
		FrameLayout contentView=new FrameLayout(this);
		contentView.setBackgroundColor(0xffffffff);
		ListView list=new ListView(this);
		list.setAdapter(adapter=new TopicsAdapter());
		list.setCacheColorHint(0xffffffff);
		contentView.addView(list);
		progress=new ProgressBar(this);
		progress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		contentView.addView(progress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(contentView);
		// Called only after adapter and progress are set, since the callback uses both.
		loadData();
	}

	private void loadData(){
		// A missing "gid" extra sends 0; one request asks for at most 100 topics.
		new APIRequest("board.getTopics")
			.param("gid", getIntent().getIntExtra("gid", 0))
			.param("count", 100)
			.handler(new APIRequest.APIHandler(){
				public void success(JSONObject o){
					// [total, topics...]
					JSONArray a=o.optJSONArray("response");
					// i starts at 1 to skip the count. For example [2, t1, t2] adds two topics,
					// and a missing array adds none, though the spinner still hides.
					for(int i=1;a!=null && i<a.length();i++)
						topics.add(a.optJSONObject(i));
					adapter.notifyDataSetChanged();
					progress.setVisibility(View.GONE);
				}
				public void fail(int ecode, String emsg){
					progress.setVisibility(View.GONE);
					Toast.makeText(BoardTopicsActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
				}
			}).exec(this);
	}

	private class TopicsAdapter extends BaseAdapter{
		public int getCount(){
			return topics.size();
		}
		public Object getItem(int pos){
			return topics.get(pos);
		}
		public long getItemId(int pos){
			// The topic's tid, or 0 when it has none.
			return topics.get(pos).optInt("tid");
		}
		public boolean isEnabled(int pos){
			// Rows are shown but can't be selected or tapped.
			return false;
		}
		public View getView(int pos, View view, ViewGroup parent){
			// The font is set once, when a row is inflated; recycled rows keep it.
			if(view==null){
				view=View.inflate(BoardTopicsActivity.this, R.layout.board_topic_row, null);
				Global.setFontOnAll(view);
			}
			JSONObject t=topics.get(pos);
			((TextView)view.findViewById(R.id.board_topic_title)).setText(t.optString("title"));
			String info=Global.langPlural(R.array.topic_posts, t.optInt("comments"), getResources())+", "+Global.langDate(getResources(), t.optInt("updated"));
			boolean fixed=t.optInt("is_fixed")==1, closed=t.optInt("is_closed")==1;
			// Picks the wrapper: both flags use fixed_closed, otherwise the one that is set. For
			// example is_fixed 1 and is_closed 0 wrap info in topic_info_fixed.
			if(fixed || closed)
				info=getResources().getString(fixed && closed ? R.string.topic_info_fixed_closed : fixed ? R.string.topic_info_fixed : R.string.topic_info_closed, info);
			((TextView)view.findViewById(R.id.board_topic_info)).setText(info);
			return view;
		}
	}
}
