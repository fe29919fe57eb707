/*
 * Builds AES/GCM/NoPadding ciphers whose key lives in the Android Keystore and can only be used
 * after user authentication. Both public cipher methods get a fresh Cipher from getCipher, fetch
 * the key by alias from getOrCreateKey, and initialise the cipher with it. getOrCreateKey
 * generates the key the first time an alias is seen. The alias is the only state shared between
 * calls. Decryption needs the IV that the earlier encryption produced. removeKey deletes the
 * alias, so the next request creates a new key.
 */
package com.lanvaria.IdentityVault;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import java.security.InvalidKeyException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class BiometricCipherHelper {
    /**
     * These three constants feed both the cipher transformation and the key's allowed block modes
     * and paddings, so changing one keeps the cipher and key in step; a mismatch would make
     * cipher.init fail.
     */
    private static final String ENCRYPTION_ALGORITHM = KeyProperties.KEY_ALGORITHM_AES;
    private static final String ENCRYPTION_BLOCK_MODE = KeyProperties.BLOCK_MODE_GCM;
    private static final String ENCRYPTION_PADDING = KeyProperties.ENCRYPTION_PADDING_NONE;

    /**
     * Get the Cipher to decrypt the data
     *
     * @return Cipher
     * @throws VaultError vault error
     */
    public static Cipher getCypherForDecryption(String biometricCipherKeyName, String deviceSecurityType, byte[] iv, final Context context) throws VaultError {
        try {
            Cipher cipher = getCipher();
            SecretKey secretKey = getOrCreateKey(biometricCipherKeyName, deviceSecurityType, context);
            // A 128-bit GCM tag is used, and iv must be the exact IV the encrypting cipher used
            // for this data, or decryption fails.
            GCMParameterSpec spec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);
            return cipher;
        } catch (KeyPermanentlyInvalidatedException e) {
            // Handle invalidated key, e.g. after a new biometric enrollment
            throw new InvalidatedCredentialsError();
        } catch (InvalidKeyException e) {
            // KeyPermanentlyInvalidatedException extends InvalidKeyException, so it has to be
            // caught above this clause to become InvalidatedCredentialsError rather than
            // UnexpectedKeystoreError.
            e.printStackTrace();
            throw new UnexpectedKeystoreError(e.getLocalizedMessage());
        } catch (Exception e) {
            e.printStackTrace();
            throw new VaultError("BiometricCipherHelper.getCypherForDecryption, " + e);
        }
    }

    /**
     * Get the Cipher to encrypt the data
     *
     * @return Cipher
     * @throws VaultError vault error
     */
    public static Cipher getCypherForEncryption(String biometricCipherKeyName, String deviceSecurityType, final Context context) throws VaultError {
        // As in getCypherForDecryption, an invalidated key is caught before InvalidKeyException.
        try {
            Cipher cipher = getCipher();
            SecretKey secretKey = getOrCreateKey(biometricCipherKeyName, deviceSecurityType, context);
            // No IV is passed, so the cipher creates a random one; the caller must read and store
            // it for getCypherForDecryption.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            return cipher;
        } catch (KeyPermanentlyInvalidatedException e) {
            throw new InvalidatedCredentialsError();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            throw new UnexpectedKeystoreError(e.getLocalizedMessage());
        } catch (Exception e) {
            e.printStackTrace();
            throw new VaultError("BiometricCipherHelper.getCypherForEncryption, " + e);
        }
    }

    /**
     * Remove the key from the keystore
     */
    public static void removeKey(String biometricCipherKeyName) throws VaultError {
        try {
            final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // A KeyStore must be loaded before any alias lookup; null means no stream or password,
            // which is how the Android Keystore is opened.
            keyStore.load(null);
            // A missing alias is a silent no-op, and a failed delete is only logged, so the caller
            // cannot tell whether the key was really removed.
            if (keyStore.containsAlias(biometricCipherKeyName)) {
                // Remove the old key
                try {
                    keyStore.deleteEntry(biometricCipherKeyName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new VaultError("BiometricCipherHelper.removeKey, " + e);
        }
    }

    // return an encryption cipher
    private static Cipher getCipher() throws VaultError {
        try {
            // The transformation comes out as "AES/GCM/NoPadding".
            String transformation = ENCRYPTION_ALGORITHM + "/" + ENCRYPTION_BLOCK_MODE + "/" + ENCRYPTION_PADDING;
            return Cipher.getInstance(transformation);
        } catch (Exception e) {
            throw new VaultError("BiometricCipherHelper.getCipher, " + e);
        }
    }

    // This function will create a new key if it doesn't already exist
    private static SecretKey getOrCreateKey(String biometricCipherKeyName, String deviceSecurityType, final Context context) throws VaultError {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // Check if a key with the same name exists in the KeyStore
            SecretKey secretKey = (SecretKey) keyStore.getKey(biometricCipherKeyName, null);

            // If the secretKey is null, create a new one
            if (secretKey == null) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(ENCRYPTION_ALGORITHM, "AndroidKeyStore");

                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(biometricCipherKeyName,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(ENCRYPTION_BLOCK_MODE)
                        .setEncryptionPaddings(ENCRYPTION_PADDING)
                        .setUserAuthenticationRequired(true); // Always set the key to require user authentication


                // On API 30+, a timeout of 0 means each use of the key needs its own
                // authentication. A deviceSecurityType matching none of the three strings adds no
                // parameters, and a null value throws, which ends up as a VaultError.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Device supports device credential auth; dynamically change auth options.
                    if (deviceSecurityType.equals("SystemPasscode")) {
                        builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_DEVICE_CREDENTIAL);
                    } else if (deviceSecurityType.equals("Biometrics")) {
                        builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
                    } else if (deviceSecurityType.equals("Both")) {
                        builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_DEVICE_CREDENTIAL | KeyProperties.AUTH_BIOMETRIC_STRONG);
                    }
                } else {
                    // Before API 30, -1 likewise demands authentication for every use of the key.
                    builder.setUserAuthenticationValidityDurationSeconds(-1);
                }

                // Once a new biometric is enrolled, the key becomes invalid; cipher.init then
                // throws KeyPermanentlyInvalidatedException, which the public methods report as
                // InvalidatedCredentialsError.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // setInvalidatedByBiometricEnrollment is only available on API 24+
                    builder.setInvalidatedByBiometricEnrollment(true);
                }

                final Device device = Device.getInstance();
                final boolean supportsHardwareKeyStore = device.hasSecureHardware(context);

                // If hardware keystore is available try to use it. If possible use strongbox keystore.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && supportsHardwareKeyStore) {
                    PackageManager pm = context.getPackageManager();
                    boolean isStrongBoxAvailable = pm.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE);
                    builder.setIsStrongBoxBacked(isStrongBoxAvailable);
                }

                keyGenerator.init(builder.build());

                // Generation happens only for a new alias. Later calls with a different
                // deviceSecurityType reuse the old key and its settings until removeKey runs.
                secretKey = keyGenerator.generateKey();
            }

            return secretKey;
        } catch (Exception e) {
            // Every failure here, including a ClassCastException when the alias holds a non-secret
            // key, is wrapped as a plain VaultError.
            throw new VaultError("BiometricCipherHelper.getOrCreateKey, " + e);
        }
    }

}
