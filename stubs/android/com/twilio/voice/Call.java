// Stand-in for Twilio's Voice SDK (com.twilio.voice), which is not available here: only the members the SDK calls.
package com.twilio.voice;

import android.os.Handler;

import java.util.UUID;

/**
 * An outgoing call of the stand-in device. Its life is RINGING, CONNECTED, then DISCONNECTED once
 * either side ends it; a call without an access token fails to connect.
 */
public class Call {

    public enum State {
        CONNECTING, RINGING, CONNECTED, RECONNECTING, DISCONNECTED
    }

    public interface Listener {
        void onConnectFailure(Call call, CallException callException);

        void onRinging(Call call);

        void onConnected(Call call);

        void onReconnecting(Call call, CallException callException);

        void onReconnected(Call call);

        void onDisconnected(Call call, CallException callException);
    }

    private final Handler handler;
    private final Listener listener;
    private final String sid = "CA" + UUID.randomUUID().toString().replace("-", "");
    private volatile State state = State.CONNECTING;
    private volatile boolean muted;

    Call(Handler handler, Listener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    void start(ConnectOptions options) {
        String token = options.getAccessToken();
        handler.post(() -> {
            if (state == State.DISCONNECTED) {
                return;
            }
            if (token == null || token.isEmpty()) {
                state = State.DISCONNECTED;
                listener.onConnectFailure(this, new CallException(
                        CallException.EXCEPTION_INVALID_ACCESS_TOKEN, "Invalid Access Token"));
                return;
            }
            state = State.RINGING;
            listener.onRinging(this);
            if (state != State.RINGING) {
                return;
            }
            state = State.CONNECTED;
            listener.onConnected(this);
        });
    }

    public String getSid() {
        return sid;
    }

    public State getState() {
        return state;
    }

    public void mute(boolean mute) {
        muted = mute;
    }

    /**
     * Ends the call; the listener hears onDisconnected once.
     */
    public void disconnect() {
        if (state == State.DISCONNECTED) {
            return;
        }
        state = State.DISCONNECTED;
        handler.post(() -> listener.onDisconnected(this, null));
    }
}
