package com.syvitix.android;

import java.io.Serializable;

/**
 * A person tagged on a photo: the frame x1,y1-x2,y2 in percent (0-100) of the image.
 */
public class PhotoTag implements Serializable {
	public int id;
	public int userID;
	public String userName;
	public float x1, y1, x2, y2;
}
