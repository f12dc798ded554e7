package com.zalsatix.network.requestFields;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.zalsatix.network.IliRequestTags;
import com.zalsatix.network.NetworkMethodTypes;

import java.util.Map;

/**
 * Describes one backend request (method, URL, body, headers, tag) and how its raw response,
 * already read as RawResponse, becomes the FinalResponse handed to the caller.
 */
public abstract class BaseRequestFields<FinalResponse, RawResponse> {

    private final NetworkMethodTypes method;
    private final String serverUrl;
    private final String postContent;
    private final Map<String, String> headers;
    private final IliRequestTags tag;

    public BaseRequestFields(NetworkMethodTypes method, @NonNull String serverUrl, @Nullable String postContent,
            @Nullable Map<String, String> headers, @NonNull IliRequestTags tag) {
        this.method = method;
        this.serverUrl = serverUrl;
        this.postContent = postContent;
        this.headers = headers;
        this.tag = tag;
    }

    /**
     * Turns the raw response into the caller's result.
     */
    public abstract FinalResponse returnFromJson(Gson gson, RawResponse rawResponse);

    public NetworkMethodTypes getMethod() {
        return method;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    @Nullable
    public String getPostContent() {
        return postContent;
    }

    @Nullable
    public Map<String, String> getHeaders() {
        return headers;
    }

    public IliRequestTags getTag() {
        return tag;
    }
}
