/*
 * VaultManager.setup throws this with code 4. It keeps the new config, so the caller can pass it
 * straight to migrateDeviceSecurityVault.
 */
package com.lanvaria.IdentityVault;

/** A stored device security vault was opened with a config asking for another kind of security. */
public class MismatchedDeviceSecurityVault extends VaultError {
    public final IdentityVaultConfig config;

    public MismatchedDeviceSecurityVault(IdentityVaultConfig config) {
        super("The stored vault '" + config.key + "' uses another device security type", 4);
        this.config = config;
    }
}
