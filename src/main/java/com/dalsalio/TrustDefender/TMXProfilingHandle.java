/*
 * Wraps the outcome that TMXProfiling hands its notifier. Only this package can build a Result, so
 * callers can only read the session ID.
 */
package com.dalsalio.TrustDefender;

/** A profile's outcome. */
public final class TMXProfilingHandle {
    public static final class Result {
        private final String sessionID;

        Result(String sessionID) {
            this.sessionID = sessionID;
        }

        /** The session ID the server accepted; empty when profiling failed. */
        public String getSessionID() {
            return sessionID;
        }
    }
}
