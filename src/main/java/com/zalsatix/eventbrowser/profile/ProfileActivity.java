/*
 * Builds the profile form in a chain of requests. onCreate wires the buttons and calls loadForm,
 * which fetches the sign-up page and keeps its non-password fields in the fields field. It then
 * calls loadProfile, whose result is cached in the tree and passed to showForm. showForm inflates
 * and fills the views and then enables saving. onSave reads the same fields and the views' values
 * to start the validation. The validation either sends the update itself or calls onEmptyToken,
 * which sends it through ProfileAsyncTask.
 */
package com.zalsatix.eventbrowser.profile;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalsatix.datastructure.Tree;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.authentication.utils.UserFormSubmitHelper;
import com.zalsatix.eventbrowser.authentication.verification.OnRequestFinished;
import com.zalsatix.eventbrowser.authentication.verification.ValidationAsync;
import com.zalsatix.eventbrowser.authentication.verification.ValidationType;
import com.zalsatix.eventbrowser.utils.CountriesInfoUtil;
import com.zalsatix.inflaters.FieldInflater;
import com.zalsatix.model.dynamicauthentication.Field;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.model.dynamicauthentication.SignupPage;
import com.zalsatix.model.jsonobjects.CountryInfo;
import com.zalsatix.model.jsonobjects.getProfile.Profile;
import com.zalsatix.network.NetworkResponseHandler;
import com.zalsatix.view.CompoundPhoneNumberLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows and edits the user's profile. The form has the fields of the server's sign-up page except
 * the password, filled from the profile the server returns. Saving goes through the UPDATE
 * verification; when nothing needs verifying the update is sent at once. While the update is being
 * validated a progress dialog shows, which the validation closes through cancelProgressDialog. The
 * picture opens the profile-picture menu.
 */
public class ProfileActivity extends IliActivity implements OnRequestFinished, ValidationAsync.EmptyTokenListener {
    private static final String TAG = "ProfileActivity";
    /**
     * Created by onSave. cancelProgressDialog dismisses it and resets it to null.
     */
    private ProgressDialog progressDialog;
    private LinearLayout fieldsLayout;
    private Button save;
    /**
     * Sign-up fields without the password ones. Null until the sign-up page request succeeds;
     * after that, showForm and onSave both read it.
     */
    private Field[] fields;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_activity);
        fieldsLayout = (LinearLayout) findViewById(R.id.profile_fields_layout);
        save = (Button) findViewById(R.id.profile_save);
        findViewById(R.id.profile_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangeProfilePictureMenu(v);
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSave();
            }
        });
        // Only starts the fetching. The form is built later, from the network callbacks.
        loadForm();
    }

    /**
     * Loads the sign-up page for the fields, then the profile for their values.
     */
    private void loadForm() {
        IliApplication.getInstance().getIliRequester().getSignupPage(new NetworkResponseHandler<SignupPage>() {
            @Override
            public void onSuccess(SignupPage page) {
                List<Field> editable = new ArrayList<>();
                // A missing page or field list leaves fields as an empty array. The form then has
                // no inputs, but the profile is still fetched.
                if (page != null && page.getFields() != null) {
                    for (Field field : page.getFields()) {
                        // Drops a field whose type is "password" or whose role is the
                        // login-password role, ignoring case. For example, a field typed
                        // "PASSWORD" is dropped whatever its role.
                        if (!"password".equalsIgnoreCase(field.getType())
                                && !Field.ROLE_LOGIN_PASSWORD.equalsIgnoreCase(field.getRole())) {
                            editable.add(field);
                        }
                    }
                }
                fields = editable.toArray(new Field[editable.size()]);
                // The profile is requested only after fields is set, because showForm builds the
                // form from it.
                loadProfile();
            }

            @Override
            public void onServerFailed(GeneralResponse.Error error) {
                showError(error);
                super.onServerFailed(error);
            }

            // Left empty, so the handler's default behaviour here does not run. Failures are
            // reported by the toast in onServerFailed.
            @Override
            public void handleCommonErrorBehaviour() {
            }

            @Override
            public void onRequestAddedToQueue(int requestId) {
            }
        });
    }

    private void loadProfile() {
        IliApplication.getInstance().getIliRequester().tempGetProfileBase(new NetworkResponseHandler<Profile>() {
            @Override
            public void onSuccess(Profile profile) {
                Tree tree = IliApplication.getInstance().getCacheTree();
                // The profile is written into the cached tree only when both exist. The form is
                // still shown with a null profile, and its fields then stay empty.
                if (tree != null && profile != null) {
                    tree.setProfile(profile);
                    tree.saveTree();
                }
                showForm(profile);
            }

            @Override
            public void onServerFailed(GeneralResponse.Error error) {
                showError(error);
                super.onServerFailed(error);
            }

            @Override
            public void handleCommonErrorBehaviour() {
            }

            @Override
            public void onRequestAddedToQueue(int requestId) {
            }
        });
    }

    private void showError(GeneralResponse.Error error) {
        // The request may return after the user has left, so no toast is shown once the activity
        // is finishing.
        if (!isFinishing()) {
            Toast.makeText(this, error.getMessage(this), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the fields and fills them with the profile's values.
     */
    private void showForm(Profile profile) {
        // A late callback must not build views for an activity that is closing.
        if (isFinishing()) {
            return;
        }
        // inflateAll is given the layout as parent. Clearing the layout afterwards and adding each
        // view at its own index leaves it holding exactly these views, in field order.
        View[] views = new FieldInflater(this, getSupportFragmentManager(), false, false).inflateAll(fields, fieldsLayout);
        fieldsLayout.removeAllViews();
        HashMap<String, Object> values = new HashMap<>();
        for (int i = 0; i < views.length; i++) {
            fieldsLayout.addView(views[i], i);
        }
        for (Field field : fields) {
            // valueOf is called only with a non-null profile. A field with no value is skipped and
            // stays empty.
            final String value = profile == null ? null : valueOf(profile, field);
            if (value == null) {
                continue;
            }
            // Views are found by a tag equal to the field id as a string. For example, id 12 gives
            // tag "12"; the same string keys the values map here and byId in onSave.
            View view = fieldsLayout.findViewWithTag(field.getId() + "");
            if (view instanceof CompoundPhoneNumberLayout) {
                // The number can be shown only once the country list is there.
                final CompoundPhoneNumberLayout phone = (CompoundPhoneNumberLayout) view;
                phone.attachOnInfoReturnedCallback(new CountriesInfoUtil.OnCountryInfoReturned() {
                    @Override
                    public void onResultReady(Map<String, CountryInfo> countries) {
                        phone.setText(value);
                    }
                });
            } else {
                // Fields other than phone numbers are collected here and filled in one pass by
                // fillFields after the loop.
                values.put(field.getId() + "", value);
            }
        }
        UserFormSubmitHelper.fillFields(values, fieldsLayout);
        // Saving is enabled here, once every field view is in place.
        save.setEnabled(true);
    }

    /**
     * The profile's value for a field, by the field's role or type.
     */
    private static String valueOf(Profile profile, Field field) {
        // Checks run in order and the first match wins. For example, a field of type email whose
        // role is the phone login role gets the cell phone, not the email.
        String role = field.getRole();
        if (Field.TYPE_PHONE_NUMBER.equals(field.getType()) || Field.ROLE_LOGIN_PHONE_NUMBER.equals(role)) {
            return profile.getCellPhone();
        }
        if (Field.TYPE_EMAIL.equals(field.getType()) || Field.ROLE_LOGIN_IDENTIFIER.equals(role)) {
            return profile.getEmail();
        }
        if (Field.ROLE_FIRSTNAME.equals(role)) {
            return profile.getFirstName();
        }
        if (Field.ROLE_LASTNAME.equals(role)) {
            return profile.getLastName();
        }
        if (Field.ROLE_NICKNAME.equals(role)) {
            return profile.getNickname();
        }
        if (Field.ROLE_DOB.equals(role)) {
            return profile.getDob();
        }
        // A field whose type and role match none of the cases above gets no value and is left
        // empty.
        return null;
    }

    private void onSave() {
        HashMap<String, Field> byId = new HashMap<>();
        for (Field field : fields) {
            // Keyed by the same id string that showForm uses to look views up by tag.
            byId.put(field.getId() + "", field);
        }
        HashMap<String, Object> data = UserFormSubmitHelper.createSendMap(fieldsLayout, this, byId);
        // On a null map nothing is sent, and the button and dialog are left untouched.
        if (data == null) {
            return;
        }
        // The button stays disabled until onSignupLoginUpdateFinished turns it back on, so a
        // second save cannot start while one is running.
        save.setEnabled(false);
        progressDialog = ProgressDialog.show(this, null, getString(R.string.loadingData), true);
        // This activity is passed as the context, the request listener and the empty-token
        // listener of the UPDATE validation.
        new ValidationAsync(fields, data, ValidationType.UPDATE, this, this, this).requestVerification();
    }

    @Override
    public void onEmptyToken(HashMap<String, Object> fieldsIdValuePair) {
        // With no token to verify, the update goes straight to the server with an empty
        // token-to-secret map.
        new ProfileAsyncTask(this, fieldsIdValuePair, new HashMap<String, String>(), fields).tempUpdateProfile();
    }

    @Override
    public void onSignupLoginUpdateFinished() {
        // Only the button is restored here. Closing the dialog is left to cancelProgressDialog.
        save.setEnabled(true);
    }

    /**
     * Closes the progress dialog if it is showing.
     */
    public void cancelProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Reset even when the dialog was not showing, so a later call does nothing.
        progressDialog = null;
    }
}
