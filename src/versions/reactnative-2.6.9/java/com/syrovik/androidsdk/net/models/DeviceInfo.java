/*
 * Builds, at construction, a fixed snapshot of the running SDK and device: SDK type and version
 * from the build constants, plus manufacturer, model and API level from android.os.Build. Fields
 * are final and only exposed through getters and toString.
 */
package com.syrovik.androidsdk.net.models;

import android.os.Build;

import com.syrovik.androidsdk.BuildConfig;

public class DeviceInfo extends BaseApiModel
{
	private final String os;
	private final String sdkType;
	private final String syrovikSdkVer;
	private final String deviceVendor;
	private final String deviceName;
	private final int androidApiLevel;

	public DeviceInfo()
	{
		os = "Android";
		// Compile-time constants, so these show the built flavor, here "React Native" and "2.6.9",
		// not anything read at runtime.
		sdkType = BuildConfig.SDK_TYPE;
		syrovikSdkVer = BuildConfig.SDK_VERSION;
		deviceVendor = Build.MANUFACTURER;
		deviceName = Build.MODEL;
		// SDK_INT is the numeric API level, for example 33 on Android 13.
		androidApiLevel = Build.VERSION.SDK_INT;
	}

	public String getOs()
	{
		return os;
	}

	public String getSdkType()
	{
		return sdkType;
	}

	public String getSyrovikSdkVer()
	{
		return syrovikSdkVer;
	}

	public String getDeviceVendor()
	{
		return deviceVendor;
	}

	public String getDeviceName()
	{
		return deviceName;
	}

	public int getAndroidApiLevel()
	{
		return androidApiLevel;
	}

	@Override
	public String toString()
	{
		return "DeviceInfo{"
				+ "os='" + os + '\''
				+ ", sdkType='" + sdkType + '\''
				+ ", syrovikSdkVer='" + syrovikSdkVer + '\''
				+ ", deviceVendor='" + deviceVendor + '\''
				+ ", deviceName='" + deviceName + '\''
				+ ", androidApiLevel=" + androidApiLevel
				+ '}';
	}
}
