// Stand-in for Twilio's Conversations SDK (com.twilio.conversations), which is not available here: only the members the SDK calls.
package com.twilio.conversations;

import org.json.JSONObject;

/**
 * Custom JSON attributes of a participant.
 */
public class Attributes {

    private final JSONObject json;

    public Attributes(JSONObject json) {
        this.json = json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
