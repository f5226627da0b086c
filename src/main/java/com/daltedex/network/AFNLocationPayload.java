package com.daltedex.network;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/**
 * Encoding rules for location values: a location is a Real value with exactly three finite,
 * in-bound components.
 */
public final class AFNLocationPayload {
    /** Largest accepted absolute coordinate. */
    public static final double MAX_ABSOLUTE_COORDINATE = 30_000_000.0D;

    /**
     * The nil UUID stands for a missing device and is never returned as a derived channel.
     */
    private static final UUID NIL = new UUID(0L, 0L);

    private AFNLocationPayload() {}

    public static boolean isLocation(AFNWirelessValue value) {
        // The size is checked before any get, so a list of fewer than three components cannot
        // throw.
        if (!(value instanceof AFNWirelessValue.Real real) || real.components().size() != 3) return false;
        List<Double> components = real.components();
        return validCoordinate(components.get(0))
            && validCoordinate(components.get(1))
            && validCoordinate(components.get(2));
    }

    public static Vec3 position(AFNWirelessValue value) {
        if (!(value instanceof AFNWirelessValue.Real real) || !isLocation(real)) return null;
        List<Double> components = real.components();
        return new Vec3(components.get(0), components.get(1), components.get(2));
    }

    /** Creates a full location value, or {@code null} for non-finite/out-of-bound coordinates. */
    public static AFNWirelessValue.Real value(Vec3 position) {
        if (position == null || !validCoordinate(position.x) || !validCoordinate(position.y) || !validCoordinate(position.z)) {
            return null;
        }
        return new AFNWirelessValue.Real(List.of(position.x, position.y, position.z));
    }

    private static boolean validCoordinate(double coordinate) {
        // Both bounds are inclusive: a coordinate of 30,000,000 passes, while 30,000,000.5 and NaN
        // do not.
        return Double.isFinite(coordinate) && Math.abs(coordinate) <= MAX_ABSOLUTE_COORDINATE;
    }

    /**
     * Derives a per-device location channel id from the namespace and device id; returns the nil
     * UUID for a missing device.
     */
    public static UUID channelId(UUID deviceId, String namespace) {
        if (deviceId == null || NIL.equals(deviceId)) return NIL;
        // A null namespace falls back to the default prefix. Any given namespace is used verbatim
        // with no separator, so it should carry its own trailing separator.
        String base = namespace == null ? "create_afn:location:" : namespace;
        UUID derived = UUID.nameUUIDFromBytes((base + deviceId).getBytes(StandardCharsets.UTF_8));
        // The channel id is name-based and deterministic, so the same namespace and device always
        // yield the same channel. If the hash ever yields nil, a substitute is built whose low bit
        // is forced on, so it can never be nil.
        return NIL.equals(derived)
            ? new UUID(4703532950489350484L, deviceId.getLeastSignificantBits() | 1L)
            : derived;
    }
}
