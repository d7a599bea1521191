/*
 * Describes the device and SDK build as a read-only model. Every field is fixed when an instance
 * is created, from android.os.Build and the generated build constants, and is exposed through
 * getters and toString.
 */
package com.syrovik.androidsdk.net.models;

import android.os.Build;

import com.syrovik.androidsdk.BuildConfig;

@SuppressWarnings({"SpellCheckingInspection"})
public class DeviceInfo extends BaseApiModel {
    private final String os = "Android";
    // These two values come from the generated BuildConfig, so they change only with the build,
    // not with the device.
    private final String sdkType = BuildConfig.SDK_TYPE;
    private final String syrovikSdkVer = BuildConfig.SDK_VERSION;
    private final String deviceVendor = Build.MANUFACTURER;
    private final String deviceName = Build.MODEL;
    // SDK_INT is the device's platform API level, held as an int.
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
        // String fields are wrapped in single quotes, but the int API level is not, for example
        // androidApiLevel=33.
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
