package co.lorbemex.android.clean.data.email;

import androidx.annotation.NonNull;

import co.lorbemex.android.api.lib.ApiCallback;
import co.lorbemex.android.api.lib.ApiResponse;
import co.lorbemex.android.api.lib.HttpRequest;
import co.lorbemex.android.clean.domain.LoadDataCallback;
import co.lorbemex.android.clean.entity.email.EmailResponse;
import co.lorbemex.android.libs.logger.Logger;

/**
 * API callback that forwards the send email response to a {@link LoadDataCallback}.
 */
class EmailRepositoryImpl$1 implements ApiCallback<EmailResponse> {

    public final LoadDataCallback callback;

    public EmailRepositoryImpl$1(LoadDataCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onFailure(@NonNull HttpRequest request, @NonNull Throwable throwable) {
        // The failure is logged, then reported as no data.
        Logger.logThrowable(throwable, "Failed to get Send Email Response");
        callback.onDataNotAvailable();
    }

    @Override
    public final void onResponse(@NonNull HttpRequest request, @NonNull ApiResponse response) {
        // Only a 200 with a body reaches onDataLoaded. Any other status is logged and reported as
        // no data.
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
}
