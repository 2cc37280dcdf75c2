package co.lorbemex.android.clean.entity.menu;

import co.lorbemex.android.commons.libs.uson.SerializedName;

/**
 * Where a menu redirects the user instead of offering its channels: a web page, a phone number,
 * a message, or a call to the menu's queue (temporary redirection).
 */
public class MenuContactOption {
    private static final String TYPE_URL = "url";
    private static final String TYPE_PHONE = "phone";
    private static final String TYPE_MESSAGE = "message";
    private static final String TYPE_TEMPORARY_REDIRECTION = "temporary_redirection";

    @SerializedName("type")
    private String type;

    @SerializedName("data")
    private String data;

    public String getType() {
        return type;
    }

    /**
     * The URL, phone number or message text, depending on the type.
     */
    public String getData() {
        return data;
    }

    public boolean isUrl() {
        return TYPE_URL.equals(type);
    }

    public boolean isPhoneNumber() {
        return TYPE_PHONE.equals(type);
    }

    public boolean isMessage() {
        return TYPE_MESSAGE.equals(type);
    }

    public boolean isTemporaryRedirect() {
        return TYPE_TEMPORARY_REDIRECTION.equals(type);
    }
}
