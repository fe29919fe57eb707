package com.lanvaria.IdentityVault;

public class UserCanceledAuthError extends VaultError {
    public UserCanceledAuthError() {
        super("User canceled the authentication", 6);
    }
}
