/*
 * Queues analytics events in memory and periodically hands them to a background service for
 * upload. Each add method builds an event with a type and, except the application-start event, an
 * embed type of recorder or player, then passes it to addEvent, which stamps the current app token
 * and appends it to the shared list returned by getEvents. onBecomeForeground starts a repeating
 * five-second timer on the main thread that starts AnalyticsIntentService while a token is set,
 * and onBecomeBackground cancels it. Posting goes through an AnalyticsServiceImpl that is rebuilt
 * whenever the token changes.
 */
package com.syrovik.androidsdk.analytics;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.NonNull;

import com.google.gson.Gson;
import android.text.TextUtils;

import com.syrovik.androidsdk.net.models.analitics.AnalyticsEventModel;
import com.syrovik.androidsdk.net.models.analitics.AnalyticsEventsListModel;
import com.syrovik.androidsdk.net.models.analitics.EventEmbedType;
import com.syrovik.androidsdk.net.models.analitics.EventType;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

public class AnalyticsImpl implements Analytics {

    /**
     * Interval in milliseconds, used both before the first upload attempt and between later ones.
     */
    private static final long EVENTS_POST_DELAY = 5000;

    private Context context;
    private String appToken;
    private AnalyticsService analyticsService;
    /**
     * Shared queue: AnalyticsIntentService reads it, sends a copy and removes the sent entries
     * after a successful response.
     */
    private AnalyticsEventsListModel events;
    /**
     * Bound to the main looper, so the upload timer runs on the main thread; only this class posts
     * to it, which lets onBecomeBackground clear everything on it.
     */
    private Handler analyticsHandler;
    private OkHttpClient client;
    private Gson gson;

    public AnalyticsImpl(@NonNull Context context, @NonNull String appToken, @NonNull OkHttpClient client, @NonNull Gson gson) {
        this.client = client;
        this.gson = gson;
        // Storing the application context rather than the passed one keeps the timer's later
        // startService calls independent of the caller's lifetime.
        this.context = context.getApplicationContext();
        this.events = new AnalyticsEventsListModel();
        this.analyticsHandler = new Handler(Looper.getMainLooper());
        // Runs last so the client and gson fields are already set when the service is built from
        // them.
        applyAppToken(appToken);
    }

    /**
     * Replacing the token rebuilds the service so later posts use the new token in their URL;
     * events already queued keep the token stamped on them until the upload service overwrites it.
     */
    public synchronized void applyAppToken(String appToken) {
        this.appToken = appToken;
        initAnalyticsService();
    }

    private void initAnalyticsService() {
        this.analyticsService = new AnalyticsServiceImpl(this.context, this.appToken, this.client, this.gson);
    }

    @Override
    public void addInitAnalyticsEventToQueue() {
        AnalyticsEventModel event = new AnalyticsEventModel();
        // The only event here that gets no embed type.
        event.getEventModel().setType(EventType.INIT_APPLICATION);
        this.addEvent(event);
    }

    @Override
    public void addEmbeddingRecorderLoadedEvent() {
        AnalyticsEventModel event = new AnalyticsEventModel();
        event.getEventModel().setType(EventType.EMBEDDING_LOADED);
        event.getEventModel().setEmbedType(EventEmbedType.RECORDER);
        this.addEvent(event);
    }

    @Override
    public void addEmbeddingPlayerLoadedEvent() {
        AnalyticsEventModel event = new AnalyticsEventModel();
        event.getEventModel().setType(EventType.EMBEDDING_LOADED);
        event.getEventModel().setEmbedType(EventEmbedType.PLAYER);
        this.addEvent(event);
    }

    @Override
    public void addRecordStartEvent() {
        AnalyticsEventModel event = new AnalyticsEventModel();
        event.getEventModel().setType(EventType.RECORD_START);
        event.getEventModel().setEmbedType(EventEmbedType.RECORDER);
        this.addEvent(event);
    }

    @Override
    public void addRecordPauseEvent() {
        AnalyticsEventModel event = new AnalyticsEventModel();
        event.getEventModel().setType(EventType.RECORD_PAUSE);
        event.getEventModel().setEmbedType(EventEmbedType.RECORDER);
        this.addEvent(event);
    }

    @Override
    public void addRecordResumeEvent() {
        AnalyticsEventModel event = new AnalyticsEventModel();
        event.getEventModel().setType(EventType.RECORD_RESUME);
        event.getEventModel().setEmbedType(EventEmbedType.RECORDER);
        this.addEvent(event);
    }

    @Override
    public void addUploadingStartEvent() {
        AnalyticsEventModel event = new AnalyticsEventModel();
        event.getEventModel().setType(EventType.UPLOADING_START);
        event.getEventModel().setEmbedType(EventEmbedType.RECORDER);
        this.addEvent(event);
    }

    @Override
    public void addUploadingEndEvent() {
        AnalyticsEventModel event = new AnalyticsEventModel();
        event.getEventModel().setType(EventType.UPLOADING_END);
        event.getEventModel().setEmbedType(EventEmbedType.RECORDER);
        this.addEvent(event);
    }

    @Override
    public void addRecordEndEvent() {
        AnalyticsEventModel event = new AnalyticsEventModel();
        event.getEventModel().setType(EventType.RECORD_END);
        event.getEventModel().setEmbedType(EventEmbedType.RECORDER);
        this.addEvent(event);
    }

    @Override
    public void addCoverSelectEvent(int imageSize) {
        AnalyticsEventModel event = new AnalyticsEventModel();
        event.getEventModel().setType(EventType.COVER_SELECT);
        event.getEventModel().setEmbedType(EventEmbedType.RECORDER);
        // The size is stored as given; no unit conversion happens here.
        event.getEventModel().setDataSize(imageSize);
        this.addEvent(event);
    }

    @Override
    public void addCoverSkipEvent() {
        AnalyticsEventModel event = new AnalyticsEventModel();
        event.getEventModel().setType(EventType.COVER_SKIP);
        event.getEventModel().setEmbedType(EventEmbedType.RECORDER);
        this.addEvent(event);
    }

    @Override
    public void addPlayerStartEvent() {
        AnalyticsEventModel event = new AnalyticsEventModel();
        event.getEventModel().setType(EventType.PLAY_START);
        event.getEventModel().setEmbedType(EventEmbedType.PLAYER);
        this.addEvent(event);
    }

    @Override
    public void addPlayerPauseEvent() {
        AnalyticsEventModel event = new AnalyticsEventModel();
        event.getEventModel().setType(EventType.PLAY_PAUSE);
        event.getEventModel().setEmbedType(EventEmbedType.PLAYER);
        this.addEvent(event);
    }

    @Override
    public void addPlayerSeekEvent() {
        AnalyticsEventModel event = new AnalyticsEventModel();
        event.getEventModel().setType(EventType.PLAY_SEEK);
        event.getEventModel().setEmbedType(EventEmbedType.PLAYER);
        this.addEvent(event);
    }

    @Override
    public void addPlayerEndEvent() {
        AnalyticsEventModel event = new AnalyticsEventModel();
        event.getEventModel().setType(EventType.PLAY_END);
        event.getEventModel().setEmbedType(EventEmbedType.PLAYER);
        this.addEvent(event);
    }

    @Override
    public void addPlayerPlayingEvent() {
        AnalyticsEventModel event = new AnalyticsEventModel();
        event.getEventModel().setType(EventType.PLAY_PLAYING);
        event.getEventModel().setEmbedType(EventEmbedType.PLAYER);
        this.addEvent(event);
    }

    @Override
    public void addEvent(@NonNull AnalyticsEventModel event) {
        // The token is the one current at the moment of adding, which may be empty before a token
        // is applied.
        event.getTokensModel().setApplicationToken(this.appToken);
        this.events.getEventsList().add(event);
    }

    @Override
    public void onBecomeForeground() {
        // The runnable reposts itself after each run, so once started it fires every 5000 ms until
        // onBecomeBackground; the first run comes 5000 ms after this call, not immediately.
        analyticsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // With no token the service start is skipped but the timer keeps running, so
                // uploads begin on the first tick after a token is applied.
                if (!TextUtils.isEmpty(appToken)) {
                    context.startService(new Intent(context, AnalyticsIntentService.class));
                }
                analyticsHandler.postDelayed(this, EVENTS_POST_DELAY);
            }
        }, EVENTS_POST_DELAY);
    }

    @Override
    public void onBecomeBackground() {
        // A null token removes every pending callback and message on this handler, which breaks
        // the self-reposting chain.
        analyticsHandler.removeCallbacksAndMessages(null);
    }

    @Override
    @NonNull
    public AnalyticsEventsListModel getEvents() {
        // Returns the live model, not a copy, so callers change the queue directly.
        return this.events;
    }

    @Override
    public Call postEvents(@NonNull AnalyticsEventsListModel queue, @NonNull Callback callback) {
        // Delegates to whichever service the last applyAppToken call built.
        return this.analyticsService.postEvents(queue, callback);
    }
}
