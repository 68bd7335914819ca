package org.valrorex.spotlight.model;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's Room database of study events and studies. Its implementation is StudyRoomDatabase_Impl.
 */
@Database(entities = {StudyEvent.class, Study.class}, version = 1, exportSchema = false)
@TypeConverters({Converters.class})
public abstract class StudyRoomDatabase extends RoomDatabase {

    public abstract StudyDao studyDao();

    // volatile so a thread that sees it non-null outside the lock also sees the fully built
    // database.
    private static volatile StudyRoomDatabase INSTANCE;

    // Writes run one after another on this thread, never on the main thread.
    static final ExecutorService databaseWriteExecutor = Executors.newSingleThreadExecutor();

    // Only the first caller builds the database, checked again under the lock. The application
    // context is kept so this static field holds no activity or service.
    static StudyRoomDatabase getDatabase(final Context context) {
        if (INSTANCE == null) {
            synchronized (StudyRoomDatabase.class) {
                if (INSTANCE == null) {
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                            StudyRoomDatabase.class, "study_database").build();
                }
            }
        }
        return INSTANCE;
    }
}
