package com.daltedex.api.channel;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

/**
 * Stable AFN addressing identity. This is independent of mutable Create frequency
 * items and therefore survives frequency changes.
 */
public record ChannelIdentity(UUID deviceId, UUID channelId) {
    /**
     * The all-zero UUID is refused as either id.
     */
    private static final UUID NIL = new UUID(0L, 0L);

    public ChannelIdentity {
        deviceId = requireId(deviceId, "device");
        channelId = requireId(channelId, "channel");
    }

    public static ChannelIdentity random() {
        return new ChannelIdentity(UUID.randomUUID(), UUID.randomUUID());
    }

    /**
     * Derives a stable channel identity within a device namespace.
     *
     * <p>User-supplied names are therefore never global identifiers; changing only the local name
     * moves the endpoint to a different channel.</p>
     */
    public static ChannelIdentity named(UUID deviceId, String localName) {
        UUID safeDevice = requireId(deviceId, "device");
        String safeName = Objects.requireNonNull(localName, "localName").strip();
        // The length is measured in code points after stripping, so " a " counts as 1 and a name
        // of only spaces is rejected.
        if (safeName.isEmpty() || safeName.codePointCount(0, safeName.length()) > 128) {
            throw new IllegalArgumentException("AFN channel local name must contain 1 to 128 characters");
        }
        // Including the device id means that the same name on two devices gives two different
        // channels.
        UUID derived = UUID.nameUUIDFromBytes(("create_afn:public-channel:" + safeDevice + ":" + safeName)
                .getBytes(StandardCharsets.UTF_8));
        // Keeps the identity valid, since the constructor refuses an all-zero derived channel id.
        if (NIL.equals(derived)) derived = new UUID(4703532911717076529L, safeDevice.getLeastSignificantBits() | 1L);
        return new ChannelIdentity(safeDevice, derived);
    }

    private static UUID requireId(UUID value, String name) {
        if (value == null || NIL.equals(value)) {
            throw new IllegalArgumentException("AFN channel " + name + " id must be a non-zero UUID");
        }
        return value;
    }
}
