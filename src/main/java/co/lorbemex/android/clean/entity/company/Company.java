/*
 * Describes a company's support settings: its display name, contact phone and email, after-hours,
 * chat and FAQ settings, PSTN call and fallback flags, and the languages it offers. Fields are
 * bound to keys by SerializedName and read through getters. The only derived value is the list of
 * enabled languages, which is built lazily from languages and cached in enabledLanguages.
 */
package co.lorbemex.android.clean.entity.company;

import co.lorbemex.android.commons.libs.uson.SerializedName;

import java.util.ArrayList;

public class Company {

    /**
     * Cache for getEnabledLanguages; null means it has not been computed yet.
     */
    public transient Language[] enabledLanguages;

    @SerializedName("after_hours")
    private AfterHoursSetting afterHoursSetting;

    @SerializedName("chat_settings")
    private ChatSettings chatSettings;

    @SerializedName("prevent_direct_pstn_call")
    private boolean preventDirectPstnCall;

    @SerializedName("support_email")
    private String supportEmail;

    @SerializedName("faq_settings")
    private FaqSetting faqSetting;

    @SerializedName("display_name")
    private String name;

    @SerializedName("phone_number")
    private String phoneNumber;

    @SerializedName("email_enhancement_enabled")
    private boolean isEmailEnhancementEnabled;

    /**
     * This flag defaults to true, as does isActionTrackingEnabled, so both start on when no value
     * is assigned. The other booleans start false.
     */
    @SerializedName("pstn_fallback_enabled")
    private boolean isPstnFallbackEnabled = true;

    /**
     * This is a boxed Double, so it can be null when no threshold is present.
     */
    @SerializedName("phone_number_threshold")
    private Double fallbackNumberThreshold;

    @SerializedName("action_tracking_enabled")
    private boolean isActionTrackingEnabled = true;

    @SerializedName("languages")
    private Language[] languages;

    public final Language[] getEnabledLanguages() {
        // Built once by keeping only the languages whose isEnabled is true, in their original
        // order. For example [en on, fr off, de on] gives [en, de]. Later calls return the cached
        // array without filtering again.
        if (this.enabledLanguages == null) {
            ArrayList arrayList = new ArrayList();
            for (Language language : this.languages) {
                if (language.isEnabled()) {
                    arrayList.add(language);
                }
            }
            this.enabledLanguages = (Language[]) arrayList.toArray(new Language[arrayList.size()]);
        }
        return this.enabledLanguages;
    }

    public final AfterHoursSetting getAfterHoursSetting() {
        return this.afterHoursSetting;
    }

    public final ChatSettings getChatSettings() {
        return this.chatSettings;
    }

    public final Double getFallbackNumberThreshold() {
        return this.fallbackNumberThreshold;
    }

    public final FaqSetting getFaqSetting() {
        return this.faqSetting;
    }

    public final String getName() {
        return this.name;
    }

    public final String getPhoneNumber() {
        return this.phoneNumber;
    }

    public final String getSupportEmail() {
        return this.supportEmail;
    }

    public final boolean isActionTrackingEnabled() {
        return this.isActionTrackingEnabled;
    }

    public final boolean isEmailEnhancementEnabled() {
        return this.isEmailEnhancementEnabled;
    }

    public final boolean isPreventDirectPstnCall() {
        return this.preventDirectPstnCall;
    }

    public final boolean isPstnFallbackEnabled() {
        return this.isPstnFallbackEnabled;
    }
}
