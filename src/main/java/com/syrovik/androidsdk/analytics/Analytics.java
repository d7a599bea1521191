package com.syrovik.androidsdk.analytics;

import androidx.annotation.NonNull;

import com.syrovik.androidsdk.net.models.analitics.AnalyticsEventModel;
import com.syrovik.androidsdk.net.models.analitics.AnalyticsEventsListModel;

/**
 * The Analytics class is the interface which provide an possibilities to manage analytics events.
 */
public interface Analytics extends AnalyticsService {

    /**
     * The method create and add INIT_APPLICATION analytics event to the queue.
     */
    void addInitAnalyticsEventToQueue();

    /**
     * The method create and add EMBEDDING_LOADED recorder analytics event to the queue.
     */
    void addEmbeddingRecorderLoadedEvent();

    /**
     * The method create and add EMBEDDING_LOADED player analytics event to the queue.
     */
    void addEmbeddingPlayerLoadedEvent();

    /**
     * The method create and add RECORD_START analytics event to the queue.
     */
    void addRecordStartEvent();

    /**
     * The method create and add UPLOADING_START analytics event to the queue.
     */
    void addUploadingStartEvent();

    /**
     * The method add the record pause event to the queue.
     */
    void addRecordPauseEvent();

    /**
     * The method add the record resume event to the queue.
     */
    void addRecordResumeEvent();

    /**
     * The method create and add UPLOADING_END analytics event to the queue.
     */
    void addUploadingEndEvent();

    /**
     * The method create and add RECORD_END analytics event to the queue.
     */
    void addRecordEndEvent();

    /**
     * The method create and add COVER_SELECT analytics event to the queue.
     */
    void addCoverSelectEvent(int imageSize);

    /**
     * The method create and add COVER_SKIP analytics event to the queue.
     */
    void addCoverSkipEvent();

    /**
     * The method create and add PLAY_START analytics event to the queue.
     */
    void addPlayerStartEvent();

    /**
     * The method create and add PLAY_PAUSE analytics event to the queue.
     */
    void addPlayerPauseEvent();

    /**
     * The method create and add PLAY_SEEK analytics event to the queue.
     */
    void addPlayerSeekEvent();

    /**
     * The method create and add PLAY_END analytics event to the queue.
     */
    void addPlayerEndEvent();

    /**
     * The method create and add PLAY_PLAYING analytics event to the queue.
     */
    void addPlayerPlayingEvent();

    /**
     * The method add the passed EventEntity to inner events list.
     */
    void addEvent(@NonNull AnalyticsEventModel event);

    /**
     * The method which needs to run when application become foreground.
     */
    void onBecomeForeground();

    /**
     * The method which needs to run when application become background.
     */
    void onBecomeBackground();

    /**
     * The method for receiving the inner events list.
     */
    @NonNull
    AnalyticsEventsListModel getEvents();
}
