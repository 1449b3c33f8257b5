/*
 * Opens the SQLite database "GuessThatWord.db" at version 1. On first open it creates the WORDS
 * table and hands setup to DBHelper with the stored context. Every upgrade is also delegated to
 * DBHelper.
 */
package com.prirefen.picswords.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHandler extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "GuessThatWord.db";
	public static final int DATABASE_VERSION = 1;
	
	private Context mContext;

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}
	
	@Override
	public void close() {
	    // Any exception thrown while closing is swallowed, so callers never see a failure from
	    // close.
	    try {
	    	super.close();
	    } catch (Exception ignored) {}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table WORDS (_id integer primary key autoincrement, unlocked INTEGER,solved INTEGER,score INTEGER,word TEXT,letters TEXT,image TEXT,suggestion TEXT);");
		// DBHelper.initialize gets the database only after the WORDS table exists, so it can rely
		// on the table being there.
		DBHelper.initialize(db, mContext);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		DBHelper.upgrade(db, mContext);
	}
}
