/*
 * Declares the item data components for the "create_afn" namespace and queues them in a deferred
 * register. Each component pairs a persistent codec for saved data with a stream codec for client
 * sync. String components cap their length at 128 or 64 characters. Compound-tag components cap
 * how much a single network decode may read with an NbtAccounter budget, some fixed here and some
 * supplied by other classes. The static block adds every built component under its key, and the
 * entries only reach the registry after register(bus) has attached the deferred register to the
 * mod event bus.
 */
package com.daltedex;

import com.daltedex.data.FrequencyAlias;
import com.daltedex.data.FrequencyMatchMode;
import com.daltedex.data.WirelessPanelTitle;
import com.daltedex.item.PortableMapTerminalData;
import com.daltedex.trading.train.ScheduleCreativeMoves;
import com.daltedex.typewriter.TypewriterKeys;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

@SuppressWarnings("unchecked")
public final class AFNDataComponents {
    /**
     * Collects the component types for the data component registry; it is filled by the static
     * block below and handed to the event bus by register.
     */
    private static final DeferredRegister.DataComponents COMPONENTS =
        DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "create_afn");

    /**
     * Both codecs bound the value to 128 characters, so any string that can be saved can also be
     * synced without being rejected on the client.
     */
    public static final DataComponentType<String> FREQUENCY =
        DataComponentType.<String>builder()
            .persistent(Codec.string(0, 128))
            .networkSynchronized(ByteBufCodecs.stringUtf8(128))
            .build();

    public static final DataComponentType<Boolean> CROSS_LAYER =
        DataComponentType.<Boolean>builder()
            .persistent(Codec.BOOL)
            .networkSynchronized(ByteBufCodecs.BOOL)
            .build();

    /**
     * The saved form goes through FrequencyAlias.LIST_CODEC, while sync uses the hand-written
     * codec below, which allows at most 5 aliases.
     */
    public static final DataComponentType<List<FrequencyAlias>> ALIASES =
        DataComponentType.<List<FrequencyAlias>>builder()
            .persistent(FrequencyAlias.LIST_CODEC)
            .networkSynchronized(new StreamCodec<>() {
                @Override
                public List<FrequencyAlias> decode(RegistryFriendlyByteBuf buffer) {
                    // The count is checked before the list is allocated, so a corrupt count such
                    // as 1000000 fails at once instead of reserving a huge list or reading past
                    // the entries.
                    var size = buffer.readVarInt();
                    if (size < 0 || size > 5) {
                        throw new IllegalArgumentException("Invalid AFN alias count: " + size);
                    }
                    var aliases = new ArrayList<FrequencyAlias>(size);
                    for (var i = 0; i < size; i++) {
                        // Each alias is read as its value string (at most 128 characters) followed
                        // by its enabled flag, the same order in which encode writes them.
                        aliases.add(new FrequencyAlias(buffer.readUtf(128),
                            buffer.readBoolean()));
                    }
                    // List.copyOf returns an unmodifiable list, so code holding the decoded
                    // component cannot add entries past the limit.
                    return List.copyOf(aliases);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, List<FrequencyAlias> aliases) {
                    // Rejecting 6 or more aliases here keeps the sender from producing a packet
                    // that the decoder above would throw on.
                    if (aliases.size() > 5) {
                        throw new IllegalArgumentException("Too many AFN aliases: " + aliases.size());
                    }
                    // The wire layout is a VarInt count, then for each alias its string and then
                    // its boolean.
                    buffer.writeVarInt(aliases.size());
                    for (var alias : aliases) {
                        buffer.writeUtf(alias.value(), 128);
                        buffer.writeBoolean(alias.enabled());
                    }
                }
            })
            .build();

    public static final DataComponentType<FrequencyMatchMode> MATCH_MODE =
        DataComponentType.<FrequencyMatchMode>builder()
            .persistent(FrequencyMatchMode.CODEC)
            .networkSynchronized(new StreamCodec<>() {
                @Override
                public FrequencyMatchMode decode(RegistryFriendlyByteBuf buffer) {
                    // The byte is read unsigned (0 to 255) and passed to fromNetworkId; encode
                    // writes the enum ordinal, so the ids on the wire are ordinals.
                    return FrequencyMatchMode.fromNetworkId(buffer.readUnsignedByte());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, FrequencyMatchMode mode) {
                    // A null mode is sent as OR instead of throwing. Because the ordinal is the
                    // wire id, reordering the enum constants changes what each byte means.
                    buffer.writeByte((mode == null ? FrequencyMatchMode.OR : mode).ordinal());
                }
            })
            .build();

    /**
     * The 64-character cap applies to both saving and syncing.
     */
    public static final DataComponentType<String> CUSTOM_TITLE =
        DataComponentType.<String>builder()
            .persistent(Codec.string(0, 64))
            .networkSynchronized(ByteBufCodecs.stringUtf8(64))
            .build();

    public static final DataComponentType<WirelessPanelTitle.Ink> PANEL_INK =
        DataComponentType.<WirelessPanelTitle.Ink>builder()
            .persistent(WirelessPanelTitle.Ink.CODEC)
            .networkSynchronized(WirelessPanelTitle.Ink.STREAM_CODEC)
            .build();

    public static final DataComponentType<UUID> OWNER =
        DataComponentType.<UUID>builder()
            .persistent(UUIDUtil.CODEC)
            .networkSynchronized(UUIDUtil.STREAM_CODEC)
            .build();

    public static final DataComponentType<String> OWNER_NAME =
        DataComponentType.<String>builder()
            .persistent(Codec.string(0, 64))
            .networkSynchronized(ByteBufCodecs.stringUtf8(64))
            .build();

    public static final DataComponentType<Boolean> INSTALLATION_LOCKED =
        DataComponentType.<Boolean>builder()
            .persistent(Codec.BOOL)
            .networkSynchronized(ByteBufCodecs.BOOL)
            .build();

    /**
     * The supplier builds a new 16 KiB (16384-byte) accounter for each decode, so the budget
     * applies per tag and does not add up across reads; a larger tag makes the decode fail.
     */
    public static final DataComponentType<CompoundTag> ACL =
        DataComponentType.<CompoundTag>builder()
            .persistent(CompoundTag.CODEC)
            .networkSynchronized(ByteBufCodecs.compoundTagCodec(() -> NbtAccounter.create(16 * 1024)))
            .build();

    public static final DataComponentType<CompoundTag> TICKET_DATA =
        DataComponentType.<CompoundTag>builder()
            .persistent(CompoundTag.CODEC)
            .networkSynchronized(ByteBufCodecs.compoundTagCodec(() -> NbtAccounter.create(32 * 1024)))
            .build();

    /**
     * 768 KiB is 786432 bytes, the largest fixed budget in this class.
     */
    public static final DataComponentType<CompoundTag> TICKET_WALLET_DATA =
        DataComponentType.<CompoundTag>builder()
            .persistent(CompoundTag.CODEC)
            .networkSynchronized(ByteBufCodecs.compoundTagCodec(() -> NbtAccounter.create(768 * 1024)))
            .build();

    /**
     * Only the sync path differs here: the saved form is the full CompoundTag, while the network
     * side goes through ScheduleCreativeMoves.VIEW_CODEC.
     */
    public static final DataComponentType<CompoundTag> TRAIN_TRADE_DATA =
        DataComponentType.<CompoundTag>builder()
            .persistent(CompoundTag.CODEC)
            .networkSynchronized(ScheduleCreativeMoves.VIEW_CODEC)
            .build();

    /**
     * maximumNbtBytes() is called inside the supplier, so the budget is read each time a tag is
     * decoded rather than once when the class loads.
     */
    public static final DataComponentType<CompoundTag> PORTABLE_TERMINAL_DATA =
        DataComponentType.<CompoundTag>builder()
            .persistent(CompoundTag.CODEC)
            .networkSynchronized(ByteBufCodecs.compoundTagCodec(() ->
                NbtAccounter.create(PortableMapTerminalData.maximumNbtBytes())))
            .build();

    public static final DataComponentType<CompoundTag> DYNAMIC_FILTER =
        DataComponentType.<CompoundTag>builder()
            .persistent(CompoundTag.CODEC)
            .networkSynchronized(ByteBufCodecs.compoundTagCodec(() -> NbtAccounter.create(64 * 1024)))
            .build();

    public static final DataComponentType<UUID> LOGISTICS_NETWORK =
        DataComponentType.<UUID>builder()
            .persistent(UUIDUtil.CODEC)
            .networkSynchronized(UUIDUtil.STREAM_CODEC)
            .build();

    /**
     * The budget comes from TypewriterKeys.nbtBudget(), called on each decode in the same way as
     * the portable terminal budget.
     */
    public static final DataComponentType<CompoundTag> TYPEWRITER_KEYS =
        DataComponentType.<CompoundTag>builder()
            .persistent(CompoundTag.CODEC)
            .networkSynchronized(ByteBufCodecs.compoundTagCodec(() -> NbtAccounter.create(TypewriterKeys.nbtBudget())))
            .build();

    static {
        // The components are already built, so each supplier returns the same instance. The key
        // strings become the component ids in saved data, so changing one changes the id under
        // which existing stacks are read.
        COMPONENTS.register("typewriter_keys", () -> TYPEWRITER_KEYS);
        COMPONENTS.register("frequency", () -> FREQUENCY);
        COMPONENTS.register("cross_layer", () -> CROSS_LAYER);
        COMPONENTS.register("aliases", () -> ALIASES);
        COMPONENTS.register("match_mode", () -> MATCH_MODE);
        COMPONENTS.register("custom_title", () -> CUSTOM_TITLE);
        COMPONENTS.register("panel_ink", () -> PANEL_INK);
        COMPONENTS.register("owner", () -> OWNER);
        COMPONENTS.register("owner_name", () -> OWNER_NAME);
        COMPONENTS.register("installation_locked", () -> INSTALLATION_LOCKED);
        COMPONENTS.register("acl", () -> ACL);
        COMPONENTS.register("ticket_data", () -> TICKET_DATA);
        COMPONENTS.register("ticket_wallet_data", () -> TICKET_WALLET_DATA);
        COMPONENTS.register("train_trade_data", () -> TRAIN_TRADE_DATA);
        COMPONENTS.register("portable_terminal_data", () -> PORTABLE_TERMINAL_DATA);
        COMPONENTS.register("logistics_network", () -> LOGISTICS_NETWORK);
        COMPONENTS.register("dynamic_filter", () -> DYNAMIC_FILTER);
    }

    private AFNDataComponents() {
    }

    public static void register(IEventBus bus) {
        // Without this call none of the keys above are registered, and the component fields stay
        // unbound to any id.
        COMPONENTS.register(bus);
    }
}
