/*
 * Holds one video's ids, counters, texts and stream URLs, and lets Android carry it in a Parcel.
 * writeToParcel writes the five ints and then the eleven strings, and CREATOR reads them back in
 * exactly that order.
 */
package com.syvitix.android.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A video. With neither url240 nor urlExternal the player fetches it again by oid, vid and
 * accessKey. duration is in seconds.
 */
public class VideoFile implements Parcelable {
	public int oid, vid, duration, views, date;
	public String title, descr, urlThumb, url240, url360, url480, url720, urlExternal;
	public String accessKey, ownerName, ownerPhoto;

	public VideoFile(){}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags){
		p.writeInt(oid);
		p.writeInt(vid);
		p.writeInt(duration);
		p.writeInt(views);
		p.writeInt(date);
		p.writeString(title);
		p.writeString(descr);
		p.writeString(urlThumb);
		p.writeString(url240);
		p.writeString(url360);
		p.writeString(url480);
		p.writeString(url720);
		p.writeString(urlExternal);
		p.writeString(accessKey);
		p.writeString(ownerName);
		p.writeString(ownerPhoto);
	}

	public static final Parcelable.Creator<VideoFile> CREATOR=new Parcelable.Creator<VideoFile>(){
		// readString returns null for a string written as null, so an absent URL such as url720
		// stays null after the round trip.
		public VideoFile createFromParcel(Parcel p){
			VideoFile f=new VideoFile();
			f.oid=p.readInt();
			f.vid=p.readInt();
			f.duration=p.readInt();
			f.views=p.readInt();
			f.date=p.readInt();
			f.title=p.readString();
			f.descr=p.readString();
			f.urlThumb=p.readString();
			f.url240=p.readString();
			f.url360=p.readString();
			f.url480=p.readString();
			f.url720=p.readString();
			f.urlExternal=p.readString();
			f.accessKey=p.readString();
			f.ownerName=p.readString();
			f.ownerPhoto=p.readString();
			return f;
		}
		public VideoFile[] newArray(int n){
			return new VideoFile[n];
		}
	};
}
