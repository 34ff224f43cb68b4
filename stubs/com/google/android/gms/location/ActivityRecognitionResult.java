// Stand-in for Google Play services (not served by any registry here): the most probable activity,
// carried in an Intent's extras.
package com.google.android.gms.location;

import android.content.Intent;

public class ActivityRecognitionResult {
	private static final String EXTRA_TYPE = "com.google.android.gms.location.EXTRA_ACTIVITY_TYPE";
	private static final String EXTRA_CONFIDENCE = "com.google.android.gms.location.EXTRA_ACTIVITY_CONFIDENCE";

	private final DetectedActivity activity;

	public ActivityRecognitionResult(DetectedActivity activity) {
		this.activity = activity;
	}

	/**
	 * Only a single activity is held, so it is always the most probable; the real result also
	 * offers a list of probable activities.
	 */
	public DetectedActivity getMostProbableActivity() {
		return activity;
	}

	public static boolean hasResult(Intent intent) {
		return intent != null && intent.hasExtra(EXTRA_TYPE);
	}

	public static ActivityRecognitionResult extractResult(Intent intent) {
		if (!hasResult(intent)) return null;
		// A missing confidence reads as 0; the type is present, since hasResult checked it.
		return new ActivityRecognitionResult(new DetectedActivity(intent.getIntExtra(EXTRA_TYPE, DetectedActivity.UNKNOWN),
				intent.getIntExtra(EXTRA_CONFIDENCE, 0)));
	}

	/**
	 * Writes the two extras that extractResult reads back; ActivityRecognitionClient.deliver sends
	 * this Intent.
	 */
	Intent toIntent() {
		return new Intent().putExtra(EXTRA_TYPE, activity.getType()).putExtra(EXTRA_CONFIDENCE, activity.getConfidence());
	}
}
