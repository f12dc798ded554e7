/*
 * Persists authentication data in the app's private internal storage with Java serialization, in
 * two kinds of file: one holds a Field array and the other a field-id-to-token map. Each file is
 * named by a prefix plus the validation type's string form. A save overwrites that file, and the
 * matching load opens the same name. A load therefore works only after the matching save for that
 * type has run.
 */
package com.zalsatix.eventbrowser.authentication.utils;

import android.content.Context;

import com.zalsatix.eventbrowser.authentication.verification.ValidationType;
import com.zalsatix.model.dynamicauthentication.Field;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

public class InternalStorage {

    /**
     * Joined with ValidationType.toString() to name the fields file, so a type printing as X is
     * stored in fields-X.
     */
    private static final String FIELDS_PREFIX = "fields-";

    /**
     * Has no trailing separator, so the token file name is this text followed directly by the
     * type's string.
     */
    private static final String IDS_TOKENS_PREFIX = "IDS-TOKENS";

    public static void saveFields(Context context,
                                  Field[] fields,
                                  ValidationType validationType) throws IOException {
        saveToFile(FIELDS_PREFIX + validationType.toString(), context, fields);
    }

    public static Field[] loadFields(Context ctx, ValidationType validationType) throws IOException, ClassNotFoundException {

        // openFileInput throws FileNotFoundException, which is an IOException, when nothing has
        // been saved yet for this type.
        FileInputStream fis = ctx.openFileInput(FIELDS_PREFIX + validationType.toString());
        try {
            ObjectInputStream is = new ObjectInputStream(fis);
            // The cast holds only for a file written by saveFields; any other stored object fails
            // with ClassCastException.
            Field[] fields = (Field[]) is.readObject();
            return fields;
        } finally {
            // Closing in finally releases the file even when readObject throws.
            fis.close();
        }

    }

    private static void saveToFile(String fileName, Context context, Serializable serializable) throws IOException {
        // MODE_PRIVATE replaces any existing file of the same name, so only the latest object is
        // kept.
        FileOutputStream fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            ObjectOutputStream os = new ObjectOutputStream(fileOutputStream);
            os.writeObject(serializable);
        } finally {
            fileOutputStream.close();
        }
    }

    public static void saveFieldIdTokenPair(Context context, HashMap<String, String> fieldsTokens, ValidationType validationType) throws IOException {
        saveToFile(IDS_TOKENS_PREFIX + validationType.toString(), context, fieldsTokens);
    }

    public static HashMap<String, String> loadIdTokenPair(Context ctx, ValidationType validationType) throws IOException, ClassNotFoundException {
        FileInputStream fis = ctx.openFileInput(IDS_TOKENS_PREFIX + validationType.toString());
        try {
            ObjectInputStream is = new ObjectInputStream(fis);
            // Generic types are erased, so this unchecked cast does not verify the key and value
            // types of the entries.
            HashMap<String, String> map  = (HashMap<String, String>) is.readObject();
            return map;
        } finally {
            fis.close();
        }
    }
}
