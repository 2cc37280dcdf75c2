// Stand-in for Twilio's Conversations SDK (com.twilio.conversations), which is not available here: only the members the SDK calls.
package com.twilio.conversations;

import android.content.Context;
import android.util.Base64;

import com.twilio.util.ErrorInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A client of the conversations service. The access token is a JWT whose payload names the user
 * ("identity"), the conversation the user may take part in ("conversation_sid") and the service
 * that keeps it ("service_url"); the replacement API server issues it (POST chats/{id}/token) and
 * keeps the conversation. A token that is no such JWT grants no conversation. The client connects
 * and synchronizes right after it is created.
 */
public class ConversationsClient {

    private static final String SDK_VERSION = "6.0.4-standin";

    public enum LogLevel {
        VERBOSE, DEBUG, INFO, WARNING, ERROR, SILENT
    }

    public enum ConnectionState {
        CONNECTING, CONNECTED, DISCONNECTED, DENIED, ERROR, FATAL_ERROR
    }

    public enum SynchronizationStatus {
        STARTED, CONVERSATIONS_COMPLETED, COMPLETED, FAILED
    }

    /** Client settings; the stand-in has none. */
    public static class Properties {
        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            public Properties createProperties() {
                return new Properties();
            }
        }
    }

    private static volatile LogLevel logLevel = LogLevel.ERROR;

    private final String identity;
    private final ConversationState state;
    private final List<Conversation> conversations = new ArrayList<>();
    private final List<ConversationsClientListener> listeners = new ArrayList<>();
    private volatile ConnectionState connectionState = ConnectionState.CONNECTING;

    private ConversationsClient(String identity, ConversationState state) {
        this.identity = identity;
        this.state = state;
        if (state != null) {
            conversations.add(new Conversation(state));
        }
    }

    /**
     * Only stores the level, which nothing here reads, whereas Twilio's SDK changes its log
     * output.
     */
    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    /**
     * Reads the token's payload without checking its signature. A token that is no JWT still
     * succeeds, with the whole token as identity and no conversations, whereas Twilio's SDK
     * rejects such a token with an error.
     */
    public static void create(Context context, String accessToken, Properties properties,
                              CallbackListener<ConversationsClient> listener) {
        JSONObject claims = claims(accessToken);
        String identity = claims == null ? accessToken : claims.optString("identity", accessToken);
        String conversationSid = claims == null ? null : claims.optString("conversation_sid", null);
        String serviceUrl = claims == null ? null : claims.optString("service_url", null);
        if (conversationSid == null || serviceUrl == null) {
            ConversationsClient client = new ConversationsClient(identity, null);
            ConversationState.post(() -> {
                listener.onSuccess(client);
                client.connect();
            });
            return;
        }
        Thread opener = new Thread(() -> {
            try {
                ConversationsClient client = new ConversationsClient(identity,
                        ConversationState.open(serviceUrl, accessToken, conversationSid, identity));
                ConversationState.post(() -> {
                    listener.onSuccess(client);
                    client.connect();
                });
            } catch (IOException e) {
                ConversationState.post(() -> listener.onError(new ErrorInfo(20101, "Invalid access token: " + e.getMessage())));
            }
        }, "conversations-client");
        opener.setDaemon(true);
        opener.start();
    }

    private void connect() {
        if (connectionState != ConnectionState.CONNECTING) {
            return;
        }
        connectionState = ConnectionState.CONNECTED;
        if (state != null) {
            state.start();
        }
        for (ConversationsClientListener listener : listenersCopy()) {
            listener.onConnectionStateChange(connectionState);
        }
        for (ConversationsClientListener listener : listenersCopy()) {
            // Only COMPLETED is reported here; Twilio's client also reports STARTED and
            // CONVERSATIONS_COMPLETED first.
            listener.onClientSynchronization(SynchronizationStatus.COMPLETED);
        }
        for (Conversation conversation : getMyConversations()) {
            for (ConversationsClientListener listener : listenersCopy()) {
                listener.onConversationSynchronizationChange(conversation);
            }
        }
    }

    private static JSONObject claims(String token) {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try {
            return new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }

    public String getMyIdentity() {
        return identity;
    }

    public synchronized List<Conversation> getMyConversations() {
        return new ArrayList<>(conversations);
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public synchronized void addListener(ConversationsClientListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(ConversationsClientListener listener) {
        listeners.remove(listener);
    }

    /**
     * Ignores the new token and always reports success; Twilio's SDK sends it to the service.
     */
    public void updateToken(String accessToken, StatusListener listener) {
        ConversationState.post(listener::onSuccess);
    }

    /**
     * Disconnects; the client's conversations stop hearing events.
     */
    public void shutdown() {
        connectionState = ConnectionState.DISCONNECTED;
        for (Conversation conversation : getMyConversations()) {
            conversation.detach();
        }
        if (state != null) {
            state.stop();
        }
        synchronized (this) {
            listeners.clear();
        }
    }

    private synchronized List<ConversationsClientListener> listenersCopy() {
        return new ArrayList<>(listeners);
    }
}
