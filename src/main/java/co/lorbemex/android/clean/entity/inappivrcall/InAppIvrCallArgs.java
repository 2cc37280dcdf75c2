package co.lorbemex.android.clean.entity.inappivrcall;

import co.lorbemex.android.commons.libs.uson.SerializedName;

/**
 * The in-app IVR call the SDK was started for: its id and whether it came in IVR mode.
 */
public class InAppIvrCallArgs {

    @SerializedName("id")
    private final int id;

    @SerializedName("is_ivr")
    private final boolean isIvr;

    public InAppIvrCallArgs(int id, boolean isIvr) {
        this.id = id;
        this.isIvr = isIvr;
    }

    public int getId() {
        return id;
    }

    public boolean isIvr() {
        return isIvr;
    }
}
