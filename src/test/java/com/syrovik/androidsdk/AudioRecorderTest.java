/*
 * Drives AudioRecorderFragment in a hosted activity under Robolectric, covering recording with
 * pause and resume, playback and seeking, and sending a take for upload. It also covers playing
 * audio given as a token or a Uri, and dropping a late answer after the screen closes. The main
 * looper's clock only moves when idle is called, so every timed step happens exactly when the test
 * says. Media is faked by registering durations with Robolectric's media shadows before playback
 * is asked for. The last test checks the tick helper and the microphone level checker on their
 * own.
 */
package com.syrovik.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.syrovik.androidsdk.callbacks.IRecorderCallback;
import com.syrovik.androidsdk.callbacks.IUploadingCallback;
import com.syrovik.androidsdk.net.uploading.UploadingConfig;
import com.syrovik.androidsdk.recorder.FixedUpdateHandler;
import com.syrovik.androidsdk.recorder.MicChecker;
import com.syrovik.androidsdk.recorder.MicSoundLevel;
import com.syrovik.androidsdk.recorder.RecorderConfig;
import com.syrovik.androidsdk.ui.fragments.AudioRecorderFragment;
import com.syrovik.androidsdk.widgets.soundgraph.WaveSample;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AudioRecorderTest extends ScreenTest {

    @Before
    public void allowMicrophone() {
        // Every test starts on a device with a microphone and the record permission granted.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        grant(Manifest.permission.RECORD_AUDIO);
        // A zero start delay makes recording begin at the click rather than after a wait.
        syrovik.setRecorderConfig(new RecorderConfig.Builder(RuntimeEnvironment.getApplication())
                .callback(record(IRecorderCallback.class)).startDelay(0).build());
    }

    private static View view(Fragment fragment, int id) {
        return fragment.requireView().findViewById(id);
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) view(fragment, id)).getText().toString();
    }

    private static void idle(long millis) {
        // Moves the paused main looper's clock forward and runs the tasks that fall due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Makes the audio at the source playable, lasting the given milliseconds. */
    private static void playable(String source, int millis) {
        // The zero is the preparation delay, so the player is prepared at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    @Test
    public void recordsWithTheWaveformPausesResumesPlaysBackSeeksAndResets() throws Exception {
        AudioRecorderFragment fragment = new AudioRecorderFragment();
        host(fragment);
        assertTrue(wasHeard("readyToRecord"));
        view(fragment, R.id.iv_start_stop_play).performClick();
        assertEquals("Recording", text(fragment, R.id.tv_recording_status));
        idle(2000);
        // The graph's own list is read so its growth can be watched across the pause below.
        List<WaveSample> samples = ReflectionHelpers.getField(view(fragment, R.id.graphView), "samples");
        // Two seconds of recording must give at least 15 samples.
        assertTrue(samples.size() >= 15);
        assertEquals("0:02", text(fragment, R.id.tv_elapsed_time));

        view(fragment, R.id.iv_start_stop_play).performClick();
        // A second click pauses; the status goes blank, and the size check after two more seconds
        // shows no samples were added meanwhile.
        assertEquals("", text(fragment, R.id.tv_recording_status));
        int paused = samples.size();
        idle(2000);
        assertEquals(paused, samples.size());
        view(fragment, R.id.iv_start_stop_play).performClick();
        assertEquals("Recording", text(fragment, R.id.tv_recording_status));
        idle(1000);
        // After one more second of recording the button is clicked again, and the test goes on to
        // treat recordedFile as the finished take.
        view(fragment, R.id.iv_start_stop_play).performClick();

        File recorded = ReflectionHelpers.getField(fragment, "recordedFile");
        // The file's metadata gives 5000 ms, which the seek bar maximum and the total time below
        // reflect.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(recorded)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        playable(recorded.getPath(), 5000);
        view(fragment, R.id.iv_play).performClick();
        assertEquals("Playing", text(fragment, R.id.tv_recording_status));
        SeekBar seekBar = (SeekBar) view(fragment, R.id.sb_recording);
        assertEquals(5000, seekBar.getMax());
        assertEquals("0:05", text(fragment, R.id.tv_total_time));
        // A user seek to 3000 ms followed by one second of playback gives 4000 ms, shown as 0:04.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        idle(1000);
        assertEquals("0:04", text(fragment, R.id.tv_elapsed_time));
        view(fragment, R.id.iv_play).performClick();
        assertEquals("Paused", text(fragment, R.id.tv_recording_status));

        view(fragment, R.id.iv_reset).performClick();
        assertEquals(View.INVISIBLE, view(fragment, R.id.iv_play).getVisibility());
        // Reset swaps in a new sample list, so the field is read again instead of through samples.
        assertEquals(0, ((List<?>) ReflectionHelpers.getField(view(fragment, R.id.graphView), "samples")).size());
    }

    @Test
    public void sendsTheRecordingAsAnAudio() throws Exception {
        // Uploading callbacks are recorded too, so the processed callback can be awaited.
        syrovik.setUploadingConfig(new UploadingConfig.Builder().callback(record(IUploadingCallback.class)).build());
        AudioRecorderFragment fragment = new AudioRecorderFragment();
        host(fragment);
        view(fragment, R.id.iv_start_stop_play).performClick();
        idle(1000);
        File recorded = ReflectionHelpers.getField(fragment, "recordedFile");
        // What the device's recorder would have written.
        Files.write(recorded.toPath(), new byte[2000]);
        view(fragment, R.id.iv_send).performClick();
        // Sending closes the screen; the upload itself only runs once the uploading service is
        // started below.
        assertTrue(fragment.requireActivity().isFinishing());
        startUploadingService();
        awaitMain(() -> wasHeard("processed"));
        String token;
        synchronized (heard) {
            // The token is the text inside the last pair of square brackets of the first processed
            // entry, so processed[abc] gives abc; heard is read while holding its lock.
            token = heard.stream().filter(c -> c.startsWith("processed")).findFirst().get().replaceAll(".*\\[(.*)\\]", "$1");
        }
        // The server must report the uploaded audio as READY.
        assertEquals("READY", server.item("audios", token).get("state_string").getAsString());
    }

    @Test
    public void playsAudioGivenAsTokensOrUris() throws Exception {
        HashMap<String, String> args = new HashMap<>(Collections.singletonMap("duration", "7"));
        // A real audio with a duration of 7 is created on the server so the token resolves to a
        // URL, which is then made playable for 7000 ms.
        String token = syrovik.apiRx().audios().create(randomFile(100), args).blockingLast().getMedia().getToken();
        String url = syrovik.apiRx().audios().getAudioUrl(token).blockingGet();
        playable(url, 7000);
        AudioRecorderFragment fromServer = AudioRecorderFragment.getInstance(token);
        host(fromServer);
        view(fromServer, R.id.iv_play).performClick();
        // Resolving the token takes a request, so the test waits for the Playing status instead of
        // checking at once.
        awaitMain(() -> text(fromServer, R.id.tv_recording_status).equals("Playing"));
        assertEquals("0:07", text(fromServer, R.id.tv_total_time));

        File local = randomFile(100);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(local)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        // A Uri needs no lookup, so the status is checked straight after the click.
        playable(Uri.fromFile(local).toString(), 3000);
        AudioRecorderFragment fromUri = AudioRecorderFragment.getInstance(Uri.fromFile(local));
        host(fromUri);
        view(fromUri, R.id.iv_play).performClick();
        assertEquals("Playing", text(fromUri, R.id.tv_recording_status));
        assertEquals("0:03", text(fromUri, R.id.tv_total_time));
        // Played to the end, then again.
        idle(4000);
        // 4000 ms passes the 3000 ms length, so playback has ended and the status is blank before
        // the replay.
        assertEquals("", text(fromUri, R.id.tv_recording_status));
        view(fromUri, R.id.iv_play).performClick();
        assertEquals("Playing", text(fromUri, R.id.tv_recording_status));
        assertEquals("0:03", text(fromUri, R.id.tv_total_time));
    }

    @Test
    public void ignoresADragOfTheTimeBarWhileRecordingWithAMaximumDuration() throws Exception {
        syrovik.setRecorderConfig(new RecorderConfig.Builder(RuntimeEnvironment.getApplication())
                .callback(record(IRecorderCallback.class)).startDelay(0).maxDuration(10000).build());
        AudioRecorderFragment recorder = new AudioRecorderFragment();
        host(recorder);
        view(recorder, R.id.iv_start_stop_play).performClick();
        SeekBar seekBar = (SeekBar) view(recorder, R.id.sb_recording);
        // A user drag to 3000 ms while recording under a 10000 ms limit must leave the recording
        // running.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        assertEquals("Recording", text(recorder, R.id.tv_recording_status));
    }

    @Test
    public void dropsTheAnswerForAudioTokensOnceTheScreenIsClosed() throws Exception {
        AudioRecorderFragment fragment = AudioRecorderFragment.getInstance("missing");
        AppCompatActivity activity = host(fragment);
        // Starts the lookup for a token the server does not hold, then removes the fragment before
        // its answer arrives.
        view(fragment, R.id.iv_play).performClick();
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        // The real sleep gives the background request time to answer, and the idle then runs
        // anything it posted to the main thread; no error callback may follow, and heard is shown
        // if one does.
        Thread.sleep(1000);
        idle(1000);
        assertFalse(heard.toString(), wasHeard("error"));
    }

    @Test
    public void countsOneSecondATickForEveryListenerAndRatesAQuietMicrophoneBad() {
        FixedUpdateHandler counter = new FixedUpdateHandler();
        List<Long> seen = new ArrayList<>();
        // The same kind of listener is added twice, and each must get its own tick.
        counter.addListener(seen::add);
        counter.addListener(seen::add);
        counter.start();
        idle(1000);
        // One second of idling gives exactly one tick of 1000 to each listener.
        assertEquals(Arrays.asList(1000L, 1000L), seen);

        List<MicSoundLevel> levels = new ArrayList<>();
        // With a plain recorder, two seconds give three level readings: MODERATE first, then BAD
        // twice.
        new MicChecker(new MediaRecorder(), levels::add).start();
        idle(2000);
        assertEquals(Arrays.asList(MicSoundLevel.MODERATE, MicSoundLevel.BAD, MicSoundLevel.BAD), levels);
    }
}
