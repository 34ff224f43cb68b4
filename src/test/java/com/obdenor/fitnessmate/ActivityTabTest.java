/*
 * Exercises the Activity tab of MainActivity and the WorkoutItemActivity history screen under
 * Robolectric, with records written straight into the database through WorkoutItemDBUtil before
 * any screen is built. start() builds the main activity, drains the main looper and keeps the
 * tab's ListView and its WorkoutArrayAdapter, whose rows are ";"-separated strings led by the
 * fitness ID that rowOf, row and label search on. A history screen is built either from an
 * explicit intent or from the very intent the tab started, and manualAdd drives its "+" dialog.
 * The Config statics the app reads globally are reset around every test.
 */
package com.obdenor.fitnessmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/** The Activity tab, and the history screen for its types. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTabTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final WorkoutItemDBUtil items = new WorkoutItemDBUtil(app);
	/**
	 * Seconds since the epoch, the unit insertTuple takes for start times; tests step back whole
	 * days as multiples of 86400.
	 */
	private final long now = System.currentTimeMillis() / 1000;
	private MainActivity main;
	private WorkoutArrayAdapter rows;
	private ListView list;

	/**
	 * Running both before and after keeps altered Config statics (km units, age, home and work
	 * coordinates) from leaking into later tests.
	 */
	@Before
	@After
	public void defaults() {
		Config.isKm = false;
		Config.age = 37;
		Config.homeLat = Config.homeLng = Config.workLat = Config.workLng = -1;
	}

	private void start() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Idling lets work posted during setup, such as filling the list, finish before the
		// adapter is read.
		shadowOf(Looper.getMainLooper()).idle();
		list = (ListView) main.getActivityFragment().getView().findViewById(R.id.listView1);
		rows = (WorkoutArrayAdapter) list.getAdapter();
	}

	private int rowOf(int fitnessID) {
		// Linear search on the fitness-ID prefix; the trailing ";" stops ID 1 matching a row for
		// 13. Returns -1 when absent, which row() and label() hand on to the adapter unchecked.
		for (int i = 0; i < rows.getCount(); i++) if (rows.getValue(i).startsWith(fitnessID + ";")) return i;
		return -1;
	}

	private String[] row(int fitnessID) {
		return rows.getValue(rowOf(fitnessID)).split(";");
	}

	private String label(int fitnessID) {
		// Builds the row view fresh with no convert view, so the text is what the adapter renders
		// from its current value.
		return ((TextView) rows.getView(rowOf(fitnessID), null, list).findViewById(R.id.label)).getText().toString();
	}

	private WorkoutItemActivity history(int fitnessID) {
		// "fitnessIdx" selects the type whose history opens; "totalSet" is fixed at 1 for these
		// screens.
		Intent intent = new Intent(app, WorkoutItemActivity.class).putExtra("fitnessIdx", fitnessID).putExtra("totalSet", 1);
		return Robolectric.buildActivity(WorkoutItemActivity.class, intent).setup().get();
	}

	private static String shown(WorkoutItemActivity history, int view) {
		ListView lv = (ListView) history.findViewById(R.id.listView1);
		// Always reads position 0, the newest record at the head of the history list.
		return ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(view)).getText().toString();
	}

	private static String record(WorkoutItemActivity history, int field) {
		ListView lv = (ListView) history.findViewById(R.id.listView1);
		// Reads one ";"-separated field of the stored value; the tests use field 2 for heart rate,
		// 3 for weight and 4 for route metadata.
		return ((WorkoutItemArrayAdapter) lv.getAdapter()).getValue(0).split(";")[field];
	}

	private void manualAdd(WorkoutItemActivity history, String value) {
		shadowOf(history).clickMenuItem(R.id.menu_add);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.manual_value)).setText(value);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Drains the looper so the save and the update it sends back to the tab have run before
		// the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void rowsFollowActivityOrderWithTodaysSteps() {
		items.insertTuple(7, now, 1800, 3000, 2000, 100, "");
		start();
		// Each ID in Config.ACTIVITY_ORDER must sit at its own index, and today's walk entry puts
		// its step count in the label.
		for (int i = 0; i < Config.ACTIVITY_ORDER.length; i++) assertEquals(i, rowOf(Config.ACTIVITY_ORDER[i]));
		assertEquals("Walk | 3000 steps", label(7));
		assertEquals("Heart rate", label(13));
	}

	@Test
	public void serviceBroadcastRedoesTheRow() {
		start();
		items.insertTuple(9, now, 27000, 2, 7500, 60, "");
		// fragmentIdx 1 targets the Activity tab and listIdx names the fitness ID to redo; mode is
		// false here.
		Intent intent = new Intent("updateFragment").putExtra("fragmentIdx", 1).putExtra("listIdx", 9).putExtra("mode", false);
		LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		// The sleep row stays at index 2, so this update keeps the order; the stored 7500 shows as
		// "7.5" in field 9.
		assertEquals(2, rowOf(9));
		assertEquals("7.5", row(9)[9]);
		assertTrue(label(9).endsWith(Utility.sleepTime(27000)));
		// a list without that row gets it at the end
		WorkoutArrayAdapter empty = new WorkoutArrayAdapter(app, new ArrayList<String>());
		// A row missing from the list is appended rather than dropped.
		empty.updateWithoutReorder(9, "9;Sleep;");
		assertEquals("9;Sleep;", empty.getValue(0));
	}

	@Test
	public void weightAndHeartRateAddedInTheirHistoryShowAtTheHeadAndTheRowFollows() {
		// A heart-rate reading two days old, so the value added below must become the new head.
		items.insertTuple(13, now - 2 * 86400, 0, 60, 0, 0, "");
		start();
		list.performItemClick(null, rowOf(13), 0);
		// Built from the intent the tab really started, so its extras match what a row click
		// sends.
		WorkoutItemActivity history = Robolectric.buildActivity(WorkoutItemActivity.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		manualAdd(history, "72");
		assertEquals("72", record(history, 2));
		// Field 8 of the heart-rate row follows the new reading without reopening the tab.
		assertEquals("72", row(13)[8]);

		list.performItemClick(null, rowOf(8), 0);
		Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
		history = Robolectric.buildActivity(WorkoutItemActivity.class, opened).setup().get();
		// An empty entry saves nothing: only the later 154.3 appears, giving a list count of 1.
		manualAdd(history, "");
		manualAdd(history, "154.3");
		// The stored value is near 70 while screen and row show 154.3, so the entry is converted
		// before saving under isKm false.
		assertEquals(70, items.getLastTuple(8).getDistance(), 0.05);
		assertEquals(1, history.<ListView>findViewById(R.id.listView1).getCount());
		assertEquals("154.3", record(history, 3));
		assertEquals("154.3", row(8)[6]);

		// deleting sends no broadcast: the row follows through onActivityResult
		ListView lv = (ListView) history.findViewById(R.id.listView1);
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		history.finish();
		// The two activities are built separately, so the history's result is handed to main by
		// hand for onActivityResult to redo the row.
		shadowOf(main).receiveResult(opened, Activity.RESULT_OK, shadowOf(history).getResultIntent());
		// With the only weight record gone, the row field becomes a single space and the type's
		// total count drops to 0.
		assertEquals(" ", row(8)[6]);
		assertEquals(0, new WorkoutDBUtil(app).getTuple(8).getTotalWorkout());
	}

	@Test
	public void hrzSwitchTurnsZonesOnAndOffAndSetsTheAge() {
		items.insertTuple(13, now, 0, 150, 0, 0, "");
		WorkoutItemActivity history = history(13);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
		// Turns zones on, then off; the age reads 30 after both passes, so the off pass with the
		// bar at 40 leaves the age the on pass set.
		for (boolean on : new boolean[] {true, false}) {
			shadowOf(history).clickMenuItem(R.id.menu_hrz);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			((SeekBar) d.findViewById(R.id.seekBar)).setProgress(on ? 25 : 40);
			((Switch) d.findViewById(R.id.switch1)).setChecked(on);
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// The default argument is the opposite value, so the check fails if the key was never
			// written.
			assertEquals(on, sp.getBoolean("HRZUI", !on));
			assertEquals(30, Config.age);
			// With zones on the calorie2 view shows Utility.heartRateZoneRange of the 150 reading;
			// with them off it shows ">90".
			assertEquals(on ? Utility.heartRateZoneRange("150") : ">90", shown(history, R.id.calorie2));
		}
	}

	@Test
	public void historyRecordsOfWalkSleepRouteAndPlaceRender() {
		LocationDBUtil locations = new LocationDBUtil(app);
		// Two stored points whose IDs become the route record's "start,end" metadata.
		long startId = locations.insertTuple(now, 37.5f, 127.25f, 0, 0, 0);
		long endId = locations.insertTuple(now, 37.75f, 127.5f, 0, 0, 0);
		items.insertTuple(7, now, 3600, 5000, 3000, 150, "");
		items.insertTuple(9, now, 27000, 1, 7500, 60, "");
		items.insertTuple(10, now, 1800, 1, 20000, 40, startId + "," + endId);
		// Place metadata is comma-separated with the address in its fourth field, which the tv1
		// view shows.
		items.insertTuple(11, now, 7200, 0, 0, 30, "37.5,127.0,20.0,Main Street");
		// 5000 steps render with a grouping separator, and sleep's stored 7500 renders as 7.5.
		assertEquals("5,000", shown(history(7), R.id.speed));
		assertEquals("7.5", shown(history(9), R.id.speed));
		// Home sits on the route's start point and work on its end, so the route reads as home to
		// work.
		Config.homeLat = 37.5; Config.homeLng = 127.25; Config.workLat = 37.75; Config.workLng = 127.5;
		WorkoutItemActivity route = history(10);
		// Rendering appends the end point, then the start point, to the stored ID pair.
		assertEquals(startId + "," + endId + ",37.75,127.5,37.5,127.25", record(route, 4));
		ListView lv = (ListView) route.findViewById(R.id.listView1);
		ImageView icon = (ImageView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.imageView1);
		assertEquals(R.drawable.commute_to_work, shadowOf(icon.getDrawable()).getCreatedFromResId()); // home to work
		// With isKm false the stored 20000 shows in miles: 20 × 0.621 = 12.42, rounded to 12.4.
		assertEquals("12.4", shown(route, R.id.score));
		assertEquals("Main Street", shown(history(11), R.id.tv1));
	}
}
