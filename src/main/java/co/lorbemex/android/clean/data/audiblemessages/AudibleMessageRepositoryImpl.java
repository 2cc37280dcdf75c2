/*
 * getAudibleMessages tries three places in turn: an in-memory copy for one language, the local
 * source, then the remote source. Passing forceUpdate goes straight to the remote source. A remote
 * result is written to memory and to local storage before the caller is told. The cached language
 * and messages pair is guarded by the instance lock, while source callbacks run outside it.
 */
package co.lorbemex.android.clean.data.audiblemessages;

import androidx.annotation.NonNull;

import co.lorbemex.android.clean.data.audiblemessages.source.AudibleMessageLocalDataSource;
import co.lorbemex.android.clean.data.audiblemessages.source.AudibleMessageRemoteDataSource;
import co.lorbemex.android.clean.domain.LoadDataCallback;
import co.lorbemex.android.clean.domain.audiblemessage.AudibleMessageRepository;
import co.lorbemex.android.clean.entity.audiblemessages.AudibleMessages;
import co.lorbemex.android.clean.entity.audiblemessages.QueueLevelAudibleMessages;

import java.lang.ref.WeakReference;

/**
 * Audible messages kept in memory and in the local storage for the language they were loaded
 * in; queue-level messages always come from the server.
 */
public class AudibleMessageRepositoryImpl implements AudibleMessageRepository {

    /**
     * Held weakly, so once no one holds the repository it can be collected. getInstance then
     * builds a fresh one with an empty memory cache.
     */
    public static WeakReference<AudibleMessageRepositoryImpl> instanceRef;

    private final AudibleMessageDataSource localDataSource;
    private final AudibleMessageDataSource remoteDataSource;
    private String cachedLanguage;
    private AudibleMessages cachedMessages;

    public AudibleMessageRepositoryImpl(@NonNull AudibleMessageLocalDataSource localDataSource,
                                        @NonNull AudibleMessageRemoteDataSource remoteDataSource) {
        this.localDataSource = localDataSource;
        this.remoteDataSource = remoteDataSource;
    }

    /**
     * The sources passed in are used only when a new instance is built; an existing one keeps its
     * own.
     */
    public static synchronized AudibleMessageRepositoryImpl getInstance(
            @NonNull AudibleMessageLocalDataSource localDataSource,
            @NonNull AudibleMessageRemoteDataSource remoteDataSource) {
        AudibleMessageRepositoryImpl instance = instanceRef != null ? instanceRef.get() : null;
        if (instance == null) {
            instance = new AudibleMessageRepositoryImpl(localDataSource, remoteDataSource);
            instanceRef = new WeakReference<>(instance);
        }
        return instance;
    }

    @Override
    public synchronized void clearCache() {
        cachedLanguage = null;
        cachedMessages = null;
    }

    @Override
    public void getAudibleMessages(@NonNull String lang, boolean forceUpdate,
                                   @NonNull LoadDataCallback<AudibleMessages> callback) {
        // Forcing skips both memory and local storage.
        if (forceUpdate) {
            loadRemote(lang, callback);
            return;
        }
        // Reading language and messages under the lock keeps them a matching pair; the callback
        // also runs while the lock is held.
        synchronized (this) {
            // A hit needs the same language, e.g. messages cached for "en" do not answer a request
            // for "fr".
            if (cachedMessages != null && lang.equals(cachedLanguage)) {
                callback.onDataLoaded(cachedMessages);
                return;
            }
        }
        localDataSource.getAudibleMessages(lang, new LoadDataCallback<AudibleMessages>() {
            @Override
            public void onDataLoaded(AudibleMessages messages) {
                // A local result fills memory but is not written back to local storage.
                cache(lang, messages);
                callback.onDataLoaded(messages);
            }

            @Override
            public void onDataNotAvailable() {
                // A local miss falls through to the server.
                loadRemote(lang, callback);
            }
        });
    }

    @Override
    public void getQueueLevelAudibleMessages(@NonNull String lang, int queueLevel,
                                             @NonNull LoadDataCallback<QueueLevelAudibleMessages> callback) {
        remoteDataSource.getQueueAudibleMessages(lang, queueLevel, callback);
    }

    /**
     * On failure there is no fallback to memory or local storage; the caller just hears the data
     * is not available.
     */
    private void loadRemote(@NonNull String lang, @NonNull LoadDataCallback<AudibleMessages> callback) {
        remoteDataSource.getAudibleMessages(lang, new LoadDataCallback<AudibleMessages>() {
            @Override
            public void onDataLoaded(AudibleMessages messages) {
                cache(lang, messages);
                localDataSource.saveAudibleMessages(lang, messages);
                callback.onDataLoaded(messages);
            }

            @Override
            public void onDataNotAvailable() {
                callback.onDataNotAvailable();
            }
        });
    }

    /**
     * Synchronized so the language and messages change together; it replaces whatever language was
     * held before.
     */
    private synchronized void cache(String lang, AudibleMessages messages) {
        cachedLanguage = lang;
        cachedMessages = messages;
    }
}
