/*
 * Parses the config JavaScript sends. A missing key or type throws JSONException, and a missing or
 * null optional field becomes null. The prompt title and negative button text fall back to
 * defaults. A private copy of the JSON lets toJSONObject return yet another copy, which
 * VaultManager saves and later reads back as the vault's stored config.
 */
package com.lanvaria.IdentityVault;

import org.json.JSONException;
import org.json.JSONObject;

/** A vault's config as JavaScript passes it: key and type are required. */
public class IdentityVaultConfig {
    private final JSONObject json;
    public final String key;
    public final String type;
    public final String deviceSecurityType;
    /** Milliseconds in the background after which the vault locks; null never. */
    public final Long lockAfterBackgrounded;
    public final String androidBiometricsPromptTitle;
    public final String androidBiometricsPromptSubtitle;
    public final String androidBiometricsPromptDescription;
    public final String androidBiometricsNegativeButtonText;

    public IdentityVaultConfig(JSONObject json) throws JSONException {
        // Copied through toString, so later changes to the caller's object do not reach the kept
        // JSON.
        this.json = new JSONObject(json.toString());
        key = json.getString("key");
        type = json.getString("type");
        deviceSecurityType = optional(json, "deviceSecurityType");
        // isNull is true both for a missing key and for JSON null, so either means never; a
        // non-numeric value throws JSONException.
        lockAfterBackgrounded = json.isNull("lockAfterBackgrounded") ? null : json.getLong("lockAfterBackgrounded");
        // The prompt needs a title, and a negative button text where no device credential is allowed.
        androidBiometricsPromptTitle = json.optString("androidBiometricsPromptTitle", "Please authenticate to continue");
        androidBiometricsPromptSubtitle = optional(json, "androidBiometricsPromptSubtitle");
        androidBiometricsPromptDescription = optional(json, "androidBiometricsPromptDescription");
        androidBiometricsNegativeButtonText = json.optString("androidBiometricsNegativeButtonText", "Cancel");
    }

    public JSONObject toJSONObject() throws VaultError {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new VaultError("IdentityVaultConfig.toJSONObject, " + e);
        }
    }

    private static String optional(JSONObject json, String name) {
        // isNull is checked first, so a missing or JSON null field stays null instead of taking
        // optString's default.
        return json.isNull(name) ? null : json.optString(name);
    }
}
