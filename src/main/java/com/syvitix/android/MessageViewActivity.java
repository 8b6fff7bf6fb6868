package com.syvitix.android;

import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import com.syvitix.android.api.MessagesGetFull;

/**
 * One message, a result of the message search: "msg_id" is loaded with messages.getById and shown
 * in a MessageView; the server's answer doesn't say who wrote it, so the caller passes "is_out",
 * "sender" (the peer: an outgoing message's sender is the user), "sender_name" (the title) and
 * "sender_photo" (an incoming message's).
 */
public class MessageViewActivity extends CustomTitleActivity {
	private FrameLayout content;

	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);
		setTitle(getIntent().getStringExtra("sender_name"));
		content=new FrameLayout(this);
		content.setBackgroundColor(0xffffffff);
		final ProgressBar progress=new ProgressBar(this);
		progress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity=Gravity.CENTER;
		content.addView(progress, lp);
		setContentView(content);
		new MessagesGetFull(getIntent().getIntExtra("msg_id", 0)).setCallback(new MessagesGetFull.Callback(){
			public void success(Message msg){
				progress.setVisibility(View.GONE);
				msg.out=getIntent().getBooleanExtra("is_out", false);
				msg.sender=msg.out ? Global.uid : getIntent().getIntExtra("sender", 0);
				msg.readState=true;
				MessageView mv=new MessageView(MessageViewActivity.this, true);
				mv.setData(msg.out, Global.replaceEmoji(NewsEntry.stripUnderlines((Spannable)Html.fromHtml(Global.replaceMentions(msg.text).replace("\n", "<br/>")))), msg.attachCount, true, false, msg);
				ChatActivity.loadImages(mv, msg, msg.out ? getSharedPreferences((String)null, 0).getString("userphoto", null) : getIntent().getStringExtra("sender_photo"));
				ScrollView sv=new ScrollView(MessageViewActivity.this);
				sv.addView(mv);
				content.addView(sv);
			}
			public void fail(int ecode, String emsg){
				progress.setVisibility(View.GONE);
				Toast.makeText(MessageViewActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
			}
		}).exec(this);
	}
}
