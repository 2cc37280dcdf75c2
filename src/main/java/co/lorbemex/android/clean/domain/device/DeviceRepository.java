package co.lorbemex.android.clean.domain.device;

import androidx.annotation.NonNull;

import co.lorbemex.android.clean.entity.device.PhoneNumber;

/**
 * What the device keeps: the phone number the user entered and the language codes the SDK has
 * translations for.
 */
public interface DeviceRepository {

    PhoneNumber getPhoneNumber();

    void savePhoneNumber(@NonNull PhoneNumber phoneNumber);

    String[] getLanguageCodes();
}
