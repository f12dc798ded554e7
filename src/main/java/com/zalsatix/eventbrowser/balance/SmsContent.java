package com.zalsatix.eventbrowser.balance;

import java.io.Serializable;

/**
 * One SMS the device must send to buy an "sms" bundle: the number and the text.
 */
public class SmsContent implements Serializable {

    private String to_phone_number;
    private String text;

    public String getToPhoneNumber() {
        return to_phone_number;
    }

    public String getText() {
        return text;
    }
}
