package com.zalsatix.inflaters;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.dynamicauthentication.Field;
import com.zalsatix.view.CompoundPhoneNumberLayout;
import com.zalsatix.view.DatePicker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds one input view per server-defined form field, each tagged with the field's id (through
 * Field.copyStyleIntoView) so that UserFormSubmitHelper can read the values back:
 * EditText for text, email, number and password fields, CheckBox for "check", Spinner (a
 * placeholder at position 0, then the field's values) for "select", CompoundPhoneNumberLayout for
 * "phone number", and a read-only EditText that opens a date picker for "date". With confirmation
 * fields on (sign-up), each password field is followed by a copy tagged "id_confirm".
 */
public class FieldInflater {

    private static final String CONFIRM_SUFFIX = "_confirm";
    private static final String TYPE_PASSWORD = "password";
    private static final String DATE_TAG = "FIELD_DATE_PICKER";

    private final Context context;
    private final FragmentManager fragmentManager;
    private final boolean phoneLocked;
    private final boolean addConfirmationFields;

    /**
     * @param phoneLocked           whether the country of phone number fields may not be changed
     * @param addConfirmationFields whether password fields get a confirmation copy
     */
    public FieldInflater(Context context, FragmentManager fragmentManager, boolean phoneLocked, boolean addConfirmationFields) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.phoneLocked = phoneLocked;
        this.addConfirmationFields = addConfirmationFields;
    }

    /**
     * Builds the views of all fields, in order, without attaching them to parent (which is only
     * used for layout parameters).
     */
    public View[] inflateAll(Field[] fields, LinearLayout parent) {
        List<View> views = new ArrayList<>();
        if (fields != null) {
            for (Field field : fields) {
                View view = inflate(field, parent);
                if (view == null) {
                    continue;
                }
                views.add(view);
                if (addConfirmationFields && isPassword(field) && view instanceof EditText) {
                    EditText confirmation = createEditText(field);
                    confirmation.setTag(field.getId() + CONFIRM_SUFFIX);
                    views.add(confirmation);
                }
            }
        }
        return views.toArray(new View[views.size()]);
    }

    private View inflate(Field field, LinearLayout parent) {
        String type = field.getType() == null ? Field.TYPE_TEXT : field.getType().toLowerCase(Locale.US);
        switch (type) {
            case Field.TYPE_CHECK:
                CheckBox checkBox = new CheckBox(context);
                field.copyStyleIntoView(checkBox);
                return checkBox;
            case Field.TYPE_SELECT:
                return createSpinner(field);
            case Field.TYPE_PHONE_NUMBER:
                CompoundPhoneNumberLayout phone = (CompoundPhoneNumberLayout) LayoutInflater.from(context)
                        .inflate(R.layout.field_phone_number, parent, false);
                phone.setup(field.getDefaultRegion(), phoneLocked);
                field.copyStyleIntoView(phone);
                return phone;
            case Field.TYPE_DATE:
                return createDateField(field);
            default:
                return createEditText(field);
        }
    }

    private EditText createEditText(Field field) {
        EditText editText = new EditText(context);
        String type = field.getType() == null ? "" : field.getType().toLowerCase(Locale.US);
        if (isPassword(field)) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else if (Field.TYPE_EMAIL.equals(type)) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else if (Field.TYPE_NUMBER.equals(type)) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        field.copyStyleIntoView(editText);
        return editText;
    }

    private Spinner createSpinner(Field field) {
        Spinner spinner = new Spinner(context);
        List<String> items = new ArrayList<>();
        items.add(field.getTitle() == null ? "" : field.getTitle());
        if (field.getValues() != null) {
            for (Field.FieldValue value : field.getValues()) {
                items.add(value.getValue());
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        field.copyStyleIntoView(spinner);
        return spinner;
    }

    /**
     * A read-only text field; tapping it opens the date picker, and the chosen date is written
     * as yyyy-MM-dd.
     */
    private EditText createDateField(Field field) {
        final EditText editText = createEditText(field);
        editText.setFocusable(false);
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePicker picker = new DatePicker();
                picker.setResultListener(new DatePicker.ResultListener() {
                    @Override
                    public void onDateSelected(int year, int monthOfYear, int dayOfMonth) {
                        editText.setText(String.format(Locale.US, "%04d-%02d-%02d", year, monthOfYear, dayOfMonth));
                    }
                });
                picker.show(fragmentManager, DATE_TAG);
            }
        });
        return editText;
    }

    private static boolean isPassword(Field field) {
        return TYPE_PASSWORD.equalsIgnoreCase(field.getType())
                || Field.ROLE_LOGIN_PASSWORD.equalsIgnoreCase(field.getRole());
    }
}
