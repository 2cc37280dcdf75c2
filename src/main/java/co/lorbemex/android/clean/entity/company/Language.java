/*
 * A language offered by a company. It pairs the lang value with an enabled flag, which
 * Company.getEnabledLanguages filters on.
 */
package co.lorbemex.android.clean.entity.company;

import co.lorbemex.android.commons.libs.uson.SerializedName;

public class Language {

    @SerializedName("enabled")
    private boolean enabled;

    @SerializedName("lang")
    private String language;

    public Language() {
    }

    public Language(String name, boolean enabled) {
        this.language = name;
        this.enabled = enabled;
    }

    public final String getLanguage() {
        return this.language;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }
}
