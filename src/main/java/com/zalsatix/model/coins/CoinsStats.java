package com.zalsatix.model.coins;

import java.io.Serializable;

/**
 * The user's balances as the server reports them (the "stat" object of a response): coins,
 * credits and their combined total. The app only displays these; the server computes them.
 */
public class CoinsStats implements Serializable {

    private int coins;
    private int credits;
    private int combined;

    public int getCoins() {
        return coins;
    }

    public int getCredits() {
        return credits;
    }

    public int getCombined() {
        return combined;
    }
}
