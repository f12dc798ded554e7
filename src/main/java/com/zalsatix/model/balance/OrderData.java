package com.zalsatix.model.balance;

import java.io.Serializable;

/**
 * One entry of the user's purchase history: the amount of coins bought and when
 * (ISO "yyyy-MM-dd'T'HH:mm:ss", optionally with a fraction of a second).
 */
public class OrderData implements Serializable {

    private int coins;
    private String date;

    public int getCoins() {
        return coins;
    }

    public String getDate() {
        return date;
    }
}
