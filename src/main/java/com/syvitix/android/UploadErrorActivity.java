/*
 * Shows a yes/no dialog after a photo upload fails. makeDlg finishes this activity first and
 * builds the dialog on Global.currentContext. Either button cancels notification 200 and removes
 * the Global.errPosts entry at the intent's "idx" extra, which defaults to 0. Yes also calls
 * post() on the removed entry.
 */
package com.syvitix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

public class UploadErrorActivity extends Activity{
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The translucent theme and blank view make this activity draw nothing of its own.
    	setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        super.onCreate(savedInstanceState);
        View view = new View(this);
        setContentView(view);
        makeDlg();
       
    }
    public void makeDlg(){
    	finish();
    	AlertDialog.Builder dlg1=new AlertDialog.Builder(Global.currentContext);
    	dlg1.setMessage(R.string.uploading_photo_alert);
    	dlg1.setTitle(R.string.uploading_photo_err);
 
    	dlg1.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(200);
    			// If the intent has no "idx" extra, the first queued post is the one taken.
    			int idx=getIntent().getIntExtra("idx",0);
    			Global.errPosts.remove(idx).post();   		
    		}
    	});
    dlg1.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		
    	
		@Override
		public void onClick(DialogInterface dialog, int which) {
			((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(200);
			int idx=getIntent().getIntExtra("idx",0);
			Global.errPosts.remove(idx);
			
			
		}
	});
    
    dlg1.show();
    }
}
