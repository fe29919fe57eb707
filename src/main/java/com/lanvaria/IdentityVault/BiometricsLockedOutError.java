/*
 * Fixed message with error code 5, which VaultErrors.toJSON sends to JavaScript.
 */
package com.lanvaria.IdentityVault;

public class BiometricsLockedOutError extends VaultError {
    public BiometricsLockedOutError() {
        super("Biometrics are locked out after too many failed attempts", 5);
    }
}
