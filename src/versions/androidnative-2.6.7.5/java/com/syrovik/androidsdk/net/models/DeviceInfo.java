/*
 * Snapshots the SDK build and host device as read-only values: field initializers copy the SDK
 * type and version constants plus the platform's manufacturer, model and API level at
 * construction, and the getters and toString only read them back.
 */
package com.syrovik.androidsdk.net.models;

import android.os.Build;

import com.syrovik.androidsdk.BuildConfig;

public class DeviceInfo extends BaseApiModel {

    private final String os = "Android";
    private final String sdkType = BuildConfig.SDK_TYPE;
    private final String syrovikSdkVer = BuildConfig.SDK_VERSION;
    private final String deviceVendor = Build.MANUFACTURER;
    private final String deviceName = Build.MODEL;
    /**
     * SDK_INT is the numeric API level of the running platform, for example 30 on Android 11.
     */
    private final int androidApiLevel = Build.VERSION.SDK_INT;

    public DeviceInfo() {
        super();
    }

    public String getOs() {
        return os;
    }

    public String getSdkType() {
        return sdkType;
    }

    public String getSyrovikSdkVer() {
        return syrovikSdkVer;
    }

    public String getDeviceVendor() {
        return deviceVendor;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getAndroidApiLevel() {
        return androidApiLevel;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes; the API level is an int and is printed bare.
        return "DeviceInfo{" +
                "os='" + os + '\'' +
                ", sdkType='" + sdkType + '\'' +
                ", syrovikSdkVer='" + syrovikSdkVer + '\'' +
                ", deviceVendor='" + deviceVendor + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", androidApiLevel=" + androidApiLevel +
                '}';
    }
}
