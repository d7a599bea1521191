/*
 * Lists every analytics event kind, each paired with a lowercase string from getValue. The
 * constants are grouped by area: application setup, recording, upload and processing, playback,
 * and bandwidth reports.
 */
package com.syrovik.androidsdk.net.models.analitics;

import androidx.annotation.NonNull;

public enum EventType {

  INIT_APPLICATION("init_application"),
  EMBEDDING_LOADED("embedding_loaded"),

  RECORD_START("record_start"),
  RECORD_END("record_end"),
  RECORD_PAUSE("record_pause"),
  RECORD_RESUME("record_resume"),
  RERECORD_CONFIRM("rerecord_confirm"),

  UPLOAD_START("upload_start"),
  COVER_SELECT("cover_select"),
  COVER_SKIP("cover_skip"),
  UPLOADING_START("uploading_start"),
  UPLOADING_END("uploading_end"),
  PROCESSING_START("processing_start"),
  PROCESSING_END("processing_end"),

  PLAY_START("play_start"),
  PLAY_END("play_end"),
  PLAY_PAUSE("play_pause"),
  PLAY_PLAYING("play_playing"),
  PLAY_SEEK("play_seek"),

  /**
   * The two bandwidth kinds go with the bandwidth and data_size fields of EventModel.
   */
  UPSTREAM_BANDWIDTH("upstream_bandwidth"),
  DOWNSTREAM_BANDWIDTH("downstream_bandwidth");

  /**
   * Set once in the constructor and never changed afterwards.
   */
  private String value;

  EventType(@NonNull String value) {
    this.value = value;
  }

  @NonNull
  public String getValue() {
    return value;
  }
}
