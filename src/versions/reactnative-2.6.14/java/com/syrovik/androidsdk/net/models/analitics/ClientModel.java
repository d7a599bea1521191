/*
 * Client identity model that Gson serializes under the JSON keys type and sdk_version.
 */
package com.syrovik.androidsdk.net.models.analitics;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

public class ClientModel extends BaseApiModel {

    /**
     * Final and without a setter, so only the SDK version can change after construction.
     */
    @SerializedName("type")
    private final String type = "android";

    /**
     * Starts at 2.6.14, but setSdkVersion can replace it with any string.
     */
    @SerializedName("sdk_version")
    private String sdkVersion = "2.6.14";

    public String getType() {
        return type;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    @Override
    public String toString() {
        return "ClientModel{" +
                "type='" + type + '\'' +
                ", sdkVersion='" + sdkVersion + '\'' +
                '}';
    }
}
