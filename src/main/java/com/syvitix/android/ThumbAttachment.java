/*
 * Contract for thumbnail attachments: size, aspect ratio, thumbnail URL, and sizing the view to
 * given content bounds.
 */
package com.syvitix.android;

public interface ThumbAttachment {

	public int getWidth();
	public int getHeight();
	public int getWidth(char unused);
	public void setViewSize(float contentWidth, float contentHeight, boolean wide, boolean finalLayout);
	public String getThumbURL();
	public float getRatio();
	
}
