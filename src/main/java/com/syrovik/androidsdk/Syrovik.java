/*
 * Per-application hub of the SDK. The private constructor builds one OkHttpClient, whose
 * interceptor can redirect API requests to a base URL named in a system property. It then builds
 * the prefs, the analytics queue tied to foreground changes, the default configs and the REST
 * services. setAppToken rebuilds Api, ApiRx and ApiRawRx for the new token, so callers should
 * fetch services after calling it rather than keep old ones. The database opens on the first getDb
 * call, and the uploader and camera records are handed out on demand.
 */
package com.syrovik.androidsdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.syrovik.androidsdk.analytics.Analytics;
import com.syrovik.androidsdk.analytics.AnalyticsImpl;
import com.syrovik.androidsdk.db.IDatabase;
import com.syrovik.androidsdk.db.impl.room.SyrovikDatabase;
import com.syrovik.androidsdk.fileselector.FileSelectorConfig;
import com.syrovik.androidsdk.net.Api;
import com.syrovik.androidsdk.net.ApiRawRx;
import com.syrovik.androidsdk.net.ApiRx;
import com.syrovik.androidsdk.net.ZUrlHelper;
import com.syrovik.androidsdk.net.uploading.IUploadingHandler;
import com.syrovik.androidsdk.net.uploading.UploadingConfig;
import com.syrovik.androidsdk.net.uploading.impl.UploadingHandler;
import com.syrovik.androidsdk.qr.QrScannerConfig;
import com.syrovik.androidsdk.recorder.RecorderConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The SDK's entry point: holds the app and auth tokens, the REST services built for them, the
 * stored session and the analytics queue.
 */
public class Syrovik implements ISyrovik {
    /**
     * System property holding a base URL (such as http://127.0.0.1:8080/). When set, requests meant
     * for the API hosts in ZUrlHelper go to that scheme, host and port instead, with the same path.
     */
    public static final String API_URL_PROPERTY = "syrovik.api.url";
    /**
     * Returned by getSessionKey. AuthRepository sets it on each session it fetches.
     */
    private static final String SESSION_KEY = "session";

    /**
     * Replaced whenever getInstance sees a different application context.
     */
    private static Syrovik instance;

    private final Context context;
    private final Gson gson = new Gson();
    private final OkHttpClient client;
    private final SyrovikPrefs prefs;
    private final AnalyticsImpl analytics;
    /**
     * Empty until setAppToken is called, so the analytics queue and the first services are built
     * with this empty token.
     */
    private String appToken = "";
    private String clientAuthToken;
    private String serverAuthToken;
    private Api api;
    private ApiRx apiRx;
    private ApiRawRx apiRawRx;
    private IDatabase db;
    private UploadingConfig uploadingConfig = new UploadingConfig.Builder().build();
    private RecorderConfig recorderConfig;
    private QrScannerConfig qrScannerConfig = new QrScannerConfig(null, false);
    private FileSelectorConfig fileSelectorConfig;
    private final AuthRepository authRepository = new AuthRepository(this);
    /**
     * Keyed by camera id. A HashMap allows a null key, so every getCamera(null) call shares one
     * record.
     */
    private final Map<String, SyrovikCamera> cameras = new HashMap<>();

    /**
     * One instance for each application: a new Application (a new process) gets a new instance.
     */
    @NonNull
    public static synchronized Syrovik getInstance(@NonNull Context context) {
        Context application = context.getApplicationContext();
        // Compared by identity. A later call with the same application gets the same instance,
        // while a new Application object, as in a new process, gets a fresh one with default
        // tokens.
        if (instance == null || instance.context != application) {
            instance = new Syrovik(application);
        }
        return instance;
    }

    private Syrovik(@NonNull Context context) {
        this.context = context;
        // The interceptor is added once here. It reads the property on every request, so setting
        // or clearing the property takes effect without rebuilding the client.
        this.client = new OkHttpClient.Builder().addInterceptor(Syrovik::redirectToApiUrl).build();
        this.prefs = new SyrovikPrefs(context, gson);
        // appToken is still empty at this point. setAppToken later passes the real token through
        // applyAppToken.
        this.analytics = new AnalyticsImpl(context, appToken, client, gson);
        // No field keeps this AppForeground. Its registration with the Application holds it.
        new AppForeground(context).addListener(new AppForeground.Listener() {
            @Override
            public void onBecameForeground() {
                analytics.onBecomeForeground();
            }

            @Override
            public void onBecameBackground() {
                analytics.onBecomeBackground();
            }
        });
        this.recorderConfig = RecorderConfig.getDefault(context);
        this.fileSelectorConfig = new FileSelectorConfig.Builder(context).build();
        // Called last, so the services see the client, prefs and analytics made above.
        buildServices();
    }

    private static Response redirectToApiUrl(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        // Only the URL changes. newBuilder carries over the method, headers and body.
        return chain.proceed(request.newBuilder().url(toApiUrl(request.url())).build());
    }

    /**
     * The URL a request for url goes to: on the API_URL_PROPERTY base when that is set and url is
     * on one of the API hosts, else url itself.
     */
    @NonNull
    public static HttpUrl toApiUrl(@NonNull HttpUrl url) {
        // Read on each call, so a test can point requests at a local server by setting the
        // property before the request and clearing it after.
        String apiUrl = System.getProperty(API_URL_PROPERTY);
        HttpUrl base = apiUrl == null ? null : HttpUrl.parse(apiUrl);
        if (base != null && url.host().endsWith(ZUrlHelper.URL_PART_BASE)) {
            // Only the scheme, host and port change. The path and query stay as they were.
            return url.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
        }
        return url;
    }

    private void buildServices() {
        // Api gets this object as ISyrovik for tokens and analytics. ApiRx and ApiRawRx are built
        // on that Api, so all three share one token.
        api = new Api(context, appToken, client, gson, this);
        apiRx = new ApiRx(context, appToken, client, gson, api);
        apiRawRx = new ApiRawRx(api, gson);
    }

    public void setAppToken(@NonNull String appToken) {
        // The token is stored before buildServices runs, because buildServices reads the field.
        this.appToken = appToken;
        analytics.applyAppToken(appToken);
        buildServices();
    }

    @NonNull
    @Override
    public String getAppToken() {
        return appToken;
    }

    public void setClientAuthToken(@Nullable String clientAuthToken) {
        // Unlike setAppToken, this does not rebuild the services.
        this.clientAuthToken = clientAuthToken;
    }

    @Nullable
    @Override
    public String getClientAuthToken() {
        return clientAuthToken;
    }

    public void setServerAuthToken(@Nullable String serverAuthToken) {
        this.serverAuthToken = serverAuthToken;
    }

    @Nullable
    @Override
    public String getServerAuthToken() {
        return serverAuthToken;
    }

    @NonNull
    @Override
    public String getSessionKey() {
        return SESSION_KEY;
    }

    @NonNull
    @Override
    public Analytics analyticsManager() {
        return analytics;
    }

    @NonNull
    public SyrovikPrefs prefs() {
        return prefs;
    }

    @NonNull
    public Api api() {
        return api;
    }

    @NonNull
    public ApiRx apiRx() {
        return apiRx;
    }

    @NonNull
    public ApiRawRx apiRawRx() {
        return apiRawRx;
    }

    @NonNull
    public synchronized IDatabase getDb() {
        // Synchronized so that two threads cannot each create a database object.
        if (db == null) {
            db = SyrovikDatabase.create(context);
        }
        return db;
    }

    /**
     * The background uploader, working with the services of the current app token.
     */
    @NonNull
    public IUploadingHandler getUploadingHandler() {
        // Reads apiRx at call time, so it passes the services of the token set last. It also opens
        // the database if it is not yet open.
        return UploadingHandler.getInstance(context, getDb(), apiRx.videos(), apiRx.streams(), apiRx.audios(), apiRx.images());
    }

    @NonNull
    public UploadingConfig getUploadingConfig() {
        return uploadingConfig;
    }

    /**
     * Sets the config that the uploader and its callbacks follow.
     */
    public void setUploadingConfig(@NonNull UploadingConfig uploadingConfig) {
        this.uploadingConfig = uploadingConfig;
        // Stored first, then pushed to the uploader. Reaching the uploader may open the database.
        getUploadingHandler().setConfig(uploadingConfig);
    }

    @NonNull
    public RecorderConfig getRecorderConfig() {
        return recorderConfig;
    }

    public void setRecorderConfig(@NonNull RecorderConfig recorderConfig) {
        this.recorderConfig = recorderConfig;
    }

    @NonNull
    public QrScannerConfig getQrScannerConfig() {
        return qrScannerConfig;
    }

    public void setQrScannerConfig(@NonNull QrScannerConfig qrScannerConfig) {
        this.qrScannerConfig = qrScannerConfig;
    }

    @NonNull
    public FileSelectorConfig getFileSelectorConfig() {
        return fileSelectorConfig;
    }

    public void setFileSelectorConfig(@NonNull FileSelectorConfig fileSelectorConfig) {
        this.fileSelectorConfig = fileSelectorConfig;
    }

    @NonNull
    public AuthRepository getAuthRepository() {
        return authRepository;
    }

    /**
     * The SDK's record of the camera with this id, made on first use.
     */
    @NonNull
    public synchronized SyrovikCamera getCamera(@Nullable String cameraId) {
        // The get and the put share one lock, so two threads asking for a new id get the same
        // record.
        SyrovikCamera camera = cameras.get(cameraId);
        if (camera == null) {
            camera = new SyrovikCamera();
            cameras.put(cameraId, camera);
        }
        return camera;
    }
}
