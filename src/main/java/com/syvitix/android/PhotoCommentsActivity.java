/*
 * Shows one photo passed in the launching Intent under "photo", with its description, date, like
 * count and owner profile, then loads up to 100 comments and lets the user post new ones. onCreate
 * builds the header and a progress spinner. It then starts two asynchronous requests: one for the
 * owner profile, and one "execute" call that returns the comments together with their authors'
 * profiles. A third request, comment creation, runs on demand from the send button. Both loaded
 * comments and a newly posted one go through displayComments, which appends views to the scroll
 * container and records them in commentViews. onScrollEnd walks that list to load avatars only for
 * comments near the visible area.
 */
package com.syvitix.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoCommentsActivity extends CustomTitleActivity implements OverScrollView.OnScrollEndListener{
	private Photo photo;
	private ProgressBar commentsProgress;
	/**
	 * Every inflated comment view in display order; it is only appended to, and onScrollEnd
	 * decides from it which avatars to load.
	 */
	private Vector<View> commentViews=new Vector<View>();
	
	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);
		setContentView(R.layout.wall_view);
		// The photo extra must be present, because every later step dereferences it.
		photo=getIntent().getParcelableExtra("photo");
		PhotoAttachView v=new PhotoAttachView(this, photo.thumbURL, null);
		((ViewGroup)findViewById(R.id.wall_view_attach)).addView(v);
		v.load();
		findViewById(R.id.wall_view_attach).setVisibility(View.VISIBLE);
		
		((TextView)findViewById(R.id.wall_view_post)).setText(stripUnderlines((Spannable)Html.fromHtml(photo.descr)));
		// An empty description hides the text view and gives the attachment 7dp of top padding
		// instead, for example 14px at density 2.
		if(photo.descr.length()==0){
			findViewById(R.id.wall_view_post).setVisibility(View.GONE);
			findViewById(R.id.wall_view_attach).setPadding(0, (int)(7*Global.displayDensity), 0, 0);
		}
		((TextView)findViewById(R.id.wall_view_time)).setText(Global.langDate(getResources(), photo.date));
		loadUserProfile();
		
		findViewById(R.id.wall_view_profile_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Global.setViewSel(v);
				Intent intent=new Intent(PhotoCommentsActivity.this, WallActivity.class);
				intent.putExtra("wall_id", photo.ownerID);
				startActivity(intent);
			}
		});
		// Stays invisible until the success handler in loadUserProfile reveals it, so a failed
		// profile request leaves the button hidden.
		findViewById(R.id.wall_view_profile_btn).setVisibility(View.INVISIBLE);
		
		// Two zero-size spacer views with ids 5 and 6 are placed at the start and the end of
		// wall_comments_inner.
		View spacer=new View(this);
		spacer.setId(5);
		spacer.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
		spacer.setBackgroundColor(0xfff1f1f1);
		((ViewGroup)findViewById(R.id.wall_comments_inner)).addView(spacer, 0);
		
		spacer=new View(this);
		spacer.setId(6);
		spacer.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
		((ViewGroup)findViewById(R.id.wall_comments_inner)).addView(spacer);
		
		((OverScrollView)findViewById(R.id.wall_comments_scrollview)).init();
		((OverScrollView)findViewById(R.id.wall_comments_scrollview)).isAligned=true;
		((OverScrollView)findViewById(R.id.wall_comments_scrollview)).onScrollEndListener=this;
		((ProgressBar)findViewById(R.id.wall_send_progress)).setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		
		// A centered 30dp spinner with a 20dp top margin is appended to wall_view_scroll before
		// any comment exists, so loaded comments land below it; the comments request hides it.
		LinearLayout progWrap=new LinearLayout(this);
		progWrap.setGravity(Gravity.CENTER);
		commentsProgress=new ProgressBar(this);
		ViewGroup.MarginLayoutParams lp=new ViewGroup.MarginLayoutParams((int)(30*Global.displayDensity), (int)(30*Global.displayDensity));
		lp.topMargin=(int)(20*Global.displayDensity);
		commentsProgress.setLayoutParams(lp);
		commentsProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		LinearLayout l=(LinearLayout)findViewById(R.id.wall_view_scroll);
		progWrap.addView(commentsProgress);
		l.addView(progWrap);
		loadComments();
		
		findViewById(R.id.wall_send_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendComment();
			}
		});
		
		((EditText)findViewById(R.id.wall_view_comment_edit)).addTextChangedListener(new TextWatcher() {
			// The send button is enabled only for two or more characters, matching the check in
			// sendComment, and its state is touched only when it actually has to change.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(s.length()<2){
					if(findViewById(R.id.wall_send_btn).isEnabled()){
						findViewById(R.id.wall_send_btn).setEnabled(false);
					}
				}else{
					if(!findViewById(R.id.wall_send_btn).isEnabled()){
						findViewById(R.id.wall_send_btn).setEnabled(true);
					}
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			public void afterTextChanged(Editable s) {}
		});
		
		((TextView)findViewById(R.id.wall_view_nlikes)).setText(Global.langPlural(R.array.wallview_likes, photo.nLikes, getResources()));
		// The likes line is hidden when the count is zero.
		if(photo.nLikes==0)
			findViewById(R.id.wall_view_nlikesw).setVisibility(View.GONE);		
	}
	
	
	/**
	 * Requests the owner's name and an avatar field chosen by screen density. On success, the
	 * avatar URL is stored as the ImageView tag before ImageLoader is given the view. A parse
	 * exception leaves the name unset but still shows the profile button, while fail does nothing.
	 */
	private void loadUserProfile(){
		new APIRequest("getProfiles")
		.param("uids", photo.ownerID)
		.param("fields", Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec")
		.handler(new APIRequest.APIHandler() {
			public void success(JSONObject r) {
				try{
					String name=r.getJSONArray("response").getJSONObject(0).getString("first_name")+" "+r.getJSONArray("response").getJSONObject(0).getString("last_name");
					String photo=r.getJSONArray("response").getJSONObject(0).getString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
					((TextView)findViewById(R.id.wall_view_poster_name)).setText(name);
					findViewById(R.id.wall_user_photo).setTag(photo);
					new ImageLoader().add((ImageView)findViewById(R.id.wall_user_photo), false, 0).start();
				}catch(Exception x){}
				findViewById(R.id.wall_view_profile_btn).setVisibility(View.VISIBLE);
			}
			public void fail(int ecode, String emsg) {
			}
		}).exec(this);
	}
	
	private void loadComments(){
		// The server-side script fetches the comments and then the profiles of their from_id
		// authors in a single round trip, returning them as c and u.
		new APIRequest("execute")
		.param("code", "var a=API.photos.getComments({pid: "+photo.id+", owner_id: "+photo.ownerID+", count: 100});var p=API.getProfiles({uids: a@.from_id,fields:\""+(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec")+"\"});return {c:a,u:p};")
		.handler(new APIRequest.APIHandler() {
			public void success(JSONObject resp) {
				commentsProgress.setVisibility(View.GONE);
				try {
					JSONArray pa=resp.getJSONObject("response").getJSONArray("u");
					// Keyed by uid so each comment can look up its author; an author absent from u
					// yields a null name and photo.
					HashMap<Integer, String> names=new HashMap<Integer, String>();
					HashMap<Integer, String> photos=new HashMap<Integer, String>();
					for(int i=0;i<pa.length();i++){
						JSONObject o=pa.getJSONObject(i);
						names.put(o.getInt("uid"), o.getString("first_name")+" "+o.getString("last_name"));
						photos.put(o.getInt("uid"), o.getString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec"));
					}
					
					// the first element of the comments array is the total count
					JSONArray arr = resp.getJSONObject("response").getJSONArray("c");
					NewsComment[] comments=new NewsComment[arr.length()-1];
					for(int i=1;i<arr.length();i++){
						JSONObject comment=arr.getJSONObject(i);
						NewsComment c=new NewsComment();
						c.cid=comment.getInt("cid");
						c.text=comment.getString("message");
						c.time=Global.langDate(getResources(), comment.getInt("date"));
						c.userName=names.get(comment.getInt("from_id"));
						c.userPhoto=photos.get(comment.getInt("from_id"));
						// Fills the array in reverse, so the last returned comment comes first:
						// with arr length 4 (count plus three comments), i=1 goes to index 2 and
						// i=3 to index 0.
						comments[arr.length()-i-1]=c;
					}
					// Any parsing exception drops every comment silently; the spinner was already
					// hidden above.
					displayComments(comments);
					
				} catch (Exception e) {}
			}
			public void fail(int ecode, String emsg) {				
			}
		}).exec(this);
	}
	
	/**
	 * Inflates one wall_comment view per comment and appends it to wall_view_scroll. Avatars are
	 * not loaded here: each URL is kept in the ImageView tag, the same way loadUserProfile sets up
	 * an ImageLoader, and onScrollEnd adds the views to a loader later.
	 */
	private void displayComments(NewsComment[] comments){
		LinearLayout l=(LinearLayout)findViewById(R.id.wall_view_scroll);
		for(final NewsComment c:comments){
			View v=View.inflate(this, R.layout.wall_comment, null);
			((TextView)v.findViewById(R.id.poster_name_view)).setText(c.userName);
			((TextView)v.findViewById(R.id.post_view)).setText(c.text.replaceAll("\\[id(\\d+)\\|([^\\]]+)\\]", "$2"));
			String info=c.time;
			((TextView)v.findViewById(R.id.post_info_view)).setText(info);
			v.setTag(c);
			ImageView iv=(ImageView)v.findViewById(R.id.poster_photo);
			iv.setTag(c.userPhoto);
			l.addView(v);
			commentViews.add(v);
		}
		((OverScrollView)findViewById(R.id.wall_comments_scrollview)).postScrollEnd();
	}
	
	/**
	 * Repeats the two-character check, then disables the editor and swaps the send button for a
	 * progress bar until the request ends.
	 */
	private void sendComment(){
		final String comment=((EditText)findViewById(R.id.wall_view_comment_edit)).getText().toString();
		if(comment.length()<2) return;
		findViewById(R.id.wall_view_comment_edit).setEnabled(false);
		findViewById(R.id.wall_send_progress).setVisibility(View.VISIBLE);
		findViewById(R.id.wall_send_btn).setVisibility(View.INVISIBLE);
		new APIRequest("photos.createComment")
		.param("pid", photo.id)
		.param("owner_id", photo.ownerID)
		.param("message", comment)
		.handler(new APIRequest.APIHandler() {
			public void success(JSONObject r) {
				findViewById(R.id.wall_send_progress).setVisibility(View.GONE);
				findViewById(R.id.wall_send_btn).setVisibility(View.VISIBLE);
				findViewById(R.id.wall_view_comment_edit).setEnabled(true);
				try{
					NewsComment c=new NewsComment();
					// Builds the new comment locally from the returned id, the current time in
					// seconds and the user's own name and avatar, instead of reloading the list.
					c.cid=r.getInt("response");
					c.text=comment;
					c.time=Global.langDate(getResources(), (int)(System.currentTimeMillis()/1000));
					c.userName=Global.myName;
					c.userPhoto=Global.myPhoto100;
					displayComments(new NewsComment[]{c});
				}catch(Exception x){}
				((EditText)findViewById(R.id.wall_view_comment_edit)).setText("");
				findViewById(R.id.wall_send_progress).setVisibility(View.GONE);
				findViewById(R.id.wall_send_btn).setVisibility(View.VISIBLE);	
				// The keyboard is hidden on the next loop pass. About 200 ms later the view
				// scrolls to y 999999, a value beyond any content height, so the freshly appended
				// comment ends up in view.
				findViewById(R.id.wall_comments_scrollview).post(new Runnable() {
					public void run() {
						InputMethodManager imm = (InputMethodManager)getSystemService(
							      Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						findViewById(R.id.wall_comments_scrollview).postDelayed(new Runnable() {
							public void run() {
								((ScrollView)findViewById(R.id.wall_comments_scrollview)).smoothScrollTo(0, 999999);
							}
						}, 200);
					}
				});
						
			}
			// Restores the controls but keeps the typed text, so the user can send it again.
			public void fail(int ecode, String emsg) {
				findViewById(R.id.wall_send_progress).setVisibility(View.GONE);
				findViewById(R.id.wall_send_btn).setVisibility(View.VISIBLE);
				findViewById(R.id.wall_view_comment_edit).setEnabled(true);
			}
		}).exec(this);
		
		
		
	}
	
	/**
	 * offset converts a child's top inside wall_view_scroll into scroll-content coordinates. A
	 * view gets its avatar loaded when its top or bottom lies below top-bottom and its top lies
	 * above top+2*bottom. For example, with top=1000 and bottom=500, views overlapping 500 to 2000
	 * are loaded. All other views are reset to the placeholder image.
	 */
	public void onScrollEnd(int top, int bottom) {
		int offset=findViewById(R.id.wall_view_scroll).getTop();
		ImageLoader l=new ImageLoader();
		
		// load photos only for comments near the visible area
		for(View v:commentViews){
			if((v.getTop()+offset>top-bottom || v.getTop()+v.getHeight()+offset>top-bottom) && v.getTop()+offset<bottom*2+top){
				l.add((ImageView)v.findViewById(R.id.poster_photo), false, 0);
			}else{
				((ImageView)v.findViewById(R.id.poster_photo)).setImageResource(R.drawable.photo_loading);
			}
		}
		l.start();
	}
	
	/**
	 * Replaces each URLSpan with one that has the same URL and range but draws without an
	 * underline; the Spannable is changed in place and returned. The caller casts the result of
	 * Html.fromHtml to Spannable.
	 */
	private Spannable stripUnderlines(Spannable s) {
	    URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
	    for (URLSpan span : spans) {     
	        int start = s.getSpanStart(span);
	        int end = s.getSpanEnd(span);
	        s.removeSpan(span);
	        span = new URLSpanNoUnderline(span.getURL());
	        s.setSpan(span, start, end, 0);
	    }
	    return s;
	}
	private class URLSpanNoUnderline extends URLSpan {
	    public URLSpanNoUnderline(String url) {
	        super(url);
	    } 
	    /**
	     * Takes the parent's link styling first, then turns off only the underline.
	     */
	    @Override public void updateDrawState(TextPaint ds) {
	        super.updateDrawState(ds);
	        ds.setUnderlineText(false);
	    }
	}
}
