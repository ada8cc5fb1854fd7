/*
 * Tests the sensors module against Robolectric's shadow sensor manager. Each test starts the app
 * activity, adds an accelerometer and a magnetometer to the shadow, makes a new module and listens
 * for its sensor-changed events. Readings are pushed with send, which builds a SensorEvent with a
 * fixed timestamp and accuracy and hands it to the listeners registered for that sensor. The
 * module's events are read back with Events.await, which runs the main looper until they arrive.
 */
package com.cyvemex.workplan.sensors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.cyvemex.workplan.Events;
import com.cyvemex.workplan.WorkplanActivity;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class WorkPlanSensorsModuleTest {
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private Sensor magnetometer;
	private WorkPlanSensorsModule module;
	private Events changed;

	@Before
	public void startApp() {
		// The activity brings up the app runtime the module needs to fire events.
		Robolectric.buildActivity(WorkplanActivity.class).setup();
		sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		// Only these two sensors exist, so every other type counts as absent.
		shadowOf(sensorManager).addSensor(accelerometer);
		shadowOf(sensorManager).addSensor(magnetometer);
		module = new WorkPlanSensorsModule();
		changed = Events.listen(module, WorkPlanSensorsModule.EVENT_ON_SENSOR_CHANGED);
	}

	private void send(Sensor sensor, float... values) {
		// Timestamp 42 and high accuracy are fixed, so the tests can check they are passed
		// through.
		SensorEvent event = SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(42)
			.setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build();
		shadowOf(sensorManager).sendSensorEventToListeners(event, sensor);
	}

	@Test
	public void openedSensorReportsChangesAndAccuracyUntilClosed() {
		Events accuracy = Events.listen(module, WorkPlanSensorsModule.EVENT_ON_ACCURACY_CHANGED);
		assertTrue(module.openSensor(Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_DELAY_UI, 0));

		send(accelerometer, 1f, 2f, 9.8f);
		Map<String, Object> data = changed.await(1);
		// Values go through unchanged; a zero tolerance demands exact floats.
		assertArrayEquals(new float[] { 1f, 2f, 9.8f }, (float[]) data.get(WorkPlanSensorsModule.EVENT_DATA_VALUES), 0f);
		assertEquals(SensorManager.SENSOR_STATUS_ACCURACY_HIGH, data.get(WorkPlanSensorsModule.EVENT_DATA_ACCURACY));
		assertEquals(42L, data.get(WorkPlanSensorsModule.EVENT_DATA_TIMESTAMP));
		assertEquals(accelerometer.getName(), data.get(WorkPlanSensorsModule.EVENT_DATA_SENSOR_NAME));
		assertEquals(Sensor.TYPE_ACCELEROMETER, data.get(WorkPlanSensorsModule.EVENT_DATA_SENSOR_TYPE));

		// get(0) assumes the module registered exactly one listener.
		shadowOf(sensorManager).getListeners().get(0).onAccuracyChanged(accelerometer, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
		// Accuracy events carry the new accuracy under the "accuracy" key.
		assertEquals(SensorManager.SENSOR_STATUS_ACCURACY_LOW, accuracy.await(1).get("accuracy"));

		assertTrue(module.closeSensor(Sensor.TYPE_ACCELEROMETER));
		// Closing must unregister the listener, not just stop forwarding.
		assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
	}

	@Test
	public void absentSensorGivesFalse() {
		// No gyroscope was added, so open fails and close has nothing to remove.
		assertFalse(module.openSensor(Sensor.TYPE_GYROSCOPE, SensorManager.SENSOR_DELAY_UI, 0));
		assertFalse(module.closeSensor(Sensor.TYPE_GYROSCOPE));
	}

	@Test
	public void orientationFusesAccelerometerAndMagnetometer() {
		// Orientation uses both the accelerometer and the magnetometer, so readings from either
		// feed it.
		module.openSensor(Sensor.TYPE_ORIENTATION, SensorManager.SENSOR_DELAY_UI, 0);

		// Device flat, facing magnetic north.
		float[] gravity = { 0f, 0f, 9.81f };
		// Horizontal part along +y and a downward part, magnitude 50; with gravity straight along
		// z this gives zero angles.
		float[] geomagnetic = { 0f, 30f, -40f };
		send(accelerometer, gravity);
		send(magnetometer, geomagnetic);

		// Accelerometer raw, then orientation and magnetometer raw.
		Map<String, Object> orientation = changed.await(2);
		// The second event is the fused one; the first was the raw accelerometer reading, sent
		// before any magnetometer data existed.
		assertEquals(Sensor.TYPE_ORIENTATION, orientation.get(WorkPlanSensorsModule.EVENT_DATA_SENSOR_TYPE));
		float[] r = new float[9];
		float[] i = new float[9];
		// The expected matrices come from SensorManager on the same inputs, so the module must
		// match the platform's own math.
		SensorManager.getRotationMatrix(r, i, gravity, geomagnetic);
		assertArrayEquals(r, (float[]) orientation.get(WorkPlanSensorsModule.EVENT_DATA_VALUES_ROTATION), 1e-6f);
		assertArrayEquals(i, (float[]) orientation.get(WorkPlanSensorsModule.EVENT_DATA_VALUES_INCLINATION), 1e-6f);
		assertArrayEquals(new float[] { 0f, 0f, 0f },
			(float[]) orientation.get(WorkPlanSensorsModule.EVENT_DATA_VALUES_ORIENTATION), 1e-5f);
		// Identity rotation as a quaternion with w first: {1, 0, 0, 0}.
		assertArrayEquals(new float[] { 1f, 0f, 0f, 0f },
			(float[]) orientation.get(WorkPlanSensorsModule.EVENT_DATA_VALUES_ORIENTATION_QUATERNION), 1e-5f);
		// The first pair gives three events, since the accelerometer reading came before any
		// magnetometer data.
		assertEquals(3, changed.received.size());

		// Device tilted and turned about no single axis: the quaternion is a unit one of the same R.
		send(accelerometer, 3f, -4f, 8f);
		// With both sensors now known, each reading gives a raw event and an orientation event, so
		// this pair adds four, and the sixth event is the orientation from this magnetometer
		// reading.
		send(magnetometer, -20f, 25f, -35f);
		orientation = changed.await(6);
		float[] q = (float[]) orientation.get(WorkPlanSensorsModule.EVENT_DATA_VALUES_ORIENTATION_QUATERNION);
		// The quaternion must have unit length.
		assertEquals(1f, q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3], 1e-5f);
		// The rotation-vector form takes only x, y and z and works out w from the unit length, so
		// a matching matrix shows the quaternion encodes the same rotation R.
		SensorManager.getRotationMatrixFromVector(r, new float[] { q[1], q[2], q[3] });
		assertArrayEquals((float[]) orientation.get(WorkPlanSensorsModule.EVENT_DATA_VALUES_ROTATION), r, 1e-5f);
		assertEquals(7, changed.received.size());

		// Closing orientation must drop the listener for its input sensors too.
		module.closeSensor(Sensor.TYPE_ORIENTATION);
		send(accelerometer, gravity);
		// Still seven: readings after close fire nothing.
		assertEquals(7, changed.received.size());
	}
}
