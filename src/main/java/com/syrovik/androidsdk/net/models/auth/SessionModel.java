/*
 * Holds an API session: a testing flag, a token, a creation time in milliseconds and a session
 * key. Gson maps these to the keys "testing_application", "token", "created" and "key". The
 * constructors chain from simplest to fullest, and equality uses only the first three values.
 */
package com.syrovik.androidsdk.net.models.auth;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

import java.util.Arrays;
import java.util.Objects;

public class SessionModel extends BaseApiModel {

    @SerializedName("testing_application")
    private boolean testingApplication;

    @SerializedName("token")
    private String token;

    @SerializedName("created")
    private long createdAtMillis;

    @SerializedName("key")
    private String sessionKey;

    {
        // Runs before every constructor body, so a new session is stamped with the current time
        // unless the four-argument constructor later overwrites it.
        this.createdAtMillis = System.currentTimeMillis();
    }

    public SessionModel() {}

    /**
     * Chains to the no-arg constructor, so the creation time is the moment of this call. Two
     * sessions built this way with the same token in different milliseconds are not equal.
     */
    public SessionModel(boolean testingApplication, String token) {
        this();
        this.testingApplication = testingApplication;
        this.token = token;
    }

    /**
     * Use this to restore a saved session: the stored creation time replaces the one stamped by
     * the initializer.
     */
    public SessionModel(boolean testingApplication, String token, long createdAtMillis, String key) {
        this(testingApplication, token);
        this.createdAtMillis = createdAtMillis;
        this.sessionKey = key;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public long getCreatedAtMillis() {
        return createdAtMillis;
    }

    public boolean isTestingApplication() {
        return testingApplication;
    }

    public String getToken() {
        return token;
    }

    /**
     * sessionKey is ignored, so two sessions differing only by key are equal; null tokens are
     * equal to each other.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SessionModel that = (SessionModel) o;
        return testingApplication == that.testingApplication &&
                createdAtMillis == that.createdAtMillis &&
                Objects.equals(token, that.token);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the three fields equals compares and leaves out sessionKey, so equal
        // sessions always get the same hash. The boolean and long are boxed to build the array.
        return Arrays.hashCode(new Object[]{testingApplication, token, createdAtMillis});
    }

    @NonNull
    @Override public String toString() {
        return "SessionModel{" +
                "testingApplication=" + testingApplication +
                ", token='" + token + '\'' +
                ", createdAtMillis=" + createdAtMillis +
                ", sessionKey='" + sessionKey + '\'' +
                '}';
    }
}
