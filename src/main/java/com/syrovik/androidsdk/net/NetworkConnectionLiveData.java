/*
 * Reports connectivity as a LiveData value that is kept current only while it has active
 * observers. A broadcast receiver is registered when the first observer becomes active and
 * unregistered when the last one goes inactive.
 */
package com.syrovik.androidsdk.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;

import com.syrovik.androidsdk.utils.NetUtils;

/**
 * Whether the device has a network connection, updated while observed.
 */
public class NetworkConnectionLiveData extends LiveData<Boolean> {
    private final Context context;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receivers registered without a handler run on the main thread, where setValue may be
            // called.
            setValue(NetUtils.isNetworkConnected(context));
        }
    };

    public NetworkConnectionLiveData(@NonNull Context context) {
        // The application context keeps the receiver registration from holding on to an Activity.
        this.context = context.getApplicationContext();
    }

    @Override
    protected void onActive() {
        // Publishes the current state before registering, so observers get a value at once instead
        // of waiting for the first broadcast.
        setValue(NetUtils.isNetworkConnected(context));
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onInactive() {
        // Matches the registration in onActive; the receiver is registered only while observers
        // are active.
        context.unregisterReceiver(receiver);
    }
}
