/*
 * Holds two fixed platform labels plus the device's maker, model and API level, read from
 * android.os.Build when the object is built; the getters expose these values and toString lists
 * every field.
 */
package com.syrovik.androidsdk.net.models;

import android.os.Build;

public class DeviceInfo extends BaseApiModel {

    private final String os = "Android";
    private final String sdkType = "Xamarin";

    private final String syrovikSdkVer ;
    private final String deviceVendor;
    private final String deviceName;
    private final int androidApiLevel;

    /**
     * Every field is final, so the values describe the device at construction time and never
     * change afterwards; the build values are copied from the Build constants without any
     * processing.
     */
    public DeviceInfo() {
        syrovikSdkVer = "2.6.24";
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
