/*
 * Declares how audible messages are fetched for a language, either the whole set or those of one
 * queue level, with results delivered through LoadDataCallback. It also declares a way to clear
 * the cache.
 */
package co.lorbemex.android.clean.domain.audiblemessage;

import androidx.annotation.NonNull;

import co.lorbemex.android.clean.domain.LoadDataCallback;
import co.lorbemex.android.clean.entity.audiblemessages.AudibleMessages;
import co.lorbemex.android.clean.entity.audiblemessages.QueueLevelAudibleMessages;

/**
 * The audible messages of the company and of its queues.
 */
public interface AudibleMessageRepository {

    void clearCache();

    void getAudibleMessages(@NonNull String lang, boolean forceUpdate,
                            @NonNull LoadDataCallback<AudibleMessages> callback);

    void getQueueLevelAudibleMessages(@NonNull String lang, int queueLevel,
                                      @NonNull LoadDataCallback<QueueLevelAudibleMessages> callback);
}
