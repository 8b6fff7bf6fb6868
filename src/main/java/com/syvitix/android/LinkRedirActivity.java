package com.syvitix.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Outside links of posts, profiles and comments come as vklink://view/?<url>: this opens the URL
 * (http:// when it names no scheme) in the app that views it, and ends at once.
 */
public class LinkRedirActivity extends Activity {

	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);
		String s=getIntent().getDataString();
		String url=s==null || s.indexOf('?')<0 ? "" : s.substring(s.indexOf('?')+1);
		if(url.length()>0 && !url.contains("://"))
			url="http://"+url;
		try{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}catch(Exception x){
			Toast.makeText(this, R.string.link_not_supported, Toast.LENGTH_SHORT).show();
		}
		finish();
	}
}
