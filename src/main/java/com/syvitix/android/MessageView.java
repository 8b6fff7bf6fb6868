/*
 * Renders one chat message as a reusable row: a bubble with the text, a grid of image thumbnails,
 * icon-and-label rows for other attachments, an optional sender avatar, a time label and a failure
 * icon. setData must run first, because it stores msg, which deselect, the click listeners and the
 * forwarded-message code all read. Each setData call rebuilds every child view. It records the
 * thumbnails in photos in slot order so that setAttPhoto and setAttPhotoEmpty can fill them later
 * by index. A tap on a forwarded-messages row fetches the forwarded messages once, builds a dialog
 * for them, and saves their photo lists in fwdphotos for openPhotos.
 */
package com.syvitix.android;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.MessagesGetFull;
import com.syvitix.android.api.VideoFile;
import com.syvitix.android.ui.FlowLayout;
import com.syvitix.android.ui.RoundedImageView;

import java.util.ArrayList;
import java.util.Vector;

public class MessageView extends RelativeLayout {
	private TextView text, time;
	private ImageView userphoto, photoMask;
	private FlowLayout thumbsWrap = null;
	private RelativeLayout bubble;
	private boolean showPhoto = false;
	/**
	 * Thumbnail views from the latest setData, in slot order: photos, then videos, then documents
	 * with thumbnails, then the geo preview. A slot's index here is the index that setAttPhoto
	 * takes.
	 */
	private Vector<ImageView> photos=new Vector<ImageView>();
	/**
	 * One list per forwarded message that has attachments, added by addFwdMessages. Each click
	 * listener keeps the list's position from when it was added, so appending more lists later
	 * does not move earlier ones.
	 */
	private Vector<Vector<Photo>> fwdphotos=new Vector<Vector<Photo>>();
	private Message msg;

	/**
	 * showPhoto stays fixed for the life of the view. The avatar views exist only when it is true,
	 * so setPhoto needs a view built with true.
	 */
	public MessageView(Context context, boolean _showPhoto) {
		super(context);
		showPhoto=_showPhoto;
		init();
	}

	/**
	 * Child ids inside the bubble count down from ID_TEXT through lastID in setData. The BELOW,
	 * RIGHT_OF and ALIGN rules point at these counted-down ids.
	 */
	private static final int
		ID_PHOTO=8999999,
		ID_TEXT=9000000;

	/**
	 * Creates the text, bubble and time views once. setData only reconfigures them and adds them
	 * again.
	 */
	private void init() {
		if(showPhoto){
			userphoto=new ImageView(getContext());
			photoMask=new ImageView(getContext());
			photoMask.setImageResource(R.drawable.chat_photo_mask);
		}
		text=new TextView(getContext());
		bubble=new RelativeLayout(getContext());
		text.setTextColor(getResources().getColorStateList(R.color.main_text));
		text.setId(ID_TEXT);
		text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		setPadding(0, Global.scale(3), 0, Global.scale(3));
		setGravity(Gravity.CENTER_VERTICAL);

		time=new TextView(getContext());
		time.setTextColor(0x808696A9);
		time.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
	}

	/**
	 * Maps an attachment-count index to an icon. Indexes 4 and 6 share the forward icon, and any
	 * index not listed, 3 among them, gets the document icon.
	 */
	private int getAttachIcon(int idx){
		switch(idx){
			case 0: return R.drawable.ic_msg_attach_photo;
			case 1: return R.drawable.ic_msg_attach_audio;
			case 2: return R.drawable.ic_msg_attach_video;
			case 4:
			case 6: return R.drawable.ic_msg_attach_fwd;
			case 5: return R.drawable.ic_msg_attach_geo;
		}
		return R.drawable.ic_msg_attach_doc;
	}

	/**
	 * Same index scheme as getAttachIcon, but returns a plural label array. Any index not listed
	 * gets the document label.
	 */
	private int getAttachLabelID(int idx){
		switch(idx){
			case 0: return R.array.num_attach_photo;
			case 1: return R.array.num_attach_audio;
			case 2: return R.array.num_attach_video;
			case 4: return R.array.num_attach_fwd_message;
		}
		return R.array.num_attach_document;
	}

	
	
	
	/**
	 * The attachments array holds counts by kind: index 0 photos, 2 videos, 4 forwarded messages,
	 * 5 geo. It needs at least six entries, and msg must be non-null. A null message returns at
	 * once and leaves the previous content shown.
	 */
	public void setData(boolean my, CharSequence message, int[] attachments, boolean read, boolean failed, final Message msg) {
		if(message==null){
			return;
		}
		this.msg=msg;
		// Forwarded photo lists belong to the message that was shown before, so they are dropped
		// here.
		fwdphotos.clear();
		int lastID=ID_TEXT;
		text.setText(message);
		
		boolean isClickable=false;
		// The cast throws for text that is not Spannable. The catch then leaves isClickable false,
		// so only text that has clickable spans gets LinkMovementMethod.
		try{
			Spannable s=(Spannable)message;
			if(s.getSpans(0, s.length(), ClickableSpan.class).length>0)
				isClickable=true;
		}catch(Exception x){}
		if(isClickable)
			text.setMovementMethod(LinkMovementMethod.getInstance());
		else
			text.setMovementMethod(null);
		text.setFocusable(false);
		text.setDuplicateParentStateEnabled(true);
		// Everything is added again below, in z-order: avatar, mask, bubble, time, error icon.
		removeAllViews();
		
		// A read, unselected message gets the normal drawable. Unread or selected messages get a
		// flat colour instead.
		if(read && !msg.selected){
			setBackgroundResource(R.drawable.msg);
		}else{
			setBackgroundColor(0xFFD8E3ED);
		}
		
		bubble.setBackgroundResource(my ? R.drawable.chat_bubble_2 : R.drawable.chat_bubble_1);

		// When every count is zero, the bubble's content is aligned right and centred vertically.
		// Any attachment leaves it with no gravity.
		int total=0;
		for (int v: attachments) total += v;
		bubble.setGravity(total>0 ? Gravity.NO_GRAVITY : Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		bubble.setMinimumHeight(0);
		bubble.removeAllViews();

		photos.clear();
		if(message.length()>0)
			bubble.addView(text);
		
		if(showPhoto){
			RelativeLayout.LayoutParams pparams=new RelativeLayout.LayoutParams(Global.scale(33), Global.scale(33));
			pparams.addRule(my ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT);
			// ALIGN_PARENT_BOTTOM takes no anchor view. Any non-zero value, such as ID_TEXT here,
			// just turns the rule on.
			pparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, ID_TEXT);
			if(my)
				pparams.rightMargin=Global.scale(3);
			else
				pparams.leftMargin=Global.scale(3);
				
			userphoto.setLayoutParams(pparams);
			userphoto.setId(ID_PHOTO);
			addView(userphoto);
			RelativeLayout.LayoutParams mparams=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// The mask is added after the avatar and aligned to its left edge and the bottom, so
			// it is drawn on top of the photo.
			mparams.addRule(RelativeLayout.ALIGN_LEFT, ID_PHOTO);
			mparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			photoMask.setLayoutParams(mparams);
			addView(photoMask);
			userphoto.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(getContext(), WallActivity.class);
					intent.putExtra("wall_id", msg.sender);
					getContext().startActivity(intent);
				}
				
			});
		}
		
		// Counts the thumbnail slots. Every non-empty docThumbs entry adds a slot and takes its
		// title from docNames at the same position, so the two lists must be parallel. Example:
		// counts {2,0,1,0,0,1} with docThumbs ["", "t"] give 2+1+1 = 4, plus 1 document = 5.
		int thumbCount=attachments[0]+attachments[2]+attachments[5];
		ArrayList<String> dtitles=new ArrayList<String>();
		int dn=0;
		for(String s:msg.docThumbs){
			if(s!=null && s.length()>0){
				thumbCount++;
				dtitles.add(msg.docNames.get(dn));
			}
			dn++;
		}
		
		// Сборка превьюшек под прикрепы
		ArrayList<Attachment> thumbAtts=null;
		if(thumbCount>0){
			// The FlowLayout is created once and reused. It is placed below the last id in use,
			// then takes the next lower id.
			if(thumbsWrap==null)
				thumbsWrap=new FlowLayout(getContext());
			thumbsWrap.removeAllViews();
			LayoutParams lp=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.BELOW, lastID);
			thumbsWrap.setId(--lastID);
			thumbsWrap.setLayoutParams(lp);
			bubble.addView(thumbsWrap);
			thumbAtts=new ArrayList<Attachment>();
		}
		// Fills thumbAtts in the same order as the slot ranges below (photos, videos, documents
		// with thumbnails, geo), so entry idx is the attachment shown in slot idx.
		if(msg.attachments!=null && thumbAtts!=null){
			// 1. Фотки
			for(Attachment att:msg.attachments){
				if(att instanceof PhotoAttachment)
					thumbAtts.add(att);
			}
			// 2. Видео
			for(Attachment att:msg.attachments){
				if(att instanceof VideoAttachment)
					thumbAtts.add(att);
			}
			// 3. Документы
			for(Attachment att:msg.attachments){
				if(att instanceof DocumentAttachment && ((DocumentAttachment)att).thumb!=null && ((DocumentAttachment)att).thumb.length()>0)
					thumbAtts.add(att);
			}
			// 4. Геолокация
			for(Attachment att:msg.attachments){
				if(att instanceof GeoAttachment)
					thumbAtts.add(att);
			}
		}
		
		for(int idx=0;idx<thumbCount;idx++){
			RoundedImageView pv=new RoundedImageView(getContext());
			
			pv.setCornerRadius(Global.scale(3));
			
			LayoutParams lp=new LayoutParams(Global.scale(122), Global.scale(123));
			// Only odd slots that are not the last get a 5dp right margin. With 3 thumbnails, slot
			// 1 gets it, and slot 2, the last, does not.
			if(idx!=thumbCount-1 && idx%2==1)
				lp.rightMargin=Global.scale(5);
			lp.addRule(RelativeLayout.BELOW, lastID+idx%2);
			if(idx%2>0)
				lp.addRule(RelativeLayout.RIGHT_OF, lastID);
			pv.setScaleType(ScaleType.CENTER_CROP);
			
			// Slot ranges with a0=attachments[0] and a2=attachments[2]: videos fill [a0, a0+a2),
			// and documents run from a0+a2 up to the geo slot, which is the last one. Example: 2
			// photos, 1 video, 1 document and geo give thumbCount 5, so slot 2 gets the play
			// overlay, slot 3 gets dtitles[0], and slot 4 is geo.
			if(idx>=attachments[0] && idx-attachments[0]<attachments[2]) // Если относится к видео
				pv.setOverlay(((BitmapDrawable)getResources().getDrawable(
						R.drawable.ic_video_ov_play)).getBitmap());
			if(idx-attachments[0]>=attachments[2] && idx<(attachments[5]>0 ? thumbCount-1 : thumbCount))
				pv.setTitle(dtitles.get(idx-attachments[0]-attachments[2]));
				
			if(attachments[5]>0 && idx==thumbCount-1){
				// Для геолокации
				Bitmap marker=Global.getResBitmap(getResources(), R.drawable.map_marker);
				// The marker fills the top half of a bitmap twice its height. The new ARGB_8888
				// bitmap starts transparent, so the lower half stays empty.
				Bitmap bmp=Bitmap.createBitmap(marker.getWidth(), marker.getHeight()*2, Bitmap.Config.ARGB_8888);
				Canvas c=new Canvas(bmp);
				c.drawBitmap(marker, 0, 0, null);
				pv.setOverlay(bmp);
			}
			
			photos.add(pv);
			pv.setBackgroundResource(R.drawable.bg_msg_photo);
			pv.setMinimumWidth(Global.scale(118));
			pv.setMinimumHeight(Global.scale(119));
			// A slot gets a tag and a click handler only when thumbAtts has an attachment for it.
			// Any other slot shows its image but does nothing when tapped.
			if(thumbAtts.size()>idx){
				pv.setTag(thumbAtts.get(idx));
				pv.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						Object t=v.getTag();
						if(t instanceof VideoAttachment){
							VideoAttachment va=(VideoAttachment) t;
							VideoFile f=new VideoFile();
							f.duration=va.duration;
							f.oid=va.oid; f.vid=va.vid;
							f.title=va.title;
							f.accessKey=va.accessKey;
							Intent intent=new Intent(getContext(), NewVideoPlayerActivity.class);
							intent.putExtra("file", f);
							getContext().startActivity(intent);
						}
						if(t instanceof DocumentAttachment){
							DocumentAttachment da=(DocumentAttachment) t;
							Intent intent=new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(da.url));
							getContext().startActivity(intent);
						}
						if(t instanceof PhotoAttachment){
							// Сборка списка фоток
							ArrayList<Photo> photos=new ArrayList<Photo>();
							int index=0, i=0;
							for(Attachment att:msg.attachments){
								if(att instanceof PhotoAttachment){
									Photo photo=new Photo();
									photo.fullURL=((PhotoAttachment) att).srcBig;
									photo.thumbURL=((PhotoAttachment) att).getThumbURL();
									photo.albumID=((PhotoAttachment) att).aid;
									photo.id=((PhotoAttachment) att).pid;
									photo.ownerID=((PhotoAttachment) att).oid;
									photo.date=0;
									photo.descr="";
									photos.add(photo);
									if(att==t)
										index=i;
									i++;
								}
							}
							Photo[] list=photos.toArray(new Photo[]{});
							Intent intent=new Intent(getContext(), PhotoViewerActivity.class);
							intent.putExtra("hide_bottombar", true);
							intent.putExtra("photo_list", list);
							intent.putExtra("photo_index", index<list.length ? index : 0);
							// The index falls back to 0 when it is out of range. If the chosen
							// photo has no full URL, the viewer is not opened.
							intent.putExtra("photo", list[index<list.length ? index : 0].fullURL);
							Log.d("vk", "full url "+list[index<list.length ? index : 0].fullURL);
							if(list[index<list.length ? index : 0].fullURL==null)
								return;
							getContext().startActivity(intent);
						}
						if(t instanceof GeoAttachment){
							GeoAttachment ga=(GeoAttachment) t;
							// Builds a geo: URI at zoom 18 with the same coordinates as the query.
							// The comma in the query is escaped as %2C.
							String uri = "geo:"+ga.lat+","+ga.lon+"?z=18&q="+ga.lat+"%2C"+ga.lon;
							getContext().startActivity(new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(uri)));
						}
					}
				});
			}
			thumbsWrap.addView(pv);
		}
							
		if(msg.attachments!=null){
			for(Attachment att:msg.attachments){
				if(att==null)
					continue;
				// This pass covers attachments that got no thumbnail slot: everything except
				// photos, videos, geo, and documents with a non-empty thumb.
				if(!(att instanceof PhotoAttachment) && !(att instanceof VideoAttachment) && !(att instanceof GeoAttachment) && (!(att instanceof DocumentAttachment) || !(((DocumentAttachment)att).thumb!=null && ((DocumentAttachment)att).thumb.length()>0))){
					ImageView attIcon=new ImageView(getContext());
					if(att instanceof AudioAttachment)
						attIcon.setImageResource(R.drawable.ic_msg_attach_audio);
					if(att instanceof PostAttachment)
						attIcon.setImageResource(R.drawable.ic_msg_attach_fwd);
					if(att instanceof GeoAttachment)
						attIcon.setImageResource(R.drawable.ic_msg_attach_geo);
					if(att instanceof DocumentAttachment)
						attIcon.setImageResource(R.drawable.ic_msg_attach_doc);
				
					LayoutParams iparams=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					// Each row uses two ids. With lastID = L before the row, the icon takes L-1
					// and the text takes L-2. The icon sits below L and is aligned top and bottom
					// to its own text, L-2, and the text sits right of L-1 and below L.
					iparams.addRule(RelativeLayout.BELOW, lastID);
					iparams.addRule(RelativeLayout.ALIGN_BOTTOM, lastID-2);
					iparams.addRule(RelativeLayout.ALIGN_TOP, lastID-2);
					attIcon.setId(--lastID);
					attIcon.setLayoutParams(iparams);
					attIcon.setDuplicateParentStateEnabled(true);
					TextView attText=new TextView(getContext());
					
					if(att instanceof AudioAttachment)
						attText.setText(((AudioAttachment)att).artist+" - "+((AudioAttachment)att).title);
					
					if(att instanceof PostAttachment)
						attText.setText(R.string.attach_wall_post);
					if(att instanceof GeoAttachment)
						attText.setText(R.string.place);
					if(att instanceof DocumentAttachment)
						attText.setText(((DocumentAttachment)att).title);
					LayoutParams tparams=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					tparams.addRule(RelativeLayout.RIGHT_OF, lastID);
					tparams.addRule(RelativeLayout.BELOW, lastID+1);
					tparams.leftMargin=Global.scale(7);
					attText.setPadding(0, Global.scale(1), 0, 0);
					attText.setLayoutParams(tparams);
					attText.setTextColor(getResources().getColorStateList(R.color.link));
					attText.setId(--lastID);
					attText.setDuplicateParentStateEnabled(true);
					bubble.addView(attIcon);
					bubble.addView(attText);
					attText.setOnClickListener(attachClickListener);
					// attachClickListener reads this tag to decide what a tap opens.
					attText.setTag(att);
					attText.setSingleLine();
					attText.setLineSpacing(0, 1.25f);
				}
			}
		}
		
		// A single row for all forwarded messages, labelled with the plural of the count. Its tag
		// is the string "fwd", which attachClickListener turns into showFwdMessages.
		if(attachments[4]>0){
			ImageView attIcon=new ImageView(getContext());
			attIcon.setImageResource(getAttachIcon(4));
		
			LayoutParams iparams=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			iparams.addRule(RelativeLayout.BELOW, lastID);
			iparams.addRule(RelativeLayout.ALIGN_BOTTOM, lastID-2);
			iparams.addRule(RelativeLayout.ALIGN_TOP, lastID-2);
			attIcon.setLayoutParams(iparams);
			attIcon.setId(--lastID);
			
			
			TextView attText=new TextView(getContext());
			attText.setText(Global.langPlural(getAttachLabelID(4), attachments[4], getResources()));
			LayoutParams tparams=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			tparams.addRule(RelativeLayout.RIGHT_OF, lastID);
			tparams.addRule(RelativeLayout.BELOW, lastID+1);
			attText.setPadding(0, Global.scale(1), 0, 0);
			tparams.leftMargin=Global.scale(7);
			attText.setLayoutParams(tparams);
			attText.setTextColor(getResources().getColorStateList(R.color.link));
			attText.setSingleLine();
			attText.setLineSpacing(0, 1.25f);
			attText.setId(--lastID);
			bubble.addView(attIcon);
			bubble.addView(attText);
			attText.setTag("fwd");
			attText.setOnClickListener(attachClickListener);
			attText.setDuplicateParentStateEnabled(true);
		}
		
		RelativeLayout.LayoutParams bparams=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// A 40dp margin on the side away from the sender keeps the bubble off that edge. The
		// bubble then sits next to the avatar, or against the parent edge when there is no avatar.
		bparams.leftMargin= my ? Global.scale(40) : 0;
		bparams.rightMargin= my ? 0 : Global.scale(40);
		if(showPhoto)
			bparams.addRule(my ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, ID_PHOTO);
		else
			bparams.addRule(my ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT);
		setGravity((my ? Gravity.RIGHT : Gravity.LEFT) | Gravity.BOTTOM);
		bubble.setLayoutParams(bparams);
		// The bubble reuses ID_TEXT. In this outer layout, the avatar, time and error-icon rules
		// that name ID_TEXT therefore resolve to the bubble.
		bubble.setId(ID_TEXT);
		addView(bubble);

		time.setText(Global.time(msg.time));
		RelativeLayout.LayoutParams tlp=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tlp.addRule(my ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, ID_TEXT);
		// The -35dp margin on the bubble side pulls the time label back 35dp toward the bubble.
		tlp.rightMargin= my ? Global.scale(-35) : 0;
		tlp.leftMargin= my ? 0 : Global.scale(-35);
		tlp.addRule(RelativeLayout.ALIGN_BOTTOM, ID_TEXT);
		time.setLayoutParams(tlp);
		addView(time);

		if(failed){
			ImageView eIcon=new ImageView(getContext());
			eIcon.setImageResource(R.drawable.ic_msg_error);
			RelativeLayout.LayoutParams eiparams=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			eiparams.addRule(RelativeLayout.CENTER_VERTICAL, ID_TEXT);
			eiparams.addRule(RelativeLayout.LEFT_OF, ID_TEXT);
			eiparams.rightMargin=Global.scale(-35);
			eiparams.leftMargin=Global.scale(3);
			eIcon.setLayoutParams(eiparams);
			addView(eIcon);
			// INVISIBLE hides the time but keeps its layout space. The error icon takes its place
			// to the left of the bubble.
			time.setVisibility(View.INVISIBLE);
		}

		Global.setFontOnAll(this);
		setAllSelected(bubble, msg.selected);
		// Calling super skips the press-timing check in the override, so the rebuilt row always
		// starts unpressed.
		super.setPressed(false);
		
		
		requestLayout();
	}
	
	/**
	 * A null bitmap shows the loading placeholder.
	 */
	public void setPhoto(Bitmap bmp){
		if(bmp==null){
			userphoto.setImageResource(R.drawable.photo_loading);
			return;
		}
		userphoto.setImageBitmap(bmp);
	}
	
	/**
	 * index is a thumbnail slot from the latest setData. An index outside the current slots, for
	 * example from a load started before a rebuild with fewer thumbnails, is ignored.
	 */
	public void setAttPhoto(int index, Bitmap bmp){
		if(index<0 || index>=photos.size())
			return;
		View _iv=photos.get(index);
		if(_iv==null)
			return;
		if(!(_iv instanceof ImageView))
			return;
		
		ImageView iv=(ImageView)_iv;
		if(bmp==null){
			iv.setImageResource(R.drawable.photo_loading);
			return;
		}
		iv.setImageBitmap(bmp);
	}
	
	public void setAttPhotoEmpty(int index){
		if(index<0 || index>=photos.size())
			return;
		View _iv=photos.get(index);
		if(_iv==null)
			return;
		if(!(_iv instanceof ImageView))
			return;
		
		ImageView iv=(ImageView)_iv;
		// Fills the slot with solid black instead of an image.
		iv.setImageDrawable(new ColorDrawable(0xff000000));
	}
	
	/**
	 * Applies the selection to v and every descendant. Clearing the selection also clears the
	 * pressed state all the way down.
	 */
	private void setAllSelected(View v, boolean sel){
		v.setSelected(sel);
		if(!sel) v.setPressed(false);
		if(v instanceof ViewGroup){
			ViewGroup g=(ViewGroup)v;
			for(int i=0;i<g.getChildCount();i++){
				setAllSelected(g.getChildAt(i), sel);
			}
			return;
		}
	}
	
	/**
	 * Time of the last press change that was allowed through.
	 */
	private long pressTime=0;
	
	@Override
	public void setPressed(boolean p) {
		// A press always goes through and resets pressTime. A release goes through only once the
		// long-press timeout has passed since then. Example: with a 500 ms timeout, a release at
		// +100 ms is dropped and the row stays pressed, while one at +600 ms clears it.
		if(p || System.currentTimeMillis()-pressTime>=ViewConfiguration.getLongPressTimeout()){
			pressTime=System.currentTimeMillis();
			super.setPressed(p);
		}
	}
	
	public void deselect(){
		// A selected message keeps its state. Otherwise the pressed and selected states are
		// cleared on the whole tree.
		if(msg.selected)
			return;
		super.setPressed(false);
		setAllSelected(this, false);
	}
	
	/**
	 * One listener shared by every icon-and-label row, dispatching on the type of the tag. For
	 * audio it starts the service twice, in order: first action 1 with the file, then a separate
	 * action 4.
	 */
	private OnClickListener attachClickListener=new OnClickListener(){
		@Override
		public void onClick(View v) {
			Object t=v.getTag();
			if(t!=null){
				if(t instanceof AudioAttachment){
					AudioFile f=new AudioFile((AudioAttachment) t);
					Intent intent=new Intent(getContext(), AudioPlayerService.class);
					intent.putExtra("action", 1);
					intent.putExtra("file", f);
					getContext().startService(intent);
					
					Intent intent3=new Intent(getContext(), AudioPlayerService.class);
					intent3.putExtra("action", 4);
					getContext().startService(intent3);
				}
				if(t instanceof DocumentAttachment){
					Intent intent=new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(((DocumentAttachment) t).url));
					getContext().startActivity(intent);
				}
				if(t instanceof GeoAttachment){
					GeoAttachment ga=(GeoAttachment) t;
					String uri = "geo:"+ga.lat+","+ga.lon+"?z=18&q="+ga.lat+"%2C"+ga.lon;
					getContext().startActivity(new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(uri)));
				}
				if(t instanceof PostAttachment){
					Intent intent=new Intent(getContext(), PostViewActivity.class);
					intent.putExtra("entry", (Parcelable) ((PostAttachment) t).post);
					getContext().startActivity(intent);
				}
				if("fwd".equals(t)){
					showFwdMessages();
				}
			}
		}
	};
	
	private void showFwdMessages(){
		// Fetches the forwarded messages only the first time, saves them on msg, and later taps
		// reuse them. A failure shows a toast through post, so it runs on this view's thread.
		if(msg.fwdMessages==null){
			(new MessagesGetFull(msg.id)).setCallback(new MessagesGetFull.Callback(){
				@Override
				public void success(Message _msg) {
					msg.fwdMessages=_msg.fwdMessages;
					doShowFwdMessages();
				}
				@Override
				public void fail(int ecode, String emsg) {
					post(new Runnable(){public void run(){
						Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
					}});
				}
			}).wrapProgress(getContext()).exec(this);
		}else{
			doShowFwdMessages();
		}
	}
	
	private void doShowFwdMessages(){
		LinearLayout ll=new LinearLayout(getContext());
		ll.setPadding(Global.scale(7), Global.scale(7), Global.scale(7), Global.scale(7));
		ll.setOrientation(LinearLayout.VERTICAL);
		// All images in the dialog are queued on one loader, which starts only after
		// addFwdMessages has queued every view, nested ones included.
		ImageLoader loader=new ImageLoader();
		addFwdMessages(msg.fwdMessages, ll, loader);
		loader.start();

		final Dialog dlg=new Dialog(getContext(), R.style.DialogNoTitle);
		LinearLayout cv=new LinearLayout(getContext());
		cv.setOrientation(LinearLayout.VERTICAL);
		cv.addView(View.inflate(getContext(), R.layout.dialog_title, null));
		Global.setFontOnAll(cv);
		ScrollView sv=new ScrollView(getContext());
		sv.setVerticalFadingEdgeEnabled(false);
		sv.setBackgroundColor(0xffffffff);
		sv.addView(ll);
		cv.addView(sv);
		// The shared dialog_title layout is reused as a header. Its photo is hidden, its title is
		// replaced, and its close button dismisses the dialog.
		cv.findViewById(R.id.reply_photo).setVisibility(View.GONE);
		((TextView)cv.findViewById(R.id.reply_title)).setText(R.string.fwd_messages);
		cv.findViewById(R.id.reply_title).setPadding(Global.scale(10), 0, 0, 0);
		cv.findViewById(R.id.reply_close).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		dlg.setContentView(cv);
		dlg.show();
		dlg.getWindow().getDecorView().setBackgroundResource(R.drawable.reply_dlg_shadow);
		
	}
	
	/**
	 * Inflates a row for each forwarded message into view. Nested forwards go into the parent
	 * row's attachments container, so the recursion follows the nesting depth. The ImageLoader
	 * reads each image's URL from the view's tag.
	 */
	private void addFwdMessages(Message.FwdMessage[] fwd, ViewGroup view, ImageLoader imgLoader){
		if(fwd==null) return;
		for(Message.FwdMessage fm:fwd){
			View av=View.inflate(getContext(), R.layout.fwd_message, null);
			((TextView)av.findViewById(R.id.fmsg_username)).setText(fm.username);
			((TextView)av.findViewById(R.id.fmsg_text)).setText(Global.replaceEmoji(NewsEntry.stripUnderlines((Spannable)Html.fromHtml(Global.replaceMentions(fm.text)))));
			((TextView)av.findViewById(R.id.fmsg_text)).setLinkTextColor(getResources().getColorStateList(R.color.link));
			((TextView)av.findViewById(R.id.fmsg_text)).setMovementMethod(LinkMovementMethod.getInstance());
			try {
				Spannable text = (Spannable) ((TextView)av.findViewById(R.id.fmsg_text)).getText();
				// A failed cast here is swallowed, and the text is left as it was set above.
				NewsEntry.stripUnderlines(text);
			} catch (Exception x) {
			}
			((TextView)av.findViewById(R.id.fmsg_time)).setText(Global.langDate(getResources(), fm.time));
			av.findViewById(R.id.fmsg_userphoto).setTag(fm.userphoto);
			imgLoader.add((ImageView)av.findViewById(R.id.fmsg_userphoto), false, 0);
			// A message with empty text hides its text view, leaving only the header and
			// attachments.
			if(fm.text.length()==0)
				av.findViewById(R.id.fmsg_text).setVisibility(View.GONE);
			Global.setFontOnAll(av);
			view.addView(av);
			
			final int uid=fm.sender;
			OnClickListener listener=new OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(getContext(), WallActivity.class);
					intent.putExtra("wall_id", uid);
					getContext().startActivity(intent);
				}
			};
			av.findViewById(R.id.fmsg_username).setOnClickListener(listener);
			av.findViewById(R.id.fmsg_userphoto).setOnClickListener(listener);
			if(fm.attachments!=null){
				int nPhotos=0;
				for(Attachment att:fm.attachments){
					if(att instanceof PhotoAttachment)
						nPhotos++;
				}
				final Vector<Photo> ph;
				// Every forwarded message with attachments adds a list, even an empty one.
				// listIndex is the list count before the add, so it is this list's position.
				final int listIndex=fwdphotos.size();
				fwdphotos.add(ph=new Vector<Photo>());
				int nphoto=0;
				for(Attachment att:fm.attachments){
					View aview=att.getFullView(getContext());
					((ViewGroup)av.findViewById(R.id.fmsg_attachments)).addView(aview);
					if(att instanceof PhotoAttachment){
						aview.setTag(((PhotoAttachment) att).srcThumb);
						imgLoader.add((ImageView)aview, false, 0);
						// Only when the message has more than one photo does each photo join the
						// list and get a tap that opens the viewer at its position. A single photo
						// gets neither here.
						if(nPhotos>1){
							Photo photo=new Photo();
							photo.fullURL=((PhotoAttachment) att).srcBig;
							photo.thumbURL=((PhotoAttachment) att).srcThumb;
							photo.albumID=((PhotoAttachment) att).aid;
							photo.id=((PhotoAttachment) att).pid;
							photo.ownerID=((PhotoAttachment) att).oid;
							// The date comes from the outer message, not the forwarded one.
							photo.date=msg.time;
							photo.descr="";
							ph.add(photo);
							final int _i=nphoto;
							aview.setOnClickListener(new OnClickListener(){
								@Override
								public void onClick(View v) {
									openPhotos(_i, listIndex);
								}
							});
							nphoto++;
						}
					}
					if(att instanceof VideoAttachment){
						aview.findViewById(R.id.video_preview).setTag(((VideoAttachment)att).image);
						imgLoader.add((ImageView)aview.findViewById(R.id.video_preview), false, 0);
					}
					if(att instanceof GeoAttachment){
						((ImageView)aview.findViewById(1)).setTag(Global.getStaticMapURL(((GeoAttachment)att).lat, ((GeoAttachment)att).lon, 300, 180));
						imgLoader.add((ImageView)aview.findViewById(1), false, 0);
					}
				}
			}
			if(fm.fwdMessages!=null){
				addFwdMessages(fm.fwdMessages, (ViewGroup)av.findViewById(R.id.fmsg_attachments), imgLoader);
			}
		}
	}
	
	private void openPhotos(int num, int listIndex){
		// Copies the saved list into an array for the intent. num is the photo's position in that
		// list, as captured by its click listener.
		Photo[] ph=new Photo[fwdphotos.elementAt(listIndex).size()];
		for(int i=0;i<fwdphotos.elementAt(listIndex).size();i++){
			ph[i]=fwdphotos.elementAt(listIndex).elementAt(i);
		}
		Intent intent=new Intent(getContext(), PhotoViewerActivity.class);
		intent.putExtra("photo_list", ph);
		intent.putExtra("photo_index", num);
		intent.putExtra("photo", ph[num].fullURL);
		intent.putExtra("hide_bottombar", true);
		getContext().startActivity(intent);
	}
	
	
	
}
