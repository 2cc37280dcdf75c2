/*
 * Loads the company from the API server through the shared ApiClient and reports the result
 * through a LoadDataCallback; saving does nothing. A response loads only with status 200 and a
 * non-null body. A failure or any other status ends in onDataNotAvailable, with the throwable, or
 * the code and message, logged.
 */
package co.lorbemex.android.clean.data.company.source;

import androidx.annotation.NonNull;

import co.lorbemex.android.api.ApiManager;
import co.lorbemex.android.api.lib.ApiCallback;
import co.lorbemex.android.api.lib.ApiResponse;
import co.lorbemex.android.api.lib.HttpRequest;
import co.lorbemex.android.clean.data.ApiClient;
import co.lorbemex.android.clean.data.company.CompanyDataSource;
import co.lorbemex.android.clean.domain.LoadDataCallback;
import co.lorbemex.android.clean.entity.company.Company;
import co.lorbemex.android.libs.logger.Logger;

import java.lang.ref.WeakReference;

/**
 * Remote data source to access the {@link Company}. The data is retrieved from the
 * API server.
 *
 * <p>
 *     Only the getting method is supported. Other methods will do nothing.
 * </p>
 */
public class CompanyRemoteDataSource implements CompanyDataSource {

    public static WeakReference<CompanyRemoteDataSource> instanceRef;

    public final ApiClient apiClient;

    public CompanyRemoteDataSource(@NonNull ApiManager apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * Synchronized, weakly held instance: it is created on first call or after the garbage
     * collector cleared it, and the ApiManager passed in is ignored while one is alive.
     */
    public static synchronized CompanyRemoteDataSource getInstance(@NonNull ApiManager apiClient) {
        CompanyRemoteDataSource instance = instanceRef != null ? instanceRef.get() : null;
        if (instance == null) {
            instance = new CompanyRemoteDataSource(apiClient);
            instanceRef = new WeakReference<>(instance);
        }
        return instance;
    }

    @Override
    public final void loadCompany(@NonNull LoadDataCallback callback) {
        apiClient.getCompany(new ApiCallback<Company>() {
            @Override
            public final void onFailure(@NonNull HttpRequest request, @NonNull Throwable throwable) {
                // The callback is notified before the throwable is logged, the reverse of the
                // order used for a non-200 status below.
                callback.onDataNotAvailable();
                Logger.logThrowable(throwable, "Failed to get the company from the server");
            }

            @Override
            public final void onResponse(@NonNull HttpRequest request, @NonNull ApiResponse response) {
                // A 200 with a null body still ends in onDataNotAvailable; a 500 is logged with
                // its code and message first.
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
    public final void saveCompany(@NonNull Company company) {
        // do nothing
    }
}
