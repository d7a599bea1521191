/*
 * Captures fixed client strings plus the device maker, model and API level from android.os.Build,
 * and exposes them through getters and toString.
 */
package com.syrovik.androidsdk.net.models;

import android.os.Build;

public class DeviceInfo extends BaseApiModel {
    private final String os = "Android";
    private final String sdkType = "React Native";
    private final String syrovikSdkVer;
    private final String deviceVendor;
    private final String deviceName;
    private final int androidApiLevel;

    /**
     * Build values are read once here into final fields, so every getter returns what the
     * constructor saw.
     */
    public DeviceInfo() {
        syrovikSdkVer = "2.6.21";
        deviceVendor = Build.MANUFACTURER;
        deviceName = Build.MODEL;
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
