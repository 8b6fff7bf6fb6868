/*
 * Collects a post's text, attachments and place, then hands them to a background WallPost and
 * closes. Attachments arrive through onShowAddAttach and onActivityResult and are kept in the
 * MultiAttachView as strings: either an "A"-prefixed id entry or a photo URI. send() copies these
 * strings into a WallPost, and attachmentIDs turns them into server ids on the worker thread.
 * tempPhotoURI is the only state carried across recreation of the screen.
 */
package com.syvitix.android;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.VideoFile;
import com.syvitix.android.api.WallGet;
import com.syvitix.android.ui.LocationAttachView;
import com.syvitix.android.ui.MultiAttachView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Writes a post on the wall of "uid" (default the user's own), as the group itself when
 * "is_group_admin" (with its "group_title" and "group_photo"). The text goes with the attachments
 * of the MultiAttachView (photos from the camera or the gallery, audio, video) and a place
 * (LocationAttachView). "qp" opens the camera (1) or the gallery (2) at once, "photoURI" comes
 * attached, "text" is written in, or becomes a link attachment titled "link_title" when it is a
 * bare address.
 *
 * The post is sent after the screen closes (WallPost): picked photos are uploaded first
 * (photos.getWallUploadServer, the upload, photos.saveWallPhoto), then wall.post; the new post,
 * read back with wall.get, is broadcast as NEW_POST_ADDED ("entry"). A post that fails is kept in
 * Global.errPosts, and notification 200 opens UploadErrorActivity ("idx"), which can send it again.
 */
public class NewPostActivity extends CustomTitleActivity implements MultiAttachView.AttachActionListener {
	/**
	 * onActivityResult dispatches on these request codes.
	 */
	private static final int CAMERA_RESULT=1, GALLERY_RESULT=2, AUDIO_RESULT=3, VIDEO_RESULT=4;

	private EditText edit;
	private MultiAttachView attachView;
	private LocationAttachView geoView;
	private GeoAttachment geo;
	/**
	 * A media-store entry is created before the camera starts so the camera can write into it. It
	 * is saved in onSaveInstanceState because the screen can be recreated while the camera is
	 * open, and CAMERA_RESULT reads it afterwards.
	 */
	private Uri tempPhotoURI;

	@Override
	public void onCreate(Bundle b){
		new CustomTitleActivityImpl(this, 0, false).initGlobal();
		super.onCreate(b);
		setTitle(R.string.new_status);
		setContentView(R.layout.update_status);
		edit=(EditText)findViewById(R.id.status_text_edit);
		attachView=(MultiAttachView)findViewById(R.id.newpost_att_view);
		attachView.setOnAttachActionListener(this);
		// Both views start hidden. They are shown, with requestLayout, once something is attached.
		attachView.show=false;
		geoView=(LocationAttachView)findViewById(R.id.newpost_geo_att_view);
		geoView.show=false;
		geoView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				new AlertDialog.Builder(NewPostActivity.this).setItems(new String[]{getString(R.string.remove_geo)}, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						geo=null;
						geoView.show=false;
						geoView.requestLayout();
					}
				}).show();
			}
		});
		findViewById(R.id.newpost_att_add).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				onShowAddAttach();
			}
		});

		TextView btn=new TextView(this);
		btn.setText(R.string.post_to_wall);
		btn.setTextColor(0xffffffff);
		btn.setTextSize(16);
		btn.setGravity(Gravity.CENTER);
		btn.setPadding(Global.scale(10), 0, Global.scale(10), 0);
		btn.setBackgroundResource(R.drawable.bg_titlebtn);
		btn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT));
		btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				send();
			}
		});
		addViewAtRight(btn);

		// A restored screen reads back only tempPhotoURI and skips the extras, so the text, link,
		// photo and the qp camera or gallery are not applied twice.
		if(b!=null){
			tempPhotoURI=b.getParcelable("tempPhotoURI");
			return;
		}
		String text=getIntent().getStringExtra("text");
		if(text!=null && getIntent().hasExtra("link_title") && text.matches("https?://\\S+")){
			attachView.add("A"+text+"|"+getIntent().getStringExtra("link_title")+"|"+text);
			attachView.show=true;
		}else if(text!=null)
			edit.setText(text);
		if(getIntent().getParcelableExtra("photoURI")!=null){
			attachView.add(getIntent().getParcelableExtra("photoURI").toString());
			attachView.show=true;
		}
		if(getIntent().getIntExtra("qp", 0)==1)
			startCamera();
		if(getIntent().getIntExtra("qp", 0)==2)
			startGallery();
	}

	/** The attachments' menu: wall_attach_options, or wall_attach_options2 without a camera. */
	public void onShowAddAttach(){
		// Build.VERSION.SDK is a string. Below 5 no feature check is made and a camera is assumed
		// to be present.
		final boolean camera=Integer.parseInt(Build.VERSION.SDK)<5 || Global.hasSysFeature(getPackageManager(), "android.hardware.camera");
		new AlertDialog.Builder(this).setItems(camera ? R.array.wall_attach_options : R.array.wall_attach_options2, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				// The list without a camera lacks the first item. Its item 0 therefore becomes
				// which=1, the gallery, and the same indices below work for both lists.
				if(!camera)
					which++;
				if(which==0)
					startCamera();
				if(which==1)
					startGallery();
				if(which==2){
					Intent intent=new Intent(NewPostActivity.this, AudioListActivity.class);
					intent.putExtra("select", true);
					startActivityForResult(intent, AUDIO_RESULT);
				}
				if(which==3){
					Intent intent=new Intent(NewPostActivity.this, VideoListActivity.class);
					intent.putExtra("select", true);
					startActivityForResult(intent, VIDEO_RESULT);
				}
				if(which==4)
					addLocation();
			}
		}).setTitle(R.string.attach).show();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		outState.putParcelable("tempPhotoURI", tempPhotoURI);
	}

	public void onAllAttachmentsRemoved(){
		attachView.show=false;
		attachView.requestLayout();
	}

	private void startCamera(){
		try{
			// An empty, titled image entry is inserted and passed as EXTRA_OUTPUT. If the insert
			// or the launch fails, only a toast is shown.
			ContentValues values=new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, "tmp");
			tempPhotoURI=getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			Intent camIntent=new Intent("android.media.action.IMAGE_CAPTURE");
			camIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempPhotoURI);
			startActivityForResult(camIntent, CAMERA_RESULT);
		}catch(Exception x){
			Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
		}
	}

	private void startGallery(){
		Intent intent=new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, GALLERY_RESULT);
	}

	/** The place is the device's last known location. */
	private void addLocation(){
		Location l=null;
		try{
			LocationManager lm=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
			// getProviders(true) lists only enabled providers. The first one with a last known fix
			// wins.
			for(String p:lm.getProviders(true))
				if(l==null)
					l=lm.getLastKnownLocation(p);
		}catch(Exception x){
			Log.w("vk", x);
		}
		if(l==null){
			Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
			return;
		}
		geo=new GeoAttachment();
		geo.lat=l.getLatitude();
		geo.lon=l.getLongitude();
		geoView.setData(geo);
		geoView.show=true;
		geoView.requestLayout();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Cancelled pickers change nothing. Any OK result shows the attachment view.
		if(resultCode!=RESULT_OK)
			return;
		if(requestCode==CAMERA_RESULT)
			attachView.add(tempPhotoURI.toString());
		if(requestCode==GALLERY_RESULT)
			attachView.add(data.getData().toString());
		if(requestCode==AUDIO_RESULT){
			AudioFile f=(AudioFile)data.getParcelableExtra("audio");
			// The id part before '|' is "audio<oid>_<aid>", which is what gets sent.
			attachView.add("Aaudio"+f.oid+"_"+f.aid+"|"+f.artist+"|"+f.title);
		}
		if(requestCode==VIDEO_RESULT){
			VideoFile f=(VideoFile)data.getParcelableExtra("video");
			// After the id comes either the thumbnail URL or, without one, the title plus the
			// localized word for video.
			attachView.add("Avideo"+f.oid+"_"+f.vid+"|"+(f.urlThumb!=null ? f.urlThumb : f.title+"|"+getString(R.string.video)));
		}
		attachView.show=true;
		attachView.requestLayout();
	}

	/** A group's admin chooses to post as themselves, as the group, or as the group signed. */
	private void send(){
		// An empty post with no text, no attachment and no place is ignored.
		if(edit.getText().length()==0 && attachView.getNumAttachments()==0 && geo==null)
			return;
		if(getIntent().getBooleanExtra("is_group_admin", false)){
			// The three items map to send(0) for the user, send(1) for the group and send(2) for
			// the group signed.
			new AlertDialog.Builder(this).setItems(new String[]{Global.myName, getString(R.string.post_from_group), getString(R.string.post_from_group_signed)}, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					send(which);
				}
			}).show();
		}else
			send(0);
	}

	private void send(int asGroup){
		WallPost p=new WallPost();
		p.ownerID=getIntent().getIntExtra("uid", Global.uid);
		p.text=edit.getText().toString();
		for(int i=0;i<attachView.getNumAttachments();i++)
			p.atts.add(attachView.getUriAt(i));
		p.geo=geo;
		// asGroup 0 sets neither flag, 1 sets fromGroup only, and 2 sets both fromGroup and
		// signed.
		p.fromGroup=asGroup>0;
		p.signed=asGroup==2;
		p.gtitle=getIntent().getStringExtra("group_title");
		p.gphoto=getIntent().getStringExtra("group_photo");
		// post() only starts a thread, so the screen closes at once. Success and failure are
		// reported later through a toast, the broadcast or the notification.
		p.post();
		finish();
	}

	/**
	 * The ids of the attachments for a wall post or a message, joined by ',': an "A<id>|..." entry
	 * as it is, a picked photo (a content or file URI) uploaded first (getServer, the upload, save)
	 * as its "photo<owner>_<pid>"; a group's wall (ownerID<0) names the group in both calls.
	 */
	static String attachmentIDs(ArrayList<String> atts, String getServer, String save, int ownerID) throws Exception {
		String ids="";
		for(String a:atts)
			ids+=(ids.length()>0 ? "," : "")+(a.startsWith("A") ? a.substring(1).split("\\|")[0] : upload(a, getServer, save, ownerID));
		return ids;
	}

	private static String upload(String uri, String getServer, String save, int ownerID) throws Exception {
		// An array lets the anonymous handlers pass out results: slot 0 holds the upload URL and
		// slot 1 holds the saved photo id.
		final String[] res=new String[2];
		APIRequest r=new APIRequest(getServer);
		// Group walls have negative owner ids. An owner of -42 gives gid 42.
		if(ownerID<0)
			r.param("gid", -ownerID);
		r.handler(new APIRequest.APIHandler(){
			public void success(JSONObject o){
				res[0]=o.optJSONObject("response").optString("upload_url");
			}
		}).execSync();
		JSONObject up=UploaderService.postPhoto(res[0], uri);
		// getString throws if the upload answer lacks server, photo or hash, which fails the post.
		r=new APIRequest(save).param("server", up.getString("server")).param("photo", up.getString("photo")).param("hash", up.getString("hash"));
		if(ownerID<0)
			r.param("gid", -ownerID);
		r.handler(new APIRequest.APIHandler(){
			public void success(JSONObject o){
				JSONObject p=o.optJSONArray("response").optJSONObject(0);
				res[1]="photo"+p.optInt("owner_id")+"_"+p.optInt("pid");
			}
		}).execSync();
		// Stays null when the save call did not succeed.
		if(res[1]==null)
			throw new Exception("photo upload failed");
		return res[1];
	}

	/** A post being sent, on a thread of its own; post() sends it (again). */
	static class WallPost implements Global.ErrPost, Runnable {
		int ownerID;
		String text, gtitle, gphoto;
		ArrayList<String> atts=new ArrayList<String>();
		GeoAttachment geo;
		boolean fromGroup, signed;

		public void post(){
			// Each call starts a new thread on this same object. A retry sends the same fields
			// again, and picked photos, still held as URIs in atts, are uploaded again.
			new Thread(this).start();
		}

		public void run(){
			// The application context is used because the activity has already finished by the
			// time this runs.
			final Context context=VKApplication.context;
			// The worker thread cannot show a toast directly, so the toast is posted to the main
			// looper.
			final Handler ui=new Handler(Looper.getMainLooper());
			try{
				String attachments=attachmentIDs(atts, "photos.getWallUploadServer", "photos.saveWallPhoto", ownerID);
				APIRequest r=new APIRequest("wall.post").param("owner_id", ownerID).param("message", text);
				if(attachments.length()>0)
					r.param("attachments", attachments);
				if(geo!=null)
					r.param("lat", geo.lat+"").param("long", geo.lon+"");
				if(fromGroup)
					r.param("from_group", 1);
				if(signed)
					r.param("signed", 1);
				// Stays 0 unless wall.post answers with a post id. A 0 here is treated as failure.
				final int[] pid={0};
				r.handler(new APIRequest.APIHandler(){
					public void success(JSONObject o){
						pid[0]=o.optJSONObject("response").optInt("post_id");
					}
				}).execSync();
				if(pid[0]==0)
					throw new Exception("wall.post failed");
				// Reads only the newest post on the wall. The broadcast happens only when that
				// post's id matches, so a different post that landed first is never broadcast.
				WallGet get=new WallGet(ownerID, 0, 1, false, false);
				get.gtitle=gtitle;
				get.gphoto=gphoto;
				get.setCallback(new WallGet.Callback(){
					public void success(NewsEntry[] news, int total, Object status){
						if(news.length>0 && news[0].postID==pid[0]){
							Intent intent=new Intent("com.syvitix.android.NEW_POST_ADDED");
							intent.putExtra("entry", (Parcelable)news[0]);
							context.sendBroadcast(intent);
						}
					}
					// A failed read-back is ignored, because the post already exists and the
					// success toast still shows.
					public void fail(int ecode, String emsg){}
				}).execSync();
				ui.post(new Runnable(){
					public void run(){
						Toast.makeText(context, R.string.wall_ok, Toast.LENGTH_SHORT).show();
					}
				});
			}catch(Exception x){
				Log.w("vk", x);
				// The whole post is kept for a resend. idx is its index in errPosts.
				Global.errPosts.add(this);
				Intent intent=new Intent(context, UploadErrorActivity.class);
				intent.putExtra("idx", Global.errPosts.size()-1);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Notification ntf=new Notification(R.drawable.ic_stat_notify, context.getString(R.string.uploading_photo_err), System.currentTimeMillis());
				// Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of the earlier
				// pending intent, and the fixed id 200 replaces the earlier notification. So with
				// two failures the notification opens idx 1.
				ntf.setLatestEventInfo(context, context.getString(R.string.uploading_photo_err), context.getString(R.string.uploading_photo_err_notify), PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
				// Tapping the notification dismisses it.
				ntf.flags|=Notification.FLAG_AUTO_CANCEL;
				((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(200, ntf);
			}
		}
	}
}
