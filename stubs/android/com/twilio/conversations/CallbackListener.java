// Stand-in for Twilio's Conversations SDK (com.twilio.conversations), which is not available here: only the members the SDK calls.
package com.twilio.conversations;

import com.twilio.util.ErrorInfo;

public interface CallbackListener<T> {
    void onSuccess(T result);

    default void onError(ErrorInfo errorInfo) {
    }
}
