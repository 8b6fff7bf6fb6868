package com.syvitix.android;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Something attached to a post or a message. Each kind gives a view for the feed
 * (getViewForList) and a full-size one (getFullView), the same unless the kind has its own.
 * Attachments are Serializable: a NewsEntry or Message carries its attachments through a Parcel
 * as one serialized array or list, each keeping its kind.
 */
public abstract class Attachment implements Serializable {

	public abstract View getViewForList(Context context);

	public View getFullView(Context context){
		return getViewForList(context);
	}

	/**
	 * One element of "attachments": {"type": t, t: {...}} with t photo, album, video, audio, doc,
	 * wall, link, poll ({poll_id, owner_id, question, answers: [{id, text}]}) or note. Another type gives null. The second argument is not read (callers
	 * pass -1 and 0).
	 */
	public static Attachment parse(JSONObject att, int unused){
		try{
			String type=att.getString("type");
			JSONObject o=att.getJSONObject(type);
			if("photo".equals(type)){
				PhotoAttachment pa=new PhotoAttachment(o.optString("src", null), o.optString("src_big", null), o.getInt("owner_id"), o.getInt("pid"), o.optInt("aid"));
				JSONObject images=o.optJSONObject("images");
				if(images!=null){
					JSONArray keys=images.names();
					for(int i=0;keys!=null && i<keys.length();i++){
						PhotoAttachment.Image img=new PhotoAttachment.Image();
						img.url=images.getJSONObject(keys.getString(i)).getString("url");
						pa.images.put(keys.getString(i), img);
					}
				}
				return pa;
			}
			if("album".equals(type)){
				JSONObject th=o.optJSONObject("thumb");
				return new AlbumAttachment(th==null ? null : th.optString("src", null), th==null ? null : th.optString("src_big", null), o.getInt("owner_id"), th==null ? 0 : th.optInt("pid"), o.getInt("aid"));
			}
			if("video".equals(type)){
				VideoAttachment va=new VideoAttachment();
				va.vid=o.getInt("vid");
				va.oid=o.getInt("owner_id");
				va.title=o.optString("title");
				va.duration=o.optInt("duration");
				va.image=o.optString("image", null);
				va.accessKey=o.optString("access_key", null);
				return va;
			}
			if("audio".equals(type)){
				AudioAttachment aa=new AudioAttachment();
				aa.aid=o.getInt("aid");
				aa.oid=o.getInt("owner_id");
				aa.artist=o.optString("artist");
				aa.title=o.optString("title");
				aa.duration=o.optInt("duration");
				return aa;
			}
			if("doc".equals(type)){
				DocumentAttachment da=new DocumentAttachment();
				da.title=o.optString("title");
				da.url=o.optString("url");
				da.thumb=o.optString("thumb", null);
				da.size=o.optInt("size");
				return da;
			}
			if("wall".equals(type)){
				NewsEntry e=new NewsEntry();
				e.postID=o.getInt("id");
				e.ownerID=o.getInt("owner_id");
				e.userID=o.optInt("from_id", e.ownerID);
				e.time_l=o.optInt("date");
				e.time=Global.langDate(Global.res, e.time_l);
				e.text=o.optString("text");
				e.displayablePreviewText=e.text;
				if(o.optJSONObject("likes")!=null)
					e.numLikes=o.getJSONObject("likes").optInt("count");
				if(o.optJSONObject("comments")!=null)
					e.numComments=o.getJSONObject("comments").optInt("count");
				JSONArray atts=o.optJSONArray("attachments");
				for(int i=0;atts!=null && i<atts.length();i++){
					Attachment a=parse(atts.getJSONObject(i), unused);
					if(a!=null)
						e.attachments.add(a);
				}
				PostAttachment pa=new PostAttachment();
				pa.post=e;
				return pa;
			}
			if("link".equals(type)){
				LinkAttachment la=new LinkAttachment();
				la.url=o.getString("url");
				la.title=o.optString("title");
				return la;
			}
			if("poll".equals(type)){
				PollAttachment pa=new PollAttachment();
				pa.question=o.getString("question");
				pa.oid=o.optInt("owner_id");
				pa.pid=o.optInt("poll_id");
				JSONArray answers=o.optJSONArray("answers");
				pa.answerIDs=new int[answers==null ? 0 : answers.length()];
				pa.answers=new String[pa.answerIDs.length];
				for(int i=0;i<pa.answerIDs.length;i++){
					pa.answerIDs[i]=answers.getJSONObject(i).getInt("id");
					pa.answers[i]=answers.getJSONObject(i).optString("text");
				}
				return pa;
			}
			if("note".equals(type)){
				NoteAttachment na=new NoteAttachment();
				na.title=o.getString("title");
				return na;
			}
		}catch(Exception x){
			Log.w("vk", x);
		}
		return null;
	}

	/** "geo" of a post or a message: {"coordinates": "lat lon"}. */
	public static Attachment parseGeo(JSONObject geo){
		String[] point=geo.optString("coordinates").split(" ");
		GeoAttachment ga=new GeoAttachment();
		ga.lat=Double.parseDouble(point[0]);
		ga.lon=Double.parseDouble(point[1]);
		return ga;
	}

	/** An icon and a line of link-coloured text: the view of the kinds that show as a link. */
	static View row(Context context, int icon, CharSequence text){
		LinearLayout l=new LinearLayout(context);
		l.setGravity(Gravity.CENTER_VERTICAL);
		l.setPadding(0, Global.scale(3), 0, Global.scale(3));
		ImageView iv=new ImageView(context);
		iv.setImageResource(icon);
		iv.setDuplicateParentStateEnabled(true);
		l.addView(iv);
		TextView tv=new TextView(context);
		tv.setText(text);
		tv.setSingleLine();
		tv.setTextColor(context.getResources().getColorStateList(R.color.link));
		tv.setPadding(Global.scale(7), 0, 0, 0);
		tv.setDuplicateParentStateEnabled(true);
		l.addView(tv);
		return l;
	}
}
