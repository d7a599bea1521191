/*
 * Describes the running device and SDK as read-only values: three fixed strings, plus the
 * manufacturer, model and API level that are read from android.os.Build when an instance is
 * created, exposed through getters and summed up by toString.
 */
package com.syrovik.androidsdk.net.models;

import android.os.Build;

public class DeviceInfo extends BaseApiModel {
  private final String os = "Android";
  private final String sdkType = "React Native";
  private final String syrovikSdkVer = "2.6.23";
  /**
   * These Build values are read at construction, so they describe the device the process runs on.
   */
  private final String deviceVendor = android.os.Build.MANUFACTURER;
  private final String deviceName = android.os.Build.MODEL;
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
    // String fields are quoted but the API level is not.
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
