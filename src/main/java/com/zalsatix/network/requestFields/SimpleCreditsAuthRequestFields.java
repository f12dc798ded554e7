/*
 * Authenticated request that ignores the wrapped data and returns only the CoinsStats carried by
 * the GeneralResponse wrapper.
 */
package com.zalsatix.network.requestFields;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.zalsatix.model.coins.CoinsStats;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.network.IliRequestTags;
import com.zalsatix.network.NetworkMethodTypes;

import java.util.Map;

public class SimpleCreditsAuthRequestFields extends AuthRequestFields<CoinsStats, Object> {

    public SimpleCreditsAuthRequestFields(NetworkMethodTypes method, @NonNull String serverUrl,
            @Nullable String postContent, @Nullable Map<String, String> headers,
            @NonNull IliRequestTags tag) {
        // Object.class serves as the data class because only the stats are returned.
        super(method, serverUrl, postContent, headers, tag, Object.class);
    }

    @Override
    public CoinsStats returnFromJson(Gson gson, GeneralResponse<Object> responses) {
        return responses.getStat();
    }
}
