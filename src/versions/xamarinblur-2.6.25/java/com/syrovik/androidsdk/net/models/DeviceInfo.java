/*
 * Records the platform name, the SDK type and version from the generated build constants, and the
 * device manufacturer, model and API level from Android's Build class. All fields are final and
 * only readable through getters.
 */
package com.syrovik.androidsdk.net.models;

import android.os.Build;

import com.syrovik.androidsdk.BuildConfig;

public class DeviceInfo extends BaseApiModel {
    private final String os;
    private final String sdkType;
    private final String syrovikSdkVer;
    private final String deviceVendor;
    private final String deviceName;
    private final int androidApiLevel;

    /**
     * Every value is read once here, so an instance keeps the build and device values from the
     * moment it was created. With the constants shown, sdkType is Xamarin and syrovikSdkVer is
     * 2.6.25.
     */
    public DeviceInfo() {
        super();
        os = "Android";
        sdkType = BuildConfig.SDK_TYPE;
        syrovikSdkVer = BuildConfig.SDK_VERSION;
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
        // String fields are wrapped in single quotes, but the API level is printed bare, for
        // example androidApiLevel=33.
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
