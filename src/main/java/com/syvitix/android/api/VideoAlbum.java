package com.syvitix.android.api;

/**
 * A video album (playlist) of a user or group.
 */
public class VideoAlbum {
	public int id;
	public String title;
}
