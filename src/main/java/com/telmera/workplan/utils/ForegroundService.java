/*
 * Runs as a foreground service with an ongoing notification and a partial wake lock. A background
 * thread checks once a second for a running task whose base activity class name contains
 * "workplan". When no such task is found, handleWorkplanKilled runs. On Android 9 and below it
 * schedules an exact alarm that relaunches the app 30 seconds later; on newer versions it posts an
 * alert notification. The service then stops itself and ends the process. Memory-trim callbacks
 * are forwarded to JavaScript as events, and the time of the last one is stored in shared
 * preferences, where getLastTimeLevelEventTimestamp reads it.
 */
package com.telmera.workplan.utils;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.appcelerator.kroll.common.Log;

public class ForegroundService extends Service implements ComponentCallbacks2 {

	protected static final String TAG = "com.telmera.workplan.utils";
	private static final String NOTIFICATION_RUNNING_TEXT = "Mobile Work Management";
	private static final String NOTIFICATION_KILLED_TEXT = "WorkPlan quit unexpectedly. Tap to reactivate.";
	private static final String TAG_POSTFIX = ":ForegroundService";
	
	/**
	 * Static and set only on Android 9 and below, where it is shared by handleWorkplanKilled and
	 * cancelAlarmToRestartWorkplanApp.
	 */
	private static PendingIntent pendingIntent;
	Context context;
	int ONGOING_NOTIFICATION_ID = 1230234;
	/**
	 * Delay in milliseconds (30 seconds) added to the current time for the relaunch alarm.
	 */
	public static final int RESTART_AFTER_TIME = 30000;
	/**
	 * Volatile because onDestroy writes it on the main thread while the watcher thread reads it.
	 */
	private volatile boolean shouldLoop = true;
	private PowerManager.WakeLock wakeLock;


	private static final String PREFERENCES_FILE = "service.preferences";
	private static final String PREFERENCES_KEY_TRIM_LEVEL_TIMESTAMP = "TRIM_LEVEL_TIMESTAMP";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG,"ForegroundService onCreate start");
		context = getApplicationContext();
		// The relaunch pending intent is only needed where the alarm path is used.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
			createIntentToRestartWorkplan(context);
		}
		startInForeground();
		createThreadToCheckForWorkplanKilledState();
		setupWakeLock();

		Log.i(TAG,"ForegroundService onCreate complete");
	}

	@Override
	public void onDestroy() {
		Log.i(TAG,"ForegroundService onDestroy");
		shouldLoop = false;
		releaseWakeLock();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG,"ForegroundService onStartCommand");
		// Called again on each start so the service returns to the foreground with the same
		// notification ID.
		startInForeground();
		return START_NOT_STICKY;
	}

	private void startInForeground() {
		Notification notification = UtilsModule.generateNotification(
			UtilsModule.DEFAULT_CHANNEL_ID,
			UtilsModule.DEFAULT_CHANNEL_NAME,
			NOTIFICATION_RUNNING_TEXT,
			false,
			true,
			false,
			false
		);

		startForeground(ONGOING_NOTIFICATION_ID, notification);
	}

	private void setupWakeLock() {
		// Releases and clears any earlier lock first, so repeated setup holds only one lock.
		releaseWakeLock();
		Log.i(TAG,"ForegroundService acquiring wakelock");
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + TAG_POSTFIX);
		wakeLock.acquire();
	}

	private void releaseWakeLock() {
		if ( wakeLock != null && wakeLock.isHeld()) {
			Log.i(TAG,"ForegroundService releasing wakelock");
			wakeLock.release();
		} else {
			Log.i(TAG,"ForegroundService has no wakelock to release");
		}
		wakeLock = null;
	}

	public static String getLastTimeLevelEventTimestamp(Context context) {
		// The file name is the package name plus "service.preferences"; an empty string is
		// returned if no trim event has been stored.
		SharedPreferences pref = context.getSharedPreferences(UtilsModule.WORKPLAN_PACKAGE_NAME + PREFERENCES_FILE, MODE_PRIVATE);
		return pref.getString(PREFERENCES_KEY_TRIM_LEVEL_TIMESTAMP, "");
	}

	private void setLastTimeLevelEventTimestamp(String value) {
		SharedPreferences pref = context.getSharedPreferences(UtilsModule.WORKPLAN_PACKAGE_NAME + PREFERENCES_FILE, MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putString(PREFERENCES_KEY_TRIM_LEVEL_TIMESTAMP, value);
		// commit writes synchronously before returning.
		editor.commit();
	}

	private void createThreadToCheckForWorkplanKilledState() {
		// Set before the thread starts, so an onDestroy that comes first is not undone.
		shouldLoop = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (shouldLoop) {
					ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
					// Requests as many tasks as the system will return, so any matching task can
					// be found.
					List<ActivityManager.RunningTaskInfo> runningTaskInfo = manager.getRunningTasks(Integer.MAX_VALUE);
					boolean isWorkplanRunning = false;
					if (runningTaskInfo != null) {
						for (ActivityManager.RunningTaskInfo task : runningTaskInfo) {
							if (isWorkplanRunningTask(task)) {
								isWorkplanRunning = true;
								break;
							}
						}
					}

					if (!isWorkplanRunning) {
						Log.i(TAG,"ForegroundService is getting killed");
						handleWorkplanKilled();
						stopSelf();
						// Ends the whole process, so the loop never runs again; an alarm already
						// set in AlarmManager still fires.
						System.exit(0);
					}

					try {
						// An interrupt is swallowed and the loop simply checks shouldLoop again.
						Thread.sleep(1000);
					} catch (Exception e) {
					}
				}
				Log.i(TAG,"ForegroundService is getting stopped");
			}
		}).start();
	}

	private boolean isWorkplanRunningTask(ActivityManager.RunningTaskInfo taskInfo) {
		// The match is a substring test on the lower-cased class name, so "WorkPlanActivity"
		// matches.
		boolean isWorkplanApp = taskInfo.baseActivity.getClassName().toLowerCase().contains("workplan");
		if (isWorkplanApp) {
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
				return taskInfo.numRunning > 0;
			} else {
				// If the reflective read fails, the method falls through to false, which the
				// watcher treats as not running.
				try {
					// isRunning is not part of the public API, so it is read reflectively
					Field field = ActivityManager.RunningTaskInfo.class.getField("isRunning");
					return field.getBoolean(taskInfo);
				} catch (IllegalAccessException | NoSuchFieldException e) {
					Log.e(TAG, "Failed to read TaskInfo.isRunning", e);
				}
			}
		}
		return false;
	}

	private static void createIntentToRestartWorkplan(Context context) {
		Intent intent = context.getPackageManager()
			.getLaunchIntentForPackage(UtilsModule.WORKPLAN_PACKAGE_NAME);

		// The restart action and extra let the launched app tell a relaunch from a normal start.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setAction(UtilsModule.INTENT_ACTION_RESTART_AFTER_CRASH);
		intent.putExtra(UtilsModule.EXTRA_BOOLEAN_RESTART_AFTER_CRASH, true);

		// Android 12 and later require a mutability flag on every PendingIntent, so FLAG_IMMUTABLE
		// is passed there.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
			pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		} else {
			pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		}
	}

	private void handleWorkplanKilled() {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
			Log.i(TAG, "ForegroundService - Set Alarm to restart WorkPlan after crash");
			if (pendingIntent != null) {
				AlarmManager manager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
				long triggerAt = System.currentTimeMillis() + RESTART_AFTER_TIME;
				// setExactAndAllowWhileIdle fires even in Doze; older versions use setExact.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
					Log.i(TAG, "ForegroundService - Running on Android 6.0 or above, scheduling to work around doze");
					manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
				} else {
					Log.i(TAG, "ForegroundService - Running on Android 5.1 or below, ignoring doze optimization");
					manager.setExact(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
				}
			}
		} else {
			Log.i(TAG, "ForegroundService - Show notification to restart WorkPlan after crash");
			Notification notification = UtilsModule.generateNotification(
				UtilsModule.ALERT_CHANNEL_ID,
				UtilsModule.ALERT_CHANNEL_NAME,
				NOTIFICATION_KILLED_TEXT,
				true,
				true,
				false,
				false
			);

			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Uses ID 0, separate from the ongoing notification's ID.
			notificationManager.notify(0, notification);
		}
	}

	/**
	 * Cancels only through the static pendingIntent of this process; on newer versions, or while
	 * it is null, nothing is cancelled.
	 */
	public static void cancelAlarmToRestartWorkplanApp(Context context) {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
			if (pendingIntent != null) {
				Log.i(TAG, "ForegroundService - Cancel Alarm to restart WorkPlan after crash");
				AlarmManager manager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
				manager.cancel(pendingIntent);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// No-op.
	}

	@Override
	public void onTrimMemory(int level) {
		Log.i(TAG, "ForegroundService onTrimMemory: " + level);
		// The event carries both the raw level and its name.
		String levelConverted = convertTrimMemoryLevelToName(level);

		HashMap<String, Object> event = new HashMap<>();
		event.put("trimLevel", level);
		event.put("trimLevelName", levelConverted);
		UtilsModule.fireEventToJs(UtilsModule.TRIM_MEMORY_EVENT, event);


		TimeZone utc = TimeZone.getTimeZone("UTC");
		// The timestamp is UTC in "yyyy-MM-dd'T'HH:mm:ss'Z'" form, with a literal Z appended.
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		formatter.setTimeZone(utc);

		String strDateTime = formatter.format(new Date());
		setLastTimeLevelEventTimestamp(strDateTime);
	}

	@Override
	public void onLowMemory() {
		// Low-memory is reported as TRIM_MEMORY_COMPLETE, so JavaScript receives the same event
		// type.
		onTrimMemory(TRIM_MEMORY_COMPLETE);
	}

	public static String convertTrimMemoryLevelToName(int level) {
		String levelStr;
		switch (level) {
			case TRIM_MEMORY_COMPLETE:
				levelStr = UtilsModule.TRIM_MEMORY_COMPLETE;
				break;
			case TRIM_MEMORY_MODERATE:
				levelStr = UtilsModule.TRIM_MEMORY_MODERATE;
				break;
			case TRIM_MEMORY_BACKGROUND:
				levelStr = UtilsModule.TRIM_MEMORY_BACKGROUND;
				break;
			case TRIM_MEMORY_UI_HIDDEN:
				levelStr = UtilsModule.TRIM_MEMORY_UI_HIDDEN;
				break;
			case TRIM_MEMORY_RUNNING_CRITICAL:
				levelStr = UtilsModule.TRIM_MEMORY_RUNNING_CRITICAL;
				break;
			case TRIM_MEMORY_RUNNING_LOW:
				levelStr = UtilsModule.TRIM_MEMORY_RUNNING_LOW;
				break;
			case TRIM_MEMORY_RUNNING_MODERATE:
				levelStr = UtilsModule.TRIM_MEMORY_RUNNING_MODERATE;
				break;
			default:
				// Any level not listed, including future constants, maps to the unknown name.
				levelStr = UtilsModule.TRIM_MEMORY_UNKNOWN;
				break;
		}
		return levelStr;
	}


}
