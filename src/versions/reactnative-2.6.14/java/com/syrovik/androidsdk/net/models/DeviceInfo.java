/*
 * Snapshot of the device and SDK. The OS name, SDK type and SDK version are fixed strings. Vendor,
 * model and API level are read from android.os.Build when each instance is constructed.
 */
package com.syrovik.androidsdk.net.models;

import android.os.Build;

public class DeviceInfo extends BaseApiModel {

    private final String os = "Android";
    private final String sdkType = "React Native";
    private final String syrovikSdkVer = "2.6.14";
    /**
     * The Build values are captured once, at construction, and the getters just return them.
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
        // Every field is quoted except the integer API level, so the string ends with, e.g.,
        // androidApiLevel=33}.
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
