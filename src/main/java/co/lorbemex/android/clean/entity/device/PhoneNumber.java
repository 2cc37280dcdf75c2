package co.lorbemex.android.clean.entity.device;

import co.lorbemex.android.commons.libs.uson.SerializedName;

/**
 * A phone number the user entered: calling code (such as "1"), national number and region
 * (such as "US").
 */
public class PhoneNumber {

    @SerializedName("calling_code")
    private final String callingCode;

    @SerializedName("national_number")
    private final String nationalNumber;

    @SerializedName("country_code")
    private final String countryCode;

    public PhoneNumber(String callingCode, String nationalNumber, String countryCode) {
        this.callingCode = callingCode;
        this.nationalNumber = nationalNumber;
        this.countryCode = countryCode;
    }

    public String callingCode() {
        return callingCode;
    }

    public String nationalNumber() {
        return nationalNumber;
    }

    public String countryCode() {
        return countryCode;
    }

    /**
     * @return the number in E.164 form, such as "+15555550100".
     */
    public String getNumber() {
        return "+" + callingCode + nationalNumber;
    }
}
