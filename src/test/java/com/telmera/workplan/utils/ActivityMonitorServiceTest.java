/*
 * Drives the activity monitor service the way Play Services would, and checks when it alerts that
 * a forbidden activity is going on. Each test starts with the monitor already configured through
 * the module: vehicle travel is forbidden, detections count from 70 confidence up, and repeat
 * alerts are held back for five minutes. The detect helper hands the running service one detection
 * at a time, through the same controller that setUp built. Alerts are seen in two places: the
 * posted notification and the module events that the alerts collector gathers.
 */
package com.telmera.workplan.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.cyvemex.workplan.Events;
import com.cyvemex.workplan.R;
import com.cyvemex.workplan.WorkplanActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.time.Duration;

import org.appcelerator.kroll.KrollDict;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** Instrumenting the module puts its clock on Robolectric's, which the timeout test moves on. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.telmera.workplan.utils")
public class ActivityMonitorServiceTest {
	/**
	 * Id the service is expected to post its alert under; both the alert test and the timeout test
	 * look it up.
	 */
	private static final int NOTIFICATION_ID = 198656;

	private Application app;
	private NotificationManager notifications;
	private UtilsModule module;
	/**
	 * Controller for the one monitor instance, so that every detect call reaches the same service
	 * and its running count.
	 */
	private ServiceController<ActivityMonitorService> service;
	/**
	 * Gathers every forbidden-activity event from setUp on, so a test counts alerts through
	 * received.
	 */
	private Events alerts;

	@Before
	public void startMonitor() {
		app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(WorkplanActivity.class).setup();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		module = new UtilsModule();
		alerts = Events.listen(module, UtilsModule.EVENT_FORBIDDEN_ACTIVITY_DETECTED);

		KrollDict options = new KrollDict();
		options.put("forbiddenActivities", new Object[] { String.valueOf(DetectedActivity.IN_VEHICLE) });
		options.put("minConfidence", 70);
		options.put("updateIntervalInSeconds", 10);
		options.put("notificationText", "Stop using the phone while driving");
		options.put("notificationTimeoutInMinutes", 5);
		// The module only asks for the service to start; the intent it sent carries the options
		// and is taken back to build the service by hand.
		module.startActivityMonitorService(options);
		Intent configuring = shadowOf(app).getNextStartedService();
		service = Robolectric.buildService(ActivityMonitorService.class, configuring).create().startCommand(0, 1);
	}

	/** Plays Play Services' on-device service, which isn't here: a detection, in an intent for the service. */
	private void detect(int type, int confidence) {
		ActivityRecognitionResult result = new ActivityRecognitionResult(new DetectedActivity(type, confidence),
			System.currentTimeMillis(), SystemClock.elapsedRealtime());
		// Each detection arrives as a new start command under the extra key Play Services uses, as
		// a recognition result would.
		service.withIntent(new Intent(app, ActivityMonitorService.class)
			.putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", result)).startCommand(0, 2);
	}

	@Test
	public void threeConfidentForbiddenDetectionsShowTheAlert() {
		detect(DetectedActivity.IN_VEHICLE, 90);
		detect(DetectedActivity.IN_VEHICLE, 80);
		assertNull(shadowOf(notifications).getNotification(NOTIFICATION_ID));
		// 70 equals minConfidence and still counts, so this third detection in a row is the one
		// that alerts.
		detect(DetectedActivity.IN_VEHICLE, 70);

		Notification alert = shadowOf(notifications).getNotification(NOTIFICATION_ID);
		assertNotNull(alert);
		assertEquals(R.drawable.workplan_status_icon, alert.getSmallIcon().getResId());
		assertEquals(DetectedActivity.IN_VEHICLE, alerts.await(1).get("activityType"));
		assertEquals(70, alerts.await(1).get("activityConfidence"));

		service.destroy();
		assertNull(shadowOf(notifications).getNotification(NOTIFICATION_ID));
	}

	@Test
	public void unregisterDropsAClientStillConnecting() {
		ActivityRecognitionManager manager = new ActivityRecognitionManager();
		manager.register(app, 10);
		GoogleApiClient client = ReflectionHelpers.getField(manager, "googleApiClient");
		assertTrue(client.isConnecting());
		manager.unregister();
		assertFalse(client.isConnecting());
	}

	@Test
	public void runsBreakOnLowConfidenceOrAnotherActivityButNotOnIgnoredOnes() {
		detect(DetectedActivity.IN_VEHICLE, 90);
		detect(DetectedActivity.IN_VEHICLE, 90);
		// 50 is under the minimum of 70, so this ends the run of two; the WALKING detection below
		// ends the next run of one.
		detect(DetectedActivity.IN_VEHICLE, 50);
		detect(DetectedActivity.IN_VEHICLE, 90);
		detect(DetectedActivity.WALKING, 90);
		detect(DetectedActivity.IN_VEHICLE, 90);
		detect(DetectedActivity.IN_VEHICLE, 90);
		assertTrue(alerts.received.isEmpty());

		// TILTING and UNKNOWN neither count nor break the run, so the two detections above and the
		// one after make three.
		detect(DetectedActivity.TILTING, 100);
		detect(DetectedActivity.UNKNOWN, 100);
		detect(DetectedActivity.IN_VEHICLE, 90);
		assertEquals(1, alerts.received.size());

		// A permitted activity never alerts, however long the run.
		for (int i = 0; i < 4; i++) {
			detect(DetectedActivity.WALKING, 90);
		}
		assertEquals(1, alerts.received.size());
	}

	@Test
	public void theTimeoutHoldsARepeatBack() {
		for (int i = 0; i < 3; i++) {
			detect(DetectedActivity.IN_VEHICLE, 90);
		}
		// Four minutes is inside the five-minute timeout, so the three detections after it raise
		// no second alert.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
		for (int i = 0; i < 3; i++) {
			detect(DetectedActivity.IN_VEHICLE, 90);
		}
		assertEquals(1, alerts.received.size());

		// Now six minutes have passed. A single detection alerts again, so the run built up during
		// the hold still counts.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
		detect(DetectedActivity.IN_VEHICLE, 90);
		assertEquals(2, alerts.received.size());
		assertNotNull(shadowOf(notifications).getNotification(NOTIFICATION_ID));
	}
}
