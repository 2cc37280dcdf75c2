/*
 * Carries the caller details used when asking for an auth token. Each field is bound by its
 * SerializedName annotation to a key: email, identifier, name or phone.
 */
package co.lorbemex.android.clean.entity.auth;

import co.lorbemex.android.commons.libs.uson.SerializedName;

public class AuthTokenRequestPayload {

    @SerializedName("email")
    private String email;

    @SerializedName("identifier")
    private String identifier;

    @SerializedName("name")
    private String name;

    @SerializedName("phone")
    private String phoneNumber;

    public AuthTokenRequestPayload() {
    }

    /**
     * Fills identifier from the cloud service id and name from the caller name. This constructor
     * never sets phoneNumber, so it stays null.
     */
    public AuthTokenRequestPayload(String cloudServiceId, String callerName,
            String email) {
        this.identifier = cloudServiceId;
        this.name = callerName;
        this.email = email;
    }

    public final String getEmail() {
        return this.email;
    }

    public final String getIdentifier() {
        return this.identifier;
    }

    public final String getName() {
        return this.name;
    }

    public final String getPhoneNumber() {
        return this.phoneNumber;
    }
}
