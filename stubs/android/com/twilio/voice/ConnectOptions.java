// Stand-in for Twilio's Voice SDK (com.twilio.voice), which is not available here: only the members the SDK calls.
package com.twilio.voice;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Access token and call parameters of an outgoing call.
 */
public final class ConnectOptions {

    private final String accessToken;
    private final Map<String, String> params;

    private ConnectOptions(Builder builder) {
        this.accessToken = builder.accessToken;
        this.params = Collections.unmodifiableMap(new HashMap<>(builder.params));
    }

    public String getAccessToken() {
        return accessToken;
    }

    public static final class Builder {
        private final String accessToken;
        private final Map<String, String> params = new HashMap<>();

        public Builder(String accessToken) {
            this.accessToken = accessToken;
        }

        public Builder params(Map<String, String> params) {
            this.params.putAll(params);
            return this;
        }

        public ConnectOptions build() {
            return new ConnectOptions(this);
        }
    }
}
