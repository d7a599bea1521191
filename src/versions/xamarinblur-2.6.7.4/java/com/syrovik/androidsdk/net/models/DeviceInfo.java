/*
 * Snapshots the SDK build identity and the running device's platform details when an instance is
 * created, exposing them through read-only getters and a readable string form.
 */
package com.syrovik.androidsdk.net.models;

import android.os.Build;

import com.syrovik.androidsdk.BuildConfig;

public class DeviceInfo extends BaseApiModel{
    private final String os = "Android";
    /**
     * Both SDK values come from build-time constants, so every instance in one build reports the
     * same type and version.
     */
    private final String sdkType = BuildConfig.SDK_TYPE;
    private final String syrovikSdkVer = BuildConfig.SDK_VERSION;
    private final String deviceVendor = Build.MANUFACTURER;
    private final String deviceName = Build.MODEL;
    /**
     * Read from the running device, e.g. 33 on Android 13.
     */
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
        // String fields are wrapped in single quotes; the API level is left unquoted.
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
