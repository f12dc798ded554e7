/*
 * Request fields whose raw response is a plain string, parsed by Gson into the final result using
 * the Type given at construction.
 */
package com.zalsatix.network.requestFields;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.zalsatix.network.IliRequestTags;
import com.zalsatix.network.NetworkMethodTypes;

import java.lang.reflect.Type;
import java.util.Map;

public class CmsRequestFields<FinalResponse> extends BaseRequestFields<FinalResponse, String> {
    private Type type;

    public CmsRequestFields(NetworkMethodTypes method, @NonNull String serverUrl,
                            @Nullable String postContent, @Nullable Map<String, String> headers,
                            @NonNull Type dataClass, @NonNull IliRequestTags tag) {
        super(method, serverUrl, postContent, headers, tag);
        this.type = dataClass;
    }

    @Override
    public FinalResponse returnFromJson(Gson gson, String rawResponse) {
        // The Type is not checked against FinalResponse; if they differ, the mismatch appears as a
        // ClassCastException where the result is used, not here.
        return gson.fromJson(rawResponse, type);
    }
}
