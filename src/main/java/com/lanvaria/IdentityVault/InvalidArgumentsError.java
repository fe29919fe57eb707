package com.lanvaria.IdentityVault;

public class InvalidArgumentsError extends VaultError {
    public InvalidArgumentsError(String message) {
        super(message, 1);
    }
}
