package com.lanvaria.IdentityVault;

public class UnexpectedKeystoreError extends VaultError {
    public UnexpectedKeystoreError(String message) {
        super(message, 3);
    }
}
