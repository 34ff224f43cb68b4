/*
 * Checks place and route detection from network locations fed to SensorListenerService's listener,
 * and GisPlace and GisRoute by themselves. Positions are metres north of a base point turned into
 * latitude with M, and times are minutes after t0. Geocoder is shadowed by Addresses so the app's
 * own geocoder returns a list each test sets, and AsyncTasks run inline on the caller. stay()
 * yields a 10-minute stay stored as a place (ID 11); trip() leaves it, moves 3 km and stops, which
 * stores a transport (ID 10) or bike (ID 14) record.
 */
package com.obdenor.fitnessmate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = LocationTest.Addresses.class)
public class LocationTest {
	/**
	 * With M, a point 1500 m north is LAT + 1500 * M; longitude never changes.
	 */
	static final double LAT = 37.42, LNG = -122.08, M = 1 / 111195.0; // degrees of latitude per metre
	static final long MIN = 60000;
	/**
	 * Three hours back, so every sample time up to minute 30 still lies before now.
	 */
	private final long t0 = System.currentTimeMillis() - 3 * 3600000L;
	private Context app;
	private LocationListener network;
	private WorkoutItemDBUtil items;

	// ShadowGeocoder keeps its answers per instance, and the app makes its Geocoder inside the task.
	@Implements(Geocoder.class)
	public static class Addresses {
		/**
		 * Static because the app makes a fresh Geocoder inside its task; setUp replaces the list
		 * each test.
		 */
		static List<Address> found = new ArrayList<Address>();

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			// Ignores coordinates and the maximum and returns whatever the test put in the list.
			return found;
		}
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Addresses.found = new ArrayList<Address>();
		// the app's second start is not the first run, so a place waits for its dwell time
		for (int run = 0; run < 2; run++) Robolectric.buildActivity(MainActivity.class).create().destroy();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Runs AsyncTasks on the calling thread, so address lookup finishes inside the listener
		// call.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Robolectric.buildService(SensorListenerService.class).create();
		// The network listener the service registered; tests call it directly instead of moving a
		// real provider.
		network = shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).get(0);
		items = new WorkoutItemDBUtil(app);
	}

	private void fix(double north, long minute) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(LAT + north * M);
		l.setLongitude(LNG);
		l.setAccuracy(30);
		l.setTime(t0 + minute * MIN);
		network.onLocationChanged(l);
		// Drains the looper so work posted from the listener, such as storing a record, is done
		// before asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void stay() {
		fix(0, 0);
		fix(20, 5);
		// Five minutes in there is no place yet; the third sample at minute 10 makes the stay 600
		// s long.
		assertNull(items.getLastTuple(11));
		fix(-20, 10);
	}

	@Test
	public void stayBecomesPlaceWithAddress() {
		Address a = new Address(Locale.US);
		a.setAddressLine(0, "1 Main St");
		Addresses.found.add(a);
		stay();
		WorkoutItemDBTuple p = items.getLastTuple(11);
		assertEquals(t0 / 1000, p.getStartTime());
		assertEquals(600, p.getDuration());
		String[] meta = p.getMeta().split(",");
		// The three samples at 0, +20 and -20 m average to LAT exactly, hence the tight tolerance.
		assertEquals(LAT, Double.parseDouble(meta[0]), 1e-6);
		assertEquals("1 Main St", meta[3]);
	}

	@Test
	public void singleLineAddressUnderKoreanLocale() {
		Locale saved = Locale.getDefault();
		Locale.setDefault(Locale.KOREA);
		Address a = new Address(Locale.KOREA);
		a.setCountryName("\ubbf8\uad6d"); // the country with its own line choice
		a.setAddressLine(0, "1 Main St");
		Addresses.found.add(a);
		try {
			stay();
		} finally {
			// Restored in finally so a failing assert cannot leave other tests in the Korean
			// locale.
			Locale.setDefault(saved);
		}
		assertTrue(items.getLastTuple(11).getMeta().endsWith(",1 Main St"));
	}

	@Test
	public void noAddressLeavesToastAndEntry() {
		stay();
		assertEquals("No address found", ShadowToast.getTextOfLatestToast());
		// With no address the place is still stored, its metadata ending in "MAP", and a toast
		// says so.
		assertTrue(items.getLastTuple(11).getMeta().endsWith(",MAP"));
	}

	private WorkoutItemDBTuple trip(boolean bike) {
		stay();
		// 1500 m at minute 15 is outside the stay, so a route starts from it.
		fix(1500, 15);
		if (bike) { // the route start asked the stand-in for updates; its result goes through ActivityRecognitionService
			assertTrue(ActivityRecognitionClient.deliver(app, new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.ON_BICYCLE, 90))));
			Intent sent;
			// Other services may have started too; skip until the ActivityRecognitionService
			// intent and run its handler directly.
			do sent = shadowOf((android.app.Application) app).getNextStartedService();
			while (!sent.getComponent().getClassName().equals(ActivityRecognitionService.class.getName()));
			Robolectric.buildService(ActivityRecognitionService.class).create().get().onHandleIntent(sent);
			shadowOf(Looper.getMainLooper()).idle();
		}
		fix(3000, 20);
		fix(3050, 25);
		// Still moving at minute 25 (3000 to 3050 m), so nothing is stored; stopped at 3000 m
		// until minute 30 ends the route.
		assertNull(items.getLastTuple(bike ? 14 : 10));
		fix(3000, 30);
		// The stay just closed is now the previous place record, and a new stay began where the
		// route stopped.
		assertEquals(600, items.getPrevTuple(11, items.getLastTupleId(11)).getDuration()); // the stay closed, a new one began
		return items.getLastTuple(bike ? 14 : 10);
	}

	@Test
	public void tripIsStoredAsTransport() {
		WorkoutItemDBTuple r = trip(false);
		assertEquals(1, r.getCount());
		// The route runs from minute 10, the stay's last sample, to minute 20 where it stopped:
		// 600 s over 3000 m; its metadata holds the first and last point IDs.
		assertEquals((t0 + 10 * MIN) / 1000, r.getStartTime());
		assertEquals(600, r.getDuration());
		assertEquals(3000, r.getDistance(), 1);
		String[] ids = r.getMeta().split(",");
		LocationDBUtil points = new LocationDBUtil(app);
		assertEquals(LAT, points.getLatLng(Long.parseLong(ids[0]))[0], 1e-4);
		assertEquals(LAT + 3000 * M, points.getLatLng(Long.parseLong(ids[1]))[0], 1e-4);
	}

	@Test
	public void onBicycleMakesItABikeRide() {
		// A bike ride stores count 2 where a plain trip stores 1, and no ID 10 record appears.
		assertEquals(2, trip(true).getCount());
		assertNull(items.getLastTuple(10));
	}

	@Test
	public void placeRadiusAndDwell() {
		GisPlace p = new GisPlace();
		p.reStart(0, LAT, LNG, 20);
		// 140 m out at 5 minutes is accepted; the next point lies 210 m from the new average,
		// rejected at accuracy 20 but accepted at 250.
		assertTrue(p.placeTest(5 * MIN, LAT + 140 * M, LNG, 20)); // within 150 m; average now 70 m north
		assertFalse(p.placeTest(6 * MIN, LAT + 280 * M, LNG, 20));
		assertTrue(p.placeTest(6 * MIN, LAT + 280 * M, LNG, 250)); // within its own accuracy
		assertFalse(p.startDetect(9 * MIN));
		assertTrue(p.placeTest(10 * MIN, LAT, LNG, 20));
		assertTrue(p.startDetect(10 * MIN));
		assertFalse(p.startDetect(11 * MIN)); // once
		assertTrue(p.extendDetect(0));
		// The stay lasts 10 minutes, from 0 to the sample at minute 10; endDetect then succeeds
		// once.
		assertEquals(10 * MIN, p.getDurationSafe());
		assertTrue(p.endDetect(12 * MIN));
		assertFalse(p.endDetect(12 * MIN));
		p.setStartTime(20 * MIN);
		// A start time after the recorded times gives 0, not a negative duration.
		assertEquals(0, p.getDurationSafe());
	}

	@Test
	public void routeStartAndStop() {
		GisRoute r = new GisRoute();
		assertEquals(0, r.routeTest(0, LAT, LNG, 30)); // anchor
		// 600 m is not a move while the sample's accuracy is 1000 m.
		assertEquals(0, r.routeTest(5 * MIN, LAT + 600 * M, LNG, 1000)); // not beyond its accuracy
		assertEquals(1, r.routeTest(10 * MIN, LAT + 600 * M, LNG, 30));
		assertEquals(4, r.routeTest(12 * MIN, LAT + 650 * M, LNG, 200)); // unclear fix: wants GPS
		assertTrue(r.waypointTest(13 * MIN, LAT + 600 * M, LNG, 10));
		assertEquals(0, r.routeTest(14 * MIN, LAT + 650 * M, LNG, 200));
		assertEquals(3, r.routeTest(15 * MIN, LAT + 1500 * M, LNG, 30));
		assertEquals(0, r.routeTest(24 * MIN, LAT + 1550 * M, LNG, 30));
		assertEquals(2, r.routeTest(25 * MIN, LAT + 1500 * M, LNG, 30)); // still for 10 min
		// The finished route spans its anchor at 0 to the stop at 15 minutes, 1500 m, with the one
		// waypoint accepted at 13 minutes.
		assertEquals(0, r.getStartTime());
		assertEquals(15 * MIN, r.getDuration());
		assertEquals(1500, r.getTotalDist(), 1);
		assertEquals(1, r.getWaypoints().size());
		assertEquals(1, r.routeTest(30 * MIN, LAT + 2100 * M, LNG, 30));
		// The new route started at 30 minutes ends after 600 m, too short to keep.
		assertEquals(5, r.routeTest(40 * MIN, LAT + 2100 * M, LNG, 30)); // 600 m: too short
		assertEquals(1, r.routeTest(45 * MIN, LAT + 3600 * M, LNG, 30));
		assertEquals(2, r.routeTest(110 * MIN, LAT + 9000 * M, LNG, 30)); // an hour without a fix
	}

	private GisRoute route(double km, long ms) {
		GisRoute r = new GisRoute();
		// A two-point route, each point as time,lat,lng: start at 0 and end km kilometres north
		// after ms.
		r.routeInit("0," + LAT + "," + LNG + "," + ms + "," + (LAT + km * 1000 * M) + "," + LNG + ",");
		return r;
	}

	@Test
	public void flightAndBikeSpeeds() {
		// 500 km in an hour, 500 km/h, is a flight; 300 km in two hours is 150 km/h and is not.
		assertTrue(route(500, 60 * MIN).isAirplane());
		assertEquals(3, route(500, 60 * MIN).getTransportMode2(2));
		assertFalse(route(300, 120 * MIN).isAirplane()); // 150 km/h
		assertFalse(route(90, 20 * MIN).isAirplane()); // fast but under 100 km
		// 15 km/h is a bike ride; 60 km/h and 3 km/h are not.
		assertTrue(route(15, 60 * MIN).isBike());
		assertFalse(route(60, 60 * MIN).isBike());
		assertFalse(route(3, 60 * MIN).isBike());
		assertEquals(2, route(60, 60 * MIN).getTransportMode2(2));
		assertEquals(1, route(60, 60 * MIN).getTransportMode2(0));
	}
}
