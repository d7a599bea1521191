/*
 * Single-method callback that receives a non-null path together with a non-null Throwable.
 */
package com.syrovik.androidsdk.xamarin.delegates;

import androidx.annotation.NonNull;

public interface IVideoFileErrorDelegate {
    public void update(@NonNull String path, @NonNull Throwable error);
}
