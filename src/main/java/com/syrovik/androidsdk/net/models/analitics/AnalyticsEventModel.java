/*
 * Holds one analytics event as four nested parts that Gson writes under the keys "tokens",
 * "client", "media" and "event". Callers fill an event by getting each part and calling its
 * setters, and toString joins the four parts' own toString output.
 */
package com.syrovik.androidsdk.net.models.analitics;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

public class AnalyticsEventModel extends BaseApiModel {

  /**
   * Each part is final and created with the object, so no getter ever returns null; the class has
   * no setters, so a part can be changed through its own setters but never replaced.
   */
  @SerializedName("tokens")
  private final TokensModel tokensModel = new TokensModel();

  @SerializedName("client")
  private final ClientModel clientModel = new ClientModel();

  @SerializedName("media")
  private final MediaModel mediaModel = new MediaModel();

  @SerializedName("event")
  private final EventModel eventModel = new EventModel();


  public TokensModel getTokensModel() {
    return tokensModel;
  }

  public ClientModel getClientModel() {
    return clientModel;
  }

  public MediaModel getMediaModel() {
    return mediaModel;
  }

  public EventModel getEventModel() {
    return eventModel;
  }

  @Override public String toString() {
    return "AnalyticsEventModel{" +
        "tokensModel=" + tokensModel +
        ", clientModel=" + clientModel +
        ", mediaModel=" + mediaModel +
        ", eventModel=" + eventModel +
        '}';
  }
}
