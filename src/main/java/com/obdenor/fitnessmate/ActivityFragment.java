/*
 * Builds the Activity tab: one ';'-separated row per id in Config.ACTIVITY_ORDER, read from
 * WorkoutItemDBUtil and held by WorkoutArrayAdapter. Tapping a row opens WorkoutItemActivity with
 * request code 100. A result with numUpdate > 0 rebuilds that row in place, and MainActivity calls
 * updateUI for changes from the service. getRow needs the context set in onCreateView, so neither
 * updateUI nor getRow works before the view is built.
 */
package com.obdenor.fitnessmate;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Locale;

public class ActivityFragment extends Fragment {
	private ListView listView;
	private WorkoutArrayAdapter workoutArrayAdapter;

	private Context context = null;

	private WorkoutItemDBUtil workoutItemDBUtil;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_activity, container, false);

		// The host activity supplies the names in getRow and starts the detail screen.
		context = getActivity();

		workoutItemDBUtil = new WorkoutItemDBUtil(context);

		workoutArrayAdapter = new WorkoutArrayAdapter(context, new ArrayList<String>());
		for (int fitnessID : Config.ACTIVITY_ORDER) {
			workoutArrayAdapter.addValue(getRow(fitnessID));
		}

		listView = (ListView) rootView.findViewById(R.id.listView1);
		listView.setAdapter(workoutArrayAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row is parsed with the same layout getRow writes: field 0 is the id and
				// field 2 the uncheck count.
				String[] splits = workoutArrayAdapter.getValue(position).split(";");
				int fitnessID = Integer.parseInt(splits[0]);
				int unCheckCount = Integer.parseInt(splits[2]);
				// This is the measure-4 sum that getRow starts from, taken even for id 7, whose
				// row shows measure 2 instead.
				int totalSet = (int) workoutItemDBUtil.getTodaySum(fitnessID, 4);

				// Config.traingFitnessIdx is left alone: these are not exercises.
				Intent histScreen = new Intent(context.getApplicationContext(), WorkoutItemActivity.class);
				histScreen.putExtra("fitnessIdx", fitnessID);
				histScreen.putExtra("uncheckCount", unCheckCount);
				histScreen.putExtra("totalSet", totalSet);
				startActivityForResult(histScreen, 100);
			}

		});
		return rootView;
	}

	/**
	 * listIdx is used as the fitness id both by getRow and by the adapter. mode picks the
	 * adapter's update over updateWithoutReorder; onActivityResult always passes false.
	 */
	public void updateUI(int listIdx, boolean mode) {
		if (mode) {
			workoutArrayAdapter.update(listIdx, getRow(listIdx));
		} else {
			workoutArrayAdapter.updateWithoutReorder(listIdx, getRow(listIdx));
		}
	}

	/**
	 * The row as WorkoutArrayAdapter.getView reads it: 0 id, 1 name, 2 uncheck count (walk: today's
	 * steps; others: today's entries), 3 date, 4 start time, 5 duration (sleep: sleep time), 6 score,
	 * 7 sleep: bed time, fitness: reps, 8 second measure, 9 sleep hours or fitness minutes.
	 */
	private String getRow(int fitnessID) {
		String date, time, duration, score, extra, ratio, raw;
		// The default count is today's sum of measure 4; only ids 7 and 11 use it differently
		// below.
		int uncheckCount = (int) workoutItemDBUtil.getTodaySum(fitnessID, 4);

		// Weight, heart rate and sleep show their latest record; the others that day's sums.
		WorkoutItemDBTuple lastTuple = (fitnessID == 8 || fitnessID == 9 || fitnessID == 13) ?
				workoutItemDBUtil.getLastTuple(fitnessID) : workoutItemDBUtil.getLastTupleDay(fitnessID);
		if (lastTuple != null) {
			date = lastTuple.getStartDateString();
			time = lastTuple.getStartTimeString();
			// Every row starts from these generic fields, and the id branches below replace some
			// of them.
			duration = lastTuple.getDurationString() + " min";
			score = Integer.toString(lastTuple.getCount());
			extra = " ";
			ratio = lastTuple.getCalorieWithUnitString();
			raw = Long.toString(lastTuple.getDuration());
			if (fitnessID == 7) {
				// For id 7 the count becomes today's sum of measure 2, and the ratio becomes the
				// distance with its unit.
				uncheckCount = (int) workoutItemDBUtil.getTodaySum(fitnessID, 2);
				ratio = Config.DistKString(lastTuple.getDistance()) + " " + Config.getDistUnit();
			} else if (fitnessID == 8) {
				score = Config.WeightString(lastTuple.getDistance());
				// Below the goal there is nothing left: 0.
				ratio = Config.WeightString(Math.max(0f, lastTuple.getDistance() - Config.weightGoal)) + " " + Config.getWeightUnit();
			} else if (fitnessID == 13) {
				ratio = score;
			} else if (fitnessID == 9) {
				duration = Utility.sleepTime(lastTuple.getDuration());
				// The stored duration is divided by 3600 to give hours: 27000 gives "7.5", which
				// serves as both raw and score.
				raw = String.format(Locale.US, "%.1f", lastTuple.getDuration() / 3600f);
				score = raw;
				// This moves the returned tuple's start back by the duration, giving the bed time
				// shown in extra.
				lastTuple.setStartTime(lastTuple.getStartTime() - lastTuple.getDuration());
				extra = lastTuple.getStartTimeString();
			} else if (fitnessID == 10) {
				// Locale.US: getView parses it.
				score = String.format(Locale.US, "%.1f", Config.DistK(lastTuple.getDistance()));
			} else if (fitnessID == 11) {
				// For id 11 the score shows the same count as field 2.
				score = Integer.toString(uncheckCount);
			} else if (fitnessID == 12) {
				score = Config.DistKString(lastTuple.getDistance());
				extra = lastTuple.getCount() + " reps";
				// Integer division gives whole units: 125 gives 2.
				raw = Long.toString(lastTuple.getDuration() / 60);
			}
		} else {
			uncheckCount = 0;
			// " " as in FitnessFragment: split drops trailing empty fields.
			raw = ratio = extra = score = duration = time = date = " ";
		}

		String DEL = ";";
		// Ten fields, each followed by ';', so split(";") yields indices 0 to 9 as getView and the
		// click handler read them.
		return fitnessID + DEL + context.getString(Config.FITNESS_NAME[fitnessID]) + DEL +
				uncheckCount + DEL + date + DEL + time + DEL + duration + DEL + score + DEL +
				extra + DEL + ratio + DEL + raw + DEL;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A missing numUpdate counts as 0, so a result without updates leaves the list alone.
		if (data != null && data.getIntExtra("numUpdate", 0) > 0) {
			updateUI(data.getIntExtra("fitnessIdx", 0), false);
		}
	}
}
