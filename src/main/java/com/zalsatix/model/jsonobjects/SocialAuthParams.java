/*
 * Holds the seven profile values of one social sign-in, set once by the constructor and only read
 * afterwards. IliWebRequester.socialAuthenticate writes the whole object as the JSON body of the
 * social login request, so each field name becomes a key in that body.
 */
package com.zalsatix.model.jsonobjects;

import java.io.Serializable;

/**
 * The profile a social sign-in (Facebook, Twitter, Google) sends to the backend to log in or
 * register the user.
 */
public class SocialAuthParams implements Serializable {
    /**
     * The field names are the JSON keys the backend receives; renaming a field changes the request
     * body.
     */
    private String id;
    private String provider;
    private String email;
    private String firstName;
    private String lastName;
    private String birthday;
    private String gender;

    /**
     * Any argument may be null; the request writer keeps nulls, so the key is still sent, with a
     * null value.
     */
    public SocialAuthParams(String id, String provider, String email, String firstName,
                            String lastName, String birthday, String gender) {
        this.id = id;
        this.provider = provider;
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.birthday = birthday;
        this.gender = gender;
    }

    public String getId() {
        return id;
    }

    public String getProvider() {
        return provider;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getGender() {
        return gender;
    }
}
