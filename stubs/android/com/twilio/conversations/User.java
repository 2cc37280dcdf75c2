// Stand-in for Twilio's Conversations SDK (com.twilio.conversations), which is not available here: only the members the SDK calls.
package com.twilio.conversations;

public class User {

    public enum UpdateReason {
        FRIENDLY_NAME, ATTRIBUTES, REACHABILITY_ONLINE, REACHABILITY_NOTIFIABLE
    }

    private final String identity;

    User(String identity) {
        this.identity = identity;
    }

    public String getIdentity() {
        return identity;
    }
}
