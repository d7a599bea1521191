package com.syrovik.androidsdk.net.models.analitics;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

public class ClientModel extends BaseApiModel {
    /**
     * Serialized keys come from these annotations, not field names; renaming fields keeps the JSON
     * unchanged.
     */
    @SerializedName("type")
    private final String type = "android";
    /**
     * Defaults to the same literal as DeviceInfo's syrovikSdkVer, but unlike that field it can be
     * overwritten through setSdkVersion.
     */
    @SerializedName("sdk_version")
    private String sdkVersion = "2.6.7.5";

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
