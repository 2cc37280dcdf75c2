package co.lorbemex.android.clean.entity.company;

import co.lorbemex.android.commons.libs.uson.SerializedName;

/**
 * Whether the company is outside its working hours.
 */
public class AfterHoursSetting {

    @SerializedName("enabled")
    private boolean enabled;

    public final boolean isEnabled() {
        return this.enabled;
    }
}
