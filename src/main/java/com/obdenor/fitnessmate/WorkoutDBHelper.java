/*
 * Creates and upgrades the SQLite database Workout.db, which holds one Workout row of running
 * totals per fitness ID. onCreate creates the table and inserts rows for IDs 0 to
 * Config.FITNESS_NUM-1 with zeroed totals and lastHistTuple -1. onUpgrade inserts only the rows
 * for IDs added between the old and new versions, reading Config.FITNESS_NUM_HIST by version-1.
 */
package com.obdenor.fitnessmate;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class WorkoutDBHelper extends SQLiteOpenHelper {
	
	public static final String TABLE_NAME = "Workout";
	public static final String DATABASE_NAME = "Workout.db";
	/**
	 * Raising this number triggers onUpgrade, so Config.FITNESS_NUM_HIST needs an entry for every
	 * version up to this number.
	 */
	public static final int DATABASE_VERSION = 7;
	
	public static final String DATABASE_CREATE = "create table if not exists Workout(_id integer primary key AUTOINCREMENT, fitnessID integer, lastHistTuple integer, uncheckCount integer, totalWorkout integer, totalTime integer, totalRep integer, totalDist real, maxRep integer, maxDist real, ssRep real, ssDist real, lastTupleTime datetime);";
	
	public WorkoutDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
		// initialize total-table
  		for (int i=0; i<Config.FITNESS_NUM; i++) {
  			ContentValues values = new ContentValues();
  			values.put("fitnessID", i);
  			values.put("lastHistTuple", -1);
  			values.put("uncheckCount", 0);
  			values.put("totalWorkout", 0);
  			values.put("totalTime", 0);
  			values.put("totalRep", 0);
  			values.put("totalDist", 0);
  			values.put("maxRep", 0);
  			values.put("maxDist", 0);
  			values.put("ssRep", 0);
  			values.put("ssDist", 0);
	   		// lastTupleTime starts at 1 for ID 8, at 2 for ID 9 and at 0 otherwise. Since
	   		// getSortedTuples orders by this column descending, a fresh database lists 9, then 8,
	   		// then the rest.
	   		if (i == 8) 
	   			values.put("lastTupleTime", 1);
	   		else if (i == 9) 
	   			values.put("lastTupleTime", 2);
	   		else
	   			values.put("lastTupleTime", 0);
  			db.insert(TABLE_NAME, null, values);
  		}
	}

	// when version changes -- add new fitness entry
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// For example, going from version 5 to 7 inserts IDs FITNESS_NUM_HIST[4] through
		// FITNESS_NUM_HIST[6]-1. Existing rows are left as they are and no columns are added or
		// altered.
		for (int i=Config.FITNESS_NUM_HIST[oldVersion-1]; i < Config.FITNESS_NUM_HIST[newVersion-1]; i++) {
  			ContentValues values = new ContentValues();
  			values.put("fitnessID", i);
  			values.put("lastHistTuple", -1);
  			values.put("uncheckCount", 0);
  			values.put("totalWorkout", 0);
  			values.put("totalTime", 0);
  			values.put("totalRep", 0);
  			values.put("totalDist", 0);
  			values.put("maxRep", 0);
  			values.put("maxDist", 0);
  			values.put("ssRep", 0);
  			values.put("ssDist", 0);
  			if (i == 8) 
	   			values.put("lastTupleTime", 1);
	   		else if (i == 9) 
	   			values.put("lastTupleTime", 2);
	   		else
	   			values.put("lastTupleTime", 0);
  			db.insert(TABLE_NAME, null, values);
		}
	}
}
