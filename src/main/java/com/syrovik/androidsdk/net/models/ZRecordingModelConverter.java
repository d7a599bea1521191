/*
 * Reads and writes VideoModel JSON in a wrapped form where the model sits under a "video" key. It
 * uses org.json to wrap and unwrap and a private Gson to map the inner object. fromJson returns
 * null for any other type, for JSON without "video", and on a JSONException, which lets
 * BaseRxRequestCallback fall back to parsing the whole body with its own Gson. toJson mirrors it
 * and returns null for anything but a VideoModel.
 */
package com.syrovik.androidsdk.net.models;

import com.google.gson.Gson;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.net.models.videos.VideoModel;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ZRecordingModelConverter {
    private static final String KEY_VIDEO = "video";
    private static final String KEY_AUDIO = "audio";
    private static final String KEY_IMAGE = "image";
    private static final String KEY_VIDEO_PROFILE = "effect_profile";
    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String modelJson, Type tClass) {
        // This is an identity check: only exactly VideoModel.class qualifies, so a subclass or a
        // parameterized type goes straight to the final return null.
        if (tClass == VideoModel.class) {
            try {
                JSONObject obj = new JSONObject(modelJson);
                // IF DOESNT HAVE VIDEO WE NEED USE LEGACY METHOD TO PARSE MODEL
                if (!obj.has(KEY_VIDEO)) return null;
                if (obj.has(KEY_VIDEO_PROFILE)) {
                    if (obj.get(KEY_VIDEO_PROFILE) instanceof String) {
                        String innerProfileObject = obj.getString(KEY_VIDEO_PROFILE);
                        obj.put(KEY_VIDEO_PROFILE, GSON.fromJson(innerProfileObject, tClass));
                    }

                    if (obj.get(KEY_VIDEO_PROFILE) instanceof List) {
                        List<String> innerProfileObject = Collections.singletonList(obj.getJSONObject(KEY_VIDEO_PROFILE).toString());
                        obj.put(KEY_VIDEO_PROFILE, GSON.fromJson(innerProfileObject.toString(), tClass));
                    }
                }

                // getJSONObject throws JSONException when "video" holds a value that is not an
                // object, and the catch turns that into a null result.
                String innerObject = obj.getJSONObject(KEY_VIDEO).toString();
                return GSON.fromJson(innerObject, tClass);
            } catch (JSONException e) {
                ZLog.e(e);
            }
        }

        // Reached for every other type, for JSON without "video" and after any JSONException.
        return null;
    }

    /**
     * Returns null for anything but a VideoModel, and also when org.json cannot build a JSONObject
     * from Gson's output.
     */
    public static <T> String toJson(T model) {
        if (model instanceof VideoModel) {
            try {
                // The model is stored under "video" as a nested object, the form fromJson reads.
                return new JSONObject().put(KEY_VIDEO, new JSONObject(GSON.toJson(model))).toString();
            } catch (JSONException e) {
                ZLog.e(e);
            }
        }

        return null;
    }
}
