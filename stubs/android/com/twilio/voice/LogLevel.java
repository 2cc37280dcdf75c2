// Stand-in for Twilio's Voice SDK (com.twilio.voice), which is not available here: only the members the SDK calls.
package com.twilio.voice;

public enum LogLevel {
    ALL, TRACE, DEBUG, INFO, WARNING, ERROR, OFF
}
