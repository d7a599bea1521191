/*
 * Parses an audio response into its three parts, read from the keys "audio", "audio_stream" and
 * "url_data". The static fromJson method builds the object, and the setters let callers replace
 * any part afterwards.
 */
package com.syrovik.androidsdk.net.models.audios;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

public class AudioModel extends BaseApiModel {

    @SerializedName("audio")
    private Audio audio;

    @SerializedName("audio_stream")
    private AudioStream audioStream;

    @SerializedName("url_data")
    private UrlData urlData;

    /**
     * Uses a fresh Gson instance with default settings on each call. A key missing from the JSON
     * leaves its field null. Malformed JSON makes Gson throw JsonSyntaxException.
     */
    public static AudioModel fromJson(@NonNull String json) {
        return new Gson().fromJson(json, AudioModel.class);
    }

    public Audio getAudio() {
        return audio;
    }

    public void setAudio(Audio audio) {
        this.audio = audio;
    }

    public AudioStream getAudioStream() {
        return audioStream;
    }

    public void setAudioStream(AudioStream audioStream) {
        this.audioStream = audioStream;
    }

    public UrlData getUrlData() {
        return urlData;
    }

    public void setUrlData(UrlData urlData) {
        this.urlData = urlData;
    }
}
