/*
 * Stores the end user in private SharedPreferences as one serialized string and reads it back
 * through the Uson serializer. The preferred language is not kept here: both language methods
 * delegate to LocalRepository for the stored application context. getInstance keeps one weakly
 * held instance and rebuilds it when the caller's application context differs from the stored one.
 */
package co.lorbemex.android.clean.data.enduser;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.lorbemex.android.clean.entity.enduser.EndUser;
import co.lorbemex.android.commons.libs.uson.Serializer;
import co.lorbemex.android.commons.libs.uson.Uson;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.internal.Configuration;

import java.lang.ref.WeakReference;

/**
 * The end user, and the language they chose, kept in the local storage.
 */
public class EndUserRepositoryImpl {
    /**
     * Name of the preference file; the end user is stored in it under END_USER_KEY.
     */
    private static final String PREF_NAME = "co.lorbemex.android.data.end_user";
    private static final String END_USER_KEY = "end_user";

    public static WeakReference<EndUserRepositoryImpl> instanceRef;

    private final Context context;
    private final SharedPreferences preferences;
    private final Serializer serializer;

    public EndUserRepositoryImpl(@NonNull Context context, @NonNull Uson serializer) {
        this.context = context.getApplicationContext();
        this.preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.serializer = serializer;
    }

    public static synchronized EndUserRepositoryImpl getInstance(@NonNull Context context,
                                                                 @NonNull Uson serializer) {
        EndUserRepositoryImpl instance = instanceRef != null ? instanceRef.get() : null;
        // A different application context forces a new instance, so the preferences and the
        // LocalRepository lookups follow the latest caller's context.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new EndUserRepositoryImpl(context, serializer);
            instanceRef = new WeakReference<>(instance);
        }
        return instance;
    }

    @Nullable
    public EndUser getEndUser() {
        // If no user was ever saved, the preference lookup yields null; otherwise the stored
        // string is turned back into an EndUser.
        return serializer.deserialize(preferences.getString(END_USER_KEY, null), EndUser.class);
    }

    public void saveEndUser(@NonNull EndUser endUser) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getEndUser right after this call sees the new user.
        preferences.edit().putString(END_USER_KEY, serializer.serialize(endUser, EndUser.class)).apply();
    }

    @Nullable
    public String getUserPreferredLanguage() {
        // Reads from LocalRepository, not from this class's preference file, and looks up
        // Configuration.getInstance() on every call.
        return LocalRepository.getInstance(context, Configuration.getInstance()).getUserPreferredLanguage();
    }

    public void saveUserPreferredLanguage(@Nullable String languageCode) {
        LocalRepository.getInstance(context, Configuration.getInstance()).setUserPreferredLanguage(languageCode);
    }
}
