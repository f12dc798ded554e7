package com.zalsatix.eventbrowser.balance;

import java.io.Serializable;

/**
 * A coin bundle bought by SMS, as the server lists it. type is "sms" (the device sends the
 * messages) or "reverse_sms" (the server charges the phone line).
 */
public class SmsBundle implements Serializable {

    private String bundle_id;
    private int value;
    private String description;
    private String price;
    private double price_value;
    private String currency;
    private String type;

    public String getBundleId() {
        return bundle_id;
    }

    /**
     * Returns the number of coins the bundle gives.
     */
    public int getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the price as text for display.
     */
    public String getPrice() {
        return price;
    }

    /**
     * Returns the price as a number, in the currency of getCurrency.
     */
    public double getPriceValue() {
        return price_value;
    }

    public String getCurrency() {
        return currency;
    }

    public String getType() {
        return type;
    }
}
