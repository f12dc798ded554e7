/*
 * Base for authenticated requests whose raw body arrives wrapped in a GeneralResponse; each
 * subclass decides how that wrapper becomes the final result. The class of the wrapped data is
 * kept and read back through getGeneralResponseDataClass.
 */
package com.zalsatix.network.requestFields;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.network.IliRequestTags;
import com.zalsatix.network.NetworkMethodTypes;

import java.util.Map;

public abstract class AuthRequestFields<FinalResponse, IntermediateResponse>
        extends BaseRequestFields<FinalResponse, GeneralResponse<IntermediateResponse>> {

    /**
     * Class token for the wrapped data, passed in explicitly because a generic type parameter
     * cannot be read at runtime.
     */
    private final Class<IntermediateResponse> intermediateClass;

    public AuthRequestFields(NetworkMethodTypes method, @NonNull String serverUrl, @Nullable String postContent,
            @Nullable Map<String, String> headers, @NonNull IliRequestTags tag,
            Class<IntermediateResponse> dataClassForRawResponse) {
        super(method, serverUrl, postContent, headers, tag);
        intermediateClass = dataClassForRawResponse;
    }

    @Override
    public abstract FinalResponse returnFromJson(Gson gson, GeneralResponse<IntermediateResponse> item);

    public Class<IntermediateResponse> getGeneralResponseDataClass() {
        return intermediateClass;
    }
}
