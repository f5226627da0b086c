/*
 * Defines the custom network payloads for the map receiver and registers how each one is decoded
 * and handled. Requests, menu actions and display or alert toggles travel to the server, and
 * snapshots, menu configuration, display lists and alert sets travel to the client. Every handler
 * defers its work with enqueueWork rather than running on the network thread. Client-bound
 * payloads are passed to static consumers, which stay no-ops until the install methods replace
 * them. Server-bound payloads are acted on only when the sender is a ServerPlayer, and are passed
 * to XaeroReceiverService or to the player's open XaeroReceiverMenu.
 */
package com.daltedex.xaero;

import com.daltedex.DalteDex;
import com.daltedex.network.ChannelTextCodec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Wire protocol for the World Map interface and channel snapshots. */
public final class XaeroReceiverPackets {
    private XaeroReceiverPackets() {
    }

    public static final int HELLO = 0;
    public static final int OPEN = 1;
    /**
     * Receives every decoded Snapshot on the client; while the no-op default is in place,
     * snapshots that arrive are dropped without error.
     */
    private static Consumer<Snapshot> client = ignored -> {
    };
    private static Consumer<Configuration> menu = ignored -> {
    };
    private static Consumer<DisplaySettings> display = ignored -> {
    };
    private static Consumer<EntryAlerts> entryAlerts = ignored -> {
    };

    /** Installs the client-side snapshot handler; null installs a no-op. */
    public static void install(Consumer<Snapshot> handler) {
        // A null handler is swapped for a no-op, so the handlers in register can call accept
        // without a null check.
        client = handler == null ? ignored -> {
        } : handler;
    }

    /**
     * Sets the client consumer for Configuration payloads; null restores the no-op.
     */
    public static void installMenu(Consumer<Configuration> handler) {
        menu = handler == null ? ignored -> {
        } : handler;
    }

    /**
     * Sets the client consumer for DisplaySettings payloads; null restores the no-op.
     */
    public static void installDisplay(Consumer<DisplaySettings> handler) {
        display = handler == null ? ignored -> {
        } : handler;
    }

    /**
     * Sets the client consumer for EntryAlerts payloads; null restores the no-op.
     */
    public static void installEntryAlerts(Consumer<EntryAlerts> handler) {
        entryAlerts = handler == null ? ignored -> {
        } : handler;
    }

    /**
     * Must run during payload registration so both sides agree on each type, codec and direction
     * before any of these packets are sent.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // Payloads on this registrar use version "2" and are required, so both ends must register
        // them with the same version.
        PayloadRegistrar registrar = event.registrar("2");
        registrar.playToServer(Request.TYPE, Request.CODEC, (payload, context) -> context.enqueueWork(() -> {
            Player player = context.player();
            // The player cast filters out contexts whose player is not a server player, so service
            // calls only ever see a ServerPlayer.
            if (player instanceof ServerPlayer serverPlayer) {
                XaeroReceiverService.request(serverPlayer, payload.action());
            }
        }));
        registrar.playToServer(Action.TYPE, Action.CODEC, (payload, context) -> context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer serverPlayer) {
                AbstractContainerMenu open = serverPlayer.containerMenu;
                // Matching containerId drops stale actions: if the player closed menu 3 and opened
                // menu 4, an Action still carrying containerId 3 is ignored instead of editing the
                // new menu.
                if (open instanceof XaeroReceiverMenu current && current.containerId == payload.containerId()) {
                    current.edit(serverPlayer, payload);
                }
            }
        }));
        registrar.playToClient(Snapshot.TYPE, Snapshot.CODEC, (payload, context) -> context.enqueueWork(() -> client.accept(payload)));
        registrar.playToClient(Configuration.TYPE, Configuration.CODEC, (payload, context) -> context.enqueueWork(() -> menu.accept(payload)));
        // These payloads use a separate version "1" registrar marked optional, so a peer that
        // lacks them can still connect; only display and entry-alert traffic is affected.
        PayloadRegistrar optional = event.registrar("1").optional();
        optional.playToClient(DisplaySettings.TYPE, DisplaySettings.CODEC, (payload, context) -> context.enqueueWork(() -> display.accept(payload)));
        optional.playToServer(SetDisplay.TYPE, SetDisplay.CODEC, (payload, context) -> context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer serverPlayer) XaeroReceiverService.setDisplay(serverPlayer, payload);
        }));
        optional.playToClient(EntryAlerts.TYPE, EntryAlerts.CODEC, (payload, context) -> context.enqueueWork(() -> entryAlerts.accept(payload)));
        optional.playToServer(SetEntryAlert.TYPE, SetEntryAlert.CODEC, (payload, context) -> context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer serverPlayer) XaeroReceiverService.setEntryAlert(serverPlayer, payload);
        }));
    }

    /**
     * Asks the server to act for the sending player; the single int is passed unchanged to
     * XaeroReceiverService.request.
     */
    public record Request(int action) implements CustomPacketPayload {
        public static final Type<Request> TYPE =
                new Type<>(DalteDex.id("xaero_receiver_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, Request::action, Request::new);

        @Override
        public Type<Request> type() {
            return TYPE;
        }
    }

    /**
     * One edit made in the receiver menu, addressed to a channel by UUID; sequence and name are
     * sent with it, and name is limited to 64 characters.
     */
    public record Action(int containerId, int sequence, UUID channelId, int action, String name)
            implements CustomPacketPayload {
        /**
         * Valid action codes run from SELECT (0) to LONG_SIGNAL (6); the compact constructor
         * rejects anything outside that range.
         */
        public static final int SELECT = 0;
        public static final int ADD = 1;
        public static final int REMOVE = 2;
        public static final int RENAME = 3;
        public static final int WORLD_MAP = 4;
        public static final int MINIMAP = 5;
        public static final int LONG_SIGNAL = 6;
        public static final Type<Action> TYPE =
                new Type<>(DalteDex.id("xaero_receiver_action"));
        /**
         * The decoder reads fields in exactly the order the encoder writes them, so both lambdas
         * must change together.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.of(
                (buffer, value) -> {
                    buffer.writeVarInt(value.containerId());
                    buffer.writeVarInt(value.sequence());
                    buffer.writeUUID(value.channelId());
                    buffer.writeVarInt(value.action());
                    // The 64 limit here and in readUtf(64) matches the constructor's length check,
                    // so an oversized name fails on either side of the wire.
                    buffer.writeUtf(value.name(), 64);
                },
                buffer -> new Action(buffer.readVarInt(), buffer.readVarInt(), buffer.readUUID(),
                        buffer.readVarInt(), buffer.readUtf(64)));

        /**
         * Because the decoder builds the record through this constructor, a malformed client
         * packet (for example action 7 or a null name) throws while decoding, before the server
         * handler runs.
         */
        public Action {
            if (channelId == null || action < SELECT || action > LONG_SIGNAL || name == null
                    || name.length() > 64)
                throw new IllegalArgumentException("Invalid map channel action");
        }

        @Override
        public Type<Action> type() {
            return TYPE;
        }
    }

    /**
     * Sends menu state to the client, tagged with the containerId and sequence it belongs to; the
     * channel data is serialized by XaeroReceiverChannels.writeView and readView.
     */
    public record Configuration(int containerId, int sequence, XaeroReceiverChannels settings)
            implements CustomPacketPayload {
        public static final Type<Configuration> TYPE =
                new Type<>(DalteDex.id("xaero_receiver_configuration"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Configuration> CODEC =
                StreamCodec.of((buffer, value) -> {
                    buffer.writeVarInt(value.containerId());
                    buffer.writeVarInt(value.sequence());
                    XaeroReceiverChannels.writeView(buffer, value.settings());
                }, buffer -> new Configuration(buffer.readVarInt(), buffer.readVarInt(),
                        XaeroReceiverChannels.readView(buffer)));

        @Override
        public Type<Configuration> type() {
            return TYPE;
        }
    }

    /**
     * Client-side view of one channel's name and its two visibility flags.
     */
    public record DisplayChannel(UUID id, String name, boolean worldMap, boolean minimap) {
        public boolean visibleOn(boolean mini) {
            // With mini true the minimap flag is returned; with false the world map flag is
            // returned.
            return mini ? minimap : worldMap;
        }
    }

    public record DisplaySettings(List<DisplayChannel> channels) implements CustomPacketPayload {
        public static final Type<DisplaySettings> TYPE =
                new Type<>(DalteDex.id("xaero_receiver_display"));
        public static final StreamCodec<RegistryFriendlyByteBuf, DisplaySettings> CODEC =
                StreamCodec.of((buffer, value) -> {
                    // The count comes first so the decoder knows how many fixed-layout entries
                    // follow.
                    buffer.writeVarInt(value.channels().size());
                    for (DisplayChannel channel : value.channels()) {
                        buffer.writeUUID(channel.id());
                        buffer.writeUtf(channel.name(), 64);
                        buffer.writeBoolean(channel.worldMap());
                        buffer.writeBoolean(channel.minimap());
                    }
                }, buffer -> {
                    int size = buffer.readVarInt();
                    // The decoder accepts only 1 to 16 entries, which also bounds the list it
                    // allocates; a count of 0 or 17 makes decoding fail.
                    if (size < 1 || size > 16)
                        throw new IllegalArgumentException("Invalid map display list");
                    List<DisplayChannel> values = new ArrayList<>(size);
                    for (int index = 0; index < size; index++) values.add(new DisplayChannel(buffer.readUUID(),
                            buffer.readUtf(64), buffer.readBoolean(), buffer.readBoolean()));
                    return new DisplaySettings(values);
                });

        public DisplaySettings {
            // List.copyOf makes the list immutable and throws on null elements, so later changes
            // to the caller's list are not seen.
            channels = List.copyOf(channels);
        }

        @Override
        public Type<DisplaySettings> type() {
            return TYPE;
        }
    }

    /**
     * Requests a visibility change for one channel: minimap chooses which flag changes (true for
     * minimap, false for world map), and visible is its new value.
     */
    public record SetDisplay(UUID channelId, boolean minimap, boolean visible) implements CustomPacketPayload {
        public static final Type<SetDisplay> TYPE =
                new Type<>(DalteDex.id("xaero_receiver_set_display"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SetDisplay> CODEC =
                StreamCodec.of((buffer, value) -> {
                    buffer.writeUUID(value.channelId());
                    buffer.writeBoolean(value.minimap());
                    buffer.writeBoolean(value.visible());
                }, buffer -> new SetDisplay(buffer.readUUID(), buffer.readBoolean(), buffer.readBoolean()));

        @Override
        public Type<SetDisplay> type() {
            return TYPE;
        }
    }

    /**
     * Lists the channels whose entry alerts are turned on for the receiving client.
     */
    public record EntryAlerts(Set<UUID> enabled) implements CustomPacketPayload {
        public static final Type<EntryAlerts> TYPE =
                new Type<>(DalteDex.id("xaero_receiver_entry_alerts"));
        public static final StreamCodec<RegistryFriendlyByteBuf, EntryAlerts> CODEC =
                StreamCodec.of((buffer, value) -> {
                    buffer.writeVarInt(value.enabled().size());
                    for (UUID channel : value.enabled()) buffer.writeUUID(channel);
                }, buffer -> {
                    int size = buffer.readVarInt();
                    // Unlike the display list, an empty set is valid here; the upper bound of 16
                    // also limits allocation.
                    if (size < 0 || size > 16)
                        throw new IllegalArgumentException("Invalid map entry alerts");
                    Set<UUID> values = new HashSet<>(size);
                    // A repeated UUID on the wire collapses into a single entry in the set.
                    for (int index = 0; index < size; index++) values.add(buffer.readUUID());
                    return new EntryAlerts(values);
                });

        public EntryAlerts {
            // Set.copyOf gives an immutable set and throws on null elements.
            enabled = Set.copyOf(enabled);
        }

        @Override
        public Type<EntryAlerts> type() {
            return TYPE;
        }
    }

    /**
     * Turns entry alerts for one channel on or off for the sending player, through
     * XaeroReceiverService.setEntryAlert.
     */
    public record SetEntryAlert(UUID channelId, boolean enabled) implements CustomPacketPayload {
        public static final Type<SetEntryAlert> TYPE =
                new Type<>(DalteDex.id("xaero_receiver_set_entry_alert"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SetEntryAlert> CODEC =
                StreamCodec.of((buffer, value) -> {
                    buffer.writeUUID(value.channelId());
                    buffer.writeBoolean(value.enabled());
                }, buffer -> new SetEntryAlert(buffer.readUUID(), buffer.readBoolean()));

        @Override
        public Type<SetEntryAlert> type() {
            return TYPE;
        }
    }

    /**
     * Client update for one channel: removed marks that the channel was deleted, and the remaining
     * fields carry its dimension, visibility flags, active state and text.
     */
    public record Snapshot(UUID channelId, boolean removed, ResourceLocation dimension,
                           boolean worldMap, boolean minimap, boolean active,
                           String value) implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE =
                new Type<>(DalteDex.id("xaero_receiver_snapshot"));
        public static final int MAX_TEXT = 4096;
        public static final StreamCodec<RegistryFriendlyByteBuf, Snapshot> CODEC = StreamCodec.of(
                (buffer, snapshot) -> {
                    buffer.writeUUID(snapshot.channelId());
                    buffer.writeBoolean(snapshot.removed());
                    buffer.writeResourceLocation(snapshot.dimension());
                    buffer.writeBoolean(snapshot.worldMap());
                    buffer.writeBoolean(snapshot.minimap());
                    buffer.writeBoolean(snapshot.active());
                    // The text uses ChannelTextCodec rather than writeUtf, so its length limit and
                    // format are defined there and must match ChannelTextCodec.read.
                    ChannelTextCodec.write(buffer, snapshot.value());
                },
                buffer -> new Snapshot(buffer.readUUID(), buffer.readBoolean(),
                        buffer.readResourceLocation(), buffer.readBoolean(), buffer.readBoolean(),
                        buffer.readBoolean(), ChannelTextCodec.read(buffer)));

        /** Creates a non-removed snapshot for the legacy channel. */
        public Snapshot(ResourceLocation dimension, boolean worldMap, boolean minimap,
                        boolean active, String value) {
            // The legacy ID fills the channelId slot and removed is forced to false.
            this(XaeroReceiverChannels.LEGACY_ID, false, dimension, worldMap, minimap,
                    active, value);
        }

        public Snapshot {
            // The check runs on decode as well, so a snapshot whose text
            // XaeroReceiverContent.validText rejects never reaches the client consumer.
            if (channelId == null || dimension == null || !XaeroReceiverContent.validText(value))
                throw new IllegalArgumentException("Invalid Xaero receiver snapshot");
        }

        @Override
        public Type<Snapshot> type() {
            return TYPE;
        }
    }
}
