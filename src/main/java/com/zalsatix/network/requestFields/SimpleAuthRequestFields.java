/*
 * Authenticated request that unwraps the GeneralResponse and returns only its data, dropping the
 * stats; the wrapped type and the final type are the same.
 */
package com.zalsatix.network.requestFields;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.network.IliRequestTags;
import com.zalsatix.network.NetworkMethodTypes;

import java.util.Map;

public class SimpleAuthRequestFields<FinalResponse> extends AuthRequestFields<FinalResponse, FinalResponse> {

    public SimpleAuthRequestFields(NetworkMethodTypes method, @NonNull String serverUrl,
            @Nullable String postContent, @Nullable Map<String, String> headers, @NonNull IliRequestTags tag,
            Class<FinalResponse> dataClassForRawResponse) {
        super(method, serverUrl, postContent, headers, tag, dataClassForRawResponse);
    }

    @Override
    public FinalResponse returnFromJson(Gson gson, GeneralResponse<FinalResponse> responses) {
        // If the wrapper carries no data, null is returned as the result.
        return responses.getData();
    }
}
