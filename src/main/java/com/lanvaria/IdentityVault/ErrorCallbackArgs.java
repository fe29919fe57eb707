/*
 * Built by VaultManager.fireError for the error callback registered under the vault's key; error
 * holds the code and message from VaultErrors.toJSON.
 */
package com.lanvaria.IdentityVault;

import org.json.JSONObject;

/** What a vault's onError callback receives: the vault's key and the error as JSON. */
public class ErrorCallbackArgs {
    public final String vaultKey;
    public final JSONObject error;

    public ErrorCallbackArgs(String vaultKey, JSONObject error) {
        this.vaultKey = vaultKey;
        this.error = error;
    }
}
