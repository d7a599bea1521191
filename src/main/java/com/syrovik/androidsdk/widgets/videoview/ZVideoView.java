/*
 * Calls must come in order. setActivity comes first, since loadConfigs builds the player from that
 * activity; then loadConfigs, initViews to bind the surface, the queue setters, and finally
 * prepareQueueAndStartPlaying. Local Uris enter the queue at once, while tokens are resolved on an
 * IO thread and appended on the main thread, after which the whole queue is handed to the player.
 * Player errors and token failures are both logged and passed to the optional callback.
 */
package com.syrovik.androidsdk.widgets.videoview;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.callbacks.IPlayerCallback;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.net.models.videos.PlayingQueueModel;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.HttpUrl;

/**
 * Plays a queue of videos with ExoPlayer: local Uris, or server tokens played from the URL the
 * SDK gives for each token.
 */
public class ZVideoView extends FrameLayout {
    private final SurfaceView surfaceView;
    /**
     * Local entries always come before remote ones, because tokens are only appended once every
     * one of them is resolved.
     */
    private final List<PlayingQueueModel> queue = new ArrayList<>();
    /**
     * The copy keeps later changes to the caller's list from changing which tokens get resolved.
     */
    private List<String> tokens = new ArrayList<>();
    private Activity activity;
    private SimpleExoPlayer player;
    @Nullable
    private IPlayerCallback callback;
    private Disposable tokensDisposable;

    public ZVideoView(@NonNull Context context) {
        this(context, null);
    }

    public ZVideoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setActivity(@NonNull Activity activity) {
        this.activity = activity;
    }

    public void setCallback(@Nullable IPlayerCallback callback) {
        this.callback = callback;
    }

    @Nullable
    public IPlayerCallback getCallback() {
        return callback;
    }

    /**
     * The player, made in loadConfigs.
     */
    public SimpleExoPlayer getPlayer() {
        return player;
    }

    public void loadConfigs() {
        player = new SimpleExoPlayer.Builder(activity).build();
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(@NonNull ExoPlaybackException error) {
                // Logged whether or not a callback is set.
                ZLog.e(error);
                if (callback != null) {
                    callback.error(error);
                }
            }
        });
    }

    public void initViews() {
        // Needs the player from loadConfigs; called earlier, player is still null.
        player.setVideoSurfaceView(surfaceView);
    }

    public void setVideoUris(@NonNull List<Uri> uris) {
        for (Uri uri : uris) {
            // Each call appends, so entries from earlier calls stay; DefaultDataSourceFactory
            // reads file and content Uris as well as network ones.
            queue.add(new PlayingQueueModel(uri, null, true, new DefaultDataSourceFactory(getContext())));
        }
    }

    public void setVideoTokens(@NonNull List<String> tokens) {
        this.tokens = new ArrayList<>(tokens);
    }

    /**
     * Resolves the tokens to their URLs, then plays the queue from its start.
     */
    public void prepareQueueAndStartPlaying() {
        Syrovik syrovik = Syrovik.getInstance(getContext());
        // concatMapSingle asks for one URL at a time and keeps the token order, and toList waits
        // for them all. One failed token, or a URL that HttpUrl.get cannot parse, therefore sends
        // the batch to the error path, and nothing plays, local entries included.
        tokensDisposable = Observable.fromIterable(tokens)
                .concatMapSingle(token -> syrovik.apiRx().videos().getVideoUrl(token))
                .map(url -> new PlayingQueueModel(Uri.parse(Syrovik.toApiUrl(HttpUrl.get(url)).toString()), null, false,
                        new DefaultHttpDataSource.Factory()))
                .toList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(remote -> {
                    // Runs on the main thread, where the player is used.
                    queue.addAll(remote);
                    play();
                }, throwable -> {
                    ZLog.e(throwable);
                    if (callback != null) {
                        callback.error(throwable);
                    }
                });
    }

    private void play() {
        // Sources are rebuilt from the whole queue, and setMediaSources replaces the playlist, so
        // playback starts again from the first entry.
        List<MediaSource> sources = new ArrayList<>();
        for (PlayingQueueModel model : queue) {
            sources.add(new ProgressiveMediaSource.Factory(model.getDataSourceFactory()).createMediaSource(MediaItem.fromUri(model.getUri())));
        }
        player.setMediaSources(sources);
        player.prepare();
        player.play();
    }

    public void onResume() {
        // Skipped until a playlist exists, so an early resume does not start an empty player.
        if (player != null && player.getMediaItemCount() > 0) {
            player.play();
        }
    }

    public void onPause() {
        if (player != null) {
            player.pause();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Disposing stops a token lookup still in flight, so its result cannot reach play after
        // the player below is released.
        if (tokensDisposable != null) {
            tokensDisposable.dispose();
        }
        if (player != null) {
            player.release();
        }
    }
}
