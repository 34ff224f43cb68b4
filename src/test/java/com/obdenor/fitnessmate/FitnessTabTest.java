/*
 * Drives the Fitness tab of MainActivity: its exercise list behind a header, the edit button's
 * manual-entry dialog, the floating Start/Stop button and the WorkoutItemActivity history a row
 * opens for result. Single entries live in WorkoutItemDBUtil, per-type totals in WorkoutDBUtil,
 * and ID 12 holds each day's fitness total, which adds and deletes must keep in step with the
 * entries. record() writes both an entry and its totals, the way a finished set would.
 * deleteNewest finishes the history screen and hands its result back to the tab by hand, using the
 * intent openHistory kept in opened.
 */
package com.obdenor.fitnessmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Fitness tab: its list, "+", Start/Stop, and the history screen its rows open. */
@RunWith(RobolectricTestRunner.class)
public class FitnessTabTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final WorkoutItemDBUtil items = new WorkoutItemDBUtil(app);
	private final WorkoutDBUtil totals = new WorkoutDBUtil(app);
	private final long now = System.currentTimeMillis() / 1000;
	private MainActivity main;
	private WorkoutArrayAdapter rows;
	private ListView list;
	private Intent opened;

	@Before
	@After
	public void defaults() {
		// Stops km units or a started session from one test carrying into the next.
		Config.isKm = false;
		Config.isFitnessStarted = false;
	}

	private void start() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		list = (ListView) main.getFitnessFragment().getView().findViewById(R.id.listView1);
		// The list carries a header view, so getAdapter returns a HeaderViewListAdapter; the row
		// adapter is unwrapped to read values by plain position.
		rows = (WorkoutArrayAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private int rowOf(int fitnessID) {
		for (int i = 0; i < rows.getCount(); i++) if (rows.getValue(i).startsWith(fitnessID + ";")) return i;
		return -1;
	}

	private void record(int fitnessID, long start, long duration, int count) {
		// insertTuple returns the new entry's ID, which appendTuple links into the type's totals
		// together with the same duration, count and start time.
		totals.appendTuple(items.insertTuple(fitnessID, start, duration, count, 0, count, ""), fitnessID, duration, count, 0, start);
	}

	private void manualAdd(int fitnessID, String value, String minutes) {
		main.getFitnessFragment().getView().findViewById(R.id.edit).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		Spinner type = (Spinner) d.findViewById(R.id.manual_type);
		// The spinner is matched by its displayed label against the type's name string, not by
		// index.
		for (int i = 0; i < type.getCount(); i++) if (type.getItemAtPosition(i).equals(app.getString(Config.FITNESS_NAME[fitnessID]))) type.setSelection(i);
		((EditText) d.findViewById(R.id.manual_value)).setText(value);
		((EditText) d.findViewById(R.id.manual_minutes)).setText(minutes);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private WorkoutItemActivity openHistory(int fitnessID) {
		list.performItemClick(null, rowOf(fitnessID), 0);
		// Kept so deleteNewest can return the history's result against the same request intent.
		opened = shadowOf(main).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(WorkoutItemActivity.class, opened).setup().get();
	}

	// long press, confirm, and the history screen's result back to the tab
	private void deleteNewest(WorkoutItemActivity history) {
		ListView lv = (ListView) history.findViewById(R.id.listView1);
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		history.finish();
		Intent result = shadowOf(history).getResultIntent();
		// The result reports exactly one deleted entry, which the tab uses to redo its row.
		assertEquals(1, result.getIntExtra("numUpdate", 0));
		shadowOf(main).receiveResult(opened, Activity.RESULT_OK, result);
	}

	private static String shown(ListView lv, int position, int view) {
		return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(view)).getText().toString();
	}

	@Test
	public void listShowsTheEightExerciseRows() {
		start();
		assertEquals(8, rows.getCount());
		// IDs 0 to 6 and 14 are this tab's eight rows.
		for (int id : new int[] {0, 1, 2, 3, 4, 5, 6, 14}) assertTrue(rowOf(id) >= 0);
	}

	@Test
	public void manualAddStoresTheEntryAndMovesItsRowUp() {
		start();
		// Uses the last row's ID, so its move to index 0 after an add is visible.
		int last = Integer.parseInt(rows.getValue(7).split(";")[0]);
		manualAdd(last, "2", "5");
		// 5 minutes are stored as 300 seconds, both on the entry and on the day's ID 12 total.
		assertEquals(300, items.getLastTuple(last).getDuration());
		assertEquals(1, totals.getTuple(last).getTotalWorkout());
		assertEquals(300, items.getLastTuple(12).getDuration());
		assertEquals(0, rowOf(last));
		// Field 2 of the moved row is the type's total count, now 1.
		assertEquals("1", rows.getValue(0).split(";")[2]);
	}

	@Test
	public void emptyFieldSavesNothing() {
		start();
		// A missing value or missing minutes saves nothing, neither the entry nor a day total.
		manualAdd(0, "", "5");
		manualAdd(0, "10", "");
		assertNull(items.getLastTuple(0));
		assertNull(items.getLastTuple(12));
	}

	@Test
	public void distanceIsEnteredInMilesAndTheDaysTotalAddsUp() {
		start();
		manualAdd(6, "1", "10");
		manualAdd(0, "10", "5");
		// Distance for ID 6 is entered in miles: 1 becomes 1000 / 0.621 ≈ 1610.3. The day total
		// then sums 10 + 5 minutes to 900 s, takes count 10 and keeps that distance.
		assertEquals(1000 / 0.621f, items.getLastTuple(6).getDistance(), 0.5);
		assertEquals(1, (int) items.getTodaySum(12, 4));
		WorkoutItemDBTuple day = items.getLastTuple(12);
		assertEquals(900, day.getDuration());
		assertEquals(10, day.getCount());
		assertEquals(1000 / 0.621f, day.getDistance(), 0.5);
	}

	@Test
	public void startStopFlipsThePreferenceAndShowsTheNoGyroDialog() {
		start();
		Button button = (Button) main.getFitnessFragment().getView().findViewById(R.id.floating_button);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
		button.performClick();
		assertTrue(sp.getBoolean("isFitnessStarted", false));
		assertTrue(Config.isFitnessStarted);
		// No gyroscope sensor is registered here, so starting shows the noGyro message.
		assertEquals(app.getString(R.string.noGyro), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		button.performClick();
		assertFalse(sp.getBoolean("isFitnessStarted", true));
		assertFalse(Config.isFitnessStarted);
	}

	@Test
	public void rowOpensItsHistoryNewestFirstWithTodaysMarked() {
		// One entry three days old and two from today; totalSet carries today's 2.
		record(0, now - 3 * 86400, 60, 5);
		record(0, now, 60, 10);
		record(0, now, 60, 20);
		start();
		WorkoutItemActivity history = openHistory(0);
		assertEquals(2, opened.getIntExtra("totalSet", 0));
		// Opening the history clears the type's unchecked count.
		assertEquals(0, totals.getTuple(0).getUncheckCount());
		ListView lv = (ListView) history.findViewById(R.id.listView1);
		assertEquals(3, lv.getAdapter().getCount());
		// Newest first: the 20-rep entry is at 0 and the old 5-rep one at 2, and only today's
		// dates carry "(+)".
		assertEquals("20", shown(lv, 0, R.id.score));
		assertEquals("5", shown(lv, 2, R.id.score));
		assertTrue(shown(lv, 0, R.id.date).startsWith("(+)"));
		assertFalse(shown(lv, 2, R.id.date).startsWith("(+)"));
	}

	@Test
	public void confirmedDeleteRewritesTotalsAndTheDaysFitnessTotal() {
		record(0, now, 60, 10);
		record(0, now, 120, 20);
		// The day total of 180 s and 30 reps matches the two entries' sum, so deleting the 120 s,
		// 20-rep one must leave 60 s and 10 in both totals.
		items.insertTuple(12, now, 180, 30, 0, 30, "");
		start();
		WorkoutItemActivity history = openHistory(0);
		ListView lv = (ListView) history.findViewById(R.id.listView1);
		deleteNewest(history);
		assertEquals(1, lv.getAdapter().getCount());
		WorkoutDBTuple total = totals.getTuple(0);
		assertEquals(1, total.getTotalWorkout());
		assertEquals(10, total.getTotalRep());
		assertEquals(60, total.getTotalTime());
		WorkoutItemDBTuple day = items.getLastTuple(12);
		assertEquals(10, day.getCount());
		assertEquals(60, day.getDuration());
	}

	@Test
	public void deletingAnOldEntryWithNothingTodayKeepsTheEarlierDaysTotal() {
		// The only entry is two days old and the last day total belongs to yesterday; the delete
		// must leave that total as the newest ID 12 record.
		record(0, now - 2 * 86400, 60, 10);
		long yesterday = items.insertTuple(12, now - 86400, 60, 10, 0, 10, "");
		start();
		deleteNewest(openHistory(0));
		assertNull(items.getLastTuple(0));
		assertEquals(yesterday, items.getLastTupleId(12));
	}
}
