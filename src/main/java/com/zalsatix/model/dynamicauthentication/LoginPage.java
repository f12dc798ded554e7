package com.zalsatix.model.dynamicauthentication;

import java.util.ArrayList;

/**
 * The login page as the server describes it: its fields, the submit button, the forgot-password
 * link and which social logins are offered.
 */
public class LoginPage extends BaseFieldPage {
    private Style submit;
    private Style forgetPassword;
    private boolean facebook;
    private boolean twitter;
    private boolean googlePlus;

    public Style getSubmit() {
        return submit;
    }

    public Style getForgetPassword() {
        return forgetPassword;
    }

    public boolean hasFacebook() {
        return facebook;
    }

    public boolean hasTwitter() {
        return twitter;
    }

    public boolean hasGooglePlus() {
        return googlePlus;
    }

    /**
     * The fields that must be verified on login.
     */
    @Override
    public ArrayList<Field> getVerificationFields() {
        ArrayList<Field> list = new ArrayList<>();
        if (fields != null) {
            for (Field field : fields) {
                if (field.getLoginVerification()) {
                    list.add(field);
                }
            }
        }
        return list;
    }
}
