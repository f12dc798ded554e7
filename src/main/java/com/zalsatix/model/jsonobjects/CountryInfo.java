package com.zalsatix.model.jsonobjects;

import java.io.Serializable;

/**
 * A country as the phone-number picker shows it: its ISO 3166 alpha-2 code and its calling code
 * (digits only, e.g. "961").
 */
public class CountryInfo implements Serializable {
    private String alpha2Code;
    private String phoneNumberCountryCode;

    public CountryInfo(String alpha2Code, String phoneNumberCountryCode) {
        this.alpha2Code = alpha2Code;
        this.phoneNumberCountryCode = phoneNumberCountryCode;
    }

    public String getAlpha2Code() {
        return alpha2Code;
    }

    /**
     * Never null; empty when unknown.
     */
    public String getPhoneNumberCountryCode() {
        return phoneNumberCountryCode == null ? "" : phoneNumberCountryCode;
    }
}
