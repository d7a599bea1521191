/*
 * Captures the device and SDK identity in a model whose private final fields are set at
 * construction from the build constants and android.os.Build, exposes each through a getter, and
 * renders them all as text in toString.
 */
package com.syrovik.androidsdk.net.models;

import android.os.Build;

import com.syrovik.androidsdk.BuildConfig;

public class DeviceInfo extends BaseApiModel {
    private final String os = "Android";
    private final String sdkType = BuildConfig.SDK_TYPE;
    private final String syrovikSdkVer = BuildConfig.SDK_VERSION;
    /**
     * Manufacturer, model and API level are read from the running device's Build fields when each
     * instance is created.
     */
    private final String deviceVendor = Build.MANUFACTURER;
    private final String deviceName = Build.MODEL;
    private final int androidApiLevel = Build.VERSION.SDK_INT;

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
        // String values are single-quoted and the API level is not, e.g. "...deviceName='X',
        // androidApiLevel=30}".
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
