/*
 * Room entity for study_event_table, with one row per reading: a study id, a timestamp that the
 * StudyDao windows compare, and the value as text. Room builds the object through the constructor
 * and sets the generated id through setId; the other fields have no setters.
 */
package org.valrorex.spotlight.model;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One logged reading of a study: what it is (its key, e.g. "steps"), when, and its value as text.
 */
@Entity(tableName = "study_event_table")
public class StudyEvent {

    @PrimaryKey(autoGenerate = true)
    private int id;

    @ColumnInfo(name = "study_id")
    private String studyId;

    @ColumnInfo(name = "study_timestamp")
    private long timestamp;

    @ColumnInfo(name = "study_event_value")
    private String eventValue;

    public StudyEvent(String studyId, long timestamp, String eventValue) {
        this.studyId = studyId;
        this.timestamp = timestamp;
        this.eventValue = eventValue;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getStudyId() {
        return studyId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getEventValue() {
        return eventValue;
    }
}
