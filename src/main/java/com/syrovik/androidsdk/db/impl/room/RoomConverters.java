/*
 * Room type converters for RecordingInfo columns. Each pair turns a value into TEXT and back,
 * passing null through unchanged in both directions. Files are stored as their path, and maps and
 * lists as Gson JSON.
 */
package com.syrovik.androidsdk.db.impl.room;

import androidx.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * Column forms of RecordingInfo's fields: a file as its path, a map and a list as JSON.
 */
public class RoomConverters {
    /**
     * One Gson instance shared by all the converters.
     */
    private static final Gson GSON = new Gson();

    @TypeConverter
    public static String fileToString(File file) {
        return file == null ? null : file.getPath();
    }

    @TypeConverter
    public static File stringToFile(String path) {
        return path == null ? null : new File(path);
    }

    @TypeConverter
    public static String mapToString(HashMap<String, String> map) {
        return map == null ? null : GSON.toJson(map);
    }

    @TypeConverter
    public static HashMap<String, String> stringToMap(String json) {
        // The TypeToken keeps the generic HashMap<String, String> type that erasure would lose.
        // For example, {"title":"Example"} reads back as a one-entry map.
        return json == null ? null : GSON.fromJson(json, new TypeToken<HashMap<String, String>>() {
        }.getType());
    }

    @TypeConverter
    public static String fromArrayList(List<String> list) {
        return list == null ? null : GSON.toJson(list);
    }

    @TypeConverter
    public static List<String> fromString(String json) {
        // A JSON array such as ["a","b"] reads back as a two-element list.
        return json == null ? null : GSON.fromJson(json, new TypeToken<List<String>>() {
        }.getType());
    }
}
