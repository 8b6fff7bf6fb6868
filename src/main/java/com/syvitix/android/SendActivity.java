/*
 * Receives a share intent and routes it by payload: a content URI is routed by its MIME type, a
 * file URI (or one with no scheme) by its file extension, and plain text opens a new post. Images
 * open NewPostActivity; audio and other files are started at once as UploaderService jobs with a
 * numeric "type" extra, while video first shows a dialog that asks for a title and description.
 * The needFinish flag decides whether onCreate closes the activity itself; only the video paths
 * clear it, leaving the dialog's buttons to finish instead. File URIs that resolve inside the
 * app's own data directory are refused.
 */
package com.syvitix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class SendActivity extends Activity {
	/**
	 * Compared by exact string match after the extension is lowercased in onCreate.
	 */
	private static final String[] imageExtensions={"jpg", "jpeg", "png", "gif"};
	private static final String[] audioExtensions={"mp3"};
	private static final String[] videoExtensions={"avi", "mp4", "3gp", "mpeg", "mov", "flv", "wmv"};
	private static final String[] docExtensions={"doc", "docx", "xls", "xlsx", "ppt", "pptx", "rtf", "pdf", "png", "jpg", "gif", "psd", "mp3", "djvu", "fb2", "ps"};
	/**
	 * Cleared only when a dialog is left open, so the activity outlives onCreate until the dialog
	 * is closed.
	 */
	boolean needFinish=true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try{
			// Invoked reflectively with zero animations; if the method is missing or fails, the
			// exception is ignored and startup continues.
			Activity.class.getMethod("overridePendingTransition", int.class, int.class).invoke(this, 0, 0);
		}catch(Exception x){}
		super.onCreate(savedInstanceState);
		Intent intent=getIntent();
		if(intent.hasExtra(Intent.EXTRA_STREAM)){
			Uri stream=(Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if(stream==null){
				Log.e("vk", "Stream URI is null, nothing to share, closing.");
				finish();
				return;
			}
			// For content URIs only the resolver's MIME type is used; a null type, or one that is
			// not image, audio/mpeg or video, starts nothing and the activity just finishes.
			if("content".equals(stream.getScheme())){
				String ctype=getContentResolver().getType(stream);
				Log.i("vk",  "Send Type="+ctype);
				if(ctype!=null){
					if(ctype.startsWith("image/")){
						Log.i("vk", "Sending as a photo");
						Intent nIntent=new Intent(this, NewPostActivity.class);
						nIntent.putExtra("photoURI", stream);
						if(intent.hasExtra(Intent.EXTRA_TEXT))
							nIntent.putExtra("text", intent.getStringExtra(Intent.EXTRA_TEXT));
						startActivity(nIntent);
					}else if(ctype.equals("audio/mpeg")){
						Log.i("vk", "Sending as an audio file");
						// Global setup through a throwaway CustomTitleActivityImpl is done before
						// any upload or dialog path, and the image path skips it.
						new CustomTitleActivityImpl(this, 0, false).initGlobal();
						Intent nIntent=new Intent(this, UploaderService.class);
						nIntent.putExtra("file", stream.toString());
						HashMap<String, String> params=new HashMap<String, String>();
						// An empty parameter map is still sent, so the service always receives a
						// req_params extra.
						nIntent.putExtra("req_params", params);
						nIntent.putExtra("type", 3);
						startService(nIntent);
					}else if(ctype.startsWith("video/")){
						Log.i("vk", "Sending as a video");
						new CustomTitleActivityImpl(this, 0, false).initGlobal();
						needFinish=false;
						showVideoDialog();
					}
				}
			}else if("file".equals(stream.getScheme()) || stream.getScheme()==null){
				if(isPrivateFile(stream)){
					Log.e("vk", "File is inside the application data directory, closing.");
					notSupported();
					finish();
					return;
				}
				String filename=stream.getLastPathSegment();
				if(filename==null){
					finish();
					return;
				}
				// The extension is the text after the last dot, lowercased: "Clip.MP4" gives
				// "mp4"; a name with no dot gives the whole name, e.g. "readme", which matches no
				// list and falls to the generic upload.
				String[] fparts=filename.split("\\.");
				String ext=fparts[fparts.length-1].toLowerCase();
				if(isInArray(ext, imageExtensions)){
					Intent nIntent=new Intent(this, NewPostActivity.class);
					nIntent.putExtra("photoURI", stream);
					startActivity(nIntent);	
				}else if(isInArray(ext, audioExtensions)){
					new CustomTitleActivityImpl(this, 0, false).initGlobal();
					Intent nIntent=new Intent(this, UploaderService.class);
					nIntent.putExtra("file", stream.toString());
					HashMap<String, String> params=new HashMap<String, String>();
					nIntent.putExtra("req_params", params);
					nIntent.putExtra("type", 3);
					startService(nIntent);
				}else if(isInArray(ext, videoExtensions)){
					new CustomTitleActivityImpl(this, 0, false).initGlobal();
					needFinish=false;
					showVideoDialog();
				}else{
					new CustomTitleActivityImpl(this, 0, false).initGlobal();
					Intent nIntent=new Intent(this, UploaderService.class);
					nIntent.putExtra("file", stream.toString());
					HashMap<String, String> params=new HashMap<String, String>();
					nIntent.putExtra("req_params", params);
					nIntent.putExtra("type", 4);
					startService(nIntent);
				}
				
			}else{
				Log.e("vk", "URI has an unsupported scheme");
				notSupported();
			}
		}else if(intent.hasExtra(Intent.EXTRA_TEXT)){
			Intent nIntent=new Intent(this, NewPostActivity.class);
			nIntent.setAction(Intent.ACTION_SEND);
			nIntent.putExtra("text", intent.getStringExtra(Intent.EXTRA_TEXT));
			if(intent.hasExtra(Intent.EXTRA_SUBJECT))
				nIntent.putExtra("link_title", intent.getStringExtra(Intent.EXTRA_SUBJECT));
			startActivity(nIntent);
		}else{
			notSupported();
		}
		
		// False only after showVideoDialog, whose buttons and cancel listener call finish
		// themselves.
		if(needFinish)
			finish();
	}
	
	public void showVideoDialog(){
		LinearLayout ll=new LinearLayout(this);
		// Padding is 7 density-independent units, e.g. density 2.0 gives 14 px on every side.
		int padding=(int)(7f*Global.displayDensity);
		ll.setPadding(padding, padding, padding, padding);
		ll.setOrientation(LinearLayout.VERTICAL);
		final EditText titleEdit=new EditText(this);
		titleEdit.setHint(R.string.share_video_name);
		ll.addView(titleEdit);
		// The title is prefilled from the media store; any failure, such as a null cursor or a
		// file URI, is swallowed and the field stays empty.
		try{
			titleEdit.setText(getTitleFromURI((Uri)getIntent().getParcelableExtra(Intent.EXTRA_STREAM)));
		}catch(Exception x){
			
		}
		final EditText descrEdit=new EditText(this);
		descrEdit.setHint(R.string.share_video_description);
		ll.addView(descrEdit);
		// OK, Cancel and back-key cancel all end in finish(); only OK starts the upload, with the
		// typed name and description as request parameters.
		new AlertDialog.Builder(this).setTitle(R.string.share_video_title).setView(ll).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface d, int which){
				Intent nIntent=new Intent(SendActivity.this, UploaderService.class);
				nIntent.putExtra("file", getIntent().getParcelableExtra(Intent.EXTRA_STREAM).toString());
				HashMap<String, String> params=new HashMap<String, String>();
				params.put("name", titleEdit.getText().toString());
				params.put("description", descrEdit.getText().toString());
				nIntent.putExtra("req_params", params);
				nIntent.putExtra("type", 2);
				startService(nIntent);
				finish();
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				finish();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog){
				finish();
			}
		}).show();
	}
	
	/**
	 * Queries only the TITLE column and reads the first row; an empty cursor or null result
	 * throws, which the caller catches.
	 */
	private String getTitleFromURI(Uri contentUri){
		String[] proj = { MediaStore.Video.Media.TITLE };
	    Cursor cursor = managedQuery(contentUri, proj, null, null, null);
	    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE);
	    cursor.moveToFirst();
	    return cursor.getString(column_index);
	}
	
	/**
	 * Returns true for a file path whose canonical form is the app data directory or lies under
	 * it; non-file schemes and null paths are not private.
	 */
	private boolean isPrivateFile(Uri uri){
		if(uri==null)
			return false;
		String scheme=uri.getScheme();
		if(scheme!=null && !"file".equals(scheme))
			return false;
		String path=uri.getPath();
		if(path==null)
			return false;
		try{
			// Canonical paths resolve ".." and symlinks, so "/sdcard/../data/data/app/x" is judged
			// by where it really points.
			String canonical=new File(path).getCanonicalPath();
			String dataDir=new File(getApplicationInfo().dataDir).getCanonicalPath();
			// Adding the separator stops a sibling such as "/data/data/appX" from matching the
			// prefix "/data/data/app".
			return canonical.equals(dataDir) || canonical.startsWith(dataDir+File.separator);
		}catch(IOException x){
			// If a path cannot be resolved, the file is treated as private and refused.
			return true;
		}
	}
	
	/**
	 * Linear, case-sensitive search; returns false for an empty array.
	 */
	private boolean isInArray(String what, String[] array){
		boolean r=false;
		for(String s:array){
			if(s.equals(what)){
				r=true;
				break;
			}
		}
		return r;
	}
	
	private void notSupported(){
		Toast.makeText(this, R.string.share_unsupported, Toast.LENGTH_SHORT).show();
	}
}
