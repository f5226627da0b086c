/*
 * Carries one mailbox GUI action from client to server. The block position and session token
 * identify the open screen, the action selects what to do, and the tag, statement, optional
 * network id and enabled flag carry its arguments. The codec writes the fields in a fixed order
 * that decode reads back, and the enabled flag is on the wire only for LONG_SIGNAL. The compact
 * constructor replaces a null action, tag or statement, so the codec and the handlers always see
 * non-null values for those three.
 */
package com.daltedex.network.logistics;

import com.daltedex.DalteDex;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record LogisticsMailboxActionPayload(BlockPos pos,
                                            long sessionToken,
                                            Action action,
                                            CompoundTag data,
                                            String statement,
                                            UUID network,
                                            boolean enabled) implements CustomPacketPayload {
    /**
     * Longest statement, in characters, that the codec reads and writes below.
     */
    public static final int MAX_STATEMENT = 2048;
    public static final Type<LogisticsMailboxActionPayload> TYPE =
        new Type<>(DalteDex.id("logistics_mailbox_action"));

    /**
     * NBT decoding is capped by an accounter quota of 128 * 1024 = 131072 bytes per tag.
     */
    private static final StreamCodec<ByteBuf, CompoundTag> TAG_CODEC =
        ByteBufCodecs.compoundTagCodec(() -> NbtAccounter.create(128 * 1024));

    public static final StreamCodec<RegistryFriendlyByteBuf, LogisticsMailboxActionPayload> STREAM_CODEC =
        new StreamCodec<>() {
            @Override
            public LogisticsMailboxActionPayload decode(RegistryFriendlyByteBuf buffer) {
                BlockPos pos = buffer.readBlockPos();
                long token = buffer.readLong();
                // The action travels as its ordinal in one unsigned byte (0..255). Any value at or
                // past the enum size is rejected here, before it can index Action.values().
                int actionIndex = buffer.readUnsignedByte();
                if (actionIndex >= Action.values().length) {
                    throw new IllegalArgumentException("Invalid logistics action");
                }
                CompoundTag data = TAG_CODEC.decode(buffer);
                String statement = buffer.readUtf(MAX_STATEMENT);
                // A boolean presence flag comes before the UUID, so a null network costs a single
                // byte.
                UUID network = buffer.readBoolean() ? buffer.readUUID() : null;
                // Short-circuit evaluation means readBoolean runs only when the action is
                // LONG_SIGNAL. This matches encode, which writes that flag only for LONG_SIGNAL,
                // and every other action decodes with enabled set to false.
                boolean enabled = actionIndex == Action.LONG_SIGNAL.ordinal() && buffer.readBoolean();
                return new LogisticsMailboxActionPayload(
                    pos, token, Action.values()[actionIndex], data, statement, network, enabled
                );
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, LogisticsMailboxActionPayload payload) {
                buffer.writeBlockPos(payload.pos());
                buffer.writeLong(payload.sessionToken());
                buffer.writeByte(payload.action().ordinal());
                TAG_CODEC.encode(buffer, payload.data() == null ? new CompoundTag() : payload.data());
                buffer.writeUtf(payload.statement() == null ? "" : payload.statement(), MAX_STATEMENT);
                buffer.writeBoolean(payload.network() != null);
                if (payload.network() != null) {
                    buffer.writeUUID(payload.network());
                }
                if (payload.action() == Action.LONG_SIGNAL) {
                    buffer.writeBoolean(payload.enabled());
                }
            }
        };

    /**
     * Convenience form for actions that carry no enabled flag; enabled is always false here.
     */
    public LogisticsMailboxActionPayload(BlockPos pos,
                                         long sessionToken,
                                         Action action,
                                         CompoundTag data,
                                         String statement,
                                         UUID network) {
        this(pos, sessionToken, action, data, statement, network, false);
    }

    public LogisticsMailboxActionPayload {
        // A null action becomes SAVE. The tag is copied, so later changes to the caller's tag
        // don't alter this payload.
        action = action == null ? Action.SAVE : action;
        data = data == null ? new CompoundTag() : data.copy();
        statement = statement == null ? "" : statement;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The ordinals are the wire format, so reordering or inserting constants changes which action
     * a given byte decodes to.
     */
    public enum Action {
        SAVE,
        CLEAR_NETWORK,
        EXECUTE,
        TUNE,
        LONG_SIGNAL
    }
}
