package com.solmetor.socialcam.helper;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ExifInterface;

import com.solmetor.socialcam.utils.Globals;

/**
 * Turns accelerometer and magnetometer readings into the way the device is held and keeps it in
 * Globals.deviceOrientation as an ExifInterface orientation: ROTATE_90 portrait, NORMAL landscape
 * (top to the left), ROTATE_270 upside-down portrait, ROTATE_180 landscape (top to the right).
 * While the device lies flat the last value is kept.
 */
public class DeviceOrientation {

    private float[] gravity;
    private float[] geomagnetic;

    private final SensorEventListener eventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                gravity = event.values.clone();
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                geomagnetic = event.values.clone();
            }
            if (gravity == null || geomagnetic == null) {
                return;
            }
            float[] rotation = new float[9];
            // False in free fall or near a strong magnetic field: the reading is skipped.
            if (!SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
                return;
            }
            float[] angles = new float[3];
            SensorManager.getOrientation(rotation, angles);
            double pitch = Math.toDegrees(angles[1]);
            double roll = Math.toDegrees(angles[2]);

            if (pitch < -45) {
                Globals.deviceOrientation = ExifInterface.ORIENTATION_ROTATE_90;
            } else if (pitch > 45) {
                Globals.deviceOrientation = ExifInterface.ORIENTATION_ROTATE_270;
            } else if (roll < -45 && roll > -135) {
                Globals.deviceOrientation = ExifInterface.ORIENTATION_NORMAL;
            } else if (roll > 45 && roll < 135) {
                Globals.deviceOrientation = ExifInterface.ORIENTATION_ROTATE_180;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public SensorEventListener getEventListener() {
        return eventListener;
    }
}
