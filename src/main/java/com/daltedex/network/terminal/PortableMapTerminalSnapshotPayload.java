/*
 * Carries a terminal snapshot: an id, a session token, an NBT data tag, up to 64 location views,
 * two flags, a status key and an open-map flag. Encode and decode walk the fields in the same
 * fixed order. The compact constructors of the record and of LocationView bound every list and
 * string and clamp the numbers. Both locally built and decoded instances therefore meet the limits
 * the codec relies on.
 */
package com.daltedex.network.terminal;

import com.daltedex.DalteDex;
import com.daltedex.item.PortableMapTerminalData;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record PortableMapTerminalSnapshotPayload(
        UUID id,
        long sessionToken,
        CompoundTag data,
        List<LocationView> locations,
        boolean canWrite,
        boolean credentialReady,
        String statusKey,
        boolean openMap) implements CustomPacketPayload {
    /**
     * MAX_LOCATIONS caps the list when a snapshot is built and the count accepted on decode. The
     * string limits count chars and are used both by the cleaning helpers and by readUtf/writeUtf.
     */
    public static final int MAX_LOCATIONS = 64;
    public static final int MAX_DIMENSION = 128;
    public static final int MAX_LABEL = 64;
    public static final int MAX_STATUS = 128;
    public static final Type<PortableMapTerminalSnapshotPayload> TYPE = new Type<>(
            DalteDex.id("portable_map_terminal_snapshot"));
    /**
     * Shared by encode and decode; the supplier hands each decode a fresh accounter capped at
     * PortableMapTerminalData.maximumNbtBytes().
     */
    private static final StreamCodec<ByteBuf, CompoundTag> TAG_CODEC = ByteBufCodecs.compoundTagCodec(
            () -> NbtAccounter.create(PortableMapTerminalData.maximumNbtBytes()));
    public static final StreamCodec<RegistryFriendlyByteBuf, PortableMapTerminalSnapshotPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public PortableMapTerminalSnapshotPayload decode(RegistryFriendlyByteBuf buffer) {
                    UUID id = buffer.readUUID();
                    long token = buffer.readLong();
                    CompoundTag data = TAG_CODEC.decode(buffer);
                    int locationCount = buffer.readVarInt();
                    // The count is checked before the ArrayList is sized, so a huge or negative
                    // varint cannot drive the allocation.
                    if (locationCount < 0 || locationCount > MAX_LOCATIONS) {
                        throw new IllegalArgumentException("Invalid portable terminal location count");
                    }
                    List<LocationView> locations = new ArrayList<>(locationCount);
                    for (int index = 0; index < locationCount; index++) {
                        locations.add(LocationView.decode(buffer));
                    }
                    // Java evaluates arguments left to right, so the reads run in the order encode
                    // writes: canWrite, credentialReady, statusKey, then openMap.
                    return new PortableMapTerminalSnapshotPayload(id, token, data, locations,
                            buffer.readBoolean(), buffer.readBoolean(), buffer.readUtf(MAX_STATUS),
                            buffer.readBoolean());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, PortableMapTerminalSnapshotPayload payload) {
                    buffer.writeUUID(payload.id());
                    buffer.writeLong(payload.sessionToken());
                    TAG_CODEC.encode(buffer, payload.data());
                    buffer.writeVarInt(payload.locations().size());
                    for (LocationView location : payload.locations()) {
                        location.encode(buffer);
                    }
                    buffer.writeBoolean(payload.canWrite());
                    buffer.writeBoolean(payload.credentialReady());
                    // cleanStatus has already cut the key to at most 128 chars, so this length
                    // limit is met.
                    buffer.writeUtf(payload.statusKey(), MAX_STATUS);
                    buffer.writeBoolean(payload.openMap());
                }
            };

    public PortableMapTerminalSnapshotPayload {
        if (id == null) {
            id = new UUID(0, 0);
        }
        data = data == null ? new CompoundTag() : data.copy();
        List<LocationView> safe = locations == null ? List.of() : locations;
        // For example, 70 locations keep the first 64. List.copyOf returns an unmodifiable list
        // and throws if any element is null.
        locations = List.copyOf(safe.subList(0, Math.min(MAX_LOCATIONS, safe.size())));
        statusKey = cleanStatus(statusKey);
    }

    /**
     * Convenience form for snapshots that do not ask to open the map; openMap is false.
     */
    public PortableMapTerminalSnapshotPayload(UUID id, long sessionToken, CompoundTag data,
            List<LocationView> locations, boolean canWrite, boolean credentialReady, String statusKey) {
        this(id, sessionToken, data, locations, canWrite, credentialReady, statusKey, false);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Drops ISO control characters and stops once 128 chars are kept; for example "a\nb" becomes
     * "ab". Unlike LocationView.clean, it keeps '§'.
     */
    private static String cleanStatus(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (int index = 0; index < value.length() && result.length() < MAX_STATUS; index++) {
            char current = value.charAt(index);
            if (!Character.isISOControl(current)) {
                result.append(current);
            }
        }
        return result.toString();
    }

    /**
     * One location entry; its constructor normalises every field so that encode never writes an
     * out-of-range value.
     */
    public record LocationView(UUID sourceDeviceId, UUID sourceChannelId, String dimension,
            double x, double y, double z, String label, int strength, long revision, boolean local) {
        public LocationView {
            sourceDeviceId = sourceDeviceId == null ? new UUID(0, 0) : sourceDeviceId;
            sourceChannelId = sourceChannelId == null ? new UUID(0, 0) : sourceChannelId;
            dimension = clean(dimension, MAX_DIMENSION);
            label = clean(label, MAX_LABEL);
            // NaN and infinite coordinates become 0.0, so decoded and encoded doubles are always
            // finite.
            x = Double.isFinite(x) ? x : 0.0D;
            y = Double.isFinite(y) ? y : 0.0D;
            z = Double.isFinite(z) ? z : 0.0D;
            // Clamps strength to 0..15 so it fits the single byte it is written as; 20 becomes 15
            // and -3 becomes 0.
            strength = Math.max(0, Math.min(15, strength));
            revision = Math.max(0L, revision);
        }

        /**
         * Skips control characters and the '§' formatting prefix, and stops once maximum chars are
         * kept; for example "§aHome" becomes "aHome".
         */
        private static String clean(String value, int maximum) {
            if (value == null) {
                return "";
            }
            StringBuilder result = new StringBuilder();
            for (int index = 0; index < value.length() && result.length() < maximum; index++) {
                char current = value.charAt(index);
                if (!Character.isISOControl(current) && current != '§') {
                    result.append(current);
                }
            }
            return result.toString();
        }

        /**
         * Reads in the order encode writes. Strength arrives as 0..255 and the constructor clamps
         * it to 15.
         */
        private static LocationView decode(RegistryFriendlyByteBuf buffer) {
            return new LocationView(buffer.readUUID(), buffer.readUUID(), buffer.readUtf(MAX_DIMENSION),
                    buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                    buffer.readUtf(MAX_LABEL), buffer.readUnsignedByte(),
                    buffer.readLong(), buffer.readBoolean());
        }

        private void encode(RegistryFriendlyByteBuf buffer) {
            buffer.writeUUID(sourceDeviceId);
            buffer.writeUUID(sourceChannelId);
            buffer.writeUtf(dimension, MAX_DIMENSION);
            buffer.writeDouble(x);
            buffer.writeDouble(y);
            buffer.writeDouble(z);
            buffer.writeUtf(label, MAX_LABEL);
            buffer.writeByte(strength);
            buffer.writeLong(revision);
            buffer.writeBoolean(local);
        }
    }

    private static final class PortableMapTerminalServiceBridge {
        private static final int MAX_LOCATIONS = PortableMapTerminalSnapshotPayload.MAX_LOCATIONS;

    }
}
