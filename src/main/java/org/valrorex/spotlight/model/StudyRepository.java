/*
 * Wraps the DAO of the shared database. Inserts are queued on the database's single write thread,
 * so they run one after another and the call returns before the row is written; reads go straight
 * to the DAO as LiveData or as a future.
 */
package org.valrorex.spotlight.model;

import android.content.Context;

import androidx.lifecycle.LiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

/**
 * The app's way to the study events: reads as LiveData or a future, writes off the main thread.
 */
public class StudyRepository {

    private final StudyDao mStudyDao;

    public StudyRepository(Context context) {
        mStudyDao = StudyRoomDatabase.getDatabase(context).studyDao();
    }

    public void insert(final StudyEvent studyEvent) {
        // A failure inside the queued insert stays on the write thread and is not reported to the
        // caller.
        StudyRoomDatabase.databaseWriteExecutor.execute(() -> mStudyDao.insert(studyEvent));
    }

    public LiveData<List<StudyEvent>> getStudyEvents(String studyId, long studyTimeStart, long studyTimeEnd) {
        return mStudyDao.getStudyEvents(studyId, studyTimeStart, studyTimeEnd);
    }

    public LiveData<List<StudyEvent>> getStudyEvents(List<String> studyIds, long studyTimeStart, long studyTimeEnd) {
        return mStudyDao.getStudyEvents(studyIds, studyTimeStart, studyTimeEnd);
    }

    public ListenableFuture<List<StudyEvent>> getStudyEventsFuture(long studyTimeStart, long studyTimeEnd) {
        return mStudyDao.getStudyEventsFuture(studyTimeStart, studyTimeEnd);
    }
}
