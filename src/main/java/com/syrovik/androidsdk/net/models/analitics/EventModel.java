/*
 * Carries the details of a single analytics event: when it happened, its type and embed kind, and
 * media, data-size and bandwidth figures. Gson writes these under the given snake_case keys.
 */
package com.syrovik.androidsdk.net.models.analitics;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

public class EventModel extends BaseApiModel {

  /**
   * Set to whole seconds since the epoch when the object is built. For example, 1,700,000,000,123
   * ms divided by 1000 truncates to 1,700,000,000. Call setTimeSeconds to record a different
   * moment.
   */
  @SerializedName("time")
  private int timeSeconds = (int) (System.currentTimeMillis() / 1000L);

  @SerializedName("type")
  private EventType type;

  /**
   * The numeric fields below stay 0 until their setters are called, so an unset figure cannot be
   * told apart from a real zero.
   */
  @SerializedName("media_time")
  private int mediaTime;

  @SerializedName("embed_type")
  private EventEmbedType embedType;

  @SerializedName("data_size")
  private int dataSize;

  @SerializedName("bandwidth")
  private float bandwidth;

  public int getTimeSeconds() {
    return timeSeconds;
  }

  public void setTimeSeconds(int timeSeconds) {
    this.timeSeconds = timeSeconds;
  }

  public EventType getType() {
    return type;
  }

  public void setType(EventType type) {
    this.type = type;
  }

  public int getMediaTime() {
    return mediaTime;
  }

  public void setMediaTime(int mediaTime) {
    this.mediaTime = mediaTime;
  }

  public EventEmbedType getEmbedType() {
    return embedType;
  }

  public void setEmbedType(EventEmbedType embedType) {
    this.embedType = embedType;
  }

  public int getDataSize() {
    return dataSize;
  }

  public void setDataSize(int dataSize) {
    this.dataSize = dataSize;
  }

  public float getBandwidth() {
    return bandwidth;
  }

  public void setBandwidth(float bandwidth) {
    this.bandwidth = bandwidth;
  }

  @Override public String toString() {
    return "EventModel{" +
        "timeSeconds=" + timeSeconds +
        ", type=" + type +
        ", mediaTime=" + mediaTime +
        ", embedType=" + embedType +
        ", dataSize=" + dataSize +
        ", bandwidth=" + bandwidth +
        '}';
  }
}
