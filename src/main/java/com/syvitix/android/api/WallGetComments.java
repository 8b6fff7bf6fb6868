/*
 * Fetches a page of comments and their authors in one execute script that returns both as c and u.
 * parse maps each author's uid to a name and photo and builds a NewsComment per comment, with
 * links from findLinks. Each comment is inserted at the front of the Vector. KINDS also gives
 * WallAddComment, WallDelete and WallDeleteComment their names by type.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.Log;
import com.syvitix.android.NewsComment;

import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A page of the comments on a post (type 0), a photo (1) or a video (2), newest first from
 * offset, given oldest first; with their authors, in one execute (getComments with getProfiles).
 */
public class WallGetComments extends APIRequest {

	/** By type: the API family, the item's param, the likes type, the owner's param of delete. */
	static final String[][] KINDS={{"wall", "post_id", "post", "owner_id"}, {"photos", "pid", "photo", "oid"}, {"video", "vid", "video", "oid"}};

	Callback callback;

	public WallGetComments(int ownerID, int itemID, int offset, int count, int type){
		super("execute");
		// c@.from_id collects every comment's author, so one getProfiles call covers them all. The
		// photo key depends on displayDensity, and parse must read the same key.
		param("code", "var c=API."+KINDS[type][0]+".getComments({owner_id:"+ownerID+","+KINDS[type][1]+":"+itemID+",offset:"+offset+",count:"+count+",sort:\"desc\"});"
			+"return {c:c,u:API.getProfiles({uids:c@.from_id,fields:\""+(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec")+"\"})};");
	}

	public Object parse(JSONObject o){
		try{
			JSONObject r=o.getJSONObject("response");
			HashMap<Integer, String> names=new HashMap<Integer, String>();
			HashMap<Integer, String> photos=new HashMap<Integer, String>();
			JSONArray users=r.optJSONArray("u");
			// When u is absent the maps stay empty, and each comment then gets a null name and
			// photo.
			for(int i=0;users!=null && i<users.length();i++){
				JSONObject ju=users.getJSONObject(i);
				names.put(ju.getInt("uid"), ju.getString("first_name")+" "+ju.getString("last_name"));
				photos.put(ju.getInt("uid"), ju.getString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec"));
			}
			JSONArray c=r.getJSONArray("c");
			Vector<NewsComment> comments=new Vector<NewsComment>();
			// Slot 0 of c is the total. add(0, ...) reverses the newest-first order: comments 9,
			// 8, 7 end up as 7, 8, 9.
			for(int i=1;i<c.length();i++){
				JSONObject jc=c.getJSONObject(i);
				NewsComment comm=new NewsComment();
				comm.cid=jc.getInt("cid");
				comm.uid=jc.getInt("from_id");
				comm.time=Global.langDate(Global.res, jc.getInt("date"));
				comm.userName=names.get(comm.uid);
				comm.userPhoto=photos.get(comm.uid);
				JSONObject likes=jc.optJSONObject("likes");
				if(likes!=null)
					comm.numLikes=likes.optInt("count");
				// Photo and video comments carry message and wall comments carry text; the
				// fallback reads text when message is absent.
				comm.text=findLinks(jc.optString("message", jc.optString("text")), comm);
				comments.add(0, comm);
			}
			return new Object[]{c.getInt(0), comments};
		}catch(Exception x){
			Log.w("vk", x);
		}
		return null;
	}

	private static final Pattern URL=Pattern.compile("((?:(?:http|https)://)?[a-zA-Zа-яА-Я0-9-]+\\.[a-zA-Zа-яА-Я]{2,4}[a-zA-Z0-9/?\\.=#%&\\-_]+)");
	private static final Pattern ID=Pattern.compile("\\[id(\\d+)\\|([^\\]]+)\\]");
	private static final Pattern CLUB=Pattern.compile("\\[club(\\d+)\\|([^\\]]+)\\]");

	/**
	 * Fills the comment's links and linkTitles (mentions of users and groups, then web links, as
	 * the photo viewer does) and gives the text with the mentions' markup stripped.
	 */
	static String findLinks(String text, NewsComment comm){
		Matcher m=ID.matcher(text);
		while(m.find()){
			// Three passes run, for users, groups and then URLs, so links and linkTitles stay
			// paired by index but are grouped by kind, not by position in the text; [club15|Name]
			// gives profile/-15.
			comm.links.add("vkontakte://profile/"+m.group(1));
			comm.linkTitles.add(m.group(2));
		}
		m=CLUB.matcher(text);
		while(m.find()){
			comm.links.add("vkontakte://profile/-"+m.group(1));
			comm.linkTitles.add(m.group(2));
		}
		m=URL.matcher(text);
		while(m.find()){
			// This pass runs on the unstripped text, and the whole match serves as both the link
			// target and its title.
			comm.links.add("vklink://view/?"+m.group());
			comm.linkTitles.add(m.group());
		}
		// Only the mention markup is replaced by its name, so "hi [id1|Ann]" becomes "hi Ann"; web
		// links stay in the text.
		return text.replaceAll("\\[(id|club)(\\d+)\\|([^\\]]+)\\]", "$3");
	}

	public void invokeCallback(Object result){
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse)result;
				callback.fail(er.errorCode, er.errorMessage);
			}else{
				Object[] r=(Object[])result;
				callback.success((Integer)r[0], (Vector<NewsComment>)r[1]);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		public abstract void success(int total, Vector<NewsComment> comments);
		public abstract void fail(int ecode, String emsg);
	}
}
