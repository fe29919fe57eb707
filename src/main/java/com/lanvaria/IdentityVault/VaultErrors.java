/*
 * Turns a VaultError into the JSON object sent to JavaScript. A JSONException while filling it is
 * only logged at debug level, and the possibly partial object is still returned.
 */
package com.lanvaria.IdentityVault;

import org.json.JSONException;
import org.json.JSONObject;

public class VaultErrors {
    /** The error as JavaScript receives it: {"code","message"}. */
    public static JSONObject toJSON(VaultError error) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", error.getErrorCode());
            json.put("message", error.getLocalizedMessage());
        } catch (JSONException e) {
            IVLogger.log(e.getLocalizedMessage(), IVLogType.DEBUG);
        }
        return json;
    }
}
