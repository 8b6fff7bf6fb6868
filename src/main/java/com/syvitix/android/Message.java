/*
 * Carries a dialog message between activities as a Parcelable. writeToParcel writes the fields in
 * a fixed order and CREATOR reads them back in exactly that order, so a field added to one must be
 * added to the other at the same place. The scalar fields and string lists go in as parcel
 * primitives, while the attachment and forward arrays go through Java serialization, which is why
 * FwdMessage implements Serializable.
 */
package com.syvitix.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A message of a dialog. attachCount counts the attachments by kind: 0 photo, 1 audio, 2 video,
 * 3 doc, 4 forwarded messages, 5 geo, 6 wall post. fwdMessages stays null until they are fetched.
 */
public class Message implements Parcelable {
	public int id;
	public boolean out;
	public int sender;
	public int time;
	public String text;
	public boolean readState;
	/**
	 * Always seven slots, one per kind. readIntArray fills this same array on the reading side and
	 * only accepts a written array of the same length.
	 */
	public int[] attachCount=new int[7];
	public ArrayList<String> photoURLs=new ArrayList<String>();
	public ArrayList<String> videoThumbs=new ArrayList<String>();
	public ArrayList<String> docNames=new ArrayList<String>();
	public ArrayList<String> docThumbs=new ArrayList<String>();
	public Attachment[] attachments;
	public FwdMessage[] fwdMessages;
	public boolean selected;

	public Message(){}

	public void setText(String text){
		this.text=text;
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags){
		p.writeInt(id);
		p.writeInt(out ? 1 : 0);
		p.writeInt(sender);
		p.writeInt(time);
		p.writeString(text);
		p.writeInt(readState ? 1 : 0);
		p.writeIntArray(attachCount);
		p.writeStringList(photoURLs);
		p.writeStringList(videoThumbs);
		p.writeStringList(docNames);
		p.writeStringList(docThumbs);
		// Both arrays may be null. Every element must be serializable, nested forwards included,
		// or the write throws.
		p.writeSerializable(attachments);
		p.writeSerializable(fwdMessages);
		p.writeInt(selected ? 1 : 0);
	}

	public static final Parcelable.Creator<Message> CREATOR=new Parcelable.Creator<Message>(){
		public Message createFromParcel(Parcel p){
			Message m=new Message();
			m.id=p.readInt();
			m.out=p.readInt()==1;
			m.sender=p.readInt();
			m.time=p.readInt();
			m.text=p.readString();
			m.readState=p.readInt()==1;
			// Reads into the new message's own seven-slot array rather than creating one, so the
			// written array must also have length 7.
			p.readIntArray(m.attachCount);
			// The new message's lists start empty, so after each read they hold exactly the list
			// that was written.
			p.readStringList(m.photoURLs);
			p.readStringList(m.videoThumbs);
			p.readStringList(m.docNames);
			p.readStringList(m.docThumbs);
			m.attachments=(Attachment[])p.readSerializable();
			m.fwdMessages=(FwdMessage[])p.readSerializable();
			m.selected=p.readInt()==1;
			return m;
		}
		public Message[] newArray(int n){
			return new Message[n];
		}
	};

	/**
	 * A forwarded message, with the sender's name and photo; its own forwards nest in fwdMessages.
	 */
	public static class FwdMessage implements Serializable {
		public int sender;
		public String text;
		public int time;
		public String username, userphoto;
		public Attachment[] attachments;
		public FwdMessage[] fwdMessages;

		public FwdMessage(){}
	}
}
