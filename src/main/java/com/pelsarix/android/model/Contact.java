package com.pelsarix.android.model;

/**
 * A phone contact: display name, number in digits and the contact's lookup URI.
 */
public class Contact {

    private String name;
    private String number;
    private String uri;

    public Contact(String name, String number, String uri) {
        this.name = name;
        this.number = number;
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getUri() {
        return uri;
    }
}
