package co.lorbemex.android.clean.domain;

/**
 * Result of a data source or repository request.
 */
public interface LoadDataCallback<T> {
    void onDataLoaded(T data);

    void onDataNotAvailable();
}
