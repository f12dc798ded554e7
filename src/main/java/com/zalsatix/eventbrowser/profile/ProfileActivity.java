package com.zalsatix.eventbrowser.profile;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.TextView;

import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.jsonobjects.getProfile.Profile;

/**
 * Shows the user's profile. While a profile update is being validated it shows a progress dialog,
 * which the validation closes through cancelProgressDialog.
 */
public class ProfileActivity extends IliActivity {
    private static final String TAG = "ProfileActivity";
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_activity);
        TextView name = (TextView) findViewById(R.id.profile_name);
        TextView email = (TextView) findViewById(R.id.profile_email);
        Profile profile = IliApplication.getInstance().getCacheTree() != null
                ? IliApplication.getInstance().getCacheTree().getProfile() : null;
        if (profile != null) {
            String first = profile.getFirstName() != null ? profile.getFirstName() : "";
            String last = profile.getLastName() != null ? profile.getLastName() : "";
            name.setText((first + " " + last).trim());
            email.setText(profile.getEmail());
        }
    }

    /**
     * Closes the progress dialog if it is showing.
     */
    public void cancelProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }
}
