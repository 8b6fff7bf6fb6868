/*
 * Shows a document attachment with its name and opens it on tap. Tapping a .gif plays it inline in
 * a GifView that hides the first child, and a second tap closes it. gifView is static and shared
 * by all instances, so tapping a gif in another view closes the open one there and then reopens it
 * here through a second onClick call. Other files, and a long press on a gif, open the URL with an
 * ACTION_VIEW intent.
 */
package com.syvitix.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvitix.android.ui.GifView;

public class DocAttachView extends LinearLayout implements View.OnClickListener, android.view.View.OnLongClickListener {

	String URL = "";
	public String thumb, fileName;
	private static GifView gifView;
	public DocAttachView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
		setOnLongClickListener(this);
	}
	public DocAttachView(Context context) {
		// Unlike the attribute constructor, this one registers no click or long-click listeners.
		super(context);
	}
	
	public void onDetachedFromWindow(){
		super.onDetachedFromWindow();
		// Clears the shared reference only when the gif belongs to this view, so a gif open in
		// another view is left alone.
		if(gifView!=null && gifView.getParent()==this)
			gifView=null;
	}
	
	public void setData(String filename, String URL, int size){
		this.URL = URL;
		this.fileName = filename;
		((TextView)findViewById(R.id.att_doc_title)).setText(filename);
		((TextView)findViewById(R.id.att_doc_size)).setText(Global.langFileSize(size, getResources()));
	}
	
	public void setData(String filename, String URL, int size, String thumb){
		this.URL = URL;
		this.fileName = filename;
		this.thumb = thumb;
		((TextView)findViewById(R.id.att_doc_title)).setText(filename);
	}
	
	public void onMeasure(int w, int h){
		super.onMeasure(w, h);
		// Takes the full offered width when there is no thumbnail or the gif is playing here;
		// otherwise keeps the measured width.
		if (thumb == null || thumb.length() == 0 || (gifView != null && gifView.getParent() == this)) {
			setMeasuredDimension(MeasureSpec.getSize(w), getMeasuredHeight());
		}
	}
	
	public void onClick(View v) {
		if (fileName.endsWith(".gif")) {
			if (gifView == null) {
				gifView = new GifView(getContext());
				getChildAt(0).setVisibility(View.GONE);
				addView(gifView);
				gifView.loadURL(URL);
			} else {
				boolean caller = gifView.getParent() != this;
				((ViewGroup) gifView.getParent()).getChildAt(0).setVisibility(View.VISIBLE);
				((ViewGroup) gifView.getParent()).removeView(gifView);
				gifView = null;
				requestLayout();
				if (caller) // the gif was open in another view; close it there and open it here
					onClick(v);
			}
		} else {
			Intent builder = new Intent("android.intent.action.VIEW", Uri.parse(URL));
			getContext().startActivity(builder);
		}
    }
	@Override
	public boolean onLongClick(View v) {
		if (!fileName.endsWith(".gif"))
			return false;
		Intent builder = new Intent("android.intent.action.VIEW", Uri.parse(URL));
        getContext().startActivity(builder);
        return true;
	}
}
