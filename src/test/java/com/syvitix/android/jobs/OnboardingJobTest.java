/*
 * Drives a new user's sign-up through the real screens under Robolectric, against the TestEnv stub
 * server, with the phone's contacts served by a small in-memory provider. setUp registers that
 * provider under the contacts authority, so the app's contact queries reach the SQLite tables that
 * contact() fills. The first test seeds server users and matching phone contacts, then walks
 * sign-up, friend suggestions, the sync choice and the Messages tab. Each screen is started for
 * result by MainActivity, and the test passes its result code back with receiveResult, which is
 * what makes MainActivity start the next screen. The second test checks that the suggestions
 * screen closes at once when no contact qualifies.
 */
package com.syvitix.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.syvitix.android.AuthActivity;
import com.syvitix.android.DialogsActivity;
import com.syvitix.android.Global;
import com.syvitix.android.MainActivity;
import com.syvitix.android.R;
import com.syvitix.android.SuggestFriendsActivity;
import com.syvitix.android.TestEnv;
import com.syvitix.android.WelcomeActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** A new user's first steps after the sign-up: friends from the phone's contacts, the sync choice, Messages. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingJobTest {
	/** The phone's contacts (the test's input): raw_contacts and data, read with SQL as the system's provider does. */
	public static class Contacts extends ContentProvider{
		/**
		 * Created in onCreate and used by every query and insert, so the provider must be created
		 * before the resolver is used.
		 */
		SQLiteDatabase db;
		public boolean onCreate(){
			// A null path makes an in-memory database, so each test starts with no contacts: setUp
			// builds a new provider every time.
			db=SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, account_type TEXT)");
			db.execSQL("CREATE TABLE data (raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER)");
			return true;
		}
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order){
			// The URI's first path segment is used as the table name: RawContacts.CONTENT_URI
			// gives "raw_contacts" and Data.CONTENT_URI gives "data". Selection, arguments and
			// order go to SQLite unchanged, so the app's queries must use these column names.
			return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, order);
		}
		public Uri insert(Uri uri, ContentValues values){
			// Appends the new row id to the URI. SQLiteDatabase.insert returns -1 when the insert
			// fails, for example on a duplicate _id.
			return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
		}
		public String getType(Uri uri){
			return null;
		}
		/**
		 * Delete and update change nothing and report 0 rows.
		 */
		public int delete(Uri uri, String selection, String[] args){
			return 0;
		}
		public int update(Uri uri, ContentValues values, String selection, String[] args){
			return 0;
		}
	}

	/**
	 * Set in setUp after the provider is registered. contact() writes through it.
	 */
	ContentResolver cr;

	@Before
	public void setUp(){
		TestEnv.server();
		TestEnv.coldStart();
		Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
		cr=RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** A contact with one number of that type (Phone.TYPE_MOBILE, _HOME), in an account of that type. */
	void contact(int id, String account, String number, int type){
		// Writes one raw_contacts row with _id and contact_id both equal to id, so each raw
		// contact is its own contact. It then writes one phone row in data that points back to it.
		// For example, contact(40, ...) gives raw row (40, 40, account) and data row
		// raw_contact_id 40. Since _id is the primary key, ids must be unique within a test.
		ContentValues v=new ContentValues();
		v.put("_id", id);
		v.put("contact_id", id);
		v.put("account_type", account);
		cr.insert(ContactsContract.RawContacts.CONTENT_URI, v);
		v=new ContentValues();
		// The Phone constants name the columns created in onCreate: raw_contact_id, mimetype,
		// data1 (the number) and data2 (the type).
		v.put(Phone.RAW_CONTACT_ID, id);
		v.put(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		v.put(Phone.NUMBER, number);
		v.put(Phone.TYPE, type);
		cr.insert(ContactsContract.Data.CONTENT_URI, v);
	}

	static void text(Activity a, int id, String s){
		((TextView)a.findViewById(id)).setText(s);
	}

	@Test
	public void newUserFindsFriendsThenSyncThenMessages() throws Exception{
		// 27 users in the contacts (more than one execute takes), Felix only as a home number
		// and in this app's own account
		JSONArray users=TestEnv.server().state.list("users"), phones=TestEnv.server().state.list("phones");
		// For i = 3 this gives server uid 103 with "+1 555 020 1003" and contact 4 with "(555)
		// 020-1003". The test later expects all 27 to be found, so the app has to match numbers
		// written in different formats.
		for(int i=0;i<27;i++){
			users.put(new JSONObject().put("uid", 100+i).put("first_name", "User").put("last_name", "N"+i));
			phones.put(new JSONObject().put("uid", 100+i).put("phone", "+1 555 020 "+(1000+i)));
			contact(i+1, "com.google", "(555) 020-"+(1000+i), Phone.TYPE_MOBILE);
		}
		// The same number, once as a home number and once in the app's own account type. The
		// suggestion list must still come to exactly 27, so neither of these may add a row.
		contact(40, "com.google", "+1 555 010 0006", Phone.TYPE_HOME);
		contact(41, "com.syvitix.account", "+1 555 010 0006", Phone.TYPE_MOBILE);

		// sign-up: name, phone and password, the code from the text message
		MainActivity m=Robolectric.buildActivity(MainActivity.class).setup().get();
		// MainActivity opens the sign-up screen for result on a cold start.
		IntentForResult auth=shadowOf(m).getNextStartedActivityForResult();
		AuthActivity a=Robolectric.buildActivity(AuthActivity.class, auth.intent).setup().get();
		a.findViewById(R.id.reg_btn).performClick();
		text(a, R.id.join_firstname, "Nina");
		text(a, R.id.join_lastname, "Roth");
		((CompoundButton)a.findViewById(R.id.join_gender_f)).setChecked(true);
		a.findViewById(R.id.join_continue_btn).performClick();
		text(a, R.id.join_phone, "+1 555 030 0001");
		text(a, R.id.join_password, "nina-pass");
		a.findViewById(R.id.join_btn_continue_2).performClick();
		JSONArray sms=TestEnv.server().state.list("sms");
		TestEnv.idleUntil(() -> sms.length()>0);
		// The code is read from the first text message the stub server recorded, with every
		// non-digit removed.
		text(a, R.id.join_sms_code, sms.getJSONObject(0).getString("text").replaceAll("\\D", ""));
		a.findViewById(R.id.join_sms_btn_ok).performClick();
		TestEnv.idleUntil(() -> a.isFinishing());
		// Passing the sign-up's result code back to MainActivity is what makes it start the next
		// screen.
		shadowOf(m).receiveResult(auth.intent, shadowOf(a).getResultCode(), null);

		// the contacts who are users: tap each, send the requests
		IntentForResult sug=shadowOf(m).getNextStartedActivityForResult();
		SuggestFriendsActivity s=Robolectric.buildActivity(SuggestFriendsActivity.class, sug.intent).setup().get();
		ListView l=FriendsJobsTest.lists(s).get(0);
		// Only the contact rows are counted: headers and footers are taken off the adapter's
		// count.
		TestEnv.idleUntil(() -> l.getAdapter().getCount()-l.getHeaderViewsCount()-l.getFooterViewsCount()==27);
		for(int i=0;i<27;i++)
			FriendsJobsTest.tap(l, i);
		s.findViewById(R.id.btn_ok).performClick();
		ProgressDialog p=(ProgressDialog)ShadowDialog.getLatestDialog();
		TestEnv.idleUntil(() -> s.isFinishing());
		// The dialog's progress ends at 27, one step for each request sent.
		assertEquals(27, p.getProgress());
		int uid=Global.uid;
		int n=0;
		// Counts only the requests sent from the uid the sign-up produced, so requests already on
		// the server are not counted.
		for(JSONObject r:TestEnv.server().state.all("friend_requests"))
			if(r.getInt("from")==uid)
				n++;
		assertEquals(27, n);
		shadowOf(m).receiveResult(sug.intent, shadowOf(s).getResultCode(), null);

		// the sync choice alone, then Messages
		IntentForResult sync=shadowOf(m).getNextStartedActivityForResult();
		// The third screen is started with the action "syncsettings".
		assertEquals("syncsettings", sync.intent.getAction());
		WelcomeActivity w=Robolectric.buildActivity(WelcomeActivity.class, sync.intent).setup().get();
		((CompoundButton)w.findViewById(R.id.welcome_sync_opt2)).setChecked(true);
		w.findViewById(R.id.welcome_btn_next).performClick();
		// The second option is stored in the default preferences as "existing".
		assertEquals("existing", PreferenceManager.getDefaultSharedPreferences(w).getString("sync", null));
		shadowOf(m).receiveResult(sync.intent, shadowOf(w).getResultCode(), null);
		// Tab "a1" of MainActivity's local activity manager now holds DialogsActivity.
		assertTrue(m.getLocalActivityManager().getActivity("a1") instanceof DialogsActivity);
	}

	@Test
	public void noMobileNumbersNoSuggestions(){
		// Signs in as user 1 and gives only a home number and a mobile number in the app's own
		// account type. Neither qualifies, so the suggestions screen finishes during setup.
		TestEnv.signIn(1);
		contact(1, "com.google", "+1 555 010 0003", Phone.TYPE_HOME);
		contact(2, "com.syvitix.account", "+1 555 010 0008", Phone.TYPE_MOBILE);
		assertTrue(Robolectric.buildActivity(SuggestFriendsActivity.class).setup().get().isFinishing());
	}
}
