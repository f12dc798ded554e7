/*
 * Server answer to a verification request: tokens keyed by field id, and the length of the code
 * the user must type.
 */
package com.zalsatix.eventbrowser.authentication.verification;

import java.util.HashMap;

public class VerificationFields {
    private HashMap<String, String> tokens;
    private Integer verificationCodeLength;

    public VerificationFields(HashMap<String, String> tokens, Integer verificationCodeLength) {
        this.tokens = tokens;
        this.verificationCodeLength = verificationCodeLength;
    }

    public HashMap<String, String> getTokens() {
        return tokens;
    }

    public Integer getVerificationCodeLength() {
        // A null, zero or negative length gives 4: for example -1 → 4, while 6 → 6.
        if(verificationCodeLength == null || verificationCodeLength <= 0) {
            // Default verification code length
            return 4;
        } else {
            return verificationCodeLength;
        }
    }
}
