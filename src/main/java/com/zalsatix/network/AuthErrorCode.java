package com.zalsatix.network;

/**
 * Error codes the backend puts in GeneralResponse.Error.code that the app reacts to.
 */
public enum AuthErrorCode {
    NOT_ENOUGH_CREDITS("not_enough_credits"),
    NO_FREE_VOTE("no_free_vote"),
    NOT_LOGGED_IN("not_logged_in"),
    UNKNOWN("");

    private final String code;

    AuthErrorCode(String code) {
        this.code = code;
    }

    /**
     * The code as the server sends it.
     */
    public String getCode() {
        return code;
    }

    /**
     * Maps a server code to its constant; unknown or null codes give UNKNOWN.
     */
    public static AuthErrorCode fromCode(String code) {
        for (AuthErrorCode value : values()) {
            if (value != UNKNOWN && value.code.equals(code)) {
                return value;
            }
        }
        return UNKNOWN;
    }
}
