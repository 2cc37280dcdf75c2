// Stand-in for Twilio's Conversations SDK (com.twilio.conversations), which is not available here: only the members the SDK calls.
package com.twilio.conversations;

/**
 * A member of a conversation. Setting attributes stores them with the service, which tells the
 * other members' conversations.
 */
public class Participant {

    public enum UpdateReason {
        ATTRIBUTES, LAST_READ_MESSAGE_INDEX, LAST_READ_TIMESTAMP
    }

    private final ConversationState conversation;
    private final String identity;
    private Attributes attributes;

    Participant(ConversationState conversation, String identity) {
        this.conversation = conversation;
        this.identity = identity;
    }

    public String getIdentity() {
        return identity;
    }

    public void setAttributes(Attributes attributes, StatusListener listener) {
        this.attributes = attributes;
        conversation.setAttributes(attributes, listener);
    }
}
