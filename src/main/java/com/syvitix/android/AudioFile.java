/*
 * Carries one track between views and the player service as a Parcelable. Equality and the hash
 * read only aid and oid, so two copies of one track agree whatever their other fields hold.
 */
package com.syvitix.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A track. A null url is fetched by the player (audio.getById). Two files are equal when owner
 * and id are, so a parcelled copy matches the player's current file.
 */
public class AudioFile implements Parcelable {
	public int aid, oid;
	public int duration;
	public String artist, title;
	public String url;
	public String durationS;
	public int lyricsID;
	public boolean retried;

	public AudioFile(){}

	public AudioFile(int aid, int oid, String artist, String title, int duration, String url){
		this.aid=aid;
		this.oid=oid;
		this.artist=artist;
		this.title=title;
		this.duration=duration;
		this.url=url;
		// Minutes and zero-padded seconds: a duration of 185 gives "3:05".
		durationS=String.format("%d:%02d", duration/60, duration%60);
	}

	public AudioFile(AudioAttachment a){
		// Only the attachment's fields carry over; lyricsID and retried keep their defaults.
		this(a.aid, a.oid, a.artist, a.title, a.duration, null);
	}

	@Override
	public boolean equals(Object o){
		return o instanceof AudioFile && ((AudioFile)o).aid==aid && ((AudioFile)o).oid==oid;
	}

	@Override
	public int hashCode(){
		// Built from the same two fields as equals, so equal files always hash alike.
		return aid*31+oid;
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags){
		p.writeInt(aid);
		p.writeInt(oid);
		p.writeInt(duration);
		p.writeString(artist);
		p.writeString(title);
		p.writeString(url);
		p.writeString(durationS);
		p.writeInt(lyricsID);
		// The boolean goes into the parcel as 1 or 0, and the reader tests for 1.
		p.writeInt(retried ? 1 : 0);
	}

	public static final Parcelable.Creator<AudioFile> CREATOR=new Parcelable.Creator<AudioFile>(){
		// Reads fields in exactly the order writeToParcel writes them; a field added to one side
		// must go in the same place on the other.
		public AudioFile createFromParcel(Parcel p){
			AudioFile f=new AudioFile();
			f.aid=p.readInt();
			f.oid=p.readInt();
			f.duration=p.readInt();
			f.artist=p.readString();
			f.title=p.readString();
			f.url=p.readString();
			f.durationS=p.readString();
			f.lyricsID=p.readInt();
			f.retried=p.readInt()==1;
			return f;
		}
		public AudioFile[] newArray(int n){
			return new AudioFile[n];
		}
	};
}
