/*
 * A poll attachment's list view is a single row with its question. Its full view stacks that row
 * over one indented row per answer, and each answer row opens the users who voted for that answer.
 */
package com.syvitix.android;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A poll, shown by its question; the full view lists its answers, each opening who voted for it
 * (UserListActivity, TYPE_POLL_VOTERS).
 */
public class PollAttachment extends Attachment {
	public String question;
	public int oid, pid;
	/**
	 * answerIDs and answers are parallel arrays: index i of one matches index i of the other. The
	 * loop in getFullView runs over answerIDs.length, so answers must be at least that long.
	 */
	public int[] answerIDs={};
	public String[] answers={};

	@Override
	public View getViewForList(Context context){
		return row(context, R.drawable.ic_poll, question);
	}

	@Override
	public View getFullView(final Context context){
		LinearLayout l=new LinearLayout(context);
		l.setOrientation(LinearLayout.VERTICAL);
		l.addView(getViewForList(context));
		for(int i=0;i<answerIDs.length;i++){
			// The index is copied to a final local so each click listener reads its own answer,
			// not the loop variable.
			final int answer=i;
			View v=row(context, R.drawable.ic_poll, answers[i]);
			// A left padding of 20 scaled units indents the answers under the question row. The
			// top and bottom padding from row() are kept.
			v.setPadding(Global.scale(20), v.getPaddingTop(), 0, v.getPaddingBottom());
			v.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					Intent intent=new Intent(context, UserListActivity.class);
					intent.putExtra("type", UserListActivity.TYPE_POLL_VOTERS);
					intent.putExtra("oid", oid);
					intent.putExtra("poll_id", pid);
					intent.putExtra("answer_id", answerIDs[answer]);
					intent.putExtra("title", answers[answer]);
					context.startActivity(intent);
				}
			});
			l.addView(v);
		}
		return l;
	}
}
