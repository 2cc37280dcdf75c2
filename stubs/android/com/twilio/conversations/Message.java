// Stand-in for Twilio's Conversations SDK (com.twilio.conversations), which is not available here: only the members the SDK calls.
package com.twilio.conversations;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A message of a conversation, numbered in the order it was added.
 */
public class Message {

    public enum UpdateReason {
        BODY, ATTRIBUTES
    }

    private final String sid;
    private final String body;
    private final String author;
    private final Date dateCreated;
    private final long messageIndex;

    Message(String sid, String body, String author, Date dateCreated, long messageIndex) {
        this.sid = sid;
        this.body = body;
        this.author = author;
        this.dateCreated = dateCreated;
        this.messageIndex = messageIndex;
    }

    public String getSid() {
        return sid;
    }

    public String getBody() {
        return body;
    }

    public String getAuthor() {
        return author;
    }

    /**
     * ISO 8601 in UTC, e.g. "2024-03-14T09:26:00Z".
     */
    public String getDateCreated() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(dateCreated);
    }

    public Date getDateCreatedAsDate() {
        return dateCreated;
    }

    public long getMessageIndex() {
        return messageIndex;
    }
}
