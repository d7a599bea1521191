package net.ossrs.rtmp;

/**
 * Stand-in for the RTMP muxer's connection listener (not served here).
 */
public interface ConnectCheckerRtmp {
    void onConnectionSuccessRtmp();

    void onConnectionFailedRtmp(String reason);

    void onDisconnectRtmp();

    void onAuthErrorRtmp();

    void onAuthSuccessRtmp();
}
