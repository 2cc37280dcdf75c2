// Stand-in for Twilio's Conversations SDK (com.twilio.conversations), which is not available here: only the members the SDK calls.
package com.twilio.conversations;

import android.os.Handler;
import android.os.Looper;

import com.twilio.util.ErrorInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * One client's link to a conversation kept by the conversations service (the replacement API
 * server, at the "service_url" of the access token): requests go to the service on a background
 * thread, and a reader follows the conversation's events (messages, participants, typing), which
 * reach the client's Conversation on the main looper, as Twilio's client delivers them.
 */
final class ConversationState {

    /** How long a typing indicator lasts without a new one. */
    private static final long TYPING_TIMEOUT_MS = 5000;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    final String sid;
    final String identity;
    private final String serviceUrl;
    private final String token;
    private final ExecutorService requests = Executors.newSingleThreadExecutor(r -> daemon(r, "conversation-requests"));
    private final Map<String, Participant> participants = new LinkedHashMap<>();
    private final Map<String, Runnable> typingEnds = new HashMap<>();
    private final List<Conversation> views = new ArrayList<>();
    private volatile Thread reader;
    private int lastEvent;

    private ConversationState(String serviceUrl, String token, String sid, String identity) {
        this.serviceUrl = serviceUrl;
        this.token = token;
        this.sid = sid;
        this.identity = identity;
    }

    /** Reads the conversation's participants and last event from the service (blocking: call off the main thread). */
    static ConversationState open(String serviceUrl, String token, String sid, String identity) throws IOException {
        ConversationState state = new ConversationState(serviceUrl, token, sid, identity);
        try {
            JSONObject conversation = new JSONObject(state.request("GET", "", null));
            JSONArray members = conversation.getJSONArray("participants");
            for (int i = 0; i < members.length(); i++) {
                state.participants.put(members.getString(i), new Participant(state, members.getString(i)));
            }
            state.lastEvent = conversation.getInt("last_event");
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return state;
    }

    static void post(Runnable runnable) {
        MAIN.post(runnable);
    }

    /** Starts following the conversation's events. */
    synchronized void start() {
        if (reader != null) {
            return;
        }
        reader = daemon(this::readEvents, "conversation-events");
        reader.start();
    }

    /** Stops following the conversation; requests already made still complete. */
    synchronized void stop() {
        reader = null;
        views.clear();
        requests.shutdown();
    }

    synchronized void attach(Conversation view) {
        if (!views.contains(view)) {
            views.add(view);
        }
    }

    synchronized void detach(Conversation view) {
        views.remove(view);
    }

    synchronized boolean isParticipant(String identity) {
        return participants.containsKey(identity);
    }

    synchronized Participant participant(String identity) {
        return participants.get(identity);
    }

    void join(StatusListener listener) {
        call("POST", "/participants", null, result -> {
            synchronized (this) {
                if (!participants.containsKey(identity)) {
                    participants.put(identity, new Participant(this, identity));
                }
            }
            listener.onSuccess();
        }, listener::onError);
    }

    void leave(StatusListener listener) {
        call("DELETE", "/participants", null, result -> {
            synchronized (this) {
                participants.remove(identity);
            }
            listener.onSuccess();
        }, listener::onError);
    }

    void send(String body, CallbackListener<Message> listener) {
        JSONObject json = new JSONObject();
        try {
            json.put("body", body);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        call("POST", "/messages", json, result -> listener.onSuccess(message(new JSONObject(result))), listener::onError);
    }

    void lastMessages(int count, CallbackListener<List<Message>> listener) {
        call("GET", "/messages?last=" + count, null, result -> {
            JSONArray array = new JSONArray(result);
            List<Message> messages = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                messages.add(message(array.getJSONObject(i)));
            }
            listener.onSuccess(messages);
        }, listener::onError);
    }

    /** Tells the other members that this client's user is typing. */
    void typing() {
        call("POST", "/typing", null, result -> { }, error -> { });
    }

    void setAttributes(Attributes attributes, StatusListener listener) {
        JSONObject json = new JSONObject();
        try {
            json.put("attributes", new JSONObject(attributes.toString()));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        call("POST", "/attributes", json, result -> listener.onSuccess(), listener::onError);
    }

    private interface Result {
        void accept(String body) throws JSONException;
    }

    /** Makes a request on the background thread; the answer is handed on on the main looper. */
    private void call(String method, String path, JSONObject body, Result onSuccess, Consumer<ErrorInfo> onError) {
        try {
            requests.execute(() -> {
                try {
                    String result = request(method, path, body == null ? null : body.toString());
                    MAIN.post(() -> {
                        try {
                            onSuccess.accept(result);
                        } catch (JSONException e) {
                            onError.accept(new ErrorInfo(0, "Unreadable answer: " + e.getMessage()));
                        }
                    });
                } catch (IOException e) {
                    MAIN.post(() -> onError.accept(error(e)));
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException e) {
            MAIN.post(() -> onError.accept(new ErrorInfo(0, "Client is shut down")));
        }
    }

    /**
     * Events are followed by asking the service, again and again, for the events after lastEvent,
     * whereas Twilio's SDK keeps a live connection to its backend. A failed or unreadable answer
     * is retried after a 500 ms pause. The loop ends once stop clears reader and the current
     * request returns, or when the thread is interrupted during a pause. lastEvent is written only
     * on this thread.
     */
    private void readEvents() {
        while (reader == Thread.currentThread()) {
            try {
                JSONArray events = new JSONObject(request("GET", "/events?after=" + lastEvent, null)).getJSONArray("events");
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    lastEvent = event.getInt("seq");
                    MAIN.post(() -> apply(event));
                }
            } catch (IOException | JSONException e) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException interrupted) {
                    return;
                }
            }
        }
    }

    /** Applies one event of the service and tells the client's conversations (main looper). */
    private void apply(JSONObject event) {
        String type = event.optString("type");
        String who = event.optString("identity", null);
        Participant participant;
        switch (type) {
            case "participant_added":
                synchronized (this) {
                    participant = participants.get(who);
                    if (participant == null) {
                        participant = new Participant(this, who);
                        participants.put(who, participant);
                    }
                }
                Participant added = participant;
                dispatch(view -> view.listenersDo(l -> l.onParticipantAdded(added)));
                break;
            case "participant_deleted":
                synchronized (this) {
                    participant = participants.remove(who);
                }
                Participant deleted = participant != null ? participant : new Participant(this, who);
                dispatch(view -> view.listenersDo(l -> l.onParticipantDeleted(deleted)));
                break;
            case "participant_updated":
                Participant updated = participant(who);
                if (updated != null) {
                    dispatch(view -> view.listenersDo(l -> l.onParticipantUpdated(updated, Participant.UpdateReason.ATTRIBUTES)));
                }
                break;
            case "message_added":
                try {
                    Message message = message(event.getJSONObject("message"));
                    dispatch(view -> view.listenersDo(l -> l.onMessageAdded(message)));
                } catch (JSONException ignored) {
                    // an unreadable message is not shown
                }
                break;
            case "typing":
                Participant typist = participant(who);
                if (typist == null || who.equals(identity)) {
                    break;
                }
                dispatch(view -> view.listenersDo(l -> l.onTypingStarted(view, typist)));
                Runnable end = typingEnds.remove(who);
                if (end != null) {
                    MAIN.removeCallbacks(end);
                }
                end = () -> {
                    typingEnds.remove(who);
                    dispatch(view -> view.listenersDo(l -> l.onTypingEnded(view, typist)));
                };
                typingEnds.put(who, end);
                MAIN.postDelayed(end, TYPING_TIMEOUT_MS);
                break;
            default:
                break;
        }
    }

    private interface ViewAction {
        void run(Conversation view);
    }

    private void dispatch(ViewAction action) {
        List<Conversation> targets;
        synchronized (this) {
            targets = new ArrayList<>(views);
        }
        for (Conversation view : targets) {
            action.run(view);
        }
    }

    private String request(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(serviceUrl + sid + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = read(in);
            if (status >= 400) {
                throw new ServiceError(status, text);
            }
            return text;
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /** An error answer of the service. */
    private static final class ServiceError extends IOException {
        final int status;

        ServiceError(int status, String body) {
            super(body);
            this.status = status;
        }
    }

    private static ErrorInfo error(IOException e) {
        if (e instanceof ServiceError) {
            // 50400: "User not participant of conversation", as Twilio reports a refused member
            int status = ((ServiceError) e).status;
            return new ErrorInfo(status == 403 ? 50400 : status, e.getMessage());
        }
        return new ErrorInfo(0, String.valueOf(e.getMessage()));
    }

    private static Message message(JSONObject json) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date;
        try {
            date = format.parse(json.getString("date_created"));
        } catch (ParseException e) {
            date = new Date();
        }
        return new Message(json.getString("sid"), json.getString("body"), json.getString("author"), date,
                json.getLong("index"));
    }

    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }
}
