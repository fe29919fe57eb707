package com.lanvaria.IdentityVault;

import java.util.HashMap;

/** State shared between the plugin and the biometric prompt activity. */
public class StateStore {
    /** A device security vault whose first biometric prompt has not finished. */
    public static VaultBase pendingVault;
    /** Vault keys whose biometric prompt caused the app's last pause. */
    public static final HashMap<String, Boolean> isBioAuth = new HashMap<>();
}
