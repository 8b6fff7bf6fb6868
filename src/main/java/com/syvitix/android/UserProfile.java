/*
 * Holds one user's fields as public members and carries them between components through Parcel, so
 * writeToParcel and CREATOR must keep the same field order.
 */
package com.syvitix.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user, or a chat (uid 2000000000+chat_id). Two profiles are equal when the uid, the names and
 * the photo are, the fields that the friends cache keeps.
 */
public class UserProfile implements Parcelable {
	public int uid;
	public String firstName, lastName, fullName;
	public String photo;
	public int online;
	public boolean f;
	public String university;
	public String bdate;

	public UserProfile(){}

	/**
	 * Two nulls are equal; a null and a non-null are not.
	 */
	private static boolean eq(String a, String b){
		return a==null ? b==null : a.equals(b);
	}

	@Override
	public boolean equals(Object o){
		if(!(o instanceof UserProfile))
			return false;
		UserProfile p=(UserProfile)o;
		// online, f, university and bdate take no part, so profiles differing only there compare
		// equal.
		return p.uid==uid && eq(p.firstName, firstName) && eq(p.lastName, lastName) && eq(p.fullName, fullName) && eq(p.photo, photo);
	}

	@Override
	public int hashCode(){
		// Hashing on uid alone agrees with equals, since equal profiles always share a uid.
		return uid;
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags){
		p.writeInt(uid);
		p.writeString(firstName);
		p.writeString(lastName);
		p.writeString(fullName);
		p.writeString(photo);
		p.writeInt(online);
		// The boolean travels as 1 or 0; createFromParcel reads it back as ==1.
		p.writeInt(f ? 1 : 0);
		p.writeString(university);
		p.writeString(bdate);
	}

	public static final Parcelable.Creator<UserProfile> CREATOR=new Parcelable.Creator<UserProfile>(){
		public UserProfile createFromParcel(Parcel p){
			UserProfile u=new UserProfile();
			u.uid=p.readInt();
			u.firstName=p.readString();
			u.lastName=p.readString();
			u.fullName=p.readString();
			u.photo=p.readString();
			u.online=p.readInt();
			u.f=p.readInt()==1;
			u.university=p.readString();
			u.bdate=p.readString();
			return u;
		}
		public UserProfile[] newArray(int n){
			return new UserProfile[n];
		}
	};
}
