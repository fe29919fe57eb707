/*
 * Without secure hardware, the vault's data key is the Keystore storage key. setAuthed runs after
 * a successful prompt: it makes that key the unlock key and clears the pending state. isAuthed
 * reports whether this has happened since the last lock or clear, both of which drop unlockKey.
 */
package com.lanvaria.IdentityVault;

import android.content.Context;

/**
 * A device security vault on a device without secure key hardware: its key needs no user action,
 * and a successful biometric prompt is what unlocking waits for.
 */
public class DeviceSecurityWeakVault extends VaultBase {
    DeviceSecurityWeakVault(IdentityVaultConfig config, Context context) {
        super(config, context);
    }

    public boolean isAuthed() {
        return unlockKey != null;
    }

    public void setAuthed() throws VaultError {
        unlockKey = storageKey();
        if (StateStore.pendingVault == this) {
            StateStore.pendingVault = null;
        }
    }
}
