/*
 * ERROR is 1 and DEBUG is 2; getValue gives the number that is compared with the configured
 * logging level.
 */
package com.lanvaria.IdentityVault;

/** Log levels; a lower value ranks first, so a configured level passes it and all before it. */
public enum IVLogType {
    ERROR(1),
    DEBUG(2);

    private final int value;

    IVLogType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
