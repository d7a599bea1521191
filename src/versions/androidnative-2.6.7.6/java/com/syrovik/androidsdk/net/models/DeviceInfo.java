/*
 * Holds identifiers for the SDK and device, ready to be sent through the API models. The three
 * string constants are fixed, and the other fields are read from android.os.Build once, when each
 * instance is built.
 */
package com.syrovik.androidsdk.net.models;

import android.os.Build;

public class DeviceInfo extends BaseApiModel {
    private final String os = "Android";
    private final String sdkType = "Android Native";
    private final String syrovikSdkVer = "2.6.7.6";
    /**
     * Build values are read at construction, so each instance holds the values of the device it
     * runs on.
     */
    private final String deviceVendor = Build.MANUFACTURER;
    private final String deviceName = Build.MODEL;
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
        // String fields are printed in single quotes, while the API level is printed as a bare
        // number.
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
