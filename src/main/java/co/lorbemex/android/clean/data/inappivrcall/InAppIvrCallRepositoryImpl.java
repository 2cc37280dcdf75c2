/*
 * Routes the in-app IVR call through two data sources. requestCall goes only to the remote source,
 * while saveArgs, getArgs and clearArgs go only to the local one. Both sources are held through
 * the InAppIvrCallDataSource interface, and getInstance shares one weakly held instance while it
 * stays reachable.
 */
package co.lorbemex.android.clean.data.inappivrcall;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.lorbemex.android.clean.data.inappivrcall.source.InAppIvrCallLocalDataSource;
import co.lorbemex.android.clean.data.inappivrcall.source.InAppIvrCallRemoteDataSource;
import co.lorbemex.android.clean.domain.LoadDataCallback;
import co.lorbemex.android.clean.entity.inappivrcall.InAppIvrCallArgs;

import java.lang.ref.WeakReference;

/**
 * The in-app IVR call: told to the server, its arguments kept on the device.
 */
public class InAppIvrCallRepositoryImpl {

    public static WeakReference<InAppIvrCallRepositoryImpl> instanceRef;

    /**
     * Typed as the interface, so only its methods are reachable here, even though the constructor
     * takes the concrete local and remote classes.
     */
    private final InAppIvrCallDataSource localDataSource;
    private final InAppIvrCallDataSource remoteDataSource;

    public InAppIvrCallRepositoryImpl(@NonNull InAppIvrCallLocalDataSource localDataSource,
                                      @NonNull InAppIvrCallRemoteDataSource remoteDataSource) {
        this.localDataSource = localDataSource;
        this.remoteDataSource = remoteDataSource;
    }

    public static synchronized InAppIvrCallRepositoryImpl getInstance(
            @NonNull InAppIvrCallLocalDataSource localDataSource,
            @NonNull InAppIvrCallRemoteDataSource remoteDataSource) {
        // A live instance is returned with its original sources, and the sources passed to this
        // call are ignored.
        InAppIvrCallRepositoryImpl instance = instanceRef != null ? instanceRef.get() : null;
        if (instance == null) {
            instance = new InAppIvrCallRepositoryImpl(localDataSource, remoteDataSource);
            instanceRef = new WeakReference<>(instance);
        }
        return instance;
    }

    public void requestCall(@NonNull String phoneNumber, int menuId, @Nullable String language,
                            @NonNull LoadDataCallback<String> callback) {
        // The callback receives the server's String result; this class keeps no local record of
        // the request.
        remoteDataSource.requestCall(phoneNumber, menuId, language, callback);
    }

    public void saveArgs(@NonNull InAppIvrCallArgs args) {
        localDataSource.saveArgs(args);
    }

    @Nullable
    public InAppIvrCallArgs getArgs() {
        return localDataSource.getArgs();
    }

    public void clearArgs() {
        localDataSource.clearArgs();
    }
}
