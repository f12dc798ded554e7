/* Stand-in for the Play services app's Google+ person (plus.model.people.Person). */
package com.google.android.gms.plus.model.people;

/**
 * A Google+ profile: id, name, birthday and gender.
 */
public class Person {
    private final String id;
    private final Name name;
    private final String birthday;
    private final int gender;

    public Person(String id, String givenName, String familyName, String birthday, int gender) {
        this.id = id;
        this.name = new Name(givenName, familyName);
        this.birthday = birthday;
        this.gender = gender;
    }

    public String getId() {
        return id;
    }

    public Name getName() {
        return name;
    }

    /** The birthday as YYYY-MM-DD, or null. */
    public String getBirthday() {
        return birthday;
    }

    /** One of the Gender values. */
    public int getGender() {
        return gender;
    }

    /** Gender values. */
    public static final class Gender {
        public static final int MALE = 0;
        public static final int FEMALE = 1;
        public static final int OTHER = 2;
    }

    /** A person's given and family name. */
    public static final class Name {
        private final String givenName;
        private final String familyName;

        Name(String givenName, String familyName) {
            this.givenName = givenName;
            this.familyName = familyName;
        }

        public String getGivenName() {
            return givenName;
        }

        public String getFamilyName() {
            return familyName;
        }
    }
}
