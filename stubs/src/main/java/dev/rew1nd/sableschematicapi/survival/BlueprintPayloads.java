// Stand-in for Sable Schematic API: hashing of blueprint file bytes.
package dev.rew1nd.sableschematicapi.survival;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class BlueprintPayloads {
    private BlueprintPayloads() {
    }

    public static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
