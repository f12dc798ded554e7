/*
 * Sends log messages and throwables to Crashlytics, but only once Fabric is initialized, which
 * JarasApplication.onCreate does; any call before that is dropped. The nested factory is what the
 * dispatcher uses to create a new logger.
 */
package com.zalsatix;

import com.crashlytics.android.Crashlytics;
import com.zalsatix.utils.IliLogger;
import com.zalsatix.utils.IliLoggerMethods;

import io.fabric.sdk.android.Fabric;

public class JarasLogger extends IliLogger {

    public JarasLogger() {
    }

    @Override
    public void log(String message) {
        if (Fabric.isInitialized()) {
            Crashlytics.log(message);
        }
    }

    @Override
    public void log(Throwable cause) {
        if (Fabric.isInitialized()) {
            Crashlytics.logException(cause);
        }
    }

    public static class JarasLoggerFactory extends IliLoggerFactory {

        @Override
        public IliLoggerMethods create() {
            return new JarasLogger();
        }
    }
}
