package co.lorbemex.android;

public enum UjetEventType {
    EmailClicked("Email Clicked"), // notify email clicked
    EmailSubmitted("Email Submitted"), // notify when user has submitted email
    SessionResumed("Session Resumed"),
    SessionPaused("Session Paused"),
    SessionCreated("Session Created"),
    SessionEnded("Session Ended"),
    SdkTerminated("Sdk Terminated"),
    ContentCardClicked("Content Card Clicked"), // content card click event
    ContentCardButtonClicked("Content Card Button Clicked"), // content card button click event
    QuickReplyClicked("Quick Reply Clicked"), // quick reply click event
    MessageLinkClicked("Message Link Clicked"); // message link click event

    /**
     * Human-readable label with spaces, for example "Email Clicked". It differs from name(), so
     * match on the constant rather than the label.
     */
    private String value;

    UjetEventType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
