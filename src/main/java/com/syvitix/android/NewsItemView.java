/*
 * Renders one feed entry as a list row. setData binds an entry once, and reset clears it so the
 * row can be reused; it fills the poster, repost lines, text, attachments, the last comment and an
 * info line of date and counts. addAttachments puts attachment views into post_attach_container,
 * sends photo clicks to openPhotoList, which starts PhotoViewerActivity, and gives audio views a
 * shared playlist. addToLoader and removeImages flip imgRemoved so image views are handed to the
 * loader and cleared in turn. setPressed, setSelected and deselect keep the HighlightDrawable
 * background and child audio views in step.
 */
package com.syvitix.android;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvitix.android.ui.HighlightDrawable;

import java.util.ArrayList;
import java.util.Iterator;

public class NewsItemView extends RelativeLayout{
	public NewsItemView(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	private long lst;
	NewsEntry e=null;
	public boolean showDateAgo=true;
	String lastDateText="";
	int nlikes=0;
	/**
	 * Starts true so the first addToLoader call registers this row's images.
	 */
	boolean imgRemoved=true;
	public ArrayList<Bitmap> bitmaps=new ArrayList<Bitmap>();
	/**
	 * Set by deselect; setPressed ignores presses arriving within 300 ms of it.
	 */
	private long lastPressed=0;
	/**
	 * Must be called before binding a new entry, because setData throws while an entry is still
	 * bound.
	 */
	public void reset(){
		e=null;
	}
	
	public NewsItemView(Context context) {
		super(context);
	}

	public void setData(NewsEntry en){
		long t=System.currentTimeMillis();
		// A second bind without reset is rejected rather than overwriting the shown entry.
		if(e==null){
			e=en;
		}else
			throw new IllegalStateException();
		// Type 8 entries skip the poster, photo and repost lines, and updateInfoLine also returns
		// early for them.
		if(e.type!=8){
			if(e.userName==null)
				e.userName="DELETED";
			((TextView)findViewById(R.id.poster_name_view)).setText(e.userName);
			// Only the URL is stored, as the view's tag; no image is fetched until addToLoader
			// registers the view.
			findViewById(R.id.user_photo).setTag(e.userPhotoURL);
			if(e.flag(32)){
				findViewById(R.id.post_retweet_icon).setVisibility(View.VISIBLE);
				findViewById(R.id.post_retweet_name).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.post_retweet_name)).setText(e.retweetUserName);
				if(e.retweetText!=null && e.retweetText.length()>0){
					findViewById(R.id.post_retweet_text).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.post_retweet_text)).setText(e.displayableRetweetText);
				}else
					findViewById(R.id.post_retweet_text).setVisibility(View.GONE);
			}else{
				findViewById(R.id.post_retweet_icon).setVisibility(View.GONE);
				findViewById(R.id.post_retweet_name).setVisibility(View.GONE);
				findViewById(R.id.post_retweet_text).setVisibility(View.GONE);
			}
		}
		if(e.flag(16))
			((TextView)findViewById(R.id.post_view)).setTextColor(getResources().getColorStateList(R.color.hint));
		else
			((TextView)findViewById(R.id.post_view)).setTextColor(getResources().getColorStateList(R.color.main_text));
		((TextView)findViewById(R.id.post_view)).setText(e.displayablePreviewText);
		nlikes=en.numLikes;
		if(e.type!=8){
			findViewById(R.id.post_view).setVisibility(e.text.length()==0 ? View.GONE : View.VISIBLE);
			// With no text, the 3-unit bottom padding goes on the lowest name line: the poster
			// name, or the repost name when flag 32 shows the repost rows.
			if(e.text.length()==0){
				if(!e.flag(32))
					findViewById(R.id.poster_name_view).setPadding(0,0,0,Global.scale(3));
				else
					findViewById(R.id.post_retweet_name).setPadding(0, 0, 0, Global.scale(3));
			}else{
				// Both paddings are reset because a reused row may carry padding from an earlier
				// empty-text entry.
				findViewById(R.id.poster_name_view).setPadding(0,0,0,0);
				findViewById(R.id.post_retweet_name).setPadding(0, 0, 0, 0);
			}
		}

		((ViewGroup)findViewById(R.id.post_attach_container)).removeAllViews();
		if(en.attachments.size()>0){
			findViewById(R.id.post_attach_container).setVisibility(View.VISIBLE);
			addAttachments(this, en.attachments, e);
		}else{
			findViewById(R.id.post_attach_container).setVisibility(View.GONE);
		}

		updateInfoLine();
		if(en.lastComment!=null){
			// Display last comment
			View lcv=View.inflate(getContext(), R.layout.ncomment, null);
			lcv.setBackgroundDrawable(null);
			lcv.setClickable(false);
			lcv.setFocusable(false);
			((TextView)lcv.findViewById(R.id.ncomm_comment)).setText(Global.replaceEmoji(Global.replaceHTML(en.lastComment).replaceAll("\\[id(\\d+)\\|([^\\]]+)\\]", "$2")));
			((TextView)lcv.findViewById(R.id.ncomm_user)).setText(en.lastCommentUserName);
			lcv.findViewById(R.id.ncomm_photo).setTag(en.lastCommentUserPhoto);
			lcv.setPadding(0, lcv.getPaddingTop(), lcv.getPaddingRight(), lcv.getPaddingBottom());
			((ViewGroup)findViewById(R.id.post_attach_container)).addView(lcv);
			Global.setFontOnAll(lcv);
			findViewById(R.id.post_attach_container).setVisibility(View.VISIBLE);
			// Counts of 0 or 1 both fall to the single-comment string.
			if(en.numComments>1){
				((TextView)findViewById(R.id.ncomm_ntext)).setText(Global.langPlural(R.array.ncomments_last, en.numComments, getResources()));
			}else{
				((TextView)findViewById(R.id.ncomm_ntext)).setText(R.string.comments_one_comment);
			}
		}
		Global.setFontOnAll(this);
	}

	/**
	 * A null entry selects full-size attachment views instead of list views. item must contain
	 * post_attach_container. The first loop counts photos and gathers audio so that every audio
	 * view can share one playlist array.
	 */
	public static void addAttachments(final View item, ArrayList<Attachment> atts, final NewsEntry entry){
		int pi=0;
		int ai=0;
		final ArrayList<Photo> photos=new ArrayList<Photo>();
		final ArrayList<AudioFile> audios=new ArrayList<AudioFile>();
		int nPhotos=0;
		for(Attachment a:atts){
			// Album attachments are left out of the photo count and of the click-to-view handling.
			if(a instanceof PhotoAttachment && !(a instanceof AlbumAttachment))
				nPhotos++;
			if(a instanceof AudioAttachment){
				AudioAttachment aa=(AudioAttachment)a;
				audios.add(new AudioFile(aa.aid, aa.oid, aa.artist, aa.title, aa.duration, null));
			}
		}
		AudioFile[] audioPlaylist = null;
		if(audios.size()>0)
			audioPlaylist=audios.toArray(new AudioFile[0]);

		for(Attachment a:atts){
			if(a==null)continue;

			// 1. Inflate a view
			final View v;
			if(entry!=null)
				v=a.getViewForList(item.getContext());
			else
				v=a.getFullView(item.getContext());

			// 2. If it's photo (not photo album) and there are photos:
			//    2.1. Assign fullscreen view to click
			if(nPhotos>0 && a instanceof PhotoAttachment && !(a instanceof AlbumAttachment)){
				// idx counts photos only, so for attachments [photo, audio, photo] the second
				// photo opens at index 1.
				final int idx=pi;
				Photo ph=new Photo();
				ph.fullURL=((PhotoAttachment)a).srcBig;
				ph.thumbURL=((PhotoAttachment)a).getThumbURL();
				ph.albumID=((PhotoAttachment)a).aid;
				ph.id=((PhotoAttachment)a).pid;
				ph.ownerID=((PhotoAttachment)a).oid;
				ph.date=0;
				ph.descr="";
				photos.add(ph);
				// The listener captures the photos list, which is still being filled; by the time
				// of a click it holds every photo from this call.
				v.setOnClickListener(new OnClickListener(){
					public void onClick(View v){
						openPhotoList(idx, v, photos, entry, item);
					}
				});
				pi++;
				// A lone photo is aligned to the start of its view; this cast assumes photo views
				// are ImageViews.
				if(nPhotos==1)
					((ImageView)v).setScaleType(ImageView.ScaleType.FIT_START);
			}

			// 3. If it's audio, set playlist
			if(a instanceof AudioAttachment){
				// ai numbers audio attachments in order, matching their positions in
				// audioPlaylist.
				AudioAttachView aav=(AudioAttachView)v;
				aav.playlist=audioPlaylist;
				aav.playlistPos=ai;
				ai++;
			}
			((ViewGroup)item.findViewById(R.id.post_attach_container)).addView(v);
		}
	}

	private void updateInfoLine(){
		if(e.type==8) return;
		String infoHtml;
		// lastDateText is stored only for relative dates, so that updateDate can skip unchanged
		// text.
		if(showDateAgo)
			lastDateText=infoHtml=Global.langDateRelative(e.time_l, getResources());
		else
			infoHtml=e.time;
		
		// A zero count shows empty text and hides its icon.
		if(e.numComments>0){
			((TextView)findViewById(R.id.post_comments)).setText(e.numComments+"");
			findViewById(R.id.post_comments_icon).setVisibility(View.VISIBLE);
		}else{
			((TextView)findViewById(R.id.post_comments)).setText("");
			findViewById(R.id.post_comments_icon).setVisibility(View.GONE);
		}
		if(e.numLikes>0){
			((TextView)findViewById(R.id.post_likes)).setText(e.numLikes+"");
			findViewById(R.id.post_likes_icon).setVisibility(View.VISIBLE);
		}else{
			((TextView)findViewById(R.id.post_likes)).setText("");
			findViewById(R.id.post_likes_icon).setVisibility(View.GONE);
		}
		((TextView)findViewById(R.id.post_info_view)).setText(infoHtml);
	}
	
	/**
	 * Recomputes the relative date and writes the TextView only when the text differs, for example
	 * when it moves from one minute ago to two.
	 */
	public void updateDate(){
		String t=Global.langDateRelative(e.time_l, getResources());
		if(!lastDateText.equals(t)){
			((TextView)findViewById(R.id.post_info_view)).setText(t);
			lastDateText=t;
		}
	}
	
	public void updateLikes(){
		updateInfoLine();
	}
	
	/**
	 * A second call does nothing until removeImages has set imgRemoved again.
	 */
	public void addToLoader(ImageLoader loader){
		if(imgRemoved){
			loader.add((ImageView)findViewById(R.id.user_photo), false, 0);
			if(findViewById(1)!=null){
				loader.add((ImageView)findViewById(1), true, 0);
			}
			if(findViewById(R.id.video_preview)!=null)
				loader.add((ImageView)findViewById(R.id.video_preview), false, 0);
			if(findViewById(R.id.ncomm_photo)!=null)
				loader.add((ImageView)findViewById(R.id.ncomm_photo), false, 0);
			imgRemoved=false;
		}
	}
	
	public void removeImages(){
		if(!imgRemoved){
			imgRemoved=true;
			((ImageView)findViewById(R.id.user_photo)).setImageResource(R.drawable.photo_loading);
			if(findViewById(1)!=null){
				View v=findViewById(1);
				// Fixing the layout size to the current width and height before clearing the
				// bitmap keeps the row from changing size while the image is gone.
				v.setLayoutParams(new LinearLayout.LayoutParams(v.getWidth(), v.getHeight()));
				((ImageView)v).setImageBitmap(null);
			}
			if(findViewById(R.id.video_preview)!=null){
				((ImageView)findViewById(R.id.video_preview)).setImageBitmap(null);
			}
			if(findViewById(R.id.ncomm_photo)!=null)
				((ImageView)findViewById(R.id.ncomm_photo)).setImageResource(R.drawable.photo_loading);
		}
	}
	
	private static void openPhotoList(int index, View view, ArrayList<Photo> photos, NewsEntry entry, View container){
		// Entries of type 6 or 7 with postID above 5 pass the whole entry to the viewer instead of
		// a photo list; an out-of-range index falls back to 0.
		if(entry!=null && (entry.type==6 || entry.type==7) && entry.postID>5){
			Intent intent=new Intent(container.getContext(), PhotoViewerActivity.class);
			intent.putExtra("photo_index", index < photos.size() ? index : 0);
			intent.putExtra("photo", photos.get((index < photos.size() ? index : 0)).fullURL);
			intent.putExtra("feed_entry", (Parcelable)entry);
			intent.putExtra("fullscreen", 1);
			container.getContext().startActivity(intent);
			return;
		}
		Photo[] ph=new Photo[photos.size()];
		for(int i=0;i<photos.size();i++)
			ph[i]=photos.get(i);
		Intent intent=new Intent(container.getContext(), PhotoViewerActivity.class);
		intent.putExtra("photo_list", ph);
		intent.putExtra("photo_index", index<ph.length? index : 0);
		intent.putExtra("photo", ph[index<ph.length? index : 0].fullURL);
		intent.putExtra("fullscreen", 1);
		// Nothing starts when the chosen photo has no full URL.
		if(ph[index<ph.length? index : 0].fullURL!=null){
			if(ImageCache.isInCache(ph[index<ph.length? index : 0].fullURL)){
				// animating from view
				Drawable d=((ImageView)view).getDrawable();
				if(d!=null && d instanceof BitmapDrawable){
					PhotoViewerActivity.preview=((BitmapDrawable)d).getBitmap();
					intent.putExtra("thumb", (android.os.Parcelable)null);
				}
			}
			// makeScaleUpAnimation needs API 16; older devices start the viewer without it.
			if(Build.VERSION.SDK_INT>=16){
				int iw=container.getResources().getDisplayMetrics().widthPixels/5;
				int ih=container.getResources().getDisplayMetrics().heightPixels/5;
				// The zoom starts from a rectangle one fifth of the screen, centered on the view:
				// on 1080x1920 with a 400x300 view it is 216x384 at (92, -42).
				ActivityOptions opts=ActivityOptions.makeScaleUpAnimation(view, view.getWidth()/2-iw/2, view.getHeight()/2-ih/2, iw, ih);
				container.getContext().startActivity(intent, opts.toBundle());
				return;
			}
			container.getContext().startActivity(intent);
		}
	}
	

	public void setSelected(boolean selected) {
		// While the highlight background reports selection, deselect requests are ignored; a
		// select always goes through. The background must be a HighlightDrawable.
		if(!((HighlightDrawable)getBackground()).isSel() || selected){
			super.setSelected(selected);
		}
	}

	@Override
	public void setPressed(boolean pressed){
		// Presses inside 300 ms after deselect are dropped; otherwise the pressed state is also
		// passed to child audio views.
		if(pressed && System.currentTimeMillis()-lastPressed<300) return;
		super.setPressed(pressed);
		ViewGroup ac=(ViewGroup)findViewById(R.id.post_attach_container);
		for(int i=0;i<ac.getChildCount();i++){
			if(ac.getChildAt(i) instanceof AudioAttachView)
				ac.getChildAt(i).setPressed(pressed);
		}
		invalidate();
	}
	
	public void deselect(){
		// Calling super bypasses this class's guards, so the highlight is cleared even while it is
		// selected.
		super.setSelected(false);
		super.setPressed(false);
		lastPressed=System.currentTimeMillis();
		((HighlightDrawable)getBackground()).setSel(false);
		invalidate();
		invalidateDrawable(getBackground());
	}
}
