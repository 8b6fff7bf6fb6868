package com.syvitix.android;

/**
 * A photo album, shown by its cover photo. It is not one of the post's photos that open in the
 * viewer.
 */
public class AlbumAttachment extends PhotoAttachment {

	public AlbumAttachment(String srcThumb, String srcBig, int oid, int pid, int aid){
		super(srcThumb, srcBig, oid, pid, aid);
	}
}
