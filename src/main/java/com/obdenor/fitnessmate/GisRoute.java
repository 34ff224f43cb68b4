/*
 * Follows trips from a stream of location fixes. While idle, routeTest keeps an anchor; once a
 * trip runs, it extends the trip's end and decides when the trip stops. The return code tells the
 * caller what happened. waypointTest adds GPS fixes during a trip, and needWayPoint reports when
 * more are due. After a trip stops, the distance, speed and timing getters describe it, and the
 * transport checks read its average speed. routeInit restores a running trip, and routeInit2
 * anchors at a saved place.
 */
package com.obdenor.fitnessmate;

import java.util.ArrayList;
import java.util.List;

/**
 * A trip. Rules (chosen): while no trip runs, accurate fixes (<= 150 m) set the anchor, the spot
 * last stayed at (re-anchored when a fix lies 150..500 m off). A fix farther than START_M and than
 * its accuracy from the anchor starts a trip there (routeTest 1). Fixes beyond STOP_RADIUS_M (or
 * their accuracy) from the trip's end move it (3). The trip stops (2) when accurate fixes stay
 * within that radius for STOP_MS, or after GAP_MS without a move; under MIN_TRIP_M it is
 * discarded (5). An inaccurate fix that shows no move asks for GPS (4) when a waypoint is due.
 * Times in ms, speeds in km/h.
 */
public class GisRoute {
	static final double START_M = 500, STOP_RADIUS_M = 150, GOOD_ACC_M = 150, GPS_ACC_M = 100, MIN_TRIP_M = 1000;
	static final long STOP_MS = 10 * 60 * 1000L, GAP_MS = 60 * 60 * 1000L, WAYPOINT_MS = 10 * 60 * 1000L;
	static final float FLIGHT_KMH = 250, FLIGHT_M = 100000, BIKE_MIN_KMH = 6, BIKE_MAX_KMH = 30;

	private boolean started, anchored;
	private long startTime, endTime, anchorTime;
	private double startLat, startLng, endLat, endLng, anchorLat, anchorLng;
	/**
	 * totalDist is the sum of the legs in metres; maxSpeed is the fastest single leg in km/h.
	 */
	private float totalDist, maxSpeed;
	private final List<LocationPlace> waypoints = new ArrayList<LocationPlace>();

	// Restores a running trip from "startTime,startLat,startLng,endTime,endLat,endLng,".
	public void routeInit(String routeString) {
		String[] s = routeString.split(",");
		startTime = Long.parseLong(s[0]);
		startLat = Double.parseDouble(s[1]);
		startLng = Double.parseDouble(s[2]);
		endTime = Long.parseLong(s[3]);
		endLat = Double.parseDouble(s[4]);
		endLng = Double.parseDouble(s[5]);
		// After a restore, the distance is the straight line from start to end, and the waypoints
		// and maximum speed start over.
		totalDist = (float) GisMath.getDistMeter(startLat, startLng, endLat, endLng);
		maxSpeed = 0;
		started = true;
	}

	// Anchors at a place row (meta "lat,lng,acc,address") as of its end.
	public void routeInit2(WorkoutItemDBTuple place) {
		String[] m = place.getMeta().split(",");
		// Only fields 0 and 1 are read, so commas inside the address do not matter; the end time
		// is converted from s to ms.
		anchor(place.getEndTime() * 1000, Double.parseDouble(m[0]), Double.parseDouble(m[1]));
	}

	private void anchor(long time, double lat, double lng) {
		anchored = true;
		anchorTime = time;
		anchorLat = lat;
		anchorLng = lng;
	}

	public int routeTest(long time, double lat, double lng, double acc) {
		if (!started) {
			if (!anchored) {
				// Without an anchor, the first accurate fix only sets one.
				if (acc <= GOOD_ACC_M) anchor(time, lat, lng);
				return 0;
			}
			double d = GisMath.getDistMeter(anchorLat, anchorLng, lat, lng);
			// A fix 600 m off with 200 m accuracy starts a trip; the same distance with 800 m
			// accuracy does not.
			if (d > START_M && d > acc) {
				started = true;
				// The trip starts at the anchor's place and time, so the first leg runs from the
				// anchor to this fix.
				startTime = endTime = anchorTime;
				startLat = endLat = anchorLat;
				startLng = endLng = anchorLng;
				totalDist = maxSpeed = 0;
				waypoints.clear();
				move(time, lat, lng);
				return 1;
			}
			if (acc <= GOOD_ACC_M) {
				if (d > STOP_RADIUS_M) anchor(time, lat, lng);
				else anchorTime = time;
			}
			return 0;
		}
		// The gap is measured from the last move, not from the last fix.
		boolean gap = time - endTime >= GAP_MS;
		// With the end at some point, a fix 400 m away with 100 m accuracy moves the trip, while
		// one 120 m away does not.
		if (!gap && GisMath.getDistMeter(endLat, endLng, lat, lng) > Math.max(STOP_RADIUS_M, acc)) {
			move(time, lat, lng);
			return 3;
		}
		// On a stop, the trip keeps its last move as its end, and the anchor takes that position
		// with the current time.
		if (gap || (acc <= GOOD_ACC_M && time - endTime >= STOP_MS)) {
			started = false;
			anchor(time, endLat, endLng);
			// A trip under 1000 m is reported as 5, which the caller may discard.
			return totalDist < MIN_TRIP_M ? 5 : 2;
		}
		return (acc > GOOD_ACC_M && needWayPoint()) ? 4 : 0;
	}

	private void move(long time, double lat, double lng) {
		// Fixes not later than the end are ignored, which also keeps the speed from dividing by
		// zero.
		if (time <= endTime) return;
		double d = GisMath.getDistMeter(endLat, endLng, lat, lng);
		// For example, 1000 m in 120000 ms gives 1000 / 120000 × 3600 = 30 km/h.
		maxSpeed = Math.max(maxSpeed, (float) (d / (time - endTime) * 3600));
		totalDist += d;
		endTime = time;
		endLat = lat;
		endLng = lng;
	}

	// GPS fixes (<= 100 m) during a trip become waypoints and move the trip's end.
	public boolean waypointTest(long time, double lat, double lng, double acc) {
		if (!started || acc > GPS_ACC_M || time < startTime) return false;
		waypoints.add(new LocationPlace(time, lat, lng, acc));
		// Waypoints within 150 m of the end are kept, but they do not move it.
		if (GisMath.getDistMeter(endLat, endLng, lat, lng) > STOP_RADIUS_M) move(time, lat, lng);
		return true;
	}

	// A running trip without a waypoint in the last WAYPOINT_MS.
	public boolean needWayPoint() {
		if (!started) return false;
		// The check compares against the trip's end time, not the current time.
		return waypoints.isEmpty() || endTime - waypoints.get(waypoints.size() - 1).getTime() > WAYPOINT_MS;
	}

	// 3 flight by speed and distance, else the mode the AR receiver stored (1 transport if none).
	public int getTransportMode2(int routeMode) {
		if (isAirplane()) return Config.MOT_AIRPLANE;
		return routeMode > Config.MOT_UNKNOWN ? routeMode : Config.MOT_CAR;
	}

	private float avgSpeed() {
		// For example, 50000 m over 3600000 ms gives 50 km/h; a trip of zero duration gives 0.
		return getDuration() > 0 ? totalDist / getDuration() * 3600 : 0;
	}

	public boolean isAirplane() {
		// A flight needs both more than 100 km and an average above 250 km/h.
		return totalDist > FLIGHT_M && avgSpeed() > FLIGHT_KMH;
	}

	public boolean isBike() {
		float v = avgSpeed();
		return v >= BIKE_MIN_KMH && v <= BIKE_MAX_KMH;
	}

	public boolean isStarted() {
		return started;
	}

	public int getMaxSpeed() {
		return Math.round(maxSpeed);
	}

	public float getTotalDist() {
		return totalDist;
	}

	public long getDuration() {
		return endTime - startTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public float getStartLat() {
		return (float) startLat;
	}

	public float getStartLng() {
		return (float) startLng;
	}

	public float getEndLat() {
		return (float) endLat;
	}

	public float getEndLng() {
		return (float) endLng;
	}

	public List<LocationPlace> getWaypoints() {
		// This is the live list, which is cleared when the next trip starts.
		return waypoints;
	}
}
