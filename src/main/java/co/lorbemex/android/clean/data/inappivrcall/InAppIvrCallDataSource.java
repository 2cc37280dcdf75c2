package co.lorbemex.android.clean.data.inappivrcall;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.lorbemex.android.clean.domain.LoadDataCallback;
import co.lorbemex.android.clean.entity.inappivrcall.InAppIvrCallArgs;

/**
 * Main entry point for the in-app IVR call: telling the server about the call, and the
 * arguments of the call on the device.
 */
public interface InAppIvrCallDataSource {

    void requestCall(@NonNull String phoneNumber, int menuId, @Nullable String language,
                     @NonNull LoadDataCallback callback);

    void saveArgs(@NonNull InAppIvrCallArgs args);

    InAppIvrCallArgs getArgs();

    void clearArgs();
}
