/*
 * Carries one WorkoutItem row in memory, with times and durations in seconds, and adds text
 * helpers used by the list and history rows. The constructor arguments follow the table's column
 * order, so the database reader can pass cursor columns straight through. Only startTime is
 * mutable; the activity moves it temporarily to format a different moment. The formatters that use
 * Locale.US keep AM/PM and decimal points stable for callers that cut or parse the text.
 */
package com.obdenor.fitnessmate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WorkoutItemDBTuple {
	private long id;
	private int fitnessID;
	private long startTime; // s
	private long duration; // s
	private int count;
	private float distance;
	private float calorie;
	private String meta;

	/**
	 * Arguments follow the column order of the create statement (_id to meta).
	 */
	public WorkoutItemDBTuple(long id, int fitnessID, long startTime, long duration, int count, float distance, float calorie, String meta) {
		this.id = id;
		this.fitnessID = fitnessID;
		this.startTime = startTime;
		this.duration = duration;
		this.count = count;
		this.distance = distance;
		this.calorie = calorie;
		this.meta = meta;
	}

	public long getId() { return id; }
	public int getFitnessID() { return fitnessID; }
	public long getStartTime() { return startTime; }
	public void setStartTime(long startTime) { this.startTime = startTime; }
	public long getDuration() { return duration; }
	public int getCount() { return count; }
	public float getDistance() { return distance; }
	public float getCalorie() { return calorie; }
	public String getMeta() { return meta; }
	/**
	 * End in seconds, e.g. start 1000 plus duration 600 gives 1600.
	 */
	public long getEndTime() { return startTime + duration; }

	// No spaces: history records split "<date> (<weekday>)" on " ".
	public String getStartDateString() {
		// Uses the default locale and time zone, so the date follows the device's local day.
		return new SimpleDateFormat("yyyy/MM/dd").format(new Date(startTime * 1000));
	}

	// Locale.US so the text always ends in AM/PM, which the history rows cut off as a unit.
	public String getStartTimeString() {
		return new SimpleDateFormat("h:mm a", Locale.US).format(new Date(startTime * 1000));
	}

	// Plain text (rows setText it), so it is the same text as getStartTimeString.
	public String getStartTimeStringItalic() {
		return getStartTimeString();
	}

	// whole minutes
	public String getDurationString() {
		// Rounds to the nearest minute: 89 s gives "1" and 90 s gives "2".
		return Long.toString(Math.round(duration / 60.0));
	}

	public String getScoreString() {
		// DIST types show the distance through Config's display conversion; every other kind shows
		// the count.
		if (Config.FITNESS_SCORE[fitnessID].equalsIgnoreCase("DIST")) return Config.DistKString(distance);
		return Integer.toString(count);
	}

	// Locale.US: FitnessFragment cuts " cal" and reads the rest with Float.parseFloat.
	public String getCalorieWithUnitString() {
		// E.g. 123.456 gives "123.5 cal".
		return String.format(Locale.US, "%.1f", calorie) + " cal";
	}
}
