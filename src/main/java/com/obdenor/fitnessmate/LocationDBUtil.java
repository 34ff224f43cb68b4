/*
 * Writes single fixes to the location table and reads back a position by row id. Each call opens
 * the database through the helper and closes the helper before returning.
 */
package com.obdenor.fitnessmate;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class LocationDBUtil {
	private LocationDBHelper dbHelper;

	public LocationDBUtil(Context context) {
		dbHelper = new LocationDBHelper(context);
	}

	// time in s
	public long insertTuple(long time, float lat, float lng, float f1, float accuracy, float f2) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("time", time);
		values.put("lat", lat);
		values.put("lng", lng);
		values.put("f1", f1);
		values.put("accuracy", accuracy);
		values.put("f2", f2);
		// SQLiteDatabase.insert returns the new row id, or -1 on failure.
		long id = database.insert(LocationDBHelper.TABLE_NAME, null, values);
		dbHelper.close();
		return id;
	}

	// {lat, lng}, or null if no such row
	public double[] getLatLng(long id) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		// The id is bound as a string argument, not concatenated into the SQL.
		Cursor cursor = database.rawQuery("select lat, lng from " + LocationDBHelper.TABLE_NAME + " where _id=?", new String[] {"" + id});
		double[] latLng = cursor.moveToFirst() ? new double[] {cursor.getDouble(0), cursor.getDouble(1)} : null;
		cursor.close();
		dbHelper.close();
		return latLng;
	}
}
