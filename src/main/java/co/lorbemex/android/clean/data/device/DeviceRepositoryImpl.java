package co.lorbemex.android.clean.data.device;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import co.lorbemex.android.R;
import co.lorbemex.android.clean.domain.device.DeviceRepository;
import co.lorbemex.android.clean.entity.device.PhoneNumber;
import co.lorbemex.android.commons.libs.uson.Serializer;
import co.lorbemex.android.commons.libs.uson.Uson;

import java.lang.ref.WeakReference;

/**
 * The concrete implementation of a data source for the device information.
 */
public class DeviceRepositoryImpl implements DeviceRepository {
    private static final String DEFAULT_PREF_NAME = "co.lorbemex.android.data.device";
    private static final String PHONE_NUMBER_KEY = "phone_number";

    /**
     * Declared as the interface type. Like the other instanceRef fields, it may be null or
     * cleared.
     */
    public static WeakReference<DeviceRepository> instanceRef;

    /**
     * Read once in the constructor, so the codes match the resource configuration at that moment.
     */
    public final String[] languageCodes;
    public final SharedPreferences preferences;
    public final Serializer serializer;

    public DeviceRepositoryImpl(@NonNull Context context, @NonNull Uson serializer) {
        this.languageCodes = context.getResources().getStringArray(R.array.ujet_language_codes);
        this.preferences = context.getSharedPreferences(DEFAULT_PREF_NAME, Context.MODE_PRIVATE);
        this.serializer = serializer;
    }

    public static synchronized DeviceRepositoryImpl getInstance(@NonNull Context context, @NonNull Uson serializer) {
        DeviceRepository instance = instanceRef != null ? instanceRef.get() : null;
        if (!(instance instanceof DeviceRepositoryImpl)) {
            instance = new DeviceRepositoryImpl(context.getApplicationContext(), serializer);
            instanceRef = new WeakReference<>(instance);
        }
        return (DeviceRepositoryImpl) instance;
    }

    /**
     * Returns the {@link PhoneNumber} saved in the storage. If it was not saved before or deleted,
     * return {@code null}.
     *
     * @return The phone number or {@code null} if there are no saved one.
     */
    @Override
    public final PhoneNumber getPhoneNumber() {
        String phoneNumberString = preferences.getString(PHONE_NUMBER_KEY, null);
        // When nothing has been saved, deserialize receives null.
        return serializer.deserialize(phoneNumberString, PhoneNumber.class);
    }

    /**
     * Saves or overwrites the specified {@link PhoneNumber}.
     *
     * @param phoneNumber The phone number to be saved.
     */
    @Override
    public final void savePhoneNumber(@NonNull PhoneNumber phoneNumber) {
        String phoneNumberString = serializer.serialize(phoneNumber, PhoneNumber.class);
        // apply writes to disk in the background. A read made right after still sees the new
        // value.
        preferences.edit().putString(PHONE_NUMBER_KEY, phoneNumberString).apply();
    }

    @Override
    public final String[] getLanguageCodes() {
        // The same array is returned on every call, so a caller that changes it changes it for all
        // later callers.
        return this.languageCodes;
    }
}
