/*
 * Carries one terminal action as a network payload made of an id, a session token, one constant of
 * a fixed action enum and an NBT compound of arguments. The stream codec writes these four fields
 * in a fixed order and decodes them in the same order, sending the action as its enum ordinal in
 * one unsigned byte. The compact constructor replaces null fields with defaults and copies the
 * tag, so every instance holds non-null values.
 */
package com.daltedex.network.terminal;

import com.daltedex.DalteDex;
import com.daltedex.item.PortableMapTerminalData;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record PortableMapTerminalActionPayload(UUID id, long sessionToken, Action action, CompoundTag data)
        implements CustomPacketPayload {
    public static final int MAX_TAG_BYTES = 1 << 20;
    public static final Type<PortableMapTerminalActionPayload> TYPE = new Type<>(
            DalteDex.id("portable_map_terminal_action"));

    /**
     * The wire format sends only the ordinal, so both ends need this exact list. Reordering or
     * inserting constants changes what an existing byte means. The 20 constants fit well inside
     * one byte.
     */
    public enum Action {
        SAVE,
        ACTIVATE,
        DEACTIVATE,
        SET_TARGET,
        SAVE_FAVORITE,
        DELETE_FAVORITE,
        RENAME_FAVORITE,
        REFRESH,
        INSTALL_BOARD,
        REMOVE_BOARD,
        SET_MAP_ROTATION,
        SET_MAP_VIEWPORT,
        CLOSE_MAP,
        SET_MAP_ENTITIES,
        TRACK_MAP_ENTITY,
        SELECT_CHANNEL,
        ADD_CHANNEL,
        REMOVE_CHANNEL,
        SET_VALUE,
        RENAME_DEVICE
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, PortableMapTerminalActionPayload> STREAM_CODEC =
            new StreamCodec<>() {
                // The supplier gives each decode its own accounter, capping one tag at
                // PortableMapTerminalData.maximumNbtBytes().
                private final StreamCodec<ByteBuf, CompoundTag> TAG_CODEC = ByteBufCodecs.compoundTagCodec(
                        () -> NbtAccounter.create(PortableMapTerminalData.maximumNbtBytes()));

                @Override
                public PortableMapTerminalActionPayload decode(RegistryFriendlyByteBuf buffer) {
                    UUID id = buffer.readUUID();
                    long token = buffer.readLong();
                    // An unsigned byte spans 0 to 255, but only 0 to 19 name an action; any higher
                    // index is rejected here instead of overrunning values().
                    int index = buffer.readUnsignedByte();
                    if (index >= Action.values().length) {
                        throw new IllegalArgumentException("Invalid portable terminal action");
                    }
                    return new PortableMapTerminalActionPayload(id, token, Action.values()[index],
                            TAG_CODEC.decode(buffer));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, PortableMapTerminalActionPayload payload) {
                    buffer.writeUUID(payload.id());
                    buffer.writeLong(payload.sessionToken());
                    // writeByte keeps the low 8 bits, which matches readUnsignedByte as long as
                    // there are fewer than 256 actions.
                    buffer.writeByte(payload.action().ordinal());
                    TAG_CODEC.encode(buffer, payload.data());
                }
            };

    public PortableMapTerminalActionPayload {
        if (id == null) {
            // A null id becomes a UUID built from two zero longs, so writeUUID always has a value
            // to write.
            id = new UUID(0, 0);
        }
        action = action == null ? Action.REFRESH : action;
        // The copy detaches the payload from the caller's tag, so later edits to that tag do not
        // change what is sent.
        data = data == null ? new CompoundTag() : data.copy();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
