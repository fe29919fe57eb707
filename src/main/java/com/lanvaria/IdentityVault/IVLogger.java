/*
 * Every message goes to the Android log under one tag. When a callback is set, it also receives
 * the message together with the level last set, and the callback decides what to pass on.
 */
package com.lanvaria.IdentityVault;

import android.util.Log;

import androidx.arch.core.util.Function;

/** Writes to Android's log and, once JavaScript asked for it, to the JavaScript callback. */
public class IVLogger {
    private static final String TAG = "IdentityVault";
    private static Function<LogCallbackArgs, Void> callback;
    private static Integer loggingLevel;

    public static void setCallbackForLogging(Function<LogCallbackArgs, Void> callback) {
        IVLogger.callback = callback;
    }

    public static void setLoggingLevel(int level) {
        loggingLevel = level;
    }

    public static void log(String message, IVLogType type) {
        // String.valueOf keeps a null message from failing println; such a message is logged as
        // the text null.
        Log.println(type == IVLogType.ERROR ? Log.ERROR : Log.DEBUG, TAG, String.valueOf(message));
        if (callback != null) {
            callback.apply(new LogCallbackArgs(message, type, loggingLevel));
        }
    }
}
