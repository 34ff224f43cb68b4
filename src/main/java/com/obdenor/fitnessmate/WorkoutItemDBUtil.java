/*
 * Reads and writes WorkoutItem rows through WorkoutItemDBHelper, opening the database at the start
 * of each call and closing the helper before returning. Rows are always ordered newest first by
 * startTime, with _id breaking ties, so the "last" and "previous" lookups agree with the list
 * order. Daily totals use half-open windows from local midnight, computed by dayStart. Updates
 * come in two kinds: updateTuplePedo adds to the stored amounts, while the ContentValues updates
 * overwrite the named columns. Every method finishes with its own close, so calls do not share an
 * open handle.
 */
package com.obdenor.fitnessmate;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WorkoutItemDBUtil {
	private static final String T = WorkoutItemDBHelper.TABLE_NAME;
	/**
	 * total() returns 0.0 rather than NULL for an empty day, so the day sums read 0 when nothing
	 * is stored; index 0 is not a column.
	 */
	private static final String[] SUM_COLS = {null, "total(duration)", "total(count)", "total(distance)", "count(*)"};
	private WorkoutItemDBHelper dbHelper;
	private SQLiteDatabase database;

	public WorkoutItemDBUtil(Context context) {
		dbHelper = new WorkoutItemDBHelper(context);
	}

	private void open() {
		database = dbHelper.getWritableDatabase();
	}

	private void close() {
		// Closing the helper closes the database that open() obtained, so database is not usable
		// after a method returns.
		dbHelper.close();
	}

	public long insertTuple(int fitnessID, long startTime, long duration, int count, float distance, float calorie, String meta) {
		open();
		ContentValues values = new ContentValues();
		values.put("fitnessID", fitnessID);
		values.put("startTime", startTime);
		values.put("duration", duration);
		values.put("count", count);
		values.put("distance", distance);
		values.put("calorie", calorie);
		values.put("meta", meta);
		// Android's insert returns the new row id, or -1 when the insert fails.
		long id = database.insert(T, null, values);
		close();
		return id;
	}

	// start of the local day holding timeS, shifted by dayOffset days, in seconds
	private static long dayStart(long timeS, int dayOffset) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timeS * 1000);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Calendar carries across month and year ends, so offset -1 on the first of a month gives
		// the last day of the previous month.
		c.add(Calendar.DAY_OF_MONTH, dayOffset);
		return c.getTimeInMillis() / 1000;
	}

	// col: 1 duration, 2 count, 3 distance, 4 number of entries
	private float getDaySum(int fitnessID, int col, int dayOffset) {
		long now = System.currentTimeMillis() / 1000;
		open();
		// The window is the half-open [start of the day, start of the next day), so a record at
		// exactly midnight counts for the new day only.
		Cursor cursor = database.rawQuery("select " + SUM_COLS[col] + " from " + T + " where fitnessID=? and startTime>=? and startTime<?",
				new String[] {"" + fitnessID, "" + dayStart(now, dayOffset), "" + dayStart(now, dayOffset + 1)});
		// An aggregate query always returns exactly one row, so moveToFirst succeeds even when no
		// record matches.
		cursor.moveToFirst();
		float sum = cursor.getFloat(0);
		cursor.close();
		close();
		return sum;
	}

	public float getTodaySum(int fitnessID, int col) {
		return getDaySum(fitnessID, col, 0);
	}

	public float getYesterdaySum(int fitnessID, int col) {
		return getDaySum(fitnessID, col, -1);
	}

	private List<WorkoutItemDBTuple> query(String where, String[] args) {
		open();
		// where is appended as SQL text and may carry order and limit clauses; the values are
		// bound through the ? placeholders.
		Cursor cursor = database.rawQuery("select * from " + T + " where " + where, args);
		List<WorkoutItemDBTuple> tuples = new ArrayList<WorkoutItemDBTuple>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			// Column indices follow the create statement: 0 _id, 1 fitnessID, 2 startTime, 3
			// duration, 4 count, 5 distance, 6 calorie, 7 meta.
			tuples.add(new WorkoutItemDBTuple(cursor.getLong(0), cursor.getInt(1), cursor.getLong(2), cursor.getLong(3),
					cursor.getInt(4), cursor.getFloat(5), cursor.getFloat(6), cursor.getString(7)));
			cursor.moveToNext();
		}
		cursor.close();
		close();
		return tuples;
	}

	private WorkoutItemDBTuple first(String where, String[] args) {
		List<WorkoutItemDBTuple> tuples = query(where, args);
		// Returns null when no row matches.
		return tuples.isEmpty() ? null : tuples.get(0);
	}

	public WorkoutItemDBTuple getLastTuple(int fitnessID) {
		// When two rows share a startTime, the higher _id counts as later.
		return first("fitnessID=? order by startTime desc, _id desc limit 1", new String[] {"" + fitnessID});
	}

	public long getLastTupleId(int fitnessID) {
		WorkoutItemDBTuple tuple = getLastTuple(fitnessID);
		// -1 stands for "no record of this type".
		return tuple == null ? -1 : tuple.getId();
	}

	public WorkoutItemDBTuple getTuple(long id) {
		return first("_id=?", new String[] {"" + id});
	}

	// the entry of that type just before id, in the order of getLastTuple
	public WorkoutItemDBTuple getPrevTuple(int fitnessID, long id) {
		WorkoutItemDBTuple tuple = getTuple(id);
		if (tuple == null) return null;
		String start = "" + tuple.getStartTime();
		// Strictly before in (startTime, _id) order; e.g. with ids 5 and 7 at the same start, the
		// one before 7 is 5.
		return first("fitnessID=? and (startTime<? or (startTime=? and _id<?)) order by startTime desc, _id desc limit 1",
				new String[] {"" + fitnessID, start, start, "" + id});
	}

	// the latest entry, with duration, count, distance and calorie summed over its local day
	public WorkoutItemDBTuple getLastTupleDay(int fitnessID) {
		WorkoutItemDBTuple last = getLastTuple(fitnessID);
		if (last == null) return null;
		open();
		Cursor cursor = database.rawQuery("select total(duration), total(count), total(distance), total(calorie) from " + T
				+ " where fitnessID=? and startTime>=? and startTime<?", new String[] {"" + fitnessID,
				"" + dayStart(last.getStartTime(), 0), "" + dayStart(last.getStartTime(), 1)});
		cursor.moveToFirst();
		// Keeps the last record's id, start and meta, but replaces duration, count, distance and
		// calorie with that local day's totals; e.g. two records of 10 and 15 min give a duration
		// of 1500 s.
		WorkoutItemDBTuple day = new WorkoutItemDBTuple(last.getId(), fitnessID, last.getStartTime(), cursor.getLong(0),
				cursor.getInt(1), cursor.getFloat(2), cursor.getFloat(3), last.getMeta());
		cursor.close();
		close();
		return day;
	}

	public List<WorkoutItemDBTuple> getTuples(int fitnessID) {
		return query("fitnessID=? order by startTime desc, _id desc", new String[] {"" + fitnessID});
	}

	// Adds the amounts whatever b is: every caller resets its amounts after the call, with true
	// (accelerometer steps, fitness totals) and false (step counter, flushes) alike.
	public void updateTuplePedo(long id, int count, long duration, float distance, float calorie, boolean b) {
		open();
		// All four amounts are added in one statement, so the stored values grow rather than being
		// replaced.
		database.execSQL("update " + T + " set count=count+?, duration=duration+?, distance=distance+?, calorie=calorie+? where _id=?",
				new Object[] {count, duration, distance, calorie, id});
		close();
	}

	public int updateTuplePlace(long id, long startTime, long duration, float calorie, String meta) {
		ContentValues values = new ContentValues();
		values.put("startTime", startTime);
		values.put("duration", duration);
		values.put("calorie", calorie);
		// A null meta leaves the stored meta unchanged; every other given column is overwritten.
		if (meta != null) values.put("meta", meta);
		return update(id, values);
	}

	public void updateTupleFit(long id, int count, float distance, float calorie, long duration) {
		ContentValues values = new ContentValues();
		values.put("count", count);
		values.put("distance", distance);
		values.put("calorie", calorie);
		values.put("duration", duration);
		update(id, values);
	}

	// Replaces the meta: the only caller (handleGetAddressResult) passes the whole
	// "lat,lng,acc,address" that takes the place of the "...,MAP" placeholder.
	public void appendTupleMeta(int id, String meta) {
		ContentValues values = new ContentValues();
		values.put("meta", meta);
		update(id, values);
	}

	private int update(long id, ContentValues values) {
		open();
		// Returns the number of rows changed, which is 0 when no row has that id.
		int rows = database.update(T, values, "_id=?", new String[] {"" + id});
		close();
		return rows;
	}

	public void deleteTuple(int id) {
		open();
		database.delete(T, "_id=?", new String[] {"" + id});
		close();
	}
}
