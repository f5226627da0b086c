/*
 * Runs the server side of a per-player map receiver: each player who asks gets a Runtime holding
 * one Channel per configured channel id, and each Channel owns a receive-mode endpoint tuned to
 * the frequency pair from two items. A Runtime is created by request, and configure reconciles its
 * channels against the settings, persists them and pushes display state. From then on the server
 * tick moves the endpoints with the player, copies reception into XaeroReceiverState and sends a
 * Snapshot packet whenever that changes. Logout, player clone and server stop dispose the
 * endpoints. None of this runs until register has installed the listeners.
 */
package com.daltedex.xaero;

import com.daltedex.AFNDiagnosticsConfig;
import com.daltedex.AFNItems;
import com.daltedex.DalteDex;
import com.daltedex.api.channel.AFNChannelApi;
import com.daltedex.api.channel.ChannelEndpoint;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.api.channel.ChannelIdentity;
import com.daltedex.api.channel.ChannelMode;
import com.daltedex.data.BoardData;
import com.daltedex.internal.channel.ManagedChannelEndpoint;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class XaeroReceiverService {
    /**
     * An entry exists only after request has run for the player. available reports on it, and save
     * falls back to stored data when it is missing.
     */
    private static final Map<ServerPlayer, Runtime> LIVE = new HashMap<>();

    private XaeroReceiverService() {
    }

    /**
     * Without these four listeners no runtime is ever ticked, configured lazily or disposed.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(XaeroReceiverService::tick);
        NeoForge.EVENT_BUS.addListener(XaeroReceiverService::logout);
        NeoForge.EVENT_BUS.addListener(XaeroReceiverService::clonePlayer);
        NeoForge.EVENT_BUS.addListener(XaeroReceiverService::stop);
    }

    /**
     * Builds a name-based UUID from a fixed prefix plus the player UUID, so a player always maps
     * to the same device id across sessions.
     */
    public static ChannelIdentity identity(UUID playerId) {
        UUID id = UUID.nameUUIDFromBytes(("create_afn:xaero-receiver:" + playerId).getBytes(StandardCharsets.UTF_8));
        return ChannelIdentity.named(id, "map");
    }

    /**
     * The legacy channel keeps the base identity unchanged. Every other channel reuses the same
     * device id and puts the channel UUID in the second slot.
     */
    public static ChannelIdentity identity(UUID playerId, UUID channel) {
        ChannelIdentity legacy = identity(playerId);
        return channel.equals(XaeroReceiverChannels.LEGACY_ID)
                ? legacy
                : new ChannelIdentity(legacy.deviceId(), channel);
    }

    // action 0 replays the current state, action 1 opens the receiver menu
    public static void request(ServerPlayer player, int action) {
        // Unknown actions, spectators and disconnected players are rejected before any runtime is
        // created.
        if (action != 0 && action != 1
                || player.isSpectator() || player.hasDisconnected()) {
            return;
        }
        Runtime runtime = LIVE.get(player);
        boolean created = runtime == null;
        if (created) {
            runtime = new Runtime();
            LIVE.put(player, runtime);
            // Starting lastReplay at the current tick blocks replays for the first 80 ticks. This
            // costs nothing, because the configure call right after this already sends the full
            // state.
            runtime.lastReplay = player.serverLevel().getGameTime();
            configure(player, runtime, player.getData(XaeroReceiverData.SETTINGS));
        }
        if (AFNDiagnosticsConfig.enabled()) {
            DalteDex.LOGGER.info("[AFN Xaero] server request={} player={} created={}",
                    action, player.getUUID(), created);
        }
        if (action == 0) {
            // A runtime created by this same call never replays. Otherwise takeReplay throttles:
            // with lastReplay 1000, a request at 1050 (50 < 80) is refused and one at 1080 passes.
            // The true flag forces each packet out even if it matches the last one sent.
            if (!created && runtime.takeReplay(player.serverLevel().getGameTime())) {
                for (var entry : runtime.channels.entrySet()) {
                    send(player, entry.getKey(), entry.getValue(), true);
                }
                sendDisplaySettings(player, runtime, true);
            }
            return;
        }
        // The flag is set before open, so if takeOpen refuses because of its throttle the request
        // stays pending and tick retries open each tick until it passes.
        runtime.openRequested = true;
        open(player, runtime);
    }

    private static void open(ServerPlayer player, Runtime runtime) {
        if (!runtime.takeOpen(player.serverLevel().getGameTime(), player.containerMenu == player.inventoryMenu)) {
            return;
        }
        // The server-side menu and the buffer written to the client are built from this same
        // settings snapshot.
        XaeroReceiverChannels data = runtime.settings;
        player.openMenu(new SimpleMenuProvider(
                (id, inventory, ignored) -> new XaeroReceiverMenu(id, inventory, data),
                Component.translatable("gui.create_afn.xaero.title")),
                buffer -> XaeroReceiverMenu.write(buffer, data));
        if (AFNDiagnosticsConfig.enabled()) {
            DalteDex.LOGGER.info("[AFN Xaero] server open player={} menu={}",
                    player.getUUID(), player.containerMenu.containerId);
        }
    }

    public static boolean available(ServerPlayer player) {
        return LIVE.containsKey(player);
    }

    /**
     * With no runtime the supplied data is ignored and the stored settings come back unchanged.
     * Otherwise configure applies the data and returns the settings as actually applied, including
     * any downgraded long-signal flag and the current content.
     */
    public static XaeroReceiverChannels save(ServerPlayer player, XaeroReceiverChannels data) {
        Runtime runtime = LIVE.get(player);
        return runtime == null
                ? player.getData(XaeroReceiverData.SETTINGS)
                : configure(player, runtime, data);
    }

    /**
     * Works only when the client advertised the DisplaySettings channel. The minimap flag picks
     * which toggle to change and the other is kept: minimap=true with visible=false on
     * worldMap=true/minimap=true gives worldMap=true, minimap=false. Identical values are ignored.
     */
    static void setDisplay(ServerPlayer player,
            XaeroReceiverPackets.SetDisplay request) {
        Runtime runtime = LIVE.get(player);
        if (runtime == null || !runtime.quickDisplay
                || player.isSpectator() || player.hasDisconnected()) {
            return;
        }
        var entry = runtime.settings.get(request.channelId());
        if (entry == null) {
            return;
        }
        XaeroReceiverData data = entry.settings();
        boolean worldMap = request.minimap() ? data.worldMap() : request.visible();
        boolean minimap = request.minimap() ? request.visible() : data.minimap();
        if (worldMap == data.worldMap() && minimap == data.minimap()) {
            return;
        }
        XaeroReceiverChannels updated = configure(player, runtime,
                runtime.settings.replace(entry.withSettings(data.withDisplay(worldMap, minimap))));
        if (player.containerMenu instanceof XaeroReceiverMenu menu) {
            menu.refresh(updated, 0);
        }
    }

    /**
     * Requires the entry-alert capability found in configure, and ignores unknown channels or a
     * value that is already set.
     */
    static void setEntryAlert(ServerPlayer player,
            XaeroReceiverPackets.SetEntryAlert request) {
        Runtime runtime = LIVE.get(player);
        if (runtime == null || !runtime.entryAlerts
                || player.isSpectator() || player.hasDisconnected()) {
            return;
        }
        var entry = runtime.settings.get(request.channelId());
        if (entry == null || entry.settings().entryAlert() == request.enabled()) {
            return;
        }
        XaeroReceiverChannels updated = configure(player, runtime,
                runtime.settings.replace(entry.withSettings(
                        entry.settings().withEntryAlert(request.enabled()))));
        if (player.containerMenu instanceof XaeroReceiverMenu menu) {
            menu.refresh(updated, 0);
        }
    }

    /**
     * Compares only the long-signal flag and the two items with their components, ignoring display
     * and alert flags. When these match, configure skips endpoint setup entirely.
     */
    private static boolean sameReception(XaeroReceiverData a, XaeroReceiverData b) {
        return a.longSignal() == b.longSignal()
                && ItemStack.isSameItemSameComponents(a.first(), b.first())
                && ItemStack.isSameItemSameComponents(a.second(), b.second());
    }

    private static XaeroReceiverChannels configure(ServerPlayer player,
            Runtime runtime, XaeroReceiverChannels data) {
        // The client's channels are probed once, on the first configure of a runtime. Entry alerts
        // additionally require the display channel.
        if (!runtime.initialized) {
            runtime.quickDisplay = player.connection.hasChannel(
                    XaeroReceiverPackets.DisplaySettings.TYPE);
            runtime.entryAlerts = runtime.quickDisplay && player.connection.hasChannel(
                    XaeroReceiverPackets.EntryAlerts.TYPE);
        }
        // Channels missing from the new data lose their endpoint. They are removed through the
        // iterator, which avoids a concurrent modification, and the client receives a Snapshot
        // with its second flag true, both display flags off and an empty value.
        var iterator = runtime.channels.entrySet().iterator();
        while (iterator.hasNext()) {
            var old = iterator.next();
            if (data.get(old.getKey()) != null) {
                continue;
            }
            if (old.getValue().endpoint != null) {
                old.getValue().endpoint.close();
            }
            iterator.remove();
            PacketDistributor.sendToPlayer(player, new XaeroReceiverPackets.Snapshot(
                    old.getKey(), true, player.serverLevel().dimension().location(),
                    false, false, false, ""));
        }
        var entries = new java.util.ArrayList<XaeroReceiverChannels.Entry>();
        for (var entry : data.channels()) {
            // A channel seen for the first time restores its saved content as inactive, so the
            // last known text survives a new session.
            Channel channel = runtime.channels.computeIfAbsent(entry.id(), ignored -> new Channel());
            if (!channel.initialized) {
                channel.reception.restore(entry.content());
            }
            XaeroReceiverData settings = entry.settings();
            // New channels and changed reception inputs go through full endpoint setup. Otherwise
            // only the display flags are adopted, and clients without the display channel learn of
            // a visibility change through a Snapshot instead.
            if (!channel.initialized || !sameReception(channel.settings, settings)) {
                configureChannel(player, entry.id(), channel, settings);
            } else {
                boolean visibilityChanged = channel.settings.worldMap() != settings.worldMap()
                        || channel.settings.minimap() != settings.minimap();
                channel.settings = settings;
                if (visibilityChanged && !runtime.quickDisplay) {
                    send(player, entry.id(), channel);
                }
            }
            // Entries are rebuilt from channel.settings and the live content rather than from the
            // request, so what is persisted reflects the real long-signal result and received
            // text.
            entries.add(entry.withSettings(channel.settings).withContent(channel.reception.content()));
        }
        // Channel order and the selection come from the incoming data.
        runtime.settings = new XaeroReceiverChannels(entries, data.selected());
        runtime.initialized = true;
        player.setData(XaeroReceiverData.SETTINGS, runtime.settings);
        sendDisplaySettings(player, runtime, false);
        return runtime.settings;
    }

    /**
     * Does nothing without the display capability. Each packet is built from the current settings
     * and sent only when it differs from the last one sent, unless this is a replay. The alert
     * packet carries the set of ids with alerts enabled.
     */
    private static void sendDisplaySettings(ServerPlayer player, Runtime runtime,
            boolean replay) {
        if (!runtime.quickDisplay) {
            return;
        }
        var packet = new XaeroReceiverPackets.DisplaySettings(runtime.settings.channels().stream()
                .map(entry -> new XaeroReceiverPackets.DisplayChannel(entry.id(), entry.name(),
                        entry.settings().worldMap(), entry.settings().minimap()))
                .toList());
        if (replay || !packet.equals(runtime.sentDisplay)) {
            runtime.sentDisplay = packet;
            PacketDistributor.sendToPlayer(player, packet);
        }
        if (!runtime.entryAlerts) {
            return;
        }
        var alerts = new XaeroReceiverPackets.EntryAlerts(runtime.settings.channels().stream()
                .filter(entry -> entry.settings().entryAlert())
                .map(XaeroReceiverChannels.Entry::id)
                .collect(Collectors.toSet()));
        if (replay || !alerts.equals(runtime.sentEntryAlerts)) {
            runtime.sentEntryAlerts = alerts;
            PacketDistributor.sendToPlayer(player, alerts);
        }
    }

    private static void configureChannel(ServerPlayer player, UUID id, Channel channel,
            XaeroReceiverData data) {
        ChannelFrequencyPair pair = ChannelFrequencyPair.of(data.first(), data.second());
        // On a retune of an initialized channel, content from the old frequency is discarded. A
        // first-time setup keeps the content restored from storage.
        boolean changed = !pair.equals(channel.pair);
        boolean created = false;
        if (changed) {
            if (channel.initialized) {
                channel.reception.clear();
            }
            channel.pair = pair;
        }
        boolean usable = AFNChannelApi.isUsable(pair) && AFNChannelApi.accessFor(pair, player.getUUID()).canRead();
        // An unusable pair or missing read access drops the endpoint and clears the content,
        // including any restored text.
        if (!usable) {
            if (channel.endpoint != null) {
                channel.endpoint.close();
            }
            channel.endpoint = null;
            channel.reception.clear();
        } else if (channel.endpoint == null) {
            // The endpoint is placed at the player's position, and that position and dimension are
            // recorded so tick does not move it straight away.
            channel.endpoint = AFNChannelApi.createEndpoint(player.serverLevel(),
                    player.blockPosition(), pair, ChannelMode.RECEIVE, identity(player.getUUID(), id));
            if (channel.endpoint instanceof ManagedChannelEndpoint managed) {
                managed.setLongSignalDeviceNameKey("gui.create_afn.xaero.title");
            }
            channel.position = player.blockPosition();
            channel.dimension = player.serverLevel().dimension().location();
            created = true;
        } else if (changed) {
            // An existing endpoint is retuned rather than recreated.
            channel.endpoint.setFrequencies(pair);
        }

        // With long signal wanted, a freshly created endpoint on a never-configured channel
        // restores a prior registration, a newly enabled flag requests one, and an unchanged flag
        // just reads the status. Only registered() is stored, so a denied request is saved as off.
        boolean longSignal = false;
        if (channel.endpoint != null) {
            if (data.longSignal()) {
                if (created && !channel.initialized) {
                    longSignal = channel.endpoint.restoreLongSignal().registered();
                } else if (!channel.settings.longSignal()) {
                    longSignal = channel.endpoint.requestLongSignal(player).registered();
                } else {
                    longSignal = channel.endpoint.longSignalStatus().registered();
                }
            } else if (channel.endpoint.longSignalStatus().requested()) {
                channel.endpoint.disableLongSignal();
            }
            if (!channel.endpoint.attachmentRequested()) {
                channel.endpoint.attach();
            }
        }

        // Tells the player about a denial only when they switched long signal on just now on an
        // already-configured channel, not during the first load.
        if (data.longSignal() && !longSignal
                && channel.initialized && !channel.settings.longSignal()) {
            player.displayClientMessage(
                    Component.translatable("message.create_afn.xaero.long_denied"),
                    true);
        }
        // Set only after the checks above, which read the previous state.
        channel.initialized = true;
        channel.settings = data.withLongSignal(longSignal);
        trace(player, id, channel, true);
        send(player, id, channel);
    }

    /**
     * Each runtime is visited, but only those belonging to the ticking server and a connected
     * player are processed. A runtime replaced by clonePlayer is still uninitialized, so it gets
     * configured here from stored data.
     */
    private static void tick(ServerTickEvent.Post event) {
        for (var entry : LIVE.entrySet()) {
            ServerPlayer player = entry.getKey();
            Runtime runtime = entry.getValue();
            if (player.getServer() != event.getServer() || player.hasDisconnected()) {
                continue;
            }
            if (!runtime.initialized) {
                configure(player, runtime, player.getData(XaeroReceiverData.SETTINGS));
            }
            if (runtime.openRequested && !player.isSpectator()) {
                open(player, runtime);
            }

            boolean flagsChanged = false;
            boolean contentChanged = false;
            BlockPos pos = player.blockPosition();
            ResourceLocation dimension = player.serverLevel().dimension().location();
            for (var current : runtime.channels.entrySet()) {
                UUID id = current.getKey();
                Channel channel = current.getValue();
                if (channel.endpoint == null) {
                    continue;
                }
                // Every 20 server ticks a lost long-signal registration is noticed and turned off
                // in both the channel and the runtime settings, which later triggers persisting
                // and a menu refresh.
                if (channel.settings.longSignal()
                        && event.getServer().getTickCount() % 20 == 0
                        && !channel.endpoint.longSignalStatus().registered()) {
                    channel.settings = channel.settings.withLongSignal(false);
                    runtime.settings = runtime.settings.replace(
                            runtime.settings.get(id).withSettings(channel.settings));
                    flagsChanged = true;
                }
                // A dimension change resets the reception version, so the next accept processes
                // the reception again. The endpoint then follows the player.
                boolean dimensionChanged = !dimension.equals(channel.dimension);
                if (dimensionChanged) {
                    channel.reception.deactivate();
                }
                if (dimensionChanged || !pos.equals(channel.position)) {
                    channel.endpoint.moveTo(player.serverLevel(), pos);
                    channel.position = pos;
                    channel.dimension = dimension;
                }
                // accept tags new text with the current dimension. After a dimension change the
                // snapshot is sent even when accept saw nothing new.
                if (!channel.reception.accept(channel.endpoint.reception(), dimension) && !dimensionChanged) {
                    continue;
                }
                var saved = runtime.settings.get(id);
                if (!saved.content().equals(channel.reception.content())) {
                    runtime.settings = runtime.settings.replace(saved.withContent(channel.reception.content()));
                    contentChanged = true;
                }
                send(player, id, channel);
            }
            // Data is written once per player per tick, and only when something changed.
            if (flagsChanged || contentChanged) {
                player.setData(XaeroReceiverData.SETTINGS, runtime.settings);
            }
            if (flagsChanged && player.containerMenu instanceof XaeroReceiverMenu menu) {
                menu.refresh(runtime.settings, 0);
            }
        }
    }

    private static void send(ServerPlayer player, UUID id, Channel channel) {
        send(player, id, channel, false);
    }

    private static void send(ServerPlayer player, UUID id, Channel channel,
            boolean replay) {
        XaeroReceiverContent content = channel.reception.content();
        // Empty content is reported in the player's current dimension, and received content in the
        // dimension it arrived in.
        var dimension = content.value().isEmpty()
                ? player.serverLevel().dimension().location() : content.dimension();
        var packet = new XaeroReceiverPackets.Snapshot(id, false, dimension,
                channel.settings.worldMap(), channel.settings.minimap(),
                channel.reception.active(), content.value());
        // Packets equal to the last one sent are skipped unless this is a replay.
        if (!replay && packet.equals(channel.sent)) {
            return;
        }
        channel.sent = packet;
        trace(player, id, channel, false);
        PacketDistributor.sendToPlayer(player, packet);
    }

    /**
     * Configuration events always log. Receive events log at most once per 20 game ticks per
     * channel, and always if game time has moved backwards.
     */
    private static void trace(ServerPlayer player, UUID id, Channel channel,
            boolean configuration) {
        if (!AFNDiagnosticsConfig.enabled()) {
            return;
        }
        long now = player.serverLevel().getGameTime();
        if (!configuration && channel.lastTrace != Long.MIN_VALUE && now >= channel.lastTrace
                && now - channel.lastTrace < 20L) {
            return;
        }
        channel.lastTrace = now;
        var access = AFNChannelApi.accessFor(channel.pair, player.getUUID());
        boolean valid = AFNChannelApi.isUsable(channel.pair);
        var endpoint = channel.endpoint;
        var reception = endpoint == null ? null : endpoint.reception();
        DalteDex.LOGGER.info(
                "[AFN Xaero] event={} player={} channel={} dimension={} position={} worldMap={} valid={} auth={} read={} write={} attached={} power={} chars={} long={} first={} second={}",
                configuration ? "configure" : "receive", player.getUUID(), id,
                player.serverLevel().dimension().location(), player.blockPosition(),
                channel.settings.worldMap(), valid,
                access.authenticated(), access.canRead(), access.canWrite(),
                endpoint != null && endpoint.attached(),
                reception == null ? 0 : reception.strength(),
                channel.reception.value().length(), channel.settings.longSignal(),
                describe(channel.settings.first()), describe(channel.settings.second()));
    }

    /**
     * Gives "empty", the item registry id, or for boards the id plus frequency and owner.
     */
    private static String describe(ItemStack stack) {
        if (stack.isEmpty()) {
            return "empty";
        }
        String item = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        if (!AFNItems.isBoard(stack)) {
            return item;
        }
        BoardData board = BoardData.from(stack);
        return item + "/" + board.frequency() + "/owner="
                + board.owner().map(UUID::toString).orElse("none");
    }

    /**
     * Accepts null so LIVE.remove results can be passed directly. Channels with long signal on are
     * detached instead of closed; configureChannel calls restoreLongSignal when such an endpoint
     * is created again on a first configure.
     */
    private static void dispose(Runtime runtime) {
        if (runtime == null) {
            return;
        }
        for (Channel channel : runtime.channels.values()) {
            if (channel.endpoint != null) {
                if (channel.settings.longSignal()) {
                    channel.endpoint.detach();
                } else {
                    channel.endpoint.close();
                }
            }
        }
    }

    private static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            dispose(LIVE.remove(player));
        }
    }

    /**
     * The runtime is rebuilt only if the old player object had one. The new runtime is empty and
     * uninitialized, so the next tick configures it from the stored data.
     */
    private static void clonePlayer(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer before
                && event.getEntity() instanceof ServerPlayer after) {
            Runtime previous = LIVE.remove(before);
            if (previous != null) {
                dispose(previous);
                LIVE.put(after, new Runtime());
            }
        }
    }

    /**
     * Only runtimes whose player belongs to the stopping server are disposed and removed.
     */
    private static void stop(ServerStoppingEvent event) {
        LIVE.entrySet().removeIf(entry -> {
            if (entry.getKey().getServer() != event.getServer()) {
                return false;
            }
            dispose(entry.getValue());
            return true;
        });
    }

    /**
     * sent holds the last Snapshot for deduplication, and position and dimension hold where the
     * endpoint was last placed. initialized stays false until the first configureChannel.
     */
    private static final class Channel {
        ChannelEndpoint endpoint;
        ChannelFrequencyPair pair = ChannelFrequencyPair.empty();
        XaeroReceiverData settings = XaeroReceiverData.EMPTY;
        ResourceLocation dimension;
        XaeroReceiverPackets.Snapshot sent;
        BlockPos position;
        final XaeroReceiverState reception = new XaeroReceiverState();
        boolean initialized;
        long lastTrace = Long.MIN_VALUE;
    }

    private static final class Runtime {
        /**
         * A linked map keeps channels in insertion order, which replays and tick iteration follow.
         */
        final Map<UUID, Channel> channels = new LinkedHashMap<>();
        XaeroReceiverChannels settings = XaeroReceiverChannels.EMPTY;
        boolean quickDisplay;
        XaeroReceiverPackets.DisplaySettings sentDisplay;
        boolean entryAlerts;
        XaeroReceiverPackets.EntryAlerts sentEntryAlerts;
        boolean initialized;
        boolean openRequested;
        long lastOpen = Long.MIN_VALUE;
        long lastReplay = Long.MIN_VALUE;

        /**
         * Allows one replay per 80 ticks. A tick earlier than lastReplay is treated as a reset and
         * allowed.
         */
        private boolean takeReplay(long tick) {
            if (lastReplay != Long.MIN_VALUE && tick >= lastReplay && tick - lastReplay < 80L) {
                return false;
            }
            lastReplay = tick;
            return true;
        }

        /**
         * With lastOpen 500, a request at tick 505 while a menu other than the inventory is open
         * is refused and stays pending. At 510, or with the inventory showing, it succeeds.
         */
        private boolean takeOpen(long tick, boolean inventoryOpen) {
            if (!openRequested) {
                return false;
            }
            // repeated opens within a short window are ignored unless the inventory menu is showing
            if (!inventoryOpen && lastOpen != Long.MIN_VALUE && tick >= lastOpen
                    && tick - lastOpen < 10L) {
                return false;
            }
            openRequested = false;
            lastOpen = tick;
            return true;
        }
    }
}
