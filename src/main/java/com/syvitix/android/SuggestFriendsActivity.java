/*
 * Suggests friends from the device address book. loadData collects mobile numbers of raw contacts
 * outside the app's own account type, looks them up with FriendsGetByPhones and fills the
 * inherited users list. Tapping a row toggles its f flag and slides a bottom button panel in or
 * out. Tapping a photo opens that user's wall. Sending turns each selected uid into a friends.add
 * call and batches them 25 per execute request. The batches run one after another under a
 * horizontal progress dialog, and the screen finishes after the last one.
 */
package com.syvitix.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.FriendsGetByPhones;
import com.syvitix.android.ui.HighlightDrawable;

import java.util.Vector;

import org.json.JSONObject;

public class SuggestFriendsActivity extends UserListActivity
{
	private TextView headerView;
	private View btnPanel;
	/**
	 * Shared between sendRequests and the chained doSendRequests callbacks, which advance and
	 * dismiss it.
	 */
	private ProgressDialog pdlg;
	/**
	 * One listener shared by every row's photo view; it reads the Integer uid that getView stores
	 * in the view's tag.
	 */
	private View.OnClickListener clickListener;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The 48.5 dp panel sits at the bottom and stays hidden until something is selected. OK
		// stays disabled until the list load has ended, in success or failure.
		btnPanel=View.inflate(this, R.layout.button_panel, null);
		// Width -1 is MATCH_PARENT; the 48.5 height matches the distance used by the slide
		// animations and the list padding.
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(-1, Global.scale(48.5f));
		lp.gravity=Gravity.BOTTOM;
		btnPanel.setLayoutParams(lp);
		((TextView)btnPanel.findViewById(R.id.btn_ok)).setText(R.string.suggest_send_reqs);
		btnPanel.findViewById(R.id.btn_ok).setEnabled(false);
		contentView.addView(btnPanel);
		
		btnPanel.setVisibility(View.GONE);
		clickListener=new View.OnClickListener(){
			public void onClick(View v){
				Intent intent=new Intent(SuggestFriendsActivity.this, WallActivity.class);
				intent.putExtra("wall_id", ((Integer)v.getTag()).intValue());
				startActivity(intent);
			}
		};
		btnPanel.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener(){
		public void onClick(View v){
				sendRequests();
			}
		});
	}
	
	/**
	 * With no numbers found, the screen closes without making a request. On success the results
	 * are appended to users and the list is redrawn. Both outcomes hide the spinner and enable OK;
	 * failure also shows an error toast.
	 */
	public void loadData()
	{
		Vector<String> phones=getLocalPhoneNumbers();
		if(phones==null || (phones!=null && phones.size()==0)){
			finish();
		}else{
			new FriendsGetByPhones(phones).setCallback(new FriendsGetByPhones.Callback(){
				public void success(Vector<UserProfile> data){
					users.addAll(data);
					progress.setVisibility(View.GONE);
					updateList();
					btnPanel.findViewById(R.id.btn_ok).setEnabled(true);
				}
				public void fail(int ecode, String emsg){
					progress.setVisibility(View.GONE);
					btnPanel.findViewById(R.id.btn_ok).setEnabled(true);
					Toast.makeText(SuggestFriendsActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
				}
			}).exec(this);
		}
	}
	
	/**
	 * Collects the uids of flagged rows; with none selected the screen just closes. The progress
	 * maximum is the uid count, so the bar moves by one per friend.
	 */
	private void sendRequests(){
		final Vector<Integer> uids=new Vector<Integer>();
		for(int i=0;i<users.size();i++){
			if(users.get(i).f){
				uids.add(users.get(i).uid);
			}
		}
		if(uids.size()==0){
			finish();
			return;
		}
		pdlg=new ProgressDialog(this);
		pdlg.setMessage(getResources().getString(R.string.sending_friend_requests));
		pdlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pdlg.setMax(uids.size());
		pdlg.show();
		doSendRequests(uids);
	}
	
	/**
	 * Takes uids from the front of the shared vector, at most 25 per call, so the vector shrinks
	 * across calls. For example, 60 uids give batches of 25, 25 and 10. Each success adds its
	 * batch size to the progress and starts the next batch from the callback, so only one request
	 * is in flight at a time. A failed batch closes the dialog and stops, and the remaining uids
	 * are not sent.
	 */
	private void doSendRequests(final Vector<Integer> uids){
		Vector<String> code=new Vector<String>();
		while(code.size()<25 && uids.size()>0){
			code.add("API.friends.add({uid:"+String.valueOf(uids.remove(0))+"})");
		}
		// For example, uids 1 and 2 give: return
		// [API.friends.add({uid:1}),API.friends.add({uid:2})];
		String execCode="return ["+TextUtils.join(",", code)+"];";
		final int num=code.size();
		new APIRequest("execute")
			.param("code", execCode)
			.handler(new APIRequest.APIHandler(){
				public void success(JSONObject o){
					pdlg.setProgress(pdlg.getProgress()+num);
					if(uids.size()>0){
						doSendRequests(uids);
					}else{
						pdlg.dismiss();
						finish();
					}
				}
				public void fail(int ecode, String emsg){
					pdlg.dismiss();
				}
			})
			.exec(this);
	}
	
	/**
	 * Returns null, never an empty vector, when there are no raw contacts, when all of them belong
	 * to the com.syvitix.account type, or when no mobile numbers match.
	 */
	private Vector<String> getLocalPhoneNumbers(){
		String[] projection1={"account_type", "_id"};
		String filter=null;
		Cursor cursor=getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, projection1, filter, null, null);

		Vector<Long> contacts=null;
		if(cursor!=null && cursor.getCount()!=0){
			contacts=new Vector<Long>();
			cursor.moveToFirst();
			do{
				if(!"com.syvitix.account".equals(cursor.getString(cursor.getColumnIndex("account_type"))))
					contacts.add(cursor.getLong(cursor.getColumnIndex("_id")));
			}while(cursor.moveToNext());
			cursor.close();
		}else{
			if(cursor!=null) cursor.close();
			Log.w("vk", "cursor.getCount = 0 || cursor==null");
			return null;
		}
		if(contacts==null || (contacts!=null && contacts.size()==0)){
			Log.w("vk", "idsToGet.size = 0");
			return null;
		}
		
		// Builds an id list: ids 3, 7 and 9 give ",3,7,9", then "3,7,9". The list is non-empty
		// here, so the leading comma always exists to drop.
		String contacts_str="";
		for(long id : contacts){
			contacts_str+=","+id;
		}
		contacts_str=contacts_str.substring(1);
		Vector<String> numbers=new Vector<String>();
		// Second pass: mobile-type phone rows of those raw contacts, with the ids placed inline in
		// an IN clause.
		Cursor cursor2=getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{Phone.NUMBER}, Phone.MIMETYPE+"='"+Phone.CONTENT_ITEM_TYPE+"' AND "+Phone.TYPE+"="+Phone.TYPE_MOBILE+" AND "+Phone.RAW_CONTACT_ID+" IN ("+contacts_str+")", null, null);
		if(cursor2==null || (cursor2!=null && cursor2.getCount()==0)){
			if(cursor2!=null) cursor2.close();
			Log.w("vk", "cursor2.getCount = 0");
			return null;
		}
		cursor2.moveToFirst();
		do{
			String number=cursor2.getString(cursor2.getColumnIndex(Phone.NUMBER));
			numbers.add(number);
		}while(cursor2.moveToNext());
		cursor2.close();
		return numbers;
	}
	
	@Override
	protected ListAdapter getAdapter()
	{
		// Adds a non-selectable explanatory header before returning the adapter; the header shifts
		// click positions, which onItemClick corrects.
		headerView=new TextView(this);
		headerView.setText(R.string.suggest_friends_explain);
		headerView.setTextColor(0xff000000);
		headerView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		int p=Global.scale(7f);
		headerView.setPadding(p, p, p, p);
		list.addHeaderView(headerView, null, false);
		return new SuggestFriendsAdapter();
	}
	
	public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
		// Header rows are counted in pos. With one header, position 3 maps to users index 2.
		pos-=list.getHeaderViewsCount();
		users.get(pos).f=!users.get(pos).f;
		updateList();
		
		// The panel should be shown if any row is flagged; when its visibility already matches,
		// nothing animates.
		boolean show=false;
		for(UserProfile u : users){
			if(u.f)
				show=true;
		}
		if((show && btnPanel.getVisibility()==View.VISIBLE) || (!show && btnPanel.getVisibility()==View.GONE)){
			return;
		}
		// Showing: the panel slides up over 200 ms, and the list gets matching bottom padding
		// afterwards so the last rows stay above the panel.
		if(show){
			btnPanel.setVisibility(View.VISIBLE);
			TranslateAnimation ta=new TranslateAnimation(0, 0, Global.scale(48.5f), 0);
			ta.setDuration(200);
			btnPanel.startAnimation(ta);
			btnPanel.postDelayed(new Runnable(){
				public void run(){
					list.setPadding(0, 0, 0, Global.scale(48.5f));
				}
			}, 200);
		}else{
			list.setPadding(0, 0, 0, 0);
			TranslateAnimation ta=new TranslateAnimation(0, 0, 0, Global.scale(48.5f));
			ta.setDuration(200);
			btnPanel.startAnimation(ta);
			// Hiding: if a row was selected during the slide-out, the padding is restored and the
			// panel stays visible.
			btnPanel.postDelayed(new Runnable(){
				public void run(){
					for(UserProfile u : users){
						if(u.f){
							list.setPadding(0, 0, 0, Global.scale(48.5f));
							return;
						}
					}
					btnPanel.setVisibility(View.GONE);
				}
			}, 200);
		}
	}
	
	/**
	 * Each row shows the name, an optional university line and an online marker; the photo view
	 * carries the uid tag that clickListener reads.
	 */
	protected class SuggestFriendsAdapter extends UserListAdapter
	{
		@Override
		public View getView(int section, int pos, View convertView)
		{
			if(convertView==null){
				convertView=View.inflate(SuggestFriendsActivity.this, R.layout.friend_suggest_item, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Global.scale(58f)));
				convertView.setBackgroundDrawable(new HighlightDrawable());
				Global.setFontOnAll(convertView);
				((TextView) convertView.findViewById(R.id.flist_item_text)).setTypeface(Global.boldFont);
				((TextView) convertView.findViewById(R.id.flist_item_text)).setTextColor(getResources().getColorStateList(R.color.link));
				convertView.findViewById(R.id.flist_item_photo).setOnClickListener(clickListener);
			}
			UserProfile p=users.get(pos);
			((TextView) convertView.findViewById(R.id.flist_item_text)).setText(p.fullName);
			((TextView) convertView.findViewById(R.id.flist_item_info)).setText(p.university);
			// Without a university, the info line is hidden and the name moves down 7 units.
			if(p.university==null || p.university.length()==0){
				convertView.findViewById(R.id.flist_item_info).setVisibility(View.GONE);
				convertView.findViewById(R.id.flist_item_text).setPadding(0, Global.scale(7), 0, 0);
			}else{
				convertView.findViewById(R.id.flist_item_info).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.flist_item_text).setPadding(0, 0, 0, 0);
			}
			convertView.findViewById(R.id.flist_item_online).setVisibility(p.online>0 ? View.VISIBLE : View.GONE);
			convertView.findViewById(R.id.flist_item_photo).setTag(p.uid);
			
			// Only a photo that is already loaded is shown; otherwise a placeholder image appears.
			if(imgLoader.isAlreadyLoaded(p.photo))
				((ImageView) convertView.findViewById(R.id.flist_item_photo)).setImageBitmap(imgLoader.get(p.photo));
			else
				((ImageView) convertView.findViewById(R.id.flist_item_photo)).setImageResource(R.drawable.photo_loading);
			return convertView;
		}
	}
}
