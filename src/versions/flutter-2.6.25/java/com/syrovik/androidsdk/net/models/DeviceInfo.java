/*
 * Collects identifying data about the SDK and the device into an immutable object. The OS name,
 * SDK type and SDK version are fixed literals, while the vendor, model and API level are read from
 * android.os.Build when the object is constructed. Getters and toString only read these values
 * back.
 */
package com.syrovik.androidsdk.net.models;

import android.os.Build;

/**
 * Model for passing basic SDK and device information to the server
 */
public class DeviceInfo extends BaseApiModel {

    private final String os = "Android";
    private final String sdkType = "Flutter";
    private final String syrovikSdkVer;

    private final String deviceVendor;
    private final String deviceName;
    private final int androidApiLevel;

    public DeviceInfo() {
        // This literal repeats SDK_VERSION from BuildConfig instead of reading it, so a version
        // change must edit both places.
        syrovikSdkVer = "2.6.25";

        // Build values are copied once here, so each instance keeps what Build reported at
        // construction.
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
        // String fields are wrapped in single quotes, but the integer API level is not.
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
