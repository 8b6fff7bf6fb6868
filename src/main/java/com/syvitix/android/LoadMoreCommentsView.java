package com.syvitix.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The "load more comments" bar (in layouts photo_info and load_more_comments): its text
 * (loadmore_text) tells how many earlier comments are not loaded yet; showProgress swaps it for
 * the spinner (loadmore_progress) while they load.
 */
public class LoadMoreCommentsView extends FrameLayout {

	public LoadMoreCommentsView(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public void showProgress(boolean show){
		findViewById(R.id.loadmore_text).setVisibility(show ? View.INVISIBLE : View.VISIBLE);
		findViewById(R.id.loadmore_progress).setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setNumComments(int n){
		((TextView)findViewById(R.id.loadmore_text)).setText(getResources().getString(R.string.load_more)+" ("+n+")");
	}
}
