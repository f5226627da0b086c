/*
 * Keeps the client's view of the current portable map terminal session (terminal id, session
 * token, inventory slot, stack copy and the newest terminal data) and connects it to the server.
 * install hands the static methods to the packet handler and the item hooks. openConfig, openMap
 * and bindMapSession start a session, and accept fills in the id and token from server snapshots
 * and routes each snapshot to the matching config or map screen. Most outgoing actions go through
 * send, which does nothing until an id and, except for SET_TARGET, a nonzero token are known. A
 * small access-ordered cache keeps the newest projected map snapshot for each terminal so held
 * items can be rendered.
 */
package com.daltedex.client;

import com.daltedex.AFNDataComponents;
import com.daltedex.AFNItems;
import com.daltedex.client.screen.AFNHelpScreen;
import com.daltedex.client.screen.PortableMapTerminalConfigScreen;
import com.daltedex.client.screen.PortableMapTerminalMapScreen;
import com.daltedex.data.ChannelTextStorage;
import com.daltedex.item.PortableMapTerminalClientHooks;
import com.daltedex.item.PortableMapTerminalData;
import com.daltedex.item.PortableMapTerminalMode;
import com.daltedex.menu.PortableMapTerminalMenu;
import com.daltedex.network.AFNLinkRange;
import com.daltedex.network.terminal.PortableMapTerminalActionPayload;
import com.daltedex.network.terminal.PortableMapTerminalPackets;
import com.daltedex.network.terminal.PortableMapTerminalSnapshotPayload;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class PortableMapTerminalClientBridge {
    /**
     * Id of the terminal whose session is bound; null until a snapshot or bindMapSession supplies
     * it, and every session-bound sender returns early while it is null.
     */
    private static UUID id;
    /**
     * Server-issued session token; 0 means no session, so send drops every action except
     * SET_TARGET.
     */
    private static long token;
    /**
     * Inventory slot of the terminal item: -1 for none, -2 for a session bound by bindMapSession.
     * Only values of 0 or more make accept and currentData read the player's inventory.
     */
    private static int slot = -1;
    private static ItemStack stack = ItemStack.EMPTY;
    /**
     * True while a config screen owns the session; while it is set, accept does not forward
     * snapshots to a map screen.
     */
    private static boolean configuration;
    /**
     * Newest known terminal data, either from a matching snapshot or predicted locally after a
     * save or channel selection; currentData prefers it over the stack.
     */
    private static PortableMapTerminalData latestData;
    private static final int MAX_RENDER_SNAPSHOTS = 4;
    /**
     * The third constructor argument makes this map access-ordered, so both get and put move an
     * entry to the end, and iteration starts at the entry least recently read or written, which is
     * the one cacheRenderSnapshot evicts.
     */
    private static final Map<UUID, RenderSnapshot> RENDER_SNAPSHOTS =
            new LinkedHashMap<>(MAX_RENDER_SNAPSHOTS, 0.75F, true);

    private PortableMapTerminalClientBridge() {}

    public static void install() {
        PortableMapTerminalPackets.installClientHandler(PortableMapTerminalClientBridge::accept);
        // The last hook ignores its argument and sends DEACTIVATE for whatever session is bound,
        // so it does nothing when no id is known.
        PortableMapTerminalClientHooks.installMapBridge(
                PortableMapTerminalClientBridge::openConfig,
                PortableMapTerminalClientBridge::openMap,
                PortableMapTerminalClientBridge::save,
                PortableMapTerminalClientBridge::mapAction,
                PortableMapTerminalClientBridge::target,
                ignored -> send(PortableMapTerminalActionPayload.Action.DEACTIVATE, new CompoundTag()));
        PortableMapTerminalClientHooks.installSlotSender(PortableMapTerminalClientBridge::slotAction);
    }

    /**
     * Resets id, token and predicted data but keeps the render cache. The stack is copied, so
     * later changes to the caller's stack do not show here. Until the first snapshot arrives, id
     * stays null and senders do nothing.
     */
    public static void begin(ItemStack value, int inventorySlot, boolean config) {
        stack = value == null ? ItemStack.EMPTY : value.copy();
        slot = inventorySlot;
        configuration = config;
        id = null;
        token = 0L;
        latestData = null;
    }

    /**
     * Unlike begin, also empties the render cache and leaves the configuration flag unchanged.
     */
    public static void clear() {
        id = null;
        token = 0L;
        slot = -1;
        stack = ItemStack.EMPTY;
        latestData = null;
        RENDER_SNAPSHOTS.clear();
    }

    public static void openConfig(ItemStack value, int inventorySlot) {
        // State is reset before the screen is opened, so the new screen never sees the previous
        // terminal's id, token or data.
        begin(value, inventorySlot, true);
        AFNClientScreens.openPortableConfig(value, inventorySlot);
    }

    public static void openMap(ItemStack value, int inventorySlot) {
        begin(value, inventorySlot, false);
        AFNClientScreens.openPortableMap(value, inventorySlot);
    }

    /**
     * Binds a session that is not tied to an inventory slot. Empty stacks, invalid ids and zero
     * tokens are ignored. Slot -2 keeps accept and currentData from reading any inventory slot.
     */
    public static void bindMapSession(ItemStack value, UUID terminalId, long sessionToken) {
        if (value == null || value.isEmpty()
                || !PortableMapTerminalData.valid(terminalId) || sessionToken == 0L) return;
        stack = value.copy();
        slot = -2;
        id = terminalId;
        token = sessionToken;
        configuration = false;
        latestData = PortableMapTerminalData.from(value);
    }

    public static void closeMapSession(UUID terminalId, long sessionToken) {
        if (!PortableMapTerminalData.valid(terminalId) || sessionToken == 0L) return;
        // CLOSE_MAP is sent directly rather than through send, so it goes out for the given
        // session even when the bridge is bound to another one.
        PacketDistributor.sendToServer(new PortableMapTerminalActionPayload(
                terminalId, sessionToken, PortableMapTerminalActionPayload.Action.CLOSE_MAP,
                new CompoundTag()));
        // Local state is cleared only when the closed session is the bound one, so closing a stale
        // session leaves a newer session intact.
        if (terminalId.equals(id) && sessionToken == token) {
            id = null;
            token = 0L;
            slot = -1;
            stack = ItemStack.EMPTY;
            latestData = null;
        }
    }

    public static void accept(PortableMapTerminalSnapshotPayload payload) {
        if (payload == null) return;
        Minecraft client = Minecraft.getInstance();
        // Snapshot data that cannot be decoded falls back to defaults, so later steps always have
        // a data object.
        PortableMapTerminalData data = PortableMapTerminalData.fromTag(payload.data())
                .orElseGet(PortableMapTerminalData::defaults);
        // A server request to open a map for a session that no current map screen owns builds a
        // fresh terminal stack from the snapshot data, binds it with slot -2 and opens a
        // standalone map screen.
        if (payload.openMap() && payload.sessionToken() != 0L && client.player != null) {
            boolean alreadyOpen = client.screen instanceof PortableMapTerminalMapScreen map
                    && map.matchesSession(payload.id(), payload.sessionToken());
            if (!alreadyOpen) {
                // No open screen owns this session yet, so bind it and open a
                // standalone map screen.
                ItemStack sessionStack = new ItemStack(AFNItems.PORTABLE_MAP_TERMINAL.get());
                data.applyTo(sessionStack);
                bindMapSession(sessionStack, payload.id(), payload.sessionToken());
                AFNClientScreens.openPortableMapSession(
                        sessionStack, payload.id(), payload.sessionToken());
            }
        }
        // While the help screen is showing, snapshots go to the screen it was opened from, so the
        // terminal screen underneath keeps updating.
        Screen receivingScreen = client.screen instanceof AFNHelpScreen help
                ? help.parentScreen() : client.screen;
        PortableMapTerminalMenu openMenu = client.player != null
                && client.player.containerMenu instanceof PortableMapTerminalMenu menu
                ? menu : null;
        boolean terminalGui = receivingScreen instanceof PortableMapTerminalConfigScreen
                || receivingScreen instanceof PortableMapTerminalMapScreen
                || openMenu != null;
        // The config screen matches only when its menu is for this terminal and holds the same
        // nonzero token; a snapshot with token 0 never matches it.
        boolean packetBelongsToGui = receivingScreen instanceof PortableMapTerminalConfigScreen config
                && (config.getMenu().isFor(payload.id())
                && payload.sessionToken() != 0L
                && config.getMenu().sessionToken() == payload.sessionToken());
        if (!packetBelongsToGui && openMenu != null) {
            packetBelongsToGui = openMenu.isFor(payload.id())
                    && payload.sessionToken() != 0L
                    && openMenu.sessionToken() == payload.sessionToken();
        }
        // A map screen matches on its exact session. It also matches when it was opened for the
        // bridge's stack and slot and the terminal id agrees, in which case it adopts the
        // payload's session through bindSession.
        if (!packetBelongsToGui && receivingScreen instanceof PortableMapTerminalMapScreen map) {
            packetBelongsToGui = map.matchesSession(payload.id(), payload.sessionToken())
                    || (payload.sessionToken() != 0L
                            && map.isFor(stack, slot)
                            && mapPacketMatchesTerminal(payload.id(), client));
            if (packetBelongsToGui) map.bindSession(payload.id(), payload.sessionToken());
        }
        // An open terminal GUI keeps its session unless the packet carries a
        // token and belongs to that GUI.
        boolean preserveGuiSession = terminalGui
                && (payload.sessionToken() == 0L || !packetBelongsToGui);
        if (!preserveGuiSession) {
            if (id == null || !id.equals(payload.id())) id = payload.id();
            token = payload.sessionToken();
        }
        // Data from a snapshot meant for another terminal GUI is not stored as latestData, so the
        // open screen's predictions are not overwritten.
        if (!terminalGui || packetBelongsToGui) latestData = data;
        PortableMapTerminalClientHooks.MapSnapshot projected = toMapSnapshot(data, payload);
        // Every snapshot is projected and cached whether or not a screen claims it, so held-item
        // rendering can use snapshots of any terminal.
        cacheRenderSnapshot(payload.id(), data.revision(), projected);
        // The stack is filled from the slot only after begin cleared it and a real inventory slot
        // is known.
        if (stack.isEmpty() && client.player != null && slot >= 0) {
            stack = client.player.getInventory().getItem(slot).copy();
        }
        // Uses the same config match test as packetBelongsToGui above; only this branch sets the
        // configuration flag.
        if (receivingScreen instanceof PortableMapTerminalConfigScreen screen
                && (screen.getMenu().isFor(payload.id())
                && payload.sessionToken() != 0L
                && screen.getMenu().sessionToken() == payload.sessionToken())) {
            configuration = true;
            screen.acceptSnapshot(data, payload.canWrite(), payload.credentialReady(),
                    payload.statusKey());
            // The device name is passed on only when the payload contains it as a string tag.
            if (payload.data().contains("device_name", Tag.TAG_STRING)) {
                screen.acceptDeviceName(payload.data().getString("device_name"));
            }
            screen.acceptChannelActivity(payload.data().getCompound("channel_activity"));
            screen.acceptMapSnapshot(projected, data);
        } else if (!configuration && packetBelongsToGui
                && receivingScreen instanceof PortableMapTerminalMapScreen screen) {
            screen.acceptSnapshot(projected, data);
        }
    }

    /**
     * Decides whether a snapshot id fits the bridge's terminal when the map screen has no exact
     * session match. A bound id must equal the payload id. Otherwise the expected id comes from
     * the copied stack, then from the inventory slot if that slot is in range. When no expected id
     * is found, any valid id is accepted; for example, id null, an empty stack and slot -1 give
     * true.
     */
    private static boolean mapPacketMatchesTerminal(UUID payloadId, Minecraft client) {
        if (!PortableMapTerminalData.valid(payloadId)) return false;
        if (id != null) return id.equals(payloadId);
        UUID expected = dataId(stack);
        if (expected == null && client != null && client.player != null
                && slot >= 0 && slot < client.player.getInventory().getContainerSize()) {
            expected = dataId(client.player.getInventory().getItem(slot));
        }
        return expected == null || expected.equals(payloadId);
    }

    /**
     * Returns null for empty stacks and invalid ids, so callers can treat both the same way.
     */
    private static UUID dataId(ItemStack value) {
        if (value == null || value.isEmpty()) return null;
        UUID valueId = PortableMapTerminalData.from(value).id();
        return PortableMapTerminalData.valid(valueId) ? valueId : null;
    }

    /**
     * Returns the cached snapshot for the stack's terminal, or null when none is
     * cached or the cached one is older than the stack's data.
     */
    public static PortableMapTerminalClientHooks.MapSnapshot renderSnapshot(ItemStack value) {
        if (value == null || value.isEmpty()) return null;
        PortableMapTerminalData data = PortableMapTerminalData.from(value);
        UUID valueId = data.id();
        if (!PortableMapTerminalData.valid(valueId)) return null;
        // This lookup also marks the entry as recently used. Example: cached revision 5 with stack
        // revision 5 returns the snapshot; stack revision 6 returns null.
        RenderSnapshot cached = RENDER_SNAPSHOTS.get(valueId);
        if (cached == null || cached.revision() < data.revision()) return null;
        return cached.snapshot();
    }

    /**
     * A snapshot older than the cached one is dropped, and an equal or newer one replaces it.
     * After insertion, least recently used entries are removed until at most four remain, so
     * caching a fifth terminal evicts the one untouched longest.
     */
    private static void cacheRenderSnapshot(UUID snapshotId, long revision,
            PortableMapTerminalClientHooks.MapSnapshot snapshot) {
        if (!PortableMapTerminalData.valid(snapshotId) || snapshot == null) return;
        RenderSnapshot previous = RENDER_SNAPSHOTS.get(snapshotId);
        if (previous != null && previous.revision() > revision) return;
        RENDER_SNAPSHOTS.put(snapshotId, new RenderSnapshot(revision, snapshot));
        while (RENDER_SNAPSHOTS.size() > MAX_RENDER_SNAPSHOTS) {
            UUID oldest = RENDER_SNAPSHOTS.keySet().iterator().next();
            RENDER_SNAPSHOTS.remove(oldest);
        }
    }

    /**
     * Pairs a projected snapshot with the data revision it came from, so renderSnapshot can reject
     * it once the item's data is newer.
     */
    private record RenderSnapshot(long revision,
                                  PortableMapTerminalClientHooks.MapSnapshot snapshot) {}

    /**
     * Projects terminal data and payload into the screen model: the payload's locations become
     * point entries, the player's current position is the self point, the target gives the edit
     * point, favorites keep their coordinates and names, and the flags, channel name, display
     * value and receiving state come from data and payload.
     */
    private static PortableMapTerminalClientHooks.MapSnapshot toMapSnapshot(
            PortableMapTerminalData data,
            PortableMapTerminalSnapshotPayload payload) {
        List<PortableMapTerminalClientHooks.PointEntry> entries = new ArrayList<>();
        for (PortableMapTerminalSnapshotPayload.LocationView location : payload.locations()) {
            entries.add(new PortableMapTerminalClientHooks.PointEntry(new PortableMapTerminalClientHooks.Point(
                    location.dimension(), location.x(), location.y(), location.z()),
                    location.label(), location.local(), false));
        }
        // The self point is empty when no player or level is loaded, such as before joining a
        // world.
        PortableMapTerminalClientHooks.Point self = Minecraft.getInstance().player == null
                || Minecraft.getInstance().level == null
                ? PortableMapTerminalClientHooks.Point.EMPTY
                : new PortableMapTerminalClientHooks.Point(Minecraft.getInstance().level.dimension().location().toString(),
                Minecraft.getInstance().player.getX(), Minecraft.getInstance().player.getY(),
                Minecraft.getInstance().player.getZ());
        PortableMapTerminalClientHooks.Point edit = point(data.target());
        if (data.target().kind() == PortableMapTerminalData.Target.Kind.ENTITY) {
            for (PortableMapTerminalClientHooks.PointEntry entry : entries) {
                if (entry.self()) {
                    edit = entry.point();
                    break;
                }
            }
        }
        String name = data.channelDisplayName().getString();
        List<PortableMapTerminalClientHooks.Favorite> favorites =
                data.favorites().stream()
                .map(favorite -> new PortableMapTerminalClientHooks.Favorite(
                        new PortableMapTerminalClientHooks.Point(favorite.dimension(),
                                favorite.x(), favorite.y(), favorite.z()), favorite.name()))
                .toList();
        // The follow-self flag is true only for SELF targets. The display value is read from the
        // payload tag through ChannelTextStorage, not from the decoded data.
        return new PortableMapTerminalClientHooks.MapSnapshot(self, edit, entries, favorites,
                data.active(), data.target().kind() == PortableMapTerminalData.Target.Kind.SELF,
                payload.canWrite(), data.infiniteRange(), name,
                ChannelTextStorage.get(payload.data(), "display_value"),
                payload.data().getBoolean("receiving"));
    }

    /**
     * Turns a stored target into a map point. Missing, NONE and ENTITY targets give an empty
     * point. SELF gives the player's live position when a player and level exist, and otherwise
     * falls through to the stored coordinates at the end. PHYSICAL targets are shown only in the
     * client's current dimension, at the position returned by AFNLinkRange.projectedPosition, and
     * are empty when that returns null. Other kinds use their stored coordinates unchanged.
     */
    private static PortableMapTerminalClientHooks.Point point(
            PortableMapTerminalData.Target target) {
        if (target == null || target.kind() == PortableMapTerminalData.Target.Kind.NONE
                || target.kind() == PortableMapTerminalData.Target.Kind.ENTITY) {
            return PortableMapTerminalClientHooks.Point.EMPTY;
        }
        if (target.kind() == PortableMapTerminalData.Target.Kind.SELF) {
            Minecraft client = Minecraft.getInstance();
            if (client.player != null && client.level != null) {
                return new PortableMapTerminalClientHooks.Point(
                        client.level.dimension().location().toString(), client.player.getX(),
                        client.player.getY(), client.player.getZ());
            }
        }
        if (target.kind() == PortableMapTerminalData.Target.Kind.PHYSICAL) {
            Minecraft client = Minecraft.getInstance();
            if (client.level != null && client.level.dimension().location().toString()
                    .equals(target.dimension())) {
                Vec3 projected = AFNLinkRange.projectedPosition(client.level,
                        new Vec3(target.x(), target.y(), target.z()));
                if (projected != null) return new PortableMapTerminalClientHooks.Point(
                        target.dimension(), projected.x, projected.y, projected.z);
            }
            return PortableMapTerminalClientHooks.Point.EMPTY;
        }
        return new PortableMapTerminalClientHooks.Point(target.dimension(), target.x(),
                target.y(), target.z());
    }

    /**
     * Applies the config form to the current data, forces middle-click on and updates both board
     * slot frequencies. The result is stored as latestData before sending, so the screen shows the
     * change before the server's snapshot confirms it.
     */
    private static void save(PortableMapTerminalClientHooks.ConfigAction action) {
        if (id == null || token == 0L) return;
        PortableMapTerminalData current = currentData();
        if (current == null) return;
        PortableMapTerminalData updated = current
                .withCustomName(action.name())
                .withMode(action.mode())
                .withInfiniteRange(action.infiniteRange())
                .withSignalStrength(action.signalStrength())
                .withMiddleClickEnabled(true)
                .withSlot(0, editableSlot(current.first(), action.primaryFrequency()))
                .withSlot(1, editableSlot(current.second(), action.secondaryFrequency()));
        latestData = updated;
        send(PortableMapTerminalActionPayload.Action.SAVE, updated.toTag());
    }

    /**
     * An absent slot stays empty whatever frequency is typed; a present slot keeps its
     * authentication state and board and changes only the board's frequency.
     */
    private static PortableMapTerminalData.Slot editableSlot(
            PortableMapTerminalData.Slot current, String frequency) {
        if (current == null || !current.present()) return PortableMapTerminalData.Slot.empty();
        return new PortableMapTerminalData.Slot(true, current.authenticated(),
                current.board().withFrequency(frequency));
    }

    /** Sends the map entity overlay mask; only the lowest two bits are kept. */
    public static void setMapEntities(int mask) {
        if (id == null || token == 0L) return;
        CompoundTag tag = new CompoundTag();
        // Example: a mask of 6 is sent as 2.
        tag.putByte("map_entities", (byte) (mask & 3));
        send(PortableMapTerminalActionPayload.Action.SET_MAP_ENTITIES, tag);
    }

    public static void trackMapEntity(int entityId) {
        if (id == null || token == 0L) return;
        CompoundTag tag = new CompoundTag();
        tag.putInt("entity_id", entityId);
        send(PortableMapTerminalActionPayload.Action.TRACK_MAP_ENTITY, tag);
    }

    /**
     * Every case is dropped without a bound session. Actions not listed below are ignored.
     */
    private static void mapAction(PortableMapTerminalClientHooks.MapAction action) {
        if (id == null || token == 0L) return;
        switch (action.action()) {
            case ACTIVATE -> send(PortableMapTerminalActionPayload.Action.ACTIVATE,
                    new CompoundTag());
            case DEACTIVATE -> send(PortableMapTerminalActionPayload.Action.DEACTIVATE,
                    new CompoundTag());
            // Both cases send SET_TARGET with no ray or entity data; targetTag marks FOLLOW_SELF
            // as kind "self" and SET_POINT as "block".
            case SET_POINT, FOLLOW_SELF -> {
                CompoundTag target = targetTag(action.point(),
                        action.action() == PortableMapTerminalClientHooks.Action.FOLLOW_SELF,
                        PortableMapTerminalClientHooks.Point.EMPTY,
                        PortableMapTerminalClientHooks.Point.EMPTY,
                        "", "");
                send(PortableMapTerminalActionPayload.Action.SET_TARGET, target);
            }
            case SAVE_FAVORITE -> sendFavorite(
                    PortableMapTerminalActionPayload.Action.SAVE_FAVORITE, action);
            case DELETE_FAVORITE -> sendFavorite(
                    PortableMapTerminalActionPayload.Action.DELETE_FAVORITE, action);
            case RENAME_FAVORITE -> sendFavorite(
                    PortableMapTerminalActionPayload.Action.RENAME_FAVORITE, action);
            case SET_MAP_ROTATION -> {
                CompoundTag tag = new CompoundTag();
                // The rotation is cast to a byte, so only its low eight bits reach the server.
                tag.putByte("map_rotation", (byte) action.mapRotation());
                send(PortableMapTerminalActionPayload.Action.SET_MAP_ROTATION, tag);
            }
            case SET_MAP_VIEWPORT -> {
                CompoundTag tag = new CompoundTag();
                tag.putString("map_view_dimension", action.mapViewportDimension());
                tag.putDouble("map_center_x", action.mapCenterX());
                tag.putDouble("map_center_z", action.mapCenterZ());
                tag.putDouble("map_world_span", action.mapWorldSpan());
                send(PortableMapTerminalActionPayload.Action.SET_MAP_VIEWPORT, tag);
            }
            case REFRESH -> send(PortableMapTerminalActionPayload.Action.REFRESH,
                    new CompoundTag());
            default -> {
            }
        }
    }

    private static void sendFavorite(PortableMapTerminalActionPayload.Action action,
            PortableMapTerminalClientHooks.MapAction request) {
        PortableMapTerminalClientHooks.Point point = request.point();
        // Favorites without a point, or with an empty point, are not sent.
        if (point == null || point.isEmpty()) return;
        CompoundTag tag = new CompoundTag();
        tag.putString("name", request.name());
        tag.putString("dimension", point.dimension());
        tag.putDouble("x", point.x());
        tag.putDouble("y", point.y());
        tag.putDouble("z", point.z());
        send(action, tag);
    }

    /**
     * Targets the terminal in a given inventory slot rather than the bound session. Slots outside
     * the inventory are ignored. The id comes from the item's stored data, and the zero UUID is
     * used when it is missing or invalid. Token 0 is sent, which the server receives through a
     * direct send that does not depend on a bound id.
     */
    private static void target(PortableMapTerminalClientHooks.TargetAction action) {
        if (action == null) return;
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || action.slot() < 0
                || action.slot() >= client.player.getInventory().getContainerSize()) return;
        ItemStack held = client.player.getInventory().getItem(action.slot());
        CompoundTag stored = held.get(AFNDataComponents.PORTABLE_TERMINAL_DATA);
        UUID targetId = stored != null && stored.hasUUID("id")
                && PortableMapTerminalData.valid(stored.getUUID("id"))
                ? stored.getUUID("id") : new UUID(0L, 0L);
        PacketDistributor.sendToServer(new PortableMapTerminalActionPayload(targetId, 0L,
                PortableMapTerminalActionPayload.Action.SET_TARGET, targetTag(action.point(),
                false, action.rayHit(), action.rayBlock(), action.entityId(),
                action.entityName())));
    }

    /**
     * terminal_slot is always sent; board_slot is added only when installing, because removal
     * needs only the terminal slot.
     */
    private static void slotAction(PortableMapTerminalClientHooks.SlotAction action) {
        if (id == null || token == 0L || action == null) return;
        CompoundTag tag = new CompoundTag();
        tag.putInt("terminal_slot", action.terminalSlot());
        if (!action.remove()) {
            tag.putInt("board_slot", action.boardInventorySlot());
        }
        send(action.remove() ? PortableMapTerminalActionPayload.Action.REMOVE_BOARD
                : PortableMapTerminalActionPayload.Action.INSTALL_BOARD, tag);
    }

    /**
     * Builds a SET_TARGET tag. Kind priority is self, then entity when an entity id is given,
     * otherwise block. Ray hit and ray block data are written only when they share the point's
     * dimension. point must not be null, because its dimension is read without a check.
     */
    private static CompoundTag targetTag(PortableMapTerminalClientHooks.Point point,
                                         boolean self,
                                         PortableMapTerminalClientHooks.Point rayHit,
                                         PortableMapTerminalClientHooks.Point rayBlock,
                                         String entityId,
                                         String entityName) {
        CompoundTag tag = new CompoundTag();
        tag.putString("kind", self ? "self"
                : entityId == null || entityId.isBlank() ? "block" : "entity");
        tag.putString("dimension", point.dimension());
        tag.putDouble("x", point.x());
        tag.putDouble("y", point.y());
        tag.putDouble("z", point.z());
        if (rayHit != null && !rayHit.isEmpty()
                && point.dimension().equals(rayHit.dimension())) {
            tag.putDouble("ray_hit_x", rayHit.x());
            tag.putDouble("ray_hit_y", rayHit.y());
            tag.putDouble("ray_hit_z", rayHit.z());
        }
        if (rayBlock != null && !rayBlock.isEmpty()
                && point.dimension().equals(rayBlock.dimension())) {
            // Block coordinates of the ray hit, floored to whole blocks.
            tag.putInt("ray_block_x", (int) Math.floor(rayBlock.x()));
            tag.putInt("ray_block_y", (int) Math.floor(rayBlock.y()));
            tag.putInt("ray_block_z", (int) Math.floor(rayBlock.z()));
        }
        if (entityId != null && !entityId.isBlank()) {
            // A malformed entity id leaves out the "entity" UUID but still writes the name, and
            // the kind stays "entity".
            try { tag.putUUID("entity", UUID.fromString(entityId)); }
            catch (IllegalArgumentException ignored) {}
            tag.putString("entity_name", entityName == null ? "" : entityName);
        }
        return tag;
    }

    /**
     * Saves settings for one channel. This requires a bound session whose current data belongs to
     * the same terminal and contains the channel. Returns false without sending when any check
     * fails, and true once the SAVE request is sent.
     */
    public static boolean saveConfiguration(UUID channelId, String name,
                                            PortableMapTerminalMode mode,
                                            boolean infiniteRange,
                                            int strength,
                                            boolean externalMouseDisabled,
                                            String value,
                                            String syntax,
                                            boolean valueEdited) {
        if (id == null || token == 0L || channelId == null) return false;
        PortableMapTerminalData current = currentData();
        if (current == null || !id.equals(current.id())) return false;
        int index = current.channelIndex(channelId);
        if (index < 0) return false;
        // channelView(index) makes edits apply to the chosen channel, which may differ from the
        // selected one.
        PortableMapTerminalData updated = current.channelView(index)
                .withCustomName(name)
                .withMode(mode)
                .withInfiniteRange(infiniteRange)
                .withSignalStrength(strength)
                .withOutputSyntax(syntax)
                // Middle-click is always enabled.
                .withMiddleClickEnabled(true)
                .withExternalMouseDisabled(externalMouseDisabled);
        if (valueEdited) updated = updated.withRawValue(value);
        // Editing the raw value also clears the target, so the new value is not overridden by a
        // previous point target.
        if (valueEdited) updated = updated.withTarget(PortableMapTerminalData.Target.none());
        // Local prediction until the next snapshot from the server arrives.
        latestData = updated.channelView(current.selectedChannel());
        CompoundTag request = updated.toTag();
        // The flag tells the server whether the value and target in the request were changed on
        // purpose.
        request.putBoolean("value_edited", valueEdited);
        send(PortableMapTerminalActionPayload.Action.SAVE, request);
        return true;
    }

    public static boolean selectChannel(int index) {
        if (id == null || token == 0L) return false;
        PortableMapTerminalData current = currentData();
        // Indexes outside the current channel list are rejected before anything is sent or
        // predicted.
        if (current == null || index < 0 || index >= current.channels().size()) return false;
        latestData = current.withSelectedChannel(index);
        CompoundTag tag = new CompoundTag();
        tag.putInt("index", index);
        send(PortableMapTerminalActionPayload.Action.SELECT_CHANNEL, tag);
        return true;
    }

    /** Selects a channel on a held terminal without an open session. */
    public static void selectHeldChannel(ItemStack held, int index) {
        // Works without a session, so it sends token 0 directly instead of through send, which
        // would drop SELECT_CHANNEL with a zero token.
        PortableMapTerminalData data = PortableMapTerminalData.from(held);
        if (index < 0 || index >= data.channels().size()) return;
        CompoundTag tag = new CompoundTag();
        tag.putInt("index", index);
        // Terminals without a valid id send the zero UUID.
        UUID terminalId = PortableMapTerminalData.valid(data.id())
                ? data.id() : new UUID(0L, 0L);
        PacketDistributor.sendToServer(new PortableMapTerminalActionPayload(
                terminalId, 0L, PortableMapTerminalActionPayload.Action.SELECT_CHANNEL, tag));
    }

    /** Deactivates a held terminal without an open session. */
    public static void deactivateHeld(ItemStack held) {
        // Like selectHeldChannel, bypasses send because there is no session token.
        PortableMapTerminalData data = PortableMapTerminalData.from(held);
        // Terminals without a valid id send the zero UUID.
        UUID terminalId = PortableMapTerminalData.valid(data.id())
                ? data.id() : new UUID(0L, 0L);
        PacketDistributor.sendToServer(new PortableMapTerminalActionPayload(
                terminalId, 0L, PortableMapTerminalActionPayload.Action.DEACTIVATE,
                new CompoundTag()));
    }

    public static boolean addChannel() {
        if (id == null || token == 0L) return false;
        send(PortableMapTerminalActionPayload.Action.ADD_CHANNEL, new CompoundTag());
        return true;
    }

    /**
     * Returns true once the request is sent; the index is passed on as given.
     */
    public static boolean removeChannel(int index) {
        if (id == null || token == 0L) return false;
        CompoundTag tag = new CompoundTag();
        tag.putInt("index", index);
        send(PortableMapTerminalActionPayload.Action.REMOVE_CHANNEL, tag);
        return true;
    }

    /**
     * Has no guard of its own; send drops the request when no session is bound. A null value is
     * sent as an empty string.
     */
    public static void setChannelValue(String value, boolean activate) {
        CompoundTag tag = new CompoundTag();
        ChannelTextStorage.put(tag, "value", value == null ? "" : value);
        tag.putBoolean("activate", activate);
        send(PortableMapTerminalActionPayload.Action.SET_VALUE, tag);
    }

    /**
     * Prefers the predicted or snapshot data. Otherwise it reads the copied stack, and falls back
     * to the inventory slot when the copy is empty and a real slot is known.
     */
    private static PortableMapTerminalData currentData() {
        Minecraft client = Minecraft.getInstance();
        ItemStack source = stack;
        if (source.isEmpty() && client.player != null && slot >= 0) {
            source = client.player.getInventory().getItem(slot);
        }
        return latestData != null ? latestData : PortableMapTerminalData.from(source);
    }

    private static void send(PortableMapTerminalActionPayload.Action action, CompoundTag data) {
        // Example: with an id and token 0, SAVE is dropped but SET_TARGET is sent with token 0;
        // with no id, nothing is sent.
        if (id == null || (token == 0L && action != PortableMapTerminalActionPayload.Action.SET_TARGET)) return;
        PacketDistributor.sendToServer(new PortableMapTerminalActionPayload(
                id, token, action, data));
    }
}
