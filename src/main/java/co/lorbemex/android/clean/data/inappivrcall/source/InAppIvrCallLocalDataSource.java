/*
 * Persists the arguments of an in-app IVR call as one JSON string in private SharedPreferences.
 * saveArgs overwrites any earlier value, getArgs deserializes whatever is stored, and clearArgs
 * deletes the key. requestCall does nothing here, so its callback is never called by this source.
 */
package co.lorbemex.android.clean.data.inappivrcall.source;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.lorbemex.android.clean.data.inappivrcall.InAppIvrCallDataSource;
import co.lorbemex.android.clean.domain.LoadDataCallback;
import co.lorbemex.android.clean.entity.inappivrcall.InAppIvrCallArgs;
import co.lorbemex.android.commons.libs.uson.Serializer;
import co.lorbemex.android.commons.libs.uson.Uson;

import java.lang.ref.WeakReference;

/**
 * Local data source to access the {@link InAppIvrCallArgs}. The data will be stored into a local
 * storage with using {@link android.content.SharedPreferences}.
 * <p>
 * Only the setter and retrieving methods are supported. Other methods will do nothing.
 * </p>
 */
public class InAppIvrCallLocalDataSource implements InAppIvrCallDataSource {

    private static final String PREF_NAME = "co.lorbemex.android.data.in_app_ivr";
    private static final String ARGS_KEY = "in_app_ivr_call_args";

    /**
     * Held weakly: once no caller keeps a strong reference, it may be cleared and getInstance
     * builds a new instance.
     */
    public static WeakReference<InAppIvrCallLocalDataSource> instanceRef;

    public final SharedPreferences preferences;
    public final Serializer serializer;

    public InAppIvrCallLocalDataSource(@NonNull Context context, @NonNull Uson serializer) {
        this.preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.serializer = serializer;
    }

    /**
     * Synchronized on the class so only one instance is created at a time; while a live instance
     * exists, the context and serializer passed in are ignored.
     */
    public static synchronized InAppIvrCallLocalDataSource getInstance(@NonNull Context context, @NonNull Uson serializer) {
        InAppIvrCallLocalDataSource instance = instanceRef != null ? instanceRef.get() : null;
        if (instance == null) {
            instance = new InAppIvrCallLocalDataSource(context, serializer);
            instanceRef = new WeakReference<>(instance);
        }
        return instance;
    }

    @Override
    public final void requestCall(@NonNull String phoneNumber,
                                  int menuId,
                                  @Nullable String language,
                                  @NonNull LoadDataCallback callback) {
        // do nothing.
    }

    @Override
    public final void saveArgs(@NonNull InAppIvrCallArgs args) {
        // Serialized against InAppIvrCallArgs.class, the same type getArgs uses to read it back,
        // and stored under the single args key.
        String json = serializer.serialize(args, InAppIvrCallArgs.class);
        preferences.edit().putString(ARGS_KEY, json).apply();
    }

    @Override
    public final InAppIvrCallArgs getArgs() {
        String json = preferences.getString(ARGS_KEY, null);
        // When nothing was saved or clearArgs has run, json is null here, and the result is
        // whatever the serializer returns for that input.
        return serializer.deserialize(json, InAppIvrCallArgs.class);
    }

    @Override
    public final void clearArgs() {
        // Removes only the args key; apply updates memory at once, so a getArgs right after finds
        // no saved string.
        preferences.edit().remove(ARGS_KEY).apply();
    }
}
