package net.ossrs.rtmp;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * Stand-in for the RTMP muxer (not served here; no RTMP ingest server can be had): it takes an
 * rtmp:// address, reports the connection, and counts the samples sent while connected; video
 * counts only once the connection has the parameter sets that a viewer needs to decode it. A test
 * can drop the connection with fail(reason), as a broken network would.
 */
public class SrsFlvMuxer {
    private final ConnectCheckerRtmp connectChecker;
    private String url;
    private boolean connected;
    private boolean hasParameterSets;
    private int videoSamples;
    private int audioSamples;

    public SrsFlvMuxer(ConnectCheckerRtmp connectChecker) {
        this.connectChecker = connectChecker;
    }

    public void setVideoResolution(int width, int height) {
    }

    public void setIsStereo(boolean isStereo) {
    }

    public void setSampleRate(int sampleRate) {
    }

    public void start(String url) {
        this.url = url;
        hasParameterSets = false;
        connected = url != null && url.startsWith("rtmp://");
        if (connected) {
            connectChecker.onConnectionSuccessRtmp();
        } else {
            connectChecker.onConnectionFailedRtmp("not an rtmp address: " + url);
        }
    }

    public void stop() {
        if (connected) {
            connected = false;
            connectChecker.onDisconnectRtmp();
        }
    }

    public void pause() {
        connected = false;
    }

    public void setSpsPPs(ByteBuffer sps, ByteBuffer pps) {
        hasParameterSets = sps.hasRemaining() && pps.hasRemaining();
    }

    public void sendVideo(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (connected && hasParameterSets) {
            videoSamples++;
        }
    }

    public void sendAudio(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (connected) {
            audioSamples++;
        }
    }

    /** The address it was last started with. */
    public String getUrl() {
        return url;
    }

    /** The video samples sent that a viewer can decode. */
    public int getVideoSamples() {
        return videoSamples;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Drops the connection with the given reason. */
    public void fail(String reason) {
        connected = false;
        connectChecker.onConnectionFailedRtmp(reason);
    }
}
