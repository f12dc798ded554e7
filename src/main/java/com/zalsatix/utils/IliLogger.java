package com.zalsatix.utils;

import android.util.Log;

/**
 * Default logger: writes messages and throwables to the Android log. Flavours extend it to send
 * them to a crash-reporting service instead.
 */
public class IliLogger implements IliLoggerMethods {

    private static final String TAG = "IliLogger";

    /**
     * Public no-arg constructor, used by {@link IliLoggerFactory}.
     */
    public IliLogger() {
    }

    /**
     * Writes the message to the Android log.
     */
    @Override
    public void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    /**
     * Writes the throwable and its stack trace to the Android log.
     */
    @Override
    public void log(Throwable cause) {
        Log.e(TAG, cause != null ? String.valueOf(cause.getMessage()) : "null", cause);
    }

    /**
     * Factory given to the dispatcher; each create call returns a new logger. Flavours extend it
     * to return their own logger.
     */
    public static class IliLoggerFactory {

        /**
         * Public no-arg constructor.
         */
        public IliLoggerFactory() {
        }

        /**
         * Returns a new logger.
         */
        public IliLoggerMethods create() {
            return new IliLogger();
        }
    }
}
