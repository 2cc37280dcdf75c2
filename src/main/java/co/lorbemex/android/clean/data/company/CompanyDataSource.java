package co.lorbemex.android.clean.data.company;

import androidx.annotation.NonNull;

import co.lorbemex.android.clean.domain.LoadDataCallback;
import co.lorbemex.android.clean.entity.company.Company;

/**
 * Main entry point for accessing the company data.
 */
public interface CompanyDataSource {

    void loadCompany(@NonNull LoadDataCallback callback);

    void saveCompany(@NonNull Company company);
}
