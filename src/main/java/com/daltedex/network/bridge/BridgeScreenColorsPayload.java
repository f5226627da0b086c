/*
 * Defines three bridge screen palette messages, each addressed by block position and channel UUID.
 * Request carries only those, while Table and Update also carry a map from colour slot to colour
 * value. Table and Update share readMap and writeMap, which encode a VarInt count followed, per
 * entry, by the slot id (at most 32 characters) and the colour as a full int. Each map is passed
 * through BridgeScreenColors.sanitize at the end of readMap, in writeMap and in the Table and
 * Update constructors, so decoded and locally built maps are normalised the same way.
 */
package com.daltedex.network.bridge;

import com.daltedex.DalteDex;
import com.daltedex.bridge.model.BridgeScreenColorSlot;
import com.daltedex.bridge.model.BridgeScreenColors;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Bridge screen palette payloads: request, table and update. */
public final class BridgeScreenColorsPayload {
    private static final int MAX_ENTRIES = BridgeScreenColors.MAX_SLOTS;

    private BridgeScreenColorsPayload() {}

    public static Map<BridgeScreenColorSlot, Integer> readMap(RegistryFriendlyByteBuf buf) {
        // The declared count is capped at MAX_ENTRIES, so the loop reads at most that many entries
        // whatever number the sender wrote.
        int count = Math.min(MAX_ENTRIES, buf.readVarInt());
        // A LinkedHashMap keeps entries in wire order, and a slot sent twice keeps its later
        // colour.
        Map<BridgeScreenColorSlot, Integer> out = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            BridgeScreenColorSlot slot = BridgeScreenColorSlot.byId(buf.readUtf(32));
            // Every entry carries a colour, so it is consumed even for an unknown slot.
            int value = buf.readInt();
            // Entries whose id byId does not resolve, or whose value is negative, are dropped. The
            // rest keep only their low 24 bits, so 0x01ABCDEF becomes 0xABCDEF.
            if (slot != null && value >= 0) out.put(slot, value & 0xffffff);
        }
        return BridgeScreenColors.sanitize(out);
    }

    public static void writeMap(RegistryFriendlyByteBuf buf, Map<BridgeScreenColorSlot, Integer> colors) {
        var safe = BridgeScreenColors.sanitize(colors);
        // The count comes from the same sanitised map that forEach then walks, so the VarInt
        // always equals the number of entries written.
        buf.writeVarInt(safe.size());
        safe.forEach((slot, color) -> {
            // The 32 limit must match readUtf(32) in readMap. The colour is written unmasked,
            // which leaves readMap to drop negatives and mask the rest.
            buf.writeUtf(slot.id(), 32);
            buf.writeInt(color);
        });
    }

    public record Request(BlockPos pos, UUID channelId) implements CustomPacketPayload {
        public static final Type<Request> TYPE =
                new Type<>(DalteDex.id("bridge_screen_colors_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> STREAM_CODEC =
                new StreamCodec<>() {
                    @Override public Request decode(RegistryFriendlyByteBuf buf) {
                        return new Request(buf.readBlockPos(), buf.readUUID());
                    }

                    @Override public void encode(RegistryFriendlyByteBuf buf, Request msg) {
                        buf.writeBlockPos(msg.pos());
                        buf.writeUUID(msg.channelId());
                    }
                };

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Table(BlockPos pos, UUID channelId,
                        Map<BridgeScreenColorSlot, Integer> colors)
            implements CustomPacketPayload {
        public static final Type<Table> TYPE =
                new Type<>(DalteDex.id("bridge_screen_colors_table"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Table> STREAM_CODEC =
                new StreamCodec<>() {
                    @Override public Table decode(RegistryFriendlyByteBuf buf) {
                        return new Table(buf.readBlockPos(), buf.readUUID(), readMap(buf));
                    }

                    @Override public void encode(RegistryFriendlyByteBuf buf, Table msg) {
                        buf.writeBlockPos(msg.pos());
                        buf.writeUUID(msg.channelId());
                        writeMap(buf, msg.colors());
                    }
                };

        /**
         * Every Table, built in code or decoded, has its map sanitised here, on top of the
         * sanitising readMap has already done.
         */
        public Table {
            colors = BridgeScreenColors.sanitize(colors);
        }

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Update(BlockPos pos, UUID channelId,
                        Map<BridgeScreenColorSlot, Integer> colors)
            implements CustomPacketPayload {
        public static final Type<Update> TYPE =
                new Type<>(DalteDex.id("bridge_screen_colors_update"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Update> STREAM_CODEC =
                new StreamCodec<>() {
                    @Override public Update decode(RegistryFriendlyByteBuf buf) {
                        return new Update(buf.readBlockPos(), buf.readUUID(), readMap(buf));
                    }

                    @Override public void encode(RegistryFriendlyByteBuf buf, Update msg) {
                        buf.writeBlockPos(msg.pos());
                        buf.writeUUID(msg.channelId());
                        writeMap(buf, msg.colors());
                    }
                };

        public Update {
            colors = BridgeScreenColors.sanitize(colors);
        }

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
