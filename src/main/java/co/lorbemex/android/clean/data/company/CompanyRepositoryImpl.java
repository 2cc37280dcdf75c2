/*
 * getCompany looks in memory, then the local source, then the server. Forcing goes straight to the
 * server. loadRemote stores a server result in memory and locally before delivering it. When the
 * server fails it falls back to memory and then the local source. cachedCompany is volatile and is
 * shared by the callbacks without locking.
 */
package co.lorbemex.android.clean.data.company;

import androidx.annotation.NonNull;

import co.lorbemex.android.clean.data.company.source.CompanyLocalDataSource;
import co.lorbemex.android.clean.data.company.source.CompanyRemoteDataSource;
import co.lorbemex.android.clean.domain.LoadDataCallback;
import co.lorbemex.android.clean.entity.company.Company;

import java.lang.ref.WeakReference;

/**
 * The company, kept in memory and in the local storage, loaded from the server when forced or
 * not cached yet.
 */
public class CompanyRepositoryImpl {

    /**
     * Held weakly; once collected, getInstance builds a new repository with nothing in memory.
     */
    public static WeakReference<CompanyRepositoryImpl> instanceRef;

    private final CompanyDataSource localDataSource;
    private final CompanyDataSource remoteDataSource;
    private volatile Company cachedCompany;

    public CompanyRepositoryImpl(@NonNull CompanyLocalDataSource localDataSource,
                                 @NonNull CompanyRemoteDataSource remoteDataSource) {
        this.localDataSource = localDataSource;
        this.remoteDataSource = remoteDataSource;
    }

    /**
     * The sources passed in are used only when a new instance is built.
     */
    public static synchronized CompanyRepositoryImpl getInstance(@NonNull CompanyLocalDataSource localDataSource,
                                                                 @NonNull CompanyRemoteDataSource remoteDataSource) {
        CompanyRepositoryImpl instance = instanceRef != null ? instanceRef.get() : null;
        if (instance == null) {
            instance = new CompanyRepositoryImpl(localDataSource, remoteDataSource);
            instanceRef = new WeakReference<>(instance);
        }
        return instance;
    }

    /**
     * Delivers the cached company unless {@code forceUpdate} is set or nothing is cached; then it
     * is loaded from the server (falling back to the cache when the server does not answer).
     */
    public void getCompany(boolean forceUpdate, @NonNull LoadDataCallback<Company> callback) {
        // For example, not forced with a company in memory delivers it at once, without touching
        // storage or the network.
        if (!forceUpdate && cachedCompany != null) {
            callback.onDataLoaded(cachedCompany);
            return;
        }
        // Forced loads skip local storage. If the server fails they can still deliver the older
        // company held in memory.
        if (forceUpdate) {
            loadRemote(callback);
            return;
        }
        // Reached only when not forced and memory is empty.
        localDataSource.loadCompany(new LoadDataCallback<Company>() {
            @Override
            public void onDataLoaded(Company company) {
                // A local hit fills memory so the next call answers from it.
                cachedCompany = company;
                callback.onDataLoaded(company);
            }

            @Override
            public void onDataNotAvailable() {
                loadRemote(callback);
            }
        });
    }

    /**
     * @return the company loaded last, or {@code null}.
     */
    public Company getCachedCompany() {
        return cachedCompany;
    }

    private void loadRemote(@NonNull LoadDataCallback<Company> callback) {
        remoteDataSource.loadCompany(new LoadDataCallback<Company>() {
            @Override
            public void onDataLoaded(Company company) {
                cachedCompany = company;
                // Saved locally as well, so a later start finds the company without the server.
                localDataSource.saveCompany(company);
                callback.onDataLoaded(company);
            }

            @Override
            public void onDataNotAvailable() {
                // The volatile field is read once, so the check and the delivery use the same
                // object.
                Company company = cachedCompany;
                if (company != null) {
                    callback.onDataLoaded(company);
                    return;
                }
                // With nothing in memory, local storage is the last place left before reporting
                // failure.
                localDataSource.loadCompany(new LoadDataCallback<Company>() {
                    @Override
                    public void onDataLoaded(Company cached) {
                        cachedCompany = cached;
                        callback.onDataLoaded(cached);
                    }

                    @Override
                    public void onDataNotAvailable() {
                        callback.onDataNotAvailable();
                    }
                });
            }
        });
    }
}
