/*
 * Wraps a list of analytics events so that Gson writes it under the key "events".
 */
package com.syrovik.androidsdk.net.models.analitics;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsEventsListModel extends BaseApiModel {

    @SerializedName("events")
    private List<AnalyticsEventModel> events;

    {
        // The instance initializer gives every new wrapper an empty list, so getEventsList is
        // non-null until setEvents is called, which may store null.
        events = new ArrayList<>();
    }


    /**
     * Returns the stored list itself, so adding to it changes what this wrapper holds.
     */
    public List<AnalyticsEventModel> getEventsList() {
        return events;
    }

    public void setEvents(List<AnalyticsEventModel> events) {
        this.events = events;
    }
}
