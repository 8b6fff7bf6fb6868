/*
 * onStartCommand runs on the main thread and counts jobs in queued, which decides the toast.
 * IntentService then hands each intent in turn to onHandleIntent on one worker thread, which
 * lowers the count when the job ends. upload() checks the extras, then chains blocking api() calls
 * with post(), which streams the file and redraws the notification through progress(). done() then
 * replaces that notification under the same id. An exception ends only the current job, with a
 * failure notice, and the next intent still runs.
 */
package com.syvitix.android;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.syvitix.android.api.PhotosGet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads what its senders hand it, one job at a time on its worker thread. Extra "type": 1 photos
 * to an album ("file", or "files" a list of Uris; req_params aid, gid, text; "info" the album's
 * title), 2 a video (req_params name, description), 3 an audio file, 4 a document, 6 the profile
 * photo (no req_params). A file is a Uri string (content:// or file://) or a plain path.
 *
 * The get-server call gives an upload_url, the file is POSTed there as multipart/form-data, which
 * answers {server, file, hash}, and the save call takes those (a video: video.save gives the url
 * first). Notification 100 shows the progress (layout notify_with_progress), then the outcome.
 * Each photo saved to an album is broadcast (PHOTO_ADDED: aid, photo), a new profile photo too
 * (USER_PHOTO_CHANGED: photo, its url).
 */
public class UploaderService extends IntentService {
	/**
	 * Receivers of PHOTO_ADDED must hold this permission to get the broadcast.
	 */
	private static final String PERMISSION="su.ynd.vk2.permission.ACCESS_DATA";
	private static final int NOTIFICATION_ID=100;
	/**
	 * Indexed by upload type. The zeros at 0 and 5 mark types that upload() rejects.
	 */
	private static final int[] TITLES={0, R.string.uploading_photo, R.string.uploading_video, R.string.uploading_audio, R.string.uploading_document, 0, R.string.upload_profile_photo};
	/**
	 * Worked example: the first intent sees 0 and shows "started". A second intent that arrives
	 * before the first finishes sees 1 and shows "enqueued".
	 */
	private final AtomicInteger queued=new AtomicInteger();
	/**
	 * Set once per job and passed to every progress notification as its time, so the shown time
	 * stays fixed during an upload.
	 */
	private long startTime;

	public UploaderService(){
		super("UploaderService");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		Toast.makeText(this, queued.getAndIncrement()>0 ? R.string.upload_enqueued : R.string.upload_started, Toast.LENGTH_SHORT).show();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent){
		try{
			upload(intent);
		}catch(Exception x){
			Log.w("vk", x);
			done(R.drawable.ic_stat_notify, getString(R.string.uploading_photo_err), getString(R.string.uploading_photo_err_notify));
		}
		// The count is lowered on both the success and the failure path, so the next toast is
		// chosen correctly.
		queued.decrementAndGet();
	}

	@SuppressWarnings("unchecked")
	private void upload(Intent intent) throws Exception {
		int type=intent.getIntExtra("type", 0);
		// A missing req_params becomes an empty map, so the API calls below always get a map.
		HashMap<String, String> params=(HashMap<String, String>)intent.getSerializableExtra("req_params");
		if(params==null)
			params=new HashMap<String, String>();
		ArrayList<String> files=new ArrayList<String>();
		// "files" takes precedence over "file". Each Parcelable, normally a Uri, is turned into a
		// string with toString().
		if(intent.hasExtra("files")){
			ArrayList<Parcelable> list=intent.getParcelableArrayListExtra("files");
			if(list!=null)
				for(Parcelable p:list)
					files.add(p.toString());
		}else if(intent.getStringExtra("file")!=null){
			files.add(intent.getStringExtra("file"));
		}
		// No files, or a type with no title, ends the job quietly, with no notification.
		if(files.isEmpty() || type<1 || type>=TITLES.length || TITLES[type]==0){
			Log.w("vk", "Nothing to upload: type "+type+", "+files.size()+" files");
			return;
		}
		// The album title, when given, is added in quotes after the type's title.
		String title=getString(TITLES[type])+(intent.getStringExtra("info")!=null ? " \""+intent.getStringExtra("info")+"\"" : "");
		startTime=System.currentTimeMillis();
		switch(type){
		case 1:
			// "text" is taken out before the upload-server call and sent to photos.save as the
			// caption.
			String caption=params.remove("text");
			// A single upload_url serves every file of the job.
			String url=api("photos.getUploadServer", params).getJSONObject("response").getString("upload_url");
			for(int i=0;i<files.size();i++){
				// The save parameters are the upload's server, file and hash, plus the album
				// parameters.
				HashMap<String, String> save=saveParams(post(url, files.get(i), title, i, files.size()));
				save.putAll(params);
				if(caption!=null)
					save.put("caption", caption);
				// Only the first element of the response array is parsed, once per uploaded file.
				Photo photo=PhotosGet.parsePhoto(api("photos.save", save).getJSONArray("response").getJSONObject(0));
				Intent added=new Intent(PhotoListActivity.ACTION_PHOTO_ADDED);
				added.putExtra("aid", photo.albumID);
				added.putExtra("photo", photo);
				sendBroadcast(added, PERMISSION);
			}
			if(files.size()>1)
				done(R.drawable.ic_stat_notify_ok, getString(R.string.photos_upload_ok), getString(R.string.photos_upload_ok_long));
			else
				done(R.drawable.ic_stat_notify_ok, getString(R.string.photo_upload_ok), getString(R.string.photo_upload_ok_long));
			break;
		case 2:
			// For a video, the save call comes first and supplies the URL; the POST's answer is
			// not used further.
			post(api("video.save", params).getJSONObject("response").getString("upload_url"), files.get(0), title, 0, 1);
			done(R.drawable.ic_stat_notify_ok, getString(R.string.video_upload_ok), getString(R.string.video_upload_ok_long));
			break;
		case 3:
			api("audio.save", saveParams(post(api("audio.getUploadServer", params).getJSONObject("response").getString("upload_url"), files.get(0), title, 0, 1)));
			done(R.drawable.ic_stat_notify_ok, getString(R.string.audio_upload_ok), getString(R.string.audio_upload_ok_long));
			break;
		case 4:
			api("docs.save", saveParams(post(api("docs.getUploadServer", params).getJSONObject("response").getString("upload_url"), files.get(0), title, 0, 1)));
			done(R.drawable.ic_stat_notify_ok, getString(R.string.doc_upload_ok), getString(R.string.doc_upload_ok_long));
			break;
		case 6:
			// The returned photo_src is stored under the userphoto key, the same key sign-out
			// removes, and is also broadcast.
			String photo=api("photos.saveProfilePhoto", saveParams(post(api("photos.getProfileUploadServer", params).getJSONObject("response").getString("upload_url"), files.get(0), title, 0, 1)))
				.getJSONObject("response").getString("photo_src");
			getSharedPreferences((String)null, 0).edit().putString("userphoto", photo).commit();
			sendBroadcast(new Intent(WallActivity.ACTION_USER_PHOTO_CHANGED).putExtra("photo", photo));
			done(R.drawable.ic_stat_notify_ok, getString(R.string.update_ok), getString(R.string.update_ok_long));
			break;
		}
	}

	/**
	 * A missing key throws JSONException, which fails the whole job.
	 */
	private static HashMap<String, String> saveParams(JSONObject uploaded) throws JSONException {
		HashMap<String, String> p=new HashMap<String, String>();
		p.put("server", uploaded.getString("server"));
		p.put("file", uploaded.getString("file"));
		p.put("hash", uploaded.getString("hash"));
		return p;
	}

	/** POSTs a picked photo (a content or file URI) to an upload_url as multipart/form-data; gives the server's answer. */
	static JSONObject postPhoto(String url, String uri) throws IOException, JSONException {
		// The boundary is built from the current time in milliseconds.
		String boundary="----"+System.currentTimeMillis();
		HttpURLConnection conn=(HttpURLConnection)new URL(url).openConnection();
		try{
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
			try(OutputStream out=conn.getOutputStream()){
				// The single part is named "photo" and always declared as image/jpeg, whatever the
				// file is.
				out.write(("--"+boundary+"\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"photo.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
				// The URI is opened through the application context's content resolver, so this
				// static method needs no service instance.
				try(InputStream in=VKApplication.context.getContentResolver().openInputStream(Uri.parse(uri))){
					byte[] buf=new byte[8192];
					int n;
					while((n=in.read(buf))>0)
						out.write(buf, 0, n);
				}
				out.write(("\r\n--"+boundary+"--\r\n").getBytes("UTF-8"));
			}
			// The reply is read only after the request body is fully written and closed.
			byte[] res=APIRequest.readAll(conn.getInputStream());
			return new JSONObject(new String(res, "UTF-8"));
		}finally{
			conn.disconnect();
		}
	}

	/** POSTs file number i of n as multipart/form-data, with the progress in the notification. */
	private JSONObject post(String url, String file, String title, int i, int n) throws IOException, JSONException {
		Uri uri=Uri.parse(file);
		// A string with no scheme, or with a file scheme, is read as a path on disk; anything else
		// goes through the content resolver.
		boolean plain=uri.getScheme()==null || "file".equals(uri.getScheme());
		// File.length() gives 0 for a missing file, and the stream opened below then fails.
		long size=plain ? new File(uri.getPath()).length() : -1;
		String name=uri.getLastPathSegment();
		if(!plain){
			// getLength() can report an unknown length as -1, which leads to chunked mode below.
			AssetFileDescriptor fd=getContentResolver().openAssetFileDescriptor(uri, "r");
			size=fd.getLength();
			fd.close();
			// The display name, when the provider gives one, replaces the last path segment as the
			// filename.
			try(Cursor cur=getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)){
				if(cur!=null && cur.moveToFirst())
					name=cur.getString(0);
			}
		}
		// The boundary is built from the hex form of nanoTime.
		String boundary="----"+Long.toHexString(System.nanoTime());
		byte[] head=("--"+boundary+"\r\nContent-Disposition: form-data; name=\"file\"; filename=\""+name+"\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8");
		byte[] tail=("\r\n--"+boundary+"--\r\n").getBytes("UTF-8");
		// Progress is drawn at 0% before the connection opens.
		progress(title, 0, i, n);
		HttpURLConnection c=(HttpURLConnection)new URL(url).openConnection();
		try(InputStream in=plain ? new FileInputStream(uri.getPath()) : getContentResolver().openInputStream(uri)){
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
			// With a known size the body length is head plus file plus tail. Worked example: 120 +
			// 5000 + 40 bytes gives a fixed length of 5160.
			if(size>=0)
				c.setFixedLengthStreamingMode((int)(head.length+size+tail.length));
			else
				c.setChunkedStreamingMode(8192);
			OutputStream out=c.getOutputStream();
			out.write(head);
			byte[] buf=new byte[8192];
			long sent=0;
			int shown=0;
			for(int r;(r=in.read(buf))>0;){
				out.write(buf, 0, r);
				// Worked example: for a 2000-byte file, 120 bytes sent is 6%, so the notification
				// shows 6. The next update needs 11% or more.
				sent+=r;
				// the notification changes in steps of 5%
				if(size>0 && sent*100/size>=shown+5)
					progress(title, shown=(int)(sent*100/size), i, n);
			}
			in.close();
			out.write(tail);
			out.close();
			// The server's answer is parsed as JSON, for saveParams to read.
			return new JSONObject(new String(APIRequest.readAll(c.getInputStream()), "UTF-8"));
		}finally{
			c.disconnect();
		}
	}

	private void progress(String title, int percent, int i, int n){
		RemoteViews v=new RemoteViews(getPackageName(), R.layout.notify_with_progress);
		v.setTextViewText(R.id.notify_title, title);
		v.setProgressBar(R.id.notify_progress, 100, percent, false);
		// The counter shows, for example, "2/5" for i=1 and n=5; it is empty for a single file.
		v.setTextViewText(R.id.notify_num, n>1 ? (i+1)+"/"+n : "");
		// The ticker text is set only on the first update of the first file, so it is not
		// repeated.
		Notification ntf=new Notification(R.drawable.ic_stat_notify, percent==0 && i==0 ? title : null, startTime);
		ntf.contentView=v;
		ntf.contentIntent=PendingIntent.getActivity(this, 0, new Intent(), 0);
		// While an upload runs, the notification is ongoing and can't be cleared by the user.
		ntf.flags|=Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, ntf);
	}

	/** The outcome, in place of the progress. */
	private void done(int icon, String title, String text){
		// The same NOTIFICATION_ID makes this replace the progress notification. Auto-cancel then
		// removes it when tapped.
		Notification ntf=new Notification(icon, title, System.currentTimeMillis());
		ntf.setLatestEventInfo(this, title, text, PendingIntent.getActivity(this, 0, new Intent(), 0));
		ntf.flags|=Notification.FLAG_AUTO_CANCEL;
		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, ntf);
	}

	/** The answer of a request made on this thread; an API error is thrown. */
	private JSONObject api(String method, HashMap<String, String> params) throws IOException {
		// A one-element array lets the anonymous handler store the result for the code after
		// execSync().
		final Object[] r={null};
		APIRequest req=new APIRequest(method);
		req.params.putAll(params);
		req.handler(new APIRequest.APIHandler(){
			public void success(JSONObject o){
				r[0]=o;
			}
			public void fail(int ecode, String emsg){
				r[0]=ecode+" "+emsg;
			}
		}).execSync();
		// A failure string, or no callback at all, becomes an IOException that carries the method
		// name.
		if(!(r[0] instanceof JSONObject))
			throw new IOException(method+": "+r[0]);
		return (JSONObject)r[0];
	}
}
