/*
 * Maps the JSON keys shared by videos, audios and images onto ContentModel's getters through Gson
 * field annotations. Key, title, description and state string can be changed through setters,
 * while token and the created date only come from parsing.
 */
package com.syrovik.androidsdk.net.models.common;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;
import com.syrovik.androidsdk.net.models.ContentModel;

/**
 * The fields that videos, audios and images share in the API's JSON.
 */
public abstract class BaseContentModel extends BaseApiModel implements ContentModel {
    @SerializedName("token")
    private String token;

    @SerializedName("key")
    private String key;

    @SerializedName("title")
    private String title;

    @SerializedName("description")
    private String description;

    @SerializedName("state_string")
    private String stateString;

    /**
     * A primitive long, so a response without "created" reads as 0 instead of null.
     */
    @SerializedName("created")
    private long date;

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public String getKey() {
        return key;
    }

    /**
     * The setters change only this object; nothing here sends the change to the server.
     */
    @Override
    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getStateString() {
        return stateString;
    }

    @Override
    public void setStateString(String stateString) {
        this.stateString = stateString;
    }

    @Override
    public long getDate() {
        return date;
    }
}
