/*
 * Keeps a vault's values in a map while it is unlocked. They are stored in SharedPreferences as
 * one AES/GCM-encrypted JSON object under '<vault key>.data', written as Base64 IV, a colon and
 * Base64 ciphertext. key is the current encryption key and unlockKey the key the next unlock uses;
 * lock drops both along with the values. SecureStorage uses a Keystore key, InMemory a fresh
 * random key with no storage, and CustomPasscode a PBKDF2 key. Every change re-encrypts the whole
 * map.
 */
package com.lanvaria.IdentityVault;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A vault of string values under string keys, kept encrypted with AES/GCM under the vault's own
 * key. SecureStorage never locks; InMemory keeps nothing in storage and loses its values when it
 * locks; CustomPasscode unlocks with the key derived from its passcode; the device security
 * subclasses unlock after a biometric prompt.
 */
public class VaultBase {
    /**
     * One preferences file for all vaults and VaultManager; name prefixes each entry with the
     * vault key.
     */
    static final String PREFERENCES = "IdentityVault";
    private static final SecureRandom random = new SecureRandom();

    /**
     * Not final: VaultManager.setup and updateConfig replace it in place, and its type is read
     * again at every call.
     */
    public IdentityVaultConfig config;
    /** The Android Keystore alias of the key the biometric prompt unlocks. */
    public final String biometricCypherKey;
    protected final SharedPreferences prefs;
    /** The key the values are encrypted with while the vault is unlocked; null while locked. */
    private SecretKey key;
    /** The key that the next unlock will use: from the passcode or the biometric prompt. */
    protected SecretKey unlockKey;
    /**
     * Insertion order is kept, so getKeys and exportVault list names in the order they were first
     * added.
     */
    private final Map<String, String> values = new LinkedHashMap<>();

    VaultBase(IdentityVaultConfig config, Context context) {
        this.config = config;
        this.biometricCypherKey = config.key + ".biometric";
        this.prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Leaves the vault as setup does: SecureStorage and InMemory open, the others locked. */
    void open() throws VaultError {
        // Example: SecureStorage opens with its Keystore key and InMemory with a new random key.
        // CustomPasscode and DeviceSecurity stay locked, because keyForUnlock would throw while
        // unlockKey is null.
        if (!canLock() || isInMemory()) {
            unlockWith(keyForUnlock());
        }
    }

    boolean isLocked() {
        return key == null;
    }

    /**
     * A SecureStorage vault ignores lock and fires no event. Otherwise both keys are dropped, so
     * the next unlock needs a new passcode or prompt, and an InMemory vault's values are gone for
     * good.
     */
    void lock(boolean timeout) {
        if (!canLock()) {
            return;
        }
        key = null;
        unlockKey = null;
        values.clear();
        VaultManager.fireLock(config.key, timeout);
    }

    /**
     * Already unlocked: nothing is decrypted, but the unlock event still fires.
     */
    void unlock() throws VaultError {
        if (key == null) {
            unlockWith(keyForUnlock());
        }
        VaultManager.fireUnlock(config.key);
    }

    /**
     * Returns null both for a name never set and for a removed one.
     */
    String getValue(String name) throws VaultError {
        checkUnlocked();
        return values.get(name);
    }

    /**
     * Each change rewrites the whole encrypted map, with a fresh IV from the cipher.
     */
    void setValue(String name, String value) throws VaultError {
        checkUnlocked();
        values.put(name, value);
        save();
    }

    void removeValue(String name) throws VaultError {
        checkUnlocked();
        values.remove(name);
        save();
    }

    /**
     * Example: after setValue of a and then b, the result is ["a","b"].
     */
    String getKeys() throws VaultError {
        checkUnlocked();
        return new JSONArray(values.keySet()).toString();
    }

    boolean isEmpty() throws VaultError {
        checkUnlocked();
        return values.isEmpty();
    }

    String exportVault() throws VaultError {
        checkUnlocked();
        return new JSONObject(values).toString();
    }

    void importVault(String json) throws VaultError {
        checkUnlocked();
        try {
            JSONObject imported = new JSONObject(json);
            // Reached only after the text parsed, so malformed JSON leaves the old values in place
            // and throws code 1.
            values.clear();
            putAll(imported);
        } catch (JSONException e) {
            throw new InvalidArgumentsError("importVault needs a JSON object of strings: " + e.getLocalizedMessage());
        }
        save();
    }

    /** Removes every value; a locked vault also forgets its stored keys and starts over. */
    public void clear() throws VaultError {
        values.clear();
        // An unlocked vault saves the now empty map under its current key. A locked vault has no
        // key to encrypt with, so it deletes its entries and unlockKey instead, and the next
        // passcode or prompt starts fresh.
        if (key != null) {
            save();
        } else {
            unlockKey = null;
            SharedPreferences.Editor editor = prefs.edit();
            for (String part : new String[]{"data", "salt", "masterKey", "masterKeyIv", "pairedKey", "pairedIv"}) {
                editor.remove(name(part));
            }
            editor.apply();
        }
    }

    /**
     * Derives a 256-bit key with PBKDF2-HMAC-SHA256 over 10000 iterations and a per-vault 16-byte
     * salt made on the first call. The same passcode and salt always give the same key, which lets
     * a later call reopen the stored data.
     */
    void setCustomPasscode(String passcode) throws VaultError {
        String salt = prefs.getString(name("salt"), null);
        if (salt == null) {
            salt = encode(randomBytes(16));
            prefs.edit().putString(name("salt"), salt).apply();
        }
        SecretKey derived;
        try {
            PBEKeySpec spec = new PBEKeySpec(passcode.toCharArray(), decode(salt), 10000, 256);
            byte[] bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            derived = new SecretKeySpec(bytes, "AES");
        } catch (Exception e) {
            throw new VaultError("VaultBase.setCustomPasscode, " + e);
        }
        if (key != null) {
            // An open vault takes the new passcode.
            key = derived;
            // Re-encrypted now, so the old passcode no longer decrypts the stored data.
            save();
            return;
        }
        String stored = prefs.getString(name("data"), null);
        // A wrong passcode fails the GCM tag check here rather than at unlock. While nothing is
        // stored yet, any passcode is accepted.
        if (stored != null) {
            try {
                decrypt(derived, stored);
            } catch (VaultError e) {
                throw new VaultError("Invalid passcode");
            }
        }
        // The vault stays locked; unlock must still be called to load the values.
        unlockKey = derived;
    }

    /**
     * Goes to the error callback registered under this vault's key; with none registered, the
     * error is dropped.
     */
    public void handleError(VaultError error) {
        VaultManager.fireError(config.key, error);
    }

    private boolean canLock() {
        return !"SecureStorage".equals(config.type);
    }

    private boolean isInMemory() {
        return "InMemory".equals(config.type);
    }

    /**
     * Example: a CustomPasscode vault locked by timeout has unlockKey null, so unlock throws the
     * passcode message until setCustomPasscode runs again.
     */
    private SecretKey keyForUnlock() throws VaultError {
        if (isInMemory()) {
            return new SecretKeySpec(randomBytes(32), "AES");
        }
        if (!canLock()) {
            return storageKey();
        }
        if (unlockKey == null) {
            throw new VaultError("CustomPasscode".equals(config.type)
                    ? "Set the custom passcode before unlocking"
                    : "Unlocking needs a successful biometric prompt first");
        }
        return unlockKey;
    }

    private void unlockWith(SecretKey unlocking) throws VaultError {
        // InMemory never reads storage, so each of its unlocks starts empty.
        String stored = isInMemory() ? null : prefs.getString(name("data"), null);
        // Cleared before decrypting. If decryption throws, the map stays empty and key stays null,
        // so the vault remains locked.
        values.clear();
        if (stored != null) {
            try {
                putAll(new JSONObject(new String(decrypt(unlocking, stored), StandardCharsets.UTF_8)));
            } catch (JSONException e) {
                throw new VaultError("VaultBase.unlock, " + e);
            }
        }
        key = unlocking;
        if (stored == null) {
            // The first unlock stores the empty vault, which a later passcode is checked against.
            save();
        }
    }

    private void putAll(JSONObject json) throws JSONException {
        for (Iterator<String> names = json.keys(); names.hasNext(); ) {
            String name = names.next();
            // getString turns numbers and booleans into their text, so imported values need not be
            // JSON strings.
            values.put(name, json.getString(name));
        }
    }

    private void checkUnlocked() throws VaultError {
        if (key == null) {
            throw new VaultError("The vault '" + config.key + "' is locked");
        }
    }

    /**
     * Needs key to be set; callers reach it only once the vault is unlocked or right after key was
     * assigned.
     */
    private void save() throws VaultError {
        if (isInMemory()) {
            return;
        }
        byte[] plain = new JSONObject(values).toString().getBytes(StandardCharsets.UTF_8);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] data = cipher.doFinal(plain);
            // The colon separates IV and ciphertext, and Base64 output never contains one, so
            // decrypt's split gives exactly two parts.
            prefs.edit().putString(name("data"), encode(cipher.getIV()) + ":" + encode(data)).apply();
        } catch (Exception e) {
            throw new VaultError("VaultBase.save, " + e);
        }
    }

    /**
     * Every failure, a wrong key's tag mismatch included, becomes one generic VaultError, which
     * setCustomPasscode turns into Invalid passcode.
     */
    private static byte[] decrypt(SecretKey key, String stored) throws VaultError {
        try {
            String[] parts = stored.split(":");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, decode(parts[0])));
            return cipher.doFinal(decode(parts[1]));
        } catch (Exception e) {
            throw new VaultError("The vault's data cannot be decrypted with this key");
        }
    }

    /** The Android Keystore key, made on first use, that keeps a vault needing no user action. */
    protected SecretKey storageKey() throws VaultError {
        // The alias is '<vault key>.storage', so each vault has its own Keystore key. The key is
        // built without requiring user authentication, so SecureStorage and the weak device vault
        // can use it at any time.
        String alias = name("storage");
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            SecretKey stored = (SecretKey) keyStore.getKey(alias, null);
            if (stored != null) {
                return stored;
            }
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            return generator.generateKey();
        } catch (Exception e) {
            throw new UnexpectedKeystoreError("VaultBase.storageKey, " + e);
        }
    }

    /**
     * Example: vault key auth with part data gives auth.data, in the same file as VaultManager's
     * auth.config.
     */
    protected String name(String part) {
        return config.key + "." + part;
    }

    protected static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    protected static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    protected static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
