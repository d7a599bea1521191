/*
 * Lists the three embed kinds an event can come from, each paired with a lowercase string from
 * getValue.
 */
package com.syrovik.androidsdk.net.models.analitics;

import androidx.annotation.NonNull;

public enum EventEmbedType {
  RECORDER("recorder"),
  PLAYER("player"),
  RERECORDER("rerecorder");

  /**
   * Set once in the constructor and never changed afterwards.
   */
  private String value;

  EventEmbedType(@NonNull String value) {
    this.value = value;
  }

  @NonNull
  public String getValue() {
    return value;
  }
}
