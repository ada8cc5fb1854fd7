/*
 * Exposes Android sensors to Titanium JavaScript. openSensor and closeSensor add or remove one
 * shared listener for a sensor type on the system SensorManager, and readings and accuracy changes
 * go to any JS listeners as onSensorChanged or onAccuracyChanged events. Opening the orientation
 * type also opens the accelerometer and magnetic field sensors and sets a flag the listener reads.
 * While that flag is set, their readings can also yield a derived orientation event carrying
 * rotation and inclination matrices, angles and a quaternion.
 */
package com.cyvemex.workplan.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.HashMap;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.common.TiConfig;
import org.appcelerator.titanium.TiApplication;

/**
 * Titanium module that forwards Android sensor events to JavaScript.
 */
@Kroll.module(name="WorkPlanSensors", id="com.cyvemex.workplan.sensors")
public class WorkPlanSensorsModule extends KrollModule {

    /**
     * Values equal Android's Sensor.TYPE_* numbers, because openSensor passes the type straight to
     * getDefaultSensor; -1 matches Sensor.TYPE_ALL.
     */
    public static final int SENSOR_TYPE_ALL = -1;
    public static final int SENSOR_TYPE_ACCELEROMETER = 1;
    public static final int SENSOR_TYPE_MAGNETIC_FIELD = 2;
    public static final int SENSOR_TYPE_ORIENTATION = 3;
    public static final int SENSOR_TYPE_GYROSCOPE = 4;
    public static final int SENSOR_TYPE_LIGHT = 5;
    public static final int SENSOR_TYPE_PRESSURE = 6;
    public static final int SENSOR_TYPE_TEMPERATURE = 7;
    public static final int SENSOR_TYPE_PROXIMITY = 8;
    public static final int SENSOR_TYPE_GRAVITY = 9;
    public static final int SENSOR_TYPE_LINEAR_ACCELERATION = 10;
    public static final int SENSOR_TYPE_ROTATION_VECTOR = 11;
    public static final int SENSOR_TYPE_RELATIVE_HUMIDITY = 12;
    public static final int SENSOR_TYPE_AMBIENT_TEMPERATURE = 13;


    /**
     * Same numbers as SensorManager.SENSOR_DELAY_*, passed unchanged to registerListener as the
     * sampling rate.
     */
    public static final int SENSOR_DELAY_FASTEST = 0;
    public static final int SENSOR_DELAY_GAME = 1;
    public static final int SENSOR_DELAY_UI = 2;
    public static final int SENSOR_DELAY_NORMAL = 3;

    /**
     * The orientation, inclination, rotation and quaternion keys appear only in the derived
     * orientation event.
     */
    public static final String EVENT_DATA_VALUES = "values";
    public static final String EVENT_DATA_VALUES_ORIENTATION = "valuesOrientation";
    public static final String EVENT_DATA_VALUES_INCLINATION = "valuesInclination";
    public static final String EVENT_DATA_VALUES_ROTATION = "valuesRotation";
    public static final String EVENT_DATA_VALUES_ORIENTATION_QUATERNION = "valuesOrientationQuaternion";
    public static final String EVENT_DATA_ACCURACY = "accuracy";
    public static final String EVENT_DATA_TIMESTAMP = "timestamp";
    public static final String EVENT_DATA_SENSOR_NAME = "sensorName";
    public static final String EVENT_DATA_SENSOR_TYPE = "sensorType";

    public static final String EVENT_ON_SENSOR_CHANGED = "onSensorChanged";
    public static final String EVENT_ON_ACCURACY_CHANGED = "onAccuracyChanged";

    private SensorEventListener mSensorEventListener;
    /**
     * Set when type 3 is opened and cleared when it is closed; the listener checks it on every
     * reading.
     */
    boolean orientationRequested = false;

    private Context mContext;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;

    // Standard Debugging variables
    private static final String LCAT = "WorkPlanSensorsModule";
    private static final boolean DBG = TiConfig.LOGD;
    static TiApplication mTiApplication;

    /**
     * Needs a current activity when constructed, but keeps only its application context; the
     * single listener is created here and reused by every open and close.
     */
    public WorkPlanSensorsModule() {
        super();

        mContext = TiApplication.getAppCurrentActivity().getApplicationContext();
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        createSensorEventListener();
        Log.d(LCAT, "WorkPlanSensorsModule constructed");
    }

    @Kroll.onAppCreate
    public static void onAppCreate(TiApplication app) {
        Log.d(LCAT, "inside onAppCreate");
        mTiApplication = app;
    }

    /**
     * Wraps data under a "data" key; with no JS listener attached it returns true without building
     * the map.
     */
    protected boolean fireEventToJs(String type, Object data) {
        if (!hasListeners(type)) {
            return true;
        }
        HashMap event = new HashMap();
        event.put("data", data);
        return fireEvent(type, event);
    }

    /**
     * Calls passing a HashMap, such as the sensor data maps, resolve to this overload, so their
     * keys reach JS at the top level rather than under "data".
     */
    protected boolean fireEventToJs(String type, HashMap event) {
        if (!hasListeners(type)) {
            return true;
        }
        return fireEvent(type, event);
    }

    @Kroll.method
    public boolean openSensor(int sensorType, int delay, @Kroll.argument(optional = true) int maxReportingLatency) {
        // A negative batching latency is clamped, e.g. -5 becomes 0.
        if(maxReportingLatency < 0) {
            maxReportingLatency = 0;
        }
        Log.d(LCAT, "openSensor, type" + sensorType);
        // Type 3 first opens the two source sensors, then still looks up a device orientation
        // sensor below; the return value reflects only that lookup.
        if (sensorType == Sensor.TYPE_ORIENTATION) {
            Log.d(LCAT, "TYPE_ORIENTATION is deprecated we'll fix that for you");
            openSensor(Sensor.TYPE_ACCELEROMETER, delay, maxReportingLatency);
            openSensor(Sensor.TYPE_MAGNETIC_FIELD, delay, maxReportingLatency);
            orientationRequested = true;
        }

        Sensor sensor = mSensorManager.getDefaultSensor(sensorType);

        if (sensor == null) {
            return false;
        }

        // Every sensor shares mSensorEventListener, so events from all open sensors reach the same
        // callbacks.
        mSensorManager.registerListener(mSensorEventListener, sensor, delay, maxReportingLatency);
        return true;
    }

    @Kroll.method
    public boolean closeSensor(int sensorType) {
        Log.d(LCAT, "close, type" + sensorType);
        // Mirrors openSensor: closing type 3 closes both source sensors and stops the derived
        // orientation events.
        if (sensorType == Sensor.TYPE_ORIENTATION) {
            Log.d(LCAT, "TYPE_ORIENTATION is deprecated we'll fix that for you");
            closeSensor(Sensor.TYPE_ACCELEROMETER);
            closeSensor(Sensor.TYPE_MAGNETIC_FIELD);
            orientationRequested = false;
        }

        Sensor sensor = mSensorManager.getDefaultSensor(sensorType);

        // False means the device has no default sensor of this type, so nothing is unregistered.
        if (sensor == null) {
            return false;
        }

        mSensorManager.unregisterListener(mSensorEventListener, sensor);
        return true; 
    }

    private HashMap<String, Object> packageEventData(SensorEvent event) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        // The values array goes in as is; its length depends on the sensor, e.g. three axes for
        // the accelerometer.
        data.put(EVENT_DATA_VALUES, event.values);
        data.put(EVENT_DATA_ACCURACY, event.accuracy);
        data.put(EVENT_DATA_TIMESTAMP, event.timestamp);
        data.put(EVENT_DATA_SENSOR_NAME, event.sensor.getName());
        data.put(EVENT_DATA_SENSOR_TYPE, event.sensor.getType());
        return data;
    }

    private HashMap<String, Object> packageOrientationData(SensorEvent event,
                                                            float rotation[],
                                                           float inclination[],
                                                           float orientation[],
                                                           float q[]) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put(EVENT_DATA_VALUES_ROTATION, rotation);
        data.put(EVENT_DATA_VALUES_INCLINATION, inclination);
        data.put(EVENT_DATA_VALUES_ORIENTATION, orientation);
        data.put(EVENT_DATA_VALUES_ORIENTATION_QUATERNION, q);
        // Accuracy, name and type all hold the orientation type number 3, not values taken from
        // the event.
        data.put(EVENT_DATA_ACCURACY, Sensor.TYPE_ORIENTATION);
        data.put(EVENT_DATA_TIMESTAMP, event.timestamp);
        data.put(EVENT_DATA_SENSOR_NAME, Sensor.TYPE_ORIENTATION);
        data.put(EVENT_DATA_SENSOR_TYPE, Sensor.TYPE_ORIENTATION);
        return data;
    }

    private void createSensorEventListener() {
        mSensorEventListener = new SensorEventListener() {

            // Latest accelerometer and magnetic field values, kept across callbacks so each new
            // reading pairs with the other sensor's last one.
            float[] mGravity;
            float[] mGeomagnetic;

            @Override
            public void onSensorChanged(SensorEvent event) {
                // The derived orientation event, when produced, fires before the raw event, so one
                // reading can yield two onSensorChanged events.
                if(orientationRequested) {
                    processOrientation(event);
                }
                fireEventToJs(EVENT_ON_SENSOR_CHANGED, packageEventData(event));
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                HashMap event = new HashMap();
                event.put("sensor", sensor);
                event.put("accuracy", accuracy);
                fireEventToJs(EVENT_ON_ACCURACY_CHANGED, event);
            }

            private void processOrientation(SensorEvent event) {
                if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    mGravity = event.values;
                }

                if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    mGeomagnetic = event.values;
                }

                // No orientation until both sensors have reported at least once.
                if(mGravity == null || mGeomagnetic == null) {
                    return;
                }

                float R[] = new float[9];
                float I[] = new float[9];
                boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);

                // getRotationMatrix returns false when gravity is too weak to use, as in free
                // fall, and that reading is skipped.
                if(!success) {
                    return;
                }

                float[] orientation = new float[3];
                float[] q = new float[4];
                // orientation receives azimuth, pitch and roll in radians.
                SensorManager.getOrientation(R, orientation);
                // The quaternion is that of R, built from its rotation vector v = {x, y, z, w}. Row k
                // of K is 4 * v[k] * v; the row with the largest diagonal 4 * v[k]^2 is divided by
                // 4 * |v[k]|, and negated where that would leave w negative. For example, an
                // all-zero orientation gives the identity quaternion.
                float[][] K = {
                        {1 + R[0] - R[4] - R[8], R[1] + R[3], R[2] + R[6], R[7] - R[5]},
                        {R[1] + R[3], 1 - R[0] + R[4] - R[8], R[5] + R[7], R[2] - R[6]},
                        {R[2] + R[6], R[5] + R[7], 1 - R[0] - R[4] + R[8], R[3] - R[1]},
                        {R[7] - R[5], R[2] - R[6], R[3] - R[1], 1 + R[0] + R[4] + R[8]}};
                // The four diagonals of K sum to 4, so the largest is at least 1 and the square
                // root and division below never see zero; the search starts at the w row and moves
                // only on a strictly larger value, so ties keep w.
                int k = 3;
                for(int i = 0; i < 3; i++) {
                    if(K[i][i] > K[k][k]) {
                        k = i;
                    }
                }
                // For R the identity, the diagonals are 0, 0, 0 and 4, k stays 3, K[3][3] is
                // positive, the divisor is 2 * 2 = 4 and the vector becomes {0, 0, 0, 1}.
                float divisor = (K[k][3] < 0 ? -2 : 2) * (float) Math.sqrt(K[k][k]);
                float[] rotationVector = new float[4];
                for(int i = 0; i < 4; i++) {
                    rotationVector[i] = K[k][i] / divisor;
                }
                // getQuaternionFromVector writes q in the order w, x, y, z, taking w from
                // rotationVector[3].
                SensorManager.getQuaternionFromVector(q, rotationVector);
                fireEventToJs(EVENT_ON_SENSOR_CHANGED, packageOrientationData(event, R, I, orientation, q));
            }
        };
    }
}
