/*
 * Exposes native Android features to Titanium JavaScript as the Utils module: each @Kroll.method
 * becomes callable from script, and those also marked getProperty or setProperty can be read or
 * written as properties. Some calls answer directly from platform services such as memory,
 * storage, power, permissions, installer and exit records; one rewrites a photo file in place; the
 * rest pass through to Wi-Fi and polling helpers created on first use, or to two services started
 * by intent. The constructor caches the activity and notification managers and the package name,
 * partly in static fields, and records itself so that static code can fire events to script. The
 * static notification helpers therefore need an instance to have been built first. Each exit
 * record is reported once, because the newest timestamp read is saved in shared preferences.
 */
package com.telmera.workplan.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;

import androidx.core.content.ContextCompat;

import com.telmera.workplan.utils.vcorepoller.VCorePoller;
import com.telmera.workplan.utils.vcorepoller.VCorePollerConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollObject;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiBaseActivity;
import org.appcelerator.titanium.util.TiConvert;
import org.appcelerator.titanium.util.TiRHelper;

/**
 * Kroll registers the class under the script name Utils; its constructor must have run before
 * fireEventToJs, generateNotification or the exit-record methods can work, since they read statics
 * the constructor fills.
 */
@Kroll.module(name="Utils", id="com.telmera.workplan.utils")
public class UtilsModule extends KrollModule
{

    public static final String TAG = "com.telmera.workplan.utils";

    /**
     * Filled by the constructor from the application context and used as the launch target of
     * notification taps and as the prefix of the shared preferences file name, so it stays null
     * until a module instance exists.
     */
    protected static String WORKPLAN_PACKAGE_NAME;
    public static final String DEFAULT_CHANNEL_ID = "workplan-notifications";
    public static final String DEFAULT_CHANNEL_NAME = "WorkPlan Notifications";
    public static final String ALERT_CHANNEL_ID = "workplan-alerts";
    public static final String ALERT_CHANNEL_NAME = "WorkPlan Alerts";
    private static final String NOTIFICATION_TITLE = "WorkPlan";
    /**
     * isRestartedAfterCrash treats a launch as a crash restart only when the root or current
     * activity's intent carries both this action and the boolean extra below set to true.
     */
    public static final String INTENT_ACTION_RESTART_AFTER_CRASH = "com.cyvemex.workplan.RESTART_AFTER_CRASH";
    public static final String EXTRA_BOOLEAN_RESTART_AFTER_CRASH = "restart-after-crash";

    static TiApplication mTiApplication;

    public static void onAppCreate(TiApplication app){
        mTiApplication = app;
    }

    /**
     * Cache for isRestartedAfterCrash: null means the answer has not yet been worked out; once
     * set, the boxed result is kept for the life of the process.
     */
    static Boolean restartedAfterCrash;
    private ActivityManager activityManager;

    /**
     * Static so that static helpers such as createNotificationChannel can reach it; each newly
     * constructed module overwrites it.
     */
    private static NotificationManager notificationManager;
    /**
     * Created on the first Wi-Fi call by setupWifiTasks and then shared by every later call and
     * every instance.
     */
    private static WifiTasks mWifiTasks;
    private static VCorePoller mVCorePoller;

    /**
     * Appended to the package name to form the shared preferences file that stores the timestamp
     * of the newest exit record already reported.
     */
    private static final String PREFERENCES_FILE = "service.preferences";
    private static final String PREFERENCES_KEY_APP_EXIT_INFO_TIMESTAMP = "APP_EXIT_INFO_TIMESTAMP";

    public static final String VCORE_POLLER_RESULT = "VCORE_POLLER_RESULT";
    public static final String TRIM_MEMORY_UNKNOWN = "unknown";
    public static final String TRIM_MEMORY_COMPLETE = "complete";
    public static final String TRIM_MEMORY_MODERATE = "moderate";
    public static final String TRIM_MEMORY_BACKGROUND = "background";
    public static final String TRIM_MEMORY_UI_HIDDEN = "uiHidden";
    public static final String TRIM_MEMORY_RUNNING_CRITICAL = "runningCritical";
    public static final String TRIM_MEMORY_RUNNING_LOW = "runningLow";
    public static final String TRIM_MEMORY_RUNNING_MODERATE = "runningModerate";
    public static final String TRIM_MEMORY_EVENT = "TRIM_MEMORY_EVENT";
    public static final String EVENT_FORBIDDEN_ACTIVITY_DETECTED = "forbiddenActivityDetected";


    // The various orientations we can receive when auto-rotating a photo
    public static final int ORIENTATION_ROTATE_90 = 6;
    public static final int ORIENTATION_ROTATE_180 = 3;
    public static final int ORIENTATION_ROTATE_270 = 8;

    // Exif tag name
    public static final String TAG_ORIENTATION = "Orientation";

    public static final String EVENT_WIFI_RESTART_ERROR = "ERROR";
    public static final String EVENT_WIFI_RESTART_SUCCESS = "SUCCESS";
    public static final String EVENT_WIFI_RESTART_TIMEOUT = "TIMEOUT";
    public static final String EVENT_WIFI_RESTART_RESULT = "EVENT_WIFI_RESTART_RESULT";
    public static final String TARGET_WIFI_CONNECTION_FAILED = "TARGET_WIFI_CONNECTION_FAILED";
    public static final String TARGET_WIFI_CONNECTED = "TARGET_WIFI_CONNECTED";
    public static final String WIFI_SCAN_COMPLETE = "WIFI_SCAN_COMPLETE";

    /**
     * The most recently constructed module; fireEventToJs sends events through it and returns
     * false while it is still null.
     */
    static UtilsModule theUtilsModule;

    /**
     * Readable labels that convertAppExitInfoToName returns for the platform's exit reason codes;
     * they are sent to script as reasonText.
     */
    public static final String REASON_UNKNOWN                   = "Unknown";
    public static final String REASON_EXIT_SELF                 = "Exit self";
    public static final String REASON_SIGNALED                  = "Signaled";
    public static final String REASON_LOW_MEMORY                = "Low memory";
    public static final String REASON_CRASH                     = "Crash";
    public static final String REASON_CRASH_NATIVE              = "Crash native";
    public static final String REASON_ANR                       = "ANR";
    public static final String REASON_INITIALIZATION_FAILURE    = "Initialization failure";
    public static final String REASON_PERMISSION_CHANGE         = "Permission change";
    public static final String REASON_EXCESSIVE_RESOURCE_USAGE  = "Excessive resource usage";
    public static final String REASON_USER_REQUESTED            = "User requested";
    public static final String REASON_USER_STOPPED              = "User stopped";
    public static final String REASON_DEPENDENCY_DIED           = "Dependency died";
    public static final String REASON_OTHER                     = "Other";

    /**
     * Records this instance for the static event helpers and caches the system services and
     * package name; every member that uses activityManager or notificationManager relies on this
     * having run.
     */
    public UtilsModule(){
        super();
        theUtilsModule = this;
        Context appContext = TiApplication.getInstance();
        activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        WORKPLAN_PACKAGE_NAME = appContext.getPackageName();
    }

    /**
     * Binds the helper to whatever activity is current on the first call only; later calls keep
     * that first helper even if the current activity has changed since.
     */
    private void setupWifiTasks() {
        if (mWifiTasks == null) {
            mWifiTasks = new WifiTasks(TiApplication.getAppCurrentActivity(), this);
        }
    }

    /**
     * Creates the poller once, so start and stop share the same instance and stopping reaches a
     * poll that was begun earlier.
     */
    private void setupVCorePoller() {
        if (mVCorePoller == null) {
            mVCorePoller = new VCorePoller();
        }
    }

    /**
     * Passing true moves the whole task behind other apps even when the activity found is not the
     * task's root, so the app leaves the screen without being finished.
     */
    @Kroll.method
    public void sendAppToBackground()
    {
        Log.i(TAG, "UtilsModule - Sending app to background");
        TiApplication.getAppRootOrCurrentActivity().moveTaskToBack(true);
    }

    /**
     * Returns false below API 21, where no check is made, and also when looking up the service or
     * reading its state throws.
     */
    @Kroll.method
    public boolean isPowerSavingEnabled()
    {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Log.i(TAG, "Android version too old for power saving state logging");
                return false;
            }
            PowerManager powerManager = (PowerManager) TiApplication.getInstance().getSystemService(Context.POWER_SERVICE);

            return powerManager.isPowerSaveMode();
        } catch(Exception ex){
            Log.e(TAG, "ERROR: "+ex.toString());
            return false;
        }
    }

    /**
     * Returns the name the constructor cached instead of asking the context again.
     */
    @Kroll.method @Kroll.getProperty
    public String getPackageName()
    {
        return WORKPLAN_PACKAGE_NAME;
    }

    /**
     * Reports whether the app is exempt from battery optimizations; the exemption check only
     * exists from API 23, so older levels answer true.
     */
    @Kroll.method
    public boolean isDozeDisabled()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return ((PowerManager) TiApplication.getInstance().getSystemService(Context.POWER_SERVICE))
                .isIgnoringBatteryOptimizations(TiApplication.getInstance().getPackageName());
        }
        else
        {
            return true;
        }
    }

    /**
     * Works the answer out once from the launch intent and caches it. When no activity or intent
     * is available, it returns false without caching, so a later call tries again. An intent that
     * lacks either the action or a true extra gives a cached false.
     */
    @Kroll.getProperty @Kroll.method
    public boolean isRestartedAfterCrash()
    {
        if (restartedAfterCrash == null)
        {
            Activity rootActivity = TiApplication.getAppRootOrCurrentActivity();

            if (rootActivity == null || rootActivity.getIntent() == null)
            {
                return false;
            }

            Intent intent = rootActivity.getIntent();
            String action = intent.getAction();

            if (action != null && action.equals(INTENT_ACTION_RESTART_AFTER_CRASH) && intent.getBooleanExtra(EXTRA_BOOLEAN_RESTART_AFTER_CRASH, false))
            {
                restartedAfterCrash = new Boolean(true);
            }
            else
            {
                restartedAfterCrash = new Boolean(false);
            }
        }
        return restartedAfterCrash;
    }

    /**
     * Takes no value: any assignment from script clears the flag to false, so later reads report
     * no crash restart for the rest of the process.
     */
    @Kroll.method @Kroll.setProperty
    public void setRestartedAfterCrash()
    {
        restartedAfterCrash = new Boolean(false);
    }

    /**
     * Checks only that the GPS location provider is switched on, then calls args.success or
     * args.error with no arguments; a missing callback or null args means nothing is called.
     */
    @Kroll.method
    public void checkGeoPermissions(KrollDict args)
    {
        if(isGpsEnabled())
        {
            callCallback(args, "success");
        } else {
            callCallback(args, "error");
        }
    }

    private boolean isGpsEnabled() {
        return getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Reads the service through the current activity, so it expects an activity to be current.
     */
    private LocationManager getLocationManager() {
        return (LocationManager) TiApplication.getAppCurrentActivity()
            .getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Looks up a script function stored under the key prop and calls it synchronously, with an
     * empty argument list, in this module's context; an absent key or null args is not treated as
     * an error.
     */
    private void callCallback(KrollDict args, String prop) {
        KrollObject objCtx = getKrollObject();
        Object[] objs = new Object[0];
        KrollFunction method = null;

        if (args != null) {
            method = (KrollFunction) args.get(prop);
        }

        if (method != null) {
            method.call(objCtx, objs);
        }
    }


    /**
     * Rotates, resizes and compresses an image.
     *
     * @param filename the filename of the image to resize
     * @param smallestSide size of the largest side of the resized image
     * @param quality the JPEG quality of the resized image
     * @return true if the image could be saved, false otherwise
     */
    @Kroll.method
    public Boolean rotateResizeImage(String filename, int smallestSide, int quality)
    {
            Log.i(TAG, "In rotateResizeImage");

        FileInputStream original = null;
        FileInputStream sampled = null;
        FileOutputStream output = null;
        Bitmap originalBitmap = null;
        Bitmap readyImage = null;

        try
        {
            // Determine orientation first
            int rotation = getRotation(filename);
            // The EXIF orientation is read from the untouched file before any decoding;
            // convertPath turns scheme-prefixed paths into plain file paths.
            File file = new File(convertPath(filename));

            // Determine original image size first
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, only the width and height are filled in and no pixel
            // memory is allocated, so very large photos can be measured cheaply.
            options.inJustDecodeBounds = true;
            original = new FileInputStream(file);
            BitmapFactory.decodeStream(original, null, options);
            Log.i(TAG, "Original image size: " + options.outWidth + "x" + options.outHeight);

            // Determine sample size
            int sampleSize = 1;
            // Doubles the sample size until halving once more would bring both sides below
            // smallestSide, so the decoded bitmap keeps at least that size on one side. Example,
            // 4000x3000 with smallestSide 800: size 1 gives 2000 >= 800, so 2; size 2 gives 1000
            // >= 800, so 4; size 4 gives 500 and 375, so the loop stops at 4.
            while ((options.outWidth / sampleSize) / 2 >= smallestSide
                    || (options.outHeight / sampleSize) / 2 >= smallestSide)
            {
                sampleSize *= 2;
            }

            // Now load sampled image
            options = new BitmapFactory.Options();
            // A fresh Options object turns inJustDecodeBounds back off so that real pixels are
            // decoded, each sampleSize by sampleSize block of source pixels becoming one.
            options.inSampleSize = sampleSize;
            Log.i(TAG, "Sample size: " + sampleSize);

            // Resample image
            sampled = new FileInputStream(file);
            originalBitmap = BitmapFactory.decodeStream(sampled, null, options);
            // After a real decode, outWidth and outHeight hold the sampled size, for example
            // 1000x750 for the 4000x3000 photo above.
            int width = options.outWidth;
            int height = options.outHeight;
            Log.i(TAG, "Sampled image size: " + width + "x" +  height);

            // Resize image (resizeFactor may be below scale, but that is OK)
            int largestSide = (width > height ? width : height);
            // Scales the longer side to exactly smallestSide: in the example, 800 / 1000 gives
            // 0.8, so 1000x750 becomes 800x600.
            float scaleFactor = (float) smallestSide / largestSide;
            // Rotation is posted before the uniform scale, so a photo needing 90 degrees comes out
            // 600x800 rather than 800x600.
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            matrix.postScale(scaleFactor, scaleFactor);

            // Resize image
            readyImage = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
            Log.i(TAG, "Scaled image size: " + readyImage.getWidth() + "x" + readyImage.getHeight());

            // Compress and save, replacing previous file
            file.delete();
            Log.i(TAG, "Deleted old file");
            // The file is deleted only after both decodes have finished, so its pixels are already
            // in memory; recreating it lets the JPEG below take over the original path.
            file.createNewFile();
            Log.i(TAG, "Created new file");
            output = new FileOutputStream(file);
            // quality goes straight to JPEG compression, where values from 0 to 100 run from
            // smallest file to best image.
            readyImage.compress(Bitmap.CompressFormat.JPEG, quality, output);
            output.flush();
            Log.i(TAG, "Copied rotated, resized image to new file");

            return true;
        } catch(Exception ex){
            // Any failure lands here and yields false, including a missing file or a decode that
            // returned null; the finally block still releases every stream and bitmap.
            Log.e(TAG, "ERROR: " + ex.toString());
            return false;
        }
        finally
        {
            // Each resource is closed or recycled on its own, with close errors ignored, so
            // whatever was opened before a failure is still freed.
            if (original != null)
            {
                try { original.close(); } catch (IOException ioe) { /* ignore */ }
            }

            if (sampled != null)
            {
                try { sampled.close(); } catch (IOException ioe) { /* ignore */ }
            }

            if (output != null)
            {
                try { output.close(); } catch (IOException ioe) { /* ignore */ }
            }

            // Recycling releases the pixel memory of both bitmaps at once instead of waiting for
            // garbage collection.
            if (originalBitmap != null)
            {
                originalBitmap.recycle();
            }

            if (readyImage != null)
            {
                readyImage.recycle();
            }
        }
    }

    /**
     * Determines the rotation (in degrees) required for a photo to be upright.
     * @param filename the photo filename (in phonegap format)
     * @return how many degrees the image is rotated (90, 180 or 270), or 0 if
     *         no rotation is required or the orientation could not be determined
     */
    private Integer getRotation(String filename)
    {
        int rotation = 0;

        // Determine orientation first
        int orientation = TiConvert.toInt(getExifTag(filename, ExifInterface.TAG_ORIENTATION));
        Log.i(TAG, "Detected orientation: " + orientation);

        // Only the three values defined above map to degrees; every other orientation value yields
        // 0.
        switch (orientation)
        {
        case ORIENTATION_ROTATE_90:
            rotation = 90;
            break;
        case ORIENTATION_ROTATE_180:
            rotation = 180;
            break;
        case ORIENTATION_ROTATE_270:
            rotation = 270;
            break;
        default:
            rotation = 0;
        }
        Log.i(TAG, "Determined rotation: " + rotation);

        return rotation;
    }


    /**
     * Returns the Exif tag value for a photo e.g. photograph date or orientation.
     *
     * @param filename  the path to the photo
     * @param tagName   the name of the exif tag
     * @return the value of the exif tag, null if no value was set, or the empty
     *         string if the file could not be read
     */
    private String getExifTag(String filename, String tagName)
    {
        String filePath = convertPath(filename);
        String value = "";

        try
        {
            ExifInterface exif = new ExifInterface(filePath);
            value = exif.getAttribute(tagName);
        }
        catch (IOException ioe)
        {
            Log.e(TAG, "IO Exception occured, file probably does not exist.");
        }

        return value;
    }

    /**
     * Converts a phonegap path to an absolute path. For example:
     *   file:///aboslute/path     -> /absolute/path
     *   appdata:///state/path     -> /mnt/sdcard/pkgname/state/path
     *   appdata-private:///path   -> /data/data/pkgname/app_appdata/path
     *
     * @param path the path to convert
     * @return the absolute path
     */
    private String convertPath(String path)
    {
        if (path.startsWith("file://") || path.startsWith("content://")
            || path.startsWith("appdata://") || path.startsWith("appdata-private://"))
        {
            path = path.replaceAll("file://", "")
                .replaceAll("content://", "")
                .replaceAll("appdata:///?", "/mnt/sdcard/" + TiApplication.getInstance().getPackageName() + "/")
                .replaceAll("appdata-private:///?", "/data/data/" + TiApplication.getInstance().getPackageName() + "/app_appdata/");
        }

        return path;
    }

    /**
     * Every Wi-Fi method calls setupWifiTasks first so the helper exists, then passes the result
     * from WifiTasks straight back to script.
     */
    @Kroll.method
    public String listWifiNetworks() {
        setupWifiTasks();
        return mWifiTasks.listWifiNetworks();
    }

    @Kroll.method
    public boolean removeNetwork(String ssid) {
        setupWifiTasks();
        return mWifiTasks.removeNetwork(ssid);
    }

    @Kroll.method
    public boolean connectToNetwork(String ssid, String passphrase) {
        setupWifiTasks();
        return mWifiTasks.connectToNetwork(ssid, passphrase);
    }

    @Kroll.method
    public String getSsidOfCurrentNetwork() {
        setupWifiTasks();
        return mWifiTasks.getSsidOfCurrentNetwork();
    }

    @Kroll.method
    public void bindToWifiNetworks(){
        setupWifiTasks();
        mWifiTasks.bindToWifiNetworks();
    }

    @Kroll.method
    public void clearNetworkBinding(){
        setupWifiTasks();
        mWifiTasks.clearNetworkBinding();
    }

    @Kroll.method @Kroll.getProperty
    public String getNetworkDetailsJson(){
        setupWifiTasks();
        return mWifiTasks.getNetworkDetailsJson();
    }

    @Kroll.method
    public boolean restartWifiInterface(){
        setupWifiTasks();
        return mWifiTasks.restartWifiInterface();
    }

    @Kroll.method
    public boolean startWifiScan(){
        setupWifiTasks();
        return mWifiTasks.startWifiScan();
    }

    @Kroll.method
    public boolean isWifiEnabled(){
        setupWifiTasks();
        return mWifiTasks.isWifiEnabled();
    }

    @Kroll.method
    public boolean isAndroidQConnectedToVehicleWiFi() {
        setupWifiTasks();
        return mWifiTasks.isAndroidQConnectedToVehicleWiFi();
    }

    /**
     * Returns whatever ForegroundService reports, for the application context, as the time of the
     * last trim-level event; this call needs no Wi-Fi helper.
     */
    @Kroll.method
    public String getLastTrimLevelTime(){
        return ForegroundService.getLastTimeLevelEventTimestamp(TiApplication.getInstance());
    }

    @Kroll.method
    public boolean setWifiEnabled(boolean enable){
        setupWifiTasks();
        return mWifiTasks.setWifiEnabled(enable);
    }

    @Kroll.method
    public boolean isMobileDataAvailable() {
        setupWifiTasks();

        return mWifiTasks.isMobileDataAvailable();
    }

    /**
     * Builds the poller configuration from the script dictionary. When fromKrollDict rejects it
     * with IllegalArgumentException, the error is logged and the poller is left as it was, so a
     * poll started earlier keeps running.
     */
    @Kroll.method
    public void startPollingVCore(KrollDict dict) {
        setupVCorePoller();

        VCorePollerConfig config;
        try {
            config = VCorePollerConfig.fromKrollDict(dict);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Configuration is invalid", e);
            return;
        }
        mVCorePoller.startPolling(config);
    }

    /**
     * Creates the poller if needed, so stopping before any start does not reach a null field.
     */
    @Kroll.method
    public void stopPollingVCore() {
        setupVCorePoller();

        mVCorePoller.stopPolling();
    }

    /**
     * Wraps data under the key data, so script listeners read it as event.data; the HashMap
     * overload below sends a map built by the caller unchanged.
     */
    public static boolean fireEventToJs(String event, Object data) {
        HashMap eventData = new HashMap();
        eventData.put("data", data);

        if (theUtilsModule == null) {
            Log.e(TAG, "theUtilsModule is null");
            return false;
        } else {
            return theUtilsModule.fireEvent(event, eventData);
        }
    }

    public static boolean fireEventToJs(String event, HashMap eventData) {
        if (theUtilsModule == null) {
            Log.e(TAG, "theUtilsModule is null");
            return false;
        } else {
            return theUtilsModule.fireEvent(event, eventData);
        }
    }

    /**
     * Asks the activity manager for memory info on this one pid and returns total PSS from the
     * single entry, a value already given in kilobytes.
     */
    @Kroll.getProperty
    @Kroll.method
    public long getMemoryUsageKB()
    {
            int myPid = android.os.Process.myPid();
            android.os.Debug.MemoryInfo[] memoryInfos = activityManager.getProcessMemoryInfo(new int[] { myPid });
            return memoryInfos[0].getTotalPss();
    }

    /**
     * totalMem is in bytes, so dividing by 1024 gives kilobytes, for example 3221225472 bytes
     * become 3145728 KB; below API 16 the method returns -1.
     */
    @Kroll.getProperty
    @Kroll.method
    public long getTotalMemoryKB()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            return -1; // Not available, API <16
        }
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        return mi.totalMem / 1024;

    }

    /**
     * availMem is likewise given in bytes and divided down to kilobytes.
     */
    @Kroll.getProperty
    @Kroll.method
    public long getAvailableMemoryKB()
    {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        return mi.availMem / 1024;
    }

    /**
     * Fills a process info object through getMyMemoryState and returns its lastTrimLevel together
     * with the name ForegroundService gives that level; below API 16 it returns null.
     */
    @Kroll.getProperty
    @Kroll.method
    public KrollDict getLatestTrimLevelInfo()
    {
        // not supported below API 16
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return null;
        }

        ActivityManager.RunningAppProcessInfo runningAppProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(runningAppProcessInfo);
        KrollDict returnInfo = new KrollDict();

        returnInfo.put("lastTrimLevel", runningAppProcessInfo.lastTrimLevel);
        returnInfo.put("lastTrimLevelName", convertTrimMemoryLevelToName(runningAppProcessInfo.lastTrimLevel));

        return returnInfo;
    }

    @Kroll.method
    public String convertTrimMemoryLevelToName(int trimLevel)
    {
        return ForegroundService.convertTrimMemoryLevelToName(trimLevel);
    }

    /**
     * Used heap is the memory the VM has reserved minus the part of it that is free: 48 MiB
     * reserved with 16 MiB free gives (50331648 - 16777216) / 1024 = 32768 KB.
     */
    @Kroll.getProperty
    @Kroll.method
    public long getHeapAllocKB()
    {
        return (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024;
    }

    /**
     * The heap the VM holds now, in kilobytes; this figure can grow as the VM takes more memory.
     */
    @Kroll.getProperty
    @Kroll.method
    public long getHeapSizeKB()
    {
        return Runtime.getRuntime().totalMemory() / 1024;
    }

    @Kroll.getProperty
    @Kroll.method
    public long getHeapFreeKB()
    {
        return Runtime.getRuntime().freeMemory() / 1024;
    }

    /**
     * Returns the package that installed this app, or Unknown when the platform has none on record
     * or the lookup throws.
     */
    @Kroll.getProperty
    @Kroll.method
    public String getInstallerName()
    {
        try
        {
            Context appContext = TiApplication.getInstance();
            PackageManager packageManager = appContext.getPackageManager();
            String installerName = packageManager.getInstallerPackageName(appContext.getPackageName());
            return installerName != null ? installerName : "Unknown";
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "Unknown";
    }

    /**
     * ContextCompat starts a foreground service on API 26 and above and a plain service below
     * that; on those newer levels the platform expects the service to call startForeground soon
     * after it starts.
     */
    @Kroll.method
    public void startForegroundService()
    {
        Log.i(TAG, "UtilsModule - startForegroundService");

        Context context = TiApplication.getInstance();
        Intent intent = new Intent(context, ForegroundService.class);

        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Stopping is posted to the UI thread of the root or current activity; when neither exists,
     * the call returns without stopping the service.
     */
    @Kroll.method
    public void stopForegroundService()
    {
        Log.i(TAG, "UtilsModule - stopForegroundService");
        Activity activity = TiApplication.getAppRootOrCurrentActivity();
        if(activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Context context = TiApplication.getInstance();

                Intent intent = new Intent(context, ForegroundService.class);

                Log.i(TAG, "UtilsModule - did stop ForegroundService: " + context.stopService(intent));
            }
        });
    }

    /**
     * Copies five script options into intent extras for ActivityMonitorService and starts it as a
     * foreground service; the option keys read here are the names script has to pass.
     */
    @Kroll.method
    public void startActivityMonitorService(KrollDict options)
    {
        Context context = TiApplication.getInstance();
        Intent intent = new Intent(context, ActivityMonitorService.class);

        intent.putExtra(ActivityMonitorService.PARAM_FORBIDDEN_ACTIVITIES, options.getStringArray("forbiddenActivities"));
        intent.putExtra(ActivityMonitorService.PARAM_MIN_CONFIDENCE, options.getInt("minConfidence"));
        intent.putExtra(ActivityMonitorService.PARAM_ACTIVITY_UPDATE_INTERVAL_IN_SECONDS, options.getInt("updateIntervalInSeconds"));
        intent.putExtra(ActivityMonitorService.PARAM_NOTIFICATION_TEXT, options.getString("notificationText"));
        intent.putExtra(ActivityMonitorService.PARAM_NOTIFICATION_TIMEOUT_IN_MINUTES, options.getInt("notificationTimeoutInMinutes"));

        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Asks the platform to stop the service whether or not it is currently running.
     */
    @Kroll.method
    public void stopActivityMonitorService()
    {
        Context context = TiApplication.getInstance();
        context.stopService(new Intent(context, ActivityMonitorService.class));
    }

    /**
     * Multiplies the number of free blocks by the block size in kilobytes, dividing first:
     * 4096-byte blocks and 1000000 free blocks give 1000000 * 4 = 4000000 KB. From API 18, the
     * long-returning accessors replace the int ones.
     */
    @Kroll.getProperty
    @Kroll.method
    public long getAvailableInternalMemorySize()
    {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ? stat.getBlockSize() : stat.getBlockSizeLong();
        long availableBlocks = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ? stat.getAvailableBlocks() : stat.getAvailableBlocksLong();
        return (availableBlocks * (blockSize / 1024)) ;
    }

    /**
     * Besides clearing every notification this app has posted, this also calls ForegroundService
     * to cancel its restart alarm.
     */
    @Kroll.method
    public void cancelAllNotifications()
    {
        notificationManager.cancelAll();
        ForegroundService.cancelAlarmToRestartWorkplanApp(TiApplication.getInstance());
    }

    /**
     * Below API 23, permissions are granted at install, so the answer is true; up to API 28, fine
     * location is enough; from API 29, background location must also be granted.
     */
    @Kroll.method
    public boolean hasLocationPermissions()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return true;
        }

        Context appContext = TiApplication.getInstance().getApplicationContext();

        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            ? appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            : appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && appContext.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Script may pass only a callback, or a value followed by a callback. A lone function in the
     * first slot is taken as the callback; otherwise the second argument is used, which may be
     * null.
     */
    @Kroll.method
    public void requestLocationPermissions(@Kroll.argument(optional=true) Object arg1, @Kroll.argument(optional=true) KrollFunction arg2)
    {
        KrollFunction permissionCallback = null;

        if(arg1 instanceof KrollFunction && arg2 == null)
        {
            permissionCallback = (KrollFunction) arg1;
        }

        if (permissionCallback == null)
        {
            permissionCallback = (KrollFunction) arg2;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasLocationPermissions())
        {
            // The same request code, 104, registers the callback and tags the request, so that the
            // result is routed to the callback. From API 29 on, once fine location is granted, the
            // background location that hasLocationPermissions also needs is asked for.
            String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && TiApplication.getInstance().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                ? Manifest.permission.ACCESS_BACKGROUND_LOCATION : Manifest.permission.ACCESS_FINE_LOCATION;
            TiBaseActivity.registerPermissionRequestCallback(104, permissionCallback, getKrollObject());
            TiApplication.getInstance().getCurrentActivity().requestPermissions(new String[]{permission}, 104);
        }
        else
        {
            // When the permissions are already held or the platform is below API 23, no system
            // dialog is shown and the callback receives code 0 with no message, called
            // asynchronously.
            KrollDict response = new KrollDict();
            response.putCodeAndMessage(0, null);
            if (permissionCallback != null)
            {
                permissionCallback.callAsync(getKrollObject(), response);
            }
        }
    }

    /**
     * Posts an alert on the alert channel under the caller's id; posting again with the same id
     * replaces the notification shown under it.
     */
    @Kroll.method
    public void createNotification(final int id, final String text)
    {
        Notification notification = generateNotification(ALERT_CHANNEL_ID, ALERT_CHANNEL_NAME, text, true, true, false, true);

        notificationManager.notify(id, notification);
    }

    /**
     * Builds a notification whose tap reopens the app. isAlert adds vibration, the default sound,
     * high priority and a high-importance channel; autoCancel false makes the notification ongoing
     * instead; led flashes red; showWhen stamps the current time. Returns null if any step throws.
     */
    protected static Notification generateNotification(String channelId, String channelName, String text, Boolean isAlert, Boolean autoCancel, Boolean led, Boolean showWhen)
    {
        Notification notification = null;
        try
        {
            Notification.Builder builder = new Notification.Builder(TiApplication.getInstance());
            builder.setContentTitle(NOTIFICATION_TITLE)
                .setContentText(text)
                .setSmallIcon(TiRHelper.getApplicationResource("drawable.workplan_status_icon"))
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(getIntentToReopenWorkplan());

            if(led) {
                // Lights take an ARGB colour plus on and off times in milliseconds, here 1 each.
                builder.setLights(Color.RED, 1, 1);
            }

            if(autoCancel) {
                builder.setAutoCancel(true);
            } else {
                builder.setAutoCancel(false).setOngoing(true);
            }

            if(isAlert)
            {
                // The vibrate pattern alternates off and on times in milliseconds: start at once,
                // vibrate 1000, pause 200, vibrate 1000.
                builder.setVibrate(new long[]{0, 1000, 200, 1000}).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    builder.setPriority(Notification.PRIORITY_HIGH);
                }
            }

            if (showWhen)
            {
                builder.setWhen(System.currentTimeMillis());
                builder.setShowWhen(true);
            }

            // From API 26, a notification needs a channel, so the channel is created or refreshed
            // on every build before its id is set on the builder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                int importance;
                if (isAlert)
                {
                    importance = NotificationManager.IMPORTANCE_HIGH;
                }
                else
                {
                    importance = NotificationManager.IMPORTANCE_LOW;
                }
                createNotificationChannel(channelId, channelName, importance);
                builder.setChannelId(channelId);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                notification = builder.build();
            }
            else
            {
                notification = builder.getNotification();
            }
            // Clearing defaults keeps the platform from adding its default sound, vibration or
            // lights on top of the ones set explicitly above.
            notification.defaults = 0;

        }catch (Exception ex){
            ex.printStackTrace();
        }
        return notification;
    }

    /**
     * Ends this app's own process by pid and then exits the VM with status 0; script gets no
     * return from this call.
     */
    @Kroll.method
    public void killWorkPlan() {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * Always throws, so script can trigger an uncaught native exception on demand.
     */
    @Kroll.method
    public void throwException() throws RuntimeException {
        throw new RuntimeException("Test Crash");
    }

    /**
     * Returns true if the low memory killer reports its kill reason to Android
     */

    @Kroll.method
    public boolean isLowMemoryKillReportSupported() {
        // The report and its check exist from API 30 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return false;
        }
        return ActivityManager.isLowMemoryKillReportSupported();
    }

    /**
     * Returns only the exits not reported before, keyed 0, 1, 2 and so on from newest to oldest.
     * Each entry holds a UTC time in ISO 8601 form with a Z suffix, the numeric reason, its label
     * and the platform description. Calling this marks those exits as reported, so an immediate
     * second call usually returns an empty dictionary.
     */
    @Kroll.method
    public KrollDict getAppExitInfos() {
        // Exit records exist from API 30 on; older levels have none to report.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return new KrollDict();
        }
        // A null package, pid 0 and limit 0 ask for every recorded exit of this app's own package,
        // from any of its processes, with no cap on the count.
        List<ApplicationExitInfo> applicationExitInfos = activityManager.getHistoricalProcessExitReasons(null, 0, 0);
        List<ApplicationExitInfo> unprocessedExitInfos = getUnprocessedExitInfos(applicationExitInfos);
        HashMap<String, HashMap> data = new HashMap<>();

        if (unprocessedExitInfos.size() > 0) {
            TimeZone timeZone = TimeZone.getTimeZone("UTC");
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            df.setTimeZone(timeZone);

            for (int i = 0; i < unprocessedExitInfos.size(); i++) {
                ApplicationExitInfo exitInfo = unprocessedExitInfos.get(i);
                HashMap result = new HashMap();
                result.put("timestamp", df.format(exitInfo.getTimestamp()));
                result.put("reasonCode", exitInfo.getReason());
                result.put("reasonText", convertAppExitInfoToName(exitInfo.getReason()));
                result.put("description", exitInfo.getDescription());
                data.put(Integer.toString(i), result);
            }
        }

        return new KrollDict(data);
    }

    /**
     * Separates the exits newer than the saved timestamp and saves the newest one. With no saved
     * value, as on first use, the cutoff is now, so exits recorded before that first call are
     * skipped. Example: a saved value of 5000 and exits at 9000, 7000, 5000 and 3000 return 9000
     * and 7000 and save 9000; when there are no new exits, the current time is saved instead.
     */
    private List<ApplicationExitInfo> getUnprocessedExitInfos(List<ApplicationExitInfo> applicationExitInfos) {
        Context applicationContext = TiApplication.getInstance().getApplicationContext();
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(WORKPLAN_PACKAGE_NAME + PREFERENCES_FILE, Context.MODE_PRIVATE);
        long savedLatestExitInfoTime = sharedPreferences.getLong(PREFERENCES_KEY_APP_EXIT_INFO_TIMESTAMP, 0);
        List<ApplicationExitInfo> unprocessedExitInfos = new ArrayList();
        Long newSavedExitInfoTimestamp = System.currentTimeMillis();
        Long currentTimestampSubstitute = savedLatestExitInfoTime != 0 ? savedLatestExitInfoTime : newSavedExitInfoTimestamp;

        //if there is no saved exit info we want to avoid processing historical exit info i.e. before workplan was installed

        for (ApplicationExitInfo info : applicationExitInfos) {
            // The list arrives newest first, so the first record at or before the cutoff ends the
            // scan; every record after it is older still.
            if (info.getTimestamp() <= currentTimestampSubstitute) {
                break;
            } else {
                unprocessedExitInfos.add(info);
            }
        }

        if (unprocessedExitInfos.size() > 0) {
            newSavedExitInfoTimestamp = unprocessedExitInfos.get(0).getTimestamp(); //as getHistoricalProcessExitReasons returns in descending order of timestamp
        }

        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a following call in this process already sees the new cutoff.
        sharedPreferences.edit().putLong(PREFERENCES_KEY_APP_EXIT_INFO_TIMESTAMP, newSavedExitInfoTimestamp).apply();

        return unprocessedExitInfos;
    }

    /**
     * Wraps the app's own launch intent with request code 0, so every notification built here
     * opens the same launch target.
     */
    private static PendingIntent getIntentToReopenWorkplan()
    {
        TiApplication appContext = TiApplication.getInstance();
        Intent launchIntent = getIntentToOpenApp(appContext, WORKPLAN_PACKAGE_NAME);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R)
        {
            // No extra flags needed on older platforms
            return PendingIntent.getActivity(appContext, 0, launchIntent, 0);
        } else {
            // For Android 12+, a mutability flag is required
            return PendingIntent.getActivity(appContext, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
        }
    }

    /**
     * Returns the package's launch intent with the LAUNCHER category added, or null when the
     * package has no launch activity or the lookup throws.
     */
    private static Intent getIntentToOpenApp(final Context context, final String packageName)
    {
        final PackageManager packageManager = context.getPackageManager();
        try
        {
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            if (intent == null)
            {
                return null;
            }

            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            return intent;

        } catch(final Exception e) {
            return null;
        }
    }


    /**
     * Registers the channel with the cached notification manager; for an id that already exists,
     * the platform keeps the user's settings and will not raise the channel's importance.
     */
    private static void createNotificationChannel(String channelId, String channelName, int importance)
    {
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Maps platform reason codes to the labels above; the platform's own unknown code gives
     * Unknown, while any code not listed gives Unknown reasons.
     */
    private static String convertAppExitInfoToName(int reasonCode) {
        switch (reasonCode) {
            case ApplicationExitInfo.REASON_EXIT_SELF:
                return REASON_EXIT_SELF;
            case ApplicationExitInfo.REASON_SIGNALED:
                return REASON_SIGNALED;
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                return REASON_LOW_MEMORY;
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                return REASON_INITIALIZATION_FAILURE;
            case ApplicationExitInfo.REASON_CRASH:
                return REASON_CRASH;
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                return REASON_CRASH_NATIVE;
            case ApplicationExitInfo.REASON_ANR:
                return REASON_ANR;
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
                return REASON_PERMISSION_CHANGE;
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                return REASON_EXCESSIVE_RESOURCE_USAGE;
            case ApplicationExitInfo.REASON_USER_REQUESTED:
                return REASON_USER_REQUESTED;
            case ApplicationExitInfo.REASON_USER_STOPPED:
                return REASON_USER_STOPPED;
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
                return REASON_DEPENDENCY_DIED;
            case ApplicationExitInfo.REASON_OTHER:
                return REASON_OTHER;
            case ApplicationExitInfo.REASON_UNKNOWN:
                return REASON_UNKNOWN;
            default:
                return "Unknown reasons";
        }
    }

}
