package co.lorbemex.android.clean.entity.email;

import co.lorbemex.android.commons.libs.uson.SerializedName;

/**
 * The server's answer to a sent email.
 */
public class EmailResponse {

    @SerializedName("id")
    private int id;

    public final int getId() {
        return this.id;
    }
}
