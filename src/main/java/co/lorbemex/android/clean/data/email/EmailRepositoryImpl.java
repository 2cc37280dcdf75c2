/*
 * Sends form fields and media files to the server through the API client and turns the server's
 * answer into a LoadDataCallback result. sendEmail hands the request to ApiClient.sendEmail with
 * an anonymous ApiCallback. The body is passed on only for a 200, and every other outcome,
 * including onFailure, ends in onDataNotAvailable. getInstance shares one instance for as long as
 * it stays reachable elsewhere.
 */
package co.lorbemex.android.clean.data.email;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.lorbemex.android.api.ApiManager;
import co.lorbemex.android.api.lib.ApiCallback;
import co.lorbemex.android.api.lib.ApiResponse;
import co.lorbemex.android.api.lib.HttpRequest;
import co.lorbemex.android.clean.data.ApiClient;
import co.lorbemex.android.clean.domain.LoadDataCallback;
import co.lorbemex.android.clean.entity.email.EmailResponse;
import co.lorbemex.android.commons.domain.MediaFile;
import co.lorbemex.android.libs.logger.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Sends emails with their attachments to the server.
 */
public class EmailRepositoryImpl {

    /**
     * Held weakly, so the shared instance can be collected once no caller keeps it; getInstance
     * then builds a fresh one.
     */
    public static WeakReference<EmailRepositoryImpl> instanceRef;

    public final ApiClient apiClient;

    /**
     * The ApiManager passed in is stored as the ApiClient that every request goes through.
     */
    public EmailRepositoryImpl(@NonNull ApiManager apiClient) {
        this.apiClient = apiClient;
    }

    public static synchronized EmailRepositoryImpl getInstance(@NonNull ApiManager apiClient) {
        // While the old instance is alive it is returned as is, and the ApiManager passed to this
        // call is ignored.
        EmailRepositoryImpl instance = instanceRef != null ? instanceRef.get() : null;
        if (instance == null) {
            instance = new EmailRepositoryImpl(apiClient);
            instanceRef = new WeakReference<>(instance);
        }
        return instance;
    }

    public void sendEmail(@NonNull HashMap<String, String> fields, @NonNull MediaFile[] mediaFiles,
                          @Nullable String endpointOverride, @NonNull LoadDataCallback callback) {
        // endpointOverride may be null and is passed on unchanged to the API client.
        apiClient.sendEmail(fields, mediaFiles, endpointOverride, new ApiCallback<EmailResponse>() {
            @Override
            public void onFailure(@NonNull HttpRequest request, @NonNull Throwable throwable) {
                // The failure is logged, then reported as no data.
                Logger.logThrowable(throwable, "Failed to get Send Email Response");
                callback.onDataNotAvailable();
            }

            @Override
            public void onResponse(@NonNull HttpRequest request, @NonNull ApiResponse response) {
                // Only a 200 with a body reaches onDataLoaded. Any other status is logged and
                // reported as no data.
                if (response.statusCode == 200) {
                    // A 200 without a body is not logged, unlike the non-200 case below.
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
}
