/*
 * Room DAO over the study event and study tables. Queries and deletes pick events by one study id,
 * by a list of ids, by a time window or by a mix of these. Every window keeps timestamps greater
 * than the start and at most the end. Reads come back newest id first, as LiveData that re-runs
 * when the table changes, as a plain list run on the calling thread, or as a future.
 */
package org.valrorex.spotlight.model;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

/**
 * The study events and studies in the database. Its implementation is StudyDao_Impl.
 */
@Dao
public interface StudyDao {

    /**
     * Inserts use Room's default conflict rule, which aborts on a clash; the id is generated.
     */
    @Insert
    void insert(StudyEvent studyEvent);

    @Insert
    void insert(Study study);

    /**
     * A null studyId compares with NULL, so it matches no rows and nothing is deleted.
     */
    @Query("DELETE FROM study_event_table WHERE study_id == :studyId ")
    void deleteStudyEvents(String studyId);

    /**
     * Worked window: with a start of 100 and an end of 200, an event at 100 is kept and one at 200
     * is deleted.
     */
    @Query("DELETE FROM study_event_table WHERE study_id == :studyId AND study_timestamp > :studyTimeStart AND study_timestamp <= :studyTimeEnd ")
    void deleteStudyEvents(String studyId, long studyTimeStart, long studyTimeEnd);

    @Query("DELETE FROM study_event_table WHERE study_timestamp > :studyTimeStart AND study_timestamp <= :studyTimeEnd ")
    void deleteStudyEvents(long studyTimeStart, long studyTimeEnd);

    @Query("DELETE FROM study_event_table")
    void deleteAllStudyEvents();

    @Query("DELETE FROM study_event_table WHERE study_timestamp > :studyTimeStart AND study_timestamp <= :studyTimeEnd")
    void deleteAllStudyEvents(long studyTimeStart, long studyTimeEnd);

    @Query("DELETE FROM study_table")
    void deleteAllStudies();

    /**
     * Ordering is by the auto-incremented id, which is insertion order reversed, not by timestamp.
     */
    @Query("SELECT * from study_event_table ORDER BY id DESC")
    LiveData<List<StudyEvent>> getStudyEvents();

    @Query("SELECT * from study_event_table  WHERE study_id == :studyId ORDER BY id DESC")
    LiveData<List<StudyEvent>> getStudyEvents(String studyId);

    /**
     * Room expands the list into one bound parameter per element.
     */
    @Query("SELECT * from study_event_table  WHERE study_id IN (:studyIds) ORDER BY id DESC")
    LiveData<List<StudyEvent>> getStudyEvents(List<String> studyIds);

    @Query("SELECT * from study_event_table  WHERE study_id == :studyId AND study_timestamp > :studyTimeStart AND study_timestamp <= :studyTimeEnd ORDER BY id DESC")
    LiveData<List<StudyEvent>> getStudyEvents(String studyId, long studyTimeStart, long studyTimeEnd);

    @Query("SELECT * from study_event_table  WHERE study_id IN (:studyIds) AND study_timestamp > :studyTimeStart AND study_timestamp <= :studyTimeEnd ORDER BY id DESC")
    LiveData<List<StudyEvent>> getStudyEvents(List<String> studyIds, long studyTimeStart, long studyTimeEnd);

    @Query("SELECT * from study_event_table  WHERE study_timestamp > :studyTimeStart AND study_timestamp <= :studyTimeEnd ORDER BY id DESC")
    LiveData<List<StudyEvent>> getStudyEvents(long studyTimeStart, long studyTimeEnd);

    /**
     * The static variants run the query at once on the calling thread, which Room refuses on the
     * main thread unless the database allows it.
     */
    @Query("SELECT * from study_event_table  WHERE study_id == :studyId ORDER BY id DESC")
    List<StudyEvent> getStudyEventsStatic(String studyId);

    @Query("SELECT * from study_event_table  WHERE study_id == :studyId AND study_timestamp > :studyTimeStart AND study_timestamp <= :studyTimeEnd ORDER BY id DESC")
    List<StudyEvent> getStudyEventsStatic(String studyId, long studyTimeStart, long studyTimeEnd);

    @Query("SELECT * from study_event_table  WHERE study_id IN (:studyIds) AND study_timestamp > :studyTimeStart AND study_timestamp <= :studyTimeEnd ORDER BY id DESC")
    List<StudyEvent> getStudyEventsStatic(List<String> studyIds, long studyTimeStart, long studyTimeEnd);

    /**
     * The future completes once the query has run, off the calling thread.
     */
    @Query("SELECT * from study_event_table  WHERE study_timestamp > :studyTimeStart AND study_timestamp <= :studyTimeEnd ORDER BY id DESC")
    ListenableFuture<List<StudyEvent>> getStudyEventsFuture(long studyTimeStart, long studyTimeEnd);

    @Query("SELECT COUNT(id) from study_event_table")
    int getStudyEventCount();

    @Query("SELECT * from study_table ORDER BY id ASC")
    LiveData<List<Study>> getStudies();

    @Query("SELECT * FROM study_table WHERE id == :studyId")
    List<Study> getStudy(String studyId);

    @Query("DELETE FROM study_event_table WHERE study_id IN (:studyId) ")
    void deleteStudyEvents(List<String> studyId);

    @Query("DELETE FROM study_event_table WHERE study_id IN (:studyId) AND study_timestamp > :studyTimeStart AND study_timestamp <= :studyTimeEnd ")
    void deleteStudyEvents(List<String> studyId, long studyTimeStart, long studyTimeEnd);
}
