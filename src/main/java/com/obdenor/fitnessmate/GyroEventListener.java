/*
 * Turns gyroscope samples into motion events and, while fitness is on, into counted repetitions.
 * Each axis is low-pass filtered, and the rate is the length of the filtered vector. findPeak
 * turns excursions of the rate into repetitions, and onRep groups like ones into a run,
 * classifying the run after RUN_REPS of them. A classified run sends onStart, onUpdate for each
 * later repetition, and onStop from endRun. The motion state machine sends onWakeup, onSleep and
 * onPause as in the accelerometer listener, but never pauses during a run.
 */
package com.obdenor.fitnessmate;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Gyroscope listener: motion and stillness from the rotation rate, and, while Config.isFitnessStarted,
 * repetitions (positive peaks of the dominant axis) grouped into runs and classified into an exercise.
 */
public class GyroEventListener implements SensorEventListener {

	public interface OnMotionListener {
		void onStart(int fitnessID, int count);
		void onUpdate(boolean updated, long timeDuration);
		void onStop();
		void onPause();
		void onWakeup(long duration);
		void onSleep(long duration);
	}

	private static final float MOTION_RAD_S = 0.3f;   // filtered rate above this is motion (a phone at rest reads ~0.02)
	private static final long STILL_MS = 2000;        // no motion this long ends a bout: onSleep
	private static final long PAUSE_MS = 1000;        // still this long since (re)registration: onPause
	private static final float CUTOFF_HZ = 5f;        // low-pass filter of each axis
	private static final float PEAK_RAD_S = 1.0f;     // a peak starts above this rate...
	private static final float PEAK_END_RAD_S = 0.4f; // ...and ends below this one (hysteresis)
	private static final long REP_MIN_MS = 300, REP_MAX_MS = 4000; // period range of a repetition
	private static final float PERIOD_TOL = 0.3f;     // a like repetition is within 30% of the run's period
	private static final int RUN_REPS = 4;            // like repetitions needed to classify a run
	private static final int STOP_PERIODS = 3;        // the run ends after 3 periods without a repetition...
	private static final long STOP_MIN_MS = 5000;     // ...but not before 5 s
	// Rule: the period band (fast < 600 ms, medium < 1200 ms, slow) and the dominant axis (x, y, z)
	// pick the type: fast: jump rope, treadmill, hula hoop; medium: elliptical, bike, hula hoop;
	// slow: squat, sit-up, push-up.
	private static final long[] BAND_MS = {600, 1200};
	/**
	 * Rows are the period bands and columns the x, y and z axes; a period of 800 ms on y falls in
	 * band 1, column 1, giving 14.
	 */
	private static final int[][] TYPE_BY_BAND_AXIS = {{4, 6, 3}, {5, 14, 3}, {0, 1, 2}};

	public boolean isActive = false;
	private OnMotionListener listener;
	private float alpha = lowPassAlpha(50f);
	/**
	 * The filtered rate per axis in rad/s; its sign at a peak decides whether the peak counts.
	 */
	private final float[] f = new float[3];
	private long sensorTime, activeSince, positivePeakTime, moveStart;
	private boolean moving, inPeak, peakPositive;
	private float peakRate;
	/**
	 * fitnessID is -1 while no run is classified.
	 */
	private int peakAxis, runAxis, runLen, fitnessID = -1;
	/**
	 * runPeriod is the run's smoothed repetition period in ms.
	 */
	private long peakTime, lastRepTime, runPeriod;

	public GyroEventListener(Context context) {
	}

	public void setOnMotionListener(OnMotionListener listener) {
		this.listener = listener;
	}

	// positivePeakTime (ns, sensor clock): the last motion known to the service; a later one seen here wins
	public void setFreqParameters(float freq, long positivePeakTime) {
		alpha = lowPassAlpha(freq);
		this.positivePeakTime = Math.max(this.positivePeakTime, positivePeakTime);
	}

	public long getPositivePeakTime() {
		return positivePeakTime;
	}

	public long getSensorTime() {
		return sensorTime;
	}

	private static float lowPassAlpha(float freq) {
		return (float) (1 - Math.exp(-2 * Math.PI * CUTOFF_HZ / freq));
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		long t = event.timestamp;
		sensorTime = t;
		if (!isActive) {
			isActive = true;
			activeSince = t;
		}
		// The dominant axis is the one with the largest filtered magnitude; on a tie the lower
		// index wins.
		int axis = 0;
		for (int i = 0; i < 3; i++) {
			f[i] += alpha * (event.values[i] - f[i]);
			if (Math.abs(f[i]) > Math.abs(f[axis])) axis = i;
		}
		float rate = (float) Math.sqrt(f[0] * f[0] + f[1] * f[1] + f[2] * f[2]);

		if (Config.isFitnessStarted) findPeak(t, rate, axis);
		// This check runs even when fitness is off, so a run still ends. A period of 800 ms waits
		// max(2400, 5000) = 5000 ms, and one of 2000 ms waits 6000 ms.
		if (fitnessID != -1 && ms(t - lastRepTime) > Math.max(STOP_PERIODS * runPeriod, STOP_MIN_MS)) endRun();

		if (rate > MOTION_RAD_S) {
			if (!moving) {
				moving = true;
				moveStart = t;
				// Reports the gap since the last known motion in ms, or 0 when none is known.
				listener.onWakeup(positivePeakTime > 0 && positivePeakTime < t ? ms(t - positivePeakTime) : 0);
			}
			positivePeakTime = t;
		} else if (moving) {
			if (ms(t - positivePeakTime) >= STILL_MS) {
				moving = false;
				// The bout runs from its first motion sample to its last one, without the 2 s of
				// stillness.
				listener.onSleep(ms(positivePeakTime - moveStart));
			}
		} else if (fitnessID == -1 && ms(t - Math.max(activeSince, positivePeakTime)) >= PAUSE_MS) { // no pause during a run
			isActive = false;
			listener.onPause();
		}
	}

	// A peak is an excursion of the rate above PEAK_RAD_S; it counts as a repetition when its dominant axis
	// is positive at the top, so a back-and-forth movement gives one repetition.
	private void findPeak(long t, float rate, int axis) {
		if (!inPeak && rate > PEAK_RAD_S) {
			inPeak = true;
			peakRate = 0;
		}
		if (!inPeak) return;
		if (rate > peakRate) {
			peakRate = rate;
			peakAxis = axis;
			// The axis and its sign are taken at the highest sample of the peak.
			peakPositive = f[axis] > 0;
			peakTime = t;
		}
		if (rate < PEAK_END_RAD_S) {
			inPeak = false;
			if (peakPositive) onRep(peakAxis, peakTime);
		}
	}

	private void onRep(int axis, long t) {
		// On the first repetition runLen is 0, so the result counts as unlike whatever dt is.
		long dt = ms(t - lastRepTime);
		boolean like = runLen > 0 && axis == runAxis && dt >= REP_MIN_MS && dt <= REP_MAX_MS
				&& (runLen < 2 || Math.abs(dt - runPeriod) <= PERIOD_TOL * runPeriod);
		if (!like) {
			// An unlike repetition ends any classified run and starts a new one at this
			// repetition.
			if (fitnessID != -1) endRun();
			runLen = 1;
			runAxis = axis;
		} else {
			runLen++;
			// The second repetition sets the period; later ones move it a quarter of the way, so
			// 1000 then 1200 gives (3000 + 1200) / 4 = 1050.
			runPeriod = runLen == 2 ? dt : (3 * runPeriod + dt) / 4;
			if (fitnessID != -1) listener.onUpdate(true, dt);
			else if (runLen >= RUN_REPS) {
				// Classification happens once, at the fourth like repetition, and reports all of
				// them.
				fitnessID = classify(runAxis, runPeriod);
				listener.onStart(fitnessID, runLen);
			}
		}
		// Every repetition, like or not, becomes the reference for the next interval.
		lastRepTime = t;
	}

	private static int classify(int axis, long periodMS) {
		int band = periodMS < BAND_MS[0] ? 0 : periodMS < BAND_MS[1] ? 1 : 2;
		return TYPE_BY_BAND_AXIS[band][axis];
	}

	private void endRun() {
		fitnessID = -1;
		// With runLen at 0, the next repetition starts a new run.
		runLen = 0;
		listener.onStop();
	}

	private static long ms(long ns) {
		return ns / 1000000L;
	}
}
