/*
 * Keeps a compass heading in azimuth for subclasses, in degrees from 0 up to 360. Accelerometer
 * and magnetometer readings arrive between onResume and onPause, each smoothed by lowPass into
 * gravity or geomagnetic. Once both have a reading, every event rebuilds the rotation matrix,
 * remaps it for the display rotation and reads the azimuth from the orientation angles. The
 * matrices are reused fields, so each event overwrites the last result.
 */
package org.dorrivo.hunter.ui;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Base class for fragments that use the compass.
 * <p>
 * Tracks the device azimuth from the accelerometer and the magnetometer.
 */
public abstract class SensorFragment extends BaseFragment implements SensorEventListener {
    protected SensorManager sensorManager;
    public float azimuth;
    protected Sensor accelerometer;
    protected Sensor magnetometer;
    protected float[] gravity;
    protected float[] geomagnetic;
    private float[] rotationMatrix = new float[9];
    private float[] remappedMatrix = new float[9];
    private float[] inclinationMatrix = new float[9];
    private float[] orientationAngles = new float[3];

    public static int getDisplayRotation(Activity activity) {
        // Falls back to 0, the value of Surface.ROTATION_0, when the window service or its display
        // is missing or the lookup throws.
        int displayRotation = 0;
        try {
            WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null && windowManager.getDefaultDisplay() != null) {
                displayRotation = windowManager.getDefaultDisplay().getRotation();
            }
        } catch (Exception ignored) {
        }
        return displayRotation;
    }

    /**
     * The argument is in degrees from -180 to 180; adding 360 and taking the remainder maps -90 to
     * 270 and leaves 90 at 90.
     */
    private float normalizeDegrees(double rads) {
        return (float) ((rads + 360) % 360);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this, accelerometer);
        sensorManager.unregisterListener(this, magnetometer);
    }

    @Override
    public void onResume() {
        super.onResume();
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The clone gives the filter its own array, since on the first reading lowPass keeps
            // the input array itself as the filtered state.
            gravity = lowPass(event.values.clone(), gravity);
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            geomagnetic = lowPass(event.values.clone(), geomagnetic);
        }

        // No heading is computed until both sensors have reported at least once.
        if (gravity != null && geomagnetic != null) {
            SensorManager.getRotationMatrix(rotationMatrix,
                    inclinationMatrix, gravity, geomagnetic);
            // activity is the field set in BaseFragment.onCreate.
            int deviceRotation = getDisplayRotation(activity);
            // In the quarter turns the X and Y axes are swapped and negated before the angles are
            // read.
            if (deviceRotation == Surface.ROTATION_90 || deviceRotation == Surface.ROTATION_270) {
                SensorManager.remapCoordinateSystem(rotationMatrix,
                        SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_MINUS_X, remappedMatrix);
            } else {
                // Upright and upside-down use the identity mapping, which still copies the matrix
                // into remappedMatrix for getOrientation.
                SensorManager.remapCoordinateSystem(rotationMatrix,
                        SensorManager.AXIS_X, SensorManager.AXIS_Y, remappedMatrix);
            }

            // orientationAngles[0] is the azimuth in radians, from -π to π.
            SensorManager.getOrientation(remappedMatrix, orientationAngles);

            azimuth = normalizeDegrees(Math.toDegrees(orientationAngles[0]));
        }
    }

    /**
     * Low-pass filter.
     *
     * @param input  A new block of data.
     * @param output The filtered data block.
     * @return The filtered data block.
     */
    protected float[] lowPass(float[] input, float[] output) {
        // The first reading seeds the filter unchanged.
        if (output == null)
            return input;
        // Each step moves the filtered value 5% of the way toward the new reading: from 0 with
        // input 10 it gives 0.5, then 0.975.
        float ratio = 0.05f;
        for (int i = 0; i < input.length; i++) {
            // Updates in place, so the returned array is the same one that was passed in as
            // output.
            output[i] += ratio * (input[i] - output[i]);
        }
        return output;
    }
}
