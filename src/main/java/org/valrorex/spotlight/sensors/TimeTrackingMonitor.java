/*
 * Logs time spent in minute slices as "time" events. start logs "0", then a Handler loop logs the
 * milliseconds since the previous slice every 60 s. stop logs the final partial slice and ends the
 * loop, so a stop 25 s into a minute logs about "25000".
 */
package org.valrorex.spotlight.sensors;

import android.content.Context;
import android.os.Handler;

import org.valrorex.spotlight.service.TrackingService;

/**
 * Time based interaction monitor.
 */
public class TimeTrackingMonitor {


    private long lastUpdate = -1;
    private long startTime = -1;
    private long endTime = -1;

    private TrackingService mContext;


    /**
     * The no-argument Handler binds to the Looper of the thread running the constructor, so the
     * monitor must be built on a thread that has one.
     */
    final Handler handler = new Handler();

    boolean keepRunning = false;

    public TimeTrackingMonitor(TrackingService context) {
        mContext = context;
        start();


        handler.postDelayed( new Runnable() {

            @Override
            public void run() {

                if (keepRunning) {
                    try
                    {
                        endTime = System.currentTimeMillis();
                        mContext.logEvent("time", "" + getElapsedTime());
                        startTime = System.currentTimeMillis();

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally {
                        handler.postDelayed( this, 60 * 1000);
                    }
                }
            }
        }, 60 * 1000);
    }


    public void start() {

        startTime = System.currentTimeMillis();
        mContext.logEvent("time", "0");
        keepRunning = true;

    }

    public void stop(Context context) {

        endTime = System.currentTimeMillis();

        mContext.logEvent("time", ""+getElapsedTime());

        keepRunning = false;

    }

    public long getElapsedTime ()
    {
        return endTime-startTime;
    }

}
