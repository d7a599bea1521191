/*
 * Carries a client type and a version string that Gson writes under the names type and
 * sdk_version; the type is fixed, while the version starts from its default and can be replaced
 * through the setter.
 */
package com.syrovik.androidsdk.net.models.analitics;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

public class ClientModel extends BaseApiModel {

    @SerializedName("type")
    private final String type = "android";

    @SerializedName("sdk_version")
    private String sdkVersion = "2.6.24";

    public ClientModel() {
    }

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
