/*
 * TMXProfiling.profile calls this once per profile, on its worker thread.
 */
package com.dalsalio.TrustDefender;

/** Told when a profile has finished. */
public interface TMXEndNotifier {
    void complete(TMXProfilingHandle.Result result);
}
