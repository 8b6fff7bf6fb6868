/*
 * Shows a status text in a full-screen EditText, which is editable only when the intent has a
 * can_edit extra. In edit mode it adds Save and Cancel title-bar buttons and opens the keyboard.
 * Save sends the text with status.set behind a non-cancelable progress dialog. On success it
 * returns the text in the status extra with RESULT_OK and finishes.
 */
package com.syvitix.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;

public class StatusActivity extends CustomTitleActivity
{
	EditText edit;
	/**
	 * Created only in edit mode, and changeConfig uses both, so changeConfig must run only when
	 * can_edit is present.
	 */
	TitleBarButton sendBtn, cancelBtn;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		edit=new EditText(this);
		edit.setText(getIntent().getStringExtra("status"));
		edit.setEnabled(getIntent().hasExtra("can_edit"));
		edit.setTextColor(0xff000000);
		edit.setBackgroundColor(0xffffffff);
		// 10 dp padding in pixels; for example, a density of 1.5 gives 15 px.
		int pd=(int)(10*Global.displayDensity);
		edit.setPadding(pd, pd, pd, pd);
		edit.setGravity(Gravity.TOP);
		setContentView(edit);
		if(getIntent().hasExtra("can_edit")) {
			sendBtn=new TitleBarButton(this, getResources().getString(R.string.save), 0);
			addViewAtRight(sendBtn);
			sendBtn.setActiveBG();
			sendBtn.setShadowLayer(0.0000001f, 0, -1, 0xff4987c1);
			LinearLayout.LayoutParams prms=(LinearLayout.LayoutParams) sendBtn.getLayoutParams();
			prms.bottomMargin=prms.topMargin=Global.scale(3f);
			prms.width=Global.scale(91f);
			Global.setFontOnAll(sendBtn);

			cancelBtn=new TitleBarButton(this, getResources().getString(R.string.cancel), 0);
			addViewAtLeft(cancelBtn);
			prms=(LinearLayout.LayoutParams) cancelBtn.getLayoutParams();
			prms.bottomMargin=prms.topMargin=Global.scale(3f);
			prms.width=Global.scale(80f);
			prms.leftMargin=Global.scale(1f);
			Global.setFontOnAll(cancelBtn);
			
			cancelBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					finish();
				}
			});
			sendBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					sendIt();
				}
			});
			// Posted with a 100 ms delay so the keyboard request runs after onCreate has returned.
			edit.postDelayed(new Runnable(){
				public void run(){
					InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(edit, 0);
				}
			}, 100);
			// Applies the orientation margins once at start, because onConfigurationChanged fires
			// only on later changes.
			changeConfig(getResources().getConfiguration());
		}
	}

	public void sendIt(){
		final ProgressDialog pdlg=new ProgressDialog(this);
		pdlg.setMessage(getResources().getString(R.string.loading));
		pdlg.setCancelable(false);
		pdlg.show();
		new APIRequest("status.set")
			.param("text", edit.getText().toString())
			.handler(new APIRequest.APIHandler(){
				public void success(JSONObject o){
					pdlg.dismiss();
					Intent intent=new Intent();
					intent.putExtra("status", edit.getText().toString());
					setResult(RESULT_OK, intent);
					finish();
				}
				// On failure only the dialog closes; the activity stays open with the edited text.
				public void fail(int ecode, String emsg){
					pdlg.dismiss();
				}
			})
			.exec(this);
	}
	
	@Override
	public void onConfigurationChanged(Configuration cfg){
		super.onConfigurationChanged(cfg);
		if(getIntent().hasExtra("can_edit"))
			changeConfig(cfg);
	}
	
	/**
	 * On phones, landscape pulls both buttons outward with negative margins: -3 top and bottom and
	 * -2 on the outer side. Portrait restores 3 and 0. Tablets keep the margins set in onCreate.
	 */
	private void changeConfig(Configuration cfg){
		if(!Global.isTablet){
			boolean orl=cfg.orientation==Configuration.ORIENTATION_LANDSCAPE;
			ViewGroup.MarginLayoutParams lp=(ViewGroup.MarginLayoutParams) sendBtn.getLayoutParams();
			lp.bottomMargin=lp.topMargin=Global.scale(orl ? -3 : 3);
			lp.rightMargin=Global.scale(orl ? -2 : 0);
			sendBtn.setLayoutParams(lp);
			lp=(ViewGroup.MarginLayoutParams) cancelBtn.getLayoutParams();
			lp.bottomMargin=lp.topMargin=Global.scale(orl ? -3 : 3);
			lp.leftMargin=Global.scale(orl ? -2 : 0);
			cancelBtn.setLayoutParams(lp);
		}
	}
}
