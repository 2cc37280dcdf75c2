/*
 * Caches the audible messages for one language in private SharedPreferences, as JSON from the Uson
 * serializer stored next to the language code they belong to. A read succeeds only when the
 * requested language equals the saved one and the saved JSON deserializes to a non-null object.
 * Saving replaces both entries, so only the last language saved is cached.
 */
package co.lorbemex.android.clean.data.audiblemessages.source;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import co.lorbemex.android.clean.data.audiblemessages.AudibleMessageDataSource;
import co.lorbemex.android.clean.domain.LoadDataCallback;
import co.lorbemex.android.clean.entity.audiblemessages.AudibleMessages;
import co.lorbemex.android.commons.libs.uson.Serializer;
import co.lorbemex.android.commons.libs.uson.Uson;

import java.lang.ref.WeakReference;

/**
 * Local data source to access the {@link AudibleMessages}. The data will be stored into a local
 * storage with using {@link SharedPreferences}.
 */
public class AudibleMessageLocalDataSource implements AudibleMessageDataSource {
    private static final String PREF_NAME = "co.lorbemex.android.data.audible_message";
    private static final String AUDIBLE_MESSAGES_KEY = "audible_messages";
    private static final String LANG_KEY = "lang";

    /**
     * Held weakly: once no caller keeps a strong reference, the garbage collector may clear it,
     * and getInstance then builds a fresh instance.
     */
    public static WeakReference<AudibleMessageLocalDataSource> instanceRef;

    public final SharedPreferences preferences;
    public final Serializer serializer;

    public AudibleMessageLocalDataSource(@NonNull Context context, @NonNull Uson serializer) {
        this.serializer = serializer;
        this.preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized on the class so two threads cannot both create an instance; while a live
     * instance exists, the context and serializer passed in are ignored.
     */
    public static synchronized AudibleMessageLocalDataSource getInstance(@NonNull Context context, @NonNull Uson serializer) {
        AudibleMessageLocalDataSource instance = instanceRef != null ? instanceRef.get() : null;
        if (instance == null) {
            instance = new AudibleMessageLocalDataSource(context, serializer);
            instanceRef = new WeakReference<>(instance);
        }
        return instance;
    }

    @Override
    public final void getAudibleMessages(String lang, @NonNull LoadDataCallback callback) {
        // A missing saved language makes getString return null, which counts as a mismatch; for
        // example, saved "en" and requested "es" gives onDataNotAvailable.
        if (!lang.equals(preferences.getString(LANG_KEY, null))) {
            callback.onDataNotAvailable();
            return;
        }
        String json = preferences.getString(AUDIBLE_MESSAGES_KEY, null);
        AudibleMessages audibleMessages = serializer.deserialize(json, AudibleMessages.class);
        if (audibleMessages != null) {
            callback.onDataLoaded(audibleMessages);
            return;
        }

        callback.onDataNotAvailable();
    }

    @Override
    public final void getQueueAudibleMessages(String lang, int queueId, @NonNull LoadDataCallback callback) {
        // do nothing
    }

    @Override
    public final void saveAudibleMessages(@NonNull String lang, @NonNull AudibleMessages audibleMessages) {
        String json = serializer.serialize(audibleMessages);
        // Both keys are put in one editor so they are applied together; apply updates memory at
        // once and writes to disk in the background.
        preferences.edit()
                .putString(LANG_KEY, lang)
                .putString(AUDIBLE_MESSAGES_KEY, json)
                .apply();
    }
}
