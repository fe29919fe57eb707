/*
 * Fixed message with error code 7, which VaultErrors.toJSON sends to JavaScript.
 */
package com.lanvaria.IdentityVault;

public class BiometricsNotEnabledError extends VaultError {
    public BiometricsNotEnabledError() {
        super("Biometrics or a device credential are not enrolled", 7);
    }
}
