/*
 * Reads audible messages for a language, or for a queue within a language, and stores a language's
 * messages. Results arrive through a LoadDataCallback rather than as return values.
 */
package co.lorbemex.android.clean.data.audiblemessages;

import androidx.annotation.NonNull;

import co.lorbemex.android.clean.domain.LoadDataCallback;
import co.lorbemex.android.clean.entity.audiblemessages.AudibleMessages;

/**
 * Main entry point for accessing the audible messages.
 */
public interface AudibleMessageDataSource {

    void getAudibleMessages(String lang, @NonNull LoadDataCallback callback);

    void getQueueAudibleMessages(String lang, int queueId, @NonNull LoadDataCallback callback);

    void saveAudibleMessages(@NonNull String lang, @NonNull AudibleMessages audibleMessages);
}
