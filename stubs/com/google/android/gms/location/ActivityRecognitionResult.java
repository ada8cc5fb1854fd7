// Stand-in for Google Play Services (see README.md): not served on the registries here.
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;

/** A detection, as it travels in an intent. */
public class ActivityRecognitionResult implements Serializable {
	static final String EXTRA_RESULT = "com.google.android.gms.location.ActivityRecognitionResult";

	private final DetectedActivity mostProbableActivity;

	public ActivityRecognitionResult(DetectedActivity mostProbableActivity, long time, long elapsedRealtimeMillis) {
		this.mostProbableActivity = mostProbableActivity;
	}

	public static boolean hasResult(Intent intent) {
		return intent != null && intent.hasExtra(EXTRA_RESULT);
	}

	public static ActivityRecognitionResult extractResult(Intent intent) {
		return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA_RESULT) : null;
	}

	public DetectedActivity getMostProbableActivity() {
		return mostProbableActivity;
	}
}
