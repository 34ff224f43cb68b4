/*
 * Broadcasts the most probable activity of each recognition result as a readable name together
 * with its confidence. Intents that carry no result are ignored.
 */
package com.obdenor.fitnessmate;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * Receives activity recognition results and broadcasts the most probable activity by name, for
 * SensorListenerService's route mode.
 */
public class ActivityRecognitionService extends IntentService {

	public ActivityRecognitionService() {
		super("ActivityRecognitionService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ActivityRecognitionResult.hasResult(intent)) {
			DetectedActivity activity = ActivityRecognitionResult.extractResult(intent).getMostProbableActivity();
			// SensorListenerService listens for this action; the action string must match on both
			// sides.
			Intent i = new Intent("com.obdenor.fitnessmate.ACTIVITY_RECOGNITION_DATA");
			i.putExtra("Activity", getType(activity.getType()));
			i.putExtra("Confidence", activity.getConfidence());
			sendBroadcast(i);
		}
	}

	/**
	 * The name goes out instead of the int code; any type not listed here, such as walking or
	 * running, becomes "Unknown".
	 */
	private String getType(int type) {
		if (type == DetectedActivity.IN_VEHICLE) return "In Vehicle";
		if (type == DetectedActivity.ON_BICYCLE) return "On Bicycle";
		if (type == DetectedActivity.ON_FOOT) return "On Foot";
		if (type == DetectedActivity.STILL) return "Still";
		if (type == DetectedActivity.TILTING) return "Tilting";
		return "Unknown";
	}
}
