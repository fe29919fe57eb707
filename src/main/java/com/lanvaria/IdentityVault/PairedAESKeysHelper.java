/*
 * Builds an AES/GCM decrypt cipher from the Keystore key under keyName and the Base64 IV string. A
 * missing key and a permanently invalidated key both become InvalidatedCredentialsError (code 2).
 * Any other failure becomes UnexpectedKeystoreError (code 3).
 */
package com.lanvaria.IdentityVault;

import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.util.Base64;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Reads a vault key kept in the paired-key form: encrypted by a Keystore key, its IV a string. */
public class PairedAESKeysHelper {
    public static Cipher getDecryptionCipher(String keyName, String ivString) throws VaultError {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(keyName, null);
            if (key == null) {
                throw new InvalidatedCredentialsError();
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Base64.decode(ivString, Base64.NO_WRAP)));
            return cipher;
        } catch (VaultError e) {
            // Rethrown as is, so the generic catch below does not rewrap
            // InvalidatedCredentialsError as code 3.
            throw e;
        } catch (KeyPermanentlyInvalidatedException e) {
            throw new InvalidatedCredentialsError();
        } catch (Exception e) {
            throw new UnexpectedKeystoreError("PairedAESKeysHelper.getDecryptionCipher, " + e);
        }
    }
}
