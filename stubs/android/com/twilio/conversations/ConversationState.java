// Stand-in for Twilio's Conversations SDK (com.twilio.conversations), which is not available here: only the members the SDK calls.
package com.twilio.conversations;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The in-memory service side of one conversation: its messages and participants, shared by the
 * Conversation objects of every client in this process. Events reach those objects on the main
 * looper, as Twilio's client delivers them.
 */
final class ConversationState {

    /** How long a typing indicator lasts without a new one. */
    private static final long TYPING_TIMEOUT_MS = 5000;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Map<String, ConversationState> CONVERSATIONS = new HashMap<>();

    final String sid;
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, Participant> participants = new LinkedHashMap<>();
    private final List<Conversation> views = new ArrayList<>();

    private ConversationState(String sid) {
        this.sid = sid;
    }

    static synchronized ConversationState get(String sid) {
        ConversationState state = CONVERSATIONS.get(sid);
        if (state == null) {
            state = new ConversationState(sid);
            CONVERSATIONS.put(sid, state);
        }
        return state;
    }

    static void post(Runnable runnable) {
        MAIN.post(runnable);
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

    void join(String identity) {
        Participant participant;
        synchronized (this) {
            if (participants.containsKey(identity)) {
                return;
            }
            participant = new Participant(this, identity);
            participants.put(identity, participant);
        }
        dispatch(view -> view.listenersDo(l -> l.onParticipantAdded(participant)));
    }

    void leave(String identity) {
        Participant participant;
        synchronized (this) {
            participant = participants.remove(identity);
        }
        if (participant != null) {
            dispatch(view -> view.listenersDo(l -> l.onParticipantDeleted(participant)));
        }
    }

    Message addMessage(String author, String body) {
        Message message;
        synchronized (this) {
            String messageSid = "IM" + UUID.randomUUID().toString().replace("-", "");
            message = new Message(messageSid, body, author, new Date(), messages.size());
            messages.add(message);
        }
        dispatch(view -> view.listenersDo(l -> l.onMessageAdded(message)));
        return message;
    }

    synchronized List<Message> lastMessages(int count) {
        int from = Math.max(0, messages.size() - count);
        return new ArrayList<>(messages.subList(from, messages.size()));
    }

    void participantUpdated(Participant participant, Participant.UpdateReason reason) {
        dispatch(view -> view.listenersDo(l -> l.onParticipantUpdated(participant, reason)));
    }

    /**
     * Tells the other members' conversations that [identity] is typing, and that it stopped once
     * the timeout passes.
     */
    void typing(String identity) {
        Participant participant = participant(identity);
        if (participant == null) {
            return;
        }
        dispatch(view -> {
            if (!identity.equals(view.identity)) {
                view.listenersDo(l -> l.onTypingStarted(view, participant));
            }
        });
        MAIN.postDelayed(() -> dispatchNow(view -> {
            if (!identity.equals(view.identity)) {
                view.listenersDo(l -> l.onTypingEnded(view, participant));
            }
        }), TYPING_TIMEOUT_MS);
    }

    private interface ViewAction {
        void run(Conversation view);
    }

    private void dispatch(ViewAction action) {
        MAIN.post(() -> dispatchNow(action));
    }

    private void dispatchNow(ViewAction action) {
        List<Conversation> targets;
        synchronized (this) {
            targets = new ArrayList<>(views);
        }
        for (Conversation view : targets) {
            action.run(view);
        }
    }
}
