/*
 * Holds the settings a profile run reads. Each setter stores one value and returns the same
 * config, so calls can be chained. TMXProfiling.init takes the finished object, and send later
 * reads the org id, server, context, package-scan flag and connections from it.
 */
package com.dalsalio.TrustDefender;

import android.content.Context;

import com.dalsalio.TrustDefender.TMXProfilingConnections.TMXProfilingConnections;

/** What profiling needs: the org id, the profiling server, the app's context and the connections. */
public class TMXConfig {
    String orgId;
    /**
     * The full URL that TMXProfilingConnections.post opens. An http address fails the HTTPS cast
     * in post, and send turns that failure into an empty session ID.
     */
    String fpServer;
    Context context;
    boolean disableInitPackageScan;
    /**
     * When true, send leaves the installed-package list out of the profile body.
     */
    boolean disableProfilePackageScan;
    TMXProfilingConnections connections;

    public TMXConfig setOrgId(String orgId) {
        this.orgId = orgId;
        return this;
    }

    public TMXConfig setFPServer(String fpServer) {
        this.fpServer = fpServer;
        return this;
    }

    public TMXConfig setContext(Context context) {
        this.context = context;
        return this;
    }

    public TMXConfig setDisableInitPackageScan(boolean disable) {
        this.disableInitPackageScan = disable;
        return this;
    }

    public TMXConfig setDisableProfilePackageScan(boolean disable) {
        this.disableProfilePackageScan = disable;
        return this;
    }

    public TMXConfig setProfilingConnections(TMXProfilingConnections connections) {
        this.connections = connections;
        return this;
    }
}
