/*
 * Lets callers ask whether a block position lies inside a physical sublevel of an optional physics
 * library, Sable, that is reached only by reflection, and lets them hold force-load tickets on
 * that sublevel's connected chain through reference-counted leases. gate() and initialize() decide
 * availability, and initialize builds a single Api snapshot of method handles the first time it is
 * needed. resolve/describe turn a level and position into a Resolution. acquire, refresh and
 * release keep LeaseState entries in LEASES under LOCK, and each refresh re-derives the chain and
 * adds or drops tickets to match it. An observer proxy on each container remembers storage
 * pointers of unloaded sublevels and forwards pointer changes to the PointerListener.
 * serverStopped, releaseAll and cleanupOrphanedTickets clear per-server state and leftover
 * tickets.
 */
package com.daltedex.remote;

import com.daltedex.DalteDex;
import com.mojang.serialization.Codec;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Unit;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Optional explicit adapter for current Sable/Aeronautics physical sublevels.
 *
 * <p>Sable/Aeronautics do not claim every AFN multiblock automatically; instead, a visited structure
 * may lazily acquire one Sable ticket per live sublevel in its existing physical chain. Descriptors
 * snapshot both Sable's persistent UUID and the sublevel's last saved pointer where available.
 */
public final class AFNPhysicalStructureAdapter {
    /**
     * Class names are loaded with initialize=false inside Api.discover, so this adapter can be
     * loaded even when the library is absent; a missing class only makes discovery return the
     * unavailable Api.
     */
    private static final String SABLE_CLASS = "dev.ryanhcode.sable.Sable";
    private static final String CONTAINER_CLASS = "dev.ryanhcode.sable.api.sublevel.SubLevelContainer";
    private static final String SERVER_CONTAINER_CLASS = "dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer";
    private static final String SERVER_SUBLEVEL_CLASS = "dev.ryanhcode.sable.sublevel.ServerSubLevel";
    private static final String TICKET_TYPE_CLASS = "dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType";
    private static final String SUBLEVEL_OBSERVER_CLASS = "dev.ryanhcode.sable.api.sublevel.SubLevelObserver";
    private static final String POINTER_CLASS = "dev.ryanhcode.sable.sublevel.storage.holding.GlobalSavedSubLevelPointer";
    private static final String HOLDING_MAP_CLASS = "dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap";
    private static final String HOLDING_SUBLEVEL_CLASS = "dev.ryanhcode.sable.sublevel.storage.HoldingSubLevel";
    private static final String READY_EVENT_CLASS = "dev.ryanhcode.sable.neoforge.event.ForgeSableSubLevelContainerReadyEvent";

    /**
     * isAvailable needs "sable" plus at least one of these ids. gate() treats none of them being
     * loaded as an ordinary world, whether or not "sable" is present.
     */
    private static final String[] PHYSICALISATION_MOD_IDS = {"aeronautics_bundled", "aeronautics"};
    /**
     * The current ticket type is created with UUIDUtil.CODEC and keyed by structure UUID. The
     * legacy type uses Unit.CODEC and is only looked up so cleanupOrphanedTickets can remove its
     * tickets.
     */
    private static final String TICKET_PATH = "remote_physical_v2";
    private static final String LEGACY_TICKET_PATH = "remote_physical";

    /**
     * Guards every read and write of the inner LEASES maps and LeaseState fields, and the
     * double-checked creation of api in initialize.
     */
    private static final Object LOCK = new Object();
    /**
     * Null until the first initialize call. It is assigned only while api is still null, so once
     * set the same snapshot (ready or not) is used for the rest of the process; readers copy it
     * into a local first.
     */
    private static volatile Api api;
    /**
     * May be null; pointer changes found while it is null are dropped, not queued.
     */
    private static volatile PointerListener pointerListener;
    /**
     * Outer keys are compared by identity, one entry per server object; each inner map holds at
     * most one LeaseState per structure UUID and is read and written only while LOCK is held.
     */
    private static final Map<MinecraftServer, Map<UUID, LeaseState>> LEASES =
            Collections.synchronizedMap(new IdentityHashMap<>());

    private AFNPhysicalStructureAdapter() {}

    /**
     * Replaces any previous listener; only one sink receives pointerChanged calls.
     */
    public static void setPointerListener(final PointerListener listener) { pointerListener = listener; }

    /**
     * Turns a raw holding-sublevel pointer into a StoragePointer and reports it for the holding's
     * UUID, read through data().uuid(). The root level is found by scanning already observed
     * containers for one whose holding map returns this exact object. The listener is called only
     * when the UUID, pointer, root and listener are all non-null; any exception is logged once and
     * swallowed.
     */
    public static void holdingPointerChanged(final Object holdingSubLevel, final Object rawPointer) {
        final Api current = api;
        // Does not call initialize, so notifications that arrive before the adapter has been
        // initialized and found ready are ignored.
        if (current == null || !current.ready || holdingSubLevel == null || rawPointer == null) return;
        try {
            final UUID id = current.holdingUniqueId(holdingSubLevel);
            final StoragePointer pointer = current.fromPointer(rawPointer);
            final PointerListener sink = pointerListener;
            // A container never passed to registerObserver is not searched, so its holding
            // sublevels yield a null root and no notification.
            final ServerLevel root = id == null ? null : current.rootForHolding(holdingSubLevel, id);
            if (root != null && pointer != null && sink != null) sink.pointerChanged(root, id, pointer);
        } catch (final Throwable throwable) {
            current.logOnce("holdingPointer", throwable);
        }
    }

    @FunctionalInterface public interface PointerListener {
        void pointerChanged(ServerLevel root, UUID structureId, StoragePointer pointer);
    }

    /** Mirror of Sable's global saved-sublevel pointer: chunk plus storage and sublevel slots. */
    public record StoragePointer(ChunkPos chunkPos, short storageIndex, short subLevelIndex) {
        /**
         * Only chunkPos is checked; the two short indices are accepted as given, including
         * negative values.
         */
        public StoragePointer {
            Objects.requireNonNull(chunkPos, "chunkPos");
        }
    }

    /** Tri-state belongs-to query: ordinary world, physical structure, or unresolved. */
    public record Resolution(boolean resolvedSafely, Optional<PhysicalDescriptor> physical) {
        /**
         * A null Optional is turned into empty, leaving three legal states: (true, empty) means
         * ordinary world, (true, present) means physical structure, and (false, empty) means
         * unresolved; (false, present) is rejected.
         */
        public Resolution {
            physical = physical == null ? Optional.empty() : physical;
            if (!resolvedSafely && physical.isPresent()) {
                throw new IllegalArgumentException("an unresolved physical identity cannot contain a descriptor");
            }
        }
        private static Resolution ordinary() { return new Resolution(true, Optional.empty()); }
        private static Resolution physical(final PhysicalDescriptor descriptor) {
            return new Resolution(true, Optional.of(descriptor));
        }
        private static Resolution failed() { return new Resolution(false, Optional.empty()); }
    }

    /** A stable persisted identity plus fast transient resolution state. */
    public record PhysicalDescriptor(
            UUID structureId, ServerLevel rootLevel, BlockPos localPos, StoragePointer pointer) {
        /**
         * A null pointer means no saved storage location is known yet; acquire then restores from
         * the holding map using only a discovered pointer.
         */
        public PhysicalDescriptor(final UUID structureId, final ServerLevel rootLevel, final BlockPos localPos) {
            this(structureId, rootLevel, localPos, null);
        }
        public PhysicalDescriptor {
            // The same all-zero rule as validUuid, so a descriptor can never carry an id that
            // lease methods would reject.
            if (structureId == null || structureId.equals(new UUID(0L, 0L))) {
                throw new IllegalArgumentException("structureId must be non-zero");
            }
            Objects.requireNonNull(rootLevel, "rootLevel");
            // immutable() turns a mutable position into a fixed one, so later moves of the
            // caller's cursor do not change the descriptor.
            localPos = Objects.requireNonNull(localPos, "localPos").immutable();
        }
    }

    /** Reference-counted lease token for one structure in one server level. */
    public record Lease(MinecraftServer server, ServerLevel rootLevel, UUID structureId) {
        /**
         * Record equality compares the fields with equals, but stateFor matches a lease to its
         * state by comparing the root level by identity.
         */
        public Lease {
            Objects.requireNonNull(server, "server");
            Objects.requireNonNull(rootLevel, "rootLevel");
            Objects.requireNonNull(structureId, "structureId");
        }
    }

    /**
     * Both ordinary and unresolved positions come back as empty here; callers that must tell them
     * apart use resolve.
     */
    public static Optional<PhysicalDescriptor> describe(final ServerLevel level, final BlockPos local) {
        return resolve(level, local).physical();
    }

    /**
     * Checks run in this order: null arguments or a BROKEN gate give failed, ABSENT gives
     * ordinary, and an adapter that cannot initialize gives failed. Positions outside the
     * container's bounds are ordinary world; positions inside need a plot and a live sublevel with
     * an id, otherwise the result is failed rather than ordinary. Example: gate AVAILABLE, api
     * ready, inBounds false gives Resolution(true, empty).
     */
    public static Resolution resolve(final ServerLevel level, final BlockPos local) {
        final Gate gate = gate();
        if (level == null || local == null || gate == Gate.BROKEN) return Resolution.failed();
        if (gate == Gate.ABSENT) return Resolution.ordinary();
        if (!initialize()) return Resolution.failed();
        final Api current = api;
        try {
            final Object container = current.getContainer(level);
            if (container == null) return Resolution.failed();
            if (!current.inBounds(container, local)) return Resolution.ordinary();
            // Observing on every in-bounds lookup is cheap because registerObserver returns early
            // for containers it already holds, and it makes unload pointers recorded from the
            // first visit on.
            current.registerObserver(container);
            final Object plot = current.getPlot(container, new ChunkPos(local));
            if (plot == null) return Resolution.failed();
            final Object subLevel = current.plotSubLevel(plot);
            final UUID id = current.uniqueId(subLevel);
            // Inside the bounds a missing id or removed sublevel cannot be treated as plain world,
            // so it is reported as unresolved.
            if (id == null || current.isRemoved(subLevel)) return Resolution.failed();
            // Uses the container's own level when it is a ServerLevel, otherwise the level the
            // caller passed.
            final ServerLevel canonical = current.rootLevel(container, level);
            return Resolution.physical(new PhysicalDescriptor(
                    id, canonical, local, current.pointerFor(container, subLevel, id)));
        } catch (final Throwable throwable) {
            current.logOnce("describe", throwable);
            return Resolution.failed();
        }
    }

    /** Resolves through the level's canonical server level. */
    public static Optional<PhysicalDescriptor> describe(final Level level, final BlockPos local) {
        return resolve(level, local).physical();
    }

    public static Resolution resolve(final Level level, final BlockPos local) {
        final Gate gate = gate();
        if (level == null || local == null || gate == Gate.BROKEN) return Resolution.failed();
        if (gate == Gate.ABSENT) return Resolution.ordinary();
        // A level with no server gives a null root and so an unresolved result, never an ordinary
        // one.
        final ServerLevel root = rootLevel(level);
        return root == null ? Resolution.failed() : resolve(root, local);
    }

    /**
     * If the structure is not live, subLevel is null and pointerFor falls back to ticket info, the
     * holding map and then pointers remembered at unload. Invalid input, an adapter that is not
     * ready, or any exception gives empty.
     */
    public static Optional<StoragePointer> savedPointer(final ServerLevel root, final UUID structureId) {
        if (root == null || !validUuid(structureId) || !initialize()) return Optional.empty();
        final Api current = api;
        try {
            final Object container = current.getContainer(root);
            if (container == null) return Optional.empty();
            current.registerObserver(container);
            final Object subLevel = current.getSubLevel(container, structureId);
            return Optional.ofNullable(current.pointerFor(container, subLevel, structureId));
        } catch (final Throwable throwable) {
            current.logOnce("savedPointer", throwable);
            return Optional.empty();
        }
    }

    /**
     * Prefers the server's registered level for the same dimension, so different level objects
     * collapse onto the one instance used as an identity key by stateFor and acquire. A
     * ServerLevel whose server has no level for that dimension is returned as is; a non-server
     * Level returns whatever getLevel gives, which may be null.
     */
    public static ServerLevel rootLevel(final Level level) {
        if (level instanceof ServerLevel serverLevel) {
            return serverLevel.getServer() == null ? serverLevel :
                    serverLevel.getServer().getLevel(serverLevel.dimension()) instanceof ServerLevel canonical
                            ? canonical : serverLevel;
        }
        return level == null || level.getServer() == null ? null
                : level.getServer().getLevel(level.dimension());
    }

    /**
     * Passes the descriptor's pointer on as the persisted pointer, so a structure that is
     * currently in the holding map can be reloaded from it.
     */
    public static Optional<Lease> acquire(final PhysicalDescriptor descriptor) {
        return descriptor == null
                ? Optional.empty()
                : acquire(descriptor.rootLevel(), descriptor.structureId(), descriptor.pointer());
    }

    public static Optional<Lease> acquire(final ServerLevel root, final UUID structureId) {
        return acquire(root, structureId, null);
    }

    /**
     * Keeps one LeaseState per server and structure UUID. Acquiring again from the same root level
     * refreshes and then increments the count; the same UUID held under a different level object
     * returns empty. A new state is stored only after its first refresh succeeds, and a failed
     * refresh of an existing state leaves its count unchanged. Example: two acquires give
     * references 2, and one release then brings it back to 1 with the tickets still in place.
     */
    public static Optional<Lease> acquire(
            final ServerLevel root, final UUID structureId, final StoragePointer persistedPointer) {
        if (root == null || !validUuid(structureId) || !initialize()) return Optional.empty();
        final MinecraftServer server = root.getServer();
        if (server == null) return Optional.empty();
        synchronized (LOCK) {
            final Map<UUID, LeaseState> byId = LEASES.computeIfAbsent(server, ignored -> new HashMap<>());
            final LeaseState existing = byId.get(structureId);
            if (existing != null && existing.token.rootLevel() == root) {
                // A caller-supplied pointer overrides the stored one before refreshing so
                // restoreFromHolding can try it; refreshLocked may then replace it with a pointer
                // it discovers.
                if (persistedPointer != null) existing.pointer = persistedPointer;
                if (!refreshLocked(existing)) return Optional.empty();
                // The count rises only once the ticket set is confirmed, so a failed refresh adds
                // no reference that would need releasing.
                existing.references++;
                return Optional.of(existing.token);
            }
            // The structure is already leased through another level object of this server, so it
            // is refused rather than shared.
            if (existing != null) return Optional.empty();
            final LeaseState created = new LeaseState(new Lease(server, root, structureId));
            created.pointer = persistedPointer;
            if (!refreshLocked(created)) return Optional.empty();
            created.references = 1;
            byId.put(structureId, created);
            return Optional.of(created.token);
        }
    }

    /**
     * Reconciles tickets for a lease that is already held; an unknown lease returns false and
     * nothing is created. The reference count is not changed.
     */
    public static boolean refresh(final Lease lease) {
        if (lease == null || !validUuid(lease.structureId())) return false;
        synchronized (LOCK) {
            final LeaseState state = stateFor(lease);
            return state != null && refreshLocked(state);
        }
    }

    public static boolean refresh(final ServerLevel root, final UUID structureId) {
        if (root == null || !validUuid(structureId)) return false;
        synchronized (LOCK) {
            final LeaseState state = stateFor(root.getServer(), root, structureId);
            return state != null && refreshLocked(state);
        }
    }

    /**
     * Drops one reference; the last one removes every ticket. Returns false for an unknown lease
     * or when ticket removal fails.
     */
    public static boolean release(final Lease lease) {
        if (lease == null) return false;
        synchronized (LOCK) {
            final LeaseState state = stateFor(lease);
            return state != null && releaseLocked(state);
        }
    }

    public static boolean release(final ServerLevel root, final UUID structureId) {
        if (root == null || !validUuid(structureId)) return false;
        synchronized (LOCK) {
            final LeaseState state = stateFor(root.getServer(), root, structureId);
            return state != null && releaseLocked(state);
        }
    }

    /**
     * The server's map is detached first, so every state becomes unreachable whatever the outcome
     * of its release. Tickets that failed to come off are left to cleanupOrphanedTickets, whose
     * active set for this server is then empty.
     */
    public static void releaseAll(final MinecraftServer server) {
        if (server == null) return;
        synchronized (LOCK) {
            final Map<UUID, LeaseState> byId = LEASES.remove(server);
            if (byId == null) return;
            // Each state is force-released whatever its reference count; releaseLocked finds no
            // map for the server and skips its own map cleanup.
            for (final LeaseState state : new ArrayList<>(byId.values())) forceReleaseLocked(state);
        }
    }

    /**
     * Forgets this server's leases without removing tickets, and clears observed containers and
     * remembered pointers for all containers, not only this server's, so the next server registers
     * observers again.
     */
    public static void serverStopped(final MinecraftServer server) {
        if (server == null) return;
        synchronized (LOCK) {
            LEASES.remove(server);
            final Api current = api;
            if (current != null) current.clearObserverState();
        }
    }

    /**
     * Runs only when initialized. Over all of the server's levels it removes current-type tickets
     * whose UUID key is not a structure leased on this server, plus every legacy-type ticket, and
     * logs a total when any were removed. With no leases held, every current-type ticket found is
     * treated as stale.
     */
    public static void cleanupOrphanedTickets(final MinecraftServer server) {
        if (server == null || !initialize()) return;
        synchronized (LOCK) {
            // keySet is a live view of the inner map, but that map only changes under LOCK, which
            // is held for the whole scan.
            final Set<UUID> active = LEASES.getOrDefault(server, Map.of()).keySet();
            int removed = 0;
            final Api current = api;
            for (final ServerLevel level : server.getAllLevels()) {
                removed += current.removeOrphanedTickets(level, active);
            }
            if (removed > 0) DalteDex.LOGGER.info(
                    "Removed {} stale AFN physical tickets after server startup", removed);
        }
    }

    /**
     * Does not initialize the adapter; an invalid id or a lease held under another level object
     * gives false.
     */
    public static boolean isHeld(final ServerLevel root, final UUID structureId) {
        if (root == null || root.getServer() == null) return false;
        synchronized (LOCK) {
            return stateFor(root.getServer(), root, structureId) != null;
        }
    }

    /**
     * With more than one reference it only decrements and keeps the tickets. At the last reference
     * it removes the ticket from each sublevel recorded by the last refresh. Success needs the
     * container and every removal; a ticket that is already absent counts as removed. On success
     * the state leaves LEASES and the server entry is dropped once empty; on failure the count is
     * set back to 1 so a later release runs the full removal again.
     */
    private static boolean releaseLocked(final LeaseState state) {
        if (state.references > 1) {
            state.references--;
            return true;
        }
        final Api current = api;
        boolean success = true;
        try {
            final Object container = current.getContainer(state.token.rootLevel());
            if (container == null) {
                success = false;
            } else {
                // Uses the sublevels recorded at the last successful refresh, not a fresh chain
                // lookup, so tickets are removed from exactly the objects they were added to.
                for (final Object subLevel : new ArrayList<>(state.subLevels.values())) {
                    if (!current.removeTicket(container, subLevel, state.token.structureId())) success = false;
                }
            }
        } catch (final Throwable throwable) {
            success = false;
            current.logOnce("release", throwable);
        }
        if (success) {
            state.references = 0;
            final Map<UUID, LeaseState> byId = LEASES.get(state.token.server());
            if (byId != null) {
                // The two-argument remove only deletes this exact state, so a different state
                // stored under the same UUID would stay.
                byId.remove(state.token.structureId(), state);
                if (byId.isEmpty()) LEASES.remove(state.token.server(), byId);
            }
            state.subLevels.clear();
        } else {
            // Example: at references 1, one removal fails, so the state stays in LEASES with count
            // 1; tickets that did come off are not added back, and the next release retries every
            // recorded sublevel.
            state.references = 1;
            DalteDex.LOGGER.warn("AFN physical lease cleanup failed for {} {}; retaining state for retry",
                    state.token.rootLevel().dimension().location(), state.token.structureId());
        }
        return success;
    }

    /**
     * Setting the count to 1 makes the single releaseLocked call take the ticket-removal branch
     * however many references were outstanding.
     */
    private static boolean forceReleaseLocked(final LeaseState state) {
        state.references = 1;
        return releaseLocked(state);
    }

    private static LeaseState stateFor(final Lease lease) {
        return stateFor(lease.server(), lease.rootLevel(), lease.structureId());
    }

    /**
     * A state matches only when its root level is the same object as the one asked for; the same
     * UUID under another level gives null.
     */
    private static LeaseState stateFor(final MinecraftServer server, final ServerLevel level, final UUID id) {
        if (server == null || level == null || !validUuid(id)) return null;
        final LeaseState state = LEASES.getOrDefault(server, Map.of()).get(id);
        return state != null && state.token.rootLevel() == level ? state : null;
    }

    /**
     * Reconciles tickets with the structure's current connected chain. It finds the live sublevel
     * by UUID or reloads it from the holding map, reads the chain, and ensures a ticket keyed by
     * the structure UUID on each live server sublevel. It then removes tickets from sublevels that
     * left the chain, and only then records the new set. Example: held {A,B}, chain now {A,C}: A
     * is kept, C gains a ticket, B loses its ticket, and subLevels becomes {A,C}.
     */
    private static boolean refreshLocked(final LeaseState state) {
        final Api current = api;
        if (current == null || !current.ready || state.references < 0) return false;
        try {
            final Object container = current.getContainer(state.token.rootLevel());
            if (container == null) return false;
            // Observing before any reload or ticket change lets unloads caused during this refresh
            // still record their pointers.
            current.registerObserver(container);
            Object root = current.getSubLevel(container, state.token.structureId());
            if (root == null) {
                // Not live: the pointer Sable reports is tried first, then the pointer stored on
                // the lease if it differs.
                root = current.restoreFromHolding(container, state.token.structureId(), state.pointer);
            }
            if (root == null || current.isRemoved(root)) return false;
            final StoragePointer discovered = current.pointerFor(container, root, state.token.structureId());
            // A null discovery keeps the previous pointer, so a known location is not lost while
            // the structure is unloaded.
            if (discovered != null) state.pointer = discovered;
            Collection<?> chain = current.connectedChain(root);
            // A null or empty chain is treated as the root sublevel alone.
            if (chain == null || chain.isEmpty()) chain = List.of(root);
            final Set<UUID> wanted = new LinkedHashSet<>();
            final Map<UUID, Object> next = new HashMap<>();
            for (final Object subLevel : chain) {
                final UUID id = current.uniqueId(subLevel);
                // Only live server sublevels with an id can carry tickets, because the add and
                // remove handles take the server sublevel type; other entries are skipped and not
                // recorded.
                if (id == null || current.isRemoved(subLevel)
                        || !current.serverSubLevelType.isInstance(subLevel)) {
                    continue;
                }
                wanted.add(id);
                next.put(id, subLevel);
                // ensureTicket returns true for a ticket that is already present, so repeated
                // refreshes do not add duplicates.
                if (!current.ensureTicket(container, subLevel, state.token.structureId())) {
                    // Roll back tickets that this refresh added but the lease did not already hold.
                    for (final Map.Entry<UUID, Object> entry : next.entrySet()) {
                        if (!state.subLevels.containsKey(entry.getKey())) {
                            current.removeTicket(container, entry.getValue(), state.token.structureId());
                        }
                    }
                    return false;
                }
            }
            // Nothing in the chain could hold a ticket; the old tickets and the stored set are
            // left as they were and the refresh fails.
            if (wanted.isEmpty()) return false;
            // Drop tickets of sublevels that left the chain.
            for (final Map.Entry<UUID, Object> old : state.subLevels.entrySet()) {
                if (!wanted.contains(old.getKey())
                        && !current.removeTicket(container, old.getValue(), state.token.structureId())) {
                    // Returning here leaves subLevels holding the previous set, so a later refresh
                    // or release works from it.
                    return false;
                }
            }
            // The stored set is replaced only after every add and removal succeeded.
            state.subLevels.clear();
            state.subLevels.putAll(next);
            return true;
        } catch (final Throwable throwable) {
            current.logOnce("refresh", throwable);
            return false;
        }
    }

    /**
     * Needs "sable" and at least one physicalisation id; a missing ModList or any exception gives
     * false.
     */
    public static boolean isAvailable() {
        try {
            final ModList mods = ModList.get();
            if (mods == null || !mods.isLoaded("sable")) return false;
            for (final String id : PHYSICALISATION_MOD_IDS) {
                if (mods.isLoaded(id)) return true;
            }
            return false;
        } catch (final Throwable ignored) {
            return false;
        }
    }

    /**
     * Double-checked lazy setup under LOCK. The first full run decides for good: when the mods are
     * absent it stores an unavailable Api, so later calls return false without checking ModList
     * again.
     */
    public static boolean initialize() {
        Api current = api;
        if (current != null) return current.ready;
        synchronized (LOCK) {
            current = api;
            if (current != null) return current.ready;
            if (!isAvailable()) {
                api = Api.unavailable();
                return false;
            }
            // The ready listener is registered right after discovery, so containers announced
            // later get an observer through onReadyEvent without waiting for a lookup.
            api = Api.discover();
            api.registerReadyListener();
            if (!api.ready) {
                DalteDex.LOGGER.warn(
                        "Sable/Aeronautics detected, but AFN's optional physical lease adapter is unavailable");
            } else {
                DalteDex.LOGGER.info("Enabled AFN's optional Sable physical lease adapter");
            }
            return api.ready;
        }
    }

    public static boolean isReady() { return initialize(); }

    /**
     * Called by the event bus with the ready event; reads the container from it and observes it,
     * logging a failure once.
     */
    private static void onReadyEvent(final Object event) {
        final Api current = api;
        if (current == null || event == null || current.readyEventGetContainer == null) return;
        try { current.registerObserver(current.readyEventGetContainer.invoke(event)); }
        catch (final Throwable throwable) { current.logOnce("readyObserver", throwable); }
    }

    /**
     * Null and the all-zero UUID both count as missing ids throughout the lease methods.
     */
    private static boolean validUuid(final UUID id) {
        return id != null && !id.equals(new UUID(0L, 0L));
    }

    /**
     * Mutable lease bookkeeping, changed only under LOCK: subLevels maps each ticketed sublevel's
     * UUID to its object, pointer is the last known storage location, and references counts
     * outstanding acquires.
     */
    private static final class LeaseState {
        final Lease token;
        final Map<UUID, Object> subLevels = new HashMap<>();
        StoragePointer pointer;
        int references;
        LeaseState(final Lease token) { this.token = token; }
    }

    /**
     * ABSENT: no physicalisation mod loaded. AVAILABLE: one is loaded along with "sable". BROKEN:
     * one is loaded without "sable", or ModList is unavailable or throws.
     */
    private enum Gate { ABSENT, AVAILABLE, BROKEN }

    /**
     * Unlike isAvailable, "sable" alone gives ABSENT, so positions resolve as ordinary world
     * without any reflection.
     */
    private static Gate gate() {
        try {
            final ModList mods = ModList.get();
            if (mods == null) return Gate.BROKEN; // fail closed rather than treating the world as ordinary
            boolean aeronautics = false;
            for (final String id : PHYSICALISATION_MOD_IDS) {
                if (mods.isLoaded(id)) {
                    aeronautics = true;
                    break;
                }
            }
            if (!aeronautics) return Gate.ABSENT;
            return mods.isLoaded("sable") ? Gate.AVAILABLE : Gate.BROKEN;
        } catch (final Throwable ignored) {
            return Gate.BROKEN;
        }
    }

    /**
     * Snapshot of reflective handles built once by discover. ready is true only when every
     * required handle was found; the unavailable instance has every handle null. Observed
     * containers, remembered pointers and failure text are its only changing state.
     */
    private static final class Api {
        final boolean ready;
        final MethodHandle containerLevel;
        final Class<?> serverContainerType;
        final Class<?> serverSubLevelType;
        final MethodHandle getContainer;
        final MethodHandle inBounds;
        final MethodHandle getPlot;
        final Method plotSubLevel;
        final MethodHandle getSubLevel;
        final MethodHandle connectedChain;
        final Method uniqueId;
        final Method isRemoved;
        final MethodHandle addForceLoadTicket;
        final MethodHandle removeForceLoadTicket;
        final MethodHandle getAllTickets;
        final Method ticketGetType;
        final Method ticketGetKey;
        final Object ticketType;
        final Object legacyTicketType;
        final Class<?> observerType;
        final MethodHandle addObserver;
        final Class<?> pointerType;
        final Constructor<?> pointerConstructor;
        final Method subLevelGetPointer;
        final MethodHandle getHoldingChunkMap;
        final Method holdingMapGetHoldingSubLevel;
        final Method holdingMapSnatchAndLoad;
        final Method holdingSubLevelGetPointer;
        final Method ticketInfoGetPointer;
        final Class<?> readyEventType;
        final Method readyEventGetContainer;
        /**
         * Identity set, so containers are compared by object rather than by any equals they
         * define; guarded by synchronizing on the set itself.
         */
        private final Set<Object> observedContainers =
                Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * Container to (sublevel UUID to pointer captured at unload); the inner maps keep
         * insertion order so rememberRemovedPointer can drop the oldest entries.
         */
        private final Map<Object, Map<UUID, StoragePointer>> removedPointers =
                Collections.synchronizedMap(new IdentityHashMap<>());
        private volatile boolean readyListenerRegistered;
        /**
         * Last failure text; logOnce compares against it to avoid logging the same message twice
         * in a row.
         */
        private volatile String lastFailure;

        private Api(
                final boolean ready,
                final MethodHandle containerLevel,
                final Class<?> serverContainerType,
                final Class<?> serverSubLevelType,
                final MethodHandle getContainer,
                final MethodHandle inBounds, final MethodHandle getPlot, final Method plotSubLevel,
                final MethodHandle getSubLevel, final MethodHandle connectedChain, final Method uniqueId,
                final Method isRemoved, final MethodHandle addForceLoadTicket,
                final MethodHandle removeForceLoadTicket, final MethodHandle getAllTickets,
                final Method ticketGetType, final Method ticketGetKey, final Object ticketType,
                final Object legacyTicketType, final Class<?> observerType, final MethodHandle addObserver,
                final Class<?> pointerType, final Constructor<?> pointerConstructor,
                final Method subLevelGetPointer, final MethodHandle getHoldingChunkMap,
                final Method holdingMapGetHoldingSubLevel, final Method holdingMapSnatchAndLoad,
                final Method holdingSubLevelGetPointer, final Method ticketInfoGetPointer,
                final Class<?> readyEventType, final Method readyEventGetContainer
        ) {
            this.ready = ready;
            this.containerLevel = containerLevel;
            this.serverContainerType = serverContainerType;
            this.serverSubLevelType = serverSubLevelType;
            this.getContainer = getContainer;
            this.inBounds = inBounds;
            this.getPlot = getPlot;
            this.plotSubLevel = plotSubLevel;
            this.getSubLevel = getSubLevel;
            this.connectedChain = connectedChain;
            this.uniqueId = uniqueId;
            this.isRemoved = isRemoved;
            this.addForceLoadTicket = addForceLoadTicket;
            this.removeForceLoadTicket = removeForceLoadTicket;
            this.getAllTickets = getAllTickets;
            this.ticketGetType = ticketGetType;
            this.ticketGetKey = ticketGetKey;
            this.ticketType = ticketType;
            this.legacyTicketType = legacyTicketType;
            this.observerType = observerType;
            this.addObserver = addObserver;
            this.pointerType = pointerType;
            this.pointerConstructor = pointerConstructor;
            this.subLevelGetPointer = subLevelGetPointer;
            this.getHoldingChunkMap = getHoldingChunkMap;
            this.holdingMapGetHoldingSubLevel = holdingMapGetHoldingSubLevel;
            this.holdingMapSnatchAndLoad = holdingMapSnatchAndLoad;
            this.holdingSubLevelGetPointer = holdingSubLevelGetPointer;
            this.ticketInfoGetPointer = ticketInfoGetPointer;
            this.readyEventType = readyEventType;
            this.readyEventGetContainer = readyEventGetContainer;
        }

        /**
         * ready is false and every handle is null, so callers check ready before any reflective
         * call.
         */
        static Api unavailable() {
            return new Api(false, null, null,
                    null, null, null, null, null, null, null,
                    null, null, null, null, null, null, null,
                    null, null, null, null, null, null,
                    null, null, null, null, null, null,
                    null, null);
        }

        /**
         * Loads the classes without running their static initializers and resolves handles with
         * exact signatures; a missing class or mismatched signature throws and is caught, giving
         * the unavailable Api. Lookups through find and tryClass return null instead, and those
         * results are checked explicitly before a ready Api is built. The legacy ticket type and
         * ready event are optional.
         */
        static Api discover() {
            try {
                final ClassLoader loader = AFNPhysicalStructureAdapter.class.getClassLoader();
                final Class<?> sable = Class.forName(SABLE_CLASS, false, loader);
                final Class<?> container = Class.forName(CONTAINER_CLASS, false, loader);
                final Class<?> serverContainer =
                        Class.forName(SERVER_CONTAINER_CLASS, false, loader);
                final Class<?> serverSubLevel =
                        Class.forName(SERVER_SUBLEVEL_CLASS, false, loader);
                final Class<?> ticketTypeClass =
                        Class.forName(TICKET_TYPE_CLASS, false, loader);
                if (sable == null) return unavailable();
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final Class<?> plot = Class.forName("dev.ryanhcode.sable.sublevel.plot.LevelPlot",
                        false, loader);
                final Class<?> subLevel = Class.forName("dev.ryanhcode.sable.sublevel.SubLevel",
                        false, loader);
                // Static lookup of the container for a ServerLevel; its return type must be the
                // server container class exactly or findStatic throws.
                final MethodHandle getContainer = lookup.findStatic(container, "getContainer",
                        MethodType.methodType(serverContainer, ServerLevel.class));
                final MethodHandle containerLevel =
                        lookup.findVirtual(container, "getLevel", MethodType.methodType(Level.class));
                final MethodHandle inBounds =
                        lookup.findVirtual(container, "inBounds", MethodType.methodType(boolean.class, BlockPos.class));
                final MethodHandle getPlot =
                        lookup.findVirtual(container, "getPlot", MethodType.methodType(plot, ChunkPos.class));
                final Method plotSubLevel = find(plot, "getSubLevel");
                final MethodHandle getSubLevel =
                        lookup.findVirtual(container, "getSubLevel", MethodType.methodType(subLevel, UUID.class));
                final MethodHandle connectedChain = lookup.findStatic(
                        Class.forName("dev.ryanhcode.sable.api.SubLevelHelper", false, loader),
                        "getConnectedChain",
                        MethodType.methodType(Collection.class, subLevel));
                final Method uniqueId = find(subLevel, "getUniqueId");
                final Method isRemoved = find(subLevel, "isRemoved");
                // Add and remove share one signature: server sublevel, ticket type and an Object
                // key, returning boolean.
                final MethodType ticketOperation =
                        MethodType.methodType(boolean.class, serverSubLevel, ticketTypeClass, Object.class);
                final MethodHandle add = lookup.findVirtual(serverContainer, "addForceLoadTicket", ticketOperation);
                final MethodHandle remove = lookup.findVirtual(serverContainer, "removeForceLoadTicket", ticketOperation);
                final MethodHandle allTickets = lookup.findVirtual(
                        serverContainer, "getAllTickets", MethodType.methodType(Map.class));
                if (plotSubLevel == null || uniqueId == null || isRemoved == null) return unavailable();
                // The current ticket type is required; without it discovery ends unavailable. The
                // legacy type may be null, and cleanup checks for that.
                final Object ticketType =
                        createTicketType(ticketTypeClass, UUIDUtil.CODEC, TICKET_PATH);
                if (ticketType == null) return unavailable();
                final Object legacyTicketType =
                        createTicketType(ticketTypeClass, Unit.CODEC, LEGACY_TICKET_PATH);
                final Class<?> loadingTicket = Class.forName(
                        "dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicket", false, loader);
                final Method ticketGetType = findTicketAccessor(loadingTicket, "type", "getType");
                final Method ticketGetKey = findTicketAccessor(loadingTicket, "key", "getKey");
                final Class<?> observerType = Class.forName(SUBLEVEL_OBSERVER_CLASS, false, loader);
                final MethodHandle addObserver =
                        lookup.findVirtual(container, "addObserver", MethodType.methodType(void.class, observerType));
                // tryClass returns null for a missing class, and find and findConstructor then
                // return null too, so these optional classes fail through the final null checks
                // instead of through an exception.
                final Class<?> pointerType = tryClass(POINTER_CLASS, loader);
                final Constructor<?> pointerConstructor = pointerType == null ? null
                        : findConstructor(pointerType, ChunkPos.class, short.class, short.class);
                final Method subLevelGetPointer = find(serverSubLevel, "getLastSerializationPointer");
                final Class<?> holdingMapType =
                        Class.forName(HOLDING_MAP_CLASS, false, loader);
                final MethodHandle getHoldingChunkMap = lookup.findVirtual(
                        serverContainer, "getHoldingChunkMap", MethodType.methodType(holdingMapType));
                final Method holdingMapGetHoldingSubLevel =
                        find(holdingMapType, "getHoldingSubLevel", UUID.class);
                final Method holdingMapSnatchAndLoad =
                        find(holdingMapType, "snatchAndLoad", pointerType, UUID.class);
                final Class<?> holdingSubLevelType = tryClass(HOLDING_SUBLEVEL_CLASS, loader);
                final Method holdingSubLevelGetPointer = find(holdingSubLevelType, "pointer");
                final Class<?> ticketInfoType = tryClass(
                        "dev.ryanhcode.sable.api.sublevel.ticket.SubLevelTicketInfo", loader);
                final Method ticketInfoGetPointer = find(ticketInfoType, "getPointer");
                final Class<?> readyEventType = tryClass(READY_EVENT_CLASS, loader);
                final Method readyEventGetContainer = find(readyEventType, "getContainer");
                if (ticketGetType == null || ticketGetKey == null || observerType == null
                        || addObserver == null || pointerType == null || pointerConstructor == null
                        || subLevelGetPointer == null || getHoldingChunkMap == null
                        || holdingMapGetHoldingSubLevel == null || holdingMapSnatchAndLoad == null
                        || holdingSubLevelGetPointer == null || ticketInfoGetPointer == null) {
                    return unavailable();
                }
                return new Api(true, containerLevel, serverContainer, serverSubLevel, getContainer,
                        inBounds, getPlot, plotSubLevel, getSubLevel, connectedChain, uniqueId, isRemoved,
                        add, remove, allTickets, ticketGetType, ticketGetKey, ticketType, legacyTicketType,
                        observerType, addObserver, pointerType, pointerConstructor, subLevelGetPointer,
                        getHoldingChunkMap, holdingMapGetHoldingSubLevel, holdingMapSnatchAndLoad,
                        holdingSubLevelGetPointer, ticketInfoGetPointer, readyEventType,
                        readyEventGetContainer);
            } catch (final Throwable throwable) {
                DalteDex.LOGGER.debug("AFN Sable physical adapter discovery failed", throwable);
                return unavailable();
            }
        }

        /**
         * Registers through the bus's addListener(Class, Consumer) found by reflection, so the
         * event class need not be known when this code compiles. It runs at most once per Api; a
         * failure is only logged, and observers are still added lazily by lookups and refreshes.
         */
        void registerReadyListener() {
            if (!ready || readyListenerRegistered || readyEventType == null || readyEventGetContainer == null) return;
            try {
                final Method add = NeoForge.EVENT_BUS.getClass().getMethod(
                        "addListener", Class.class, Consumer.class);
                final Consumer<Object> listener = AFNPhysicalStructureAdapter::onReadyEvent;
                add.invoke(NeoForge.EVENT_BUS, readyEventType, listener);
                readyListenerRegistered = true;
            } catch (final Throwable throwable) {
                lastFailure = throwable.toString();
                DalteDex.LOGGER.debug("AFN Sable ready listener unavailable", throwable);
            }
        }

        /**
         * Picks the first public static "create" with two parameters whose first accepts a
         * ResourceLocation, and calls it with this mod's id for the path and the given codec.
         * Returns null when no such method exists.
         */
        private static Object createTicketType(
                final Class<?> ticketTypeClass,
                final Codec<?> codec,
                final String path
        ) throws ReflectiveOperationException {
            Method create = null;
            for (final Method candidate : ticketTypeClass.getMethods()) {
                if (!candidate.getName().equals("create") || !Modifier.isStatic(candidate.getModifiers())
                        || candidate.getParameterCount() != 2) {
                    continue;
                }
                final Class<?>[] parameters = candidate.getParameterTypes();
                if (ResourceLocation.class.isAssignableFrom(parameters[0])) {
                    create = candidate;
                    break;
                }
            }
            if (create == null) return null;
            return create.invoke(null, DalteDex.id(path), codec);
        }

        Object getContainer(final ServerLevel root) throws Throwable { return getContainer.invoke(root); }

        /**
         * Adds at most one observer per container. The proxy acts only on onSubLevelRemoved calls
         * whose second argument is an UNLOADED reason; every other method is ignored. The
         * container is recorded only after addObserver succeeds, so a failed registration is tried
         * again on the next call.
         */
        void registerObserver(final Object container) {
            if (container == null || observerType == null || addObserver == null) return;
            synchronized (observedContainers) {
                if (observedContainers.contains(container)) return;
                try {
                    final Object observer = Proxy.newProxyInstance(
                            observerType.getClassLoader(), new Class<?>[] {observerType},
                            (proxy, method, args) -> {
                                if ("onSubLevelRemoved".equals(method.getName())
                                        && args != null && args.length > 1
                                        && isUnloadedReason(args[1])) {
                                    rememberRemovedPointer(container, args[0]);
                                }
                                // Proxy methods with primitive return types cannot return null, so
                                // a zero or false value of the right type is returned for them.
                                return defaultValue(method.getReturnType());
                            });
                    addObserver.invoke(container, observer);
                    observedContainers.add(container);
                } catch (final Throwable throwable) {
                    lastFailure = throwable.toString();
                }
            }
        }

        /**
         * Clears every container's entries; after this, containers need registerObserver again
         * before unloads are remembered.
         */
        void clearObserverState() {
            synchronized (observedContainers) { observedContainers.clear(); }
            removedPointers.clear();
        }

        /**
         * Tries sources in order and keeps the first non-null: the live server sublevel's last
         * serialization pointer, the ticket info stored under id, the holding map entry for id,
         * and finally the pointer remembered when a sublevel unloaded. Any exception records the
         * failure and returns null.
         */
        StoragePointer pointerFor(final Object container, final Object subLevel, final UUID id) {
            try {
                Object raw = subLevelGetPointer == null || subLevel == null
                        ? null : subLevelGetPointer.invoke(subLevel);
                if (raw == null && getAllTickets != null && ticketInfoGetPointer != null) {
                    final Object all = getAllTickets.invoke(container);
                    if (all instanceof Map<?, ?> map) {
                        final Object info = map.get(id);
                        if (info != null) raw = ticketInfoGetPointer.invoke(info);
                    }
                }
                if (raw == null) {
                    final Object map = holdingMap(container);
                    if (map != null && holdingMapGetHoldingSubLevel != null
                            && holdingSubLevelGetPointer != null) {
                        final Object holding = holdingMapGetHoldingSubLevel.invoke(map, id);
                        if (holding != null) raw = holdingSubLevelGetPointer.invoke(holding);
                    }
                }
                final StoragePointer result = fromPointer(raw);
                // Remembered pointers are only used when every live source returned nothing.
                if (result == null && container != null && id != null) {
                    final Map<UUID, StoragePointer> remembered = removedPointers.get(container);
                    return remembered == null ? null : remembered.get(id);
                }
                return result;
            } catch (final Throwable throwable) {
                lastFailure = throwable.toString();
                return null;
            }
        }

        /**
         * Builds at most two candidates: the discovered pointer, then the persisted one if it
         * differs. For each it calls snatchAndLoad and then looks the UUID up again, returning the
         * first sublevel that appears. Example: discovered null and persisted P means only P is
         * tried.
         */
        Object restoreFromHolding(
                final Object container, final UUID id, final StoragePointer persistedPointer) {
            if (container == null || id == null || holdingMapSnatchAndLoad == null) return null;
            try {
                final Object map = holdingMap(container);
                if (map == null) return null;
                final StoragePointer discovered = pointerFor(container, null, id);
                final List<StoragePointer> candidates = new ArrayList<>(2);
                if (discovered != null) candidates.add(discovered);
                if (persistedPointer != null && !persistedPointer.equals(discovered)) {
                    candidates.add(persistedPointer);
                }
                for (final StoragePointer pointer : candidates) {
                    final Object raw = toPointer(pointer);
                    if (raw == null) continue;
                    holdingMapSnatchAndLoad.invoke(map, raw, id);
                    final Object restored = getSubLevel(container, id);
                    if (restored != null) return restored;
                }
                return null;
            } catch (final Throwable throwable) {
                lastFailure = throwable.toString();
                return null;
            }
        }

        private Object holdingMap(final Object container) throws Throwable {
            return getHoldingChunkMap == null ? null : getHoldingChunkMap.invoke(container);
        }

        /**
         * Reads record-style accessors on the raw pointer and narrows both indices with
         * shortValue; an object of any other type gives null.
         */
        private StoragePointer fromPointer(final Object raw) throws ReflectiveOperationException {
            if (raw == null || pointerType == null || !pointerType.isInstance(raw)) return null;
            final Method chunk = find(pointerType, "chunkPos");
            final Method storage = find(pointerType, "storageIndex");
            final Method sub = find(pointerType, "subLevelIndex");
            if (chunk == null || storage == null || sub == null) return null;
            final Object chunkValue = chunk.invoke(raw);
            final Object storageValue = storage.invoke(raw);
            final Object subValue = sub.invoke(raw);
            return chunkValue instanceof ChunkPos cp
                    && storageValue instanceof Number storageNumber
                    && subValue instanceof Number subNumber
                    ? new StoragePointer(cp, storageNumber.shortValue(), subNumber.shortValue()) : null;
        }

        /**
         * Reads holding.data().uuid() through the runtime classes; a missing method or non-UUID
         * value gives null.
         */
        private UUID holdingUniqueId(final Object holding) throws ReflectiveOperationException {
            final Method dataMethod = find(holding.getClass(), "data");
            if (dataMethod == null) return null;
            final Object data = dataMethod.invoke(holding);
            final Method uuidMethod = data == null ? null : find(data.getClass(), "uuid");
            final Object id = uuidMethod == null ? null : uuidMethod.invoke(data);
            return id instanceof UUID uuid ? uuid : null;
        }

        /**
         * Linear scan of observed containers while holding their lock; a match needs the holding
         * map to return the very same holding object for this id.
         */
        private ServerLevel rootForHolding(final Object holding, final UUID id) {
            synchronized (observedContainers) {
            for (final Object container : observedContainers) {
                try {
                    final Object map = holdingMap(container);
                    final Object candidate = map == null
                            ? null : holdingMapGetHoldingSubLevel.invoke(map, id);
                    // The container's level is used only when it is a ServerLevel; otherwise null
                    // is returned and the caller skips its notification.
                    if (candidate == holding) return rootLevel(container, null);
                } catch (final Throwable throwable) {
                    logOnce("holdingRoot", throwable);
                }
            }
            }
            return null;
        }

        private Object toPointer(final StoragePointer pointer) throws ReflectiveOperationException {
            return pointer == null || pointerConstructor == null ? null
                    : pointerConstructor.newInstance(
                    pointer.chunkPos(), pointer.storageIndex(), pointer.subLevelIndex());
        }

        /**
         * Called from the observer proxy when a sublevel unloads. It stores the pointer under the
         * sublevel's UUID, keeps the memory bounded, and forwards the pointer to the listener when
         * the container's level is known.
         */
        private void rememberRemovedPointer(final Object container, final Object subLevel) {
            try {
                final UUID id = uniqueId(subLevel);
                final StoragePointer pointer = pointerFor(container, subLevel, id);
                if (id == null || pointer == null) return;
                // Keep the remembered pointers bounded per container and in container count.
                if (removedPointers.size() >= 64 && !removedPointers.containsKey(container)) {
                    // A 65th container clears every stored container's pointers at once, not just
                    // the oldest one.
                    removedPointers.clear();
                }
                final Map<UUID, StoragePointer> pointers = removedPointers.computeIfAbsent(
                        container, ignored -> new LinkedHashMap<>());
                pointers.put(id, pointer);
                // Insertion order makes the first key the oldest; re-putting an existing UUID
                // updates its value without moving it. Example: adding a 4097th UUID drops the
                // first one stored.
                while (pointers.size() > 4096) {
                    final UUID first = pointers.keySet().iterator().next();
                    pointers.remove(first);
                }
                final PointerListener sink = pointerListener;
                final ServerLevel root = rootLevel(container, null);
                if (sink != null && root != null) {
                    try { sink.pointerChanged(root, id, pointer); }
                    catch (final Throwable throwable) { logOnce("pointerListener", throwable); }
                }
            } catch (final Throwable throwable) {
                lastFailure = throwable.toString();
            }
        }

        /**
         * Matches the enum constant by name, so the reason enum class never has to be looked up.
         */
        private static boolean isUnloadedReason(final Object reason) {
            return reason instanceof Enum<?> value && "UNLOADED".equals(value.name());
        }

        boolean inBounds(final Object container, final BlockPos pos) throws Throwable {
            // Boolean.TRUE.equals turns a null result into false.
            return Boolean.TRUE.equals(inBounds.invoke(container, pos));
        }
        Object getPlot(final Object container, final ChunkPos pos) throws Throwable {
            return getPlot.invoke(container, pos);
        }
        Object plotSubLevel(final Object plot) throws ReflectiveOperationException {
            return plotSubLevel.invoke(plot);
        }
        Object getSubLevel(final Object container, final UUID id) throws Throwable {
            return getSubLevel.invoke(container, id);
        }
        Collection<?> connectedChain(final Object root) throws Throwable {
            final Object result = connectedChain.invoke(root);
            return result instanceof Collection<?> collection ? collection : null;
        }
        UUID uniqueId(final Object subLevel) throws ReflectiveOperationException {
            // The declaring-class check keeps objects of other types away from invoke; a non-UUID
            // result also gives null.
            if (subLevel == null || !uniqueId.getDeclaringClass().isInstance(subLevel)) return null;
            final Object result = uniqueId.invoke(subLevel);
            return result instanceof UUID uuid ? uuid : null;
        }
        boolean isRemoved(final Object subLevel) throws ReflectiveOperationException {
            // A null sublevel counts as removed.
            return subLevel == null || Boolean.TRUE.equals(isRemoved.invoke(subLevel));
        }

        /** Ambiguous tri-state prevents a transient Sable/API query failure from orphaning a live ticket. */
        private enum TicketQuery { PRESENT, ABSENT, ERROR }

        /**
         * Adds only after a query confirms the ticket is absent; a query error makes no attempt.
         * An add that returns false still counts as success when a follow-up query finds the
         * ticket.
         */
        boolean ensureTicket(final Object container, final Object subLevel, final UUID key) {
            final TicketQuery query = queryTicket(container, subLevel, ticketType, key);
            if (query == TicketQuery.PRESENT) return true;
            if (query == TicketQuery.ERROR) return false;
            try {
                final boolean result = Boolean.TRUE.equals(
                        addForceLoadTicket.invoke(container, subLevel, ticketType, key));
                if (result) return true;
                return queryTicket(container, subLevel, ticketType, key) == TicketQuery.PRESENT;
            } catch (final Throwable throwable) {
                logOnce("addTicket", throwable);
                return false;
            }
        }
        boolean removeTicket(final Object container, final Object subLevel, final UUID key) {
            return removeTicket(container, subLevel, ticketType, key);
        }

        /**
         * Null container or sublevel means there is nothing to remove, so it returns true. A false
         * result from remove is accepted only when a query confirms ABSENT, so a query error keeps
         * the lease state for retry.
         */
        boolean removeTicket(
                final Object container, final Object subLevel, final Object type, final Object key) {
            if (container == null || subLevel == null) return true;
            try {
                final boolean result = Boolean.TRUE.equals(
                        removeForceLoadTicket.invoke(container, subLevel, type, key));
                if (result) return true;
                final TicketQuery query = queryTicket(container, subLevel, type, key);
                return query == TicketQuery.ABSENT;
            } catch (final Throwable throwable) {
                logOnce("removeTicket", throwable);
                return false;
            }
        }

        /**
         * Only PRESENT is true; a query error also records a failure message.
         */
        boolean hasTicket(final Object container, final Object subLevel, final UUID expectedKey) {
            final TicketQuery query = queryTicket(container, subLevel, ticketType, expectedKey);
            if (query == TicketQuery.ERROR) lastFailure = "Sable ticket query failed";
            return query == TicketQuery.PRESENT;
        }

        /**
         * Looks the sublevel up in the container's ticket map by its own UUID, then walks
         * info.tickets() comparing type and key with equals. No info for the sublevel gives
         * ABSENT; missing handles, an unexpected shape or any exception give ERROR.
         */
        private TicketQuery queryTicket(
                final Object container, final Object subLevel, final Object expectedType, final Object expectedKey) {
            if (container == null || subLevel == null || expectedType == null || expectedKey == null
                    || getAllTickets == null || ticketGetType == null || ticketGetKey == null) {
                return TicketQuery.ERROR;
            }
            try {
                final Object all = getAllTickets.invoke(container);
                if (!(all instanceof Map<?, ?> map)) return TicketQuery.ERROR;
                final UUID id = uniqueId(subLevel);
                final Object info = id == null ? null : map.get(id);
                if (info == null) return TicketQuery.ABSENT;
                final Method tickets = find(info.getClass(), "tickets");
                if (tickets == null) return TicketQuery.ERROR;
                final Object values = tickets.invoke(info);
                if (!(values instanceof Iterable<?> iterable)) return TicketQuery.ERROR;
                for (final Object ticket : iterable) {
                    final Object type = ticketGetType.invoke(ticket);
                    final Object key = ticketGetKey.invoke(ticket);
                    if (expectedType.equals(type) && expectedKey.equals(key)) return TicketQuery.PRESENT;
                }
                return TicketQuery.ABSENT;
            } catch (final Throwable throwable) {
                logOnce("queryTicket", throwable);
                return TicketQuery.ERROR;
            }
        }

        /**
         * For each ticket-info entry it collects current-type tickets whose UUID key is not
         * active, and all legacy-type tickets. A live sublevel has them removed through the
         * container; otherwise the ticket objects are taken straight out of the info's collection.
         * Returns the number removed.
         */
        int removeOrphanedTickets(final ServerLevel root, final Set<UUID> activeKeys) {
            int removed = 0;
            boolean directRemoved = false;
            try {
                final Object container = getContainer(root);
                if (container == null) return 0;
                // Observe before removing tickets so unloads caused here still remember their pointers.
                registerObserver(container);
                final Object all = getAllTickets.invoke(container);
                if (!(all instanceof Map<?, ?> ticketMap)) return 0;
                // Iterates a snapshot of the entries, since removals below may change the ticket
                // map.
                for (final Map.Entry<?, ?> infoEntry : new ArrayList<>(ticketMap.entrySet())) {
                    if (!(infoEntry.getKey() instanceof UUID subLevelId)) continue;
                    final Object info = infoEntry.getValue();
                    final Method tickets = info == null ? null : find(info.getClass(), "tickets");
                    final Object values = tickets == null ? null : tickets.invoke(info);
                    if (!(values instanceof Iterable<?> iterable)) continue;
                    // Also clean tickets of the legacy AFN ticket type; the exact type check
                    // leaves tickets of other mods alone.
                    final List<Object> staleCurrentKeys = new ArrayList<>();
                    final List<Object> staleLegacyKeys = new ArrayList<>();
                    final List<Object> ticketObjects = new ArrayList<>();
                    for (final Object ticket : iterable) {
                        final Object type = ticketGetType.invoke(ticket);
                        final Object key = ticketGetKey.invoke(ticket);
                        // Current-type tickets with a non-UUID key are left in place.
                        if (ticketType.equals(type) && key instanceof UUID uuid
                                && !activeKeys.contains(uuid)) {
                            staleCurrentKeys.add(key);
                            ticketObjects.add(ticket);
                            continue;
                        }
                        if (legacyTicketType != null && legacyTicketType.equals(type)) {
                            staleLegacyKeys.add(key);
                            ticketObjects.add(ticket);
                        }
                    }
                    if (staleCurrentKeys.isEmpty() && staleLegacyKeys.isEmpty()) continue;
                    final Object subLevel = getSubLevel(container, subLevelId);
                    // The sublevel is not loaded, so the container's remove handle, which needs a
                    // sublevel object, cannot be used.
                    if (subLevel == null) {
                        for (final Object ticket : ticketObjects) {
                            if (removeTicketObject(values, ticket)) {
                                removed++;
                                directRemoved = true;
                            }
                        }
                        continue;
                    }
                    for (final Object key : staleCurrentKeys) {
                        if (removeTicket(container, subLevel, ticketType, key)) removed++;
                    }
                    for (final Object key : staleLegacyKeys) {
                        if (removeTicket(container, subLevel, legacyTicketType, key)) removed++;
                    }
                }
                // Only direct removals bypass the container, so saved ticket data is marked dirty
                // just in that case.
                if (directRemoved) markTicketDataDirty(root);
            } catch (final Throwable throwable) {
                logOnce("orphanCleanup", throwable);
            }
            return removed;
        }

        /**
         * Removes through Collection.remove when possible, otherwise through the iterator by
         * equals. A match whose iterator refuses removal gives false.
         */
        private static boolean removeTicketObject(final Object values, final Object target) {
            if (values instanceof Collection<?> collection) {
                @SuppressWarnings("unchecked")
                final Collection<Object> mutable = (Collection<Object>) collection;
                return mutable.remove(target);
            }
            if (values instanceof Iterable<?> iterable) {
                final Iterator<?> iterator = iterable.iterator();
                while (iterator.hasNext()) {
                    if (Objects.equals(iterator.next(), target)) {
                        try {
                            iterator.remove();
                            return true;
                        } catch (final UnsupportedOperationException ignored) {
                            return false;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Looks up the static getOrLoad(ServerLevel) of the saved ticket data and calls setDirty
         * on the result so the direct removals are written out; failures are only logged.
         */
        private static void markTicketDataDirty(final ServerLevel root) {
            try {
                final ClassLoader loader = AFNPhysicalStructureAdapter.class.getClassLoader();
                final Class<?> savedData = Class.forName(
                        "dev.ryanhcode.sable.sublevel.storage.SubLevelTicketsSavedData",
                        false, loader);
                final Method getOrLoad = findStatic(savedData, "getOrLoad", ServerLevel.class);
                final Object data = getOrLoad == null ? null : getOrLoad.invoke(null, root);
                final Method setDirty = find(data == null ? null : data.getClass(), "setDirty");
                if (setDirty != null) setDirty.invoke(data);
            } catch (final Throwable throwable) {
                DalteDex.LOGGER.warn(
                        "Unable to mark Sable ticket data dirty after AFN orphan cleanup", throwable);
            }
        }
        /**
         * Returns the container's level when it is a ServerLevel and the fallback on any other
         * value or exception.
         */
        ServerLevel rootLevel(final Object container, final ServerLevel fallback) {
            try {
                final Object result = containerLevel.invoke(container);
                return result instanceof ServerLevel serverLevel ? serverLevel : fallback;
            } catch (final Throwable ignored) {
                return fallback;
            }
        }
        /**
         * Suppresses only consecutive repeats: A, A, B, A logs A, B, A. lastFailure is also set by
         * other paths, so a message already stored there is not logged again.
         */
        void logOnce(final String operation, final Throwable throwable) {
            final String message = throwable == null ? "unknown" : throwable.toString();
            if (!message.equals(lastFailure)) {
                lastFailure = message;
                DalteDex.LOGGER.debug("AFN Sable adapter {} failed: {}", operation, message);
            }
        }

        /**
         * getMethod finds public methods, inherited ones included; a null owner, a missing method
         * or a null parameter type all give null.
         */
        private static Method find(final Class<?> owner, final String name, final Class<?>... parameters) {
            if (owner == null || name == null) return null;
            try { return owner.getMethod(name, parameters); }
            catch (final NoSuchMethodException | SecurityException | NullPointerException ignored) { return null; }
        }

        private static Method findTicketAccessor(
                final Class<?> owner, final String recordName, final String legacyName) {
            // Tries the record accessor name first, then the getter name.
            final Method method = find(owner, recordName);
            return method != null ? method : find(owner, legacyName);
        }

        /**
         * Public constructors only; the same null-on-miss rule as find.
         */
        private static Constructor<?> findConstructor(final Class<?> owner, final Class<?>... parameters) {
            if (owner == null) return null;
            try { return owner.getConstructor(parameters); }
            catch (final NoSuchMethodException | SecurityException | NullPointerException ignored) { return null; }
        }

        /**
         * Missing classes and linkage problems give null so optional pieces can fail quietly.
         */
        private static Class<?> tryClass(final String name, final ClassLoader loader) {
            if (name == null) return null;
            try { return Class.forName(name, false, loader); }
            catch (final ClassNotFoundException | LinkageError ignored) { return null; }
        }

        /**
         * Zero value of the matching primitive type; null for object types and void.
         */
        private static Object defaultValue(final Class<?> type) {
            if (type == null || !type.isPrimitive()) return null;
            if (type == boolean.class) return false;
            if (type == byte.class) return (byte) 0;
            if (type == short.class) return (short) 0;
            if (type == int.class) return 0;
            if (type == long.class) return 0L;
            if (type == float.class) return 0.0f;
            if (type == double.class) return 0.0d;
            if (type == char.class) return '\0';
            return null;
        }

        private static Method findStatic(final Class<?> owner, final String name, final Class<?>... parameters) {
            final Method method = find(owner, name, parameters);
            // A non-static method of the same name is rejected, since it is invoked here with a
            // null receiver.
            return method != null && Modifier.isStatic(method.getModifiers()) ? method : null;
        }
    }
}
