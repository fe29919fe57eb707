/*
 * Base of all vault errors: the public constructor gives code 0, and subclasses pass their own
 * code through the protected one.
 */
package com.lanvaria.IdentityVault;

/**
 * An error of the vault, sent to JavaScript as {"code","message"}. Each subclass has its own code.
 */
public class VaultError extends Exception {
    private final int errorCode;

    public VaultError(String message) {
        this(message, 0);
    }

    protected VaultError(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
