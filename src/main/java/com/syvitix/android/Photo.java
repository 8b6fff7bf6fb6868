/*
 * Carries a photo's URLs, counters, tags, comments and location between activities as a
 * Parcelable, and packs its two image URLs into a single string for storage. writeToParcel and
 * CREATOR handle the same fields in the same order, so a new field must be added to both at the
 * same place.
 */
package com.syvitix.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * A photo with what the viewer shows of it. lat/lon at -9000 or below mean no location.
 */
public class Photo implements Parcelable {
	public int id, ownerID, albumID;
	public String thumbURL, fullURL;
	public String descr;
	public int date;
	public PhotoTag[] tags;
	public int nComments, nLikes, nTags;
	public boolean isLiked, infoLoaded;
	public String ownerName, ownerPhoto, placeAddress;
	public ArrayList<NewsComment> comments;
	/**
	 * -9000 lies outside any latitude or longitude, so it can mark no location.
	 */
	public double lat=-9000, lon=-9000;

	public Photo(){}

	/**
	 * thumbURL and fullURL, URL-encoded and joined by ',', so the result holds no '|' or ';'
	 * (the separators of the stored profile photos).
	 */
	public String serializeImages(){
		try{
			// A null URL is written as empty, so it comes back as an empty string, not null.
			// Encoding turns a ',' inside a URL into %2C, so the joined string splits back
			// unambiguously.
			return URLEncoder.encode(thumbURL==null ? "" : thumbURL, "UTF-8")+","+URLEncoder.encode(fullURL==null ? "" : fullURL, "UTF-8");
		}catch(Exception x){
			return "";
		}
	}

	public void deserializeImages(String s){
		try{
			// Limit -1 keeps a trailing empty part; with no comma at all, fullURL falls back to
			// thumbURL.
			String[] p=s.split(",", -1);
			thumbURL=URLDecoder.decode(p[0], "UTF-8");
			fullURL=p.length>1 ? URLDecoder.decode(p[1], "UTF-8") : thumbURL;
		}catch(Exception x){
			Log.w("vk", x);
		}
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags){
		p.writeInt(id);
		p.writeInt(ownerID);
		p.writeInt(albumID);
		p.writeString(thumbURL);
		p.writeString(fullURL);
		p.writeString(descr);
		p.writeInt(date);
		p.writeSerializable(tags);
		p.writeInt(nComments);
		p.writeInt(nLikes);
		p.writeInt(nTags);
		// Booleans go as 1 or 0 ints and are read back by comparing with 1.
		p.writeInt(isLiked ? 1 : 0);
		p.writeInt(infoLoaded ? 1 : 0);
		p.writeString(ownerName);
		p.writeString(ownerPhoto);
		p.writeString(placeAddress);
		p.writeSerializable(comments);
		p.writeDouble(lat);
		p.writeDouble(lon);
	}

	public static final Parcelable.Creator<Photo> CREATOR=new Parcelable.Creator<Photo>(){
		public Photo createFromParcel(Parcel p){
			Photo ph=new Photo();
			ph.id=p.readInt();
			ph.ownerID=p.readInt();
			ph.albumID=p.readInt();
			ph.thumbURL=p.readString();
			ph.fullURL=p.readString();
			ph.descr=p.readString();
			ph.date=p.readInt();
			ph.tags=(PhotoTag[])p.readSerializable();
			ph.nComments=p.readInt();
			ph.nLikes=p.readInt();
			ph.nTags=p.readInt();
			ph.isLiked=p.readInt()==1;
			ph.infoLoaded=p.readInt()==1;
			ph.ownerName=p.readString();
			ph.ownerPhoto=p.readString();
			ph.placeAddress=p.readString();
			ph.comments=(ArrayList<NewsComment>)p.readSerializable();
			ph.lat=p.readDouble();
			ph.lon=p.readDouble();
			return ph;
		}
		public Photo[] newArray(int n){
			return new Photo[n];
		}
	};
}
