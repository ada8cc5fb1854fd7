/*
 * Wraps a GoogleApiClient that requests activity recognition updates for a pending intent aimed at
 * ActivityMonitorService. Each result is delivered as a start intent to that service. register
 * tears down any earlier client and connects a new one; the request is made only later, in
 * onConnected. unregister removes the updates and disconnects.
 */
package com.telmera.workplan.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;

import java.util.concurrent.TimeUnit;

/**
 * This file manage the detection of the current user's activity.
 * Activity updates are delivered to ActivityMonitorService through a pending intent.
 */
public class ActivityRecognitionManager {

	private static final String TAG = "com.telmera.workplan.utils.ActivityRecognitionManager";

	private GoogleApiClient googleApiClient;
	private PendingIntent activityRecognitionPendingIntent;

	public void register(Context context, final int updateIntervalInSeconds) {
		// At most one client is active, so a second register call replaces the first.
		unregister();

		googleApiClient = new GoogleApiClient.Builder(context)
			.addApi(ActivityRecognition.API)
			.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
				@Override
				public void onConnected(Bundle bundle) {
					try {
						Log.d(TAG, "Requesting activity recognition updates, will update every " + updateIntervalInSeconds + " seconds....");
						Intent intent = new Intent(context, ActivityMonitorService.class);
						// Request code 0 with FLAG_UPDATE_CURRENT keeps reusing one pending
						// intent; results reach the service's onStartCommand.
						activityRecognitionPendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(
							googleApiClient,
							TimeUnit.SECONDS.toMillis(updateIntervalInSeconds),
							activityRecognitionPendingIntent
						);
					} catch (Throwable e) {
						Log.e(TAG, "Can't connect to activity recognition service", e);
					}
				}

				@Override
				public void onConnectionSuspended(int i) { }
			})
			.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
				@Override
				public void onConnectionFailed(ConnectionResult connectionResult) {
					Log.e(TAG, "Requesting activity recognition FAILED!");
				}
			})
			.build();

		// connect is asynchronous; register returns before onConnected runs.
		googleApiClient.connect();
	}

	public void unregister() {
		try {
			Log.d(TAG, "Stopping activity recognition updates");
			if(googleApiClient != null) {
				// Removal is only attempted while connected; a client still connecting is
				// disconnected too, so its onConnected never comes to register.
				if(googleApiClient.isConnected()) {
					ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(googleApiClient, activityRecognitionPendingIntent);
				}
				googleApiClient.disconnect();
			}
		} catch (Throwable e) {
			// Errors are logged and not rethrown, so register and onDestroy continue.
			Log.e(TAG, "Tried to unregister activity recognition updates", e);
		}
	}
}
