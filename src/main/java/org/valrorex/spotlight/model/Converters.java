/*
 * Room type converters that store a string list in one TEXT column as a JSON array and read it
 * back; null maps to null both ways, and text that is not a JSON array throws.
 */
package org.valrorex.spotlight.model;

import androidx.room.TypeConverter;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Stores a list of strings in one column as a JSON array, and reads it back.
 */
public class Converters {

    @TypeConverter
    public static String fromArrayList(ArrayList<String> list) {
        // Worked case: a list of a and b is written as ["a","b"], and an empty list as [].
        return list == null ? null : new JSONArray(list).toString();
    }

    @TypeConverter
    public static ArrayList<String> fromString(String value) {
        if (value == null)
            return null;
        try {
            JSONArray array = new JSONArray(value);
            ArrayList<String> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++)
                list.add(array.getString(i));
            return list;
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a list: " + value, e);
        }
    }
}
