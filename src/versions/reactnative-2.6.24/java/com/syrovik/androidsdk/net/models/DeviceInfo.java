/*
 * Builds a fixed snapshot of the host device and SDK identity for the API layer, combining
 * constants from BuildConfig with values read from android.os.Build at construction. The getters
 * and toString only read these final fields.
 */
package com.syrovik.androidsdk.net.models;

import android.os.Build;

import com.syrovik.androidsdk.BuildConfig;

public class DeviceInfo extends BaseApiModel {
    private final String os = "Android";
    /**
     * These take the flavor's BuildConfig constants, here "React Native" and "2.6.24", so every
     * instance in a build carries the same values.
     */
    private final String sdkType = BuildConfig.SDK_TYPE;
    private final String syrovikSdkVer = BuildConfig.SDK_VERSION;
    private final String deviceVendor;
    private final String deviceName;
    private final int androidApiLevel;

    /**
     * Build fields are read once here, so an instance never changes after construction; SDK_INT is
     * the platform API level, for example 33 on Android 13.
     */
    public DeviceInfo() {
        this.deviceVendor = Build.MANUFACTURER;
        this.deviceName = Build.MODEL;
        this.androidApiLevel = Build.VERSION.SDK_INT;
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
