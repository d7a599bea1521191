/*
 * Maps one stream record from JSON with Gson, each field under the key in its @SerializedName, and
 * exposes it through plain getters and setters. Nested objects become NsfwModel and
 * AudioTranscriptionModel, while fields typed Object take whatever JSON value arrives. Keys absent
 * from the JSON leave numbers at 0, booleans at false and references null, so callers cannot tell
 * a missing value from a real zero or false.
 */
package com.syrovik.androidsdk.net.models.videos;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

import java.util.List;

public class StreamModel extends BaseApiModel {
    /**
     * Named _volatile because volatile is a reserved word in Java; the annotation still maps it to
     * the JSON key "volatile".
     */
    @SerializedName("volatile")
    private boolean _volatile;

    @SerializedName("token")
    private String token;

    @SerializedName("key")
    private String key;

    /**
     * Numeric code sent alongside creation_type_string; nothing here keeps the two consistent, and
     * the same holds for state and streamable with their string forms.
     */
    @SerializedName("creation_type")
    private int creationType;

    @SerializedName("state")
    private int state;

    @SerializedName("streamable")
    private int streamable;

    /**
     * Typed Object, so Gson stores a JSON object as a map, an array as a list and any number as a
     * Double; callers must check the runtime type before casting.
     */
    @SerializedName("video_analysis")
    private Object videoAnalysis;

    /**
     * Parsed into a nested AudioTranscriptionModel; null when the key is absent or the JSON value
     * is null.
     */
    @SerializedName("audio_transcription")
    private AudioTranscriptionModel audioTranscription;

    @SerializedName("audio_keywords")
    private Object audioKeywords;

    @SerializedName("push_services_success")
    private Object pushServicesSuccess = null;

    @SerializedName("default_stream_id")
    private String defaultStreamId;

    @SerializedName("effect_profile")
    private String effectProfile;

    @SerializedName("effect_profile_id")
    private String effectProfileId;

    @SerializedName("video_profile_transcoding")
    private String videoProfileTranscoding;

    @SerializedName("video_type")
    private String videoType;

    @SerializedName("video_sub_type")
    private String videoSubType;

    /**
     * Sizes are ints, so a JSON number above 2,147,483,647 cannot be read into them and Gson fails
     * the whole parse.
     */
    @SerializedName("image_size")
    private int imageSize;

    @SerializedName("audio_size")
    private int audioSize;

    @SerializedName("video_size")
    private int videoSize;

    @SerializedName("video_width")
    private int videoWidth;

    @SerializedName("video_height")
    private int videoHeight;

    /**
     * No rounding happens; the double keeps whatever fraction the JSON carried.
     */
    @SerializedName("duration")
    private double duration;

    @SerializedName("has_video")
    private boolean hasVideo;

    @SerializedName("has_image")
    private boolean hasImage;

    @SerializedName("has_audio")
    private boolean hasAudio;

    @SerializedName("video_has_audio")
    private boolean videoHasAudio;

    /**
     * Nested object read from "nsfw"; an absent key leaves it null, so guard before calling
     * isNsfwChecked().
     */
    @SerializedName("nsfw")
    private NsfwModel nsfw;

    /**
     * Stored as an int like created, with the same 2,147,483,647 upper bound as the size fields.
     */
    @SerializedName("submission_date")
    private int submissionDate;

    /**
     * Unlike SubtitlesModel elsewhere in the package, this field is untyped and holds the raw JSON
     * value.
     */
    @SerializedName("subtitles")
    private Object subtitles;

    @SerializedName("type")
    private String type;

    @SerializedName("created")
    private int created;

    @SerializedName("owned")
    private boolean owned;

    /**
     * Filled from its own key; setCreationType does not update it.
     */
    @SerializedName("creation_type_string")
    private String creationTypeString;

    @SerializedName("streamable_string")
    private String streamableString;

    @SerializedName("state_string")
    private String stateString;

    @SerializedName("video_token")
    private String videoToken;

    @SerializedName("parent_stream")
    private String parentStream;


    public boolean isVolatile() {
        return _volatile;
    }

    public void setVolatile(boolean _volatile) {
        this._volatile = _volatile;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getCreationType() {
        return creationType;
    }

    public void setCreationType(int creationType) {
        this.creationType = creationType;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getStreamable() {
        return streamable;
    }

    public void setStreamable(int streamable) {
        this.streamable = streamable;
    }

    public Object getVideoAnalysis() {
        return videoAnalysis;
    }

    public void setVideoAnalysis(Object videoAnalysis) {
        this.videoAnalysis = videoAnalysis;
    }

    public AudioTranscriptionModel getAudioTranscription() {
        return audioTranscription;
    }

    public void setAudioTranscription(AudioTranscriptionModel audioTranscription) {
        this.audioTranscription = audioTranscription;
    }

    public Object getAudioKeywords() {
        return audioKeywords;
    }

    public void setAudioKeywords(Object audioKeywords) {
        this.audioKeywords = audioKeywords;
    }

    /**
     * Declared Object because Gson may store any JSON type here when parsing.
     */
    public Object getPushServicesSuccess() {
        return pushServicesSuccess;
    }

    /**
     * Accepts only a List, so values set through code are lists, while ones Gson parsed may be
     * another type.
     */
    public void setPushServicesSuccess(List<Object> pushServicesSuccess) {
        this.pushServicesSuccess = pushServicesSuccess;
    }

    public String getDefaultStreamId() {
        return defaultStreamId;
    }

    public void setDefaultStreamId(String defaultStreamId) {
        this.defaultStreamId = defaultStreamId;
    }

    public String getEffectProfile() {
        return effectProfile;
    }

    public void setEffectProfile(String effectProfile) {
        this.effectProfile = effectProfile;
    }

    public String getVideoProfileTranscoding() {
        return videoProfileTranscoding;
    }

    public void setVideoProfileTranscoding(String videoProfileTranscoding) {
        this.videoProfileTranscoding = videoProfileTranscoding;
    }

    public String getVideoType() {
        return videoType;
    }

    public void setVideoType(String videoType) {
        this.videoType = videoType;
    }

    public String getVideoSubType() {
        return videoSubType;
    }

    public void setVideoSubType(String videoSubType) {
        this.videoSubType = videoSubType;
    }

    public int getImageSize() {
        return imageSize;
    }

    public void setImageSize(int imageSize) {
        this.imageSize = imageSize;
    }

    public int getAudioSize() {
        return audioSize;
    }

    public void setAudioSize(int audioSize) {
        this.audioSize = audioSize;
    }

    public int getVideoSize() {
        return videoSize;
    }

    public void setVideoSize(int videoSize) {
        this.videoSize = videoSize;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    /**
     * Gson never calls these; it writes hasVideo and its siblings straight into the fields by
     * reflection, so the isHas names only matter to Java callers.
     */
    public boolean isHasVideo() {
        return hasVideo;
    }

    public void setHasVideo(boolean hasVideo) {
        this.hasVideo = hasVideo;
    }

    public boolean isHasImage() {
        return hasImage;
    }

    public void setHasImage(boolean hasImage) {
        this.hasImage = hasImage;
    }

    public boolean isHasAudio() {
        return hasAudio;
    }

    public void setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
    }

    public boolean isVideoHasAudio() {
        return videoHasAudio;
    }

    public void setVideoHasAudio(boolean videoHasAudio) {
        this.videoHasAudio = videoHasAudio;
    }

    public NsfwModel getNsfw() {
        return nsfw;
    }

    /**
     * Only the reference is stored, so later changes made through a shared NsfwModel instance show
     * up here too.
     */
    public void setNsfw(NsfwModel nsfw) {
        this.nsfw = nsfw;
    }

    public int getSubmissionDate() {
        return submissionDate;
    }

    public void setSubmissionDate(int submissionDate) {
        this.submissionDate = submissionDate;
    }

    public Object getSubtitles() {
        return subtitles;
    }

    public void setSubtitles(Object subtitles) {
        this.subtitles = subtitles;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getCreated() {
        return created;
    }

    public void setCreated(int created) {
        this.created = created;
    }

    /**
     * False both when the server says not owned and when the key is missing.
     */
    public boolean isOwned() {
        return owned;
    }

    public void setOwned(boolean owned) {
        this.owned = owned;
    }

    public String getCreationTypeString() {
        return creationTypeString;
    }

    public void setCreationTypeString(String creationTypeString) {
        this.creationTypeString = creationTypeString;
    }

    public String getStreamableString() {
        return streamableString;
    }

    public void setStreamableString(String streamableString) {
        this.streamableString = streamableString;
    }

    /**
     * Text form of state, filled independently from "state_string".
     */
    public String getStateString() {
        return stateString;
    }

    public void setStateString(String stateString) {
        this.stateString = stateString;
    }

    /**
     * Token of the video under "video_token", separate from the stream's own token field.
     */
    public String getVideoToken() {
        return videoToken;
    }

    public void setVideoToken(String videoToken) {
        this.videoToken = videoToken;
    }

    /**
     * Parent stream held as a String taken from "parent_stream"; null when absent.
     */
    public String getParentStream() {
        return parentStream;
    }

    public void setParentStream(String parentStream) {
        this.parentStream = parentStream;
    }
}
