package co.lorbemex.android.data.model;

import co.lorbemex.android.commons.libs.uson.SerializedName;

/**
 * The menu a communication was started from.
 */
public class CommunicationMenu {

    @SerializedName("id")
    private int id;

    public int getId() {
        return id;
    }
}
