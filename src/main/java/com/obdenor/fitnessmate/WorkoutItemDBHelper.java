/*
 * Opens WorkoutItem.db at version 1 and creates its single WorkoutItem table on first use.
 * onUpgrade does nothing, so a newer version number leaves any existing table unchanged. Because
 * of "if not exists", running onCreate against a file that already holds the table is harmless.
 */
package com.obdenor.fitnessmate;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class WorkoutItemDBHelper extends SQLiteOpenHelper {

	public static final String TABLE_NAME = "WorkoutItem";
	public static final String DATABASE_NAME = "WorkoutItem.db";
	public static final int DATABASE_VERSION = 1;

	// Column order matches WorkoutItemDBUtil.cursorToTuple (indices 0 to 7).
	public static final String DATABASE_CREATE = "create table if not exists WorkoutItem(_id integer primary key AUTOINCREMENT, fitnessID integer, startTime integer, duration integer, count integer, distance real, calorie real, meta text);";

	public WorkoutItemDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file is first created.
		db.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
