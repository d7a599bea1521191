/*
 * Plays a queue of videos in a ZVideoView, given either as URIs or as string tokens, behind a
 * storage-permission step. loadConfigs finds and sets up the view and restores confirmation state,
 * initViews builds the view's UI and may show a select button, and onPermissionsGranted loads the
 * queue and starts playback. The view's own callback serves as the fragment's callback, and resume
 * and pause are passed on to the view.
 */
package com.syrovik.androidsdk.ui.fragments;

import android.Manifest;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.callbacks.IPlayerCallback;
import com.syrovik.androidsdk.fileselector.OnFileSelectedListener;
import com.syrovik.androidsdk.fileselector.items.FileItem;
import com.syrovik.androidsdk.widgets.videoview.ZVideoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VideoPlayerFragment extends BaseActionFragment<IPlayerCallback> {

    public static final String TAG = VideoPlayerFragment.class.getSimpleName();

    private ZVideoView video;
    private boolean showConfirmationButton;
    private FileItem fileItem;

    /**
     * The tokens are stored under ARG_TOKEN and are read only when ARG_PATH is absent.
     */
    public static VideoPlayerFragment getInstance(@NonNull String... tokens){
        VideoPlayerFragment videoPlayerFragment = new VideoPlayerFragment();
        Bundle args = new Bundle();
        args.putStringArray("ARG_TOKEN", tokens);
        videoPlayerFragment.setArguments(args);
        return videoPlayerFragment;
    }

    /**
     * ARG_PATH takes precedence over tokens in onPermissionsGranted.
     */
    public static VideoPlayerFragment getInstance(@NonNull Uri... uris){
        VideoPlayerFragment videoPlayerFragment = new VideoPlayerFragment();
        Bundle args = new Bundle();
        args.putParcelableArray("ARG_PATH", uris);
        videoPlayerFragment.setArguments(args);
        return videoPlayerFragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_video_player;
    }

    @Override
    protected String[] getNeededPermissionsList() {
        return new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
    }

    @Override
    protected int getRationaleMessageId() {
        return R.string.player_permission_rationale;
    }

    @Override
    protected void onPermissionsGranted() {
        super.onPermissionsGranted();
        Bundle args = getArguments();
        if(args != null){
            if(args.containsKey("ARG_PATH")){
                Parcelable[] uris = args.getParcelableArray("ARG_PATH");
                // Each element is cast back to Uri; the array is expected to come from
                // getInstance(Uri...).
                List<Uri> parsedUris = new ArrayList<>(uris.length);
                for(Parcelable parcelable : uris){
                    parsedUris.add( (Uri) parcelable);
                }
                video.setVideoUris(parsedUris);
            }
            else{
                // With no ARG_PATH the tokens are read. With no arguments at all, neither setter
                // runs and playback starts with whatever queue the view already has.
                String[] tokens = args.getStringArray("ARG_TOKEN");
                video.setVideoTokens(Arrays.asList(tokens));
            }
        }
        video.prepareQueueAndStartPlaying();
    }

    @Override
    protected IPlayerCallback getCallback() {
        // Delegates to the view, so this works only after loadConfigs has assigned video.
        return video.getCallback();
    }

    @Override
    protected void loadConfigs(@Nullable Bundle savedInstanceState) {
        super.loadConfigs(savedInstanceState);
        video = root.findViewById(R.id.video_player);
        video.setActivity(getActivity());
        video.loadConfigs();

        // In this class both confirmation fields are set only from saved state; on a fresh
        // instance the button stays hidden and fileItem stays null.
        if(savedInstanceState != null){
            showConfirmationButton = savedInstanceState.getBoolean("ARG_SHOW_CONFIRMATION_ON_PLAYER", false);
            fileItem = (FileItem) savedInstanceState.getSerializable("ARG_FILE_TO_CONFIRM");
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        video.initViews();

        if(showConfirmationButton){
            FloatingActionButton fabSelect = root.findViewById(R.id.fab_select);
            fabSelect.setVisibility(View.VISIBLE);
            fabSelect.setOnClickListener(view -> {
                // The player is popped off the back stack before the parent is told which file was
                // chosen. A parent that does not implement OnFileSelectedListener never hears of
                // the choice.
                getFragmentManager().popBackStack();
                if(getParentFragment() instanceof OnFileSelectedListener){
                    ((OnFileSelectedListener) getParentFragment()).onFileSelected(fileItem);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        video.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        video.onPause();
    }


}
