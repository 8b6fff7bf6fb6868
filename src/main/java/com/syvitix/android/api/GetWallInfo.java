/*
 * Builds one execute script so a wall header needs a single request. For a user it runs users.get
 * with many fields and counters, status.get, and photos.getAll limited to ten. For a group it runs
 * groups.getById with counters and the same photos call. parse maps the answer into a ten-element
 * array (names, photo, two subtexts, online, can post, is admin, photos, counters, info), and
 * invokeCallback spreads it into Callback.success.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.Log;
import com.syvitix.android.Photo;
import com.syvitix.android.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A profile's or a group's (negative uid) header, counters and info rows, with the first of all
 * its photos, in one execute: users.get (with counters) and status.get, or groups.getById (with
 * counters), and photos.getAll.
 *
 * name: a user's full name, then the forms used in "Photos with %s" and "Albums of %s" (the first
 * name); a group's name alone. counters: 15 slots (see WallView's counter rows), 0 hides a row,
 * -1 shows it without a number. info: the shown rows (bdate, relation, education, faculty,
 * hphone, mphone, site, activity; description, place, start_date, end_date) and the flags and data
 * keys starting with "_", plus a group's type, is_closed, is_member and request.
 */
public class GetWallInfo extends APIRequest {

	Callback callback;
	/**
	 * Kept so parse knows which shape the answer has: keys u and s for a user, g for a group.
	 */
	int uid;

	public GetWallInfo(int uid){
		super("execute");
		this.uid=uid;
		// count 10 limits the header's photos, but element 0 of the answer is still the total over
		// all photos, and it becomes counters[0].
		String photos="API.photos.getAll({owner_id:"+uid+",count:10})";
		if(uid>0)
			param("code", "return {u:API.users.get({uids:"+uid+",fields:\"sex,online,photo_rec,photo_medium_rec,bdate,city,university_name,faculty_name,home_phone,mobile_phone,site,relation,relation_partner,"
				+"can_post,can_see_all_posts,can_write_private_message,is_friend,counters\"})[0],p:"+photos+",s:API.status.get({uid:"+uid+"})};");
		else
			param("code", "return {g:API.groups.getById({gid:"+(-uid)+",extended:1,fields:\"description,start_date,end_date,place,site,wiki_page,can_post,members_count,counters\"})[0],p:"+photos+"};");
	}

	public Object parse(JSONObject o){
		try{
			JSONObject r=o.getJSONObject("response");
			JSONArray p=r.getJSONArray("p");
			Photo[] photos=PhotosGet.parsePhotos(p, 1).toArray(new Photo[0]);
			// Slots start at zero, so any slot not filled below hides its row.
			int[] counters=new int[15];
			counters[0]=p.getInt(0);
			HashMap<String, String> info=new HashMap<String, String>();
			if(uid>0){
				JSONObject u=r.getJSONObject("u");
				JSONObject c=u.getJSONObject("counters");
				// The index in this table is the counter slot: "friends" at 6 lands in
				// counters[6]. Null entries leave the slot at 0 for users.
				String[] keys={null, "user_photos", "albums", "audios", "videos", "user_videos", "friends", "mutual_friends", "groups", null, null, null, "docs", null, "followers"};
				for(int i=1;i<keys.length;i++)
					if(keys[i]!=null)
						counters[i]=c.optInt(keys[i]);
				boolean female=u.optInt("sex")==1, friend=u.optInt("is_friend")==1, online=u.optInt("online")>0;
				// bdate comes as "d.M.y" or as "d.M" without a year, and the number of dot parts
				// picks the format. For example "5.3.1990" has three parts and gives a long
				// localized date, while "5.3" has two and gives "d MMMM", such as "5 March".
				if(u.optString("bdate").length()>0){
					String[] d=u.getString("bdate").split("\\.");
					SimpleDateFormat f=new SimpleDateFormat(d.length>2 ? "d.M.y" : "d.M");
					info.put("bdate", (d.length>2 ? DateFormat.getDateInstance(DateFormat.LONG) : new SimpleDateFormat("d MMMM")).format(f.parse(u.getString("bdate"))));
				}
				int rel=u.optInt("relation");
				if(rel>0){
					JSONObject partner=u.optJSONObject("relation_partner");
					if(partner!=null){
						// rel indexes the string arrays directly, so each array needs an entry for
						// every relation value. The partner variants insert the partner's name
						// through the format, and the partner id is kept under _relation_id.
						info.put("relation", String.format(Global.res.getStringArray(female ? R.array.profile_relation_pf : R.array.profile_relation_pm)[rel], partner.getString("name")));
						info.put("_relation_id", partner.getInt("id")+"");
					}else
						info.put("relation", Global.res.getStringArray(female ? R.array.profile_relation_f : R.array.profile_relation_m)[rel]);
				}
				// put skips empty strings, so a field the user left blank produces no row.
				put(info, "education", u.optString("university_name"));
				put(info, "faculty", u.optString("faculty_name"));
				put(info, "hphone", u.optString("home_phone"));
				put(info, "mphone", u.optString("mobile_phone"));
				put(info, "site", u.optString("site"));
				JSONObject s=r.getJSONObject("s");
				put(info, "activity", s.optString("text"));
				// A status audio is flattened into _audio_ keys, each stored as a string like
				// every other info value.
				JSONObject a=s.optJSONObject("audio");
				if(a!=null){
					info.put("_audio_aid", a.getInt("aid")+"");
					info.put("_audio_oid", a.getInt("owner_id")+"");
					info.put("_audio_duration", a.getInt("duration")+"");
					info.put("_audio_artist", a.getString("artist"));
					info.put("_audio_title", a.getString("title"));
					info.put("_audio_url", a.optString("url"));
				}
				if(female)
					info.put("_f", "1");
				if(friend)
					info.put("_is_friend", "1");
				if(u.optInt("can_write_private_message")==1)
					info.put("_can_write_msg", "1");
				// A call is offered only for a friend who is online.
				if(friend && online)
					info.put("_can_call", "1");
				// can_see_all_posts defaults to 1 when absent, so only an explicit 0 is recorded.
				if(u.optInt("can_see_all_posts", 1)==0)
					info.put("_can_see_all_posts", "0");
				// The first name fills both of the other name forms.
				String first=u.getString("first_name");
				// For a user, isAdmin is true only on the current user's own wall, when uid equals
				// Global.uid.
				return new Object[]{new String[]{first+" "+u.getString("last_name"), first, first}, u.getString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec"),
					u.optString("university_name"), u.optString("city"), online, u.optInt("can_post")==1, uid==Global.uid, photos, counters, info};
			}
			JSONObject g=r.getJSONObject("g");
			JSONObject c=g.getJSONObject("counters");
			// Groups fill only slots 2, 3, 4, 10, 11 and 12 here, plus 13 below; slot 11 takes
			// members_count from the group itself rather than from counters.
			counters[2]=c.optInt("albums");
			counters[3]=c.optInt("audios");
			counters[4]=c.optInt("videos");
			counters[10]=c.optInt("topics");
			counters[11]=g.optInt("members_count");
			counters[12]=c.optInt("docs");
			info.put("type", g.getString("type"));
			// is_closed is always stored, as a number string such as "0", unlike the flags below
			// that appear only when set.
			info.put("is_closed", g.optInt("is_closed")+"");
			if(g.optInt("is_member")==1)
				info.put("is_member", "1");
			if(g.optInt("request")==1)
				info.put("request", "1");
			put(info, "description", g.optString("description"));
			put(info, "site", g.optString("site"));
			if(g.optInt("start_date")>0)
				info.put("start_date", Global.langDate(Global.res, g.getInt("start_date")));
			if(g.optInt("end_date")>0)
				info.put("end_date", Global.langDate(Global.res, g.getInt("end_date")));
			JSONObject place=g.optJSONObject("place");
			if(place!=null){
				info.put("place", place.getString("title"));
				// The coordinates are stored as "latitude,longitude", for example "59.9,30.3".
				info.put("place_coord", place.getDouble("latitude")+","+place.getDouble("longitude"));
			}
			if(g.optString("wiki_page").length()>0){
				info.put("_wiki_page", g.getString("wiki_page"));
				// -1 shows the wiki row without a number.
				counters[13]=-1;
			}
			// Groups have no subtexts or online state, so those slots get "" and false; isAdmin
			// comes from the group's is_admin.
			return new Object[]{new String[]{g.getString("name")}, g.getString(Global.displayDensity>1 ? "photo_medium" : "photo"),
				"", "", false, g.optInt("can_post")==1, g.optInt("is_admin")==1, photos, counters, info};
		}catch(Exception x){
			Log.w("vk", x);
		}
		return null;
	}

	/** A row only when there is something to show. */
	private static void put(HashMap<String, String> info, String key, String value){
		// value must not be null; the optString results passed here are "" at worst.
		if(value.length()>0)
			info.put(key, value);
	}

	public void invokeCallback(Object result){
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse)result;
				callback.fail(er.errorCode, er.errorMessage);
			}else{
				Object[] r=(Object[])result;
				// The casts follow the order parse built, so any change to that array must be
				// mirrored here.
				callback.success((String[])r[0], (String)r[1], (String)r[2], (String)r[3], (Boolean)r[4], (Boolean)r[5], (Boolean)r[6], (Photo[])r[7], (int[])r[8], (HashMap<String, String>)r[9]);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		public abstract void success(String[] name, String photo, String subtext1, String subtext2, boolean online, boolean canWrite, boolean isAdmin, Photo[] photos, int[] counters, HashMap<String, String> info);
		public abstract void fail(int ecode, String emsg);
	}
}
