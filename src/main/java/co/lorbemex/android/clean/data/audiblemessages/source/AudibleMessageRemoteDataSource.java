/*
 * Fetches audible messages from the API server through the shared ApiClient and turns each
 * asynchronous ApiCallback result into one LoadDataCallback call. General messages load only with
 * status 200 and a non-null body, while queue-level messages load whenever the body is non-null.
 * Network failures and unexpected codes end in onDataNotAvailable, and the save method does
 * nothing, so this source only reads.
 */
package co.lorbemex.android.clean.data.audiblemessages.source;

import androidx.annotation.NonNull;

import co.lorbemex.android.api.ApiManager;
import co.lorbemex.android.api.lib.ApiCallback;
import co.lorbemex.android.api.lib.ApiResponse;
import co.lorbemex.android.api.lib.HttpRequest;
import co.lorbemex.android.clean.data.ApiClient;
import co.lorbemex.android.clean.data.audiblemessages.AudibleMessageDataSource;
import co.lorbemex.android.clean.domain.LoadDataCallback;
import co.lorbemex.android.clean.entity.audiblemessages.AudibleMessages;
import co.lorbemex.android.clean.entity.audiblemessages.QueueLevelAudibleMessages;
import co.lorbemex.android.libs.logger.Logger;

import java.lang.ref.WeakReference;

/**
 * Remote data source to access the {@link AudibleMessages}. The data is retrieved from the
 * API server.
 *
 * <p>
 *     Only the getting methods are supported. Other methods will do nothing.
 * </p>
 */
public class AudibleMessageRemoteDataSource implements AudibleMessageDataSource {

    /**
     * Held weakly: once no caller keeps a strong reference, it may be cleared and getInstance
     * builds a new instance.
     */
    public static WeakReference<AudibleMessageRemoteDataSource> instanceRef;

    public final ApiClient apiClient;

    /**
     * An ApiManager is accepted and stored as an ApiClient, so ApiManager must be an ApiClient
     * type.
     */
    public AudibleMessageRemoteDataSource(@NonNull ApiManager apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * Synchronized on the class so only one instance is created at a time; while a live instance
     * exists, the ApiManager passed in is ignored.
     */
    public static synchronized AudibleMessageRemoteDataSource getInstance(@NonNull ApiManager apiClient) {
        AudibleMessageRemoteDataSource instance = instanceRef != null ? instanceRef.get() : null;
        if (instance == null) {
            instance = new AudibleMessageRemoteDataSource(apiClient);
            instanceRef = new WeakReference<>(instance);
        }
        return instance;
    }

    @Override
    public final void getAudibleMessages(String lang, @NonNull LoadDataCallback callback) {
        apiClient.getAudibleMessages(lang, new ApiCallback<AudibleMessages>() {
            @Override
            public void onFailure(@NonNull HttpRequest request, @NonNull Throwable throwable) {
                Logger.logThrowable(throwable, "Failed to get the audible messages from the server");
                callback.onDataNotAvailable();
            }

            @Override
            public void onResponse(@NonNull HttpRequest request, @NonNull ApiResponse response) {
                // Only 200 counts as success; any other code, for example 204 or 500, is logged
                // with its message and reported as not available.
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
        });
    }

    @Override
    public final void getQueueAudibleMessages(String lang, int queueId, @NonNull LoadDataCallback callback) {
        // No status code is checked here: any response with a non-null body, whatever its code,
        // goes to onDataLoaded, and failures are not logged.
        apiClient.getQueueAudibleMessages(lang, queueId, new ApiCallback<QueueLevelAudibleMessages>() {
            @Override
            public final void onFailure(@NonNull HttpRequest request, @NonNull Throwable throwable) {
                callback.onDataNotAvailable();
            }

            @Override
            public final void onResponse(@NonNull HttpRequest request, @NonNull ApiResponse response) {
                if (response.body != null) {
                    callback.onDataLoaded(response.body);
                } else {
                    callback.onDataNotAvailable();
                }
            }
        });
    }

    @Override
    public final void saveAudibleMessages(@NonNull String lang, @NonNull AudibleMessages audibleMessages) {
        // do nothing
    }
}
