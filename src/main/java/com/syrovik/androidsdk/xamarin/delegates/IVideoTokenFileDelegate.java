/*
 * Single-method callback that receives two non-null strings: a token first, then a path.
 */
package com.syrovik.androidsdk.xamarin.delegates;

import androidx.annotation.NonNull;

public interface IVideoTokenFileDelegate {
    public void update(@NonNull String token, @NonNull String path);
}
