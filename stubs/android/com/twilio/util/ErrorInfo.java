// Stand-in for Twilio's SDK class com.twilio.util.ErrorInfo, which is not available here: only the members the SDK calls.
package com.twilio.util;

/**
 * An error reported by a Twilio client: numeric code and message.
 */
public class ErrorInfo {

    private final int code;
    private final String message;

    public ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ErrorInfo(" + code + ", " + message + ")";
    }
}
