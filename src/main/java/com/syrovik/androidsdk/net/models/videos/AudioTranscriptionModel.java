/*
 * Holds a transcription as Gson fills it from the "words" string array and the "times" array of
 * TimesModel entries; a key missing from the JSON leaves its list null.
 */
package com.syrovik.androidsdk.net.models.videos;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

import java.util.List;

public class AudioTranscriptionModel extends BaseApiModel {
    @SerializedName("words")
    private List<String> words;

    @SerializedName("times")
    private List<TimesModel> times;

    public void setTimes(List<TimesModel> times) {
        this.times = times;
    }

    public void setWords(List<String> words) {
        this.words = words;
    }

    public List<TimesModel> getTimes() {
        return times;
    }

    public List<String> getWords() {
        return words;
    }
}
