// Stand-in for Google Play Services (see README.md): not served on the registries here.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/** Entry point of activity recognition. */
public final class ActivityRecognition {
	public static final Api API = new Api();
	public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi();

	private ActivityRecognition() {
	}
}
