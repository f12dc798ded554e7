package com.zalsatix.model.dynamicauthentication;

import com.zalsatix.model.coins.CoinsStats;

/**
 * A response payload together with the user's coin stats sent beside it.
 */
public class CreditsResponse<T> {
    private T data;
    private CoinsStats stat;

    public CreditsResponse(T data, CoinsStats stat) {
        this.data = data;
        this.stat = stat;
    }

    public T getData() {
        return data;
    }

    public CoinsStats getStat() {
        return stat;
    }
}
