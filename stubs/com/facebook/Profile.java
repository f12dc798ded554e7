/* Stand-in for Facebook's user profile (com.facebook.Profile), the sign-in service. */
package com.facebook;

/**
 * The public profile of the logged-in Facebook user.
 */
public class Profile {
    private static Profile current;

    private final String id;
    private final String firstName;
    private final String lastName;

    public Profile(String id, String firstName, String lastName) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getName() {
        return firstName + " " + lastName;
    }

    /** The profile of the logged-in user, or null. */
    public static synchronized Profile getCurrentProfile() {
        return current;
    }

    public static synchronized void setCurrentProfile(Profile profile) {
        current = profile;
    }
}
