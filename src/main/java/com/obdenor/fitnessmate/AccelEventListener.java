/*
 * Turns accelerometer samples into motion events and step counts for the registered
 * OnAccelListener. Each sample's magnitude is low-pass filtered, and a slowly tracked gravity
 * baseline is subtracted from it. The signed residual goes first to findStep and then to a motion
 * state machine that reports onWakeup, onSleep and onPause. The listener must be set before
 * samples arrive, because onSensorChanged calls it without a null check. forceWakeup only raises a
 * flag, which the next sample turns into a hold time.
 */
package com.obdenor.fitnessmate;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Accelerometer listener: motion and stillness from the acceleration beyond gravity, and steps from its
 * peaks at walking cadence.
 */
public class AccelEventListener implements SensorEventListener {

	public interface OnAccelListener {
		void onPause();
		void onWakeup(long duration);
		void onSleep(long duration);
		void onStep(long count, long timeDuration);
	}

	private static final float MOTION_MS2 = 0.6f;     // acceleration beyond gravity above this is motion
	private static final long STILL_MS = 2000;        // no motion this long ends a bout: onSleep
	private static final long PAUSE_MS = 1000;        // still this long since (re)registration: onPause
	private static final long FORCE_HOLD_MS = 10000;  // after forceWakeup, stay registered this long to count steps
	private static final float CUTOFF_HZ = 5f;        // low-pass filter of the magnitude
	private static final float GRAVITY_ALPHA = 0.005f; // slow tracking of the gravity baseline
	private static final float STEP_HIGH_MS2 = 1.5f;  // a step peak starts above this...
	private static final float STEP_LOW_MS2 = 0.5f;   // ...and ends below this (hysteresis)
	private static final long STEP_MIN_MS = 250, STEP_MAX_MS = 2000; // walking cadence
	private static final int STEP_RUN = 4;            // steps in cadence before any is counted

	public boolean isActive = false;
	private OnAccelListener listener;
	/**
	 * alpha starts at the 50 Hz value until setFreqParameters replaces it: 1 - exp(-2π·5/50) ≈
	 * 0.47. mag starts equal to gravity, so the first residual is near zero.
	 */
	private float alpha = lowPassAlpha(50f), gravity = SensorManager.GRAVITY_EARTH, mag = gravity;
	/**
	 * All times are sensor timestamps in ns. positivePeakTime is the last sample that showed
	 * motion, and lastStepTime is the peak of the last step candidate.
	 */
	private long sensorTime, activeSince, positivePeakTime, moveStart, holdUntil, peakTime, lastStepTime, runTime;
	private boolean moving, inPeak, forced;
	private float peakValue;
	private int runLen;

	public AccelEventListener(Context context) {
	}

	public void setOnAccelListener(OnAccelListener listener) {
		this.listener = listener;
	}

	// z, x, y: a sample at rest taken as the gravity baseline (kept only if it is near 1 g)
	public void setFreqParameters(float freq, long positivePeakTime, float z, float x, float y) {
		alpha = lowPassAlpha(freq);
		// Math.max keeps a later motion time already seen here over an older one passed in.
		this.positivePeakTime = Math.max(this.positivePeakTime, positivePeakTime);
		float g = (float) Math.sqrt(x * x + y * y + z * z);
		// For example, a rest sample of 9.7 m/s² is within 2 of 9.81 and becomes the baseline,
		// while 12.5 is ignored.
		if (Math.abs(g - SensorManager.GRAVITY_EARTH) < 2f) gravity = g;
	}

	public long getPositivePeakTime() {
		return positivePeakTime;
	}

	public long getSensorTime() {
		return sensorTime;
	}

	// The gyroscope saw motion: stay registered for FORCE_HOLD_MS from the next sample to catch steps
	public void forceWakeup() {
		forced = true;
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
		// isActive is false at the start and after onPause, so this marks a (re)registration and
		// restarts the pause timer.
		if (!isActive) {
			isActive = true;
			activeSince = t;
		}
		if (forced) {
			forced = false;
			// The hold is 10 s × 1e6 = 1e10 ns after this sample; the pause branch below waits
			// until it has passed.
			holdUntil = t + FORCE_HOLD_MS * 1000000L;
		}
		float[] v = event.values;
		// Each sample moves mag a fraction alpha of the way toward the raw magnitude.
		mag += alpha * ((float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]) - mag);
		// At 0.005 per sample the baseline needs about 200 samples to follow a change, so short
		// bursts barely move it.
		gravity += GRAVITY_ALPHA * (mag - gravity);
		float a = mag - gravity;

		// Steps are checked on every sample, whatever the motion state.
		findStep(t, a);
		if (Math.abs(a) > MOTION_MS2) {
			if (!moving) {
				moving = true;
				moveStart = t;
				// Reports the gap since the last known motion in ms, or 0 when no earlier motion
				// time is known.
				listener.onWakeup(positivePeakTime > 0 && positivePeakTime < t ? ms(t - positivePeakTime) : 0);
			}
			positivePeakTime = t;
		} else if (moving) {
			if (ms(t - positivePeakTime) >= STILL_MS) {
				moving = false;
				// The bout runs from its first motion sample to its last one; the 2 s of stillness
				// are not counted.
				listener.onSleep(ms(positivePeakTime - moveStart));
			}
		} else if (t >= holdUntil && ms(t - Math.max(activeSince, positivePeakTime)) >= PAUSE_MS) {
			isActive = false;
			listener.onPause();
		}
	}

	// A step is a peak of the acceleration above STEP_HIGH_MS2; STEP_RUN of them in cadence
	// (STEP_MIN_MS..STEP_MAX_MS apart) are reported together, and every one after that on its own.
	private void findStep(long t, float a) {
		// The two thresholds keep noise around one level from splitting a peak in two.
		if (!inPeak && a > STEP_HIGH_MS2) {
			inPeak = true;
			peakValue = 0;
		}
		if (!inPeak) return;
		// The highest sample of the peak gives the step's time.
		if (a > peakValue) {
			peakValue = a;
			peakTime = t;
		}
		if (a >= STEP_LOW_MS2) return;
		inPeak = false;
		// Before the first step lastStepTime is 0, so dt is huge, but runLen is 0 then anyway.
		long dt = ms(peakTime - lastStepTime);
		// A first or out-of-cadence peak starts a new run of 1 at this peak.
		if (runLen == 0 || dt < STEP_MIN_MS || dt > STEP_MAX_MS) {
			runLen = 1;
			runTime = peakTime;
		} else if (++runLen == STEP_RUN) {
			// Peaks at 0, 500, 1000 and 1500 ms report 4 steps with (1500 - 0) / 3 = 500 ms as
			// their mean interval.
			listener.onStep(STEP_RUN, ms(peakTime - runTime) / (STEP_RUN - 1));
		} else if (runLen > STEP_RUN) {
			listener.onStep(1, dt);
		}
		// Every peak, counted or not, becomes the reference for the next interval.
		lastStepTime = peakTime;
	}

	private static long ms(long ns) {
		// Integer division truncates, so 1999999 ns gives 1 ms.
		return ns / 1000000L;
	}
}
