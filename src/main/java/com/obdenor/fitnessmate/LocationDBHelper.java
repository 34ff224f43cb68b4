/*
 * Opens the local location database and creates its one table of timestamped fixes; LocationDBUtil
 * uses it for every read and write.
 */
package com.obdenor.fitnessmate;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LocationDBHelper extends SQLiteOpenHelper {

	public static final String TABLE_NAME = "Location";
	public static final String DATABASE_NAME = "Location.db";
	public static final int DATABASE_VERSION = 1;

	// f1 and f2 keep the two values the service passes (it passes 0) without a meaning of their own.
	public static final String DATABASE_CREATE = "create table if not exists Location(_id integer primary key AUTOINCREMENT, time integer, lat real, lng real, f1 real, accuracy real, f2 real);";

	public LocationDBHelper(Context context) {
		// The null factory gives the default cursors.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
