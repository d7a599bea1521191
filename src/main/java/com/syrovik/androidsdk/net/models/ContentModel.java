/*
 * Declares a content item with a key, title, description, state string, date and token, of which
 * the key, title, description and state are settable; the five STATUS_ constants are state names
 * declared alongside them.
 */
package com.syrovik.androidsdk.net.models;

public interface ContentModel {
    String STATUS_EMPTY = "EMPTY";
    String STATUS_FAILED = "FAILED";
    String STATUS_READY = "READY";
    String STATUS_PROCESSING = "PROCESSING";
    String STATUS_VERIFIED = "VERIFIED";

    String getKey();
    String getTitle();
    String getDescription();
    String getStateString();
    long getDate();
    String getToken();

    void setKey(String key);
    void setTitle(String title);
    void setDescription(String description);
    void setStateString(String stateString);
}
