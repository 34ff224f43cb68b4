/*
 * Feeds simulated sensor streams to SensorListenerService and to its gyroscope and accelerometer
 * listeners. feed() sends samples 20 ms apart, either through the shadow SensorManager to every
 * registered listener or straight to one listener, advancing the main looper the same 20 ms so
 * timed work inside the app runs; sine and pulses build the waveforms. setUp fixes a walk goal of
 * 10 steps with the automatic goal off. The tests cover gyroscope repetition counting and type
 * choice, step counter and accelerometer steps, sleep from night stillness, the day reset,
 * notifications and the gyroscope's sleep and wake cycle.
 */
package com.obdenor.fitnessmate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.IntFunction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MotionServiceTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
	private SharedPreferences prefs;
	private WorkoutItemDBUtil items;
	/**
	 * Sample timestamp in nanoseconds, starting at 1 s and growing 20 ms per sample; tests reset
	 * it or jump it forward.
	 */
	private long ns = 1000000000L;
	private final List<String> calls = new ArrayList<>();

	@Before
	public void setUp() {
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// A goal of 10 steps lets a few counter steps reach it.
		prefs.edit().putBoolean("automaticGoal", false).putInt("walkGoal", 10).commit();
		items = new WorkoutItemDBUtil(ctx);
		Config.isRep = false;
	}

	private Sensor start(int... types) {
		for (int type : types) shadowOf(sm).addSensor(ShadowSensor.newInstance(type));
		Robolectric.buildService(SensorListenerService.class).create();
		// Returns the first type's default sensor, the one feed() sends events for.
		return sm.getDefaultSensor(types[0]);
	}

	private void broadcast(String action) {
		ctx.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	// n samples 20 ms apart, to the service's listeners (sensor) or to one listener; the app clock follows
	private void feed(Object to, int n, IntFunction<float[]> values) {
		// A direct listener still needs a sensor on the event, so a gyroscope instance is made.
		Sensor s = to instanceof Sensor ? (Sensor) to : ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		for (int i = 0; i < n; i++) {
			ns += 20000000L;
			android.hardware.SensorEvent ev = SensorEventBuilder.newBuilder().setSensor(s).setTimestamp(ns).setValues(values.apply(i)).build();
			if (to instanceof Sensor) shadowOf(sm).sendSensorEventToListeners(ev);
			else ((SensorEventListener) to).onSensorChanged(ev);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	private static IntFunction<float[]> sine(int axis, int periodSamples, float amp, float base) {
		// A sine of amp around base on one axis; a period of 100 samples lasts 2 s.
		return i -> { float[] v = {0, 0, base}; v[axis] += amp * (float) Math.sin(2 * Math.PI * i / periodSamples); return v; };
	}

	private static IntFunction<float[]> pulses(int everySamples) {
		// Two samples of 14 in every everySamples, else gravity, so pulses(30) gives one peak each
		// 600 ms.
		return i -> new float[]{0, 0, i % everySamples < 2 ? 14f : 9.81f};
	}

	private List<String> spoken() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
	}

	private Notification noti(int id) {
		return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	@Test
	public void fitnessRepsAreAnnouncedCountedAndStored() {
		prefs.edit().putBoolean("isFitnessStarted", true).commit();
		Sensor gyro = start(Sensor.TYPE_GYROSCOPE);
		broadcast("DutyCycle");
		// 800 samples of period 100 make 8 reps of 2 s; the following 8 s of zero rate end the
		// set.
		feed(gyro, 800, sine(0, 100, 2.5f, 0)); // 8 slow x-axis repetitions: squat
		feed(gyro, 400, sine(0, 100, 0, 0));
		// The type is announced, then running counts such as 5 and 8.
		assertTrue(spoken().containsAll(List.of("Squat detected", "5", "8")));
		assertEquals("Good job! Squat. 8 reps.", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		WorkoutItemDBTuple squat = items.getLastTuple(0);
		assertEquals(8, squat.getCount());
		// 8 reps of 2 s give 16 s, also added to the day's ID 12 total.
		assertEquals(16, squat.getDuration());
		WorkoutDBTuple total = new WorkoutDBUtil(ctx).getTuple(0);
		assertEquals(1, total.getTotalWorkout());
		assertEquals(8, total.getTotalRep());
		assertEquals(16, items.getLastTuple(12).getDuration());
		// The repetition flag is cleared once the set ends.
		assertFalse(Config.isRep);
	}

	@Test
	public void stepCounterGrowsWalkEntryWithClampedStepTimeAndNotifiesGoalOnce() {
		shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true);
		Sensor counter = start(Sensor.TYPE_STEP_COUNTER);
		// Restart the clock so the first counter sample lands at 20 ms.
		ns = 0;
		feed(counter, 1, i -> new float[]{100});
		ns += 24000000000L; // 12 steps in 24 s: 2000 ms a step, counted as 1000
		feed(counter, 1, i -> new float[]{112});
		Notification goal = noti(0);
		assertEquals("Walk goal met: 10 steps", goal.extras.getString(Notification.EXTRA_TITLE));
		// With feed's own 20 ms the gap is 200 ms.
		ns += 180000000L; // 2 steps in 200 ms, counted as 250 ms each
		feed(counter, 1, i -> new float[]{114});
		// The same notification object, so the goal is not announced twice.
		assertSame(goal, noti(0));
		WorkoutItemDBTuple walk = items.getLastTuple(7);
		assertEquals(14, walk.getCount());
		// 12 × 1000 ms plus 2 × 250 ms is 12.5 s, stored as 12.
		assertEquals(12, walk.getDuration());
		float d1000 = Utility.distCal(7, 1000, Config.height), d250 = Utility.distCal(7, 250, Config.height);
		assertEquals(12 * d1000 + 2 * d250, walk.getDistance(), 0.01f);
		assertEquals(12 * Utility.calorieCalPedo(d1000, 1000, Config.height, Config.weight)
				+ 2 * Utility.calorieCalPedo(d250, 250, Config.height, Config.weight), walk.getCalorie(), 0.01f);
	}

	@Test
	public void accelerometerStepsGrowWalkEntry() {
		Sensor accel = start(Sensor.TYPE_ACCELEROMETER);
		broadcast("DutyCycle");
		// 600 samples with a peak every 30 give 20 steps 600 ms apart.
		feed(accel, 600, pulses(30)); // 20 steps 600 ms apart
		WorkoutItemDBTuple walk = items.getLastTuple(7);
		assertEquals(20, walk.getCount());
		assertEquals(20 * Utility.distCal(7, 600, Config.height), walk.getDistance(), 0.01f);
		assertTrue(walk.getCalorie() > 0);
		// 20 steps pass the goal of 10, so notification 0 is posted.
		assertNotNull(noti(0));
	}

	private void setClock(Calendar c, int day, int hour, int minute) {
		// Only day, hour and minute vary between the tests' calls.
		c.set(2024, Calendar.JUNE, day, hour, minute, 0);
		SystemClock.setCurrentTimeMillis(c.getTimeInMillis());
	}

	// Motion, then stillness that the accelerometer listener reports as the end of the bout
	private void bout(Sensor accel, int movingSamples) {
		broadcast("DutyCycle");
		// Motion is a z-axis sine around gravity with a 7-sample period; 150 still samples follow,
		// 3 s.
		feed(accel, movingSamples, sine(2, 7, 3f, 9.81f));
		feed(accel, 150, sine(2, 7, 0, 9.81f));
	}

	@Test
	@org.robolectric.annotation.Config(instrumentedPackages = "com.obdenor.fitnessmate") // app code reads the test's clock
	public void nightStillnessEndedByWakingStoresSleepButNapAndDayStillnessDoNot() {
		Calendar c = Calendar.getInstance();
		setClock(c, 10, 12, 0);
		Sensor accel = start(Sensor.TYPE_ACCELEROMETER);
		// Noon bout first; each later bout ends the stillness since the one before.
		bout(accel, 150);
		setClock(c, 10, 12, 50); // 50 min: under the hour
		bout(accel, 150);
		setClock(c, 10, 23, 0); // 10 h of day: too little night weight
		bout(accel, 150);
		// None of the three gaps stored a sleep record.
		assertEquals(0, new WorkoutDBUtil(ctx).getTuple(9).getTotalWorkout());
		setClock(c, 11, 10, 0); // 11 h of night, then 80 s awake
		// 4000 samples at 20 ms are the 80 s awake; 23:00 to 10:00 is the 11 h of sleep.
		bout(accel, 4000);
		WorkoutItemDBTuple sleep = items.getLastTuple(9);
		assertEquals(11f, sleep.getDuration() / 3600f, 0.1f);
		assertEquals(1, sleep.getCount());
		assertEquals(1, new WorkoutDBUtil(ctx).getTuple(9).getTotalWorkout());
		// Speech about the sleep comes later, so the looper runs 8 s more.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		assertTrue(spoken().contains("You slept for "));
	}

	@Test
	public void resetWorkoutUICommitsDayAndBeginsNewWalkEntry() {
		shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true);
		Sensor counter = start(Sensor.TYPE_STEP_COUNTER);
		// The walk entry the service made at start.
		long walkId = items.getLastTupleId(7);
		feed(counter, 1, i -> new float[]{100});
		ns += 1500000000L;
		feed(counter, 1, i -> new float[]{103}); // odd: still pending in the service
		items.insertTuple(12, System.currentTimeMillis() / 1000 - 86400, 2100, 0, 500f, 0f, ""); // yesterday's fitness total
		broadcast("resetWorkoutUI");
		// Yesterday's day total is committed into ID 12's totals, carrying its 500 distance.
		assertEquals(500f, new WorkoutDBUtil(ctx).getTuple(12).getTotalDist(), 0);
		// The 3 pending steps land on the old walk entry before it is committed.
		assertEquals(3, items.getTuple(walkId).getCount());
		WorkoutDBTuple total = new WorkoutDBUtil(ctx).getTuple(7);
		assertEquals(1, total.getTotalWorkout());
		assertEquals(3, total.getTotalRep());
		assertNotEquals(walkId, items.getLastTupleId(7));
		// A new, empty walk entry replaces it for the new day.
		assertEquals(0, items.getLastTuple(7).getCount());
	}

	@Test
	public void statusNotificationShowsTodaysSteps() {
		prefs.edit().putBoolean("prefNotification", true).commit();
		items.insertTuple(7, System.currentTimeMillis() / 1000, 600, 1234, 900f, 50f, "");
		start(Sensor.TYPE_ACCELEROMETER);
		// With prefNotification on, notification 1 shows today's walk count.
		assertEquals("1234 steps", noti(1).extras.getString(Notification.EXTRA_INFO_TEXT));
	}

	// Gyroscope rule: the run's period band and dominant axis pick the type; irregular runs, or
	// detection switched off, pick none
	private int classify(int axis, int... periodSamples) {
		// An empty period list switches detection off and falls back to period 100.
		Config.isFitnessStarted = periodSamples.length > 0;
		// Stays -1 when onStart never fires.
		final int[] type = {-1};
		GyroEventListener l = new GyroEventListener(ctx);
		l.setOnMotionListener(recorder(type));
		int[] p = periodSamples.length > 0 ? periodSamples : new int[]{100};
		// Six runs of one period each; with two periods they alternate.
		for (int rep = 0; rep < 6; rep++) feed(l, p[rep % p.length], sine(axis, p[rep % p.length], 2.5f, 0));
		return type[0];
	}

	@Test
	public void gyroClassifiesRunsByPeriodBandAndAxis() {
		// Period 100 (2 s) on axes 0, 1, 2 gives types 0, 1, 2; period 20 on axis 0 gives 4;
		// period 40 gives 14 on axis 1 and 3 on axis 2.
		assertEquals(0, classify(0, 100));
		assertEquals(1, classify(1, 100));
		assertEquals(2, classify(2, 100));
		assertEquals(4, classify(0, 20));
		assertEquals(14, classify(1, 40));
		assertEquals(3, classify(2, 40));
		// Alternating periods, or detection off, picks no type.
		assertEquals(-1, classify(0, 40, 100));
		assertEquals(-1, classify(0));
	}

	private AccelEventListener accelRecorder() {
		AccelEventListener l = new AccelEventListener(ctx);
		l.setOnAccelListener(new AccelEventListener.OnAccelListener() {
			public void onPause() { }
			public void onWakeup(long d) { }
			public void onSleep(long d) { }
			public void onStep(long count, long ms) { calls.add(count + "x" + ms); }
		});
		return l;
	}

	@Test
	public void accelCountsStepsOnlyAtWalkingCadence() {
		// Each feed uses a fresh listener; calls collects all their step reports.
		feed(accelRecorder(), 80, pulses(8)); // 160 ms apart: too fast
		feed(accelRecorder(), 600, pulses(120)); // 2400 ms apart: too slow
		assertTrue(calls.isEmpty());
		feed(accelRecorder(), 150, pulses(25));
		// At 500 ms cadence the first report carries 4 steps, then one step at a time.
		assertEquals(List.of("4x500", "1x500", "1x500"), calls);
	}

	private GyroEventListener.OnMotionListener recorder(final int[] type) {
		return new GyroEventListener.OnMotionListener() {
			public void onStart(int id, int count) { type[0] = id; }
			public void onUpdate(boolean u, long d) { }
			public void onStop() { }
			public void onPause() { calls.add("pause"); }
			// Durations are rounded down to 100 ms to absorb sample timing.
			public void onWakeup(long d) { calls.add("wakeup " + d / 100 * 100); }
			public void onSleep(long d) { calls.add("sleep " + d / 100 * 100); }
		};
	}

	@Test
	public void gyroSleepsAfterTwoSecondsStillPausesThenWakesWithStillTime() {
		GyroEventListener l = new GyroEventListener(ctx);
		l.setOnMotionListener(recorder(new int[1]));
		feed(l, 150, i -> new float[]{1f, 0, 0}); // 3 s moving
		feed(l, 100, i -> new float[3]); // the filtered rate stays above the motion level for one sample
		// Moving from the first sample gives wakeup with 0 still time.
		assertEquals(List.of("wakeup 0"), calls);
		feed(l, 2, i -> new float[3]);
		// Two more still samples put it to sleep after 3 s of motion, then pause it.
		assertEquals(List.of("wakeup 0", "sleep 3000", "pause"), calls);
		assertFalse(l.isActive);
		ns += 60000000000L; // unregistered for a minute
		feed(l, 1, i -> new float[]{1f, 0, 0});
		// 60 s plus about 2 s of stillness before the pause makes 62000.
		assertEquals("wakeup 62000", calls.get(3));
		assertTrue(l.isActive);
	}
}
