/*
 * Describes the running SDK and the device: three constant labels, plus manufacturer, model and
 * API level read from android.os.Build. Every field is final and set when an instance is created.
 * After that, the getters and toString only report those values.
 */
package com.syrovik.androidsdk.net.models;

import android.os.Build;

public class DeviceInfo extends BaseApiModel {
    private final String os = "Android";
    private final String sdkType = "React Native";
    private final String syrovikSdkVer = "2.6.17";
    /**
     * These field initialisers read the Build values once per instance, at construction. The
     * results come from the device and differ between phones.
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
