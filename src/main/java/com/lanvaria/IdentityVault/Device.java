/*
 * Tracks biometric lockout in one shared instance. A temporary lock expires 30 seconds after it is
 * set, and a permanent one lasts until cleared. hasSecureHardware decides between the strong and
 * the weak device security vault.
 */
package com.lanvaria.IdentityVault;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;

/** The device's security: secure key hardware, and the lockouts the biometric prompt reported. */
public class Device {
    /** A temporary lockout lasts this long, as on Android. */
    private static final long LOCKOUT_MS = 30_000;
    public static final Device device = new Device();
    /**
     * Boot-relative time from elapsedRealtime, so changing the wall clock cannot shorten a
     * lockout; 0 means no temporary lock.
     */
    private long lockedOutUntil;
    private boolean permanentlyLockedOut;

    public static Device getInstance() {
        return device;
    }

    public boolean hasSecureHardware(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_HARDWARE_KEYSTORE);
    }

    public boolean isLockedOutOfBiometrics() {
        // Example: a lock set at 100000 ms holds while elapsedRealtime is below 130000.
        return permanentlyLockedOut || SystemClock.elapsedRealtime() < lockedOutUntil;
    }

    public void setBiometricsLock() {
        lockedOutUntil = SystemClock.elapsedRealtime() + LOCKOUT_MS;
    }

    public void setPermanentBiometricsLock() {
        permanentlyLockedOut = true;
    }

    public void clearBiometricsLock() {
        lockedOutUntil = 0;
        permanentlyLockedOut = false;
    }
}
