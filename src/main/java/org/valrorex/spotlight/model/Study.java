/*
 * Room entity for study_table: Room builds the row object through the constructor and fills id and
 * studyInputs through their setters, and the database's converters store the inputs list as JSON
 * text.
 */
package org.valrorex.spotlight.model;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.ArrayList;

/**
 * A study kept in the database, with the names of the inputs it records.
 */
@Entity(tableName = "study_table")
public class Study {

    /**
     * A new object has id 0, which Room treats as unset on insert, so SQLite assigns the next id.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;

    @ColumnInfo(name = "study_id")
    private String studyId;

    @ColumnInfo(name = "study_name")
    private String studyName;

    @ColumnInfo(name = "study_inputs")
    private ArrayList<String> studyInputs;

    public Study(String studyId, String studyName) {
        this.studyId = studyId;
        this.studyName = studyName;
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

    public String getStudyName() {
        return studyName;
    }

    public ArrayList<String> getStudyInputs() {
        return studyInputs;
    }

    public void setStudyInputs(ArrayList<String> studyInputs) {
        this.studyInputs = studyInputs;
    }
}
