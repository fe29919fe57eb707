/*
 * Runs profiles for the configured org. init stores the config, and each profile call takes the
 * config current at that moment and starts a named thread. That thread builds a JSON body (org, a
 * random session ID, the app package, custom attributes and, unless disabled, the installed
 * packages), posts it through the config's connections and hands the result to the notifier. A
 * missing config, any failure or a non-200 status gives an empty session ID instead of an
 * exception.
 */
package com.dalsalio.TrustDefender;

import android.content.pm.PackageInfo;

import java.io.IOException;
import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Profiles the app for its org: one POST to the profiling server per profile, under a new session ID. */
public final class TMXProfiling {
    private static final TMXProfiling instance = new TMXProfiling();
    private final SecureRandom random = new SecureRandom();
    /**
     * volatile so that a profile call on another thread sees the config that init last set.
     */
    private volatile TMXConfig config;

    public static TMXProfiling getInstance() {
        return instance;
    }

    public void init(TMXConfig config) {
        this.config = config;
    }

    /** Profiles off the caller's thread; notifier gets the session ID, or an empty one on failure. */
    public void profile(TMXProfilingOptions options, TMXEndNotifier notifier) {
        // Read once, so an init during a running profile cannot change the config that profile
        // uses.
        TMXConfig config = this.config;
        new Thread(() -> notifier.complete(new TMXProfilingHandle.Result(send(config, options))), "TMXProfiling").start();
    }

    private String send(TMXConfig config, TMXProfilingOptions options) {
        if (config == null) {
            return "";
        }
        // The 16 random bytes become a 32-character lowercase hex ID; for example, byte -1 formats
        // as ff, because %02x prints a byte's two's-complement value.
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sessionID = new StringBuilder();
        for (byte b : bytes) {
            sessionID.append(String.format("%02x", b));
        }
        try {
            JSONObject profile = new JSONObject()
                    .put("org_id", config.orgId)
                    .put("session_id", sessionID.toString())
                    .put("app", config.context.getPackageName())
                    .put("attributes", new JSONArray(options.customAttributes));
            if (!config.disableProfilePackageScan) {
                JSONArray packages = new JSONArray();
                for (PackageInfo info : config.context.getPackageManager().getInstalledPackages(0)) {
                    packages.put(info.packageName);
                }
                profile.put("packages", packages);
            }
            // Only HTTP 200 counts as accepted; any other status, even 201 or 204, gives the empty
            // ID.
            return config.connections.post(config.fpServer, profile.toString()) == 200 ? sessionID.toString() : "";
        } catch (JSONException | IOException | RuntimeException e) {
            // Because RuntimeException is caught as well, a null options, context or connections,
            // or a failed cast in post, still ends with an empty ID and a notifier call.
            return "";
        }
    }
}
