/* Stand-in for the Play services app's Google+ people API (plus.People): a load returns the
   stand-in signed-in person under the requested id. */
package com.google.android.gms.plus;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads Google+ profiles.
 */
public class People {

    /** The people a load found. */
    public interface LoadPeopleResult extends Result {
        PersonBuffer getPersonBuffer();
    }

    /** Loads the people with the ids; each gets the stand-in account's name. */
    public PendingResult<LoadPeopleResult> load(GoogleApiClient client, String... personIds) {
        GoogleSignInAccount account = GoogleSignInApi.STAND_IN_ACCOUNT;
        final List<Person> people = new ArrayList<>();
        for (String id : personIds) {
            people.add(new Person(id, account.getGivenName(), account.getFamilyName(), null, Person.Gender.OTHER));
        }
        final Status status = new Status(CommonStatusCodes.SUCCESS);
        return new PendingResult<LoadPeopleResult>(new LoadPeopleResult() {
            @Override
            public PersonBuffer getPersonBuffer() {
                return new PersonBuffer(people);
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    }
}
