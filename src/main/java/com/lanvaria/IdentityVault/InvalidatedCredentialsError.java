package com.lanvaria.IdentityVault;

public class InvalidatedCredentialsError extends VaultError {
    public InvalidatedCredentialsError() {
        super("Credentials have been invalidated; the vault was cleared", 2);
    }
}
