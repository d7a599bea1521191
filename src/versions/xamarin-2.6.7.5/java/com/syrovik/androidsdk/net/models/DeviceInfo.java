/*
 * Captures the device and SDK identity at construction: fixed OS and SDK-type strings, a version
 * literal, and manufacturer, model and API level from android.os.Build, all held in final fields
 * behind getters.
 */
package com.syrovik.androidsdk.net.models;

import android.os.Build;

public class DeviceInfo extends BaseApiModel {
    private final String os = "Android";
    private final String sdkType = "Xamarin";
    private final String syrovikSdkVer;
    private final String deviceVendor;
    private final String deviceName;
    private final int androidApiLevel;

    /**
     * Build values are read once here, so an instance keeps describing the device as it was when
     * created.
     */
    public DeviceInfo() {
        syrovikSdkVer = "2.6.7.5";
        deviceVendor = Build.MANUFACTURER;
        deviceName = Build.MODEL;
        // SDK_INT is the platform API level as an integer, such as 26 on Android 8.0.
        androidApiLevel = Build.VERSION.SDK_INT;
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
        // String fields are quoted but the integer API level is not.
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
