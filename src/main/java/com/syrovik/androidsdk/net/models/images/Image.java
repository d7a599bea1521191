/*
 * An image with only the shared content fields; fromJson parses one with a new default Gson on
 * each call.
 */
package com.syrovik.androidsdk.net.models.images;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.syrovik.androidsdk.net.models.common.BaseContentModel;

public class Image extends BaseContentModel {
    public static Image fromJson(@NonNull String json) {
        return new Gson().fromJson(json, Image.class);
    }
}
