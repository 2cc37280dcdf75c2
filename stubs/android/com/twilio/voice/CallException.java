// Stand-in for Twilio's Voice SDK (com.twilio.voice), which is not available here: only the members the SDK calls.
package com.twilio.voice;

/**
 * A call error with Twilio's numeric code.
 */
public class CallException extends Exception {

    /** The access token is missing or cannot be used. */
    public static final int EXCEPTION_INVALID_ACCESS_TOKEN = 20101;

    private final int errorCode;

    public CallException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
