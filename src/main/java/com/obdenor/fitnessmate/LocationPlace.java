/*
 * Immutable value for one fix; GisRoute stores these as the waypoints of a running trip.
 */
package com.obdenor.fitnessmate;

/**
 * One fix: time in ms, degrees, accuracy in metres.
 */
public class LocationPlace {
	private final long time;
	private final double latitude, longitude, accuracy;

	public LocationPlace(long time, double latitude, double longitude, double accuracy) {
		this.time = time;
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
	}

	public long getTime() {
		return time;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getAccuracy() {
		return accuracy;
	}
}
