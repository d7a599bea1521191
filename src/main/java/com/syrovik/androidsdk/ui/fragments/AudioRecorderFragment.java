/*
 * Records audio into a cache file through a MediaRecorder subclass, draws a live amplitude graph
 * while recording, and plays back either that recording or a playlist passed in as Uris or as
 * audio tokens fetched from the API. One Status value drives the screen: updateStatus stores it,
 * sets icons, status text and time bar, and fires the recordingStarted/Paused/ReStarted/Stopped
 * hooks, so state changes are expected to go through it. onClick turns each button press into a
 * transition chosen by the current status. Playback polls two parallel queues, playingQueue of
 * Uris and actualDurations in milliseconds, in step, and moves to the next file from the
 * completion listener. While recording, a Handler samples the recorder's max amplitude every 100
 * ms into pointsList, the same list the graph view is given.
 */
package com.syrovik.androidsdk.ui.fragments;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.fileselector.items.BaseItem;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.recorder.FixedUpdateHandler;
import com.syrovik.androidsdk.recorder.ZRecorder;
import com.syrovik.androidsdk.utils.DateTimeUtils;
import com.syrovik.androidsdk.utils.FileUtils;
import com.syrovik.androidsdk.widgets.soundgraph.GraphView;
import com.syrovik.androidsdk.widgets.soundgraph.WaveSample;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

public class AudioRecorderFragment extends BaseRecorderFragment implements View.OnClickListener {

    public static final String TAG = AudioRecorderFragment.class.getSimpleName();
    /**
     * Shown in the elapsed-time view whenever the time display is reset.
     */
    private static final String ZERO_TIME_TEXT = "00:00:00";

    private ZRecorder recorder;
    private MediaPlayer player;
    private TextView tvStatus;
    private ImageView ivStart;
    private ImageView ivSend;
    private ImageView ivPlay;
    private TextView tvElapsedTime;
    private ProgressBar pbProgress;
    /**
     * Current state; read by onClick and the is* methods, and written only by updateStatus.
     */
    private Status recorderStatus;
    private GraphView graphView;
    private Handler soundChartHandler;
    /**
     * Handed to graphView with setMasterList, so samples appended here by the sampling Handler are
     * what the graph draws; resetChart clears it.
     */
    private List<WaveSample> pointsList = new LinkedList<>();
    /**
     * Base for sample timestamps, set once in startPlotting.
     */
    private long startTime;

    private SeekBar sbRecording;
    private TextView tvTotalTime;

    /**
     * Drives the elapsed-time text and seek bar during playback; its listener receives elapsed
     * milliseconds.
     */
    private FixedUpdateHandler fixedUpdateHandlerPlayer;

    protected List<Uri> playlistUris;
    protected List<String> playlistTokens;
    /**
     * Durations in milliseconds, kept in the same order as playingQueue so each poll of one pairs
     * with a poll of the other.
     */
    private Deque<Long> actualDurations = new LinkedList<>();
    private Deque<Uri> playingQueue = new LinkedList<>();
    /**
     * Set when the arguments carry paths or tokens; makes reset end in RECORDED instead of EMPTY
     * and hides the recording controls.
     */
    private boolean playerOnlyMode;
    // Resolves the audio tokens to play; disposed with the view.
    private Disposable playlistDisposable;

    public AudioRecorderFragment() {
    }

    /**
     * Creates a player-only instance; the tokens are stored under "ARG_TOKEN" and read back in
     * initViews, and their audio is resolved through the API when play is pressed.
     */
    public static AudioRecorderFragment getInstance(@NonNull String... token) {
        final AudioRecorderFragment fragment = new AudioRecorderFragment();

        Bundle args = new Bundle();
        args.putStringArray("ARG_TOKEN", token);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Creates a player-only instance for local Uris stored under "ARG_PATH"; initViews reads each
     * file's duration from them.
     */
    public static AudioRecorderFragment getInstance(@NonNull Uri... path) {
        final AudioRecorderFragment fragment = new AudioRecorderFragment();

        Bundle args = new Bundle();
        args.putParcelableArray("ARG_PATH", path);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_audio_recorder;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing stops the token request so its callbacks do not run against views that have
        // been released.
        if (playlistDisposable != null) {
            playlistDisposable.dispose();
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        fixedUpdateHandlerPlayer = new FixedUpdateHandler();
        // Progress is the elapsed milliseconds cast to int, matching the seek bar max that
        // showTimeBar sets in milliseconds.
        fixedUpdateHandlerPlayer.addListener(updateDurationMillis -> {
            tvElapsedTime.setText(DateTimeUtils.formatDuration(updateDurationMillis));
            sbRecording.setProgress((int) updateDurationMillis);
        });
        graphView = root.findViewById(R.id.graphView);
        sbRecording = root.findViewById(R.id.sb_recording);
        tvTotalTime = root.findViewById(R.id.tv_total_time);
        tvStatus = root.findViewById(R.id.tv_recording_status);
        root.findViewById(R.id.iv_reset).setOnClickListener(this);
        root.findViewById(R.id.iv_send).setOnClickListener(this);
        ivStart = root.findViewById(R.id.iv_start_stop_play);
        ivStart.setOnClickListener(this);
        ivPlay = root.findViewById(R.id.iv_play);
        ivPlay.setOnClickListener(this);
        ivSend = root.findViewById(R.id.iv_send);
        tvElapsedTime = root.findViewById(R.id.tv_elapsed_time);
        pbProgress = root.findViewById(R.id.pb_progress);
        // Runs after every view lookup above because it writes to those views; with playerOnlyMode
        // still false it ends in EMPTY, and the argument checks below then switch to RECORDED.
        reset();

        Bundle args = getArguments();
        if (args != null && args.containsKey("ARG_PATH")) {
            playerOnlyMode = true;
            Parcelable[] urisParcel = args.getParcelableArray("ARG_PATH");
            playlistUris = new ArrayList<>(urisParcel.length);
            for (Parcelable p : urisParcel) {
                playlistUris.add((Uri) p);
                // Durations are queued in the same order as the Uris; playRecording clears and
                // refills both queues before each play of this playlist.
                actualDurations.add(FileUtils.getDurationMillis((Uri) p, getContext()));
            }
            updateStatus(Status.RECORDED);
        }
        // If both keys are present both lists are filled, and playRecording uses the Uris because
        // it checks them first.
        if (args != null && args.containsKey("ARG_TOKEN")) {
            playerOnlyMode = true;
            String[] audioTokens = args.getStringArray("ARG_TOKEN");
            playlistTokens = new ArrayList<>(audioTokens.length);
            playlistTokens.addAll(Arrays.asList(audioTokens));
            updateStatus(Status.RECORDED);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_reset) {
            reset();
            graphView.reset();
        } else if (v.getId() == R.id.iv_send) {
            // With justSend set, recordingStopped uploads the file as soon as the recording
            // reaches RECORDED.
            justSend = true;
            if (recorderStatus != Status.RECORDED) {
                // stopRecording sets RECORDED, whose handling calls recordingStopped when a file
                // exists, which in turn starts the upload because justSend is set.
                stopRecording();
            } else {
                // Already recorded, so there is no stop to wait for and the upload starts at once.
                startUploading(recordedFile, null, BaseItem.TYPE_AUDIO);
            }
            getActivity().finish();
        } else if (v.getId() == R.id.iv_start_stop_play) {
            if (recorderStatus == Status.EMPTY) {
                startRecording(startDelay);
            } else if (recorderStatus == Status.RECORDING || recorderStatus == Status.RECORDING_RESTARTED) {
                // In paused mode this button toggles pause; otherwise it ends the recording.
                if (syrovik.getRecorderConfig().isPausedMode()) {
                    pauseRecording();
                } else {
                    stopRecording();
                }
            } else if (recorderStatus == Status.RECORDING_PAUSED) {
                if (syrovik.getRecorderConfig().isPausedMode()) {
                    reStartRecording();
                } else {
                    startRecording(startDelay);
                }
            }
        } else if (v.getId() == R.id.iv_play) {
            // A paused recording is stopped first so the file can be handed to the player.
            if (recorderStatus == Status.RECORDING_PAUSED) {
                stopRecording();
                if (recordedFile != null) {
                    recordingStopped();
                }
                playRecording();
            } else if (recorderStatus == Status.RECORDED) {
                playRecording();
            } else if (recorderStatus == Status.PLAYING) {
                pausePlaying();
            } else if (recorderStatus == Status.PLAYING_PAUSED) {
                resumePlaying();
            }
        }
    }

    @Override
    @SuppressLint("CheckResult")
    protected void startUploading(@NonNull File file, @Nullable File coverShot, int fileType) {
        super.startUploading(file, coverShot, fileType);
    }

    @Override
    protected boolean startRecording() {
        // Only proceeds when the base class allows recording to start; otherwise reports false
        // without creating a recorder.
        if (super.startRecording()) {
            File defaultPath = syrovik.getRecorderConfig().getCacheConfig().getCacheRoot();
            if (!defaultPath.exists()) {
                // The recorder writes straight into this directory, so it has to exist before the
                // output path is used.
                defaultPath.mkdirs();
            }
            try {
                recordedFile = new File(defaultPath, FileUtils.getAudioFileName());

                recorder = new ZRecorder.Builder(ZRecorder.Type.AUDIO)
                        .setOnInfoListener((mr, what, extra) -> {
                            // Fired when the limit set by setMaxDurationMillis below elapses;
                            // stopping here moves the screen to RECORDED like a manual stop.
                            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                                stopRecording();
                            }
                        })
                        .setOnErrorListener((mr, what, extra) -> {
                            if (getCallback() != null) {
                                getCallback().error(new RuntimeException("Media recorder error. What:" + what + " Extra:" + extra));
                            }
                        })
                        .setAudioBitrate(config.getAudioBitrate())
                        .setAudioSampleRate(config.getAudioSampleRate())
                        .setOutputPath(recordedFile.getPath())
                        .setMaxDurationMillis((int)maxDuration)
                        .build();
                recorder.start();
                // RECORDING triggers recordingStarted, which starts plotting, and shows the time
                // bar when maxDuration is nonzero.
                updateStatus(Status.RECORDING);
            } catch (IOException e) {
                ZLog.e(e);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean isRecording() {
        // Only the first recording segment counts; after a resume the status is
        // RECORDING_RESTARTED, reported by isRecordingResumed.
        return recorderStatus == Status.RECORDING;
    }

    @Override
    protected boolean isRecordingPaused() {
        return recorderStatus == Status.RECORDING_PAUSED;
    }

    @Override
    protected boolean isRecordingResumed() {
        return recorderStatus == Status.RECORDING_RESTARTED;
    }

    @Override
    protected void pauseRecording() {
        if (recorder != null) {
            // MediaRecorder.pause needs API 24 (N). On older devices a stopped recorder cannot
            // start again, so the recording ends instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                recorder.pause();
            } else {
                stopRecording();
                return;
            }
            // RECORDING_PAUSED calls recordingPaused, which pauses the graph and cancels the
            // pending amplitude sample.
            updateStatus(Status.RECORDING_PAUSED);
        }
    }

    @Override
    protected void reStartRecording() {
        super.reStartRecording();
        // The graph keeps the same pointsList, so samples from before the pause stay on screen.
        graphView.setMasterList(pointsList);
        graphView.startPlotting();
        if (recorder != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                recorder.resume();
            } else {
                // Below API 24 a recording is never paused, so this is not reached.
                recorder.start();
            }
        }
        final int updatePeriod = 100;
        // Handler() binds to the Looper of the creating thread, so samples are taken on that
        // thread; startTime is not reset, so timestamps continue from the first start, e.g. a
        // sample taken 500 ms after resuming a 3000 ms recording paused for 2000 ms gets time
        // 5500.
        soundChartHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The sampling loop ends once getRecorder() returns null because no further
                // message is posted.
                if (getRecorder() != null) {
                    super.handleMessage(msg);
                    int ampl = getRecorder().getMaxAmplitude();
                    long time = System.currentTimeMillis() - startTime;
                    pointsList.add(new WaveSample(time, ampl));
                    soundChartHandler.sendEmptyMessageDelayed(0, updatePeriod);
                }
            }
        };
        soundChartHandler.sendEmptyMessageDelayed(0, updatePeriod);
        // RECORDING_RESTARTED calls recordingReStarted, which resumes the graph.
        updateStatus(Status.RECORDING_RESTARTED);
    }

    @Override
    protected void stopRecording() {
        // stop() is called only in a recording state; the status becomes RECORDED in every case,
        // which fires recordingStopped when a file exists.
        if (recorder != null &&
                (recorderStatus == Status.RECORDING || recorderStatus == Status.RECORDING_PAUSED || recorderStatus == Status.RECORDING_RESTARTED)) {
            recorder.stop();
        }
        updateStatus(Status.RECORDED);
    }

    @Override
    @Nullable
    protected MediaRecorder getRecorder() {
        return recorder;
    }

    @Override
    protected String[] getNeededPermissionsList() {
        // Storage write permission is requested up to API 29 (Q); newer devices ask only for the
        // microphone.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            return new String[]{RECORD_AUDIO, WRITE_EXTERNAL_STORAGE};
        } else {
            return new String[]{RECORD_AUDIO};
        }
    }

    @StringRes
    @Override
    protected int getRationaleMessageId() {
        return R.string.audio_permission_rationale;
    }

    @Override
    protected void onPermissionsGranted() {
        super.onPermissionsGranted();
        // The callback learns whether a microphone is present, and readyToRecord runs either way.
        if (hasMicrophone()) {
            if (getCallback() != null) {
                getCallback().hasMicrophone();
            }
        } else {
            if (getCallback() != null) {
                getCallback().noMicrophone();
            }
        }
        readyToRecord();
    }

    @Override
    protected void reset() {
        super.reset();
        // Player and recorder are released before the status changes, so the updateStatus call
        // below finds neither running.
        resetPlayer();
        resetRecorder();
        resetTimeStatusText();
        resetChart();
        sbRecording.setProgress(0);
        if (playerOnlyMode) {
            updateStatus(Status.RECORDED);
        } else {
            updateStatus(Status.EMPTY);
        }
    }

    @Override
    protected void fixedUpdate(long elapsed, long maxDuration) {
        super.fixedUpdate(elapsed, maxDuration);
        // An elapsed value of 0 clears the display; any other value is in milliseconds, the same
        // unit as the seek bar max.
        if (elapsed == 0) {
            resetTimeStatusText();
        } else {
            sbRecording.setProgress((int) elapsed);
            tvElapsedTime.setText(DateTimeUtils.formatDuration(elapsed));
        }
    }

    @Override
    protected void recordingStarted() {
        // The hooks run only when a recorder exists, so a status change without a recorder starts
        // no plotting.
        if (getRecorder() != null) {
            super.recordingStarted();
            startPlotting();
        }
    }

    @Override
    protected void recordingReStarted() {
        if (getRecorder() != null) {
            super.recordingReStarted();
            resumePlotting();
        }
    }

    @Override
    protected void recordingPaused() {
        super.recordingPaused();
        pausePlotting();
    }

    @Override
    protected void recordingStopped() {
        super.recordingStopped();
        stopPlotting();
        // Upload happens here only for the send button; a normal stop just ends plotting.
        if (justSend) {
            startUploading(recordedFile, null, BaseItem.TYPE_AUDIO);
        }
    }

    private void stopPlotting() {
        if (graphView != null) {
            graphView.stopPlotting();
        }
        if (soundChartHandler != null) {
            // Removing pending messages ends the amplitude loop, since each sample schedules the
            // next.
            soundChartHandler.removeCallbacksAndMessages(null);
        }
    }

    private void pausePlotting() {
        if (graphView != null) {
            graphView.pause();
        }
        if (soundChartHandler != null) {
            soundChartHandler.removeCallbacksAndMessages(null);
        }
    }

    private void resumePlotting() {
        // Only the graph resumes here; sampling is restarted by the Handler created in
        // reStartRecording.
        graphView.setMasterList(pointsList);
        graphView.resume();
    }

    private void startPlotting() {
        graphView.setMasterList(pointsList);
        graphView.startPlotting();
        final int updatePeriod = 100;
        // Timestamps are measured from here, so the first sample, 100 ms later, gets a time near
        // 100.
        startTime = System.currentTimeMillis();
        // Samples the recorder amplitude every updatePeriod ms for the sound graph
        soundChartHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (getRecorder() != null) {
                    super.handleMessage(msg);
                    int ampl = getRecorder().getMaxAmplitude();
                    long time = System.currentTimeMillis() - startTime;
                    pointsList.add(new WaveSample(time, ampl));
                    soundChartHandler.sendEmptyMessageDelayed(0, updatePeriod);
                }
            }
        };
        soundChartHandler.sendEmptyMessageDelayed(0, updatePeriod);
    }

    private void showProgress(boolean show) {
        pbProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void resetPlayer() {
        if (player != null) {
            // The player is stopped and reset before its reference is dropped, and the playback
            // ticker stops with it.
            player.stop();
            player.reset();
            player = null;
        }
        fixedUpdateHandlerPlayer.stop();
    }

    private void resetRecorder() {
        if (recorder != null) {
            // Pending samples are cancelled before release so none reads the amplitude of a
            // released recorder.
            stopPlotting();
            recorder.reset();
            recorder.release();
            recorder = null;
        }
    }

    private void playRecording() {
        // A new MediaPlayer is created on each play; the source is chosen in order: own recording,
        // then Uris, then tokens.
        player = new MediaPlayer();
        if (recordedFile != null) {
            // The path is stored as a Uri and later passed to setDataSource as its string form.
            playingQueue.add(Uri.parse(recordedFile.getPath()));
            actualDurations.add(FileUtils.getDurationMillis(Uri.fromFile(recordedFile), getContext()));
            startFilePlaying();
        } else if (playlistUris != null) {
            // Each play queues the files and their durations afresh, paired in the same order.
            playingQueue.clear();
            actualDurations.clear();
            for (Uri uri : playlistUris) {
                actualDurations.add(FileUtils.getDurationMillis(uri, getContext()));
            }
            playingQueue.addAll(playlistUris);
            startFilePlaying();
        } else if (playlistTokens != null) {
            showProgress(true);
            // After the session is obtained, each token's details add its duration, seconds times
            // 1000 (12 seconds becomes 12000), to actualDurations before its URL is requested; the
            // URLs are collected into one LinkedList that becomes the play queue.
            playlistDisposable = syrovik.getAuthRepository().getSession().toObservable()
                       .flatMap(session -> Observable.fromIterable(playlistTokens)
                                                     .flatMap(token -> syrovik.apiRx().audios().get(token)
                                                                                  .map(details -> actualDurations.add(details.getAudio().getDuration().longValue() * 1000L))
                                                                                  .flatMap(added -> syrovik.apiRx().audios().getAudioUrl(token)).toObservable())
                                                     .map(url -> Uri.parse(url)))
                       .toList()
                       .map(uris -> new LinkedList<>(uris))
                       .subscribeOn(Schedulers.io())
                       .observeOn(AndroidSchedulers.mainThread())
                       .subscribe(queue -> {
                           // The fetched queue replaces the current one, and its first entry
                           // starts at once.
                           this.playingQueue = queue;
                           startFilePlaying();
                       }, throwable -> {
                           // On any failure the error is logged, passed to the callback, shown in
                           // a dialog, and both progress indicators are hidden.
                           ZLog.e(throwable);
                           if (getCallback() != null) {
                               getCallback().error(throwable);
                           }
                           new AlertDialog.Builder(getContext())
                                   .setMessage(R.string.audio_player_error)
                                   .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                       dialog.dismiss();
                                   })
                                   .show();
                           hideProgress();
                           showProgress(false);
                       });
        }
    }

    private void startFilePlaying() {
        // Hides the progress shown between files, including when the queue is empty and nothing
        // more plays.
        showProgress(false);
        Uri playlistResource = playingQueue.poll();
        if (playlistResource != null) {
            // actualDuration sizes the time bar when the status becomes PLAYING below.
            actualDuration = actualDurations.poll();
            try {
                player.setDataSource(String.valueOf(playlistResource));
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setOnCompletionListener(mp -> {
                    // On completion the status returns to RECORDED, the player is reset to idle so
                    // it can take a new data source, and the next queued file starts; an empty
                    // queue ends playback.
                    stopPlaying();
                    showProgress(true);
                    player.reset();
                    startFilePlaying();
                });
                player.setOnErrorListener((mp, what, extra) -> {
                    if (getCallback() != null) {
                        getCallback().error(new RuntimeException("What:" + what + " Extra:" + extra));
                    }
                    // Returning false makes MediaPlayer call the completion listener, so the queue
                    // moves on after an error.
                    return false;
                });
                // prepare() is synchronous, so start() follows once the source is loaded.
                player.prepare();
                player.start();
                updateStatus(Status.PLAYING);
            } catch (IOException e) {
                ZLog.e(e);
                recordingError(e);
                // Without a player, pause, resume and seek skip the player calls.
                player = null;
            }
        }
    }

    private void pausePlaying() {
        if (player != null) {
            player.pause();
        }
        // The status changes even when no player exists.
        updateStatus(Status.PLAYING_PAUSED);
    }

    private void resumePlaying() {
        if (player != null) {
            player.start();
        }
        updateStatus(Status.PLAYING);
    }

    private void stopPlaying() {
        // Status goes back to RECORDED only when a player was running.
        if (player != null) {
            player.stop();
            fixedUpdateHandlerPlayer.stop();
            updateStatus(Status.RECORDED);
        }
    }

    private void updateStatus(@NonNull Status status) {
        recorderStatus = status;
        switch (recorderStatus) {
            case EMPTY:
                tvStatus.setText(null);
                ivStart.setImageResource(R.drawable.ic_microphone);
                ivPlay.setImageResource(R.drawable.ic_play);
                ivStart.setVisibility(View.VISIBLE);
                ivSend.setVisibility(View.INVISIBLE);
                ivPlay.setVisibility(View.INVISIBLE);
                hideTimeBar();
                break;
            case RECORDING:
                tvStatus.setText(R.string.audio_status_recording);
                ivStart.setImageResource(R.drawable.ic_pause);
                ivStart.setVisibility(View.VISIBLE);
                ivSend.setVisibility(View.VISIBLE);
                ivPlay.setVisibility(View.INVISIBLE);
                // The hook runs after the controls are set, so plotting starts with the recording
                // layout in place.
                recordingStarted();
                // With a maxDuration of 0 the time bar is not shown for recording.
                if (maxDuration != 0) {
                    showTimeBar(maxDuration);
                }
                break;
            case RECORDING_RESTARTED:
                tvStatus.setText(R.string.audio_status_recording);
                ivStart.setImageResource(R.drawable.ic_pause);
                ivSend.setVisibility(View.VISIBLE);
                ivPlay.setVisibility(View.INVISIBLE);
                recordingReStarted();
                if (maxDuration != 0) {
                    showTimeBar(maxDuration);
                }
                break;
            case RECORDING_PAUSED:
                tvStatus.setText(null);
                ivStart.setImageResource(R.drawable.ic_microphone);
                ivSend.setVisibility(View.VISIBLE);
                ivPlay.setVisibility(View.VISIBLE);
                hideTimeBar();
                recordingPaused();
                break;
            case RECORDED:
                tvStatus.setText(null);
                ivStart.setImageResource(R.drawable.ic_microphone);
                ivPlay.setImageResource(R.drawable.ic_play);
                if (playerOnlyMode) {
                    ivPlay.setVisibility(View.INVISIBLE);
                }
                // Outside paused mode the start button is hidden once a recording exists.
                if (!syrovik.getRecorderConfig().isPausedMode()) {
                    ivStart.setVisibility(View.INVISIBLE);
                }
                ivPlay.setVisibility(View.VISIBLE);
                // recordingStopped runs only when a file was recorded, so player-only transitions
                // never reach the upload in that hook.
                if (recordedFile != null) {
                    recordingStopped();
                }
                break;
            case PLAYING:
                tvStatus.setText(R.string.audio_status_playing);
                ivStart.setImageResource(R.drawable.ic_microphone);
                ivPlay.setImageResource(R.drawable.ic_pause);
                // The ticker restarts and the bar is sized to the current file, e.g. a 12000 ms
                // file gives max 12000 with progress in milliseconds.
                fixedUpdateHandlerPlayer.start();
                showTimeBar(actualDuration);
                break;
            case PLAYING_PAUSED:
                tvStatus.setText(R.string.audio_status_paused);
                ivStart.setImageResource(R.drawable.ic_microphone);
                ivPlay.setImageResource(R.drawable.ic_play);
                // Pausing the ticker holds the elapsed time while playback is paused.
                fixedUpdateHandlerPlayer.pause();
                break;
        }
    }

    private void hideTimeBar() {
        sbRecording.setVisibility(View.INVISIBLE);
        tvTotalTime.setVisibility(View.INVISIBLE);
    }

    private void showTimeBar(long duration) {
        sbRecording.setVisibility(View.VISIBLE);
        sbRecording.setMax((int) duration);
        // Each call replaces the previous listener on the bar.
        sbRecording.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags move the player, when there is one; programmatic progress
                // updates have fromUser set to false.
                if (fromUser && player != null) {
                    // Only user drags move the player, when there is one; programmatic progress
                    // updates have fromUser set to false.
                    player.seekTo(progress);
                    // The ticker is moved too, so the elapsed text continues from the new
                    // position.
                    fixedUpdateHandlerPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        tvTotalTime.setVisibility(View.VISIBLE);
        tvTotalTime.setText(DateTimeUtils.formatDuration(duration));
    }

    private void resetTimeStatusText() {
        tvElapsedTime.setText(ZERO_TIME_TEXT);
        sbRecording.setProgress(0);
    }

    private void resetChart() {
        pointsList.clear();
    }

    /**
     * PLAYING and PLAYING_PAUSED apply only to playback; the others follow the recording.
     */
    private enum Status {
        EMPTY, RECORDED, RECORDING_PAUSED, RECORDING, RECORDING_RESTARTED, PLAYING, PLAYING_PAUSED,
    }
}
