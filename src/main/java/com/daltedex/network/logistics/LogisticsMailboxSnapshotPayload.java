/*
 * Carries the mailbox screen state from server to client. It holds the block position, the session
 * token the client must echo back in its actions, whether editing is allowed, the draft as a tag,
 * two item stacks, a status string, and the long-signal flags and reason. The codec writes and
 * reads these in one fixed order, so any field change must be mirrored in both methods. The
 * compact constructor fills nulls with empty values, copies the tag and stacks, and trims both
 * strings to 64 characters so they fit the codec's limit.
 */
package com.daltedex.network.logistics;

import com.daltedex.DalteDex;
import com.daltedex.logistics.LogisticsMailboxData;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

public record LogisticsMailboxSnapshotPayload(BlockPos pos,
                                              long sessionToken,
                                              boolean canWrite,
                                              boolean bound,
                                              CompoundTag data,
                                              ItemStack firstFrequency,
                                              ItemStack secondFrequency,
                                              String status,
                                              boolean longSignal,
                                              boolean longSignalEffective,
                                              String longSignalReason) implements CustomPacketPayload {
    /**
     * Character limit shared by status and longSignalReason, used both on the wire and in the
     * constructor's truncation.
     */
    public static final int MAX_STATUS = 64;
    public static final Type<LogisticsMailboxSnapshotPayload> TYPE =
        new Type<>(DalteDex.id("logistics_mailbox_snapshot"));

    /**
     * Same 131072-byte NBT quota that the action payload uses.
     */
    private static final StreamCodec<ByteBuf, CompoundTag> TAG_CODEC =
        ByteBufCodecs.compoundTagCodec(() -> NbtAccounter.create(128 * 1024));

    public static final StreamCodec<RegistryFriendlyByteBuf, LogisticsMailboxSnapshotPayload> STREAM_CODEC =
        new StreamCodec<>() {
            @Override
            public LogisticsMailboxSnapshotPayload decode(RegistryFriendlyByteBuf buffer) {
                BlockPos pos = buffer.readBlockPos();
                long token = buffer.readLong();
                boolean writable = buffer.readBoolean();
                boolean bound = buffer.readBoolean();
                CompoundTag data = TAG_CODEC.decode(buffer);
                // The optional codec accepts ItemStack.EMPTY, which the packet handler sends for
                // both stacks.
                ItemStack first = ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer);
                ItemStack second = ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer);
                // Strings are read with the same 64-character limit that encode writes with.
                String status = buffer.readUtf(MAX_STATUS);
                boolean longSignal = buffer.readBoolean();
                boolean longSignalEffective = buffer.readBoolean();
                String longSignalReason = buffer.readUtf(MAX_STATUS);
                return new LogisticsMailboxSnapshotPayload(
                    pos, token, writable, bound, data, first, second, status,
                    longSignal, longSignalEffective, longSignalReason
                );
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, LogisticsMailboxSnapshotPayload payload) {
                buffer.writeBlockPos(payload.pos());
                buffer.writeLong(payload.sessionToken());
                buffer.writeBoolean(payload.canWrite());
                buffer.writeBoolean(payload.bound());
                // A null tag is replaced by the serialized form of an empty draft, not by an empty
                // compound.
                CompoundTag data = payload.data() == null
                    ? LogisticsMailboxData.toTag(LogisticsMailboxData.Draft.empty())
                    : payload.data();
                TAG_CODEC.encode(buffer, data);
                ItemStack.OPTIONAL_STREAM_CODEC.encode(
                    buffer,
                    payload.firstFrequency() == null ? ItemStack.EMPTY : payload.firstFrequency()
                );
                ItemStack.OPTIONAL_STREAM_CODEC.encode(
                    buffer,
                    payload.secondFrequency() == null ? ItemStack.EMPTY : payload.secondFrequency()
                );
                // Null strings are written as "", so writeUtf always receives a value.
                buffer.writeUtf(payload.status() == null ? "" : payload.status(), MAX_STATUS);
                buffer.writeBoolean(payload.longSignal());
                buffer.writeBoolean(payload.longSignalEffective());
                buffer.writeUtf(payload.longSignalReason() == null ? "" : payload.longSignalReason(), MAX_STATUS);
            }
        };

    /**
     * For callers without long-signal data: long signal off, not effective, and reason
     * "NOT_REQUESTED".
     */
    public LogisticsMailboxSnapshotPayload(BlockPos pos,
                                           long sessionToken,
                                           boolean canWrite,
                                           boolean bound,
                                           CompoundTag data,
                                           ItemStack firstFrequency,
                                           ItemStack secondFrequency,
                                           String status) {
        this(pos, sessionToken, canWrite, bound, data, firstFrequency, secondFrequency, status,
            false, false, "NOT_REQUESTED");
    }

    public LogisticsMailboxSnapshotPayload {
        // A null position throws NullPointerException with message "pos"; every other null field
        // is replaced.
        Objects.requireNonNull(pos, "pos");
        data = data == null
            ? LogisticsMailboxData.toTag(LogisticsMailboxData.Draft.empty())
            : data.copy();
        // The stacks are copied, so later changes to the server's stacks don't alter this
        // snapshot.
        firstFrequency = firstFrequency == null ? ItemStack.EMPTY : firstFrequency.copy();
        secondFrequency = secondFrequency == null ? ItemStack.EMPTY : secondFrequency.copy();
        // Example: a 70-character status keeps only its first 64 characters, and a null status
        // becomes "".
        status = status == null
            ? ""
            : status.length() > MAX_STATUS ? status.substring(0, MAX_STATUS) : status;
        longSignalReason = longSignalReason == null
            ? ""
            : longSignalReason.length() > MAX_STATUS
            ? longSignalReason.substring(0, MAX_STATUS)
            : longSignalReason;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
