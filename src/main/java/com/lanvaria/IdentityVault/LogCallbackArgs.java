/*
 * Immutable record that IVLogger.log builds for each message. configuredLogLevel is null until
 * setLoggingLevel is called, so a callback must handle null before comparing it with
 * getLogType().getValue().
 */
package com.lanvaria.IdentityVault;

/** One log message as the logging callback receives it, with the level JavaScript configured. */
public class LogCallbackArgs {
    private final String message;
    private final IVLogType logType;
    private final Integer configuredLogLevel;

    LogCallbackArgs(String message, IVLogType logType, Integer configuredLogLevel) {
        this.message = message;
        this.logType = logType;
        this.configuredLogLevel = configuredLogLevel;
    }

    public String getMessage() {
        return message;
    }

    public IVLogType getLogType() {
        return logType;
    }

    public Integer getConfiguredLogLevel() {
        return configuredLogLevel;
    }
}
