/*
 * Builds events that record how a caller was deflected or what action they took, such as clicking
 * a link, dialing a phone, sending an email, scheduling a call or leaving a voicemail. Each static
 * factory creates a fresh instance and sets the event name. It then writes payload fields into the
 * nested EventData through that class's static setters, passing deflection types through
 * normalizeDeflectionType first. Payload fields a factory does not set stay null. Events are
 * collected into a DeflectedEventRequest.
 */
package co.lorbemex.android.clean.entity.deflectedevent;

import android.text.TextUtils;

import co.lorbemex.android.commons.libs.uson.SerializedName;

public class DeflectedEventData {

    /**
     * The payload body. Every field is boxed, so unset fields remain null. The static setters are
     * package-private and take the target instance explicitly, so only code in this package can
     * fill the payload.
     */
    public static class EventData {

        @SerializedName("call_id")
        private Integer callId;

        @SerializedName("deflection_mode")
        private String deflectionMode;

        @SerializedName("deflection_type")
        private String deflectionType;

        /**
         * Only the two email factories set this, from their emailEnhancementEnabled argument.
         */
        @SerializedName("enhanced")
        private Boolean isEmailEnhancementEnabled;

        @SerializedName("lang")
        private String language;

        @SerializedName("menu_id")
        private Integer menuId;

        @SerializedName("to_email")
        private String toEmail;

        @SerializedName("to_menu_id")
        private Integer toMenuId;

        @SerializedName("to_phone_number")
        private String toPhoneNumber;

        @SerializedName("to_url")
        private String toUrl;

        static void setCallId(EventData eventData, Integer callId) {
            eventData.callId = callId;
        }

        static void setDeflectionMode(EventData eventData, String deflectionMode) {
            eventData.deflectionMode = deflectionMode;
        }

        static void setDeflectionType(EventData eventData, String deflectionType) {
            eventData.deflectionType = deflectionType;
        }

        static void setEmailEnhancementEnabled(EventData eventData,
                Boolean isEmailEnhancementEnabled) {
            eventData.isEmailEnhancementEnabled = isEmailEnhancementEnabled;
        }

        static void setLanguage(EventData eventData, String language) {
            eventData.language = language;
        }

        static void setMenuId(EventData eventData, Integer menuId) {
            eventData.menuId = menuId;
        }

        static void setToEmail(EventData eventData, String toEmail) {
            eventData.toEmail = toEmail;
        }

        static void setToMenuId(EventData eventData, Integer toMenuId) {
            eventData.toMenuId = toMenuId;
        }

        static void setToPhoneNumber(EventData eventData, String toPhoneNumber) {
            eventData.toPhoneNumber = toPhoneNumber;
        }

        static void setToUrl(EventData eventData, String toUrl) {
            eventData.toUrl = toUrl;
        }
    }

    @SerializedName("payload")
    private EventData eventData;

    @SerializedName("name")
    private String eventName;

    /**
     * Always creates an empty payload, so every factory can write into eventData without a null
     * check.
     */
    public DeflectedEventData() {
        this.eventData = new EventData();
    }

    /**
     * A scheduled call records the language, menu, call id and normalized type, with no deflection
     * mode. The int ids are boxed into the Integer fields.
     */
    public static DeflectedEventData createCallScheduledEvent(
            String language, int menuId, int callId, String type) {
        DeflectedEventData event = new DeflectedEventData();
        event.eventName = "call_scheduled";
        EventData.setLanguage(event.eventData, language);
        EventData.setMenuId(event.eventData, menuId);
        EventData.setCallId(event.eventData, callId);
        EventData.setDeflectionType(event.eventData, normalizeDeflectionType(type));
        return event;
    }

    /**
     * Queue deflection from one menu to another: menuId is the source, toMenuId is the target, and
     * the mode is fixed to queue.
     */
    public static DeflectedEventData createQueueDeflectedEvent(
            String language, int fromMenuId, int toMenuId,
            String deflectionType) {
        DeflectedEventData event = new DeflectedEventData();
        // Five factories use the name deflected. They differ only in which payload fields and
        // which mode they set.
        event.eventName = "deflected";
        EventData.setLanguage(event.eventData, language);
        EventData.setMenuId(event.eventData, fromMenuId);
        EventData.setToMenuId(event.eventData, toMenuId);
        EventData.setDeflectionType(event.eventData, normalizeDeflectionType(deflectionType));
        EventData.setDeflectionMode(event.eventData, "queue");
        return event;
    }

    /**
     * A link click inside a message stores the URL in toUrl and fixes the mode to message.
     */
    public static DeflectedEventData createLinkClickedEvent(
            String language, int menuId, String url,
            String deflectionType) {
        DeflectedEventData event = new DeflectedEventData();
        event.eventName = "link_clicked";
        EventData.setLanguage(event.eventData, language);
        EventData.setMenuId(event.eventData, menuId);
        EventData.setToUrl(event.eventData, url);
        EventData.setDeflectionType(event.eventData, normalizeDeflectionType(deflectionType));
        EventData.setDeflectionMode(event.eventData, "message");
        return event;
    }

    /**
     * A dialed number is stored in toPhoneNumber and the mode is left unset, unlike
     * createDeflectedToPhoneEvent, which also records a mode.
     */
    public static DeflectedEventData createPhoneDialedEvent(
            String language, int menuId, String toNumber,
            String deflectionType) {
        DeflectedEventData event = new DeflectedEventData();
        event.eventName = "phone_dialed";
        EventData.setLanguage(event.eventData, language);
        EventData.setMenuId(event.eventData, menuId);
        EventData.setToPhoneNumber(event.eventData, toNumber);
        EventData.setDeflectionType(event.eventData, normalizeDeflectionType(deflectionType));
        return event;
    }

    /**
     * The parameter order starts with menuId, unlike most factories. The type is always
     * manual_redirection, which normalizeDeflectionType returns unchanged; the mode and target URL
     * come from the caller.
     */
    public static DeflectedEventData createManualRedirectEvent(int menuId,
            String language, String deflectionMode,
            String toUrl) {
        DeflectedEventData event = new DeflectedEventData();
        event.eventName = "deflected";
        EventData.setLanguage(event.eventData, language);
        EventData.setMenuId(event.eventData, menuId);
        EventData.setDeflectionType(event.eventData,
                normalizeDeflectionType("manual_redirection"));
        EventData.setDeflectionMode(event.eventData, deflectionMode);
        EventData.setToUrl(event.eventData, toUrl);
        return event;
    }

    public static DeflectedEventData createEmailSentEvent(String language,
            int menuId, String toEmail, String deflectionType,
            boolean emailEnhancementEnabled) {
        DeflectedEventData event = new DeflectedEventData();
        event.eventName = "email_sent";
        EventData.setLanguage(event.eventData, language);
        EventData.setMenuId(event.eventData, menuId);
        EventData.setToEmail(event.eventData, toEmail);
        EventData.setEmailEnhancementEnabled(event.eventData, emailEnhancementEnabled);
        // A null or empty type returns early and leaves deflectionType null in the payload.
        // normalizeDeflectionType would also give null here, so the result is the same either way.
        if (TextUtils.isEmpty(deflectionType)) {
            return event;
        }
        EventData.setDeflectionType(event.eventData, normalizeDeflectionType(deflectionType));
        return event;
    }

    /**
     * For a voicemail, the source menu goes to menuId and the call id to callId, with no mode.
     */
    public static DeflectedEventData createVoicemailLeftEvent(String language,
            int fromMenuId, int callId, String deflectionType) {
        DeflectedEventData event = new DeflectedEventData();
        event.eventName = "voicemail_left";
        EventData.setLanguage(event.eventData, language);
        EventData.setMenuId(event.eventData, fromMenuId);
        EventData.setCallId(event.eventData, callId);
        EventData.setDeflectionType(event.eventData, normalizeDeflectionType(deflectionType));
        return event;
    }

    /**
     * Generic deflection where the caller supplies both the type, which is normalized, and the
     * mode. No target is recorded.
     */
    public static DeflectedEventData createDeflectedEvent(
            String language, int menuId, String type,
            String deflectionMode) {
        DeflectedEventData event = new DeflectedEventData();
        event.eventName = "deflected";
        EventData.setLanguage(event.eventData, language);
        EventData.setMenuId(event.eventData, menuId);
        EventData.setDeflectionType(event.eventData, normalizeDeflectionType(type));
        EventData.setDeflectionMode(event.eventData, deflectionMode);
        return event;
    }

    /**
     * Skips the type entirely when it is null or empty, leaving that payload field null. No mode
     * is set.
     */
    public static DeflectedEventData createExternalDeflectionLinkEvent(
            String language, int menuId, String url, String type) {
        DeflectedEventData event = new DeflectedEventData();
        event.eventName = "external_deflection_link_selected";
        EventData.setLanguage(event.eventData, language);
        EventData.setMenuId(event.eventData, menuId);
        EventData.setToUrl(event.eventData, url);
        if (!TextUtils.isEmpty(type)) {
            EventData.setDeflectionType(event.eventData, normalizeDeflectionType(type));
        }
        return event;
    }

    /**
     * Deflection to a phone number with a mode supplied by the caller. The number goes to
     * toPhoneNumber.
     */
    public static DeflectedEventData createDeflectedToPhoneEvent(String language, int menuId,
            String deflectionType, String deflectionMode,
            String toPhoneNumber) {
        DeflectedEventData event = new DeflectedEventData();
        event.eventName = "deflected";
        EventData.setLanguage(event.eventData, language);
        EventData.setMenuId(event.eventData, menuId);
        EventData.setDeflectionType(event.eventData, normalizeDeflectionType(deflectionType));
        EventData.setDeflectionMode(event.eventData, deflectionMode);
        EventData.setToPhoneNumber(event.eventData, toPhoneNumber);
        return event;
    }

    /**
     * Note the argument order: language, type, email, menuId. The mode is fixed to email.
     */
    public static DeflectedEventData createDeflectedToEmailEvent(String language, String deflectionType,
            String toEmail, int menuId) {
        DeflectedEventData event = new DeflectedEventData();
        event.eventName = "deflected";
        EventData.setLanguage(event.eventData, language);
        EventData.setMenuId(event.eventData, menuId);
        EventData.setDeflectionType(event.eventData, normalizeDeflectionType(deflectionType));
        EventData.setDeflectionMode(event.eventData, "email");
        EventData.setToEmail(event.eventData, toEmail);
        return event;
    }

    /**
     * Same payload shape as createEmailSentEvent but named email_selected, with fromMenuId stored
     * as menuId.
     */
    public static DeflectedEventData createEmailSelectedEvent(String language,
            int fromMenuId, String toEmail, String deflectionType,
            boolean emailEnhancementEnabled) {
        DeflectedEventData event = new DeflectedEventData();
        event.eventName = "email_selected";
        EventData.setLanguage(event.eventData, language);
        EventData.setMenuId(event.eventData, fromMenuId);
        EventData.setToEmail(event.eventData, toEmail);
        EventData.setEmailEnhancementEnabled(event.eventData, emailEnhancementEnabled);
        // As in createEmailSentEvent, an empty type leaves deflectionType null.
        if (TextUtils.isEmpty(deflectionType)) {
            return event;
        }
        EventData.setDeflectionType(event.eventData, normalizeDeflectionType(deflectionType));
        return event;
    }

    // Maps internal deflection type names to the names reported in events
    public static String normalizeDeflectionType(String deflectionType) {
        // Null or empty input gives null. Three names are renamed: temporary_redirection becomes
        // manual_redirection, over_capacity_deflection becomes over_capacity, and
        // after_hour_deflection becomes after_hours. Any other value, for example foo, is returned
        // as is.
        if (!TextUtils.isEmpty(deflectionType)) {
            if (deflectionType.equals("temporary_redirection")) {
                return "manual_redirection";
            }
            if (deflectionType.equals("over_capacity_deflection")) {
                return "over_capacity";
            }
            return deflectionType.equals("after_hour_deflection") ? "after_hours" : deflectionType;
        }
        return null;
    }
}
