package com.syvitix.android.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The open helper of the caches added beside DialogsCache and FriendsCache, opened as theirs are:
 * an upgrade runs the creation step again, and opening waits while another thread holds the file.
 */
abstract class RetryingOpenHelper extends SQLiteOpenHelper {
	RetryingOpenHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}

	@Override
	public SQLiteDatabase getReadableDatabase(){
		SQLiteDatabase db=null;
		while(db==null){
			try{
				db=super.getReadableDatabase();
			}catch(Exception x){
				try{
					Thread.sleep(10);
				}catch(Exception y){}
			}
		}
		return db;
	}

	@Override
	public SQLiteDatabase getWritableDatabase(){
		SQLiteDatabase db=null;
		while(db==null){
			try{
				db=super.getWritableDatabase();
			}catch(Exception x){
				try{
					Thread.sleep(10);
				}catch(Exception y){}
			}
		}
		return db;
	}
}
