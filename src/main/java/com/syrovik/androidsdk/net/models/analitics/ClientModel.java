/*
 * Describes the sending client to the API as a platform type and an SDK version string.
 */
package com.syrovik.androidsdk.net.models.analitics;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

public class ClientModel extends BaseApiModel {

  /**
   * A final String field with a constant initializer is a Java constant variable, so getType
   * returns "android" even if Gson writes a different value into the field by reflection.
   */
  @SerializedName("type")
  private final String type = "android";

  @SerializedName("sdk_version")
  private String sdkVersion = "2.6.7.6";

  public String getType() {
    return type;
  }

  public String getSdkVersion() {
    return sdkVersion;
  }

  public void setSdkVersion(String sdkVersion) {
    this.sdkVersion = sdkVersion;
  }

  @Override public String toString() {
    return "ClientModel{" +
        "type='" + type + '\'' +
        ", sdkVersion='" + sdkVersion + '\'' +
        '}';
  }
}
