package com.daltedex.network.terminal;

import com.daltedex.data.ChannelTextStorage;
import com.daltedex.item.PortableMapTerminalData;
import com.daltedex.item.PortableMapTerminalPlacard;
import com.daltedex.item.PortableMapTerminalService;
import com.daltedex.menu.PortableMapTerminalMenu;
import com.daltedex.network.AFNLinkRange;
import com.daltedex.network.MapEntityPackets;
import com.daltedex.remote.AFNPhysicalStructureAdapter;
import com.simibubi.create.content.decoration.placard.PlacardBlockEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Server side of the portable map terminal screens: one session per player, started by the
 * configuration menu or a placard map, checked on every action and refreshed by snapshots.
 * Actions sent with token 0 come from a held terminal with no screen open, and only a few of them
 * are accepted.
 */
public final class PortableMapTerminalPackets {
    /**
     * The map screen refreshes twice a second and the configuration screen once, with viewport
     * saves on top, so the budget leaves room for clicks beside them.
     */
    private static final int MAX_ACTIONS_PER_SECOND = 20;
    /**
     * A translation key. It doubles as the generic refusal for requests that do not resolve.
     */
    private static final String INVALID_TARGET = "message.create_afn.portable_terminal.invalid_target";
    /**
     * Weak keys let entries for players that are no longer referenced be dropped; the synchronized
     * wrappers still need explicit locking for compound operations.
     */
    private static final Map<ServerPlayer, Session> SESSIONS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Holds the start tick and count of each player's current rate window.
     */
    private static final Map<ServerPlayer, Budget> BUDGETS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Does nothing until the client side installs a handler, so a dedicated server never touches
     * client classes.
     */
    private static volatile Consumer<PortableMapTerminalSnapshotPayload> clientHandler = ignored -> {
    };

    private PortableMapTerminalPackets() {
    }

    /**
     * Null falls back to a no-op, so clientHandler is never null when a snapshot arrives.
     */
    public static void installClientHandler(Consumer<PortableMapTerminalSnapshotPayload> handler) {
        clientHandler = handler == null ? ignored -> {
        } : handler;
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Both directions share protocol version "1"; changing either codec needs a new version
        // string.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(PortableMapTerminalActionPayload.TYPE,
                PortableMapTerminalActionPayload.STREAM_CODEC, PortableMapTerminalPackets::handleAction);
        // clientHandler is read when the work runs, so a handler installed later is still used.
        registrar.playToClient(PortableMapTerminalSnapshotPayload.TYPE,
                PortableMapTerminalSnapshotPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> clientHandler.accept(payload)));
    }

    /**
     * Opens the configuration menu for the player's own terminal stack. The new session replaces
     * any earlier one, so actions carrying an older token are then refused.
     */
    public static void openConfigurationMenu(ServerPlayer player, ItemStack stack) {
        // Spectators, and players whose own inventory does not hold this stack, get neither a menu
        // nor a session.
        if (player == null || stack == null || stack.isEmpty() || player.isSpectator()
                || !PortableMapTerminalService.isOwnedInventory(player, stack)) {
            return;
        }
        UUID id = PortableMapTerminalData.ensureIdentity(stack).id();
        long token = nextToken();
        // No placard and configuration set, so liveSession will also require this menu to be the
        // open one.
        Session session = new Session(id, token, player.serverLevel().dimension(), null, true);
        // Replaces any earlier session; that session's token then stops matching.
        synchronized (SESSIONS) {
            SESSIONS.put(player, session);
        }
        PortableMapTerminalData live = PortableMapTerminalService.snapshot(player, id);
        PortableMapTerminalData view = live == null ? null
                : PortableMapTerminalService.configurationView(live, player.getUUID());
        // A renamed terminal shows its name as the menu title; the screen treats the default item
        // name as "no device name".
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        Component title = name == null ? Component.translatable("item.create_afn.portable_map_terminal") : name;
        OptionalInt opened = player.openMenu(new SimpleMenuProvider(
                        (containerId, inventory, ignored) ->
                                new PortableMapTerminalMenu(containerId, inventory, player, id, token),
                        title),
                buffer -> PortableMapTerminalMenu.writeOpenData(buffer, id, token, view));
        // An empty result means the menu did not open, so the session is removed and its token
        // cannot stay live.
        if (opened.isPresent()) {
            // Sent only after opening, because liveSession accepts a configuration session only
            // while its menu is open.
            sendSnapshot(player, id, token, "");
        } else {
            endSession(player, id, token);
        }
    }

    /**
     * Opens the standalone map screen for the terminal on a placard the player is viewing; the
     * caller has already bound the player as the placard's viewer.
     */
    public static void openPlacardMap(ServerPlayer player, PlacardBlockEntity placard) {
        if (player == null || player.isSpectator() || !PortableMapTerminalPlacard.valid(placard)) {
            return;
        }
        UUID id = PortableMapTerminalData.ensureIdentity(placard.getHeldItem()).id();
        BlockPos position = placard.getBlockPos().immutable();
        // The terminal must resolve at this placard before a session is recorded.
        if (PortableMapTerminalPlacard.resolveAt(player, position, id).isEmpty()) {
            return;
        }
        long token = nextToken();
        synchronized (SESSIONS) {
            SESSIONS.put(player, new Session(id, token, player.serverLevel().dimension(), position, false));
        }
        // Starts the viewer lease that REFRESH actions then extend.
        PortableMapTerminalService.keepMapViewer(player, id);
        // openMap true asks the client to open the map screen. All other snapshots pass false.
        sendSnapshot(player, id, token, "", true);
    }

    public static void sendSnapshot(ServerPlayer player, UUID id, long token, String status) {
        sendSnapshot(player, id, token, status, false);
    }

    private static void sendSnapshot(ServerPlayer player, UUID id, long token, String status, boolean openMap) {
        // A snapshot goes only to a live session for this terminal, so one terminal's updates
        // never reach a screen open on another.
        Session session = liveSession(player, id, token);
        if (session == null) {
            return;
        }
        PortableMapTerminalSnapshotPayload payload = snapshot(player, id, token, session.placard() != null,
                status, openMap);
        if (payload != null) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    /**
     * Sends the live display of a held terminal whose value changed. A screen open on it gets the
     * snapshot under its session; otherwise it goes out with token 0, which only refreshes the
     * client's render cache.
     */
    public static void pushDisplaySnapshot(ServerPlayer player, UUID id) {
        if (player == null || !PortableMapTerminalData.valid(id)) {
            return;
        }
        Session current;
        synchronized (SESSIONS) {
            current = SESSIONS.get(player);
        }
        // The current session counts only if it is live for this terminal; otherwise token 0 is
        // sent.
        Session session = current == null ? null : liveSession(player, id, current.token());
        PortableMapTerminalSnapshotPayload payload = snapshot(player, id, session == null ? 0L : session.token(),
                session != null && session.placard() != null, "", false);
        if (payload != null) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    /**
     * Only closes when the token and terminal both match, so a late close from an older menu
     * cannot end a newer session.
     */
    public static void closeConfigurationSession(ServerPlayer player, UUID id, long token) {
        endSession(player, id, token);
    }

    /**
     * The centre and entity mask a terminal's map shows, for the map entity scan; null when the
     * session is not live or the terminal is gone.
     */
    public static MapEntityPackets.Origin mapEntityOrigin(ServerPlayer player, UUID id, long token) {
        if (liveSession(player, id, token) == null) {
            return null;
        }
        ItemStack stack = PortableMapTerminalService.resolveInventoryStack(player, id);
        if (stack.isEmpty()) {
            return null;
        }
        // A mounted terminal maps around its placard, a carried one around the player.
        BlockPos mounted = PortableMapTerminalPlacard.resolve(player, id) == stack
                ? PortableMapTerminalPlacard.viewerPosition(player) : null;
        Vec3 center = mounted != null
                ? AFNLinkRange.projectedCenter(player.serverLevel(), mounted)
                : AFNLinkRange.projectedPosition(player.serverLevel(), player.position());
        // No projected centre means no origin, so no entity scan for this terminal.
        return center == null ? null
                : new MapEntityPackets.Origin(center, PortableMapTerminalData.from(stack).mapEntityMask());
    }

    private static void handleAction(PortableMapTerminalActionPayload payload, IPayloadContext context) {
        // Runs on the network thread: spectators and players over budget are dropped before any
        // world access. CLOSE_MAP skips the budget so a close is never lost.
        if (!(context.player() instanceof ServerPlayer player) || player.isSpectator()
                || payload.action() != PortableMapTerminalActionPayload.Action.CLOSE_MAP && !takeBudget(player)) {
            return;
        }
        // All world access happens in the queued work on the main thread.
        context.enqueueWork(() -> applyAction(player, payload));
    }

    private static void applyAction(ServerPlayer player, PortableMapTerminalActionPayload payload) {
        UUID id = payload.id();
        long token = payload.sessionToken();
        CompoundTag data = payload.data();
        // nextToken never returns 0, so 0 can only mean a held terminal with no screen.
        if (token == 0L) {
            applyHeldAction(player, payload);
            return;
        }
        // Handled before liveSession, so a close still works when the terminal is out of reach or
        // the dimension changed.
        if (payload.action() == PortableMapTerminalActionPayload.Action.CLOSE_MAP) {
            closeMap(player, id, token);
            return;
        }
        Session session = liveSession(player, id, token);
        if (session == null) {
            // A dead session gets only the refusal message, not a snapshot.
            deny(player, INVALID_TARGET);
            return;
        }
        // This may be empty if the terminal is not in the inventory; ACTIVATE and DEACTIVATE
        // receive it as it is.
        ItemStack stack = PortableMapTerminalService.resolveInventoryStack(player, id);
        String status = switch (payload.action()) {
            // A tag that does not parse gives the invalid configuration key instead of a save.
            case SAVE -> PortableMapTerminalData.fromTag(data)
                    .map(requested -> PortableMapTerminalService.applyConfiguration(
                            player, id, requested, data.getBoolean("value_edited")))
                    .orElse("message.create_afn.portable_terminal.invalid_configuration");
            case ACTIVATE -> PortableMapTerminalService.activate(player, stack);
            case DEACTIVATE -> PortableMapTerminalService.deactivate(player, stack, false);
            // The map sets the point first and sends ACTIVATE after it, so this keeps the active
            // state as it is.
            case SET_TARGET -> {
                PortableMapTerminalData.Target target = target(player, data);
                yield target == null ? INVALID_TARGET : PortableMapTerminalService.setTarget(player, id, target);
            }
            case SAVE_FAVORITE -> favorite(player, id, data, false, false);
            case DELETE_FAVORITE -> favorite(player, id, data, true, false);
            case RENAME_FAVORITE -> favorite(player, id, data, false, true);
            // Screens refresh periodically; each refresh extends the map viewer lease.
            case REFRESH -> {
                PortableMapTerminalService.keepMapViewer(player, id);
                yield "";
            }
            case INSTALL_BOARD -> PortableMapTerminalService.installBoard(
                    player, id, data.getInt("terminal_slot"), data.getInt("board_slot"));
            case REMOVE_BOARD -> PortableMapTerminalService.removeBoard(player, id, data.getInt("terminal_slot"));
            case SET_MAP_ROTATION -> PortableMapTerminalService.setMapRotation(
                    player, id, data.getInt("map_rotation"));
            case SET_MAP_VIEWPORT -> PortableMapTerminalService.setMapViewport(player, id,
                    data.getString("map_view_dimension"), data.getDouble("map_center_x"),
                    data.getDouble("map_center_z"), data.getDouble("map_world_span"));
            // Never reached, because CLOSE_MAP returns earlier. The switch has no default, so
            // every action needs a case.
            case CLOSE_MAP -> "";
            case SET_MAP_ENTITIES -> PortableMapTerminalService.setMapEntities(
                    player, id, data.getInt("map_entities"));
            case TRACK_MAP_ENTITY -> trackEntity(player, id, token, data.getInt("entity_id"));
            case SELECT_CHANNEL -> PortableMapTerminalService.selectChannel(player, id, data.getInt("index"));
            case ADD_CHANNEL -> PortableMapTerminalService.addChannel(player, id);
            case REMOVE_CHANNEL -> PortableMapTerminalService.removeChannel(player, id, data.getInt("index"));
            case SET_VALUE -> PortableMapTerminalService.setChannelValue(
                    player, id, ChannelTextStorage.get(data, "value"), data.getBoolean("activate"));
            case RENAME_DEVICE -> PortableMapTerminalService.renameDevice(
                    player, id, data.getString("device_name"));
        };
        // The configuration screen shows the status itself; a map session has no status line, so
        // its failures go to the action bar.
        if (!session.configuration() && status != null && !status.isBlank()) {
            deny(player, status);
        }
        // Pushes the menu's changes to the client before the snapshot goes out.
        if (player.containerMenu instanceof PortableMapTerminalMenu menu && menu.isFor(id)) {
            menu.broadcastChanges();
        }
        // Sent on failure too, so the screen can show the status. Nothing is sent if the session
        // is no longer live.
        sendSnapshot(player, id, token, status);
    }

    /**
     * Actions from a held terminal with no screen open: capturing a target in the world, stopping
     * and switching channel. They may only change the player's own single inventory copy.
     */
    private static void applyHeldAction(ServerPlayer player, PortableMapTerminalActionPayload payload) {
        UUID id = payload.id();
        ItemStack stack = PortableMapTerminalService.resolveInventoryStack(player, id);
        // Covers an empty stack and a terminal that is not the player's own inventory copy.
        if (!PortableMapTerminalService.isOwnedInventory(player, stack)) {
            deny(player, INVALID_TARGET);
            return;
        }
        String status = switch (payload.action()) {
            // A captured target starts broadcasting at once.
            case SET_TARGET -> {
                PortableMapTerminalData.Target target = target(player, payload.data());
                yield target == null ? INVALID_TARGET
                        : PortableMapTerminalService.setTargetAndActivate(player, id, target);
            }
            case DEACTIVATE -> PortableMapTerminalService.deactivate(player, stack, false);
            case SELECT_CHANNEL -> PortableMapTerminalService.selectChannel(
                    player, id, payload.data().getInt("index"));
            // Every other action needs an open screen and its session token.
            default -> INVALID_TARGET;
        };
        // With no screen open, any non-blank status goes to the action bar.
        if (status != null && !status.isBlank()) {
            deny(player, status);
        }
    }

    /**
     * Builds the target the client picked: "self", an entity by UUID, or a block point. A block on
     * a physical structure becomes a structure target at the ray's block, so it follows the
     * structure when it moves.
     */
    private static PortableMapTerminalData.Target target(ServerPlayer player, CompoundTag tag) {
        String dimension = tag.getString("dimension");
        // An unknown kind gives null, which the callers turn into INVALID_TARGET.
        return switch (tag.getString("kind")) {
            case "self" -> PortableMapTerminalData.Target.self();
            case "entity" -> tag.hasUUID("entity")
                    ? PortableMapTerminalData.Target.entity(dimension, tag.getUUID("entity"),
                            tag.getString("entity_name"))
                    : null;
            case "block" -> {
                // A structure lookup happens only when all three ray coordinates are present and
                // the target is in the player's dimension.
                if (tag.contains("ray_block_x", Tag.TAG_ANY_NUMERIC)
                        && tag.contains("ray_block_y", Tag.TAG_ANY_NUMERIC)
                        && tag.contains("ray_block_z", Tag.TAG_ANY_NUMERIC)
                        && player.serverLevel().dimension().location().toString().equals(dimension)) {
                    BlockPos local = new BlockPos(tag.getInt("ray_block_x"), tag.getInt("ray_block_y"),
                            tag.getInt("ray_block_z"));
                    AFNPhysicalStructureAdapter.Resolution resolution =
                            AFNPhysicalStructureAdapter.resolve(player.serverLevel(), local);
                    // A resolution that is not safe counts as no structure, so a plain block point
                    // is used.
                    AFNPhysicalStructureAdapter.PhysicalDescriptor descriptor = resolution.resolvedSafely()
                            ? resolution.physical().orElse(null) : null;
                    if (descriptor != null) {
                        yield PortableMapTerminalData.Target.physical(dimension, descriptor.structureId(),
                                local.getX(), local.getY(), local.getZ());
                    }
                }
                // The fallback for a block with no structure: the exact point from x, y and z.
                yield PortableMapTerminalData.Target.block(dimension,
                        tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"));
            }
            default -> null;
        };
    }

    private static String favorite(ServerPlayer player, UUID id, CompoundTag tag, boolean remove,
            boolean renameOnly) {
        // A favorite that does not parse gives INVALID_TARGET without calling the service.
        return PortableMapTerminalData.Favorite.fromTag(tag)
                .map(favorite -> PortableMapTerminalService.mutateFavorite(player, id, favorite, remove, renameOnly))
                .orElse(INVALID_TARGET);
    }

    /**
     * Follows an entity the map shows; only a contact the map scan recently reported for this
     * session can be tracked.
     */
    private static String trackEntity(ServerPlayer player, UUID id, long token, int entityId) {
        // The lookup is keyed by session token, so a contact reported to another session does not
        // resolve.
        Entity entity = MapEntityPackets.terminalContact(player, id, token, entityId);
        if (entity == null) {
            return INVALID_TARGET;
        }
        return PortableMapTerminalService.setTargetAndActivate(player, id, PortableMapTerminalData.Target.entity(
                player.serverLevel().dimension().location().toString(), entity.getUUID(),
                entity.getName().getString()));
    }

    /**
     * Ends a map session and releases its viewer at once. The session is matched by id and token
     * only, so a close still works after the player walked out of range.
     */
    private static void closeMap(ServerPlayer player, UUID id, long token) {
        Session session;
        // Lookup and removal share one lock, so a session that replaced this one in between is not
        // removed.
        synchronized (SESSIONS) {
            session = SESSIONS.get(player);
            // Configuration sessions are not ended here; they end through
            // closeConfigurationSession.
            if (session == null || session.configuration() || session.token() != token
                    || !session.id().equals(id)) {
                return;
            }
            SESSIONS.remove(player);
        }
        // Releases the viewer outside the lock.
        PortableMapTerminalService.endPlacardMapViewer(player, id);
        if (session.placard() != null) {
            PortableMapTerminalPlacard.clearViewer(player, session.placard(), id);
        }
    }

    private static void endSession(ServerPlayer player, UUID id, long token) {
        if (player == null || id == null) {
            return;
        }
        synchronized (SESSIONS) {
            Session session = SESSIONS.get(player);
            if (session != null && session.token() == token && session.id().equals(id)) {
                SESSIONS.remove(player);
            }
        }
    }

    /**
     * The player's session when it matches the terminal and token, is in the player's dimension and
     * its terminal can still be reached. A configuration session also needs its menu, as the menu
     * keeps the terminal id and token, to be the player's open and valid menu.
     */
    private static Session liveSession(ServerPlayer player, UUID id, long token) {
        // Token 0 marks held actions and is never issued, so it never matches a session.
        if (player == null || id == null || token == 0L) {
            return null;
        }
        Session session;
        // The lock covers only the read; the later checks use the record, which does not change.
        synchronized (SESSIONS) {
            session = SESSIONS.get(player);
        }
        // A session stops being live when the player changes dimension.
        if (session == null || session.token() != token || !session.id().equals(id)
                || !session.dimension().equals(player.serverLevel().dimension())) {
            return null;
        }
        if (session.configuration()) {
            return player.containerMenu instanceof PortableMapTerminalMenu menu && menu.isFor(id)
                    && menu.sessionToken() == token && menu.stillValid(player) ? session : null;
        }
        // A placard session resolves the terminal at its placard position; any other session looks
        // in the inventory.
        ItemStack stack = session.placard() == null
                ? PortableMapTerminalService.resolveInventoryStack(player, id)
                : PortableMapTerminalPlacard.resolveAt(player, session.placard(), id);
        return stack.isEmpty() ? null : session;
    }

    /**
     * Builds the client's view of a terminal. A placard viewer gets the public view without
     * boards; the owner gets the configuration view, with authenticated boards reduced to what the
     * player may see. Returns null when the terminal cannot be resolved.
     */
    private static PortableMapTerminalSnapshotPayload snapshot(ServerPlayer player, UUID id, long token,
            boolean placard, String status, boolean openMap) {
        PortableMapTerminalData live = PortableMapTerminalService.snapshot(player, id);
        ItemStack stack = PortableMapTerminalService.resolveInventoryStack(player, id);
        // If either lookup fails, the result is null and callers send nothing.
        if (live == null || stack.isEmpty()) {
            return null;
        }
        PortableMapTerminalData view = placard
                ? PortableMapTerminalService.publicUseView(live, player.getUUID())
                : PortableMapTerminalService.configurationView(live, player.getUUID());
        CompoundTag data = view.toTag();
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        // Empty when the stack has no custom name.
        data.putString("device_name", name == null ? "" : name.getString());
        CompoundTag activity = new CompoundTag();
        PortableMapTerminalService.channelActivity(player, id)
                .forEach((channel, strength) -> activity.putInt(channel.toString(), strength));
        data.put("channel_activity", activity);
        PortableMapTerminalService.DisplaySnapshot display = PortableMapTerminalService.displaySnapshot(player, id);
        ChannelTextStorage.put(data, "display_value", display.value());
        data.putBoolean("receiving", display.receiving());
        List<PortableMapTerminalSnapshotPayload.LocationView> locations = new ArrayList<>();
        for (PortableMapTerminalService.LocationSample sample : PortableMapTerminalService.locationSnapshot(player, id)) {
            locations.add(new PortableMapTerminalSnapshotPayload.LocationView(sample.sourceDeviceId(),
                    sample.sourceChannelId(), sample.dimension(), sample.x(), sample.y(), sample.z(),
                    sample.label(), sample.strength(), sample.revision(), sample.local()));
        }
        return new PortableMapTerminalSnapshotPayload(id, token, data, locations,
                !player.isSpectator() && player.mayBuild(),
                PortableMapTerminalService.remoteRangeEligible(live), status, openMap);
    }

    // Rate limit per player over a 20-tick window; a new window starts when the old one has passed
    // or the game time moved backwards.
    private static boolean takeBudget(ServerPlayer player) {
        long now = player.serverLevel().getGameTime();
        synchronized (BUDGETS) {
            Budget old = BUDGETS.get(player);
            // Example: a window started at tick 100 covers ticks 100 to 119. At tick 120 a new
            // window starts and counts this action as 1.
            if (old == null || now - old.start() >= 20L || now < old.start()) {
                BUDGETS.put(player, new Budget(now, 1));
                return true;
            }
            // The 21st action within one 20-tick window is refused.
            if (old.count() >= MAX_ACTIONS_PER_SECOND) {
                return false;
            }
            BUDGETS.put(player, new Budget(old.start(), old.count() + 1));
            return true;
        }
    }

    /**
     * Zero is excluded so a valid token is never 0, which marks actions sent without a session.
     */
    private static long nextToken() {
        long token;
        do {
            token = ThreadLocalRandom.current().nextLong();
        } while (token == 0L);
        return token;
    }

    private static void deny(ServerPlayer player, String key) {
        // true puts the message on the action bar instead of in chat.
        player.displayClientMessage(Component.translatable(key), true);
    }

    /**
     * placard is the mounted terminal's position for a placard map session and null otherwise;
     * configuration marks sessions owned by an open configuration menu.
     */
    private record Session(UUID id, long token, ResourceKey<Level> dimension, BlockPos placard,
            boolean configuration) {
    }

    /**
     * start is the game tick that opened the window; count is the number of actions accepted in
     * it.
     */
    private record Budget(long start, int count) {
    }
}
