package com.syvitix.android;

import java.io.Serializable;
import java.util.Vector;

/**
 * A comment on a post or a photo. links and linkTitles go together by index.
 */
public class NewsComment implements Serializable {
	public int cid;
	public String text;
	public int uid;
	public String userName, userPhoto;
	public String time;
	public Vector<String> links=new Vector<String>(), linkTitles=new Vector<String>();
	public boolean isDeleted;
	public String respToName;
	public int numLikes;
}
