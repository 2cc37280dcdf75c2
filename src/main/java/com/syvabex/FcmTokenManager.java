/*
 * Keeps one Firebase Cloud Messaging token in memory and in default shared preferences, and
 * fetches it from FirebaseMessaging only when none is cached. Callers either read the cached value
 * synchronously or pass a callback. Callbacks that arrive while a fetch is running are queued
 * under a lock, so fetchToken starts at most one Firebase request at a time. onFetchComplete
 * stores the result and answers every queued callback, passing null on failure.
 */
package com.syvabex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class FcmTokenManager {
    private final FirebaseMessaging messaging;
    private final String tokenKey;
    private final SharedPreferences preferences;

    /**
     * Read outside the lock by getToken and requestToken. Null means no token is known yet, which
     * is also the starting value when preferences hold nothing under tokenKey.
     */
    private final AtomicReference<String> cachedToken = new AtomicReference<>(null);
    private final Object lock = new Object();
    /**
     * Guarded by lock together with pendingCallbacks. It is set before the Firebase request and
     * cleared when that request completes, so concurrent callers join the running fetch instead of
     * starting another.
     */
    private boolean fetchInProgress = false;
    private final List<TokenCallback> pendingCallbacks = new ArrayList<>();

    public interface TokenCallback {
        void onToken(String token);
    }

    public FcmTokenManager(@NonNull Context context) {
        this(context, FirebaseMessaging.getInstance(), "fcmToken");
    }

    public FcmTokenManager(@NonNull Context context,
                          @NonNull FirebaseMessaging firebaseMessaging,
                          @NonNull String tokenKeyName) {
        this.messaging = firebaseMessaging;
        this.tokenKey = tokenKeyName;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Load cached token
        String savedToken = preferences.getString(tokenKeyName, null);
        cachedToken.set(savedToken);
    }

    // Synchronous version
    @Nullable
    public String getToken() {
        // On a cold cache this returns null even though a fetch is started. The fetched token
        // becomes visible only to a later call, after onFetchComplete saves it.
        String token = cachedToken.get();
        if (token == null) {
            // Trigger async fetch but return null
            fetchToken(null);
        }
        return token;
    }

    // Asynchronous version
    public void requestToken(@NonNull TokenCallback callback) {
        String cached = cachedToken.get();
        if (cached != null) {
            dispatchToken(callback, cached);
        } else {
            fetchToken(callback);
        }
    }

    public void saveToken(@NonNull String token) {
        // The in-memory value changes at once, while apply writes preferences asynchronously.
        cachedToken.set(token);
        preferences.edit().putString(tokenKey, token).apply();
    }

    private void fetchToken(@Nullable TokenCallback callback) {
        synchronized (lock) {
            // Check cache first
            String cached = cachedToken.get();
            // Checked again under the lock because another thread's completed fetch may have
            // filled the cache since the caller looked.
            if (cached != null) {
                dispatchToken(callback, cached);
                return;
            }

            // Queue callback if not null
            if (callback != null) {
                pendingCallbacks.add(callback);
            }

            // Already fetching?
            if (fetchInProgress) {
                Log.d("FcmTokenManager", "Token fetch already in progress, callback queued");
                return;
            }

            fetchInProgress = true;
        }

        // Fetch from Firebase
        messaging.getToken().addOnCompleteListener(Runnable::run, this::onFetchComplete);
    }

    private void onFetchComplete(@NonNull Task<String> task) {
        List<TokenCallback> callbacks;

        synchronized (lock) {
            fetchInProgress = false;
            // The copy, the queue clear and the flag reset happen in one locked block. Callbacks
            // then run without the lock, and a request arriving after this point starts a fresh
            // fetch.
            callbacks = new ArrayList<>(pendingCallbacks);
            pendingCallbacks.clear();
        }

        // A successful task with a null result is treated as failure: nothing is cached and every
        // queued callback receives null.
        if (task.isSuccessful() && task.getResult() != null) {
            String token = task.getResult();
            saveToken(token);
            for (TokenCallback cb : callbacks) {
                dispatchToken(cb, token);
            }
        } else {
            Log.e("FcmTokenManager", "Couldn't get FCM token for key '" +
                    tokenKey + "'", task.getException());
            for (TokenCallback cb : callbacks) {
                dispatchToken(cb, null);
            }
        }
    }

    private void dispatchToken(@Nullable TokenCallback callback, @Nullable String token) {
        // Null callbacks come from the fetch that getToken starts without a callback, and they are
        // dropped here.
        if (callback != null) {
            callback.onToken(token);
        }
    }
}
