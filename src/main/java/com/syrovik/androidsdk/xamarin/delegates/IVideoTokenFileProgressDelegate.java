/*
 * Callback that receives a token and a path plus two long counts, uploaded and entire.
 */
package com.syrovik.androidsdk.xamarin.delegates;

import androidx.annotation.NonNull;

public interface IVideoTokenFileProgressDelegate {
    public void update(@NonNull String token, @NonNull String path, long uploaded, long entire);
}
