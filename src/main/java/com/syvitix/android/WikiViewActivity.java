/*
 * Builds the screen in code: a white frame holding a scrolling TextView, with a spinner centered
 * over it. It then sends pages.get for the page named by the "title" extra. On success it hides
 * the spinner and shows the answer's html converted by Html.fromHtml. On failure it hides the
 * spinner and shows an error string.
 */
package com.syvitix.android;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * The wiki page "title" of the community "oid" (a negative owner id), fetched with pages.get and
 * shown as formatted text with working links.
 */
public class WikiViewActivity extends CustomTitleActivity {
	private TextView text;
	private ProgressBar progress;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("title"));
		FrameLayout contentView=new FrameLayout(this);
		contentView.setBackgroundColor(0xffffffff);
		ScrollView scroll=new ScrollView(this);
		text=new TextView(this);
		text.setTextColor(0xff000000);
		text.setTextSize(16);
		text.setPadding(Global.scale(10), Global.scale(10), Global.scale(10), Global.scale(10));
		// LinkMovementMethod makes the links in the Spanned text respond to taps; without it they
		// would only be drawn.
		text.setMovementMethod(LinkMovementMethod.getInstance());
		scroll.addView(text);
		contentView.addView(scroll);
		progress=new ProgressBar(this);
		progress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		contentView.addView(progress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(contentView);
		// gid is the negated oid, so oid -15 sends gid 15; a missing extra gives 0.
		new APIRequest("pages.get")
			.param("gid", -getIntent().getIntExtra("oid", 0))
			.param("title", getIntent().getStringExtra("title"))
			.handler(new APIRequest.APIHandler(){
				public void success(JSONObject o){
					progress.setVisibility(View.GONE);
					JSONObject page=o.optJSONObject("response");
					// When the answer has no response object, the spinner is hidden and the text
					// stays empty.
					if(page!=null)
						text.setText(Html.fromHtml(page.optString("html")));
				}
				public void fail(int ecode, String emsg){
					progress.setVisibility(View.GONE);
					text.setText(R.string.err_text);
				}
			}).exec(this);
	}
}
