/*
 * Asks the API server to create an in-app IVR call for a phone number, menu id and optional
 * language, and maps the asynchronous ApiCallback result onto a LoadDataCallback. Success needs
 * status 200 and a non-null body; failures and other codes end in onDataNotAvailable. The argument
 * storage methods do nothing, and getArgs always returns null.
 */
package co.lorbemex.android.clean.data.inappivrcall.source;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.lorbemex.android.api.ApiManager;
import co.lorbemex.android.api.lib.ApiCallback;
import co.lorbemex.android.api.lib.ApiResponse;
import co.lorbemex.android.api.lib.HttpRequest;
import co.lorbemex.android.clean.data.ApiClient;
import co.lorbemex.android.clean.data.inappivrcall.InAppIvrCallDataSource;
import co.lorbemex.android.clean.domain.LoadDataCallback;
import co.lorbemex.android.clean.entity.inappivrcall.InAppIvrCallArgs;
import co.lorbemex.android.libs.logger.Logger;

import java.lang.ref.WeakReference;

/**
 * Remote data source to access the {@link InAppIvrCallArgs}.
 *
 * <p>
 * Only the {@link #requestCall(String, int, String, LoadDataCallback)} is supported. Other methods will do nothing.
 * </p>
 */
public class InAppIvrCallRemoteDataSource implements InAppIvrCallDataSource {

    /**
     * Held weakly: once no caller keeps a strong reference, it may be cleared and getInstance
     * builds a new instance.
     */
    public static WeakReference<InAppIvrCallRemoteDataSource> instanceRef;
    public final ApiClient apiClient;

    public InAppIvrCallRemoteDataSource(@NonNull ApiManager apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * Synchronized on the class so only one instance is created at a time; while a live instance
     * exists, the ApiManager passed in is ignored.
     */
    public static synchronized InAppIvrCallRemoteDataSource getInstance(@NonNull ApiManager apiClient) {
        InAppIvrCallRemoteDataSource instance = instanceRef != null ? instanceRef.get() : null;
        if (instance == null) {
            instance = new InAppIvrCallRemoteDataSource(apiClient);
            instanceRef = new WeakReference<>(instance);
        }
        return instance;
    }

    @Override
    public final void requestCall(@NonNull String phoneNumber,
                                  int menuId,
                                  @Nullable String language,
                                  @NonNull LoadDataCallback callback) {
        // Failures are reported without logging, unlike unexpected status codes in onResponse.
        ApiCallback apiCallback = new ApiCallback() {
            @Override
            public void onFailure(@NonNull HttpRequest request, @NonNull Throwable throwable) {
                callback.onDataNotAvailable();
            }

            @Override
            public void onResponse(@NonNull HttpRequest request, @NonNull ApiResponse response) {
                // Only 200 counts as success; for example, a 201 is logged with its message and
                // reported as not available.
                if (response.statusCode == 200) {
                    if (response.body != null) {
                        callback.onDataLoaded(response.body);
                    } else {
                        callback.onDataNotAvailable();
                    }
                } else {
                    Logger.logFormatted("Not expected response code: %d, message: %s", response.statusCode, response.message);
                    callback.onDataNotAvailable();
                }
            }
        };

        // The last two arguments are passed as null; the outcome reaches the caller through
        // apiCallback above.
        apiClient.createInAppIvrCall(phoneNumber, menuId, language, null, null, apiCallback);
    }

    @Override
    public final void saveArgs(@NonNull InAppIvrCallArgs args) {
        // do nothing
    }

    @Override
    public final InAppIvrCallArgs getArgs() {
        // This source keeps no args, so callers always get null here.
        return null;
    }

    @Override
    public final void clearArgs() {
        // do nothing
    }
}
