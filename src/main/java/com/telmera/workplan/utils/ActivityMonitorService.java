/*
 * Holds a partial wake lock from onCreate to onDestroy and is driven only by start intents of two
 * kinds. A configuration intent sets the forbidden activity types, confidence threshold, alert
 * text and timeout, then registers through ActivityRecognitionManager. Recognition results then
 * come back to this service as further start intents. Each result passes through onActivityUpdate,
 * which counts a streak of confident detections of one type. The third detection of a forbidden
 * type posts an alert and fires an event to JavaScript. notificationTimeStamp then holds back any
 * further alert until the timeout has passed.
 */
package com.telmera.workplan.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * This class is responsible for checking if an forbidden activity occurs.
 * In such case, it will show a notification during a period of time.
 */
public class ActivityMonitorService extends Service {

	private static final String TAG = "com.telmera.workplan.utils.ActivityMonitorService";
	/**
	 * These types are dropped before the confidence check, so they neither add to nor reset the
	 * current streak.
	 */
	private final List<Integer> IGNORED_ACTIVITIES = Arrays.asList(
		DetectedActivity.TILTING, DetectedActivity.UNKNOWN
	);
	private final int NOTIFICATION_ID = 198656;
	/**
	 * Consecutive confident detections of the same forbidden type needed before an alert is
	 * posted.
	 */
	private final int ACTIVITY_DETECTION_MIN_COUNT = 3;

	public static final String PARAM_ACTIVITY_UPDATE_INTERVAL_IN_SECONDS = "updateIntervalInSeconds";
	public static final String PARAM_FORBIDDEN_ACTIVITIES = "forbiddenActivities";
	public static final String PARAM_MIN_CONFIDENCE = "minConfidence";
	public static final String PARAM_NOTIFICATION_TEXT = "notificationText";
	public static final String PARAM_NOTIFICATION_TIMEOUT_IN_MINUTES = "notificationTimeoutInMinutes";

	private ActivityRecognitionManager activityRecognitionManager;
	private String notificationText;
	private NotificationManager notificationManager;
	private int notificationTimeoutInMinutes;
	/**
	 * Zero means no alert is posted; otherwise it is the time in milliseconds of the last alert,
	 * which the timeout check and onDestroy rely on.
	 */
	private long notificationTimeStamp;
	/**
	 * Type of the current streak; -1 until the first confident detection.
	 */
	private int currentActivityType;
	private int currentActivityCount;
	private List<Integer> forbiddenActivities;
	private int minConfidence;
	private PowerManager.WakeLock wakeLock;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "Creating service...");
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		setupWakeLock();
		setupDefaults();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "Destroying service...");
		if(wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		if(notificationTimeStamp != 0) {
			cancelNotification();
		}
		unregisterForActivityUpdates();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleIntent(intent);
		// START_NOT_STICKY: if the process is killed, the service is not recreated with a null
		// intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		stopSelf();
	}

	private void setupDefaults() {
		currentActivityType = -1;
		resetCurrentActivityCount();
		minConfidence = 60;
		// With null text and a zero timeout, showNotification posts nothing, so the defaults alone
		// never produce an alert.
		forbiddenActivities = Arrays.asList(DetectedActivity.IN_VEHICLE);
		notificationText = null;
		notificationTimeoutInMinutes = 0;
		notificationTimeStamp = 0L;
	}

	private void setupWakeLock() {
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		wakeLock.acquire();
	}

	protected void handleIntent(Intent intent) {
		// Results from the recognition pending intent are checked first; any other non-null intent
		// is read as configuration.
		if(ActivityRecognitionResult.hasResult(intent)) {
			onActivityUpdate(ActivityRecognitionResult.extractResult(intent));
		} else if(intent != null) {
			Bundle extras = intent.getExtras();
			int updateInterval = extras.getInt(PARAM_ACTIVITY_UPDATE_INTERVAL_IN_SECONDS);
			String[] forbiddenActivitiesStr = extras.getStringArray(PARAM_FORBIDDEN_ACTIVITIES);
			// The list is replaced, not merged; each string must parse as an int type constant, or
			// parseInt throws NumberFormatException.
			forbiddenActivities = new ArrayList<>();
			for(int i = 0; i < forbiddenActivitiesStr.length; i++) {
				forbiddenActivities.add(Integer.parseInt(forbiddenActivitiesStr[i]));
			}
			minConfidence = extras.getInt(PARAM_MIN_CONFIDENCE);
			notificationText = extras.getString(PARAM_NOTIFICATION_TEXT);
			notificationTimeoutInMinutes = extras.getInt(PARAM_NOTIFICATION_TIMEOUT_IN_MINUTES);

			// ActivityRecognitionManager.register unregisters first, so a new configuration
			// replaces the earlier registration.
			registerForActivityUpdates(updateInterval);
		}
	}

	private void onActivityUpdate(ActivityRecognitionResult activityResult) {
		DetectedActivity activity = activityResult.getMostProbableActivity();
		int type = activity.getType();
		Log.d(TAG, "Activity: " + type + " / Confidence: " + activity.getConfidence());

		if(IGNORED_ACTIVITIES.contains(type)) {
			Log.e(TAG, "Ignoring activity because of type.");
			return;
		}

		// The comparison is inclusive: with minConfidence 60, a confidence of 60 counts and 59
		// resets the streak.
		if(activity.getConfidence() >= minConfidence) {
			// A type change restarts the count: IN_VEHICLE, IN_VEHICLE, STILL leaves STILL at a
			// count of 1.
			if(currentActivityType != type) {
				resetCurrentActivityCount();
			}
			currentActivityType = type;
			currentActivityCount++;

			if(forbiddenActivities != null && forbiddenActivities.contains(type)) {
				if(currentActivityCount < ACTIVITY_DETECTION_MIN_COUNT) {
					Log.d(TAG, "Min number of activity detection not reached yet to show notification " +
							"(" + currentActivityCount + " of " + ACTIVITY_DETECTION_MIN_COUNT + ")");
					return;
				}

				long now = System.currentTimeMillis();
				long diff = now - notificationTimeStamp;

				if(notificationTimeStamp != 0) {
					// With a 5 minute timeout (300000 ms), a detection 120000 ms after the alert
					// is ignored; one at 360000 ms cancels it and posts a new one.
					if(diff < TimeUnit.MINUTES.toMillis(notificationTimeoutInMinutes)) {
						Log.d(TAG, "Ignoring forbidden action due to timeout");
						return;
					} else {
						Log.d(TAG, "A new notification must be displayed due to timeout");
						cancelNotification();
					}
				}
				showNotification(activity);
			}
		} else {
			resetCurrentActivityCount();
			Log.w(TAG, "Ignoring activity because of low confidence value. Min value: " + minConfidence);
		}
	}

	private void showNotification(DetectedActivity activity) {
		// Without both text and a positive timeout, nothing is posted and the count is not reset,
		// so every further forbidden detection tries again.
		if(notificationText != null && notificationTimeoutInMinutes > 0) {
			Log.d(TAG, "Showing notification...");
			Notification notification = UtilsModule.generateNotification(
				UtilsModule.ALERT_CHANNEL_ID,
				UtilsModule.ALERT_CHANNEL_NAME,
				notificationText,
				true,
				false,
				true,
				false
			);
			notificationManager.notify(NOTIFICATION_ID, notification);
			notificationTimeStamp = System.currentTimeMillis();
			// The count is reset so three more detections are needed; the timestamp opens the
			// timeout window.
			resetCurrentActivityCount();
			HashMap<String, Object> event = new HashMap<>();
			event.put("activityType", activity.getType());
			event.put("activityConfidence", activity.getConfidence());
			UtilsModule.fireEventToJs(UtilsModule.EVENT_FORBIDDEN_ACTIVITY_DETECTED, event);
		} else {
			Log.d(TAG, "Canceling notification, service not configured correctly.");
		}
	}

	private void cancelNotification() {
		Log.d(TAG, "Removing notification...");
		notificationManager.cancel(NOTIFICATION_ID);
		notificationTimeStamp = 0;
		resetCurrentActivityCount();
	}

	private void resetCurrentActivityCount() {
		currentActivityCount = 0;
	}

	private void registerForActivityUpdates(int updateInterval) {
		// Created once and reused across configuration intents.
		if(activityRecognitionManager == null) {
			activityRecognitionManager = new ActivityRecognitionManager();
		}
		activityRecognitionManager.register(getApplicationContext(), updateInterval);
	}

	private void unregisterForActivityUpdates() {
		if(activityRecognitionManager != null) {
			activityRecognitionManager.unregister();
		}
	}
}
