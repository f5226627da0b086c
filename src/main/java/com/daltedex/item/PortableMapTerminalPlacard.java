/*
 * Keeps server-side state for portable map terminals held by Create placards, and tracks which
 * player is looking at which placard. tick refreshes a placard's cached State at most once every
 * 10 game ticks, sooner if the held item's terminal data component is replaced. Each refresh
 * builds a MapSnapshot, encodes it to NBT and sends a block update only when the configuration or
 * the encoded visual changed. VIEWERS binds each player to one placard position, and resolve,
 * viewerStack and locations read that binding. Event handlers install or open terminals on
 * right-click, unmount invalid placards each server tick, and purge both maps on chunk unload and
 * server stop.
 */
package com.daltedex.item;

import com.daltedex.AFNDataComponents;
import com.daltedex.AFNItems;
import com.daltedex.data.ChannelTextStorage;
import com.daltedex.network.AFNLinkRange;
import com.daltedex.network.terminal.PortableMapTerminalPackets;
import com.simibubi.create.content.decoration.placard.PlacardBlockEntity;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Server-side world lifecycle integration for portable map terminals mounted on placards. */
@EventBusSubscriber(modid = "create_afn")
public final class PortableMapTerminalPlacard {
    /**
     * Squared distance, compared with the squared distance from the player to the block centre, so
     * the reach is 8 blocks.
     */
    private static final double MAX_DISTANCE_SQUARED = 64D;
    /**
     * Maps a player to the placard position they are bound to. Because it is a WeakHashMap, an
     * entry disappears once its player object is no longer referenced elsewhere.
     */
    private static final Map<ServerPlayer, BlockPos> VIEWERS = new WeakHashMap<>();
    /**
     * Keyed by reference, so two placard entities that compare equal still get separate State.
     * tick creates entries lazily, and unmount, chunk unload and server stop remove them.
     */
    private static final Map<PlacardBlockEntity, State> MOUNTED = new IdentityHashMap<>();
    public static final String VISUAL_TAG = "create_afn:terminal_visual";

    /**
     * Lets an implementing object carry a cached MapSnapshot through a getter and setter pair.
     */
    public interface Display {
        PortableMapTerminalClientHooks.MapSnapshot dalteDex$terminalSnapshot();

        void dalteDex$terminalSnapshot(PortableMapTerminalClientHooks.MapSnapshot snapshot);
    }

    /**
     * Per-placard cache: nextTick is the earliest game time for the next refresh, raw is the data
     * component seen at the last refresh, visual is the last encoded payload and locations holds
     * the last samples.
     */
    private static final class State {
        long nextTick;
        CompoundTag raw;
        CompoundTag visual = new CompoundTag();
        List<PortableMapTerminalService.LocationSample> locations = List.of();
    }

    private PortableMapTerminalPlacard() {
    }

    /**
     * Refreshes a valid placard at most every 10 ticks. For example, a refresh at game time 100
     * sets nextTick to 110, so a call at 105 returns early unless the component instance differs
     * from state.raw.
     */
    public static void tick(PlacardBlockEntity placard) {
        if (!valid(placard)) {
            return;
        }
        var level = (ServerLevel) placard.getLevel();
        var state = MOUNTED.computeIfAbsent(placard, ignored -> new State());
        var raw = placard.getHeldItem().get(AFNDataComponents.PORTABLE_TERMINAL_DATA);
        // The reference comparison means a replaced component skips the throttle even when it is
        // equal. On the first call, state.raw is null and nextTick is 0, so the refresh always
        // runs.
        if (level.getGameTime() < state.nextTick && state.raw == raw) {
            return;
        }
        // This uses equality rather than identity, so a replaced but equal component forces a
        // refresh without counting as a configuration change.
        boolean configChanged = !Objects.equals(state.raw, raw);
        state.nextTick = level.getGameTime() + 10L;
        var data = PortableMapTerminalData.ensureIdentity(placard.getHeldItem());
        // The component is read again after ensureIdentity, so state.raw holds what is on the
        // stack after that call. Without this, the next tick could see a mismatch and refresh
        // again.
        state.raw = placard.getHeldItem().get(AFNDataComponents.PORTABLE_TERMINAL_DATA);
        state.locations = PortableMapTerminalService.placardTick(level, placard.getBlockPos(),
                placard.getHeldItem(), data);
        // A null projection leaves the snapshot's own position as Point.EMPTY.
        var projected = AFNLinkRange.projectedPosition(level, placard.getBlockPos().getCenter());
        // Each location sample becomes a PointEntry whose last flag is always false.
        var entries = state.locations.stream()
                .map(sample -> new PortableMapTerminalClientHooks.PointEntry(
                        new PortableMapTerminalClientHooks.Point(sample.dimension(), sample.x(), sample.y(),
                                sample.z()),
                        sample.label(), sample.local(), false))
                .toList();
        // Supplies the channel value and the receiving flag carried in the snapshot.
        var display = PortableMapTerminalService.mountedDisplaySnapshot(level, placard.getBlockPos());
        // The second point is always EMPTY here. trackingSelf is true only when the terminal's
        // target kind is SELF.
        var snapshot = new PortableMapTerminalClientHooks.MapSnapshot(
                projected == null ? PortableMapTerminalClientHooks.Point.EMPTY :
                        new PortableMapTerminalClientHooks.Point(level.dimension().location().toString(),
                                projected.x, projected.y, projected.z),
                PortableMapTerminalClientHooks.Point.EMPTY, entries,
                data.favorites().stream().map(favorite -> new PortableMapTerminalClientHooks.Favorite(
                        new PortableMapTerminalClientHooks.Point(favorite.dimension(), favorite.x(), favorite.y(),
                                favorite.z()), favorite.name())).toList(),
                data.active(), data.target().kind() == PortableMapTerminalData.Target.Kind.SELF, false,
                data.infiniteRange(), data.channelName(), display.value(), display.receiving());
        // Encoding caps entries and favorites, so any samples beyond those limits do not count
        // towards a visual change.
        var visual = encodeVisual(snapshot);
        // Only push a block update when the configuration or the rendered visual changed.
        if (configChanged || !state.visual.equals(visual)) {
            state.visual = visual;
            placard.notifyUpdate();
        }
    }

    /**
     * Acts only on a server level. It notifies the service if the placard had state or still holds
     * a terminal, so an invalid placard found by onServerTick is still reported.
     */
    public static void unmount(PlacardBlockEntity placard) {
        if (placard.getLevel() instanceof ServerLevel level) {
            var state = MOUNTED.remove(placard);
            if (state != null || isTerminal(placard)) {
                PortableMapTerminalService.navigationTableItemRemoved(
                        level, placard.getBlockPos(), placard.getHeldItem());
            }
        }
    }

    /**
     * Refreshes the placard the player is bound to. It applies no distance check, and tick itself
     * rejects invalid placards.
     */
    public static void tickViewed(ServerPlayer player) {
        var position = viewerPosition(player);
        if (position != null &&
                player.serverLevel().getBlockEntity(position) instanceof PlacardBlockEntity placard) {
            tick(placard);
        }
    }

    /**
     * Ticks first so the samples are no older than the throttle allows. It returns an empty list
     * when there is no binding, no placard, or no State because tick found the placard invalid.
     */
    public static List<PortableMapTerminalService.LocationSample> locations(ServerPlayer player) {
        var position = viewerPosition(player);
        if (position != null &&
                player.serverLevel().getBlockEntity(position) instanceof PlacardBlockEntity placard) {
            tick(placard);
            var state = MOUNTED.get(placard);
            return state == null ? List.of() : state.locations;
        }
        return List.of();
    }

    /**
     * Returns a copy so callers cannot alter the cached payload. A placard never ticked yields an
     * empty tag, which decodeVisual turns into an empty snapshot because it has no "self".
     */
    public static CompoundTag visual(PlacardBlockEntity placard) {
        var state = MOUNTED.get(placard);
        return state == null ? new CompoundTag() : state.visual.copy();
    }

    /** Copy of the stack reduced to its public-use view, for display on a placard. */
    public static ItemStack publicVisualStack(ItemStack source) {
        // The source stack is left untouched, and the public-use view of its data is written onto
        // the copy.
        var view = source.copy();
        PortableMapTerminalService.publicUseView(PortableMapTerminalData.from(source)).applyTo(view);
        return view;
    }

    /**
     * Keeps at most 64 entries and 16 favorites, so 100 samples encode as 64. The snapshot's
     * second point and one boolean flag are not written; decodeVisual restores them as EMPTY and
     * false.
     */
    public static CompoundTag encodeVisual(PortableMapTerminalClientHooks.MapSnapshot snapshot) {
        var tag = new CompoundTag();
        tag.put("self", pointTag(snapshot.self()));
        var entries = new ListTag();
        for (var entry : snapshot.entries().stream().limit(64L).toList()) {
            var point = pointTag(entry.point());
            // entry.self() holds the value tick filled from sample.local(), and decodeVisual reads
            // it back into the same position.
            point.putBoolean("local", entry.self());
            point.putString("label", entry.label());
            entries.add(point);
        }
        tag.put("entries", entries);
        var favorites = new ListTag();
        for (var favorite : snapshot.favorites().stream().limit(16L).toList()) {
            var point = pointTag(favorite.point());
            point.putString("name", favorite.name());
            favorites.add(point);
        }
        tag.put("favorites", favorites);
        tag.putBoolean("active", snapshot.active());
        tag.putBoolean("tracking", snapshot.trackingSelf());
        tag.putBoolean("infinite", snapshot.infiniteRange());
        tag.putString("name", snapshot.deviceName());
        // The channel value goes through ChannelTextStorage, and decodeVisual reads it back with
        // the matching get.
        ChannelTextStorage.put(tag, "value", snapshot.value());
        tag.putBoolean("receiving", snapshot.receiving());
        return tag;
    }

    /**
     * A payload without a "self" point decodes to an empty snapshot; malformed points are skipped.
     */
    public static PortableMapTerminalClientHooks.MapSnapshot decodeVisual(CompoundTag tag) {
        if (!tag.contains("self", Tag.TAG_COMPOUND)) {
            return PortableMapTerminalClientHooks.MapSnapshot.empty();
        }
        var entries = new ArrayList<PortableMapTerminalClientHooks.PointEntry>();
        var list = tag.getList("entries", Tag.TAG_COMPOUND);
        // The same caps as encoding also bound how much a received payload can grow the lists.
        for (int i = 0; i < Math.min(list.size(), 64); i++) {
            var point = list.getCompound(i);
            var pointValue = readPoint(point);
            // Skipped points are not added, so later entries move up and list indices need not
            // match the tag's.
            if (!pointValue.isEmpty()) {
                entries.add(new PortableMapTerminalClientHooks.PointEntry(pointValue, point.getString("label"),
                        point.getBoolean("local"), false));
            }
        }
        var favorites = new ArrayList<PortableMapTerminalClientHooks.Favorite>();
        list = tag.getList("favorites", Tag.TAG_COMPOUND);
        for (int i = 0; i < Math.min(list.size(), 16); i++) {
            var point = list.getCompound(i);
            var pointValue = readPoint(point);
            if (!pointValue.isEmpty()) {
                favorites.add(new PortableMapTerminalClientHooks.Favorite(pointValue,
                        point.getString("name")));
            }
        }
        // The self point is not filtered, so a malformed one decodes to Point.EMPTY instead of
        // dropping the snapshot.
        return new PortableMapTerminalClientHooks.MapSnapshot(readPoint(tag.getCompound("self")),
                PortableMapTerminalClientHooks.Point.EMPTY, entries, favorites, tag.getBoolean("active"),
                tag.getBoolean("tracking"), false, tag.getBoolean("infinite"), tag.getString("name"),
                ChannelTextStorage.get(tag, "value"), tag.getBoolean("receiving"));
    }

    private static CompoundTag pointTag(PortableMapTerminalClientHooks.Point point) {
        var tag = new CompoundTag();
        tag.putString("dimension", point.dimension());
        tag.putDouble("x", point.x());
        tag.putDouble("y", point.y());
        tag.putDouble("z", point.z());
        return tag;
    }

    /**
     * A coordinate that is NaN or infinite, or a dimension that does not parse as a resource
     * location, yields Point.EMPTY.
     */
    private static PortableMapTerminalClientHooks.Point readPoint(CompoundTag tag) {
        double x = tag.getDouble("x");
        double y = tag.getDouble("y");
        double z = tag.getDouble("z");
        var dimension = tag.getString("dimension");
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z) ||
                ResourceLocation.tryParse(dimension) == null) {
            return PortableMapTerminalClientHooks.Point.EMPTY;
        }
        return new PortableMapTerminalClientHooks.Point(dimension, x, y, z);
    }

    /**
     * Iterates over a snapshot of the keys because unmount removes from MOUNTED during the loop.
     * Placards belonging to another server or with no level are skipped.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        for (var placard : List.copyOf(MOUNTED.keySet())) {
            if (placard.getLevel() == null || placard.getLevel().getServer() != event.getServer()) {
                continue;
            }
            if (!valid(placard)) {
                unmount(placard);
            }
        }
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Entries are dropped directly without calling unmount, so the service gets no
        // item-removed notice on shutdown.
        MOUNTED.keySet().removeIf(placard -> placard.getLevel() != null &&
                placard.getLevel().getServer() == event.getServer());
        VIEWERS.keySet().removeIf(player -> player.getServer() == event.getServer());
    }

    public static boolean isTerminal(PlacardBlockEntity placard) {
        // Compares the Item by reference against the registered terminal item.
        return placard != null && placard.getHeldItem().getItem() == AFNItems.PORTABLE_MAP_TERMINAL.get();
    }

    public static boolean valid(PlacardBlockEntity placard) {
        // Requires the level's entity at the position to be this very instance, so a stale entity
        // replaced at the same spot fails. The loaded-chunk test runs before the block entity
        // lookup.
        return placard != null && !placard.isRemoved() && placard.getLevel() instanceof ServerLevel level &&
                level.hasChunkAt(placard.getBlockPos()) &&
                level.getBlockEntity(placard.getBlockPos()) == placard && isTerminal(placard);
    }

    /**
     * Resolves against the player's current binding. It returns EMPTY when the player or binding
     * is null, or when any resolveAt condition fails.
     */
    public static ItemStack resolve(ServerPlayer player, UUID id) {
        var position = player == null ? null : VIEWERS.get(player);
        return resolveAt(player, position, id);
    }

    /**
     * Unlike resolve, this applies no id check: a valid terminal placard within 8 blocks of the
     * player is enough.
     */
    public static ItemStack viewerStack(ServerPlayer player) {
        var position = player == null ? null : VIEWERS.get(player);
        if (player == null || position == null) {
            return ItemStack.EMPTY;
        }
        return player.serverLevel().getBlockEntity(position) instanceof PlacardBlockEntity placard &&
                valid(placard) && player.distanceToSqr(position.getCenter()) <= MAX_DISTANCE_SQUARED ?
                placard.getHeldItem() : ItemStack.EMPTY;
    }

    public static BlockPos viewerPosition(ServerPlayer player) {
        var position = player == null ? null : VIEWERS.get(player);
        // An immutable copy keeps callers from changing the stored key value.
        return position == null ? null : position.immutable();
    }

    /**
     * Binds only after resolveAt succeeds, which needs a valid placard in the player's level,
     * within reach, holding the matching id.
     */
    public static boolean bindViewer(ServerPlayer player, BlockPos position, UUID id) {
        if (resolveAt(player, position, id).isEmpty()) {
            return false;
        }
        VIEWERS.put(player, position.immutable());
        return true;
    }

    /**
     * Stores the binding with no placard, distance or id check.
     */
    public static void selectViewer(ServerPlayer player, BlockPos position) {
        if (player != null && position != null) {
            VIEWERS.put(player, position.immutable());
        }
    }

    /** Clears the binding only while it still points at the given position. */
    public static void clearViewer(ServerPlayer player, BlockPos position, UUID id) {
        if (player == null || position == null) {
            return;
        }
        var current = VIEWERS.get(player);
        // A null current binding never equals the position, so an unbound player returns here
        // unchanged.
        if (!position.equals(current)) {
            return;
        }
        var mounted = resolveAt(player, position, id);
        if (!mounted.isEmpty()) {
            VIEWERS.remove(player);
        } else {
            VIEWERS.remove(player);
        }
    }

    public static ItemStack resolveAt(ServerPlayer player, BlockPos position, UUID id) {
        if (player == null || position == null) {
            return ItemStack.EMPTY;
        }
        return player.serverLevel().getBlockEntity(position) instanceof PlacardBlockEntity placard ?
                resolveAt(player, placard, id) : ItemStack.EMPTY;
    }

    /**
     * The null check on id comes before the comparison, so equals is never reached with a null
     * argument.
     */
    private static ItemStack resolveAt(ServerPlayer player, PlacardBlockEntity placard, UUID id) {
        return valid(placard) && placard.getLevel() == player.serverLevel() &&
                player.distanceToSqr(placard.getBlockPos().getCenter()) <= MAX_DISTANCE_SQUARED && id != null &&
                PortableMapTerminalData.from(placard.getHeldItem()).id().equals(id) ?
                placard.getHeldItem() : ItemStack.EMPTY;
    }

    /**
     * Takes over right-clicks on a placard that already holds a terminal, or on an empty placard
     * while holding a terminal. All other placard clicks pass through untouched.
     */
    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getLevel().getBlockEntity(event.getPos()) instanceof PlacardBlockEntity placard)) {
            return;
        }
        var held = event.getItemStack();
        boolean installed = isTerminal(placard);
        if (!installed && (held.getItem() != AFNItems.PORTABLE_MAP_TERMINAL.get() ||
                !placard.getHeldItem().isEmpty())) {
            return;
        }
        event.setCanceled(true);
        // sidedSuccess reports SUCCESS on the client and CONSUME on the server, and the event is
        // cancelled on both sides.
        event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
        // Spectators and non-server players stop here, but the click stays cancelled.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.isSpectator()) {
            return;
        }
        if (installed) {
            if (player.distanceToSqr(placard.getBlockPos().getCenter()) > MAX_DISTANCE_SQUARED) {
                return;
            }
            // Opening the map binds the player without an id check, after the reach test above.
            VIEWERS.put(player, placard.getBlockPos().immutable());
            PortableMapTerminalPackets.openPlacardMap(player, placard);
        } else if (player.mayBuild()) {
            // The identity is ensured before handoff, so the service receives the id the placard
            // will carry.
            var data = PortableMapTerminalData.ensureIdentity(held);
            PortableMapTerminalService.handoffToPlacard(player, data.id());
            // split(1) takes one item off the player's stack and mounts that single item on the
            // placard.
            placard.setHeldItem(held.split(1));
            placard.notifyUpdate();
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
        }
    }

    /**
     * On a server level, tells the service about the unload and forgets placards in that chunk. It
     * then drops viewer bindings in the chunk for players in that level.
     */
    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        if (event.getLevel().isClientSide()) {
            return;
        }
        if (event.getLevel() instanceof ServerLevel level) {
            PortableMapTerminalService.navigationTableChunkUnloaded(level, event.getChunk().getPos());
            MOUNTED.keySet().removeIf(placard -> placard.getLevel() == level &&
                    new ChunkPos(placard.getBlockPos()).equals(event.getChunk().getPos()));
        }
        var iterator = VIEWERS.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            var position = entry.getValue();
            // The arithmetic shift floors negative coordinates, so x = -1 maps to chunk -1,
            // matching ChunkPos.
            if (entry.getKey().level() == event.getLevel() &&
                    position.getX() >> 4 == event.getChunk().getPos().x &&
                    position.getZ() >> 4 == event.getChunk().getPos().z) {
                iterator.remove();
            }
        }
    }
}
