package com.lanvaria.IdentityVault;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import java.util.concurrent.Executor;

import javax.crypto.Cipher;

/**
 * Hosts the BiometricPrompt for the vault named by the "key" extra. On success it returns
 * RESULT_OK. On failure it returns RESULT_CANCELED with an "errorJson" extra.
 */
public class BiometricPromptActivity extends AppCompatActivity {
    private VaultBase vault;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        String vaultKey = getIntent().getStringExtra("key");
        // Get the correct vault
        vault = VaultManager.getVault(vaultKey);
        // Use a pending vault instead if its authentication was not completed
        VaultBase pendingVault = StateStore.pendingVault;
        // A pending vault is used only when its setup is unfinished. That means a strong vault
        // without a master key cipher, or a weak vault not yet authed.
        if (pendingVault != null) {
            if (pendingVault instanceof DeviceSecurityStrongVault) {
                DeviceSecurityStrongVault deviceSecurityStrongVault = (DeviceSecurityStrongVault) pendingVault;
                // If the master key encryption never completed we need to complete it
                if(deviceSecurityStrongVault.masterKeyCipher == null) {
                    vault = deviceSecurityStrongVault; // switch to the master key not encrypted
                }
            }
            if (pendingVault instanceof DeviceSecurityWeakVault) {
                DeviceSecurityWeakVault deviceSecurityWeakVault = (DeviceSecurityWeakVault) pendingVault;
                // If the weak auth vault didnt complete the process, use it instead
                if (!deviceSecurityWeakVault.isAuthed()) {
                    vault = deviceSecurityWeakVault;
                }
            }
        }

        // clear the title
        setTitle(null);

        // Made on every create: after a recreation this hands the running prompt's result to
        // this activity.
        biometricPrompt = createBiometricPrompt();

        // Saved state means the activity was recreated. Returning here avoids starting a second
        // authentication.
        if (b != null) {
            return;
        }

        // Must run after the vault is chosen, because the allowed authenticators depend on the
        // vault type.
        promptInfo = createPromptInfo(vault.config);

        // Kick off a request:
        authenticate();
    }

    private void authenticate() {
        try {
            // A recorded lockout skips the prompt. The error goes to the catch below and is
            // returned as the result.
            if (Device.getInstance().isLockedOutOfBiometrics()) {
                throw new BiometricsLockedOutError();
            }
            StateStore.isBioAuth.put(vault.config.key, true);

            if (vault instanceof DeviceSecurityStrongVault) {
                final DeviceSecurityStrongVault deviceSecurityStrongVault = (DeviceSecurityStrongVault) vault;
                Cipher cipher;

                // Three ways to get a cipher. With paired keys, decrypt using the stored IV. With
                // existing master key data, decrypt using its IV. Otherwise, encrypt for a
                // first-time user.
                if (deviceSecurityStrongVault.isAESPairedKeyEncrypted()) {
                    String ivString = deviceSecurityStrongVault.getIVString();
                    // If this is already encrypted we can try to use the keypair
                    // Use the stored iv here
                    cipher = PairedAESKeysHelper.getDecryptionCipher(vault.biometricCypherKey, ivString);
                } else {
                    CryptoData cryptoData = deviceSecurityStrongVault.getMasterKeyCryptoData();
                    if (cryptoData != null) {
                        // User already has encryped data in storage
                        cipher = BiometricCipherHelper.getCypherForDecryption(vault.biometricCypherKey, vault.config.deviceSecurityType, cryptoData.iv, this);
                    } else {
                        // Need to encrypt first time user
                        cipher = BiometricCipherHelper.getCypherForEncryption(vault.biometricCypherKey, vault.config.deviceSecurityType, this);
                    }
                }
                // Authenticate passing cipher if using a device security strong vault
                biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));
            } else {
                // Not using DeviceSecurityVault so do not pass the cipher
                biometricPrompt.authenticate(promptInfo);
            }
        } catch (VaultError error) {
            // If the user needs to re-enroll their biometrics
            if (error instanceof InvalidatedCredentialsError) {
                // Clear the vault and remove the bioAuth key
                try {
                    // After an invalidated key, the vault is cleared and the key removed so the
                    // next attempt creates a new key. A cleanup failure is only logged; the
                    // original error is still returned.
                    vault.clear();
                    BiometricCipherHelper.removeKey(vault.biometricCypherKey);
                } catch (VaultError e) {
                    e.printStackTrace();
                }
            }
            vault.handleError(error);
            // Print the error number
            System.out.println(error.getErrorCode());

            Intent resultIntent = new Intent();
            // Add information about the error to return it to the user
            resultIntent.putExtra("errorJson", VaultErrors.toJSON(error).toString());

            // The result must be set before finish() or the caller does not receive it.
            setResult(RESULT_CANCELED, resultIntent);
            // handle the error
            finish();
        }
    }

    private BiometricPrompt createBiometricPrompt() {
        // Callbacks are posted to the main thread, where setResult and finish are called.
        Handler handler = new Handler(Looper.getMainLooper());

        Executor executor = handler::post;

        BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                onPromptError(errorCode, errString);
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // Errors from storing the cipher or auth state become a canceled result instead of
                // escaping the callback.
                try {
                    onPromptSuccess(result);
                } catch (VaultError e) {
                    Intent resultIntent = new Intent();
                    // Add information about the error to return it to the user
                    resultIntent.putExtra("errorJson", VaultErrors.toJSON(e).toString());

                    setResult(RESULT_CANCELED, resultIntent);
                    // handle the error
                    finish();
                }
            }

        };

        return new BiometricPrompt(this, executor, callback);
    }

    private BiometricPrompt.PromptInfo createPromptInfo(IdentityVaultConfig config) {
        // Strong vaults pass a CryptoObject, which is why they are limited to BIOMETRIC_STRONG and
        // device credential.
        boolean vaultIsSecure = vault instanceof DeviceSecurityStrongVault;
        BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder()
                .setConfirmationRequired(false);

        if (config.androidBiometricsPromptDescription != null) {
            builder.setDescription(config.androidBiometricsPromptDescription);
        }
        if (config.androidBiometricsPromptSubtitle != null) {
            builder.setSubtitle(config.androidBiometricsPromptSubtitle);
        }
        if (config.androidBiometricsPromptTitle != null) {
            builder.setTitle(config.androidBiometricsPromptTitle);
        }

        // If no branch matches, no authenticators are set. A null deviceSecurityType throws here.
        if (vault.config.deviceSecurityType.equals("SystemPasscode")) {
            // The following two options are mutually exclusive
            if (vaultIsSecure) {
                builder.setAllowedAuthenticators(BiometricManager.Authenticators.DEVICE_CREDENTIAL);
            } else {
                builder.setAllowedAuthenticators(BiometricManager.Authenticators.DEVICE_CREDENTIAL | BiometricManager.Authenticators.BIOMETRIC_WEAK);
            }
        } else if (vault.config.deviceSecurityType.equals("Biometrics")) {
            if (vaultIsSecure) {
                // Specifically only accept Strong biometric auth for secure vaults
                builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
            } else {
                builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.BIOMETRIC_WEAK);
            }
            // BiometricPrompt requires a negative button text when device credential is not
            // allowed. It rejects one when it is allowed, so the text is set only in this branch.
            builder.setNegativeButtonText(config.androidBiometricsNegativeButtonText);
        } else if (vault.config.deviceSecurityType.equals("Both")) {
            if (vaultIsSecure) {
                builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
            } else {
                builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
            }
        }

        return builder.build();

    }

    private void onPromptError(int errorCode, CharSequence errString) {

        VaultError error;
        //  (Also note that ERROR_NO_BIOMETRICS includes the case where a fingerprint scanner is not available so we only throw a Sensor Not Available error if errorCode is 12)
        if (errorCode == BiometricPrompt.ERROR_CANCELED || errorCode == BiometricPrompt.ERROR_USER_CANCELED || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
            error = new UserCanceledAuthError();
        } else if (errorCode == BiometricPrompt.ERROR_LOCKOUT) {
            // Temporary and permanent lockouts are recorded separately on Device. Both are
            // reported as BiometricsLockedOutError.
            Device.device.setBiometricsLock();
            error = new BiometricsLockedOutError();
        } else if (errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
            Device.device.setPermanentBiometricsLock();
            error = new BiometricsLockedOutError();
        } else if (errorCode == BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL || errorCode == BiometricPrompt.ERROR_NO_BIOMETRICS) {
            error = new BiometricsNotEnabledError();
        } else if (errorCode == BiometricPrompt.ERROR_HW_NOT_PRESENT) {
            error = new SecurityNotAvailableError();
        } else {
            error = new VaultError(errString.toString());
        }

        vault.handleError(error);

        Intent resultIntent = new Intent();
        // Add information about the error to return it to the user
        resultIntent.putExtra("errorJson", VaultErrors.toJSON(error).toString());

        setResult(RESULT_CANCELED, resultIntent);
        // handle the error
        finish();
    }

    private void onPromptSuccess(@NonNull BiometricPrompt.AuthenticationResult result) throws VaultError {
        // A successful prompt ends any recorded lockout. getCryptoObject() is read only for strong
        // vaults, which always passed a cipher.
        Device.device.clearBiometricsLock();
        if (vault instanceof DeviceSecurityStrongVault) {
            // Copy the cipher so the baseVault can use it
            ((DeviceSecurityStrongVault) vault).setMasterKeyCipher(result.getCryptoObject().getCipher());
        } else if (vault instanceof DeviceSecurityWeakVault) {
            ((DeviceSecurityWeakVault) vault).setAuthed();
        }
        setResult(RESULT_OK);
        finish();
    }

}
