/*
 * Keeps every set-up vault and its lock, unlock and error callbacks in static maps keyed by vault
 * key. Each JavaScript call goes to the vault whose key matches the passed config and fails if
 * setup has not run. setup checks the config saved under '<key>.config', then reuses or creates
 * the vault. create opens it, marks device security vaults that still need a prompt as pending,
 * and saves the config. Resuming locks each vault whose lockAfterBackgrounded elapsed, except
 * where its own prompt caused the pause.
 */
package com.lanvaria.IdentityVault;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import androidx.arch.core.util.Function;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/** Keeps the app's vaults by key, stores their configs, and sends their events to JavaScript. */
public class VaultManager {
    /**
     * Static, so a vault's fireLock, fireUnlock and fireError reach the callbacks without a
     * manager reference; the constructor resets all of these maps.
     */
    private static final HashMap<String, VaultBase> vaults = new HashMap<>();
    private static final HashMap<String, Function<Boolean, Void>> lockCallbacks = new HashMap<>();
    private static final HashMap<String, Function<Void, Void>> unlockCallbacks = new HashMap<>();
    private static final HashMap<String, Function<ErrorCallbackArgs, Void>> errorCallbacks = new HashMap<>();
    private static Function<IdentityVaultConfig, Void> configChangedCallback;
    /**
     * Application context from the last setup. While it is null, doesVaultExist answers false and
     * prefs cannot be read.
     */
    private Context context;
    /** When the app last went to the background; -1 while it is in front. */
    private long backgroundedAt = -1;

    /** A new manager belongs to a new start of the app: vaults are set up again from storage. */
    public VaultManager() {
        vaults.clear();
        lockCallbacks.clear();
        unlockCallbacks.clear();
        errorCallbacks.clear();
        configChangedCallback = null;
        // Otherwise the pending vault and the prompt-pause flags from the previous run would point
        // at discarded vaults.
        StateStore.pendingVault = null;
        StateStore.isBioAuth.clear();
    }

    public static VaultBase getVault(String key) {
        return vaults.get(key);
    }

    static void fireLock(String key, boolean timeout) {
        Function<Boolean, Void> callback = lockCallbacks.get(key);
        if (callback != null) {
            callback.apply(timeout);
        }
    }

    static void fireUnlock(String key) {
        Function<Void, Void> callback = unlockCallbacks.get(key);
        if (callback != null) {
            callback.apply(null);
        }
    }

    static void fireError(String key, VaultError error) {
        Function<ErrorCallbackArgs, Void> callback = errorCallbacks.get(key);
        if (callback != null) {
            callback.apply(new ErrorCallbackArgs(key, VaultErrors.toJSON(error)));
        }
    }

    public void setup(IdentityVaultConfig config, Activity activity) throws VaultError {
        context = activity.getApplicationContext();
        IdentityVaultConfig stored = storedConfig(config.key);
        // Only two DeviceSecurity configs with different deviceSecurityType count as a mismatch.
        // String.valueOf turns a null type into the text null, so null matches null.
        if (stored != null && "DeviceSecurity".equals(config.type) && "DeviceSecurity".equals(stored.type)
                && !String.valueOf(stored.deviceSecurityType).equals(String.valueOf(config.deviceSecurityType))) {
            throw new MismatchedDeviceSecurityVault(config);
        }
        VaultBase vault = vaults.get(config.key);
        // Same key and type: the existing vault keeps its values and lock state, and only its
        // config is replaced. A different type creates a new vault over the same stored entries.
        if (vault != null && vault.config.type.equals(config.type)) {
            vault.config = config;
        } else {
            create(config);
        }
    }

    /** Replaces a device security vault of another kind by an empty one for config. */
    public void migrateDeviceSecurityVault(IdentityVaultConfig config) throws VaultError {
        // The vault built from the stored config is used only to remove its biometric alias and
        // clear its entries. Being freshly built and locked, clear deletes its data and key
        // entries. An empty vault is then created for the new config.
        VaultBase old = newVault(storedConfig(config.key));
        BiometricCipherHelper.removeKey(old.biometricCypherKey);
        old.clear();
        create(config);
    }

    public boolean doesVaultExist(IdentityVaultConfig config) throws VaultError {
        // Looks for the saved config entry, which create never writes for InMemory vaults, so they
        // answer false.
        return context != null && prefs().contains(config.key + ".config");
    }

    public void clear(IdentityVaultConfig config) throws VaultError {
        vault(config).clear();
    }

    public String exportVault(IdentityVaultConfig config) throws VaultError {
        return vault(config).exportVault();
    }

    public void importVault(IdentityVaultConfig config, String json) throws VaultError {
        vault(config).importVault(json);
    }

    public boolean isEmpty(IdentityVaultConfig config) throws VaultError {
        return vault(config).isEmpty();
    }

    public boolean isLocked(IdentityVaultConfig config) throws VaultError {
        return vault(config).isLocked();
    }

    public String getKeys(IdentityVaultConfig config) throws VaultError {
        return vault(config).getKeys();
    }

    public String getValue(IdentityVaultConfig config, String key) throws VaultError {
        return vault(config).getValue(key);
    }

    public void setValue(IdentityVaultConfig config, String key, String value) throws VaultError {
        vault(config).setValue(key, value);
    }

    public void removeValue(IdentityVaultConfig config, String key) throws VaultError {
        vault(config).removeValue(key);
    }

    public IdentityVaultConfig getVaultConfig(IdentityVaultConfig config) throws VaultError {
        return vault(config).config;
    }

    public void lock(IdentityVaultConfig config) throws VaultError {
        vault(config).lock(false);
    }

    public void unlock(IdentityVaultConfig config) throws VaultError {
        vault(config).unlock();
    }

    public void setCustomPasscode(IdentityVaultConfig config, String passcode) throws VaultError {
        vault(config).setCustomPasscode(passcode);
    }

    public void updateConfig(IdentityVaultConfig config) throws VaultError {
        vault(config).config = config;
        // This also saves an InMemory config, which create never stores, so doesVaultExist turns
        // true for that vault afterwards.
        store(config);
        if (configChangedCallback != null) {
            configChangedCallback.apply(config);
        }
    }

    public void onConfigChanged(Function<IdentityVaultConfig, Void> callback) {
        configChangedCallback = callback;
    }

    public void onLock(IdentityVaultConfig config, Function<Boolean, Void> callback) {
        // One callback per vault key; a later registration replaces the earlier one.
        lockCallbacks.put(config.key, callback);
    }

    public void onUnlock(IdentityVaultConfig config, Function<Void, Void> callback) {
        unlockCallbacks.put(config.key, callback);
    }

    public void onError(IdentityVaultConfig config, Function<ErrorCallbackArgs, Void> callback) {
        errorCallbacks.put(config.key, callback);
    }

    public void vaultManagerAppEnteredBackground() {
        // A second background event before a resume moves the start time later.
        backgroundedAt = SystemClock.elapsedRealtime();
    }

    /**
     * Locks each vault that was in the background longer than its lockAfterBackgrounded; config,
     * the last one JavaScript passed, gives the time for its own vault. A pause that a vault's
     * biometric prompt caused does not count for that vault.
     */
    public void vaultManagerAppResumed(IdentityVaultConfig config) throws VaultError {
        // A resume without a recorded background does nothing.
        if (backgroundedAt < 0) {
            return;
        }
        long away = SystemClock.elapsedRealtime() - backgroundedAt;
        // Reset first, so a second resume does not lock again for the same pause.
        backgroundedAt = -1;
        for (VaultBase vault : vaults.values()) {
            // put resets the flag to false and returns the old value, so a prompt-caused pause is
            // skipped exactly once for that vault.
            if (Boolean.TRUE.equals(StateStore.isBioAuth.put(vault.config.key, false))) {
                continue;
            }
            // Example: after 45000 ms away, a lockAfterBackgrounded of 30000 locks the vault with
            // timeout true. A value of 60000 leaves it open, and null never locks.
            Long timeout = vault.config.key.equals(config.key) ? config.lockAfterBackgrounded : vault.config.lockAfterBackgrounded;
            if (timeout != null && away >= timeout && !vault.isLocked()) {
                vault.lock(true);
            }
        }
    }

    private VaultBase vault(IdentityVaultConfig config) throws VaultError {
        VaultBase vault = vaults.get(config.key);
        if (vault == null) {
            throw new VaultError("The vault '" + config.key + "' is not set up");
        }
        return vault;
    }

    private void create(IdentityVaultConfig config) throws VaultError {
        VaultBase vault = newVault(config);
        vault.open();
        // A strong vault needs a prompt only while no master key is stored. A weak vault always
        // needs one, because its unlockKey starts null.
        if (vault instanceof DeviceSecurityStrongVault && ((DeviceSecurityStrongVault) vault).getMasterKeyCryptoData() == null
                || vault instanceof DeviceSecurityWeakVault) {
            StateStore.pendingVault = vault;
        }
        // InMemory configs are not saved, so nothing of such a vault survives a restart.
        if (!"InMemory".equals(config.type)) {
            store(config);
        }
        // Put last: if open throws, the map keeps any earlier vault under this key.
        vaults.put(config.key, vault);
    }

    private VaultBase newVault(IdentityVaultConfig config) throws VaultError {
        switch (config.type) {
            case "SecureStorage":
            case "InMemory":
            case "CustomPasscode":
                return new VaultBase(config, context);
            case "DeviceSecurity":
                // The hardware check runs at each creation, so the same stored entries may back
                // either subclass.
                return Device.getInstance().hasSecureHardware(context)
                        ? new DeviceSecurityStrongVault(config, context)
                        : new DeviceSecurityWeakVault(config, context);
            default:
                throw new InvalidArgumentsError("Unknown vault type '" + config.type + "'");
        }
    }

    private void store(IdentityVaultConfig config) throws VaultError {
        // Saved under '<key>.config' in the file VaultBase uses, beside the vault's own entries.
        prefs().edit().putString(config.key + ".config", config.toJSONObject().toString()).apply();
    }

    private IdentityVaultConfig storedConfig(String key) throws VaultError {
        String json = prefs().getString(key + ".config", null);
        try {
            // A saved config that lacks key or type, or cannot be parsed, surfaces here as code 0.
            return json == null ? null : new IdentityVaultConfig(new JSONObject(json));
        } catch (JSONException e) {
            throw new VaultError("VaultManager.storedConfig, " + e);
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(VaultBase.PREFERENCES, Context.MODE_PRIVATE);
    }
}
