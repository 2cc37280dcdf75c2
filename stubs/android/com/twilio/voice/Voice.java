// Stand-in for Twilio's Voice SDK (com.twilio.voice), which is not available here: only the members the SDK calls.
package com.twilio.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Entry point of the Voice stand-in. A call made here has no audio path: it rings and connects
 * on the main looper when it is given an access token, and fails to connect without one.
 */
public final class Voice {

    private static final String VERSION = "6.1.2-standin";

    private static volatile LogLevel logLevel = LogLevel.ERROR;

    private Voice() {
    }

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    public static String getVersion() {
        return VERSION;
    }

    /**
     * Starts an outgoing call; [listener] hears of it on the main looper.
     */
    public static Call connect(Context context, ConnectOptions options, Call.Listener listener) {
        Call call = new Call(new Handler(Looper.getMainLooper()), listener);
        call.start(options);
        return call;
    }
}
