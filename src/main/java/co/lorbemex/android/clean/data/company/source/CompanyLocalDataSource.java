/*
 * Stores the company as one serialized string under a single key in a private SharedPreferences
 * file. loadCompany deserializes it, saveCompany serializes it, and handleErrorAndFinishSdk
 * removes it. A single shared instance is built on the application context.
 */
package co.lorbemex.android.clean.data.company.source;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import co.lorbemex.android.clean.data.company.CompanyDataSource;
import co.lorbemex.android.clean.domain.LoadDataCallback;
import co.lorbemex.android.clean.entity.company.Company;
import co.lorbemex.android.commons.libs.uson.Serializer;
import co.lorbemex.android.commons.libs.uson.Uson;

import java.lang.ref.WeakReference;

/**
 * Local data source to access the {@link Company}. The data will be stored into a local
 * storage with using {@link SharedPreferences}.
 */
public class CompanyLocalDataSource implements CompanyDataSource {
    /**
     * Name of the preferences file; COMPANY_KEY is its only entry here.
     */
    private static final String PREF_NAME = "co.lorbemex.android.data.company";
    private static final String COMPANY_KEY = "company";

    /**
     * Held weakly; a collected instance is simply rebuilt from the same preferences file.
     */
    public static WeakReference<CompanyLocalDataSource> instanceRef;

    public final SharedPreferences preferences;
    public final Serializer serializer;

    public CompanyLocalDataSource(@NonNull Context context, @NonNull Uson serializer) {
        this.preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.serializer = serializer;
    }

    public static synchronized CompanyLocalDataSource getInstance(@NonNull Context context,
                                                                  @NonNull Uson serializer) {
        CompanyLocalDataSource instance = instanceRef != null ? instanceRef.get() : null;
        if (instance == null) {
            // The application context keeps the shared instance from holding on to the caller's
            // Activity.
            instance = new CompanyLocalDataSource(context.getApplicationContext(), serializer);
            instanceRef = new WeakReference<>(instance);
        }
        return instance;
    }

    @Override
    public final void loadCompany(@NonNull LoadDataCallback callback) {
        // Absent key gives null; a company is delivered only when deserialization yields one,
        // otherwise the data is reported unavailable.
        String json = preferences.getString(COMPANY_KEY, null);
        Company company = serializer.deserialize(json, Company.class);
        if (company != null) {
            callback.onDataLoaded(company);
        } else {
            callback.onDataNotAvailable();
        }
    }

    @Override
    public final void saveCompany(@NonNull Company company) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        preferences.edit().putString(COMPANY_KEY, serializer.serialize(company, Company.class)).apply();
    }

    /**
     * Drops the cached company, so the next start of the SDK loads it from the server again,
     * and reports that no company is available any more.
     */
    public final void handleErrorAndFinishSdk(@NonNull LoadDataCallback callback) {
        // Removed with apply, so the change is not yet on disk when the callback runs.
        preferences.edit().remove(COMPANY_KEY).apply();
        callback.onDataNotAvailable();
    }
}
