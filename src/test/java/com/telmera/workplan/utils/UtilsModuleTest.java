/*
 * Calls the utility module's methods one area at a time against Robolectric's system services:
 * process control, power and installer state, restart after a crash, location permissions, image
 * rotation, memory and storage figures, notifications and exit reasons. Each test builds the app's
 * activity first, since several of the methods work through it. A custom ActivityManager shadow
 * fixes the per-process memory figure, and memoryAndStorageFigures depends on that value. The
 * static restart-after-crash flag is reset by hand, because its value would otherwise carry over
 * from one test to the next.
 */
package com.telmera.workplan.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Debug;
import android.os.Environment;
import android.os.PowerManager;

import com.cyvemex.workplan.Events;
import com.cyvemex.workplan.ExitBlocker;
import com.cyvemex.workplan.R;
import com.cyvemex.workplan.WorkplanActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;

import org.appcelerator.kroll.KrollDict;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UtilsModuleTest.ProcessMemoryShadow.class)
public class UtilsModuleTest {
	/** Robolectric's ActivityManager, with the process memory a device reports. */
	@Implements(ActivityManager.class)
	public static class ProcessMemoryShadow extends ShadowActivityManager {
		@Implementation
		protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
			Debug.MemoryInfo info = new Debug.MemoryInfo();
			info.dalvikPss = 2048;
			return new Debug.MemoryInfo[] { info };
		}
	}

	private Application app;
	private WorkplanActivity activity;
	private UtilsModule module;

	@Before
	public void startApp() {
		app = RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(WorkplanActivity.class).setup().get();
		module = new UtilsModule();
	}

	@Test
	public void backgroundKillAndTestCrash() {
		module.sendAppToBackground();
		// The string here is only the assertion's failure message; the test checks nothing but
		// that a RuntimeException is thrown.
		assertThrows("Test Crash", RuntimeException.class, module::throwException);

		// The blocker is installed only around killWorkPlan, which is expected to throw
		// SecurityException where it would end the process.
		SecurityManager previous = ExitBlocker.install();
		try {
			assertThrows(SecurityException.class, module::killWorkPlan);
		} finally {
			System.setSecurityManager(previous);
		}
		// Before that exit, the module has already killed its own process by pid.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void powerDozePackageAndInstaller() {
		PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		assertFalse(module.isPowerSavingEnabled());
		shadowOf(power).setIsPowerSaveMode(true);
		assertTrue(module.isPowerSavingEnabled());

		assertFalse(module.isDozeDisabled());
		// Doze counts as disabled once the package is exempt from battery optimizations.
		shadowOf(power).setIgnoringBatteryOptimizations("com.cyvemex.workplan", true);
		assertTrue(module.isDozeDisabled());

		assertEquals("com.cyvemex.workplan", module.getPackageName());
		// With no installer recorded for the package, the module reports the string Unknown.
		assertEquals("Unknown", module.getInstallerName());
		app.getPackageManager().setInstallerPackageName("com.cyvemex.workplan", "com.android.vending");
		assertEquals("com.android.vending", module.getInstallerName());
	}

	@Test
	public void restartAfterCrashComesFromTheLaunchIntent() {
		// The flag is static and is set once from the launch intent, so it is cleared before each
		// launch that should set it again.
		UtilsModule.restartedAfterCrash = null;
		Intent restart = new Intent(app, WorkplanActivity.class).setAction(UtilsModule.INTENT_ACTION_RESTART_AFTER_CRASH)
			.putExtra(UtilsModule.EXTRA_BOOLEAN_RESTART_AFTER_CRASH, true);
		Robolectric.buildActivity(WorkplanActivity.class, restart).setup();
		assertTrue(module.isRestartedAfterCrash());
		// Marking the restart as handled clears the flag.
		module.setRestartedAfterCrash();
		assertFalse(module.isRestartedAfterCrash());

		UtilsModule.restartedAfterCrash = null;
		// The extra alone, without the restart action, does not count as a restart after a crash.
		Robolectric.buildActivity(WorkplanActivity.class, new Intent(app, WorkplanActivity.class)
			.putExtra(UtilsModule.EXTRA_BOOLEAN_RESTART_AFTER_CRASH, true)).setup();
		assertFalse(module.isRestartedAfterCrash());
	}

	@Test
	public void geoPermissionsAndTheirRequest() {
		Events calls = new Events();
		KrollDict callbacks = new KrollDict();
		callbacks.put("success", (org.appcelerator.kroll.KrollFunction) (self, args) -> calls.received.add("success"));
		callbacks.put("error", (org.appcelerator.kroll.KrollFunction) (self, args) -> calls.received.add("error"));
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With GPS disabled the error callback fires; once GPS is enabled the success callback
		// fires. The list checks both the callbacks and their order.
		module.checkGeoPermissions(callbacks);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		module.checkGeoPermissions(callbacks);
		assertEquals(List.of("error", "success"), calls.received);

		assertFalse(module.hasLocationPermissions());
		// With fine location granted, the background location still missing is asked for.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		assertFalse(module.hasLocationPermissions());
		Events answers = new Events();
		// Only fine location is held, so the request asks for background location alone under code
		// 104, and no answer comes until the result arrives.
		module.requestLocationPermissions(answers, null);
		assertTrue(answers.received.isEmpty());
		assertEquals(104, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertEquals(List.of(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
			List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		activity.onRequestPermissionsResult(104, new String[] { Manifest.permission.ACCESS_BACKGROUND_LOCATION },
			new int[] { PackageManager.PERMISSION_GRANTED });
		// The granted result passed back through the activity reaches the callback with code 0.
		assertEquals(0, answers.await(1).get("code"));

		assertTrue(module.hasLocationPermissions());
		// With everything held already, the callback given second is answered with code 0 at once,
		// without a new request.
		module.requestLocationPermissions(null, answers);
		assertEquals(0, answers.await(2).get("code"));
	}

	@Test
	public void rotateResizeImageRotatesScalesAndReplacesTheJpeg() throws Exception {
		File photo = new File(app.getCacheDir(), "photo.jpg");
		Bitmap landscape = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			landscape.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(photo.getPath());
		// Marks the 400 by 200 landscape JPEG as turned 90°.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();

		// The path is passed as a file URI. The 90° turn makes the picture 200 by 400, and the
		// expected result is that shape shrunk to a long side of 100, which is 50 by 100, written
		// back over the same file.
		assertTrue(module.rotateResizeImage("file://" + photo.getPath(), 100, 80));
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(photo.getPath(), bounds);
		assertEquals(50, bounds.outWidth);
		assertEquals(100, bounds.outHeight);

		// A plain path to a file that does not exist makes the call return false.
		assertFalse(module.rotateResizeImage(new File(app.getCacheDir(), "absent.jpg").getPath(), 100, 80));
	}

	@Test
	public void memoryAndStorageFigures() {
		ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// Memory is set in bytes: 4096 × 1024 bytes reads back as 4096 KB and 1024 × 1024 bytes as
		// 1024 KB.
		memory.totalMem = 4096L * 1024;
		memory.availMem = 1024L * 1024;
		shadowOf(activityManager).setMemoryInfo(memory);
		assertEquals(4096, module.getTotalMemoryKB());
		assertEquals(1024, module.getAvailableMemoryKB());
		// 2048 is the dalvikPss that ProcessMemoryShadow reports.
		assertEquals(2048, module.getMemoryUsageKB());
		// Heap size should equal allocated plus free heap, within 1 KB.
		assertEquals(module.getHeapSizeKB(), module.getHeapAllocKB() + module.getHeapFreeKB(), 1);

		// Registers 100 blocks, 20 of them free and 10 available. Robolectric's StatFs uses
		// 4096-byte blocks, so the 10 available blocks are 40960 bytes, read back as 40 KB.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 20, 10);
		assertEquals(10 * 4, module.getAvailableInternalMemorySize());

		KrollDict trim = module.getLatestTrimLevelInfo();
		assertEquals(module.convertTrimMemoryLevelToName((Integer) trim.get("lastTrimLevel")), trim.get("lastTrimLevelName"));
		// 10 is Android's TRIM_MEMORY_RUNNING_LOW level.
		assertEquals("runningLow", module.convertTrimMemoryLevelToName(10));
		// No trim has been reported in this test, and the time then reads as an empty string.
		assertEquals("", module.getLastTrimLevelTime());
	}

	@Test
	public void createNotificationUsesTheStatusIconAndCancelAllClearsIt() {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		module.createNotification(7, "Check the vehicle");
		Notification notification = shadowOf(notifications).getNotification(7);
		assertNotNull(notification);
		assertEquals(R.drawable.workplan_status_icon, notification.getSmallIcon().getResId());
		assertEquals(UtilsModule.ALERT_CHANNEL_ID, notification.getChannelId());
		assertEquals("Check the vehicle", shadowOf(notification).getContentText());
		// The notification is expected to carry an intent that fires when it is tapped.
		assertNotNull(notification.contentIntent);

		module.cancelAllNotifications();
		assertNull(shadowOf(notifications).getNotification(7));
	}

	@Test
	public void exitInfosAreEachReportedOnce() {
		ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// Called first for its effect on the module; its result is not checked.
		module.isLowMemoryKillReportSupported();
		assertTrue(module.getAppExitInfos().isEmpty());

		shadowOf(activityManager).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
			.setTimestamp(System.currentTimeMillis() + 60000).setReason(ApplicationExitInfo.REASON_LOW_MEMORY)
			.setDescription("lmk").build());
		KrollDict infos = module.getAppExitInfos();
		assertEquals(1, infos.size());
		// Entries are keyed by their index as a string, starting at 0.
		HashMap info = (HashMap) infos.get("0");
		assertEquals(UtilsModule.REASON_LOW_MEMORY, info.get("reasonText"));
		assertEquals("lmk", info.get("description"));
		// A second call returns nothing, so an exit that has been reported is not reported again.
		assertTrue(module.getAppExitInfos().isEmpty());
	}
}
