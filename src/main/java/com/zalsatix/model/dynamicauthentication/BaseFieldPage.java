/*
 * Abstract serializable page of Field objects; subclasses pick the fields that need verification,
 * and hasVerification reports whether that list is non-empty.
 */
package com.zalsatix.model.dynamicauthentication;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class BaseFieldPage implements Serializable {
    protected Field fields[];

    public Field[] getFields() {
        return this.fields;
    }

    /**
     * Returns only the first field whose role matches, wrapped in a one-element array, or an empty
     * array when none match.
     */
    public Field[] getFieldByRole(@NonNull String Role) {
        for (int i = 0; i < fields.length; i++)
            if (Role.equals(fields[i].getRole())) {
                return new Field[]{fields[i]};
            }
        return new Field[]{};
    }

    public abstract ArrayList<Field> getVerificationFields();
    public boolean hasVerification() {
        return getVerificationFields().size()>0;
    }
}
