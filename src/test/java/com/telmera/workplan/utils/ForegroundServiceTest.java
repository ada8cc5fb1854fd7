/*
 * Runs the foreground service through the module and checks its notification, wake lock, memory
 * trim reports and its watcher for a killed app. The watcher runs on its own threads, which are
 * found by their stack frames, so the tests sleep or poll for it. Where the watcher would end the
 * process, an exit blocker installed in setUp stands in the way. After each test the watcher
 * threads get time to finish, and only then is the previous security manager restored.
 */
package com.telmera.workplan.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.cyvemex.workplan.Events;
import com.cyvemex.workplan.ExitBlocker;
import com.cyvemex.workplan.R;
import com.cyvemex.workplan.WorkplanActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {
	private Application app;
	private ActivityManager activityManager;
	private UtilsModule module;
	/**
	 * Security manager that was in place before the blocker; restore puts it back.
	 */
	private SecurityManager previous;

	@Before
	public void startApp() {
		app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(WorkplanActivity.class).setup();
		activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		module = new UtilsModule();
		// The watcher ends the process when the app is gone; here that would end the tests.
		previous = ExitBlocker.install();
	}

	@After
	public void restore() throws InterruptedException {
		// Waits up to five seconds per watcher thread, so none is still running when the real
		// security manager comes back.
		for (Thread thread : watchers()) {
			thread.join(5000);
		}
		System.setSecurityManager(previous);
	}

	/**
	 * Lists every live thread with a frame in any nested or anonymous class of ForegroundService.
	 * A thread with several such frames is listed more than once.
	 */
	private static List<Thread> watchers() {
		List<Thread> found = new ArrayList<>();
		Thread.getAllStackTraces().forEach((thread, stack) -> {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().startsWith(ForegroundService.class.getName() + "$")) {
					found.add(thread);
				}
			}
		});
		return found;
	}

	/**
	 * Starts the service through the module, checks that the intent it sent names
	 * ForegroundService, and runs create and one start command on it.
	 */
	private ServiceController<ForegroundService> start() {
		module.startForegroundService();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ForegroundService.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildService(ForegroundService.class, started).create().startCommand(0, 1);
	}

	@Test
	public void runsInTheForegroundReportsTrimMemoryAndStops() throws Exception {
		// A running task with the app's activity at its base is what makes the watcher find the
		// app alive.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName(app, WorkplanActivity.class);
		task.isRunning = true;
		shadowOf(activityManager).setTasks(Collections.singletonList(task));
		ServiceController<ForegroundService> controller = start();
		ForegroundService service = controller.get();

		Notification ongoing = shadowOf(service).getLastForegroundNotification();
		assertEquals(R.drawable.workplan_status_icon, ongoing.getSmallIcon().getResId());
		assertEquals(UtilsModule.DEFAULT_CHANNEL_ID, ongoing.getChannelId());
		// The latest wake lock from the shadow power manager is taken to be the one the service
		// acquired.
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());

		Events trims = Events.listen(module, UtilsModule.TRIM_MEMORY_EVENT);
		service.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
		assertEquals(UtilsModule.TRIM_MEMORY_RUNNING_LOW, trims.await(1).get("trimLevelName"));
		// The trim time is expected in UTC to the second: a four-digit year, month, day, a T,
		// hours, minutes, seconds and a Z.
		assertTrue(module.getLastTrimLevelTime().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
		// onLowMemory is reported as the complete trim level and arrives as the second trim event.
		service.onLowMemory();
		assertEquals(UtilsModule.TRIM_MEMORY_COMPLETE, trims.await(2).get("trimLevelName"));

		// The watcher has found the app running at least once.
		Thread.sleep(1500);
		assertFalse(watchers().isEmpty());
		module.stopForegroundService();
		// The stop is expected to go through the main looper, which has to run before the stopped
		// service is recorded.
		ShadowLooper.idleMainLooper();
		assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		controller.destroy();
		// Destroying the service releases the wake lock it held since start.
		assertFalse(wakeLock.isHeld());
	}

	@Test
	public void killedAppGetsTheRestartNotification() throws Exception {
		// With no tasks the app looks gone to the watcher, which is expected to post the restart
		// notification under id 0.
		shadowOf(activityManager).setTasks(Collections.emptyList());
		start();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Polls for up to about three seconds (300 × 10 ms), because the watcher posts from its
		// own thread.
		for (int i = 0; i < 300 && shadowOf(notifications).getNotification(0) == null; i++) {
			Thread.sleep(10);
		}
		Notification restart = shadowOf(notifications).getNotification(0);
		assertNotNull(restart);
		assertEquals(UtilsModule.ALERT_CHANNEL_ID, restart.getChannelId());
	}

	@Test
	public void trimLevelsHaveTheirNames() {
		int[] levels = { ComponentCallbacks2.TRIM_MEMORY_COMPLETE, ComponentCallbacks2.TRIM_MEMORY_MODERATE,
			ComponentCallbacks2.TRIM_MEMORY_BACKGROUND, ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN,
			ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL, ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW,
			ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE, 1 };
		String[] names = { UtilsModule.TRIM_MEMORY_COMPLETE, UtilsModule.TRIM_MEMORY_MODERATE, UtilsModule.TRIM_MEMORY_BACKGROUND,
			UtilsModule.TRIM_MEMORY_UI_HIDDEN, UtilsModule.TRIM_MEMORY_RUNNING_CRITICAL, UtilsModule.TRIM_MEMORY_RUNNING_LOW,
			UtilsModule.TRIM_MEMORY_RUNNING_MODERATE, UtilsModule.TRIM_MEMORY_UNKNOWN };
		for (int i = 0; i < levels.length; i++) {
			assertEquals(names[i], ForegroundService.convertTrimMemoryLevelToName(levels[i]));
		}
	}
}
