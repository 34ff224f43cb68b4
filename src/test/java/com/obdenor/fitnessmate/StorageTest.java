/*
 * Drives the app's SQLite stores through WorkoutItemDBUtil, which keeps one row per entry, and
 * WorkoutDBUtil, which keeps running totals per fitness id, and checks sums, ordering, updates and
 * deletions. setUp pins today's and yesterday's local noon, so every start time falls inside a
 * known day whatever time the test runs. tearDown restores the default Locale and Config.isKm,
 * which are static state that tests change. record() stores a set as the service does: the item
 * row is inserted first and its id is passed on to the totals.
 */
package com.obdenor.fitnessmate;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
	private Context ctx;
	private WorkoutItemDBUtil items;
	private WorkoutDBUtil totals;
	private long noon, yNoon; // today's and yesterday's local noon, s
	private Locale locale = Locale.getDefault();
	/**
	 * Saved so that tearDown can undo tests that set Config.isKm, which every test in the run
	 * shares.
	 */
	private boolean isKm = Config.isKm;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		items = new WorkoutItemDBUtil(ctx);
		totals = new WorkoutDBUtil(ctx);
		Calendar c = Calendar.getInstance();
		// Noon leaves room on both sides, so starts such as noon - 7200 or noon + 5 stay on the
		// same calendar day.
		c.set(Calendar.HOUR_OF_DAY, 12);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		noon = c.getTimeInMillis() / 1000;
		c.add(Calendar.DAY_OF_MONTH, -1);
		yNoon = c.getTimeInMillis() / 1000;
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
		Config.isKm = isKm;
	}

	// as SensorListenerService.updateOnStop stores a set
	private void record(int fitnessID, long start, long duration, int count, float dist) {
		// The arguments are fitness id, start, duration, count, distance, calorie and meta; the
		// returned row id links the totals to this entry.
		long id = items.insertTuple(fitnessID, start, duration, count, dist, 5f, "");
		totals.appendTuple(id, fitnessID, duration, count, dist, start);
	}

	@Test
	public void recordedSetsFeedDaySumsAndTotals() {
		record(0, noon - 60, 60, 10, 0);
		record(0, noon, 40, 20, 0);
		// The second argument picks the field that is summed: 1 is duration (60 + 40 = 100), 2 is
		// count (10 + 20 = 30), 3 is distance and 4 is the number of entries (2).
		assertEquals(100f, items.getTodaySum(0, 1), 0);
		assertEquals(30f, items.getTodaySum(0, 2), 0);
		assertEquals(2f, items.getTodaySum(0, 4), 0);
		WorkoutDBTuple t = totals.getTuple(0);
		// Counts of 10 and 20 give a mean of 15 and a population standard deviation of 5.
		assertEquals(15f, t.getAvgRep(), 1e-6);
		assertEquals(5f, t.getStdRep(), 1e-6);
		assertEquals(20f, t.getMaxScoreValue(), 0);
		assertEquals(0, (int) totals.getSortedTuples().get(0));

		Config.isKm = true;
		record(6, noon, 600, 0, 2000f);
		// With Config.isKm set, 2000 m scores as 2 km, while the day sum keeps the stored metres.
		assertEquals(2f, totals.getTuple(6).getMaxScoreValue(), 1e-6);
		assertEquals(2000f, items.getTodaySum(6, 3), 0);
		// sleep: distance is hours*1000, so getAvgDist()*3.6 is seconds
		long sleepMS = 8 * 3600 * 1000L;
		// 8 hours is 28800 s of duration and 28800000 / 3600 = 8000 of distance; 8000 * 3.6 gives
		// back 28800.
		record(9, noon, sleepMS / 1000, 0, sleepMS / 3600f);
		assertEquals(28800f, totals.getTuple(9).getAvgDist() * 3.6f, 0.01);
		WorkoutDBTuple none = totals.getTuple(1);
		// A fitness id with no sets yields zero averages and deviation rather than NaN.
		assertEquals(0f, none.getAvgRep() + none.getStdRep() + none.getAvgDist(), 0);
	}

	@Test
	public void walkEntryAddsEachFlush() {
		long id = items.insertTuple(7, noon, 0, 0, 0f, 0f, "");
		// Each flush adds to the row: counts 2 + 4 = 6, durations 1 + 2 = 3, distance 1.5 + 3 =
		// 4.5 and calorie 0.25 + 0.5 = 0.75.
		items.updateTuplePedo(id, 2, 1, 1.5f, 0.25f, true);
		items.updateTuplePedo(id, 4, 2, 3f, 0.5f, false);
		WorkoutItemDBTuple t = items.getTuple(id);
		assertEquals(6, t.getCount());
		assertEquals(3, t.getDuration());
		assertEquals(4.5f, t.getDistance(), 0);
		assertEquals(0.75f, t.getCalorie(), 0);
		assertEquals(id, items.getLastTuple(7).getId());
		assertNull(items.getTuple(id + 100));
	}

	@Test
	public void placesUpdateTrimAndGetTheirAddress() {
		long p1 = items.insertTuple(11, noon - 7200, 600, 0, 0f, 1f, "1.0,2.0,10.0,MAP");
		long p2 = items.insertTuple(11, noon, 60, 0, 0f, 1f, "3.0,4.0,10.0,MAP");
		// The return value is the number of rows changed (0 for an unknown id); a null meta leaves
		// the stored meta as it was.
		assertEquals(1, items.updateTuplePlace(p2, noon + 5, 1200, 9f, null));
		WorkoutItemDBTuple t = items.getTuple(p2);
		assertEquals(noon + 5, t.getStartTime());
		assertEquals(1200, t.getDuration());
		assertEquals(9f, t.getCalorie(), 0);
		assertEquals("3.0,4.0,10.0,MAP", t.getMeta());
		items.updateTuplePlace(p2, noon + 5, 1200, 9f, "3.0,4.0,10.0,x");
		assertEquals("3.0,4.0,10.0,x", items.getTuple(p2).getMeta());
		assertEquals(0, items.updateTuplePlace(p2 + 100, noon, 1, 1f, null));

		// The meta becomes exactly the given string; the earlier value is not kept.
		items.appendTupleMeta((int) p1, "1.0,2.0,10.0,Main St");
		assertEquals("1.0,2.0,10.0,Main St", items.getTuple(p1).getMeta());
		// getPrevTuple finds the entry of the same id that started before the given one; the
		// earliest entry has none.
		assertEquals(p1, items.getPrevTuple(11, p2).getId());
		assertNull(items.getPrevTuple(11, p1));
	}

	@Test
	public void dayFitnessTotalIsSetThenDeleted() {
		long id = items.insertTuple(12, noon, 60, 1, 1f, 1f, "");
		assertEquals(id, items.getLastTupleId(12));
		// updateTupleFit overwrites the values rather than adding to them: the count goes from 1
		// to 30.
		items.updateTupleFit(id, 30, 500f, 12.5f, 600);
		WorkoutItemDBTuple t = items.getTuple(id);
		assertEquals(30, t.getCount());
		assertEquals(500f, t.getDistance(), 0);
		assertEquals(12.5f, t.getCalorie(), 0);
		assertEquals(600, t.getDuration());
		items.deleteTuple((int) id);
		assertEquals(-1, items.getLastTupleId(12));
		assertNull(items.getLastTupleDay(12));
	}

	@Test
	public void historyIsNewestFirst() {
		long a = items.insertTuple(2, yNoon, 60, 5, 0f, 1f, "");
		long b = items.insertTuple(2, noon, 60, 5, 0f, 1f, "");
		// c is inserted last but starts before b, so the order follows start time, not insertion;
		// the row of id 3 is left out.
		long c = items.insertTuple(2, noon - 60, 60, 5, 0f, 1f, "");
		items.insertTuple(3, noon, 60, 5, 0f, 1f, "");
		List<WorkoutItemDBTuple> list = items.getTuples(2);
		assertEquals(3, list.size());
		assertEquals(b, list.get(0).getId());
		assertEquals(c, list.get(1).getId());
		assertEquals(a, list.get(2).getId());
	}

	@Test
	public void routePointsReadBackById() {
		LocationDBUtil loc = new LocationDBUtil(ctx);
		long start = loc.insertTuple(noon, 37.5f, 127.25f, 0f, 0f, 0f);
		long end = loc.insertTuple(noon + 60, 37.75f, 127.5f, 0f, 12f, 0f);
		assertArrayEquals(new double[] {37.5, 127.25}, loc.getLatLng(start), 0);
		assertArrayEquals(new double[] {37.75, 127.5}, loc.getLatLng(end), 0);
		assertNull(loc.getLatLng(end + 1));
	}

	@Test
	public void daySumsLeaveOutOtherDaysAndTypes() {
		// Only the noon row of id 7 counts for today and only its yNoon row for yesterday; id 8
		// has nothing yesterday, so its sum is 0.
		items.insertTuple(7, yNoon, 100, 1000, 800f, 1f, "");
		items.insertTuple(7, noon, 50, 300, 200f, 1f, "");
		items.insertTuple(8, noon, 1, 1, 70f, 0f, "");
		assertEquals(300f, items.getTodaySum(7, 2), 0);
		assertEquals(200f, items.getTodaySum(7, 3), 0);
		assertEquals(1f, items.getTodaySum(7, 4), 0);
		assertEquals(100f, items.getYesterdaySum(7, 1), 0);
		assertEquals(1000f, items.getYesterdaySum(7, 2), 0);
		assertEquals(0f, items.getYesterdaySum(8, 4), 0);
	}

	@Test
	public void lastTupleDaySumsOnlyTheLatestDay() {
		items.insertTuple(4, yNoon, 100, 100, 0f, 10f, "");
		items.insertTuple(4, noon, 30, 20, 1f, 2f, "");
		// Two rows share the latest start, noon; this later insert supplies the day result's id,
		// start and meta, while the row inserted after it starts an hour earlier.
		long last = items.insertTuple(4, noon, 60, 10, 2f, 3f, "m");
		items.insertTuple(4, noon - 3600, 10, 5, 4f, 4f, "");
		WorkoutItemDBTuple day = items.getLastTupleDay(4);
		assertEquals(last, day.getId());
		assertEquals(noon, day.getStartTime());
		assertEquals("m", day.getMeta());
		// The sums cover today's three rows only: 30 + 60 + 10 = 100 s, 20 + 10 + 5 = 35, 1 + 2 +
		// 4 = 7 and 2 + 3 + 4 = 9.
		assertEquals(100, day.getDuration());
		assertEquals(35, day.getCount());
		assertEquals(7f, day.getDistance(), 0);
		assertEquals(9f, day.getCalorie(), 0);
	}

	@Test
	public void deleteTupleFitRewritesTotalsAndClampsTime() {
		record(0, noon, 100, 10, 0);
		record(0, noon, 50, 20, 0);
		// The two sets total 150 s and 30 reps. Afterwards the total and maximum reps equal the
		// given 10 rather than 30 - 10, and the time 150 - 200 is clamped at 0.
		totals.deleteTupleFit(0, 1, 10, 10, 200);
		WorkoutDBTuple t = totals.getTuple(0);
		assertEquals(1, t.getUncheckCount());
		assertEquals(1, t.getTotalWorkout());
		assertEquals(0, t.getTotalTime());
		assertEquals(10, t.getTotalRep());
		assertEquals(10, t.getMaxRep());
		assertEquals(0f, t.getSSRep(), 0);
		assertEquals(0f, t.getStdRep(), 0); // not NaN

		record(6, noon, 300, 0, 1000f);
		record(6, noon, 100, 0, 3000f);
		// 400 s less 100 gives 300; total and maximum distance both become 3000, and a distance id
		// keeps 0 reps.
		totals.deleteTupleFit(6, 1, 3000f, 3000f, 100);
		t = totals.getTuple(6);
		assertEquals(300, t.getTotalTime());
		assertEquals(3000f, t.getTotalDist(), 0);
		assertEquals(3000f, t.getMaxDist(), 0);
		assertEquals(0, t.getTotalRep());
	}

	@Test
	public void upgradeFromVersion5AddsRows13And14() {
		WorkoutDBHelper helper = new WorkoutDBHelper(ctx);
		SQLiteDatabase db = helper.getWritableDatabase();
		// Removing ids 13 and up and marking row 2 imitates a version 5 database whose existing
		// rows must survive the upgrade.
		db.delete(WorkoutDBHelper.TABLE_NAME, "fitnessID>=?", new String[] {"13"});
		ContentValues v = new ContentValues();
		v.put("totalWorkout", 4);
		db.update(WorkoutDBHelper.TABLE_NAME, v, "fitnessID=?", new String[] {"2"});
		helper.onUpgrade(db, 5, WorkoutDBHelper.DATABASE_VERSION);
		helper.close();
		assertEquals(15, totals.getSortedTuples().size());
		assertEquals(4, totals.getTuple(2).getTotalWorkout());
		for (int id = 13; id <= 14; id++) {
			WorkoutDBTuple t = totals.getTuple(id);
			assertEquals(-1, t.getLastHistTuple());
			assertEquals(0, t.getTotalWorkout());
		}
	}

	@Test
	public void deleteAllTuplesLeaves15FreshRows() {
		record(3, noon, 60, 10, 0);
		// Clearing recreates all 15 rows with zeroed counters and -1 as the last history entry,
		// whatever was recorded before.
		totals.deleteAllTuples();
		List<Integer> ids = totals.getSortedTuples();
		assertEquals(15, ids.size());
		for (int id = 0; id < 15; id++) {
			WorkoutDBTuple t = totals.getTuple(id);
			assertEquals(-1, t.getLastHistTuple());
			assertEquals(0, t.getTotalWorkout() + t.getTotalRep() + t.getUncheckCount() + t.getLastTupleTime());
		}
	}

	@Test
	public void displayStringsParseAsFitnessFragmentDoesUnderCommaLocale() throws Exception {
		// Germany uses a comma as the decimal separator, so the score may read 1,5; the French
		// format, also comma based, parses it when Float.parseFloat cannot.
		Locale.setDefault(Locale.GERMANY);
		Config.isKm = true;
		items.insertTuple(6, noon, 300, 0, 1000f, 10f, "");
		items.insertTuple(6, noon, 300, 0, 500f, 2.5f, "");
		WorkoutItemDBTuple dist = items.getLastTupleDay(6);
		String score = dist.getScoreString();
		float km;
		try {
			km = Float.parseFloat(score);
		} catch (NumberFormatException e) {
			km = NumberFormat.getInstance(Locale.FRANCE).parse(score).floatValue();
		}
		assertEquals(1.5f, km, 1e-6);
		String cal = dist.getCalorieWithUnitString();
		// The calories 10 + 2.5 = 12.5 come before a four-character unit suffix.
		assertEquals(12.5f, Float.parseFloat(cal.substring(0, cal.length() - 4)), 0);
		// 600 s of duration reads as 10 minutes, and the end time is the start plus that total.
		assertEquals("10", dist.getDurationString());
		assertEquals(noon + 600, dist.getEndTime());
		assertEquals("12:00 PM", dist.getStartTimeString());
		assertFalse(dist.getStartDateString().contains(" "));

		items.insertTuple(1, noon, 60, 25, 0f, 1f, "");
		assertEquals(25, Integer.parseInt(items.getLastTupleDay(1).getScoreString()));
	}
}
