/*
 * Reads and writes the per-ID total rows created by WorkoutDBHelper. Each public method opens the
 * database and closes it before returning. appendTuple, deleteTuple and deleteTupleFit read with
 * getTuple and then write with updateTuple, so each read-modify-write spans two separate openings.
 * Rows keep counts, sums, maxima and sums of squares for reps and distance. getSortedTuples
 * returns IDs ordered from the latest lastTupleTime.
 */
package com.obdenor.fitnessmate;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class WorkoutDBUtil {
	private WorkoutDBHelper dbHelper;
	/**
	 * This handle is usable only between open() and close().
	 */
	private SQLiteDatabase database;

	public WorkoutDBUtil(Context context) {
		dbHelper = new WorkoutDBHelper(context);
	}
	
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}
	
	//////////////////// sorting and getTuple methods ////////////////////
	public List<Integer> getSortedTuples() {
		open();
		
		List<Integer> tuples = new ArrayList<Integer>();
		String sql = "select fitnessID from " + WorkoutDBHelper.TABLE_NAME + " order by lastTupleTime DESC";
		Cursor cursor = database.rawQuery(sql, null);
		// On an empty table the cursor starts after the last row and an empty list is returned.
		cursor.moveToFirst();
		
		while (!cursor.isAfterLast()) {
			int tuple = cursor.getInt(0);
			tuples.add(tuple);
			cursor.moveToNext();
		}
		
		cursor.close();
		
		close();
		
		return tuples;
	}
	
	/**
	 * A row must exist for fitnessID. Otherwise cursorToTuple reads from an empty cursor and the
	 * Cursor throws.
	 */
	public WorkoutDBTuple getTuple(int fitnessID) {
		open();
		
		String sql = "select * from " + WorkoutDBHelper.TABLE_NAME + " where " + "fitnessID=" + fitnessID;
		Cursor cursor = database.rawQuery(sql, null);
		cursor.moveToFirst();
		
		WorkoutDBTuple outTuple = cursorToTuple(cursor);
		cursor.close();
		
		close();
		
		return outTuple;
	}
	
	//////////////////// delete, append and update methods ////////////////////
	public void deleteTuple(int fitnessID, int totalSet, float totalDist, float maxDist) {
		// Decrements the count and stores the caller's totalSet as totalWorkout, while time and
		// both sums of squares become 0. For IDs other than 7, 11 and 13 the distance arguments
		// replace the distance columns and the rep columns become 0. For those three IDs the float
		// arguments are truncated into totalRep and maxRep, for example 1234.9 becomes 1234, and
		// the stored distances are kept.
		WorkoutDBTuple tuplePrev = getTuple(fitnessID);
		if (fitnessID != 7 && fitnessID != 11 && fitnessID != 13) {
			this.updateTuple(tuplePrev.getId(), tuplePrev.getFitnessID(), tuplePrev.getLastHistTuple(), 
					tuplePrev.getUncheckCount()-1, totalSet, 0, 0, 
					totalDist, 0, maxDist, 0, 0, tuplePrev.getLastTupleTime());
		} else {
			this.updateTuple(tuplePrev.getId(), tuplePrev.getFitnessID(), tuplePrev.getLastHistTuple(), 
					tuplePrev.getUncheckCount()-1, totalSet, 0, (int) totalDist, 
					tuplePrev.getTotalDist(), (int) maxDist, tuplePrev.getMaxDist(), 0, 0, tuplePrev.getLastTupleTime());
		}
	}

	public void deleteTupleFit(int fitnessID, int totalSet, float totalDist, 
			float maxDist, long deleteTime) {
		// totalTime is reduced by deleteTime and floored at zero, so 300 minus 500 gives 0. When
		// Config.FITNESS_SCORE marks the ID as "REPS", the totals go into the rep columns.
		// Otherwise they go into the distance columns.
		WorkoutDBTuple tuplePrev = getTuple(fitnessID);
		
		if (Config.FITNESS_SCORE[fitnessID].equalsIgnoreCase("REPS"))
			this.updateTuple(tuplePrev.getId(), tuplePrev.getFitnessID(), tuplePrev.getLastHistTuple(), 
					tuplePrev.getUncheckCount()-1, totalSet, Math.max(tuplePrev.getTotalTime() - deleteTime, 0), (int) totalDist,
					tuplePrev.getTotalDist(), (int) maxDist, tuplePrev.getMaxDist(), 0, 0, tuplePrev.getLastTupleTime());
		else
			this.updateTuple(tuplePrev.getId(), tuplePrev.getFitnessID(), tuplePrev.getLastHistTuple(), 
					tuplePrev.getUncheckCount()-1, totalSet, Math.max(tuplePrev.getTotalTime() - deleteTime, 0), 0, totalDist,
					0, maxDist, 0, 0, tuplePrev.getLastTupleTime());
	}

	public void appendTuple(long newTupleId, int fitnessID, long newDuration, 
			int newRep, float newDist, long newTupleTime) {
		// This adds one to the count and to totalWorkout, and adds to the time, reps and distance.
		// Max values and sums of squares are updated too: with totalRep 10, ssRep 50 and newRep 5,
		// this gives totalRep 15 and ssRep 75. newRep*newRep is computed as an int. Setting
		// lastTupleTime moves this ID to the front of getSortedTuples.
		WorkoutDBTuple tuplePrev = getTuple(fitnessID);
		
		this.updateTuple(tuplePrev.getId(), tuplePrev.getFitnessID(), newTupleId, 
				tuplePrev.getUncheckCount()+1, tuplePrev.getTotalWorkout()+1, tuplePrev.getTotalTime()+newDuration, 
				tuplePrev.getTotalRep()+newRep, tuplePrev.getTotalDist()+newDist, 
				Math.max(tuplePrev.getMaxRep(), newRep), Math.max(tuplePrev.getMaxDist(), newDist), 
				tuplePrev.getSSRep()+newRep*newRep, tuplePrev.getSSDist()+newDist*newDist, newTupleTime); 
	}
	
	/**
	 * Only lastHistTuple and lastTupleTime change, and the totals and count stay as they are. The
	 * row is read inline, so the whole update uses a single opening.
	 */
	public void appendTempTuple(long newTupleId, int fitnessID, long newTupleTime) {
		open();
		
		String sql = "select * from " + WorkoutDBHelper.TABLE_NAME + " where " + "fitnessID=" + fitnessID;
		Cursor cursor = database.rawQuery(sql, null);
		cursor.moveToFirst();
		
		WorkoutDBTuple tuplePrev = cursorToTuple(cursor);
		cursor.close();
		
		ContentValues values = new ContentValues();
		values.put("lastHistTuple", newTupleId);
		values.put("lastTupleTime", newTupleTime);
		
		String strFilter = "_id=" + tuplePrev.getId();
		database.update(WorkoutDBHelper.TABLE_NAME, values, strFilter, null);
		
		close();	
	}
	
	/**
	 * Every column of the row with this _id is overwritten, so callers pass the previous values
	 * for any fields they want to keep.
	 */
	public void updateTuple(long Id, int fitnessID, long lastHistTuple, 
			int uncheckCount, int totalWorkout, long totalTime, 
			int totalRep, float totalDist, int maxRep, float maxDist, 
			float ssRep, float ssDist, long lastTupleTime) {
		
		open();

		ContentValues values = new ContentValues();
		values.put("fitnessID", fitnessID);
		values.put("lastHistTuple", lastHistTuple);
		values.put("uncheckCount", uncheckCount);
		values.put("totalWorkout", totalWorkout);
		values.put("totalTime", totalTime);
		values.put("totalRep", totalRep);
		values.put("totalDist", totalDist);
		values.put("maxRep", maxRep);
		values.put("maxDist", maxDist);
		values.put("ssRep", ssRep);
		values.put("ssDist", ssDist);
		values.put("lastTupleTime", lastTupleTime);
	
		String strFilter = "_id=" + Id;
		database.update(WorkoutDBHelper.TABLE_NAME, values, strFilter, null);
		
		close();
	}
	
	public void deleteAllTuples() {
		open();

		// The table is dropped, recreated and refilled. Here every row gets lastTupleTime 0,
		// whereas onCreate seeds 1 and 2 for IDs 8 and 9.
		database.execSQL("DROP TABLE if exists " + WorkoutDBHelper.TABLE_NAME);
		database.execSQL(WorkoutDBHelper.DATABASE_CREATE);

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
	   		values.put("lastTupleTime", 0);
  			database.insert(WorkoutDBHelper.TABLE_NAME, null, values);
		}
		
		close();
	}
	
	///////////////// cursorToTuple method ////////////////////
	private WorkoutDBTuple cursorToTuple(Cursor cursor) {
		// Column indexes follow the column order in DATABASE_CREATE, and the select * queries rely
		// on that order.
		WorkoutDBTuple outTuple = new WorkoutDBTuple();
		outTuple.setId(cursor.getLong(0));

		outTuple.setFitnessID(cursor.getInt(1));
		outTuple.setLastHistTuple(cursor.getLong(2));
		outTuple.setUncheckCount(cursor.getInt(3));
		outTuple.setTotalWorkout(cursor.getInt(4));
		outTuple.setTotalTime(cursor.getLong(5));
		outTuple.setTotalRep(cursor.getInt(6));
		outTuple.setTotalDist(cursor.getFloat(7));
		outTuple.setMaxRep(cursor.getInt(8));
		outTuple.setMaxDist(cursor.getFloat(9));
		outTuple.setSSRep(cursor.getFloat(10));
		outTuple.setSSDist(cursor.getFloat(11));
		outTuple.setLastTupleTime(cursor.getLong(12));
		
		return outTuple;
	}

	/**
	 * The filter matches by fitnessID rather than _id. Only the count is reset to zero, and all
	 * other totals are unchanged.
	 */
	public void clearUncheckCount(int fitnessID) {
		open();

		ContentValues values = new ContentValues();
		values.put("uncheckCount", 0);

		String strFilter = "fitnessID=" + fitnessID;
		database.update(WorkoutDBHelper.TABLE_NAME, values, strFilter, null);
		
		close();
	}
}
