/*
 * Tracks one candidate stay as a running sum of fixes plus a start and end time. The caller starts
 * a candidate with reStart, feeds fixes through placeTest, and asks startDetect whether the dwell
 * time has passed. endDetect ends a started place and leaves its data for reading. placeInit and
 * placeInitInstant restore or create a place that is already started.
 */
package com.obdenor.fitnessmate;

/**
 * A stay. Rules (chosen): a fix belongs to the place when it lies within RADIUS_M (or its own
 * accuracy, if larger) of the running average of the place's fixes; the service drops fixes less
 * accurate than 150 m before they get here. A candidate becomes a place (startDetect) once the
 * stay has lasted DWELL_MS. Times in ms.
 */
public class GisPlace {
	static final double RADIUS_M = 150;
	static final long DWELL_MS = 10 * 60 * 1000L;

	private long startTime, endTime;
	/**
	 * The avg methods divide these sums by n, so they are meaningful only while n > 0.
	 */
	private double sumLat, sumLng, sumAcc;
	private int n;
	private boolean started;
	private String addr = "Unknown Place";

	// Restores today's last place from its row (meta "lat,lng,acc,address"), as ongoing.
	public void placeInit(WorkoutItemDBTuple tuple) {
		String[] m = tuple.getMeta().split(",", 4);
		// The row stores seconds, which are multiplied by 1000 to get ms. The limit of 4 keeps
		// commas in the address inside m[3].
		reStart(tuple.getStartTime() * 1000, Double.parseDouble(m[0]), Double.parseDouble(m[1]), Double.parseDouble(m[2]));
		endTime = tuple.getEndTime() * 1000;
		started = true;
		// The stored address replaces the default only when Utility.addressParse makes something
		// non-empty of it.
		if (m.length > 3 && !Utility.addressParse(m[3]).equals("")) addr = m[3];
	}

	public void placeInitInstant(long time, double lat, double lng, double acc) {
		reStart(time, lat, lng, acc);
		started = true;
	}

	// A new candidate at this fix.
	public void reStart(long time, double lat, double lng, double acc) {
		// Start and end are equal, so a fresh candidate lasts 0 ms.
		startTime = endTime = time;
		sumLat = lat;
		sumLng = lng;
		sumAcc = acc;
		n = 1;
		started = false;
	}

	public void placeReset() {
		// With n at 0, placeTest and startDetect return false until the next reStart.
		n = 0;
		started = false;
	}

	// True when the fix matches; it then joins the average and extends the stay.
	public boolean placeTest(long time, double lat, double lng, double acc) {
		// A fix 200 m from the average matches if its accuracy is 300 m, but not if it is 50 m.
		if (n == 0 || GisMath.getDistMeter(avgLat(), avgLng(), lat, lng) > Math.max(RADIUS_M, acc)) return false;
		sumLat += lat;
		sumLng += lng;
		sumAcc += acc;
		n++;
		// Math.max keeps a fix that arrives out of order from shortening the stay.
		endTime = Math.max(endTime, time);
		return true;
	}

	public boolean startDetect(long time) {
		// A candidate begun at 0 ms starts at a test time of 600000 ms; after that started is
		// true, so it reports true only once.
		if (started || n == 0 || time - startTime < DWELL_MS) return false;
		started = true;
		return true;
	}

	// time is not needed: the stay goes on while it is started (onResume passes 0).
	public boolean extendDetect(long time) {
		return started;
	}

	// A started place was left; its times and average stay for onStopPlace until reStart.
	public boolean endDetect(long time) {
		if (!started) return false;
		started = false;
		return true;
	}

	public boolean isSignficant() {
		return started;
	}

	public long getDurationSafe() {
		// The result is clamped at 0 in case the setters leave the end before the start.
		return Math.max(0, endTime - startTime);
	}

	public double avgLat() {
		return sumLat / n;
	}

	public double avgLng() {
		return sumLng / n;
	}

	public double avgAcc() {
		return sumAcc / n;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long time) {
		startTime = time;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long time) {
		endTime = time;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}
}
