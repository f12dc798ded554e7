package com.zalsatix.model.dynamicauthentication;

import java.util.ArrayList;

/**
 * The sign-up page as the server describes it: its fields and the submit button.
 */
public class SignupPage extends BaseFieldPage {
    private Style submit;

    public Style getSubmit() {
        return submit;
    }

    /**
     * The fields that must be verified on sign-up.
     */
    @Override
    public ArrayList<Field> getVerificationFields() {
        ArrayList<Field> list = new ArrayList<>();
        if (fields != null) {
            for (Field field : fields) {
                if (field.getSignupVerification()) {
                    list.add(field);
                }
            }
        }
        return list;
    }
}
