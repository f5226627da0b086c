/*
 * Maps each custom payload id and direction to its stream codec, and derives sizing and grouping
 * data for payloads passed through InformationPacketQueue. codec acts as the whitelist:
 * maximumBytes returns zero for any id and direction it does not recognise, and the queue's
 * Assembly rejects such fragments. estimate gives a rough size from text lengths or NBT byte
 * counts. key and topic build Key records whose equality decides which queued payloads replace
 * each other and which count as the same stream.
 */
package com.daltedex.information;

import com.daltedex.api.channel.ChannelTextLimits;
import com.daltedex.item.PortableMapTerminalData;
import com.daltedex.network.bridge.BridgeActionPayload;
import com.daltedex.network.bridge.BridgeRuleResultPayload;
import com.daltedex.network.bridge.BridgeSnapshotPayload;
import com.daltedex.network.mailbox.MailboxActionPayload;
import com.daltedex.network.mailbox.MailboxRuleResultPayload;
import com.daltedex.network.mailbox.MailboxSnapshotPayload;
import com.daltedex.network.stock.StockMailboxSnapshotPayload;
import com.daltedex.network.terminal.PortableMapTerminalActionPayload;
import com.daltedex.network.terminal.PortableMapTerminalSnapshotPayload;
import com.daltedex.pager.PagerPackets;
import com.daltedex.typewriter.TypewriterPackets;
import com.daltedex.xaero.XaeroReceiverPackets;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class InformationPacketCodecs {
    private InformationPacketCodecs() {}

    /**
     * Returns null when the id is unknown or registered only for the other direction, so a
     * clientbound action id or a serverbound snapshot id resolves to nothing. The raw StreamCodec
     * casts widen each payload-specific codec to the shared CustomPacketPayload type, which is why
     * unchecked warnings are suppressed.
     */
    @SuppressWarnings("unchecked")
    public static StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec(ResourceLocation id, PacketFlow flow) {
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> result = null;
        // Clientbound covers snapshots and rule results; every other flow is treated as
        // serverbound and covers actions and typewriter edits.
        if (flow == PacketFlow.CLIENTBOUND) {
            if (id.equals(BridgeSnapshotPayload.TYPE.id())) result = (StreamCodec) BridgeSnapshotPayload.STREAM_CODEC;
            else if (id.equals(BridgeRuleResultPayload.TYPE.id())) result = (StreamCodec) BridgeRuleResultPayload.STREAM_CODEC;
            else if (id.equals(MailboxSnapshotPayload.TYPE.id())) result = (StreamCodec) MailboxSnapshotPayload.STREAM_CODEC;
            else if (id.equals(MailboxRuleResultPayload.TYPE.id())) result = (StreamCodec) MailboxRuleResultPayload.STREAM_CODEC;
            else if (id.equals(StockMailboxSnapshotPayload.TYPE.id())) result = (StreamCodec) StockMailboxSnapshotPayload.STREAM_CODEC;
            else if (id.equals(PortableMapTerminalSnapshotPayload.TYPE.id())) result = (StreamCodec) PortableMapTerminalSnapshotPayload.STREAM_CODEC;
            else if (id.equals(PagerPackets.Snapshot.TYPE.id())) result = (StreamCodec) PagerPackets.Snapshot.CODEC;
            else if (id.equals(XaeroReceiverPackets.Snapshot.TYPE.id())) result = (StreamCodec) XaeroReceiverPackets.Snapshot.CODEC;
        } else {
            if (id.equals(BridgeActionPayload.TYPE.id())) result = (StreamCodec) BridgeActionPayload.STREAM_CODEC;
            else if (id.equals(MailboxActionPayload.TYPE.id())) result = (StreamCodec) MailboxActionPayload.STREAM_CODEC;
            else if (id.equals(PortableMapTerminalActionPayload.TYPE.id())) result = (StreamCodec) PortableMapTerminalActionPayload.STREAM_CODEC;
            else if (id.equals(PagerPackets.Action.TYPE.id())) result = (StreamCodec) PagerPackets.Action.CODEC;
            else if (id.equals(TypewriterPackets.Edit.TYPE.id())) result = (StreamCodec) TypewriterPackets.Edit.CODEC;
        }
        return result;
    }

    public static long estimate(CustomPacketPayload payload) {
        // Sizes are approximate: text payloads count characters rather than encoded bytes,
        // NBT-backed ones use the reported byte size read as unsigned, and unknown payloads count
        // as zero.
        return switch (payload) {
            case BridgeSnapshotPayload value -> value.channels().stream()
                .mapToLong(channel -> (long) channel.textValue().length() + channel.outputRulePreview().length()).sum();
            case BridgeActionPayload value -> value.draft().channels().stream()
                .mapToLong(channel -> channel.textValue().length()).sum();
            case BridgeRuleResultPayload value -> value.preview().length();
            case MailboxSnapshotPayload value -> (long) value.content().length() + value.preview().length();
            case MailboxRuleResultPayload value -> value.preview().length();
            case MailboxActionPayload value -> value.content().length();
            case StockMailboxSnapshotPayload value -> value.previewPayload().length();
            case PortableMapTerminalActionPayload value -> Integer.toUnsignedLong(value.data().sizeInBytes());
            case PortableMapTerminalSnapshotPayload value -> Integer.toUnsignedLong(value.data().sizeInBytes());
            case PagerPackets.Snapshot value -> Integer.toUnsignedLong(value.part().data().sizeInBytes());
            case PagerPackets.Action value -> value.text().length();
            case TypewriterPackets.Edit value -> value.text().length();
            case XaeroReceiverPackets.Snapshot value -> value.value().length();
            default -> 0L;
        };
    }

    // Payloads with the same key supersede each other while still unsent.
    public static Object key(CustomPacketPayload payload) {
        // Only snapshot payloads get a key, so actions are never replaced by newer ones. Unused
        // Key components are zero, so two snapshots of the same type and source compare equal;
        // pager snapshots also carry token and part index, so parts 0 and 1 of one snapshot stay
        // distinct while a newer part 0 with the same token replaces an unsent older one.
        return switch (payload) {
            case BridgeSnapshotPayload value -> new Key(value.type().id(), value.pos(), 0, 0);
            case MailboxSnapshotPayload value -> new Key(value.type().id(), value.pos(), 0, 0);
            case StockMailboxSnapshotPayload value -> new Key(value.type().id(), value.pos(), 0, 0);
            case PortableMapTerminalSnapshotPayload value -> new Key(value.type().id(), value.id(), 0, 0);
            case PagerPackets.Snapshot value -> new Key(value.type().id(), value.pagerId(), value.token(), value.part().index());
            case XaeroReceiverPackets.Snapshot value -> new Key(value.type().id(), value.channelId(), 0, 0);
            default -> null;
        };
    }

    /**
     * Returns the payload's key when it has one, otherwise a Key that includes the session token,
     * so actions from different sessions on the same source form separate topics;
     * InformationPacketQueue.contains matches on this value. Payloads with neither yield null.
     */
    public static Object topic(CustomPacketPayload payload) {
        Object key = key(payload);
        if (key != null) return key;
        return switch (payload) {
            case BridgeActionPayload value -> new Key(value.type().id(), value.pos(), value.sessionToken(), 0);
            case MailboxActionPayload value -> new Key(value.type().id(), value.pos(), value.sessionToken(), 0);
            case PortableMapTerminalActionPayload value -> new Key(value.type().id(), value.id(), value.sessionToken(), 0);
            case PagerPackets.Action value -> new Key(value.type().id(), value.pagerId(), value.token(), 0);
            case TypewriterPackets.Edit value -> new Key(value.type().id(), value.key(), value.session(), 0);
            default -> null;
        };
    }

    /**
     * Checks the codec first, so a known id in the wrong direction also gets zero. Portable map
     * terminal payloads use the terminal's NBT limit; the rest go through
     * ChannelTextLimits.nbtBudget, with bridge payloads given the largest per-type base and all
     * remaining known payloads sharing the smallest.
     */
    public static long maximumBytes(ResourceLocation id, PacketFlow flow) {
        if (codec(id, flow) == null) return 0;
        if (id.equals(PortableMapTerminalActionPayload.TYPE.id()) || id.equals(PortableMapTerminalSnapshotPayload.TYPE.id()))
            return PortableMapTerminalData.maximumNbtBytes();
        if (id.equals(PagerPackets.Snapshot.TYPE.id())) return budget(590_848, 65);
        if (id.equals(BridgeSnapshotPayload.TYPE.id()) || id.equals(BridgeActionPayload.TYPE.id()))
            return budget(4_194_304, 128);
        return budget(256 * 1024, 2);
    }

    private static long budget(long base, int values) {
        return ChannelTextLimits.nbtBudget(base, values);
    }

    /**
     * An overall limit, built from a larger base and value count than any per-type limit above.
     */
    public static long maximumBytes() {
        return budget(32 * 1024 * 1024, 320);
    }

    /**
     * Record equality compares all four components, and the source is a position, id or other
     * object depending on the payload type.
     */
    private record Key(ResourceLocation type, Object source, long session, int part) {}
}
