/*
 * Keeps, for each creative player on the server, a small cache of the real Pager stacks they hold,
 * keyed by Pager id, so a visual-only copy that comes back from the client can be swapped for the
 * real stack. remember snapshots the stack the player's menu actually holds, and restore hands
 * back a copy of that snapshot. beforeWrite records where the real Pager sat, and trackDrop
 * records dropped Pager entities; after the tick, onTick forks every extra copy so that only one
 * copy keeps the id. The per-player state lives in a static, unsynchronized map that the tick
 * listener also walks, so calls belong on the server thread.
 */
package com.daltedex.security;

import com.daltedex.pager.PagerData;
import com.daltedex.pager.PagerItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Remembers the real Pager stacks of creative players so visual-only client copies can be restored on the server. */
public final class PagerCreativeStackSecurity {
    /**
     * Caps the snapshots per player, and also the pending ids and tracked drops gathered per tick.
     */
    private static final int MAX_SNAPSHOTS = 16;
    /**
     * Per-player byte budget of 16 MiB; a single snapshot larger than this is never cached.
     */
    private static final int MAX_CACHE_BYTES = 16 * 1024 * 1024;
    /**
     * Thirty seconds in System.nanoTime units; a repeated remember of unchanged data pushes the
     * deadline forward again.
     */
    private static final long SNAPSHOT_LIFETIME_NANOS = 30L * 1_000_000_000L;
    /**
     * Weak keys let a player object that nothing else references drop its cache; onLogout and
     * onTick also remove entries explicitly.
     */
    private static final Map<ServerPlayer, PlayerCache> PLAYERS = new WeakHashMap<>();

    private PagerCreativeStackSecurity() {
    }

    static {
        // Runs when the class first initializes, so the tick and logout handlers exist from the
        // first use of any static member.
        NeoForge.EVENT_BUS.addListener(PagerCreativeStackSecurity::onTick);
        NeoForge.EVENT_BUS.addListener(PagerCreativeStackSecurity::onLogout);
    }

    /**
     * Caches the stack the player's menu really holds for this id, not the passed stack, so a
     * stack that exists only in a packet is never cached; it returns early off the server thread,
     * outside creative mode, for non-Pagers, or for visual-only and invalid ids.
     */
    public static void remember(ServerPlayer player, ItemStack source) {
        if (player.getServer() == null || !player.getServer().isSameThread()
            || !player.gameMode.isCreative() || !(source.getItem() instanceof PagerItem)) return;
        PagerData data = PagerData.from(source);
        if (data.visualOnly() || !PagerData.valid(data.id())) return;

        int sourceSlot = ownedSlot(player, data.id());
        // -2 means no menu slot and no carried stack holds this id, so there is nothing real to
        // record.
        if (sourceSlot == -2) return;
        ItemStack owned = sourceSlot < 0
            ? player.inventoryMenu.getCarried()
            : player.inventoryMenu.getSlot(sourceSlot).getItem();
        if (PagerData.from(owned).visualOnly()) return;
        PlayerCache cache = PLAYERS.computeIfAbsent(player, ignored -> new PlayerCache());
        long now = System.nanoTime();
        // Expiring before the lookup keeps a stale snapshot from being revived by the refresh
        // below.
        cache.expire(now);

        CustomData component = owned.get(DataComponents.CUSTOM_DATA);
        Snapshot previous = cache.snapshots.get(data.id());
        // Same CustomData instance means the data is unchanged, so only the deadline moves; for
        // example, remember at t and again at t+10 s leaves it at t+40 s.
        if (previous != null && previous.component == component) {
            previous.expires = now + SNAPSHOT_LIFETIME_NANOS;
            return;
        }

        // Stacks without custom data are charged a nominal size.
        int bytes = component == null ? 64 : component.getUnsafe().sizeInBytes();
        if (bytes < 0 || bytes > MAX_CACHE_BYTES || bytes > MAX_CACHE_BYTES) return;
        // The snapshot holds a single item; restore scales it to the incoming count.
        Snapshot replacement = new Snapshot(owned.copyWithCount(1), component, bytes, now + SNAPSHOT_LIFETIME_NANOS);
        // Dropping the old snapshot for this id first releases its bytes before the eviction loop
        // checks the budget.
        cache.remove(data.id());
        // snapshots is access-ordered, so the first key is the least recently used; for example,
        // with 16 entries the oldest is evicted, leaving 15 before the put brings it back to 16.
        while (!cache.snapshots.isEmpty()
            && (cache.snapshots.size() >= MAX_SNAPSHOTS || cache.bytes + bytes > MAX_CACHE_BYTES)) {
            cache.remove(cache.snapshots.keySet().iterator().next());
        }
        cache.snapshots.put(data.id(), replacement);
        // bytes stays equal to the sum of the cached snapshots' sizes, because remove and expire
        // subtract what is added here.
        cache.bytes += bytes;
    }

    /** Replaces a visual-only Pager with the remembered real stack, or returns null when none is remembered. */
    public static ItemStack restore(ServerPlayer player, ItemStack incoming) {
        PagerData data = PagerData.from(incoming);
        if (!(incoming.getItem() instanceof PagerItem) || !data.visualOnly()) return incoming;

        // Refreshes the snapshot from the live held copy first, so the restored stack reflects its
        // latest data; remember's own checks may still skip it.
        int liveSlot = ownedSlot(player, data.id());
        if (liveSlot != -2) {
            remember(player, liveSlot < 0
                ? player.inventoryMenu.getCarried()
                : player.inventoryMenu.getSlot(liveSlot).getItem());
        }
        PlayerCache cache = PLAYERS.get(player);
        // An invalid id yields null rather than the incoming stack.
        if (cache == null || !PagerData.valid(data.id())) return null;
        cache.expire(System.nanoTime());
        Snapshot snapshot = cache.snapshots.get(data.id());
        if (snapshot == null) return null;
        // Data comes from the snapshot and only the count from the incoming stack.
        return snapshot.stack.copyWithCount(incoming.getCount());
    }

    /** Records where a real Pager was held before a write so duplicates can be forked on the next tick. */
    public static void beforeWrite(ServerPlayer player, ItemStack restored) {
        if (!(restored.getItem() instanceof PagerItem)) return;
        PagerData data = PagerData.from(restored);
        if (data.visualOnly() || !PagerData.valid(data.id())) return;
        // putIfAbsent keeps the first slot recorded for an id within a tick; -2 is stored when the
        // Pager is not held, and onTick then keeps the first copy it finds.
        PlayerCache cache = PLAYERS.computeIfAbsent(player, ignored -> new PlayerCache());
        // Once 16 ids are pending this tick, further ids are not recorded and their duplicates are
        // not forked.
        if (cache.pending.size() < MAX_SNAPSHOTS) {
            cache.pending.putIfAbsent(data.id(), ownedSlot(player, data.id()));
        }
    }

    /**
     * Drops are kept through weak references so the list never keeps an entity alive; the list is
     * cleared every tick, and nothing is tracked for players with no cache entry.
     */
    public static void trackDrop(ServerPlayer player, ItemEntity dropped) {
        if (dropped == null || !(dropped.getItem().getItem() instanceof PagerItem)) return;
        PlayerCache cache = PLAYERS.get(player);
        if (cache == null || cache.drops.size() >= MAX_SNAPSHOTS) return;
        cache.drops.add(new WeakReference<>(dropped));
    }

    /** Returns the menu slot holding the Pager, -1 for the carried stack or -2 if the player does not hold it. */
    private static int ownedSlot(ServerPlayer player, UUID id) {
        // Starts at 1, skipping the crafting result slot of the player inventory menu; the lowest
        // matching slot wins.
        for (int index = 1; index < player.inventoryMenu.slots.size(); index++) {
            if (matches(player.inventoryMenu.getSlot(index).getItem(), id)) return index;
        }
        return matches(player.inventoryMenu.getCarried(), id) ? -1 : -2;
    }

    private static boolean matches(ItemStack stack, UUID id) {
        return stack.getItem() instanceof PagerItem && PagerData.from(stack).id().equals(id);
    }

    /**
     * After each tick, every extra copy of a pending Pager is forked; the copy in its recorded slot keeps its
     * identity, otherwise the first copy found does.
     */
    private static void onTick(ServerTickEvent.Post event) {
        // Handles each player of this server with pending ids: it forks the duplicates, then
        // clears the per-tick state and expires old snapshots.
        long now = System.nanoTime();
        Iterator<Map.Entry<ServerPlayer, PlayerCache>> iterator = PLAYERS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ServerPlayer, PlayerCache> entry = iterator.next();
            final ServerPlayer served = entry.getKey();
            final PlayerCache cache = entry.getValue();
            // Entries that belong to a different server instance are left as they are.
            if (served.getServer() != event.getServer()) continue;
            if (served.isRemoved()) {
                iterator.remove();
                continue;
            }
            boolean changed = false;
            for (Map.Entry<UUID, Integer> pending : cache.pending.entrySet()) {
                UUID id = pending.getKey();
                // copies holds the live stack objects, so fork().save() below changes them in
                // place.
                List<ItemStack> copies = new ArrayList<>();
                // Gathers matches in a fixed order: menu slots from 1 up, then the carried stack,
                // then live tracked drops; this order decides which copy is first.
                for (int index = 1; index < served.inventoryMenu.slots.size(); index++) {
                    ItemStack stack = served.inventoryMenu.getSlot(index).getItem();
                    if (matches(stack, id)) copies.add(stack);
                }
                ItemStack carried = served.inventoryMenu.getCarried();
                if (matches(carried, id)) copies.add(carried);
                for (WeakReference<ItemEntity> reference : cache.drops) {
                    ItemEntity drop = reference.get();
                    if (drop != null && !drop.isRemoved() && matches(drop.getItem(), id)) copies.add(drop.getItem());
                }
                // Fewer than two copies means nothing was duplicated.
                if (copies.size() < 2) continue;
                // A recorded slot of 1 or more is a menu slot and -1 is the carried stack; -2 or
                // an out-of-range slot gives EMPTY, so the first copy found is kept; for example,
                // with a record of 9 and copies in slots 9 and 20, slot 20 is forked.
                int originalSlot = pending.getValue();
                ItemStack original = originalSlot >= 1 && originalSlot < served.inventoryMenu.slots.size()
                    ? served.inventoryMenu.getSlot(originalSlot).getItem()
                    : originalSlot == -1 ? carried : ItemStack.EMPTY;
                ItemStack retained = matches(original, id) ? original : copies.getFirst();
                for (ItemStack copy : copies) {
                    if (copy == retained) continue;
                    PagerData.from(copy).fork().save(copy);
                    changed = true;
                }
            }
            // Pending ids and drops are cleared every tick, forked or not, so a beforeWrite record
            // lasts only until the next tick.
            cache.pending.clear();
            if (changed) {
                // Replacing the stack makes the entity resend the forked item.
                for (WeakReference<ItemEntity> reference : cache.drops) {
                    ItemEntity drop = reference.get();
                    if (drop != null && !drop.isRemoved()) drop.setItem(drop.getItem().copy());
                }
            }
            cache.drops.clear();
            // Expiry runs here as well, so snapshots lapse even when no Pager calls arrive.
            cache.expire(now);
            if (changed) {
                // Pushes the forked stacks to the client, including any separately open container.
                served.inventoryMenu.broadcastChanges();
                if (served.containerMenu != served.inventoryMenu) served.containerMenu.broadcastChanges();
            }
            // Safe to drop at this point because pending and drops were just emptied.
            if (cache.snapshots.isEmpty()) iterator.remove();
        }
    }

    private static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) PLAYERS.remove(player);
    }

    /**
     * Per-player state: access-ordered snapshots with a running byte total, pending id-to-slot
     * records in insertion order, and weak references to tracked drops.
     */
    private static final class PlayerCache {
        final LinkedHashMap<UUID, Snapshot> snapshots = new LinkedHashMap<>(MAX_SNAPSHOTS, 0.75f, true);
        final Map<UUID, Integer> pending = new LinkedHashMap<>();
        final List<WeakReference<ItemEntity>> drops = new ArrayList<>();
        int bytes;

        /**
         * Subtracts bytes only when a snapshot was actually present.
         */
        void remove(UUID id) {
            Snapshot snapshot = snapshots.remove(id);
            if (snapshot != null) bytes -= snapshot.bytes;
        }

        void expire(long now) {
            var iterator = snapshots.values().iterator();
            while (iterator.hasNext()) {
                Snapshot snapshot = iterator.next();
                // Compares the difference rather than the raw values, which stays correct if
                // nanoTime wraps.
                if (now - snapshot.expires < 0L) continue;
                bytes -= snapshot.bytes;
                iterator.remove();
            }
        }
    }

    /**
     * Holds the cached stack, the CustomData instance used for the identity check, the charged
     * size and the mutable deadline.
     */
    private static final class Snapshot {
        final ItemStack stack;
        final CustomData component;
        final int bytes;
        long expires;

        Snapshot(ItemStack stack, CustomData component, int bytes, long expires) {
            this.stack = stack;
            this.component = component;
            this.bytes = bytes;
            this.expires = expires;
        }
    }

}
