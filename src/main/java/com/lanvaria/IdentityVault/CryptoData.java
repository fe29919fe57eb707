/*
 * Pairs ciphertext with its IV; getMasterKeyCryptoData fills both from Base64 preference entries.
 */
package com.lanvaria.IdentityVault;

/** Data encrypted with AES/GCM and the IV it was encrypted with. */
public class CryptoData {
    public final byte[] data;
    public final byte[] iv;

    public CryptoData(byte[] data, byte[] iv) {
        this.data = data;
        this.iv = iv;
    }
}
