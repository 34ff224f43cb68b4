// Stand-in for Google Play services' activity recognition client (not served by any registry here).
// connect() reports onConnected at once; requestActivityUpdates keeps the PendingIntent, and
// deliver() sends a result through it, as the real service would when it has recognised an activity.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesClient;

public class ActivityRecognitionClient implements GooglePlayServicesClient {
	private static PendingIntent lastRequest;

	private final Context context;
	private final ConnectionCallbacks callbacks;
	private boolean connected;

	/**
	 * failedListener is ignored, so this stub never reports a failed connection, unlike the real
	 * client.
	 */
	public ActivityRecognitionClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		this.context = context;
		this.callbacks = callbacks;
	}

	public void connect() {
		connected = true;
		// onConnected runs at once inside connect(), whereas the real client connects
		// asynchronously and calls back later.
		callbacks.onConnected(null);
	}

	public void disconnect() {
		connected = false;
		callbacks.onDisconnected();
	}

	/**
	 * The interval is ignored, and the PendingIntent goes into one static field shared by every
	 * client, replacing any earlier request; a call made before connect() is dropped.
	 */
	public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
		if (connected) lastRequest = callbackIntent;
	}

	public void removeActivityUpdates(PendingIntent callbackIntent) {
		if (lastRequest != null && lastRequest.equals(callbackIntent)) lastRequest = null;
	}

	/** Sends a result to the PendingIntent last requested; false when nothing is requested. */
	public static boolean deliver(Context context, ActivityRecognitionResult result) {
		if (lastRequest == null) return false;
		try {
			lastRequest.send(context, 0, result.toIntent());
			return true;
		} catch (PendingIntent.CanceledException e) {
			return false;
		}
	}
}
