/*
 * Gets the vault key through a Keystore cipher from a successful biometric prompt.
 * setMasterKeyCipher decrypts a stored key, the paired form first and then the masterKey entry. On
 * first use it instead generates 32 random bytes, encrypts them and stores the result. The key
 * becomes unlockKey, which the next VaultBase.unlock uses, and the vault stops being StateStore's
 * pending vault.
 */
package com.lanvaria.IdentityVault;

import android.content.Context;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A device security vault on a device with secure key hardware: the vault's key is stored
 * encrypted by the Keystore cipher that the biometric prompt unlocks.
 */
public class DeviceSecurityStrongVault extends VaultBase {
    /** The cipher of the last successful prompt; null until the first prompt finished. */
    public Cipher masterKeyCipher;

    DeviceSecurityStrongVault(IdentityVaultConfig config, Context context) {
        super(config, context);
    }

    /** Whether the vault's key is kept in the paired-key form, with its IV as a string. */
    public boolean isAESPairedKeyEncrypted() {
        // Whenever this entry exists, setMasterKeyCipher decrypts it and ignores masterKey.
        return prefs.contains(name("pairedKey"));
    }

    public String getIVString() {
        return prefs.getString(name("pairedIv"), null);
    }

    /** The vault's key as stored, encrypted by the biometric cipher; null before the first prompt. */
    public CryptoData getMasterKeyCryptoData() {
        String data = prefs.getString(name("masterKey"), null);
        return data == null ? null : new CryptoData(decode(data), decode(prefs.getString(name("masterKeyIv"), "")));
    }

    /**
     * Takes the cipher of a successful prompt: an encrypt cipher stores a new vault key, a decrypt
     * cipher reads the stored one. Either way the next unlock may use it.
     */
    public void setMasterKeyCipher(Cipher cipher) throws VaultError {
        byte[] masterKey;
        try {
            CryptoData stored = getMasterKeyCryptoData();
            if (isAESPairedKeyEncrypted()) {
                masterKey = cipher.doFinal(decode(prefs.getString(name("pairedKey"), "")));
            } else if (stored != null) {
                masterKey = cipher.doFinal(stored.data);
            } else {
                // First prompt: the cipher must be in encrypt mode. Its IV is saved as masterKeyIv
                // beside the ciphertext, and getMasterKeyCryptoData returns the two together.
                masterKey = randomBytes(32);
                byte[] data = cipher.doFinal(masterKey);
                prefs.edit().putString(name("masterKey"), encode(data)).putString(name("masterKeyIv"), encode(cipher.getIV())).apply();
            }
        } catch (GeneralSecurityException e) {
            // A failed GCM tag check or a cipher in the wrong mode ends here with code 3, and
            // unlockKey stays unchanged.
            throw new UnexpectedKeystoreError("DeviceSecurityStrongVault.setMasterKeyCipher, " + e);
        }
        // Held until the next VaultBase.unlock decrypts the data entry with it.
        unlockKey = new SecretKeySpec(masterKey, "AES");
        masterKeyCipher = cipher;
        if (StateStore.pendingVault == this) {
            StateStore.pendingVault = null;
        }
    }
}
