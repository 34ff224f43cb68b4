/*
 * Builds a dialog with a type spinner, a value field and a minutes field for the types it is
 * given, and saves the entry when OK is pressed. save writes a WorkoutItem row, adds it to the
 * per-type aggregate through WorkoutDBUtil, and sends local "updateFragment" broadcasts so that
 * open screens refresh. An exercise entry also updates the day's type-12 total, by creating it or
 * by adding to it. The types and names lists are filled in the same order, so a spinner position
 * indexes types directly. When the context is a WorkoutItemActivity, the new row is also pushed to
 * the head of its list.
 */
package com.obdenor.fitnessmate.alertdialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.obdenor.fitnessmate.Config;
import com.obdenor.fitnessmate.R;
import com.obdenor.fitnessmate.Utility;
import com.obdenor.fitnessmate.WorkoutDBUtil;
import com.obdenor.fitnessmate.WorkoutItemActivity;
import com.obdenor.fitnessmate.WorkoutItemDBUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds a record by hand: an exercise (count or distance, and minutes), a weight or a heart rate.
 */
public class ManualAddAlertDialog {
	private Context context;
	private List<Integer> types = new ArrayList<Integer>();
	private Spinner spinner;
	private EditText value, minutes;

	public ManualAddAlertDialog(Context context, List<Integer> list) {
		this.context = context;
		List<String> names = new ArrayList<String>();
		for (int fitnessID : list) {
			// ACT types are left out, except 8 and 13, which get their own value-only fields.
			if (!Config.FITNESS_SCORE[fitnessID].equals("ACT") || fitnessID == 8 || fitnessID == 13) {
				types.add(fitnessID);
				names.add(context.getString(Config.FITNESS_NAME[fitnessID]));
			}
		}

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		spinner = new Spinner(context);
		spinner.setId(R.id.manual_type);
		spinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, names));
		value = new EditText(context);
		value.setId(R.id.manual_value);
		value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		minutes = new EditText(context);
		minutes.setId(R.id.manual_minutes);
		minutes.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		minutes.setHint(R.string.manual_minutes);
		layout.addView(spinner);
		layout.addView(value);
		layout.addView(minutes);
		// At least one eligible type is expected, because index 0 is read here to set the first
		// hint.
		showFields(types.get(0));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				showFields(types.get(position));
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.manual_add);
		builder.setView(layout);
		builder.setNegativeButton(R.string.close_name, null);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The spinner position indexes types because names was filled in the same order.
				save(types.get(spinner.getSelectedItemPosition()));
			}
		});
		builder.create().show();
	}

	private void showFields(int fitnessID) {
		boolean isBody = fitnessID == 8 || fitnessID == 13;
		// Type 8 shows the weight unit, 13 shows "bpm", and the others show the score unit.
		value.setHint(fitnessID == 8 ? Config.getWeightUnit() : fitnessID == 13 ? "bpm" : Config.getScoreUnit(fitnessID));
		// Types 8 and 13 take no minutes field, so it is hidden for them.
		minutes.setVisibility(isBody ? View.GONE : View.VISIBLE);
	}

	private void save(int fitnessID) {
		String text = value.getText().toString();
		long now = System.currentTimeMillis() / 1000;
		WorkoutItemDBUtil workoutItemDBUtil = new WorkoutItemDBUtil(context);
		WorkoutDBUtil workoutDBUtil = new WorkoutDBUtil(context);
		long newTupleId;
		try {
			if (fitnessID == 8) {
				float weightKg = Config.WeightFloat2(text);
				// The weight goes in the distance column, with duration and count at 0.
				newTupleId = workoutItemDBUtil.insertTuple(8, now, 0, 0, weightKg, 0f, "");
				workoutDBUtil.appendTuple(newTupleId, 8, 0, 0, weightKg, now);
				updateFragment(1, 8, false);
			} else if (fitnessID == 13) {
				int bpm = Integer.parseInt(text);
				// The bpm goes in the count column.
				newTupleId = workoutItemDBUtil.insertTuple(13, now, 0, bpm, 0f, 0f, "");
				workoutDBUtil.appendTuple(newTupleId, 13, 0, bpm, 0f, now);
				updateFragment(1, 13, false);
			} else {
				int count = 0;
				float dist = 0;
				// Distance is entered in the display unit, the inverse of Config.DistK.
				if (Config.FITNESS_SCORE[fitnessID].equals("DIST")) dist = Float.parseFloat(text) * 1000f / (Config.isKm ? 1f : 0.621f);
				else count = Integer.parseInt(text);
				// Minutes to seconds, rounded: 12.5 gives 750. An empty or unreadable field throws
				// before anything is stored.
				long duration = Math.round(Float.parseFloat(minutes.getText().toString()) * 60);
				// The calorie helper takes milliseconds, so the seconds are scaled by 1000.
				float cal = Utility.calorieCal(fitnessID, dist, duration * 1000, Config.weight);
				// The record starts now (s), as a detected one is stored when it stops.
				newTupleId = workoutItemDBUtil.insertTuple(fitnessID, now, duration, count, dist, cal, "");
				workoutDBUtil.appendTuple(newTupleId, fitnessID, duration, count, dist, now);
				updateFragment(2, fitnessID, true);

				// the day's fitness total, as SensorListenerService.updateOnStop keeps it
				if ((int) workoutItemDBUtil.getTodaySum(12, 4) == 0) {
					long fitTupleId = workoutItemDBUtil.insertTuple(12, now, duration, count, dist, cal, "");
					workoutDBUtil.appendTempTuple(fitTupleId, 12, now);
				} else {
					// Otherwise the amounts are added to the latest type-12 row.
					workoutItemDBUtil.updateTuplePedo(workoutItemDBUtil.getLastTupleId(12), count, duration, dist, cal, true);
				}
				updateFragment(1, 12, false);
			}
		} catch (NumberFormatException e) {
			// empty or unreadable: nothing is saved
			return;
		}
		// Reached only after a successful save; the NumberFormatException path returns before this
		// point.
		if (context instanceof WorkoutItemActivity) ((WorkoutItemActivity) context).addHead(newTupleId);
	}

	private void updateFragment(int fragmentIdx, int listIdx, boolean mode) {
		// Sent through LocalBroadcastManager, so only receivers inside this app get it.
		Intent intent = new Intent("updateFragment");
		intent.putExtra("fragmentIdx", fragmentIdx);
		intent.putExtra("listIdx", listIdx);
		intent.putExtra("mode", mode);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
