package com.syvitix.android.api;

import android.text.Html;
import android.text.SpannableString;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Attachment;
import com.syvitix.android.Global;
import com.syvitix.android.Log;
import com.syvitix.android.NewsEntry;
import com.syvitix.android.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The news feed, a page from the cursor "from" (plus offset): newsfeed.get answers {items,
 * profiles, groups, new_from, new_offset}. The item shapes are read by parseItems, which the other
 * lists of posts share.
 */
public class NewsfeedGet extends APIRequest {

	Callback callback;

	public NewsfeedGet(String from, int offset, int count){
		super("newsfeed.get");
		param("from", from).param("offset", offset).param("count", count);
	}

	public Object parse(JSONObject o){
		try{
			JSONObject r=o.getJSONObject("response");
			return new Object[]{parseItems(r), r.optString("new_from", "0"), r.optInt("new_offset")};
		}catch(Exception x){
			Log.w("vk", x);
		}
		return null;
	}

	public void invokeCallback(Object result){
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse)result;
				callback.fail(er.errorCode, er.errorMessage);
			}else{
				Object[] r=(Object[])result;
				callback.success((NewsEntry[])r[0], (String)r[1], (Integer)r[2]);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		public abstract void success(NewsEntry[] news, String newFrom, int newOffset);
		public abstract void fail(int ecode, String emsg);
	}

	/**
	 * The names and photos of "profiles" (by uid) and "groups" (by -gid) of an answer: {name,
	 * photo, sex}.
	 */
	static HashMap<Integer, String[]> authors(JSONObject r) throws JSONException{
		HashMap<Integer, String[]> a=new HashMap<Integer, String[]>();
		JSONArray p=r.optJSONArray("profiles");
		for(int i=0;p!=null && i<p.length();i++){
			JSONObject u=p.getJSONObject(i);
			a.put(u.getInt("uid"), new String[]{u.getString("first_name")+" "+u.getString("last_name"), u.optString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec"), u.optString("sex")});
		}
		JSONArray g=r.optJSONArray("groups");
		for(int i=0;g!=null && i<g.length();i++){
			JSONObject gr=g.getJSONObject(i);
			a.put(-gr.getInt("gid"), new String[]{gr.getString("name"), gr.optString(Global.displayDensity>1 ? "photo_medium" : "photo"), ""});
		}
		return a;
	}

	/**
	 * The "items" of an answer as entries, authors from its profiles and groups. An item is a post
	 * {type "post" (0), "photo" (1) or "video" (2) on the comments feed: id, owner_id, from_id,
	 * date, text, attachments, geo, likes {count, user_likes}, comments {count, list}, a repost's
	 * copy_owner_id and copy_text}, or new photos / tags of a user {type "photo" (6) or "photo_tag"
	 * (7): source_id, date, photos or photo_tags [count, photo...]}.
	 */
	static NewsEntry[] parseItems(JSONObject r) throws JSONException{
		HashMap<Integer, String[]> authors=authors(r);
		JSONArray items=r.getJSONArray("items");
		ArrayList<NewsEntry> news=new ArrayList<NewsEntry>();
		for(int i=0;i<items.length();i++){
			JSONObject it=items.getJSONObject(i);
			String type=it.optString("type", "post");
			NewsEntry e=new NewsEntry();
			e.time_l=it.getInt("date");
			e.time=Global.langDate(Global.res, e.time_l);
			if(it.has("source_id")){
				e.type="photo".equals(type) ? 6 : 7;
				e.ownerID=e.userID=it.getInt("source_id");
				JSONArray ph=it.getJSONArray("photo".equals(type) ? "photos" : "photo_tags");
				e.postID=ph.getInt(0);
				for(int j=1;j<ph.length();j++)
					e.attachments.add(Attachment.parse(new JSONObject().put("type", "photo").put("photo", ph.getJSONObject(j)), 0));
				// "added 7 photos" / "tagged on 7 photos", by the user's sex, in hint colour
				String[] a=authors.get(e.userID);
				boolean female=a!=null && "1".equals(a[2]);
				e.text=Global.langPlural(e.type==6 ? (female ? R.array.news_added_photo_f : R.array.news_added_photo_m) : (female ? R.array.news_tagged_photo_f : R.array.news_tagged_photo_m), e.postID, Global.res);
				e.displayablePreviewText=e.text;
				e.flags|=16;
			}else{
				e.type="photo".equals(type) ? 1 : "video".equals(type) ? 2 : 0;
				if(e.type!=0)
					e.flags|=2;
				e.postID=it.getInt("id");
				e.ownerID=it.getInt("owner_id");
				e.userID=it.optInt("from_id", e.ownerID);
				e.text=it.optString("text");
				e.displayablePreviewText=displayable(e.text);
				JSONObject likes=it.optJSONObject("likes");
				if(likes!=null){
					e.numLikes=likes.optInt("count");
					e.flag(8, likes.optInt("user_likes")==1);
				}
				JSONObject comments=it.optJSONObject("comments");
				if(comments!=null){
					e.numComments=comments.optInt("count");
					JSONArray list=comments.optJSONArray("list");
					if(list!=null && list.length()>0){
						JSONObject c=list.getJSONObject(list.length()-1);
						e.lastComment=c.optString("text");
						String[] a=authors.get(c.getInt("from_id"));
						if(a!=null){
							e.lastCommentUserName=a[0];
							e.lastCommentUserPhoto=a[1];
						}
					}
				}
				JSONArray atts=it.optJSONArray("attachments");
				for(int j=0;atts!=null && j<atts.length();j++){
					Attachment a=Attachment.parse(atts.getJSONObject(j), 0);
					if(a!=null)
						e.attachments.add(a);
				}
				if(it.has("geo"))
					e.attachments.add(Attachment.parseGeo(it.getJSONObject("geo")));
				if(it.has("copy_owner_id")){
					e.flag(32, true);
					e.retweetUID=it.getInt("copy_owner_id");
					String[] a=authors.get(e.retweetUID);
					e.retweetUserName=a==null ? null : a[0];
					e.retweetText=it.optString("copy_text");
					e.displayableRetweetText=displayable(e.retweetText);
				}
			}
			String[] a=authors.get(e.userID);
			if(a!=null){
				e.userName=a[0];
				e.userPhotoURL=a[1];
			}
			news.add(e);
		}
		return news.toArray(new NewsEntry[0]);
	}

	/** A post's text as shown: mentions as links without underline, line breaks kept. */
	static CharSequence displayable(String text){
		return NewsEntry.stripUnderlines(new SpannableString(Html.fromHtml(Global.replaceMentions(text).replace("\n", "<br/>"))));
	}
}
