package com.pelsarix.android.model;

import java.io.Serializable;

/**
 * A country of the picker: name, second (Latin) name and dialling code without "+". Serializable,
 * as it is passed as an intent extra.
 */
public class Country implements Serializable {

    private String country;
    private String countryLt;
    private String code;

    public String getCountry() {
        return country;
    }

    public String getCountryLt() {
        return countryLt;
    }

    public String getCode() {
        return code;
    }
}
