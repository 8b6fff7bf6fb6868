package com.syvitix.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Sign-in (request 100 of MainActivity and TabletMainActivity): the login and password go to the
 * token endpoint of the API host; the session it gives (access_token, user_id, secret) is kept
 * as "sid", "uid", "secret" in the unnamed preferences and in Global, and the screen ends with
 * RESULT_OK. Back ends it with RESULT_CANCELED, on which the app exits.
 * The sign-up (layout join) asks for the name and gender, then the phone and a password
 * (auth.signup), then the code sent to the phone (auth.confirm); the new account then signs in
 * like any other, and "new_user" tells MainActivity to run the new user's first steps.
 */
public class AuthActivity extends CustomTitleActivity {
	private ViewFlipper flipper;

	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);
		showAuth();
	}

	private void showAuth(){
		flipper=null;
		setTitle(R.string.auth);
		setContentView(R.layout.auth);
		findViewById(R.id.auth_btn).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				signIn(((EditText)findViewById(R.id.auth_login)).getText().toString(), ((EditText)findViewById(R.id.auth_pass)).getText().toString(), false);
			}
		});
		findViewById(R.id.reg_btn).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				showJoin();
			}
		});
	}

	/** The token request of the API host; on success the session is stored and the screen ends. */
	private void signIn(final String login, final String pass, final boolean newUser){
		final ProgressDialog pdlg=new ProgressDialog(this);
		pdlg.setMessage(getResources().getString(R.string.loading));
		pdlg.setCancelable(false);
		pdlg.show();
		final String host=getApplicationContext().getSharedPreferences((String)null, 0).getString(APIRequest.HOST_PREF, APIRequest.DEFAULT_HOST);
		new Thread(new Runnable(){
			public void run(){
				JSONObject r=null;
				try{
					HttpURLConnection conn=(HttpURLConnection)new URL(host+"/token?grant_type=password&username="+URLEncoder.encode(login, "UTF-8")+"&password="+URLEncoder.encode(pass, "UTF-8")).openConnection();
					conn.setConnectTimeout(20000);
					conn.setReadTimeout(30000);
					byte[] buf=APIRequest.readAll(conn.getResponseCode()>=400 ? conn.getErrorStream() : conn.getInputStream());
					conn.disconnect();
					r=new JSONObject(new String(buf, "UTF-8"));
				}catch(Exception x){
					Log.w("vk", x);
				}
				final JSONObject o=r;
				runOnUiThread(new Runnable(){
					public void run(){
						pdlg.dismiss();
						if(o==null || !o.has("access_token")){
							new AlertDialog.Builder(AuthActivity.this).setTitle(R.string.auth_error_title)
								.setMessage(o==null ? R.string.auth_error_network : R.string.auth_error)
								.setPositiveButton(R.string.ok, null).show();
							return;
						}
						Global.uid=o.optInt("user_id");
						Global.accessToken=o.optString("access_token");
						Global.secret=o.optString("secret");
						SharedPreferences.Editor ed=getApplicationContext().getSharedPreferences((String)null, 0).edit();
						ed.putString("sid", Global.accessToken).putInt("uid", Global.uid).putString("secret", Global.secret);
						if(newUser)
							ed.putInt("new_user", Global.uid);
						ed.commit();
						setResult(RESULT_OK);
						finish();
					}
				});
			}
		}).start();
	}

	private void showJoin(){
		setTitle(R.string.registration);
		setContentView(R.layout.join);
		flipper=(ViewFlipper)findViewById(R.id.join_flipper);
		findViewById(R.id.join_continue_btn).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if(text(R.id.join_firstname).length()==0 || text(R.id.join_lastname).length()==0 || !(checked(R.id.join_gender_m) || checked(R.id.join_gender_f))){
					Toast.makeText(AuthActivity.this, R.string.reg_error_incorrect_param, Toast.LENGTH_SHORT).show();
					return;
				}
				flipper.setDisplayedChild(1);
			}
		});
		findViewById(R.id.join_btn_continue_2).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				new APIRequest("auth.signup").param("first_name", text(R.id.join_firstname)).param("last_name", text(R.id.join_lastname))
					.param("sex", checked(R.id.join_gender_f) ? 1 : 2).param("phone", text(R.id.join_phone)).param("password", ((EditText)findViewById(R.id.join_password)).getText().toString())
					.handler(new APIRequest.APIHandler(){
						public void success(JSONObject o){
							((TextView)findViewById(R.id.join_sms_explain)).setText(getResources().getString(R.string.reg_sms_explain, text(R.id.join_phone)));
							flipper.setDisplayedChild(2);
						}
						public void fail(int ecode, String emsg){
							joinError(ecode);
						}
					}).wrapProgress(AuthActivity.this).exec(AuthActivity.this);
			}
		});
		findViewById(R.id.join_sms_btn_ok).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				new APIRequest("auth.confirm").param("phone", text(R.id.join_phone)).param("code", text(R.id.join_sms_code))
					.handler(new APIRequest.APIHandler(){
						public void success(JSONObject o){
							signIn(text(R.id.join_phone), ((EditText)findViewById(R.id.join_password)).getText().toString(), true);
						}
						public void fail(int ecode, String emsg){
							joinError(ecode);
						}
					}).wrapProgress(AuthActivity.this).exec(AuthActivity.this);
			}
		});
	}

	/** The sign-up errors of the server: 1004 phone in use, 1110 wrong code, 1112 short password. */
	private void joinError(int ecode){
		int msg=R.string.reg_error_incorrect_param;
		if(ecode==1004)
			msg=R.string.reg_error_phone_in_use;
		if(ecode==1110)
			msg=R.string.reg_error_sms_code;
		if(ecode==1112)
			msg=R.string.reg_error_password;
		if(ecode<0)
			msg=R.string.auth_error_network;
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/** A field's text, trimmed (the password is read as it is). */
	private String text(int id){
		return ((EditText)findViewById(id)).getText().toString().trim();
	}

	private boolean checked(int id){
		return ((CompoundButton)findViewById(id)).isChecked();
	}

	/** Back steps through the sign-up pages to the sign-in; from there it ends the screen. */
	@Override
	public void onBackPressed(){
		if(flipper!=null){
			if(flipper.getDisplayedChild()>0)
				flipper.setDisplayedChild(flipper.getDisplayedChild()-1);
			else
				showAuth();
			return;
		}
		super.onBackPressed();
	}
}
