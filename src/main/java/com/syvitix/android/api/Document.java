/*
 * Holds a document's title, extension, shown size and url, and can be passed between Android
 * components as a Parcelable.
 */
package com.syvitix.android.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file of the user's documents. size_str is the size as shown.
 */
public class Document implements Parcelable {
	public String title, ext, size_str, url;

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags){
		// The four strings are written in this order and createFromParcel reads them back in the
		// same order; changing one side alone would swap fields.
		p.writeString(title);
		p.writeString(ext);
		p.writeString(size_str);
		p.writeString(url);
	}

	/**
	 * CREATOR is the static field Android looks up by name to rebuild Document objects from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<Document> CREATOR=new Parcelable.Creator<Document>(){
		public Document createFromParcel(Parcel p){
			Document d=new Document();
			d.title=p.readString();
			d.ext=p.readString();
			d.size_str=p.readString();
			d.url=p.readString();
			return d;
		}
		public Document[] newArray(int n){
			return new Document[n];
		}
	};
}
