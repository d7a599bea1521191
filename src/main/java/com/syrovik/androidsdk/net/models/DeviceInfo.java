/*
 * Captures a description of the running device at construction. The manufacturer, model and API
 * level are read from android.os.Build, while the OS name, SDK type and SDK version are fixed
 * strings. Every field is final and only getters are exposed, so an instance does not change after
 * it is constructed.
 */
package com.syrovik.androidsdk.net.models;

import android.os.Build;

public class DeviceInfo extends BaseApiModel {
    private final String os;
    private final String sdkType;
    private final String syrovikSdkVer;
    private final String deviceVendor;
    private final String deviceName;
    private final int androidApiLevel;

    public DeviceInfo() {
        os = "Android";
        sdkType = "Flutter";
        // This value is hard-coded and changes only by editing this line.
        syrovikSdkVer = "2.6.7.6";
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
        // Lists all six fields by name.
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
