/*
 * Authenticated request that keeps both parts of the GeneralResponse wrapper, copying the wrapped
 * data and its CoinsStats into a CreditsResponse so callers get the payload together with the coin
 * statistics.
 */
package com.zalsatix.network.requestFields;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.zalsatix.model.dynamicauthentication.CreditsResponse;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.network.IliRequestTags;
import com.zalsatix.network.NetworkMethodTypes;

import java.util.Map;

public class CreditsAuthRequestFields<FinalResponse>
        extends AuthRequestFields<CreditsResponse<FinalResponse>, FinalResponse> {

    public CreditsAuthRequestFields(NetworkMethodTypes method, @NonNull String serverUrl,
            @Nullable String postContent, @Nullable Map<String, String> headers, @NonNull IliRequestTags tag,
            Class<FinalResponse> dataClassForRawResponse) {
        super(method, serverUrl, postContent, headers, tag, dataClassForRawResponse);
    }

    @Override
    public CreditsResponse<FinalResponse> returnFromJson(Gson gson, GeneralResponse<FinalResponse> item) {
        // Neither value is checked; a missing data or stat field is passed as null to the
        // CreditsResponse constructor.
        return new CreditsResponse<>(item.getData(), item.getStat());
    }
}
