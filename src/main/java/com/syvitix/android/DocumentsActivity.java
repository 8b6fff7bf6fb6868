/*
 * Lists a user's documents in pages of 100 fetched with DocsGet. A tapped document opens through
 * ACTION_VIEW, or, when the screen was started with a "select" extra, is returned to the caller as
 * the "document" extra. onCreate stacks the list, an empty-state label and a centred spinner in
 * one FrameLayout, then requests the first page. Later pages load when ListImageLoaderWrapper
 * reports that the last item was reached, and only if moreAvailable is set and dataLoading is
 * clear. Each page is appended to docs, which the adapter reads directly.
 */
package com.syvitix.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.DocsGet;
import com.syvitix.android.api.Document;
import com.syvitix.android.ui.HighlightDrawable;
import com.syvitix.android.ui.ListImageLoaderWrapper;

import java.util.Vector;

public class DocumentsActivity extends CustomTitleActivity implements
		ListImageLoaderWrapper.Listener {
	private DocsAdapter adapter;
	private FrameLayout contentView, footerView;
	protected boolean dataLoading = false;
	protected boolean moreAvailable = false;
	private Vector<Document> docs = new Vector<Document>();
	private TextView emptyView;
	private ProgressBar bigProgress;
	private ListImageLoaderWrapper imgWrapper;
	private int ownerID;
	private boolean selectMode;
	private ListView list;

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		// Defaults to the current user when no "oid" extra is given.
		ownerID = getIntent().getIntExtra("oid", Global.uid);
		// Only the presence of the extra matters, not its value.
		selectMode = getIntent().hasExtra("select");
		contentView = new FrameLayout(this);
		contentView.setBackgroundColor(0xffffffff);

		footerView = new FrameLayout(this);
		ProgressBar pb = new ProgressBar(this);
		pb.setIndeterminateDrawable(getResources().getDrawable(
				R.drawable.progress_dark));
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				Global.scale(30), Global.scale(30));
		lp.gravity = Gravity.CENTER;
		pb.setLayoutParams(lp);
		footerView.setPadding(0, Global.scale(7), 0, Global.scale(7));
		footerView.addView(pb);
		pb.setVisibility(View.GONE);

		list = new ListView(this);
		// The footer holds the small spinner, which starts hidden and is shown only while more
		// pages remain.
		list.addFooterView(footerView, null, false);
		if (list.getAdapter() == null)
			list.setAdapter(adapter = new DocsAdapter());
		list.setDivider(null);
		list.setCacheColorHint(0xffffffff);
		list.setBackgroundColor(0xffffffff);
		list.setVerticalFadingEdgeEnabled(false);
		contentView.addView(list);
		// Passing this activity as the listener makes scroll-to-end callbacks trigger paging.
		imgWrapper = new ListImageLoaderWrapper(null, list, this);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int _pos,
					long arg3) {
				// Click positions count header views, so they are shifted to index into docs.
				int pos = _pos - list.getHeaderViewsCount();
				if (selectMode) {
					Intent i = new Intent();
					i.putExtra("document", (Parcelable) docs.get(pos));
					setResult(RESULT_OK, i);
					finish();
				} else
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse(docs.get(pos).url)));
			}
		});

		emptyView = new TextView(this);
		emptyView.setTextColor(0xff777777);
		emptyView.setText(R.string.no_docs);
		emptyView.setTextSize(17);
		emptyView.setGravity(Gravity.CENTER);
		FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		lparams.gravity = Gravity.CENTER;
		emptyView.setLayoutParams(lparams);
		emptyView.setVisibility(View.GONE);
		contentView.addView(emptyView);

		bigProgress = new ProgressBar(this);
		bigProgress.setIndeterminateDrawable(getResources().getDrawable(
				R.drawable.progress_dark));
		FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		lp2.gravity = Gravity.CENTER;
		bigProgress.setLayoutParams(lp2);
		bigProgress.setVisibility(View.VISIBLE);
		contentView.addView(bigProgress);
		setContentView(contentView);
		loadData();
	}

	@Override
	public void onScrolledToLastItem() {
		if (moreAvailable && !dataLoading) {
			loadData();
		}
	}

	@Override
	public void onScrollStarted() {
	}

	@Override
	public void onScrollStopped() {
	}

	private class DocsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return docs.size();
		}

		@Override
		public Object getItem(int position) {
			// getView reads docs directly, so no item object is needed here.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Rows are recycled: the layout and highlight background are created once per view,
			// and the texts are reset on every bind.
			if (v == null) {
				v = View.inflate(DocumentsActivity.this,
						R.layout.documents_item, null);
				v.setBackgroundDrawable(new HighlightDrawable());
			}
			Document doc = docs.get(position);
			((TextView) v.findViewById(R.id.docs_item_title)).setText(doc.title);
			((TextView) v.findViewById(R.id.docs_item_type)).setText(doc.ext);
			((TextView) v.findViewById(R.id.docs_item_info))
					.setText(doc.size_str);
			return v;
		}
	}

	/**
	 * Requests 100 documents starting at the current count, so each call fetches the next page;
	 * with 200 already loaded, the request starts at offset 200.
	 */
	public void loadData() {
		dataLoading = true;
		new DocsGet(ownerID, docs.size(), 100)
				.setCallback(new DocsGet.Callback() {

					@Override
					public void success(int total, Vector<Document> _docs) {
						docs.addAll(_docs);
						bigProgress.setVisibility(View.GONE);
						// With a total of 250, the third page brings docs to 250, so moreAvailable
						// turns false and the footer spinner hides.
						moreAvailable = docs.size() < total;
						footerView.getChildAt(0).setVisibility(
								moreAvailable ? View.VISIBLE : View.GONE);
						updateList();
						dataLoading = false;
						// The empty label appears only when the server reports no documents at
						// all.
						if (total == 0) {
							emptyView.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void fail(int ecode, String emsg) {
						// Clearing dataLoading lets a later scroll to the end retry the same
						// offset.
						dataLoading = false;
						bigProgress.setVisibility(View.GONE);
						Toast.makeText(getApplicationContext(),
								R.string.err_text, 0).show();
					}
				}).exec(this);
	}

	public void updateList() {
		// Posts the adapter notification to the UI thread, whichever thread calls this.
		runOnUiThread(new Runnable() {
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

}
