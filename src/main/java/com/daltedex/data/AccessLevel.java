/*
 * Two access grants stored as their lowercase name; parse maps only case-insensitive "write" to
 * WRITE and any other text, null included, to READ.
 */
package com.daltedex.data;

import java.util.Locale;

public enum AccessLevel {
    READ, WRITE;

    public boolean canWrite() {
        return this == WRITE;
    }

    public static AccessLevel parse(String value) {
        return "write".equalsIgnoreCase(value) ? WRITE : READ;
    }

    public String serializedName() {
        return this.name().toLowerCase(Locale.ROOT);
    }
}
