/*
 * Holds the application, video and stream tokens attached to an analytics event. Gson writes them
 * under the keys "application_token", "video_token" and "stream_token".
 */
package com.syrovik.androidsdk.net.models.analitics;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

public class TokensModel extends BaseApiModel {

  /**
   * All three tokens start as null and are set independently of one another, so an event may carry
   * any subset of them.
   */
  @SerializedName("application_token")
  private String applicationToken;

  @SerializedName("video_token")
  private String videoToken;

  @SerializedName("stream_token")
  private String streamToken;

  public String getApplicationToken() {
    return applicationToken;
  }

  public void setApplicationToken(String applicationToken) {
    this.applicationToken = applicationToken;
  }

  public String getVideoToken() {
    return videoToken;
  }

  public void setVideoToken(String videoToken) {
    this.videoToken = videoToken;
  }

  public String getStreamToken() {
    return streamToken;
  }

  public void setStreamToken(String streamToken) {
    this.streamToken = streamToken;
  }

  /**
   * Prints each token's full value, so the result contains the raw token strings.
   */
  @Override public String toString() {
    return "TokensModel{" +
        "applicationToken='" + applicationToken + '\'' +
        ", videoToken='" + videoToken + '\'' +
        ", streamToken='" + streamToken + '\'' +
        '}';
  }
}
