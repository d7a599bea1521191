/*
 * Builds OkHttp HttpUrl.Builder instances for the SDK's REST and CDN endpoints and appends
 * authentication query parameters to them. Most builders start from one of two base methods that
 * pick a host by whether the app token starts with URL_PREFIX_SWITCHER and then lay down the
 * applications/{appToken} prefix. The other prepare methods chain onto these bases and onto each
 * other, each adding one or more path segments. Video and session paths use prepareBaseVideoUrl,
 * while audio, image and analytics paths use prepareBaseAIOUrl; the playback and debugger methods
 * assemble their own hosts. The append methods mutate a caller's builder in place, and
 * appendAuthTokens may block while it fetches and caches a session, so it must run off the main
 * thread.
 */
package com.syrovik.androidsdk.net;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.syrovik.androidsdk.ISyrovik;
import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.net.models.auth.SessionModel;

import java.util.Map;

import okhttp3.HttpUrl;

/**
 * class to help prepare url strings
 */
public class ZUrlHelper {
    public static final String SCHEME = "https";

    public static final String SERVICE_VIDEOS = "videos";
    public static final String SERVICE_STREAMS = "streams";
    public static final String SERVICE_SESSION = "session";
    public static final String SERVICE_AUDIOS = "audios";
    public static final String SERVICE_CONFIRM = "confirm";
    public static final String SERVICE_IMAGES = "images";
    public static final String URL_PART_BASE = "syrovik.com";
    /**
     * An app token starting with this prefix makes every host-choosing method below pick the
     * matching _R1 host prefix instead of the default one; startsWith is case-sensitive, so a
     * token starting with "R1" gets the default host.
     */
    public static final String URL_PREFIX_SWITCHER = "r1";
    /**
     * Every host prefix ends with a dot, so plain concatenation with URL_PART_BASE yields a
     * complete host name.
     */
    public static final String URL_PREFIX_DEFAULT = "embed-api.";
    public static final String URL_PREFIX_DEFAULT_R1 = "embed-eu-west-1.";
    public static final String URL_PREFIX_NEW = "api-us-east-1.";
    public static final String URL_PREFIX_NEW_R1 = "api-eu-west-1.";
    public static final String URL_PREFIX_PLAYBACK = "video-cdn.";
    public static final String URL_PREFIX_PLAYBACK_R1 = "embed-cdn-eu-west-1.";
    public static final String URL_PREFIX_PLAYBACK_AUDIO_IMAGE = "media-cdn.";
    public static final String URL_PREFIX_PLAYBACK_AUDIO_IMAGE_R1 = "media-cdn-eu-west-1.";
    public static final String URL_PATH_DEBUGGER = "debugger";
    /**
     * Contains a slash, so it is added with addPathSegments, which splits it into two segments,
     * whereas addPathSegment would percent-encode the slash into one segment.
     */
    public static final String URL_PATH_ANALYTICS = "scitylana/kcart";
    public static final String URL_PATH_BIND_STREAM = "recordersubmit";
    public static final String URL_PATH_VIDEO_DOWNLOAD = "video.mp4";
    public static final String URL_PATH_AUDIO_DOWNLOAD = "audio.aac";
    public static final String URL_PATH_IMAGE = "image.png";
    public static final String URL_PATH_IMAGE_DOWNLOAD = "image";
    public static final String URL_PATH_IMAGE_ATTACH = "imageattach";
    public static final String URL_PATH_VIDEO_ATTACH = "videoattach";
    public static final String URL_PATH_VIDEO_CREATE = "videos-upload-url";
    public static final String URL_PATH_VIDEO_PARTS_CREATE = "video-upload-urls";
    public static final String URL_PATH_VIDEO_CONFIRM = "confirm-video";

    /**
     * The bind-stream segment wrapped in slashes, as it appears inside a full path built by
     * prepareBindStreamUrl.
     */
    public static final String SUBMIT_URI_PART = "/" + URL_PATH_BIND_STREAM + "/";

    /**
     * Creates a new builder on each call, so callers can keep appending segments without affecting
     * one another. Example: token "r1abc" starts with "r1", so the host is URL_PREFIX_DEFAULT_R1 +
     * URL_PART_BASE and the path is /v1/applications/r1abc. The token is added as a single encoded
     * segment, so a slash inside it does not split the path.
     */
    public static HttpUrl.Builder prepareBaseVideoUrl(@NonNull String appToken) {
        ZLog.d("prepareBaseDefaultUrl:%s", appToken);
        String useDomain;
        if (appToken.startsWith(URL_PREFIX_SWITCHER)) {
            useDomain = URL_PREFIX_DEFAULT_R1;
        } else {
            useDomain = URL_PREFIX_DEFAULT;
        }
        HttpUrl.Builder builder = new HttpUrl.Builder();
        return builder.scheme(SCHEME)
            .host(useDomain + URL_PART_BASE)
            .addPathSegment("v1")
            .addPathSegment("applications")
            .addPathSegment(appToken);
    }

    /**
     * Listing uses the bare videos collection path, while prepareCreateVideoUrl adds
     * URL_PATH_VIDEO_CREATE after it.
     */
    public static HttpUrl.Builder prepareIndexVideosUrl(@NonNull String appToken) {
        return prepareVideosUrl(appToken);
    }

    public static HttpUrl.Builder prepareCreateVideoUrl(@NonNull String appToken) {
        return prepareVideosUrl(appToken)
            .addPathSegment(URL_PATH_VIDEO_CREATE);
    }

    /**
     * Produces .../videos/{videoToken}/streams/{streamToken}/video-upload-urls on the host chosen
     * by prepareBaseVideoUrl.
     */
    public static HttpUrl.Builder prepareCreateVideoPartsUrls(@NonNull String appToken, @NonNull String videoToken, @NonNull String streamToken) {
        return prepareActionOnVideoUrl(appToken, videoToken)
            .addPathSegment(SERVICE_STREAMS)
            .addPathSegment(streamToken)
            .addPathSegment(URL_PATH_VIDEO_PARTS_CREATE);
    }

    /**
     * Built on the audio item path, so the host and the leading embed segment come from
     * prepareBaseAIOUrl:
     * .../embed/v1/applications/{app}/audios/{audioToken}/streams/{streamToken}/audio-upload-urls.
     */
    public static HttpUrl.Builder prepareCreateAudioPartsUrls(@NonNull String appToken, @NonNull String audioToken, @NonNull String streamToken) {
        return prepareActionOnAudioUrl(appToken, audioToken)
            .addPathSegment(SERVICE_STREAMS)
            .addPathSegment(streamToken)
            .addPathSegment("audio-upload-urls");
    }

    /**
     * Produces .../images/{imageToken}/images/{streamToken}/image-upload-urls on the
     * prepareBaseAIOUrl host.
     */
    public static HttpUrl.Builder prepareCreateImagePartsUrls(@NonNull String appToken, @NonNull String imageToken, @NonNull String streamToken) {
        return prepareActionOnImageUrl(appToken, imageToken)
            .addPathSegment(SERVICE_IMAGES)
            .addPathSegment(streamToken)
            .addPathSegment("image-upload-urls");
    }

    public static HttpUrl.Builder prepareVideosUrl(@NonNull String appToken) {
        return prepareBaseVideoUrl(appToken)
            .addPathSegment(SERVICE_VIDEOS);
    }

    /**
     * Returns the same URL as prepareCreateAudioUrl; no extra segment separates listing from
     * creation for audios.
     */
    public static HttpUrl.Builder prepareIndexAudiosUrl(@NonNull String appToken) {
        return prepareAudiosUrl(appToken);
    }

    public static HttpUrl.Builder prepareCreateAudioUrl(@NonNull String appToken) {
        return prepareAudiosUrl(appToken);
    }

    public static HttpUrl.Builder prepareAudiosUrl(@NonNull String appToken) {
        return prepareBaseAIOUrl(appToken)
            .addPathSegment(SERVICE_AUDIOS);
    }

    public static HttpUrl.Builder prepareIndexImagesUrl(@NonNull String appToken) {
        return prepareImagesUrl(appToken);
    }

    /**
     * Returns the same URL as prepareIndexImagesUrl, namely the images collection on the
     * prepareBaseAIOUrl host.
     */
    public static HttpUrl.Builder prepareCreateImageUrl(@NonNull String appToken) {
        return prepareImagesUrl(appToken);
    }

    public static HttpUrl.Builder prepareImagesUrl(@NonNull String appToken) {
        return prepareBaseAIOUrl(appToken)
            .addPathSegment(SERVICE_IMAGES);
    }

    /**
     * The video token or key becomes one encoded segment under videos; the download, stream and
     * confirm builders below all extend this path.
     */
    public static HttpUrl.Builder prepareActionOnVideoUrl(@NonNull String appToken, @NonNull String tokenOrKey) {
        ZLog.d("prepareActionOnVideoUrl:%s", tokenOrKey);
        return prepareVideosUrl(appToken)
            .addPathSegment(tokenOrKey);
    }

    public static HttpUrl.Builder prepareDownloadVideoUrl(@NonNull String appToken, @NonNull String videoTokenOrKey) {
        ZLog.d("prepareDownloadVideoUrl:%s", videoTokenOrKey);
        return prepareActionOnVideoUrl(appToken, videoTokenOrKey)
            .addPathSegment(URL_PATH_VIDEO_DOWNLOAD);
    }

    /**
     * Adds URL_PATH_IMAGE_DOWNLOAD under the video item on the video API host, giving
     * .../videos/{token}/image.
     */
    public static HttpUrl.Builder prepareDownloadImageUrl(@NonNull String appToken, @NonNull String videoTokenOrKey) {
        ZLog.d("prepareDownloadImageUrl:%s", videoTokenOrKey);
        return prepareActionOnVideoUrl(appToken, videoTokenOrKey)
            .addPathSegment(URL_PATH_IMAGE_DOWNLOAD);
    }

    public static HttpUrl.Builder prepareCreateStreamUrl(@NonNull String appToken, @NonNull String videoTokenOrKey) {
        ZLog.d("prepareCreateStreamUrl:%s", videoTokenOrKey);
        return prepareActionOnVideoUrl(appToken, videoTokenOrKey)
            .addPathSegment(SERVICE_STREAMS);
    }

    /**
     * Listing and creating streams share the identical .../videos/{token}/streams URL.
     */
    public static HttpUrl.Builder prepareIndexStreamUrl(@NonNull String appToken, @NonNull String videoTokenOrKey) {
        ZLog.d("prepareIndexStreamUrl:%s", videoTokenOrKey);
        return prepareCreateStreamUrl(appToken, videoTokenOrKey);
    }

    public static HttpUrl.Builder prepareDownloadVideoFromStreamUrl(@NonNull String appToken, @NonNull String videoTokenOrKey, @NonNull String streamTokenOrKey) {
        ZLog.d("prepareDownloadVideoFromStreamUrl:%s %s", videoTokenOrKey, streamTokenOrKey);
        return prepareActionOnStreamUrl(appToken, videoTokenOrKey, streamTokenOrKey)
            .addPathSegment(URL_PATH_VIDEO_DOWNLOAD);
    }

    public static HttpUrl.Builder prepareDownloadImageFromStreamUrl(@NonNull String appToken, @NonNull String videoTokenOrKey, @NonNull String streamTokenOrKey) {
        ZLog.d("prepareDownloadImageFromStreamUrl:%s", videoTokenOrKey, streamTokenOrKey);
        return prepareActionOnStreamUrl(appToken, videoTokenOrKey, streamTokenOrKey)
            .addPathSegment(URL_PATH_IMAGE_DOWNLOAD);
    }

    /**
     * Common base for the per-stream builders: .../videos/{video}/streams/{stream}. The attach,
     * bind, confirm and stream-download methods each add one final segment to it.
     */
    public static HttpUrl.Builder prepareActionOnStreamUrl(@NonNull String appToken, @NonNull String videoTokenOrKey, @NonNull String streamTokenOrKey) {
        ZLog.d("prepareActionOnStreamUrl:%s", videoTokenOrKey, streamTokenOrKey);
        return prepareCreateStreamUrl(appToken, videoTokenOrKey)
            .addPathSegment(streamTokenOrKey);
    }

    public static HttpUrl.Builder prepareImageAttachStreamUrl(@NonNull String appToken, @NonNull String videoTokenOrKey, @NonNull String streamTokenOrKey) {
        ZLog.d("prepareImageAttachStreamUrl:%s", videoTokenOrKey, streamTokenOrKey);
        return prepareActionOnStreamUrl(appToken, videoTokenOrKey, streamTokenOrKey)
            .addPathSegment(URL_PATH_IMAGE_ATTACH);
    }

    public static HttpUrl.Builder prepareVideoAttachStreamUrl(@NonNull String appToken, @NonNull String videoTokenOrKey, @NonNull String streamTokenOrKey) {
        ZLog.d("prepareVideoAttachStreamUrl:%s", videoTokenOrKey, streamTokenOrKey);
        return prepareActionOnStreamUrl(appToken, videoTokenOrKey, streamTokenOrKey)
            .addPathSegment(URL_PATH_VIDEO_ATTACH);
    }

    /**
     * Example: app "abc", video "v9" and stream "s9" give
     * /v1/applications/abc/videos/v9/streams/s9/recordersubmit on the default video API host.
     */
    public static HttpUrl.Builder prepareBindStreamUrl(@NonNull String appToken, @NonNull String videoTokenOrKey, @NonNull String streamTokenOrKey) {
        ZLog.d("prepareBindStreamUrl:%s", videoTokenOrKey, streamTokenOrKey);
        return prepareActionOnStreamUrl(appToken, videoTokenOrKey, streamTokenOrKey)
            .addPathSegment(URL_PATH_BIND_STREAM);
    }

    /**
     * Sessions share the video API host and the applications prefix, adding only the session
     * segment.
     */
    public static HttpUrl.Builder prepareSessionUrl(@NonNull String appToken) {
        return prepareBaseVideoUrl(appToken)
            .addPathSegment(SERVICE_SESSION);
    }

    /**
     * Mirrors prepareBaseVideoUrl but uses the URL_PREFIX_NEW hosts and an extra leading embed
     * segment: token "r1abc" gives the URL_PREFIX_NEW_R1 host and the path
     * /embed/v1/applications/r1abc, while any other token gives URL_PREFIX_NEW.
     */
    public static HttpUrl.Builder prepareBaseAIOUrl(@NonNull String appToken) {
        String useDomain;
        if (appToken.startsWith(URL_PREFIX_SWITCHER)) {
            useDomain = URL_PREFIX_NEW_R1;
        } else {
            useDomain = URL_PREFIX_NEW;
        }
        HttpUrl.Builder builder = new HttpUrl.Builder();
        return builder.scheme(SCHEME)
            .host(useDomain + URL_PART_BASE)
            .addPathSegment("embed")
            .addPathSegment("v1")
            .addPathSegment("applications")
            .addPathSegment(appToken);
    }

    /**
     * Appends the audio token under the audios collection that prepareCreateAudioUrl returns.
     */
    public static HttpUrl.Builder prepareActionOnAudioUrl(@NonNull String appToken, @NonNull String tokenOrKey) {
        ZLog.d("prepareActionOnAudioUrl:%s", tokenOrKey);
        return prepareCreateAudioUrl(appToken)
            .addPathSegment(tokenOrKey);
    }

    /**
     * Audio and image confirmation stop at the item: .../audios/{token}/confirm, whereas video
     * confirmation is scoped to a stream.
     */
    public static HttpUrl.Builder prepareConfirmAudioUrl(@NonNull String appToken, @NonNull String tokenOrKey) {
        ZLog.d("prepareActionOnAudioUrl:%s", tokenOrKey);
        return prepareActionOnAudioUrl(appToken, tokenOrKey)
            .addPathSegment(SERVICE_CONFIRM);
    }

    public static HttpUrl.Builder prepareConfirmImageUrl(@NonNull String appToken, @NonNull String tokenOrKey) {
        ZLog.d("prepareActionOnImageUrl:%s", tokenOrKey);
        return prepareActionOnImageUrl(appToken, tokenOrKey)
            .addPathSegment(SERVICE_CONFIRM);
    }

    /**
     * Produces .../videos/{video}/streams/{stream}/confirm-video on the video API host.
     */
    public static HttpUrl.Builder prepareConfirmVideoUrl(@NonNull String appToken, @NonNull String videoTokenOrKey, @NonNull String streamTokenOrKey) {
        ZLog.d("prepareConfirmVideoUrl:%s", videoTokenOrKey);
        return prepareActionOnStreamUrl(appToken, videoTokenOrKey, streamTokenOrKey)
            .addPathSegment(URL_PATH_VIDEO_CONFIRM);
    }

    public static HttpUrl.Builder prepareActionOnImageUrl(@NonNull String appToken, @NonNull String tokenOrKey) {
        ZLog.d("prepareActionOnAudioUrl:%s", tokenOrKey);
        return prepareCreateImageUrl(appToken)
            .addPathSegment(tokenOrKey);
    }

    @WorkerThread
    public static void appendAuthTokens(@NonNull HttpUrl.Builder builder, @NonNull ISyrovik iSyrovik) {
        boolean isClient = !TextUtils.isEmpty(iSyrovik.getClientAuthToken());
        boolean isServer = !TextUtils.isEmpty(iSyrovik.getServerAuthToken());
        if (isClient || isServer) {
            appendSessionToken(builder, iSyrovik);
        }
        if (isClient) {
            appendClientAuthToken(builder, iSyrovik.getClientAuthToken());
        }
        if (isServer) {
            appendServerAuthToken(builder, iSyrovik.getServerAuthToken());
        }
    }

    /**
     * addQueryParameter appends rather than replaces, so calling this twice on one builder yields
     * two appname parameters.
     */
    public static void appendPackageName(@NonNull HttpUrl.Builder builder, @NonNull String packageName) {
        builder.addQueryParameter("appname", packageName);
    }

    /**
     * The parameter name is the instance's session key and the value comes from getSessionToken,
     * which may perform a blocking network call on a cache miss.
     */
    @WorkerThread
    public static void appendSessionToken(@NonNull HttpUrl.Builder builder, @NonNull ISyrovik iSyrovik) {
        builder.addQueryParameter(iSyrovik.getSessionKey(), getSessionToken(iSyrovik))
            .build();
    }

    /**
     * Appends a client_auth parameter to the caller's builder; repeated calls produce repeated
     * parameters.
     */
    public static void appendClientAuthToken(@NonNull HttpUrl.Builder builder, @Nullable String token) {
        builder.addQueryParameter("client_auth", token)
            .build();
    }

    public static void appendServerAuthToken(@NonNull HttpUrl.Builder builder, @Nullable String token) {
        builder.addQueryParameter("server_auth", token)
            .build();
    }

    /**
     * Returns the session token, preferring the copy cached in prefs and falling back to a
     * synchronous fetch on a miss.
     */
    @WorkerThread
    @NonNull
    private static String getSessionToken(@NonNull ISyrovik iSyrovik) {
        // Only a Syrovik instance works here: the cast throws ClassCastException for any other
        // ISyrovik implementation, because prefs() and apiRx() live on the concrete class.
        Syrovik syrovik = (Syrovik) iSyrovik;
        SessionModel sessionModel = syrovik.prefs().getSession();
        // A null cached session means none has been stored yet, and only then is the network
        // touched.
        if (sessionModel == null) {
            // blockingGet waits on the calling thread for the result; on failure doOnError logs
            // the throwable and blockingGet rethrows the error to the caller. The fetched model is
            // stamped with the instance's session key and stored, so later calls take the cached
            // branch.
            sessionModel = syrovik.apiRx().auth().getSession()
                .doOnError(throwable -> ZLog.e(throwable, "getSession"))
                .blockingGet();
            //assign session key value
            sessionModel.setSessionKey(syrovik.getSessionKey());
            //store session for usage
            syrovik.prefs().putSession(sessionModel);
        }
        // The token comes either from the cached model or from the one just fetched and stored.
        return sessionModel.getToken();
    }

    /**
     * Builds the CDN path directly rather than chaining through the API bases: URL_PREFIX_PLAYBACK
     * or its R1 variant as the host prefix, then /v1/applications/{app}/videos/{token}/video.mp4.
     */
    public static HttpUrl.Builder preparePlaybackUrl(@NonNull String appToken, @NonNull String videoTokenOrKey, @Nullable Map<String, String> args) {
        String useDomain;
        if (appToken.startsWith(URL_PREFIX_SWITCHER)) {
            useDomain = URL_PREFIX_PLAYBACK_R1;
        } else {
            useDomain = URL_PREFIX_PLAYBACK;
        }
        HttpUrl.Builder builder = new HttpUrl.Builder();
        builder.scheme(SCHEME)
            .host(useDomain + URL_PART_BASE)
            .addPathSegment("v1")
            .addPathSegment("applications")
            .addPathSegment(appToken)
            .addPathSegment(SERVICE_VIDEOS)
            .addPathSegment(videoTokenOrKey);
        builder.addPathSegment(URL_PATH_VIDEO_DOWNLOAD);
        //append extra args as query parameters
        if (args != null) {
            // Each map entry becomes one query parameter, in the map's iteration order;
            // String.valueOf turns a null value into the text "null", and a null or empty map adds
            // nothing.
            for (Map.Entry<String, String> entry : args.entrySet()) {
                builder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return builder;
    }

    /**
     * Uses the media CDN hosts shared with images, with audios/{token}/audio.aac as the final part
     * of the path.
     */
    public static HttpUrl.Builder preparePlaybackAudioUrl(@NonNull String appToken, @NonNull String videoTokenOrKey, @Nullable Map<String, String> args) {
        String useDomain;
        if (appToken.startsWith(URL_PREFIX_SWITCHER)) {
            useDomain = URL_PREFIX_PLAYBACK_AUDIO_IMAGE_R1;
        } else {
            useDomain = URL_PREFIX_PLAYBACK_AUDIO_IMAGE;
        }
        HttpUrl.Builder builder = new HttpUrl.Builder();
        builder.scheme(SCHEME)
            .host(useDomain + URL_PART_BASE)
            .addPathSegment("v1")
            .addPathSegment("applications")
            .addPathSegment(appToken)
            .addPathSegment(SERVICE_AUDIOS)
            .addPathSegment(videoTokenOrKey);
        builder.addPathSegment(URL_PATH_AUDIO_DOWNLOAD);
        //append extra args as query parameters
        if (args != null) {
            // Same query-parameter handling as in preparePlaybackUrl.
            for (Map.Entry<String, String> entry : args.entrySet()) {
                builder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return builder;
    }

    /**
     * Same media CDN host choice as preparePlaybackAudioUrl, ending in images/{token}/image.png.
     */
    public static HttpUrl.Builder preparePlaybackImageUrl(@NonNull String appToken, @NonNull String videoTokenOrKey, @Nullable Map<String, String> args) {
        String useDomain;
        if (appToken.startsWith(URL_PREFIX_SWITCHER)) {
            useDomain = URL_PREFIX_PLAYBACK_AUDIO_IMAGE_R1;
        } else {
            useDomain = URL_PREFIX_PLAYBACK_AUDIO_IMAGE;
        }
        HttpUrl.Builder builder = new HttpUrl.Builder();
        builder.scheme(SCHEME)
            .host(useDomain + URL_PART_BASE)
            .addPathSegment("v1")
            .addPathSegment("applications")
            .addPathSegment(appToken)
            .addPathSegment(SERVICE_IMAGES)
            .addPathSegment(videoTokenOrKey);
        builder.addPathSegment(URL_PATH_IMAGE);
        //append extra args as query parameters
        if (args != null) {
            // Same query-parameter handling as in preparePlaybackUrl.
            for (Map.Entry<String, String> entry : args.entrySet()) {
                builder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return builder;
    }

    /**
     * Goes through prepareBaseAIOUrl, so the result is .../embed/v1/applications/{app} followed by
     * the two segments taken from URL_PATH_ANALYTICS.
     */
    public static HttpUrl.Builder prepareAnalyticsUrl(@NonNull String appToken) {
        ZLog.d("prepareAnalyticsUrl:%s", appToken);
        return prepareBaseAIOUrl(appToken)
            .addPathSegments(URL_PATH_ANALYTICS);
    }

    /**
     * The host is always URL_PREFIX_DEFAULT + URL_PART_BASE, because no switcher check is made
     * here, even for tokens that start with r1.
     */
    public static HttpUrl.Builder prepareDebuggerUrl(@NonNull String appToken) {
        ZLog.d("prepareDebuggerUrl:%s", appToken);
        HttpUrl.Builder builder = new HttpUrl.Builder();
        builder.scheme(SCHEME)
            .host(URL_PREFIX_DEFAULT + URL_PART_BASE)
            .addPathSegment("v1")
            .addPathSegment("applications")
            .addPathSegment(appToken);
        // URL_PATH_DEBUGGER has no slash, so addPathSegments adds exactly one segment here.
        builder.addPathSegments(URL_PATH_DEBUGGER);
        return builder;
    }
}
