/*
 * Groups what one queued playback item needs: the media Uri, optional subtitles, whether the Uri
 * is local, and the ExoPlayer DataSource.Factory to read it with. It is built by hand through the
 * constructor, since no field carries a Gson key.
 */
package com.syrovik.androidsdk.net.models.videos;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.upstream.DataSource;
import com.syrovik.androidsdk.net.models.BaseApiModel;

public class PlayingQueueModel extends BaseApiModel {
    private Uri uri;
    /**
     * May be null, as the constructor allows.
     */
    private SubtitlesModel subtitlesModel;
    private boolean isUriLocal;
    private DataSource.Factory dataSourceFactory;

    public PlayingQueueModel(@NonNull Uri uri, @Nullable SubtitlesModel subtitlesModel, boolean isUriLocal, @NonNull DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.subtitlesModel = subtitlesModel;
        this.isUriLocal = isUriLocal;
        this.dataSourceFactory = dataSourceFactory;
    }

    public DataSource.Factory getDataSourceFactory() {
        return dataSourceFactory;
    }

    public void setDataSourceFactory(DataSource.Factory dataSource) {
        this.dataSourceFactory = dataSource;
    }

    public SubtitlesModel getSubtitlesModel() {
        return subtitlesModel;
    }

    public void setSubtitlesModel(SubtitlesModel subtitlesModel) {
        this.subtitlesModel = subtitlesModel;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public boolean getUriLocal() {
        return isUriLocal;
    }

    public void setUriLocal(boolean uriLocal) {
        this.isUriLocal = uriLocal;
    }
}
