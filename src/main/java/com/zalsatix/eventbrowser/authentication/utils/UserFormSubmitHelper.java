/*
 * Turns a container of tagged form widgets into a key-value map for submission, and can fill those
 * widgets back in from such a map. createSendMap walks the container's direct children in order
 * and uses each tag as the key. It converts the widget's state into a value and copies it into the
 * matching Field's user input. A tag ending in _confirm is instead checked against its original
 * widget and is never added to the map. A failed check or an unparsable number shows a toast and
 * makes the whole result null. fillFields does the reverse, for text fields and checkboxes only.
 */
package com.zalsatix.eventbrowser.authentication.utils;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.dynamicauthentication.Field;
import com.zalsatix.view.CompoundPhoneNumberLayout;

import java.util.HashMap;

public class UserFormSubmitHelper {

    /**
     * Finds the original widget by stripping _confirm from the tag, so password_confirm looks up
     * password. Text is compared as strings, a checkbox against the value already in sendMap, and
     * a spinner by selected position. Any other widget type throws IllegalStateException.
     */
    private static boolean confirmWithOriginal(View v, ViewGroup container, String fieldKey, HashMap<String, Object> sendMap, HashMap<String, Field> keyAssociatedField, Context context) {
        String originalFieldKey = ((String)v.getTag()).substring(0, fieldKey.length() - "_confirm".length());
        View originalView = container.findViewWithTag(originalFieldKey);
        if (v instanceof  EditText && originalView instanceof TextView) {
            String originalFormText = ((TextView)originalView).getText().toString();
            String confirmationFormText = ((EditText)v).getText().toString();
            // For number fields, both texts are cut down to whole numbers when they look numeric,
            // so "3.7" becomes "3" and "3.0" matches "3".
            if (keyAssociatedField.get(originalFieldKey).getType().equalsIgnoreCase("number")) {
                if (confirmationFormText.matches("-?\\d+(\\.\\d+)?")) {
                    confirmationFormText = Integer.toString(Double.valueOf(confirmationFormText).intValue());
                }
                if (originalFormText.matches("-?\\d+(\\.\\d+)?")) {
                    originalFormText = Integer.toString(Double.valueOf(originalFormText).intValue());
                }
            }
            // An empty original needs no confirmation, but a filled original with an empty
            // confirmation is rejected with its own message.
            if (!originalFormText.isEmpty() && confirmationFormText.isEmpty()) {
                Toast.makeText(context, String.format(context.getString(com.zalsatix.eventbrowser.R.string.xIsEmpty), ((TextView)v).getHint()), Toast.LENGTH_LONG).show();
                return false;
            } else if (originalFormText.isEmpty()) {
                return true;
            } else if (confirmationFormText.equals(originalFormText)) {
                return true;
            } else {
                Log.e("Field Confirmation", "pass confirmation conflict: " + confirmationFormText + " != " + originalFormText);
                Toast.makeText(context, context.getString(com.zalsatix.eventbrowser.R.string.notMatchOriginalField, ((TextView)v).getHint()), Toast.LENGTH_LONG).show();
                return false;
            }

        } else if (v instanceof CheckBox) {
            // The original checkbox must come earlier in the container, since its value is read
            // from the map built so far and not from the widget.
            boolean val = (boolean) sendMap.get(originalFieldKey);
            boolean currentConfirmationVal = ((CheckBox)v).isChecked();
            if (val == currentConfirmationVal) {
                return true;
            } else {
                Log.e("Field Confirmation", "pass confirmation conflict: " + currentConfirmationVal + " != " + val);
                Toast.makeText(context, context.getString(com.zalsatix.eventbrowser.R.string.notMatchOriginalField, ((CheckBox) originalView).getText()), Toast.LENGTH_LONG).show();
                return false;
            }
        } else if (v instanceof Spinner) {
            Spinner spinner = (Spinner) v;
            int val = spinner.getSelectedItemPosition();
            Spinner originalSpinner = (Spinner) originalView;
            int originalSpinnerVal = originalSpinner.getSelectedItemPosition();
            if (val == originalSpinnerVal) {
                return true;
            } else {
                Log.e("Field Confirmation", "pass confirmation conflict: " + val + " != " + originalSpinnerVal);
                Toast.makeText(context, context.getString(com.zalsatix.eventbrowser.R.string.notMatchOriginalField, spinner.getItemAtPosition(0).toString()), Toast.LENGTH_LONG).show();
                return false;
            }
        } else {
            throw new IllegalStateException("confirmation not supported: " + v.getClass().toString());
        }
    }

    public static HashMap<String, Object> createSendMap(ViewGroup container, Context context, HashMap<String, Field> keyAssociatedField) {
        HashMap<String, Object> sendMap = new HashMap<>();
        // Children are handled in layout order, which checkbox confirmations rely on, because they
        // read their original from entries already added.
        for (int i = 0; i < container.getChildCount(); ++i) {
            View fieldView = container.getChildAt(i);
            String fieldKey;
            // Children without a tag, such as plain labels, are skipped.
            if (fieldView.getTag() != null) {
                fieldKey = (String) fieldView.getTag();
            } else {
                continue;
            }
            if (fieldKey.endsWith("_confirm")) {
                if (!confirmWithOriginal(fieldView, container, fieldKey, sendMap, keyAssociatedField, context)) {
                    // One failed confirmation throws away the whole map.
                    return null;
                }
            } else {
                Object value = null;
                if (fieldView instanceof EditText) {
                    value = ((EditText) fieldView).getText().toString();
                    Field field = keyAssociatedField.get(fieldKey);
                    if (field != null && field.getRole().equals("login phone number")) {
                        value = value.toString().trim();
                    }

                    // An empty login password is left out entirely, so its key is absent rather
                    // than mapped to an empty string.
                    if (field != null && field.getRole().equalsIgnoreCase("login password") && value.toString().isEmpty()) {
                        continue;
                    }

                    // An empty number field sends null; otherwise the text is parsed, so "42"
                    // becomes 42.0, and text that cannot be parsed stops the build with a toast.
                    if (keyAssociatedField.get(fieldKey) != null && keyAssociatedField.get(fieldKey).getType().equalsIgnoreCase("number")) {
                        if (value.toString().isEmpty()) {
                            value = null;
                        } else {
                            try {
                                value = Double.parseDouble(value.toString());
                            } catch (NumberFormatException e) {
                                Toast.makeText(context, context.getString(com.zalsatix.eventbrowser.R.string.invalidNumberField, ((TextView) fieldView).getHint()), Toast.LENGTH_LONG).show();
                                return null;
                            }
                        }
                    }
                } else if (fieldView instanceof CheckBox) {
                    value = ((CheckBox) fieldView).isChecked();
                } else if (fieldView instanceof Spinner) {
                    int pos = (((Spinner) fieldView).getSelectedItemPosition());
                    // Position 0 acts as the unselected placeholder and leaves the value null;
                    // later positions shift down by one, so position 3 takes getValues()[2].
                    if (pos != 0) {
                        pos--;
                        // A tag ending in _old with no field of its own uses the value list of the
                        // field named without the suffix; other spinners without a field are left
                        // out of the map.
                        if (keyAssociatedField.get(fieldKey) == null && fieldKey.endsWith("_old")) {
                            value = keyAssociatedField.get(fieldKey.substring(0, fieldKey.length() - "_old".length())).getValues()[pos].getId();
                        } else if (keyAssociatedField.get(fieldKey) != null) {
                            value = keyAssociatedField.get(fieldKey).getValues()[pos].getId();
                        } else {
                            continue;
                        }
                    }
                } else if (fieldView instanceof CompoundPhoneNumberLayout) {
                    value = ((CompoundPhoneNumberLayout) fieldView).getText();
                }

                // if this field is represented by a field
                if (keyAssociatedField != null && keyAssociatedField.get(fieldKey) != null) {
                    Field field = keyAssociatedField.get(fieldKey);
                    field.setUserInput(value != null ? value.toString() : null);
                }

                // A null value is still put, so its key is present with a null entry.
                sendMap.put(fieldKey, value);
            }
        }
        return sendMap;
    }

    /**
     * Writes each non-null map value back into its tagged widget: a text field gets the value's
     * string form, and a checkbox expects a Boolean. Spinners and untagged children stay
     * unchanged.
     */
    public static void fillFields(HashMap<String, Object> map, ViewGroup container) {
        for (int i = 0; i < container.getChildCount(); ++i) {
            View fieldView = container.getChildAt(i);
            String fieldKey;
            if (fieldView.getTag() != null) {
                fieldKey = (String) fieldView.getTag();
            } else {
                continue;
            }

            if (map.get(fieldKey) != null) {
                // set value
                if (fieldView instanceof EditText) {
                    String value = map.get(fieldKey).toString();
                    ((EditText)fieldView).setText(value);
                } else if (fieldView instanceof CheckBox) {
                    boolean val = (boolean) map.get(fieldKey);
                    ((CheckBox)fieldView).setChecked(val);
                } else if (fieldView instanceof Spinner) {
                    // no reason to fill it
                }
            }
        }
    }
}
