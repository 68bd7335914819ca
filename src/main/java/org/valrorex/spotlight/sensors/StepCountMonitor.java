/*
 * Logs each step reported by the device's step-detector sensor as a "steps" event on the
 * TrackingService. The constructor registers the listener at once, so events start as soon as the
 * object exists, and stop unregisters it. Without a step detector nothing is registered and only a
 * log line is written.
 */
package org.valrorex.spotlight.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import org.valrorex.spotlight.service.TrackingService;

/**
 * Step count monitor.
 */
public class StepCountMonitor implements SensorEventListener {


    private long lastUpdate = -1;

    private TrackingService mContext;

    private int maxAlertPeriod = 30; //min
    private int remainingAlertPeriod = 0;

    private boolean alert = false;

    private SensorManager sensorMgr;


    public StepCountMonitor(TrackingService context) {

        mContext = context;
        sensorMgr = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        //only if a step sensor is available
        Sensor sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);

        if (sensor == null)
            Log.i("StepCounter", "Warning: no step sensor");
        else {
            // res is false when registration fails; it is only logged, so the monitor then
            // receives no events.
            boolean res = sensorMgr.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);

            Log.i("StepCounter", "step sensor registration: " + res);
        }
    }


    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        long curTime = System.currentTimeMillis();

        if (sensorEvent.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {

            lastUpdate = curTime;

            // values[0] is cast to int, so any fractional part is dropped before logging.
            int steps = (int) sensorEvent.values[0];
            mContext.logEvent("steps",""+steps);

        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }


    public void stop(Context context) {
        //stop step processing if service stopped
        sensorMgr.unregisterListener(this);
    }

}
