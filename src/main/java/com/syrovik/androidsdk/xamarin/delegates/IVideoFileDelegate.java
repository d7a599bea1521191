/*
 * Single-method callback interface that hands an implementer one non-null path string.
 */
package com.syrovik.androidsdk.xamarin.delegates;

import androidx.annotation.NonNull;

public interface IVideoFileDelegate {
    public void update(@NonNull String path);
}
