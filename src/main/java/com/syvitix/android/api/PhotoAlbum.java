package com.syvitix.android.api;

/**
 * A photo album, as offered for an upload.
 */
public class PhotoAlbum {
	public int id;
	public String title;
}
