package com.zalsatix.utils;

/**
 * What the app's logger offers: a message or a throwable is handed to the logging backend.
 * The dispatcher hands out an implementation through {@code getIliLogger()}.
 */
public interface IliLoggerMethods {

    /**
     * Logs a plain message.
     */
    void log(String message);

    /**
     * Logs a throwable (a non-fatal error).
     */
    void log(Throwable cause);
}
