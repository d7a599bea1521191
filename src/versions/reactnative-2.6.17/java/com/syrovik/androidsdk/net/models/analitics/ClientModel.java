/*
 * Holds the client's platform label and SDK version, which Gson reads or writes under the names
 * type and sdk_version.
 */
package com.syrovik.androidsdk.net.models.analitics;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

public class ClientModel extends BaseApiModel {

    @SerializedName("type")
    private final String type = "android";

    /**
     * Unlike type, this field is not final, so setSdkVersion can replace the built-in default.
     */
    @SerializedName("sdk_version")
    private String sdkVersion = "2.6.17";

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
