/*
 * Stand-in for Firebase Crashlytics (no Google project, no server here): keeps and logs what it
 * is given.
 */
package com.google.firebase.crashlytics;

import android.util.Log;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final List<String> logs = new ArrayList<>();
    private final List<Throwable> exceptions = new ArrayList<>();
    private final Map<String, String> customKeys = new LinkedHashMap<>();
    private String userId;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void log(String message) {
        logs.add(message);
        Log.i(TAG, "log: " + message);
    }

    public synchronized void recordException(Throwable throwable) {
        exceptions.add(throwable);
        Log.i(TAG, "recordException: " + throwable);
    }

    public synchronized void setUserId(String id) {
        userId = id;
        Log.i(TAG, "setUserId: " + id);
    }

    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
        Log.i(TAG, "setCustomKey: " + key + "=" + value);
    }

    /**
     * These getters exist only in this stub; the real FirebaseCrashlytics offers no way to read
     * back what it was given.
     */
    public synchronized List<String> getLogs() {
        return new ArrayList<>(logs);
    }

    public synchronized List<Throwable> getExceptions() {
        return new ArrayList<>(exceptions);
    }

    public synchronized Map<String, String> getCustomKeys() {
        return new LinkedHashMap<>(customKeys);
    }

    public synchronized String getUserId() {
        return userId;
    }
}
