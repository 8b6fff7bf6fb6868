package com.syvitix.android;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.URLSpan;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A post of the feed or a wall. type: 0 a post, 1 a photo's and 2 a video's comments, 6/7 new
 * photos / tags (postID their number), 8 a bare entry without header and info line. userID < 0 is
 * a group. flags: 8 liked by the user, 16 text in hint colour, 32 a repost; 2 is set on the entries
 * built for a photo's or a video's comments.
 * It is Serializable too (as the attachment of a message, PostAttachment): the displayable texts
 * go through a Parcel there, as they do in the Parcel.
 */
public class NewsEntry implements Parcelable, Serializable {
	public int type;
	public String text="";
	public transient CharSequence displayablePreviewText, displayableRetweetText;
	public String retweetText, retweetUserName;
	public int retweetUID;
	public String userName, userPhotoURL;
	public int userID, ownerID, postID;
	public int numLikes, numComments;
	public String lastComment, lastCommentUserName, lastCommentUserPhoto;
	public String time;
	public int time_l;
	public int flags;
	public ArrayList<Attachment> attachments=new ArrayList<Attachment>();

	public NewsEntry(){}

	public boolean flag(int mask){
		return (flags&mask)==mask;
	}

	public void flag(int mask, boolean on){
		if(on)
			flags|=mask;
		else
			flags&=~mask;
	}

	/**
	 * Swaps each URLSpan for one without an underline over the same range. The Spannable is
	 * changed in place and returned.
	 */
	public static Spannable stripUnderlines(Spannable s){
		URLSpan[] spans=s.getSpans(0, s.length(), URLSpan.class);
		for(URLSpan span:spans){
			int start=s.getSpanStart(span);
			int end=s.getSpanEnd(span);
			s.removeSpan(span);
			s.setSpan(new URLSpanNoUnderline(span.getURL()), start, end, 0);
		}
		return s;
	}

	private static class URLSpanNoUnderline extends URLSpan{
		public URLSpanNoUnderline(String url){
			super(url);
		}
		@Override
		public void updateDrawState(TextPaint ds){
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
		}
	}

	/** The same post: kind, owner, id and time. */
	@Override
	public boolean equals(Object o){
		if(!(o instanceof NewsEntry))
			return false;
		NewsEntry e=(NewsEntry)o;
		return e.type==type && e.ownerID==ownerID && e.postID==postID && e.time_l==time_l;
	}

	@Override
	public int hashCode(){
		return ownerID*31+postID;
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int fl){
		p.writeInt(type);
		p.writeString(text);
		TextUtils.writeToParcel(displayablePreviewText, p, fl);
		TextUtils.writeToParcel(displayableRetweetText, p, fl);
		p.writeString(retweetText);
		p.writeString(retweetUserName);
		p.writeInt(retweetUID);
		p.writeString(userName);
		p.writeString(userPhotoURL);
		p.writeInt(userID);
		p.writeInt(ownerID);
		p.writeInt(postID);
		p.writeInt(numLikes);
		p.writeInt(numComments);
		p.writeString(lastComment);
		p.writeString(lastCommentUserName);
		p.writeString(lastCommentUserPhoto);
		p.writeString(time);
		p.writeInt(time_l);
		p.writeInt(flags);
		p.writeSerializable(attachments);
	}

	public static final Parcelable.Creator<NewsEntry> CREATOR=new Parcelable.Creator<NewsEntry>(){
		public NewsEntry createFromParcel(Parcel p){
			NewsEntry e=new NewsEntry();
			e.type=p.readInt();
			e.text=p.readString();
			e.displayablePreviewText=TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(p);
			e.displayableRetweetText=TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(p);
			e.retweetText=p.readString();
			e.retweetUserName=p.readString();
			e.retweetUID=p.readInt();
			e.userName=p.readString();
			e.userPhotoURL=p.readString();
			e.userID=p.readInt();
			e.ownerID=p.readInt();
			e.postID=p.readInt();
			e.numLikes=p.readInt();
			e.numComments=p.readInt();
			e.lastComment=p.readString();
			e.lastCommentUserName=p.readString();
			e.lastCommentUserPhoto=p.readString();
			e.time=p.readString();
			e.time_l=p.readInt();
			e.flags=p.readInt();
			e.attachments=(ArrayList<Attachment>)p.readSerializable();
			return e;
		}
		public NewsEntry[] newArray(int n){
			return new NewsEntry[n];
		}
	};

	private void writeObject(ObjectOutputStream out) throws IOException{
		out.defaultWriteObject();
		Parcel p=Parcel.obtain();
		TextUtils.writeToParcel(displayablePreviewText, p, 0);
		TextUtils.writeToParcel(displayableRetweetText, p, 0);
		out.writeObject(p.marshall());
		p.recycle();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
		in.defaultReadObject();
		byte[] b=(byte[])in.readObject();
		Parcel p=Parcel.obtain();
		p.unmarshall(b, 0, b.length);
		p.setDataPosition(0);
		displayablePreviewText=TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(p);
		displayableRetweetText=TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(p);
		p.recycle();
	}
}
