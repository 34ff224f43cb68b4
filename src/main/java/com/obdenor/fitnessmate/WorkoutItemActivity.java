/*
 * Shows every stored record of one exercise type, newest first, and lets the user delete one with
 * a long press or add one by hand for types 8 and 13. The tuples list and the adapter rows are
 * kept index-aligned: getRecord turns each tuple into a ';'-separated string that
 * WorkoutItemArrayAdapter parses, and addHead and deleteRecord change both sides together. Each
 * change also updates the per-type aggregate through WorkoutDBUtil and increments numUpdate.
 * finish returns numUpdate so the caller can refresh. A preference listener redraws the rows when
 * HRZUI changes, and it lives only between onCreate and onDestroy.
 */
package com.obdenor.fitnessmate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obdenor.fitnessmate.alertdialog.HRZAlertDialog;
import com.obdenor.fitnessmate.alertdialog.ManualAddAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WorkoutItemActivity extends Activity {
	private int fitnessID;
	/**
	 * Counts the changes made while open; finish hands it back, so 0 means nothing changed.
	 */
	private int numUpdate = 0;
	/**
	 * Same order and length as the adapter's rows, so a list position addresses both.
	 */
	private List<WorkoutItemDBTuple> tuples;
	private WorkoutItemArrayAdapter adapter;
	private WorkoutItemDBUtil workoutItemDBUtil;
	private WorkoutDBUtil workoutDBUtil;
	private LocationDBUtil locationDBUtil;
	private SharedPreferences sp;

	// Rows read HRZUI when drawn: redraw them, and count it so the Activity tab redoes its row too.
	private SharedPreferences.OnSharedPreferenceChangeListener hrzListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			if ("HRZUI".equals(key)) {
				numUpdate++;
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workoutitem);

		// The type defaults to 0 when the intent has no extra, and it indexes every Config table
		// used below.
		fitnessID = getIntent().getIntExtra("fitnessIdx", 0);
		setTitle(Config.FITNESS_NAME[fitnessID]);

		workoutItemDBUtil = new WorkoutItemDBUtil(this);
		workoutDBUtil = new WorkoutDBUtil(this);
		locationDBUtil = new LocationDBUtil(this);
		// Opening the list resets this type's unchecked counter in the aggregate table.
		workoutDBUtil.clearUncheckCount(fitnessID);

		tuples = workoutItemDBUtil.getTuples(fitnessID);
		ArrayList<String> values = new ArrayList<String>();
		for (WorkoutItemDBTuple tuple : tuples) values.add(getRecord(tuple));
		adapter = new WorkoutItemArrayAdapter(this, values);
		adapter.setFitnessID(fitnessID);
		// The number of leading rows that the adapter treats as the current set; addHead and
		// deleteRecord keep it in step.
		adapter.setTotalSet(getIntent().getIntExtra("totalSet", 0));

		ListView listView = (ListView) findViewById(R.id.listView1);
		listView.setAdapter(adapter);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			// The record is deleted only after OK; Close or dismiss leaves it as it is.
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				AlertDialog.Builder builder = new AlertDialog.Builder(WorkoutItemActivity.this);
				builder.setMessage(R.string.delete_record);
				builder.setNegativeButton(R.string.close_name, null);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						deleteRecord(position);
					}
				});
				builder.create().show();
				return true;
			}
		});

		sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.registerOnSharedPreferenceChangeListener(hrzListener);
	}

	@Override
	protected void onDestroy() {
		sp.unregisterOnSharedPreferenceChangeListener(hrzListener);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The add item is offered only for types 8 and 13, and the HRZ item only for 13.
		if (fitnessID == 8 || fitnessID == 13) menu.add(Menu.NONE, R.id.menu_add, Menu.NONE, "+").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		if (fitnessID == 13) menu.add(Menu.NONE, R.id.menu_hrz, Menu.NONE, R.string.HRZ);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_add) {
			// The dialog is limited to this type, and it calls addHead back when its context is
			// this activity.
			new ManualAddAlertDialog(this, Arrays.asList(fitnessID));
			return true;
		} else if (item.getItemId() == R.id.menu_hrz) {
			new HRZAlertDialog(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void finish() {
		// The result is always RESULT_OK, with numUpdate deciding whether the caller needs to
		// redraw.
		Intent data = new Intent();
		data.putExtra("numUpdate", numUpdate);
		data.putExtra("fitnessIdx", fitnessID);
		setResult(RESULT_OK, data);
		super.finish();
	}

	/**
	 * Puts a record just stored (ManualAddAlertDialog) at the head, as one of today's.
	 */
	public void addHead(long tupleId) {
		WorkoutItemDBTuple tuple = workoutItemDBUtil.getTuple(tupleId);
		// Inserting at 0 mirrors adapter.addHead, so list indices stay aligned.
		tuples.add(0, tuple);
		adapter.setTotalSet(adapter.getTotalSet() + 1);
		adapter.addHead(getRecord(tuple));
		numUpdate++;
	}

	private void deleteRecord(int position) {
		// The record is removed from the list first, so the loop below recomputes the totals over
		// the remaining records only.
		WorkoutItemDBTuple deleted = tuples.remove(position);
		// The id is narrowed to int, because deleteTuple takes an int.
		workoutItemDBUtil.deleteTuple((int) deleted.getId());

		// WorkoutDBUtil puts totalDist/maxDist into the rep columns for these types.
		boolean byCount = Config.FITNESS_SCORE[fitnessID].equals("REPS") || fitnessID == 7 || fitnessID == 11 || fitnessID == 13;
		float total = 0, max = 0;
		// E.g. remaining counts of 10 and 15 give total 25 and max 15; with no records left, both
		// stay 0 and the size is 0.
		for (WorkoutItemDBTuple tuple : tuples) {
			float v = byCount ? tuple.getCount() : tuple.getDistance();
			total += v;
			max = Math.max(max, v);
		}
		// ACT types update only the count, total and max; other types also pass the deleted
		// record's duration.
		if (Config.FITNESS_SCORE[fitnessID].equals("ACT")) workoutDBUtil.deleteTuple(fitnessID, tuples.size(), total, max);
		else workoutDBUtil.deleteTupleFit(fitnessID, tuples.size(), total, max, deleted.getDuration());

		// Only deleting a row inside the current set shrinks it; a deletion from older rows leaves
		// totalSet as it is.
		if (position < adapter.getTotalSet()) adapter.setTotalSet(adapter.getTotalSet() - 1);
		adapter.removeValue(position);
		numUpdate++;
	}

	/**
	 * The record as WorkoutItemArrayAdapter reads it: 0 date (weekday), 1 time, 2 minutes, 3 score,
	 * 4 speed, 5 calories, 7 count; each type puts its own fields in these places.
	 */
	private String getRecord(WorkoutItemDBTuple tuple) {
		long start = tuple.getStartTime();
		// Stored times are in seconds, so they are scaled to milliseconds for Date.
		Date date = new Date(start * 1000);
		// "AM 9:05": the row shows the second word large over the first.
		String f1 = new SimpleDateFormat("a h:mm", Locale.US).format(date);
		String f2 = tuple.getDurationString();
		String f3 = tuple.getScoreString();
		String f4 = Config.paceString(fitnessID, tuple.getDistance(), tuple.getCount(), tuple.getDuration());
		// f2 to f5 default to minutes, score, pace and calories; the branches below overwrite the
		// fields whose meaning differs per type.
		String f5 = String.format("%.0f", tuple.getCalorie());
		if (fitnessID == 7) {
			f3 = Config.DistKString(tuple.getDistance());
			f4 = Integer.toString(tuple.getCount());
		} else if (fitnessID == 8) {
			f3 = Config.WeightString(Float.toString(tuple.getDistance()));
			// Type 8 stores the weight in the distance column, so the BMI is derived from it for
			// field 5.
			f5 = String.format(Locale.US, "%.1f", Config.BMIFloat(Float.toString(tuple.getDistance())));
		} else if (fitnessID == 13) {
			f1 = tuple.getStartTimeString();
			f2 = Integer.toString(tuple.getCount());
		} else if (fitnessID == 9) {
			f2 = tuple.getStartTimeString();
			// The tuple in the list is shifted temporarily to format its beginning: f2 is the
			// stored time and f1 is that time minus the duration. The start is restored
			// afterwards, because the same object stays in tuples.
			tuple.setStartTime(start - tuple.getDuration());
			f1 = tuple.getStartTimeString();
			tuple.setStartTime(start);
			// Seconds to hours with one decimal; e.g. 27000 s gives "7.5".
			f3 = String.format(Locale.US, "%.1f", tuple.getDuration() / 3600f);
		} else if (fitnessID == 10 || fitnessID == 14) {
			f3 = String.format(Locale.US, "%.1f", Config.DistK(tuple.getDistance()));
			f4 = tuple.getMeta();
			// meta "startId,endId" (the service's routes; manual bike entries have none)
			String[] ids = f4.split(",");
			if (ids.length == 2) {
				double[] p1 = locationDBUtil.getLatLng(Long.parseLong(ids[0]));
				double[] p2 = locationDBUtil.getLatLng(Long.parseLong(ids[1]));
				if (p1 != null && p2 != null) f4 += "," + p2[0] + "," + p2[1] + "," + p1[0] + "," + p1[1]; // end point first, as the adapter reads it
			}
		} else if (fitnessID == 11) {
			// Seconds to hours with one decimal, in the minutes field.
			f2 = String.format(Locale.US, "%.1f", tuple.getDuration() / 3600f);
			f4 = tuple.getMeta();
		} else if (fitnessID == 12) {
			f3 = Integer.toString(tuple.getCount());
			f4 = Config.DistKString(tuple.getDistance());
		}
		String DEL = ";";
		// Layout: "<date> (<weekday>);f1;f2;f3;f4;f5;;count", with field 6 left empty. The weekday
		// uses the default locale.
		return tuple.getStartDateString() + new SimpleDateFormat(" (EEE)").format(date) + DEL + f1 + DEL + f2 + DEL +
				f3 + DEL + f4 + DEL + f5 + DEL + DEL + tuple.getCount();
	}
}
