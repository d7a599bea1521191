/*
 * Checks against the ServerTest server that queued analytics events are sent by
 * AnalyticsIntentService and removed from the queue once posted. It also checks that an event
 * stays queued, with nothing recorded, when the app token is unknown.
 */
package com.syrovik.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syrovik.androidsdk.analytics.Analytics;
import com.syrovik.androidsdk.analytics.AnalyticsIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class AnalyticsTest extends ServerTest {

    @Test
    public void postsTheQueueWhileInForegroundAndDropsWhatTheServerTook() {
        Analytics analytics = syrovik.analyticsManager();
        // Robolectric's setup takes an activity through create, start and resume before any event
        // is added.
        Robolectric.buildActivity(Activity.class).setup();
        analytics.addRecordStartEvent();
        analytics.addRecordPauseEvent();

        // Advancing the main looper five seconds runs the manager's delayed work, which the next
        // lines expect to have started the service.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AnalyticsIntentService.class.getName(), intent.getComponent().getClassName());
        // The service body runs synchronously here, so the checks below see its effect at once.
        Robolectric.buildIntentService(AnalyticsIntentService.class, intent).handleIntent();

        assertTrue(analytics.getEvents().getEventsList().isEmpty());
        JsonArray events = server.analyticsPosts().get(0).getAsJsonArray("events");
        // Both events went out in a single post, with the pause event second, the order in which
        // they were added.
        assertEquals(2, events.size());
        JsonObject event = events.get(1).getAsJsonObject();
        assertEquals("RECORD_PAUSE", event.getAsJsonObject("event").get("type").getAsString());
        assertEquals(APP_TOKEN, event.getAsJsonObject("tokens").get("application_token").getAsString());
        assertEquals("android", event.getAsJsonObject("client").get("type").getAsString());
    }

    @Test
    public void keepsTheQueueWhenTheServerRefuses() {
        syrovik.setAppToken("unknown-app");
        syrovik.analyticsManager().addUploadingStartEvent();
        // The service runs directly, with no intent from the manager.
        Robolectric.buildIntentService(AnalyticsIntentService.class).handleIntent();

        // The one event is still queued and the server recorded no analytics post.
        assertEquals(1, syrovik.analyticsManager().getEvents().getEventsList().size());
        assertTrue(server.analyticsPosts().isEmpty());
    }
}
