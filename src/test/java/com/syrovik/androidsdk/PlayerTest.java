/*
 * Checks that the video player fragment queues the media it is built with, in the given order.
 * Local file URIs are queued as they are, and server video tokens become video.mp4 URLs under the
 * test server's application path. Each test hosts the fragment, runs the main looper until the
 * player holds two items, then compares the queue read back from the player.
 */
package com.syrovik.androidsdk;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.net.Uri;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.syrovik.androidsdk.ui.fragments.VideoPlayerFragment;
import com.syrovik.androidsdk.widgets.videoview.ZVideoView;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlayerTest extends ScreenTest {

    /**
     * Reads the player's playlist back as URI strings starting at index 0, so the order is kept;
     * the list is empty until the fragment has added its items.
     */
    private static List<String> queue(VideoPlayerFragment fragment) {
        SimpleExoPlayer player = fragment.requireView().<ZVideoView>findViewById(R.id.video_player).getPlayer();
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < player.getMediaItemCount(); i++) {
            uris.add(player.getMediaItemAt(i).playbackProperties.uri.toString());
        }
        return uris;
    }

    @Test
    public void playsLocalUris() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File first = randomFile(100);
        File second = randomFile(200);
        VideoPlayerFragment fragment = VideoPlayerFragment.getInstance(Uri.fromFile(first), Uri.fromFile(second));
        host(fragment);
        // The queue can fill after host returns, so the looper is run until both items are there
        // before comparing.
        awaitMain(() -> queue(fragment).size() == 2);
        assertEquals(Arrays.asList(Uri.fromFile(first).toString(), Uri.fromFile(second).toString()), queue(fragment));
    }

    @Test
    public void playsTokensFromTheServer() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String first = syrovik.apiRx().videos().create(null).blockingGet().getToken();
        String second = syrovik.apiRx().videos().create(null).blockingGet().getToken();
        VideoPlayerFragment fragment = VideoPlayerFragment.getInstance(first, second);
        host(fragment);
        awaitMain(() -> queue(fragment).size() == 2);
        // For example, the server URL plus "v1/applications/app-token/videos/", then each token
        // and "/video.mp4".
        String videos = server.url() + "v1/applications/" + APP_TOKEN + "/videos/";
        assertEquals(Arrays.asList(videos + first + "/video.mp4", videos + second + "/video.mp4"), queue(fragment));
    }
}
