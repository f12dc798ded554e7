/* Stand-in for the Play services app's Google+ person list (plus.model.people.PersonBuffer). */
package com.google.android.gms.plus.model.people;

import java.util.List;

/**
 * The people of a load, by index.
 */
public class PersonBuffer {
    private final List<Person> people;

    public PersonBuffer(List<Person> people) {
        this.people = people;
    }

    public Person get(int index) {
        return people.get(index);
    }

    public int getCount() {
        return people.size();
    }

    /** Nothing to free in the stand-in. */
    public void release() {
    }
}
