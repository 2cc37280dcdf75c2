// Stand-in for Twilio's Conversations SDK (com.twilio.conversations), which is not available here: only the members the SDK calls.
package com.twilio.conversations;

import java.util.ArrayList;
import java.util.List;

/**
 * One client's view of a conversation of the conversations service. It is fully synchronized as
 * soon as the client has it; it is JOINED while the client's identity is a participant.
 */
public class Conversation {

    public enum SynchronizationStatus {
        NONE, IDENTIFIER, METADATA, ALL, FAILED
    }

    public enum ConversationStatus {
        JOINED, NOT_PARTICIPATING
    }

    public enum UpdateReason {
        STATUS, LAST_MESSAGE, UNREAD_MESSAGES_COUNT, LAST_READ_MESSAGE_INDEX, ATTRIBUTES, FRIENDLY_NAME
    }

    /** Builds a message to send. */
    public class MessageBuilder {
        private String body;

        public MessageBuilder setBody(String body) {
            this.body = body;
            return this;
        }

        public UnsentMessage build() {
            return new UnsentMessage(body);
        }
    }

    /** A message built but not yet sent. */
    public class UnsentMessage {
        private final String body;

        UnsentMessage(String body) {
            this.body = body;
        }

        public void send(CallbackListener<Message> listener) {
            state.send(body, listener);
        }
    }

    final ConversationState state;
    final String identity;
    private final List<ConversationListener> listeners = new ArrayList<>();

    Conversation(ConversationState state) {
        this.state = state;
        this.identity = state.identity;
        state.attach(this);
    }

    public String getSid() {
        return state.sid;
    }

    public String getFriendlyName() {
        return state.sid;
    }

    public SynchronizationStatus getSynchronizationStatus() {
        return SynchronizationStatus.ALL;
    }

    public ConversationStatus getStatus() {
        return state.isParticipant(identity) ? ConversationStatus.JOINED : ConversationStatus.NOT_PARTICIPATING;
    }

    public void join(StatusListener listener) {
        state.join(listener);
    }

    public void leave(StatusListener listener) {
        state.leave(listener);
    }

    public synchronized void addListener(ConversationListener listener) {
        state.attach(this);
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeAllListeners() {
        listeners.clear();
    }

    public MessageBuilder prepareMessage() {
        return new MessageBuilder();
    }

    public void getLastMessages(int count, CallbackListener<List<Message>> listener) {
        state.lastMessages(count, listener);
    }

    /**
     * Tells the other members that this user is typing.
     */
    public void typing() {
        state.typing();
    }

    public Participant getParticipantByIdentity(String identity) {
        return state.participant(identity);
    }

    void listenersDo(java.util.function.Consumer<ConversationListener> action) {
        List<ConversationListener> targets;
        synchronized (this) {
            targets = new ArrayList<>(listeners);
        }
        for (ConversationListener listener : targets) {
            action.accept(listener);
        }
    }

    void detach() {
        state.detach(this);
    }
}
