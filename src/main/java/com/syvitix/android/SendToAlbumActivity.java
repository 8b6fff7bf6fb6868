/*
 * Picks an album for shared photos and starts the upload. onCreate shows a non-cancelable progress
 * dialog while photos.getAlbums runs, then lists the album titles; a response without an album
 * array yields a single "new album" entry with id -1, which goes through photos.createAlbum first.
 * doSend then branches on the share action: multiple streams go directly to UploaderService after
 * file URIs inside the app data directory are dropped, while a single stream opens
 * SendSinglePhotoActivity to add a description. The original intent is kept in a field because
 * doSend reads it after the dialog closes.
 */
package com.syvitix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendToAlbumActivity extends Activity {
	Intent intent;
	@Override
	public void onCreate(Bundle savedInstanceState){
		try{
			Activity.class.getMethod("overridePendingTransition", int.class, int.class).invoke(this, 0, 0);
		}catch(Exception x){}
		super.onCreate(savedInstanceState);
		intent=getIntent();
		// An empty view is used as content, so only the dialogs are visible.
		setContentView(new View(this));
		new CustomTitleActivityImpl(this, 0, false).initGlobal();
		final ProgressDialog pdlg=new ProgressDialog(this);
		pdlg.setCancelable(false);
		pdlg.setMessage(getResources().getString(R.string.loading));
		pdlg.show();
		new APIRequest("photos.getAlbums").handler(new APIRequest.APIHandler(){
			public void success(JSONObject resp){
				try{
					JSONArray albums=resp.optJSONArray("response");
					// With no array, one slot is reserved for the new-album entry; an empty array
					// gives an empty list with no such entry.
					final String[] atitles=new String[albums!=null ? albums.length() : 1];
                    final int[] aids=new int[atitles.length];
                    if(albums!=null){
	                    for(int i=0;i<albums.length();i++){
	                    	atitles[i]=albums.getJSONObject(i).getString("title");
	                    	aids[i]=albums.getJSONObject(i).getInt("aid");
	                    }
                    }else{
                    	atitles[0]=getResources().getString(R.string.new_album);
                    	// Id -1 marks the entry that showDialog routes to createAlbumAndSend.
                    	aids[0]=-1;
                    }
                    pdlg.dismiss();
                    runOnUiThread(new Runnable(){
                    	public void run(){
                    		showDialog(atitles, aids);
                    	}
                    });
				}catch(Exception x){
					pdlg.dismiss();
					SendToAlbumActivity.this.finish();
					Log.w("vk", x);
				}
			}
			public void fail(int ecode, String emsg){
				pdlg.dismiss();
				SendToAlbumActivity.this.finish();
				Toast.makeText(SendToAlbumActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
			}
		}).exec(this);
	}
	
	public void doSend(int aid, String title){
		if(Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())){
			ArrayList<Parcelable> list=intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if(list!=null){
				// Removing through the iterator avoids ConcurrentModificationException; items that
				// are not URIs are kept.
				for(Iterator<Parcelable> it=list.iterator();it.hasNext();){
					Parcelable p=it.next();
					if(p instanceof Uri && isPrivateFile((Uri)p))
						it.remove();
				}
			}
			// This local intent shadows the field, which is read only before this line.
			Intent intent=new Intent(this, UploaderService.class);
			intent.putParcelableArrayListExtra("files", list);
			HashMap<String, String> params=new HashMap<String, String>();
			// The album id travels as a string in the parameter map, e.g. 17 becomes "17".
			params.put("aid", aid+"");
			intent.putExtra("req_params", params);
			intent.putExtra("info", title);
			intent.putExtra("type", 1);
			startService(intent);
		}else if(Intent.ACTION_SEND.equals(intent.getAction())){
			Uri uri=(Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
			// A single private file shows the unsupported toast and starts nothing.
			if(isPrivateFile(uri)){
				Toast.makeText(this, R.string.share_unsupported, Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent=new Intent(this, SendSinglePhotoActivity.class);
			intent.putExtra("file", uri);
			HashMap<String, String> params=new HashMap<String, String>();
			params.put("aid", aid+"");
			intent.putExtra("req_params", params);
			intent.putExtra("info", title);
			startActivity(intent);
		}
	}
	
	public void showDialog(final String[] atitles, final int[] aids){
		new AlertDialog.Builder(this).setTitle(R.string.select_album).setItems(atitles, new DialogInterface.OnClickListener() {					
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The activity finishes before the send starts, but doSend still reads the stored
				// intent field.
				finish();
				if(aids[which]==-1)
					createAlbumAndSend();
				else
					doSend(aids[which], atitles[which]);
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog){
				finish();
			}
		})
		.show();
	}
	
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
			String canonical=new File(path).getCanonicalPath();
			String dataDir=new File(getApplicationInfo().dataDir).getCanonicalPath();
			return canonical.equals(dataDir) || canonical.startsWith(dataDir+File.separator);
		}catch(IOException x){
			return true;
		}
	}
	
	/**
	 * Creates an album under a fixed title and sends to its returned id; if the response has no
	 * response.aid, the exception is swallowed and nothing is sent.
	 */
	private void createAlbumAndSend(){
		new APIRequest("photos.createAlbum").param("title", getResources().getString(R.string.new_album_title)).handler(new APIRequest.APIHandler(){
			public void success(JSONObject resp){
				try{
					int aid=resp.getJSONObject("response").getInt("aid");
					doSend(aid, getResources().getString(R.string.new_album_title));
				}catch(Exception x){}
			}
			public void fail(int ecode, String emsg){
				Toast.makeText(SendToAlbumActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
			}
		}).exec(this);
	}
}
