package org.valrorex.spotlight.model;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.valrorex.spotlight.SpotlightApp;
import org.valrorex.spotlight.service.TrackingService;

/** The app as Robolectric creates it from the manifest, its TrackingService and the events it stored. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected SpotlightApp app;
    private ServiceController<TrackingService> service;

    @Before
    public void setUpApp() {
        app = (SpotlightApp) RuntimeEnvironment.getApplication();
    }

    /** Hands the intent to TrackingService as Android would (one service, created on first use). */
    protected TrackingService deliver(Intent intent) {
        // The first intent creates the service and later ones reach that same instance with the
        // new intent, so whatever the service keeps between commands carries over within a test.
        service = service == null ? Robolectric.buildService(TrackingService.class, intent).create() : service.withIntent(intent);
        // Every delivery uses flags 0 and start id 1.
        return service.startCommand(0, 1).get();
    }

    protected ShadowSensorManager sensors() {
        return shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    }

    protected Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors().addSensor(sensor);
        return sensor;
    }

    /** Hands on the next intent that the app sent to a service. */
    protected TrackingService deliverNext() {
        return deliver(shadowOf(app).getNextStartedService());
    }

    /** The values of the stored events with this key, newest first, once the pending writes are done. */
    protected List<String> events(String key) throws Exception {
        StudyRoomDatabase.databaseWriteExecutor.submit(() -> { }).get();
        List<String> values = new ArrayList<>();
        // All events from time 0 to Long.MAX_VALUE are read, then kept only where the study id
        // equals the key.
        for (StudyEvent event : TrackingService.getRepository(app).getStudyEventsFuture(0, Long.MAX_VALUE).get())
            if (event.getStudyId().equals(key))
                values.add(event.getEventValue());
        return values;
    }

    /** Waits for the pending writes, then runs what the database hands the main thread (LiveData). */
    protected void settle() throws Exception {
        // Fifteen rounds of at least 20 ms each (300 ms or more in all), as work run on the main
        // looper can queue new writes, and those can post again.
        for (int i = 0; i < 15; i++) {
            StudyRoomDatabase.databaseWriteExecutor.submit(() -> { }).get();
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Each test has a new app with new files: the database singleton of the one before goes. */
    @After
    public void closeDatabase() throws Exception {
        // INSTANCE is reached by reflection; once it is null, the next test finds no instance left
        // over.
        Field instance = StudyRoomDatabase.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        StudyRoomDatabase db = (StudyRoomDatabase) instance.get(null);
        // Null when the test never touched the database.
        if (db != null)
            db.close();
        instance.set(null, null);
    }
}
