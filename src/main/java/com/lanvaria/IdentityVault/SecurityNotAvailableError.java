package com.lanvaria.IdentityVault;

public class SecurityNotAvailableError extends VaultError {
    public SecurityNotAvailableError() {
        super("No biometric hardware is available", 8);
    }
}
