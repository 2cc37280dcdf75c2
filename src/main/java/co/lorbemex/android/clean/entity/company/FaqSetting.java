/*
 * Holds the FAQ link settings, normalizes the URL when it is read, and decides whether an FAQ link
 * can be offered.
 */
package co.lorbemex.android.clean.entity.company;

import android.text.TextUtils;

import co.lorbemex.android.commons.libs.uson.SerializedName;

public class FaqSetting {
    @SerializedName("enabled")
    private boolean isEnabled;

    @SerializedName("url")
    private String url;

    public final String getUrl() {
        if (this.url != null) {
            this.url = this.url.trim();
            if (!this.url.startsWith("http")) {
                this.url = "http://" + this.url;
            }
        }
        return this.url;
    }

    public final boolean isUsable() {
        return this.isEnabled && !TextUtils.isEmpty(this.url);
    }
}
