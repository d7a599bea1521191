/*
 * Asks ConnectivityManager for the active network and reports whether it is connected.
 * isWifiConnected also requires it to be a Wi-Fi network. With no service or no active network,
 * both answer false.
 */
package com.syrovik.androidsdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;

public final class NetUtils {
    private NetUtils() {
    }

    public static boolean isNetworkConnected(@NonNull Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(@NonNull Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
