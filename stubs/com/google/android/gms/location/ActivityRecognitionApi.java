// Stand-in for Google Play Services (see README.md): not served on the registries here.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

/** Keeps the pending intent that detections are sent through, as Play Services does. */
public class ActivityRecognitionApi {
	private PendingIntent callbackIntent;

	public synchronized void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis,
		PendingIntent callbackIntent) {
		this.callbackIntent = callbackIntent;
	}

	public synchronized void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
		if (callbackIntent != null && callbackIntent.equals(this.callbackIntent)) {
			this.callbackIntent = null;
		}
	}

	/** A detection: the result goes in an intent through the registered pending intent; false when none. */
	public boolean deliver(Context context, ActivityRecognitionResult result) throws PendingIntent.CanceledException {
		PendingIntent target;
		synchronized (this) {
			target = callbackIntent;
		}
		if (target == null) {
			return false;
		}
		target.send(context, 0, new Intent().putExtra(ActivityRecognitionResult.EXTRA_RESULT, result));
		return true;
	}
}
