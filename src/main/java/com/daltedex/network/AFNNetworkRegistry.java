/*
 * Keeps a per-world index of redstone link actors whose frequency keys contain a board item, and
 * computes received strengths and wireless payloads for them, pushing results straight to
 * receivers. Each LevelAccessor maps to a WorldState holding compiled AFNKeys, the raw frequency
 * couples they came from, receiver and transmitter sets, a receiver address index and a
 * ReceiverPower tally per receiver. Worlds that resolve to the same root level or server dimension
 * form one domain, and transmitters in one state can feed receivers in another as foreign
 * contributors. External endpoints that do not anchor wait in a pending map until an anchoring
 * board actor exists in their domain, and are detached and parked again when the last anchor goes.
 * Every public static method is synchronized on the class, so the shared maps, counters and the
 * per-receiver match cache used by mergeNetworkSet change under one lock, and a revision counter
 * marks each topology change.
 */
package com.daltedex.network;

import com.daltedex.AFNDiagnosticsConfig;
import com.daltedex.AFNItems;
import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.LinkBehaviour;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.createmod.catnip.data.Couple;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

public final class AFNNetworkRegistry {
    /**
     * Minimum gap in game ticks between two rescans of Create's networks by
     * adoptCurrentActorsIfDue for one Level-backed state; accessors that are not a Level are
     * rescanned on every call.
     */
    private static final long LAZY_CREATE_ADOPTION_INTERVAL_TICKS = 20L;

    /**
     * Maps each registering accessor to its state; several states can share one domain, such as a
     * root level and sub-level views of it, so lookups often fall back to scanning all values.
     */
    private static final Map<LevelAccessor, WorldState> WORLDS = new WeakHashMap<>();
    /**
     * Number of states in WORLDS whose world is a sub-level view. Maintained only by putState and
     * removeState; while it is zero the cross-domain loops are skipped and only the owner state is
     * refreshed.
     */
    private static int subLevelWorldStates;
    /**
     * Non-anchoring external endpoints waiting for an anchor, grouped by the world they were
     * parked under. Set to null whenever it becomes empty and recreated lazily by
     * pendingExternalSet, so the null checks double as a cheap emptiness test.
     */
    private static Map<LevelAccessor, Set<AFNExternalLinkable>> pendingExternalEndpoints;
    /**
     * Count of AFNExternalLinkable entries filed as external receiver or transmitter across all
     * states; indexActor increments it, remove decrements it with a floor of zero, and the
     * refreshExternal*AfterChange methods return early while it is zero.
     */
    private static int externalEndpointActors;
    /**
     * Per-receiver cache of matched transmitters, keyed by identity; entries are dropped
     * individually in WorldState.remove and all at once by invalidateExternalMatches.
     */
    private static final IdentityHashMap<IRedstoneLinkable, ExternalMatch> EXTERNAL_MATCHES = new IdentityHashMap<>();
    /**
     * Topology revision stamped on each cached match; only increases, bumped by
     * invalidateExternalMatches.
     */
    private static long externalMatchRevision;
    /**
     * Actors handed to unregister and not registered again. While an actor is here, handles and
     * update judge it only by its live key through isAFN, not by any tracked state. Backed by a
     * WeakHashMap, so membership does not keep the actor reachable.
     */
    private static final Set<IRedstoneLinkable> RECENTLY_REMOVED = Collections.newSetFromMap(new WeakHashMap<>());

    private AFNNetworkRegistry() {
    }

    /**
     * Builds a one-line status string for one actor. The exact world's state is tried first, then
     * every state, since an actor can be tracked under another accessor of its domain. For an
     * untracked actor, board and active come from compiling its live network key, so tracked=false
     * with board=true means it carries a board but is not indexed. Counts of sources, power and
     * targets read 0 when no state holds it.
     */
    public static synchronized String diagnosticState(LevelAccessor world, IRedstoneLinkable actor) {
        if (actor == null) {
            return "tracked=false actor=null";
        }
        WorldState state = WORLDS.get(world);
        if (state == null || !state.actors.containsKey(actor)) {
            state = findStateForActor(actor);
        }
        AFNKey key = state == null ? null : state.actors.get(actor);
        boolean tracked = key != null;
        if (key == null) {
            Couple<RedstoneLinkNetworkHandler.Frequency> source = actor.getNetworkKey();
            if (source != null) {
                key = AFNKey.compile(source);
            }
        }
        ReceiverPower power = state == null ? null : state.receiverPowers.get(actor);
        Set<IRedstoneLinkable> targets = state == null ? null : state.targetsByTransmitter.get(actor);
        // Role reflects which index set holds the actor; board-less actors are never filed in
        // either, so they report none even when tracked.
        String role = state != null && state.receivers.contains(actor)
                ? "RX" : state != null && state.transmitters.contains(actor) ? "TX" : "none";
        return "tracked=" + tracked + " removed=" + RECENTLY_REMOVED.contains(actor)
                + " board=" + (key != null && key.containsBoard()) + " active=" + (key != null && key.active())
                + " indexed=" + role + " sources=" + (power == null ? 0 : power.strengths.size())
                + " power=" + (power == null ? 0 : power.maxPower())
                + " targets=" + (targets == null ? 0 : targets.size())
                + " actors=" + (state == null ? 0 : state.actors.size());
    }

    /**
     * Slot-only actors never count; any other actor counts when either half of its current network
     * key holds a board, whether or not it is registered. Example: a board only in the second
     * frequency slot still returns true.
     */
    public static synchronized boolean isAFN(IRedstoneLinkable actor) {
        if (actor instanceof AFNSlotOnlyActor) {
            return false;
        }
        return containsBoard(actor.getNetworkKey());
    }

    /**
     * Tests both frequencies of the couple; the couple and its two frequencies are dereferenced
     * without null checks.
     */
    private static boolean containsBoard(Couple<RedstoneLinkNetworkHandler.Frequency> key) {
        return AFNItems.isBoard(key.get(true).getStack()) || AFNItems.isBoard(key.get(false).getStack());
    }

    /**
     * Reports whether the actor is to be treated as an AFN member. A recently removed actor is
     * judged only by its live key. A tracked actor counts when its stored key had a board or its
     * live key has since changed to one with a board, so a key swap is noticed before the state is
     * resynced. Anything else falls back to isAFN.
     */
    public static synchronized boolean handles(LevelAccessor world, IRedstoneLinkable actor) {
        if (actor instanceof AFNSlotOnlyActor) {
            return false;
        }
        if (RECENTLY_REMOVED.contains(actor)) {
            return isAFN(actor);
        }
        WorldState state = WORLDS.get(world);
        // Unlike unregister, the fallback search runs only when this exact world has no state; an
        // actor tracked under another accessor while this world has its own state is judged by
        // isAFN.
        if (state == null) {
            state = findStateForActor(actor);
        }
        if (state != null) {
            AFNKey tracked = state.actors.get(actor);
            if (tracked != null) {
                return tracked.containsBoard() || state.keyMayHaveChangedToAfn(actor);
            }
        }
        return isAFN(actor);
    }

    /**
     * Indexes a native actor. An actor without a board is indexed only where the world's state
     * already holds board actors, so plain links are tracked only where board keys could match
     * them. The first board actor in a world creates the state and adopts every actor Create
     * already lists there before adding itself. addActor with refresh=true recomputes powers at
     * once, and pending external endpoints of the domain are released when anchors exist.
     */
    public static synchronized void register(LevelAccessor world, IRedstoneLinkable actor) {
        if (world == null || actor == null) {
            return;
        }
        if (actor instanceof AFNSlotOnlyActor) {
            return;
        }
        // Any registration can change candidate sets, so cached matches are dropped before
        // anything else is touched.
        invalidateExternalMatches();
        // Registering again lifts the removal marker, so handles and update use tracked state for
        // this actor again.
        RECENTLY_REMOVED.remove(actor);
        Couple<RedstoneLinkNetworkHandler.Frequency> source = actor.getNetworkKey();
        boolean sourceContainsBoard = containsBoard(source);
        WorldState state = WORLDS.get(world);

        // Example: a plain link registering in a world with no state, or in a state whose
        // enhancedActors is 0, returns here and stays untracked.
        if (!sourceContainsBoard && (state == null || !state.hasEnhancedActors())) {
            return;
        }

        AFNKey key = AFNKey.compile(source);
        if (state == null) {
            state = new WorldState(world);
            putState(world, state);
        }
        // Vanilla adoption runs only on the transition from no board actors to the first one in
        // this state; later board actors find the adopted actors already tracked.
        if (key.containsBoard() && !state.hasEnhancedActors()) {
            state.adoptVanillaActors(Create.REDSTONE_LINK_NETWORK_HANDLER.networksIn(world));
        }
        state.addActor(actor, source, key, true);
        // Only a board key can make this actor an anchor, and activation itself rechecks anchors
        // across the domain.
        if (key.containsBoard() && state.hasAnchoredActors()) {
            activatePendingExternalEndpoints(world);
        }
    }

    /**
     * Marks the actor recently removed and drops it from whichever state holds it. If it was the
     * last anchor in its domain, non-anchoring external endpoints are detached and parked; a state
     * left without board actors is removed from WORLDS. When no state tracks the actor but
     * sub-level states exist, a native transmitter may still feed receivers in them as a foreign
     * contributor, so those contributions are withdrawn state by state.
     */
    public static synchronized void unregister(LevelAccessor world, IRedstoneLinkable actor) {
        if (actor == null) {
            return;
        }
        if (actor instanceof AFNSlotOnlyActor) {
            return;
        }
        invalidateExternalMatches();
        // The marker is set before any lookup, so it applies even when no state tracks the actor.
        RECENTLY_REMOVED.add(actor);
        WorldState state = WORLDS.get(world);
        if (state == null || !state.actors.containsKey(actor)) {
            state = findStateForActor(actor);
        }
        if (state != null) {
            boolean removedAnchor = state.isAnchoredActor(actor);
            state.remove(actor);
            // isAnchoredActor is read before remove clears the key; hasAnchoredActorsInDomain also
            // prunes dead actors and may remove emptied states.
            if (removedAnchor && !hasAnchoredActorsInDomain(state.world)) {
                deactivateNonAnchoringExternalEndpoints(state.world);
            }
            if (!state.hasEnhancedActors()) {
                removeState(state);
            }
        } else if (!(actor instanceof AFNExternalLinkable) && !actor.isListening()
                && world != null && subLevelWorldStates > 0) {
            // Iterates a copy because removeForeignTransmitter reapplies receivers, which can call
            // back into code that edits WORLDS.
            for (WorldState candidate : new ArrayList<>(WORLDS.values())) {
                if (sameWorldDomain(world, candidate.world)) {
                    candidate.removeForeignTransmitter(actor);
                }
            }
        }
    }

    /**
     * Recomputes one receiver's strength. Only alive, listening receivers tracked with an active
     * board key qualify; anything else returns with no change.
     */
    public static synchronized void refreshReceiver(LevelAccessor world, IRedstoneLinkable receiver) {
        if (world == null || receiver == null || !receiver.isListening() || !receiver.isAlive()) {
            return;
        }
        WorldState state = WORLDS.get(world);
        if (state == null) {
            state = findStateForActor(receiver);
        }
        if (state == null) {
            return;
        }
        AFNKey key = state.actors.get(receiver);
        if (key == null || !key.containsBoard() || !key.active()) {
            return;
        }
        // With no sub-level states every transmitter of interest is in the receiver's own state,
        // so the cheaper single-state scan is used; otherwise transmitters from every state in the
        // domain are considered.
        if (subLevelWorldStates == 0) {
            state.refreshReceiver(receiver);
        } else {
            state.refreshReceiverAcrossDomain(receiver, key, new ArrayList<>(WORLDS.values()));
        }
    }

    /**
     * Attaches an external endpoint. Dead endpoints and null input are ignored. An endpoint
     * already tracked in some state is only flagged attached. An anchoring endpoint attaches at
     * once and then releases pending endpoints in its domain; a non-anchoring one attaches only if
     * an anchor already exists, else it is parked.
     */
    public static synchronized void registerExternal(LevelAccessor world, AFNExternalLinkable actor) {
        if (world == null || actor == null || !actor.isAlive()) {
            return;
        }
        invalidateExternalMatches();
        // Clearing any pending entry first keeps an endpoint from being both pending and indexed.
        removePendingExternal(actor);
        WorldState existing = findStateForActor(actor);
        if (existing != null) {
            actor.setAfnNetworkAttached(true);
            return;
        }
        // Non-anchoring endpoints wait until an anchoring actor exists in the same domain.
        if (!actor.activatesAfnNetwork() && !hasAnchoredActorsInDomain(world)) {
            // Parked under the given world, not the canonical root, so domain matching is what
            // later finds it.
            pendingExternalSet(world).add(actor);
            actor.setAfnNetworkAttached(false);
            return;
        }
        attachExternal(world, actor);
        if (actor.activatesAfnNetwork()) {
            activatePendingExternalEndpoints(world);
        }
    }

    /**
     * Re-syncs an external endpoint whose key or listening role may have changed. An untracked
     * endpoint goes through registerExternal; if that leaves it pending or rejected, nothing more
     * happens. A resulting key without an active board removes the endpoint, flags it detached,
     * and may park non-anchoring endpoints when the last anchor goes; otherwise it is refreshed
     * across the domain in its current role.
     */
    public static synchronized void updateExternal(LevelAccessor world, AFNExternalLinkable actor) {
        if (world == null || actor == null || !actor.isAlive()) {
            return;
        }
        WorldState state = findStateForActor(actor);
        if (state == null) {
            registerExternal(world, actor);
            state = findStateForActor(actor);
            if (state == null) {
                return;
            }
        }
        // Anchor status is taken before any key refresh can change it.
        boolean wasAnchor = state.isAnchoredActor(actor);
        // Both change flags are read before currentKey, which writes the new source into
        // sourceKeys and would hide the change.
        boolean sourceChanged = state.sourceKeyChanged(actor);
        boolean roleChanged = state.indexedRoleChanged(actor);
        // A transmitter whose key or role changed first has its foreign contributions withdrawn
        // from other states, so matches made under the old key do not linger there.
        if (state.indexedAsTransmitter(actor) && (sourceChanged || roleChanged)) {
            removeExternalTransmitterAcrossDomain(state, actor);
        }
        AFNKey key = state.currentKey(actor);
        if (roleChanged) {
            key = state.refreshRoleIfChanged(actor);
            invalidateExternalMatches();
        }
        // Null, board-less or inactive keys all lead to removal from the state.
        if (key == null || !key.containsBoard() || !key.active()) {
            state.remove(actor);
            actor.setAfnNetworkAttached(false);
            // Bumps Create's handler globalPowerVersion after the removal, as every power-changing
            // path in this class does.
            Create.REDSTONE_LINK_NETWORK_HANDLER.globalPowerVersion.incrementAndGet();
            if (wasAnchor && !hasAnchoredActorsInDomain(state.world)) {
                deactivateNonAnchoringExternalEndpoints(state.world);
            }
            if (!state.hasEnhancedActors()) {
                removeState(state);
            }
            return;
        }
        Create.REDSTONE_LINK_NETWORK_HANDLER.globalPowerVersion.incrementAndGet();
        if (actor.isListening()) {
            refreshExternalReceiverAcrossDomain(state, actor, key);
        } else {
            refreshExternalTransmitterAcrossDomain(state, actor, key);
        }
    }

    /**
     * Re-delivers payloads after a payload transmitter's payload changes without a key change.
     * Only alive, non-listening transmitters already tracked are handled. With sub-level states
     * present, every state in the owner's domain refreshes, because the transmitter can appear in
     * targetsByTransmitter of states other than its own.
     */
    public static synchronized void updatePayload(LevelAccessor world, AFNWirelessPayloadTransmitter transmitter) {
        if (world == null || transmitter == null || !transmitter.isAlive() || transmitter.isListening()) {
            return;
        }
        WorldState owner = findStateForActor(transmitter);
        if (owner == null) {
            return;
        }
        // No sub-level states means no foreign targets elsewhere, so only the owner is refreshed.
        if (subLevelWorldStates == 0) {
            owner.refreshPayload(transmitter);
            return;
        }
        for (WorldState state : new ArrayList<>(WORLDS.values())) {
            if (sameWorldDomain(owner.world, state.world)) {
                state.refreshPayload(transmitter);
            }
        }
    }

    /**
     * Removes an external endpoint from pending sets and from its tracking state, and flags it
     * detached in every case. Unlike registerExternal it accepts dead endpoints and a null world.
     */
    public static synchronized void unregisterExternal(LevelAccessor world, AFNExternalLinkable actor) {
        if (actor == null) {
            return;
        }
        invalidateExternalMatches();
        removePendingExternal(actor);
        WorldState state = findStateForActor(actor);
        boolean removedAnchor = state != null && state.isAnchoredActor(actor);
        if (state != null) {
            detachExternalActor(state, actor);
            Create.REDSTONE_LINK_NETWORK_HANDLER.globalPowerVersion.incrementAndGet();
        }
        actor.setAfnNetworkAttached(false);
        // The anchor check uses the tracking state's world when one is known, since attached
        // endpoints live under the canonical root, and the given world otherwise.
        LevelAccessor domain = state == null ? world : state.world;
        if (removedAnchor && domain != null && !hasAnchoredActorsInDomain(domain)) {
            deactivateNonAnchoringExternalEndpoints(domain);
        }
        if (state != null && !state.hasEnhancedActors()) {
            removeState(state);
        }
    }

    /**
     * Drops every state in the world's domain, detaching external endpoints first so their
     * attached flag is reset, then forgets pending endpoints of the domain and invalidates cached
     * matches. Native actors are not notified; their states are simply discarded.
     */
    public static synchronized void clear(LevelAccessor world) {
        for (WorldState state : new ArrayList<>(WORLDS.values())) {
            if (sameWorldDomain(world, state.world)) {
                state.detachExternalActors();
                removeState(state);
            }
        }
        clearPendingExternalEndpoints(world);
        invalidateExternalMatches();
    }

    /**
     * Indexes an external endpoint and computes its connections. Endpoints whose key lacks an
     * active board are flagged detached and not added. addActor runs with refresh=false because
     * the role-specific cross-domain refresh that follows does the work.
     */
    private static void attachExternal(LevelAccessor world, AFNExternalLinkable actor) {
        // Endpoints are filed under the root level of their world, so endpoints reached through
        // sub-level views share the root's state.
        LevelAccessor indexWorld = canonicalExternalWorld(world);
        WorldState state = WORLDS.get(indexWorld);
        if (state == null) {
            state = new WorldState(indexWorld);
            putState(indexWorld, state);
            state.adoptVanillaActors(Create.REDSTONE_LINK_NETWORK_HANDLER.networksIn(indexWorld));
        }
        Couple<RedstoneLinkNetworkHandler.Frequency> source = actor.getNetworkKey();
        AFNKey key = AFNKey.compile(source);
        // The index state has already been created and adopted at this point even if the endpoint
        // is then rejected.
        if (!key.containsBoard() || !key.active()) {
            actor.setAfnNetworkAttached(false);
            return;
        }
        actor.setAfnNetworkAttached(true);
        state.addActor(actor, source, key, false);
        if (actor.isListening()) {
            refreshExternalReceiverAcrossDomain(state, actor, key);
        } else {
            refreshExternalTransmitterAcrossDomain(state, actor, key);
        }
        Create.REDSTONE_LINK_NETWORK_HANDLER.globalPowerVersion.incrementAndGet();
    }

    /**
     * Pending buckets are identity sets, so an endpoint is parked once per world regardless of its
     * equals.
     */
    private static Set<AFNExternalLinkable> pendingExternalSet(LevelAccessor world) {
        if (pendingExternalEndpoints == null) {
            pendingExternalEndpoints = new WeakHashMap<>();
        }
        return pendingExternalEndpoints.computeIfAbsent(world,
                ignored -> Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    /**
     * Inactive keys are skipped; the owner pulls from every state in the domain, resyncing
     * transmitter keys as it goes.
     */
    private static void refreshExternalReceiverAcrossDomain(
            WorldState owner, AFNExternalLinkable receiver, AFNKey receiverKey) {
        if (owner == null || receiverKey == null || !receiverKey.active()) {
            return;
        }
        owner.refreshExternalReceiver(receiver, receiverKey, new ArrayList<>(WORLDS.values()));
    }

    /**
     * The owner state refreshes the endpoint as its own transmitter, which also records whether it
     * is powered; other states in the domain treat it as foreign, which leaves their
     * poweredTransmitters alone.
     */
    private static void refreshExternalTransmitterAcrossDomain(
            WorldState owner, AFNExternalLinkable transmitter, AFNKey transmitterKey) {
        for (WorldState state : new ArrayList<>(WORLDS.values())) {
            if (!sameWorldDomain(owner.world, state.world)) {
                continue;
            }
            if (state == owner) {
                state.refreshTransmitter(transmitter, transmitterKey);
            } else {
                state.refreshForeignTransmitter(transmitter, transmitterKey);
            }
        }
    }

    /**
     * Routes a refresh by role. External endpoints are refreshed only within the owner here. A
     * native receiver pulls from the whole domain only when sub-level states exist. A native
     * transmitter pushes to its own state and then, if sub-level states exist, to every other
     * state in the domain as a foreign transmitter.
     */
    private static void refreshNormalActorAcrossDomain(
            WorldState owner, IRedstoneLinkable actor, AFNKey key) {
        if (actor instanceof AFNExternalLinkable) {
            if (actor.isListening()) {
                owner.refreshReceiver(actor);
            } else {
                owner.refreshTransmitter(actor, key);
            }
            return;
        }
        if (actor.isListening()) {
            if (subLevelWorldStates == 0) {
                owner.refreshReceiver(actor);
            } else {
                owner.refreshReceiverAcrossDomain(actor, key, new ArrayList<>(WORLDS.values()));
            }
            return;
        }
        owner.refreshTransmitter(actor, key);
        if (subLevelWorldStates == 0) {
            return;
        }
        for (WorldState state : new ArrayList<>(WORLDS.values())) {
            if (state != owner && sameWorldDomain(owner.world, state.world)) {
                state.refreshForeignTransmitter(actor, key);
            }
        }
    }

    /**
     * Withdraws a native transmitter from every other state in the domain; skipped when no
     * sub-level states exist, since then there are no foreign targets to clear.
     */
    private static void removeNormalTransmitterAcrossDomain(WorldState owner, IRedstoneLinkable transmitter) {
        if (subLevelWorldStates == 0) {
            return;
        }
        for (WorldState state : new ArrayList<>(WORLDS.values())) {
            if (state != owner && sameWorldDomain(owner.world, state.world)) {
                state.removeForeignTransmitter(transmitter);
            }
        }
    }

    /**
     * Cross-state contributions are withdrawn before the owner's own entry, while
     * indexedAsTransmitter can still see the actor's role.
     */
    private static void detachExternalActor(WorldState owner, AFNExternalLinkable actor) {
        if (owner.indexedAsTransmitter(actor)) {
            removeExternalTransmitterAcrossDomain(owner, actor);
        }
        owner.remove(actor);
    }

    /**
     * Runs without the subLevelWorldStates shortcut, so external transmitters are withdrawn from
     * every other state in the domain whatever the count.
     */
    private static void removeExternalTransmitterAcrossDomain(
            WorldState owner, AFNExternalLinkable actor) {
        for (WorldState state : new ArrayList<>(WORLDS.values())) {
            if (state != owner && sameWorldDomain(owner.world, state.world)) {
                state.removeForeignTransmitter(actor);
            }
        }
    }

    /**
     * After a native transmitter changes, other states in its domain that hold external receivers
     * recompute its contribution to those receivers. The transmitter's own state is skipped. A
     * null key, as for an untracked transmitter, gives an empty candidate set, so every external
     * receiver that had been fed by it drops it.
     */
    public static synchronized void refreshExternalReceiversAfterChange(
            LevelAccessor world, IRedstoneLinkable transmitter) {
        if (externalEndpointActors == 0 || world == null || transmitter == null
                || transmitter instanceof AFNExternalLinkable || transmitter.isListening()) {
            return;
        }
        WorldState transmitterState = findStateForActor(transmitter);
        AFNKey transmitterKey = transmitterState == null ? null : transmitterState.currentKey(transmitter);
        for (WorldState receiverState : new ArrayList<>(WORLDS.values())) {
            if (receiverState == transmitterState || !sameWorldDomain(world, receiverState.world)
                    || !receiverState.hasExternalReceivers()) {
                continue;
            }
            receiverState.refreshExternalReceiverContributions(transmitter, transmitterKey);
        }
    }

    /**
     * After a native receiver changes, every external transmitter in the domain is re-matched
     * against it, including those in the receiver's own state, with connections recorded in the
     * receiver's state. Dead external transmitters met on the way are detached and flagged.
     * Untracked receivers return early.
     */
    public static synchronized void refreshExternalTransmittersAfterChange(
            LevelAccessor world, IRedstoneLinkable receiver) {
        if (externalEndpointActors == 0 || world == null || receiver == null
                || receiver instanceof AFNExternalLinkable || !receiver.isListening()) {
            return;
        }
        WorldState receiverState = findStateForActor(receiver);
        if (receiverState == null) {
            return;
        }
        AFNKey receiverKey = receiverState.currentKey(receiver);
        for (WorldState senderState : new ArrayList<>(WORLDS.values())) {
            if (!sameWorldDomain(world, senderState.world) || !senderState.hasExternalTransmitters()) {
                continue;
            }
            for (AFNExternalLinkable transmitter : senderState.externalTransmittersSnapshot()) {
                if (!transmitter.isAlive()) {
                    detachExternalActor(senderState, transmitter);
                    transmitter.setAfnNetworkAttached(false);
                    continue;
                }
                AFNKey transmitterKey = senderState.currentKey(transmitter);
                receiverState.refreshForeignContribution(transmitter, transmitterKey, receiver, receiverKey);
            }
        }
    }

    /**
     * Withdraws a native transmitter's contributions from every state in the domain, including its
     * own, without reindexing anything.
     */
    public static synchronized void removeExternalReceiverContributions(
            LevelAccessor world, IRedstoneLinkable transmitter) {
        if (externalEndpointActors == 0 || world == null || transmitter == null
                || transmitter instanceof AFNExternalLinkable) {
            return;
        }
        for (WorldState receiverState : new ArrayList<>(WORLDS.values())) {
            if (sameWorldDomain(world, receiverState.world)) {
                receiverState.removeForeignTransmitter(transmitter);
            }
        }
    }

    /**
     * The world the endpoint was parked under is not known here, so every bucket is searched;
     * emptied buckets and then the whole map are dropped.
     */
    private static void removePendingExternal(AFNExternalLinkable actor) {
        if (pendingExternalEndpoints == null) {
            return;
        }
        pendingExternalEndpoints.values().forEach(set -> set.remove(actor));
        pendingExternalEndpoints.entrySet().removeIf(entry -> entry.getValue().isEmpty());
        if (pendingExternalEndpoints.isEmpty()) {
            pendingExternalEndpoints = null;
        }
    }

    /**
     * Answers whether any state in the domain has a live anchor, pruning dead actors first so an
     * unloaded anchor does not count. States emptied by pruning are removed. If pruning removed an
     * anchor and none remain, non-anchoring endpoints are parked right here. Example: one dead
     * anchor and one attached non-anchoring external receiver in the domain; pruning detaches the
     * anchor, anchored is false, and the receiver moves to pending.
     */
    private static boolean hasAnchoredActorsInDomain(LevelAccessor world) {
        boolean removedDeadAnchor = false;
        for (WorldState state : new ArrayList<>(WORLDS.values())) {
            if (!sameWorldDomain(world, state.world)) {
                continue;
            }
            removedDeadAnchor |= state.pruneDead();
            if (!state.hasEnhancedActors()) {
                removeState(state);
            }
        }
        boolean anchored = hasAnchoredActorsInDomainRaw(world);
        if (removedDeadAnchor && !anchored) {
            deactivateNonAnchoringExternalEndpoints(world);
        }
        return anchored;
    }

    /**
     * Same anchor test without pruning or removing states; notifyLazyAnchorTransition uses this
     * form.
     */
    private static boolean hasAnchoredActorsInDomainRaw(LevelAccessor world) {
        for (WorldState state : WORLDS.values()) {
            if (sameWorldDomain(world, state.world) && state.hasAnchoredActors()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Attaches every pending endpoint whose bucket world is in the domain, once the domain has an
     * anchor. Dead endpoints are only flagged detached.
     */
    private static void activatePendingExternalEndpoints(LevelAccessor world) {
        if (!hasPendingExternalEndpointsInDomain(world) || !hasAnchoredActorsInDomain(world)) {
            return;
        }
        List<Map.Entry<LevelAccessor, List<AFNExternalLinkable>>> batches = new ArrayList<>();
        // Buckets are copied and removed from the pending map before any attach, because
        // attachExternal can reach activation again through currentKey and
        // notifyLazyAnchorTransition, which must not see the same buckets.
        for (Map.Entry<LevelAccessor, Set<AFNExternalLinkable>> entry : new ArrayList<>(pendingExternalEndpoints.entrySet())) {
            if (!sameWorldDomain(world, entry.getKey())) {
                continue;
            }
            batches.add(Map.entry(entry.getKey(), new ArrayList<>(entry.getValue())));
            pendingExternalEndpoints.remove(entry.getKey());
        }
        if (pendingExternalEndpoints.isEmpty()) {
            pendingExternalEndpoints = null;
        }
        for (Map.Entry<LevelAccessor, List<AFNExternalLinkable>> batch : batches) {
            for (AFNExternalLinkable actor : batch.getValue()) {
                if (actor.isAlive()) {
                    attachExternal(batch.getKey(), actor);
                } else {
                    actor.setAfnNetworkAttached(false);
                }
            }
        }
    }

    private static boolean hasPendingExternalEndpointsInDomain(LevelAccessor world) {
        if (pendingExternalEndpoints == null) {
            return false;
        }
        for (Map.Entry<LevelAccessor, Set<AFNExternalLinkable>> entry : pendingExternalEndpoints.entrySet()) {
            if (!entry.getValue().isEmpty() && sameWorldDomain(world, entry.getKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Detaches every non-anchoring external endpoint in the domain and parks the alive ones under
     * their state's world, so they reattach when an anchor returns. States left without board
     * actors are removed.
     */
    private static void deactivateNonAnchoringExternalEndpoints(LevelAccessor world) {
        for (WorldState state : new ArrayList<>(WORLDS.values())) {
            if (!sameWorldDomain(world, state.world)) {
                continue;
            }
            for (AFNExternalLinkable actor : state.nonAnchoringExternalActors()) {
                detachExternalActor(state, actor);
                actor.setAfnNetworkAttached(false);
                if (actor.isAlive()) {
                    pendingExternalSet(state.world).add(actor);
                }
            }
            if (!state.hasEnhancedActors()) {
                removeState(state);
            }
        }
    }

    /**
     * Flags every pending endpoint of the domain detached and drops their buckets.
     */
    private static void clearPendingExternalEndpoints(LevelAccessor world) {
        if (pendingExternalEndpoints == null) {
            return;
        }
        for (Map.Entry<LevelAccessor, Set<AFNExternalLinkable>> entry : new ArrayList<>(pendingExternalEndpoints.entrySet())) {
            if (!sameWorldDomain(world, entry.getKey())) {
                continue;
            }
            entry.getValue().forEach(actor -> actor.setAfnNetworkAttached(false));
            pendingExternalEndpoints.remove(entry.getKey());
        }
        if (pendingExternalEndpoints.isEmpty()) {
            pendingExternalEndpoints = null;
        }
    }

    /**
     * Handles a changed actor and returns whether the registry owns it. An untracked actor with a
     * board key is recovered when Create's handler still lists it in the matching bucket, and true
     * is returned whether or not recovery registered it. For a tracked actor, a changed source is
     * recompiled and reindexed with refresh, while a pure role change reindexes without refresh;
     * anchor gain releases pending endpoints and anchor loss may park them. Powers are recomputed
     * across the domain, and true returned, only when the key has a board and the state still has
     * board actors.
     */
    public static synchronized boolean update(LevelAccessor world, IRedstoneLinkable changed,
                                              RedstoneLinkNetworkHandler handler) {
        if (RECENTLY_REMOVED.contains(changed)) {
            return isAFN(changed);
        }
        WorldState state = WORLDS.get(world);
        if (state == null) {
            state = findStateForActor(changed);
        }
        if (state == null || !state.actors.containsKey(changed)) {
            Couple<RedstoneLinkNetworkHandler.Frequency> key = changed.getNetworkKey();
            if (containsBoard(key) && !(changed instanceof AFNSlotOnlyActor)) {
                recoverNativeMember(world, changed, key, handler);
                return true;
            }
            return false;
        }
        Couple<RedstoneLinkNetworkHandler.Frequency> beforeSource = state.sourceKeys.get(changed);
        Couple<RedstoneLinkNetworkHandler.Frequency> afterSource = changed.getNetworkKey();
        boolean sourceChanged = beforeSource == null || !beforeSource.equals(afterSource);
        boolean roleChanged = state.indexedRoleChanged(changed);
        // Read before refreshKeyIfChanged replaces the stored key; left false when the source is
        // unchanged, since anchor status depends only on the key and the actor's type.
        boolean wasAnchor = sourceChanged && state.isAnchoredActor(changed);
        // Example: source changed, so refreshKeyIfChanged recompiles and re-adds with refresh;
        // source the same but listening flipped, so refreshRoleIfChanged moves it between
        // receivers and transmitters; otherwise the stored key is used as is.
        AFNKey changedKey = sourceChanged ? state.refreshKeyIfChanged(changed)
                : roleChanged ? state.refreshRoleIfChanged(changed) : state.actors.get(changed);
        if (sourceChanged || roleChanged) {
            invalidateExternalMatches();
        }
        if (sourceChanged) {
            boolean isAnchor = state.isAnchoredActor(changed);
            if (!wasAnchor && isAnchor) {
                activatePendingExternalEndpoints(state.world);
            } else if (wasAnchor && !isAnchor && !hasAnchoredActorsInDomain(state.world)) {
                deactivateNonAnchoringExternalEndpoints(state.world);
            }
        }
        if (changedKey == null || !changedKey.containsBoard() || !state.hasEnhancedActors()) {
            return false;
        }
        handler.globalPowerVersion.incrementAndGet();
        refreshNormalActorAcrossDomain(state, changed, changedKey);
        return true;
    }

    /**
     * Registers a LinkBehaviour that carries a board but is absent from this exact world's state,
     * unless it was recently unregistered. Tracking under another accessor is not checked here;
     * register handles an existing entry through addActor.
     */
    public static synchronized void recoverNativeBoardLink(LevelAccessor world, LinkBehaviour link) {
        WorldState state = WORLDS.get(world);
        if (state != null && state.actors.containsKey(link)) {
            return;
        }
        Couple<RedstoneLinkNetworkHandler.Frequency> key = link.getNetworkKey();
        if (!containsBoard(key) || RECENTLY_REMOVED.contains(link)) {
            return;
        }
        recoverNativeMember(world, link, key, Create.REDSTONE_LINK_NETWORK_HANDLER);
    }

    /**
     * Registers the actor only if Create's handler still lists it, alive, in the bucket for this
     * exact key, so links that left that network are not brought back; then bumps the power
     * version.
     */
    private static void recoverNativeMember(
            LevelAccessor world, IRedstoneLinkable actor,
            Couple<RedstoneLinkNetworkHandler.Frequency> key, RedstoneLinkNetworkHandler handler) {
        Set<IRedstoneLinkable> bucket = handler.networksIn(world).get(key);
        if (bucket == null || !bucket.contains(actor) || !actor.isAlive()) {
            return;
        }
        register(world, actor);
        handler.globalPowerVersion.incrementAndGet();
    }

    /**
     * Reports whether any powered transmitter in any state satisfies the requested key, with no
     * domain or range filter. Board-less or inactive requested keys answer false. Each state's
     * scan also prunes dead or unpowered transmitters from its powered set.
     */
    public static synchronized boolean hasAnyLoadedPower(
            Couple<RedstoneLinkNetworkHandler.Frequency> requested) {
        AFNKey receiver = AFNKey.compile(requested);
        if (!receiver.containsBoard() || !receiver.active()) {
            return false;
        }
        // A copy is iterated because a state's dead-power cleanup can remove that state from
        // WORLDS.
        for (WorldState state : new ArrayList<>(WORLDS.values())) {
            if (state.hasAnyLoadedPower(receiver)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the transmitter set a receiver should see: Create's own set plus tracked
     * transmitters whose keys the receiver's key accepts. An untracked receiver first gets a state
     * through adoptExternalWorld, or is adopted into its world's state when it carries a board.
     * Without any state, or for an inactive or non-listening receiver, Create's set comes back
     * unchanged. Match sets for tracked receivers are cached until the revision changes.
     */
    public static synchronized Set<IRedstoneLinkable> mergeNetworkSet(
            LevelAccessor world, IRedstoneLinkable receiver, Set<IRedstoneLinkable> vanillaSet) {
        if (world == null || receiver == null) {
            return vanillaSet;
        }
        // A state holding the receiver is preferred as owner; adoptExternalWorld supplies a state
        // of the domain otherwise.
        WorldState owner = findStateForActor(receiver);
        if (owner == null) {
            owner = adoptExternalWorld(world);
        }
        WorldState receiverState = findStateForActor(receiver);
        if (receiverState == null && isAFN(receiver)) {
            receiverState = WORLDS.get(world);
            if (receiverState == null) {
                receiverState = new WorldState(world);
                putState(world, receiverState);
            }
            receiverState.adoptActor(receiver);
            owner = receiverState;
            invalidateExternalMatches();
            if (receiverState.hasAnchoredActors()) {
                activatePendingExternalEndpoints(world);
            }
        }
        if (owner == null) {
            logExternalBridge(receiver, vanillaSet == null ? 0 : vanillaSet.size(), 0);
            return vanillaSet;
        }
        // Rescans are throttled per state; for a Level-backed owner the second call inside the
        // loop in the same tick returns false.
        boolean adopted = owner.adoptCurrentActorsIfDue();
        List<WorldState> sameDomainStates = new ArrayList<>();
        for (WorldState state : new ArrayList<>(WORLDS.values())) {
            if (sameWorldDomain(owner.world, state.world)) {
                sameDomainStates.add(state);
                adopted |= state.adoptCurrentActorsIfDue();
            }
        }
        if (adopted) {
            invalidateExternalMatches();
        }
        // Looked up again because adoption may have started tracking the receiver or removed its
        // previous state.
        receiverState = findStateForActor(receiver);
        boolean receiverTracked = receiverState != null;
        if (receiverTracked) {
            owner = receiverState;
        }
        // A tracked receiver's key is resynced through currentKey; an untracked one gets a freshly
        // compiled key and is not cached below.
        AFNKey receiverKey = receiverTracked
                ? owner.currentKey(receiver)
                : AFNKey.compile(receiver.getNetworkKey());
        if (receiverKey == null || !receiverKey.active() || !receiver.isListening()) {
            logExternalBridge(receiver, vanillaSet == null ? 0 : vanillaSet.size(), 0);
            return vanillaSet;
        }
        // Matches are cached per receiver until the topology revision changes.
        ExternalMatch cached = receiverTracked ? EXTERNAL_MATCHES.get(receiver) : null;
        Set<IRedstoneLinkable> matched;
        // Example: a result cached at revision 7 is reused until any invalidation bumps the
        // revision to 8, which also clears the map, so the next call recomputes.
        if (cached != null && cached.revision == externalMatchRevision) {
            matched = cached.transmitters;
        } else {
            matched = Collections.newSetFromMap(new IdentityHashMap<>());
            List<WorldState> states = sameDomainStates;
            for (WorldState state : states) {
                state.collectExternalMatches(receiver, receiverKey, matched);
            }
            // Also covers an owner that is no longer among the collected same-domain states.
            if (!states.contains(owner)) {
                owner.collectExternalMatches(receiver, receiverKey, matched);
            }
            if (receiverTracked) {
                cached = new ExternalMatch(externalMatchRevision, matched);
                EXTERNAL_MATCHES.put(receiver, cached);
            }
        }
        logExternalBridge(receiver, vanillaSet == null ? 0 : vanillaSet.size(), matched.size());
        if (matched.isEmpty()) {
            return vanillaSet;
        }
        // A fresh identity set is built so Create's set is not modified; with no matches the
        // original set object is returned as is.
        Set<IRedstoneLinkable> merged = Collections.newSetFromMap(new IdentityHashMap<>());
        if (vanillaSet != null) {
            merged.addAll(vanillaSet);
        }
        merged.addAll(matched);
        return merged;
    }

    /**
     * Linear scan over every state; returns the first state in iteration order that tracks the
     * actor, or null.
     */
    private static WorldState findStateForActor(IRedstoneLinkable actor) {
        for (WorldState state : WORLDS.values()) {
            if (state.actors.containsKey(actor)) {
                return state;
            }
        }
        return null;
    }

    /**
     * Finds a state for an untracked receiver. If Create's networks in the world hold any AFN
     * actor, the world's state is created or reused and adopts all of them, then pending endpoints
     * are released when anchors exist. Otherwise an existing state in the same domain with board
     * actors is reused after a throttled rescan, and null is returned when there is none.
     */
    private static WorldState adoptExternalWorld(LevelAccessor world) {
        Map<Couple<RedstoneLinkNetworkHandler.Frequency>, Set<IRedstoneLinkable>> networks =
                Create.REDSTONE_LINK_NETWORK_HANDLER.networksIn(world);
        boolean hasAfn = false;
        if (networks != null) {
            for (Set<IRedstoneLinkable> network : networks.values()) {
                if (network == null) {
                    continue;
                }
                for (IRedstoneLinkable actor : network) {
                    if (actor != null && isAFN(actor)) {
                        hasAfn = true;
                        break;
                    }
                }
                if (hasAfn) {
                    break;
                }
            }
        }
        // Without a board actor in this world, only a same-domain state that already holds board
        // actors is worth matching against.
        if (!hasAfn) {
            for (WorldState existing : new ArrayList<>(WORLDS.values())) {
                if (sameWorldDomain(world, existing.world)) {
                    existing.adoptCurrentActorsIfDue();
                    if (existing.hasEnhancedActors()) {
                        return existing;
                    }
                }
            }
            return null;
        }
        WorldState state = WORLDS.get(world);
        if (state == null) {
            state = new WorldState(world);
            putState(world, state);
        }
        state.adoptVanillaActors(networks);
        invalidateExternalMatches();
        if (state.hasAnchoredActors()) {
            activatePendingExternalEndpoints(world);
        }
        return state;
    }

    // Two worlds share a domain when they resolve to the same root level or the same server dimension.
    private static boolean sameWorldDomain(LevelAccessor first, LevelAccessor second) {
        // Identity covers non-Level accessors and a null on both sides.
        if (first == second) {
            return true;
        }
        // Any non-Level accessor matches only by identity.
        if (!(first instanceof Level firstLevel) || !(second instanceof Level secondLevel)) {
            return false;
        }
        Level rootA = AFNLinkRange.rootLevel(firstLevel);
        Level rootB = AFNLinkRange.rootLevel(secondLevel);
        if (rootA == rootB) {
            return true;
        }
        // Distinct root levels still match when they belong to the same running server and
        // dimension; a root without a server matches only by identity.
        return rootA.getServer() != null && rootA.getServer() == rootB.getServer()
                && rootA.dimension().equals(rootB.dimension());
    }

    /**
     * Non-Level accessors are used unchanged as index keys.
     */
    private static LevelAccessor canonicalExternalWorld(LevelAccessor world) {
        return world instanceof Level level ? AFNLinkRange.rootLevel(level) : world;
    }

    /**
     * Keeps subLevelWorldStates in step: a replaced sub-level state is uncounted and the new one
     * counted, with the count floored at zero; putting the same state again changes nothing.
     */
    private static void putState(LevelAccessor world, WorldState state) {
        WorldState previous = WORLDS.put(world, state);
        if (previous == state) {
            return;
        }
        if (previous != null && previous.subLevelView) {
            subLevelWorldStates = Math.max(0, subLevelWorldStates - 1);
        }
        if (state.subLevelView) {
            subLevelWorldStates++;
        }
    }

    /**
     * Removes by value identity, since a state may sit under any accessor key; the counter drops
     * only when an entry really left, so repeated calls do not undercount.
     */
    private static void removeState(WorldState state) {
        boolean removed = WORLDS.entrySet().removeIf(entry -> entry.getValue() == state);
        if (removed && state.subLevelView) {
            subLevelWorldStates = Math.max(0, subLevelWorldStates - 1);
        }
    }

    /**
     * Bumps the revision read by candidateTopologyRevision and empties the whole match cache.
     */
    private static void invalidateExternalMatches() {
        externalMatchRevision++;
        EXTERNAL_MATCHES.clear();
    }

    /**
     * Equal results from two calls mean no invalidation happened in between.
     */
    public static synchronized long candidateTopologyRevision() {
        return externalMatchRevision;
    }

    /**
     * One receiver's match set together with the revision it was computed at; a cache hit requires
     * the revision to equal the current one.
     */
    private static final class ExternalMatch {
        private final long revision;
        private final Set<IRedstoneLinkable> transmitters;

        private ExternalMatch(long revision, Set<IRedstoneLinkable> transmitters) {
            this.revision = revision;
            this.transmitters = transmitters;
        }
    }

    /**
     * Native actors always anchor; external ones anchor only when activatesAfnNetwork returns
     * true.
     */
    private static boolean isAnchoringActor(IRedstoneLinkable actor) {
        return !(actor instanceof AFNExternalLinkable external) || external.activatesAfnNetwork();
    }

    /**
     * With diagnostics enabled, logs the first bridge call and later the first call that found
     * matches, each at most once per run through the two static flags.
     */
    private static void logExternalBridge(IRedstoneLinkable receiver, int vanillaCount, int matchCount) {
        if (!AFNDiagnosticsConfig.enabled()) {
            return;
        }
        if (!externalBridgeInvocationLogged) {
            externalBridgeInvocationLogged = true;
            Create.LOGGER.info(
                    "[AFN] Simulated receiver bridge invoked: receiver={}, vanillaSet={}, afnMatches={}",
                    receiver.getClass().getName(), vanillaCount, matchCount);
        } else if (matchCount > 0 && !externalBridgeMatchLogged) {
            externalBridgeMatchLogged = true;
            Create.LOGGER.info("[AFN] Simulated receiver bridge matched {} AFN transmitter(s) for {}",
                    matchCount, receiver.getClass().getName());
        }
    }

    /**
     * Flags for the one-time bridge log lines; never reset.
     */
    private static boolean externalBridgeInvocationLogged;
    private static boolean externalBridgeMatchLogged;

    /**
     * Per-accessor index. actors holds every tracked actor, including board-less ones adopted only
     * as match sources, while only board keys are counted and filed into receivers or
     * transmitters. connect and disconnect keep targetsByTransmitter and receiverPowers mirrored,
     * and applyReceiver turns a tally into the receiver's strength and payload.
     */
    private static final class WorldState {
        private final LevelAccessor world;
        /**
         * True when the world is a Level whose root level is another object; fixed at construction
         * and counted by putState and removeState.
         */
        private final boolean subLevelView;
        private final IdentityHashMap<IRedstoneLinkable, AFNKey> actors = new IdentityHashMap<>();
        private final IdentityHashMap<IRedstoneLinkable, Couple<RedstoneLinkNetworkHandler.Frequency>> sourceKeys =
                new IdentityHashMap<>();
        /**
         * Board actors tracked here, and how many of them anchor; remove decrements both with a
         * floor of zero.
         */
        private int enhancedActors;
        private int anchoredActors;
        private final Set<IRedstoneLinkable> receivers = Collections.newSetFromMap(new IdentityHashMap<>());
        private final Set<IRedstoneLinkable> transmitters = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * External sets and the external receiver index are created on first use and set back to
         * null once emptied.
         */
        private Set<AFNExternalLinkable> externalReceivers;
        private Set<AFNExternalLinkable> externalTransmitters;
        private ReceiverPrefixTrie externalReceiverIndex;
        /**
         * Transmitters last seen with strength above zero by refreshTransmitter; hasAnyLoadedPower
         * trims entries that died or lost power.
         */
        private final Set<IRedstoneLinkable> poweredTransmitters = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * Index of this state's own receivers that own a power tally; foreign transmitters are
         * matched against it too.
         */
        private final ReceiverPrefixTrie receiverIndex = new ReceiverPrefixTrie();
        /**
         * A receiver without an entry here cannot be connected, since connect refuses it;
         * ManagedAfnSpatialReceiver receivers never get one.
         */
        private final IdentityHashMap<IRedstoneLinkable, ReceiverPower> receiverPowers = new IdentityHashMap<>();
        /**
         * Reverse links from a transmitter to the receivers it feeds here; a transmitter from
         * another state in the domain can have an entry.
         */
        private final IdentityHashMap<IRedstoneLinkable, Set<IRedstoneLinkable>> targetsByTransmitter =
                new IdentityHashMap<>();
        /**
         * Long.MIN_VALUE marks a state that has never rescanned, so the first call always
         * proceeds.
         */
        private long lastCreateAdoptionTick = Long.MIN_VALUE;
        /**
         * While above zero, notifyLazyAnchorTransition does nothing; raised only around
         * adoptVanillaActors.
         */
        private int anchorTransitionBatchDepth;

        /**
         * A sub-level view is a Level whose root level is a different object.
         */
        private WorldState(LevelAccessor world) {
            this.world = world;
            subLevelView = world instanceof Level level
                    && AFNLinkRange.rootLevel(level) != level;
        }

        /**
         * Inserts or re-indexes an actor. When the stored source equals the new one and the
         * indexed role still matches, nothing is reindexed and at most a refresh with the stored
         * key runs. Otherwise the old entry is fully removed, withdrawing its powers and
         * contributions, and the actor is indexed fresh. Refresh runs only for active board keys
         * and only when requested.
         */
        void addActor(IRedstoneLinkable actor, Couple<RedstoneLinkNetworkHandler.Frequency> source, AFNKey key,
                      boolean refresh) {
            if (actor == null || actor instanceof AFNSlotOnlyActor || source == null || key == null) {
                return;
            }
            AFNKey previous = actors.get(actor);
            Couple<RedstoneLinkNetworkHandler.Frequency> previousSource = sourceKeys.get(actor);
            // A stored key without a board was never filed by role, so its role counts as
            // unchanged.
            boolean sameRole = previous == null || !previous.containsBoard()
                    || receivers.contains(actor) == actor.isListening();
            if (previous != null && previousSource != null && previousSource.equals(source) && sameRole) {
                if (refresh && key.containsBoard() && key.active()) {
                    AFNNetworkRegistry.refreshNormalActorAcrossDomain(this, actor, previous);
                }
                return;
            }
            // Removing first keeps counters and index sets from counting the actor twice under old
            // and new keys.
            remove(actor);
            actors.put(actor, key);
            sourceKeys.put(actor, source);
            indexActor(actor, key);
            if (refresh && key.containsBoard() && key.active()) {
                AFNNetworkRegistry.refreshNormalActorAcrossDomain(this, actor, key);
            }
        }

        /**
         * Untracks an actor completely: drops its cache entry, withdraws a native transmitter from
         * other states, clears external sets and their count, lowers counters when the stored key
         * had a board, disconnects it from every receiver it fed, and for a receiver drops its
         * tally and reverse links. Safe to call for an actor that was never indexed.
         */
        void remove(IRedstoneLinkable actor) {
            EXTERNAL_MATCHES.remove(actor);
            if (!(actor instanceof AFNExternalLinkable) && transmitters.contains(actor)) {
                removeNormalTransmitterAcrossDomain(this, actor);
            }
            if (actor instanceof AFNExternalLinkable external) {
                boolean wasIndexed = externalReceivers != null && externalReceivers.contains(external)
                        || externalTransmitters != null && externalTransmitters.contains(external);
                if (wasIndexed) {
                    // Decremented only when the endpoint was actually filed, since remove also
                    // runs for actors never indexed.
                    externalEndpointActors = Math.max(0, externalEndpointActors - 1);
                }
                if (externalReceivers != null) {
                    externalReceivers.remove(external);
                    if (externalReceivers.isEmpty()) {
                        externalReceivers = null;
                        externalReceiverIndex = null;
                    }
                }
                if (externalTransmitters != null) {
                    externalTransmitters.remove(external);
                    if (externalTransmitters.isEmpty()) {
                        externalTransmitters = null;
                    }
                }
                if (externalReceiverIndex != null) {
                    externalReceiverIndex.remove(actor);
                }
            }
            AFNKey oldKey = actors.remove(actor);
            sourceKeys.remove(actor);
            // Counters track board keys only, matching indexActor, which skips board-less keys.
            if (oldKey != null && oldKey.containsBoard()) {
                enhancedActors = Math.max(0, enhancedActors - 1);
                if (AFNNetworkRegistry.isAnchoringActor(actor)) {
                    anchoredActors = Math.max(0, anchoredActors - 1);
                }
            }
            // Receivers are reapplied only when their tally actually lost this transmitter.
            if (transmitters.remove(actor)) {
                poweredTransmitters.remove(actor);
                Set<IRedstoneLinkable> targets = targetsByTransmitter.remove(actor);
                if (targets != null) {
                    for (IRedstoneLinkable receiver : new ArrayList<>(targets)) {
                        ReceiverPower power = receiverPowers.get(receiver);
                        if (power != null && power.remove(actor)) {
                            applyReceiver(receiver, false);
                        }
                    }
                }
            }
            if (receivers.remove(actor)) {
                receiverIndex.remove(actor);
                ReceiverPower power = receiverPowers.remove(actor);
                if (power != null) {
                    for (IRedstoneLinkable transmitter : new ArrayList<>(power.strengths.keySet())) {
                        Set<IRedstoneLinkable> targets = targetsByTransmitter.get(transmitter);
                        if (targets != null) {
                            targets.remove(actor);
                        }
                    }
                }
                // A removed payload receiver is sent an empty payload; any RuntimeException or
                // LinkageError it throws is ignored.
                if (actor instanceof AFNWirelessPayloadReceiver payloadReceiver) {
                    try {
                        payloadReceiver.acceptAfnWirelessPayload(AFNWirelessPayloadSnapshot.empty());
                    } catch (RuntimeException | LinkageError ignored) {
                    }
                }
            }
        }

        boolean hasEnhancedActors() {
            return enhancedActors > 0;
        }

        boolean hasAnchoredActors() {
            return anchoredActors > 0;
        }

        boolean hasExternalReceivers() {
            return externalReceivers != null && !externalReceivers.isEmpty();
        }

        boolean hasExternalTransmitters() {
            return externalTransmitters != null && !externalTransmitters.isEmpty();
        }

        /**
         * A copy lets callers detach entries while looping.
         */
        List<AFNExternalLinkable> externalTransmittersSnapshot() {
            return externalTransmitters == null ? List.of() : new ArrayList<>(externalTransmitters);
        }

        /**
         * True only for a tracked actor whose stored key has a board and whose type anchors.
         */
        boolean isAnchoredActor(IRedstoneLinkable actor) {
            AFNKey key = actors.get(actor);
            return key != null && key.containsBoard() && AFNNetworkRegistry.isAnchoringActor(actor);
        }

        /**
         * Selects by type and activatesAfnNetwork only, from a copy of actors, so callers may
         * detach while looping.
         */
        List<AFNExternalLinkable> nonAnchoringExternalActors() {
            List<AFNExternalLinkable> result = new ArrayList<>();
            for (IRedstoneLinkable actor : new ArrayList<>(actors.keySet())) {
                if (actor instanceof AFNExternalLinkable external
                        && !external.activatesAfnNetwork()) {
                    result.add(external);
                }
            }
            return result;
        }

        /**
         * Detaches every external endpoint here and flags it detached, leaving native actors in
         * place.
         */
        void detachExternalActors() {
            for (IRedstoneLinkable actor : new ArrayList<>(actors.keySet())) {
                if (actor instanceof AFNExternalLinkable external) {
                    detachExternalActor(this, external);
                    external.setAfnNetworkAttached(false);
                }
            }
        }

        /**
         * Tracks one actor without addActor's equality shortcut; already tracked actors are
         * skipped. Board-less keys are stored as match sources too. Inactive keys stop after
         * indexing. For a native actor, when external endpoints exist anywhere, its arrival also
         * updates its external counterparts.
         */
        void adoptActor(IRedstoneLinkable actor) {
            if (actor == null || actor instanceof AFNSlotOnlyActor || actors.containsKey(actor)) {
                return;
            }
            Couple<RedstoneLinkNetworkHandler.Frequency> source = actor.getNetworkKey();
            AFNKey key = AFNKey.compile(source);
            actors.put(actor, key);
            sourceKeys.put(actor, source);
            indexActor(actor, key);
            if (!key.active()) {
                return;
            }
            AFNNetworkRegistry.refreshNormalActorAcrossDomain(this, actor, key);
            if (AFNNetworkRegistry.externalEndpointActors > 0 && !(actor instanceof AFNExternalLinkable)) {
                if (actor.isListening()) {
                    refreshExternalTransmittersAfterChange(world, actor);
                } else {
                    refreshExternalReceiversAfterChange(world, actor);
                }
            }
        }

        // Re-scans Create's link networks at most once per adoption interval.
        boolean adoptCurrentActorsIfDue() {
            // Only Level-backed states can be throttled, since the tick comes from the Level.
            if (world instanceof Level level) {
                long tick = level.getGameTime();
                // Example: last scan at tick 100; a call at tick 115 returns false, one at 120
                // rescans. A tick below the recorded one also rescans.
                if (lastCreateAdoptionTick != Long.MIN_VALUE && tick >= lastCreateAdoptionTick
                        && tick - lastCreateAdoptionTick < LAZY_CREATE_ADOPTION_INTERVAL_TICKS) {
                    return false;
                }
                lastCreateAdoptionTick = tick;
            }
            int before = actors.size();
            adoptVanillaActors(Create.REDSTONE_LINK_NETWORK_HANDLER.networksIn(world));
            // Reports only a change in the tracked count, so a rescan that just resynced keys
            // returns false.
            return actors.size() != before;
        }

        /**
         * Returns the stored key, resyncing it first when the actor's live network key differs
         * from the recorded source. The resync recompiles and re-adds with refresh, invalidates
         * cached matches, handles any anchor transition, and for a native actor updates its
         * external counterparts. Untracked actors give null. Callers that iterate actors must
         * iterate a copy, since this can rewrite the maps.
         */
        AFNKey currentKey(IRedstoneLinkable actor) {
            AFNKey key = actors.get(actor);
            if (key == null) {
                return null;
            }
            Couple<RedstoneLinkNetworkHandler.Frequency> source = sourceKeys.get(actor);
            Couple<RedstoneLinkNetworkHandler.Frequency> current = actor.getNetworkKey();
            // A missing recorded source counts as changed.
            if (source == null || !source.equals(current)) {
                boolean hadAnchors = hasAnchoredActors();
                AFNKey refreshed = refreshKeyIfChanged(actor);
                if (refreshed != null) {
                    key = refreshed;
                } else {
                    key = AFNKey.compile(current);
                    actors.put(actor, key);
                    sourceKeys.put(actor, current);
                }
                // Invalidation happens after the key is rewritten, so new cache entries see the
                // new key.
                invalidateExternalMatches();
                notifyLazyAnchorTransition(hadAnchors);
                if (!(actor instanceof AFNExternalLinkable)) {
                    if (actor.isListening()) {
                        refreshExternalTransmittersAfterChange(world, actor);
                    } else {
                        refreshExternalReceiversAfterChange(world, actor);
                    }
                }
            }
            return key;
        }

        /**
         * Counts and files a board actor by its role at this moment, as given by isListening.
         * Listening actors join receivers and, unless ManagedAfnSpatialReceiver, get an index
         * entry and a power tally. Others become transmitters with an empty target set. External
         * endpoints also enter the external sets and raise externalEndpointActors.
         */
        private void indexActor(IRedstoneLinkable actor, AFNKey key) {
            if (actor == null || key == null || !key.containsBoard()) {
                return;
            }
            enhancedActors++;
            if (AFNNetworkRegistry.isAnchoringActor(actor)) {
                anchoredActors++;
            }
            if (actor.isListening()) {
                receivers.add(actor);
                // Without the index entry and tally, this receiver is never a candidate and
                // connect refuses it.
                if (!(actor instanceof ManagedAfnSpatialReceiver)) {
                    receiverIndex.add(actor, key);
                    receiverPowers.putIfAbsent(actor, new ReceiverPower());
                }
                if (actor instanceof AFNExternalLinkable external) {
                    if (externalReceivers == null) {
                        externalReceivers = Collections.newSetFromMap(new IdentityHashMap<>());
                        externalReceiverIndex = new ReceiverPrefixTrie();
                    }
                    externalReceivers.add(external);
                    externalReceiverIndex.add(actor, key);
                    externalEndpointActors++;
                }
            } else {
                transmitters.add(actor);
                targetsByTransmitter.putIfAbsent(actor, Collections.newSetFromMap(new IdentityHashMap<>()));
                if (actor instanceof AFNExternalLinkable external) {
                    if (externalTransmitters == null) {
                        externalTransmitters = Collections.newSetFromMap(new IdentityHashMap<>());
                    }
                    externalTransmitters.add(external);
                    externalEndpointActors++;
                }
            }
        }

        /**
         * Maps receiver address segments to actors for a fast first pass, and keeps each actor's
         * full key for the final accepts check.
         */
        private static final class ReceiverPrefixTrie {
            private final ReceiverAddressIndex<IRedstoneLinkable> addresses = new ReceiverAddressIndex<>();
            private final IdentityHashMap<IRedstoneLinkable, AFNKey> keys = new IdentityHashMap<>();

            /**
             * Removing first means re-adding never leaves addresses from an earlier key; inactive
             * expressions are not indexed.
             */
            void add(IRedstoneLinkable actor, AFNKey key) {
                remove(actor);
                keys.put(actor, key);
                for (AFNKey.IndexedExpression indexed : key.indexedExpressions()) {
                    if (indexed.expression().active()) {
                        addresses.add(actor, indexed.expression().segments(), indexed.crossLayer());
                    }
                }
            }

            /**
             * Clears both the stored key and every address the actor was filed under.
             */
            void remove(IRedstoneLinkable actor) {
                keys.remove(actor);
                addresses.remove(actor);
            }

            // Address lookup narrows the set; the full key check filters the rest.
            Set<IRedstoneLinkable> candidates(AFNKey transmitter) {
                Set<IRedstoneLinkable> result = Collections.newSetFromMap(new IdentityHashMap<>());
                List<AFNKey.IndexedExpression> indexedExpressions = transmitter.indexedExpressions();
                // A transmitter key with no indexed expressions reaches no receiver through this
                // index.
                if (indexedExpressions.isEmpty()) {
                    return Collections.emptySet();
                }
                for (AFNKey.IndexedExpression indexed : indexedExpressions) {
                    if (indexed.expression().active()) {
                        addresses.collectCandidates(indexed.expression(), result);
                    }
                }
                // Example: the address pass returns receivers A and B; if only A's stored key
                // accepts the transmitter, the result is just A.
                result.removeIf(actor -> {
                    AFNKey key = keys.get(actor);
                    return key == null || !key.accepts(transmitter);
                });
                return result;
            }
        }

        /**
         * Adds to result every alive, non-listening actor tracked here, other than the receiver
         * and not sharing its owner, whose current key the receiver's key accepts. Board-less
         * actors qualify too when accepted.
         */
        void collectExternalMatches(IRedstoneLinkable receiver, AFNKey receiverKey,
                                    Set<IRedstoneLinkable> result) {
            if (receiverKey == null || !receiverKey.active() || !receiver.isListening()) {
                return;
            }
            // Iterates a copy because currentKey can re-add actors and rewrite the map during the
            // scan.
            for (Map.Entry<IRedstoneLinkable, AFNKey> entry : new ArrayList<>(actors.entrySet())) {
                IRedstoneLinkable transmitter = entry.getKey();
                if (transmitter == receiver
                        || transmitter.isListening()
                        || !transmitter.isAlive()
                        || AFNWirelessEndpoint.sameOwner(transmitter, receiver)) {
                    continue;
                }
                AFNKey transmitterKey = currentKey(transmitter);
                if (transmitterKey != null && receiverKey.accepts(transmitterKey)) {
                    result.add(transmitter);
                }
            }
        }

        /**
         * True only when a recorded source exists, differs from the live key, and the live key has
         * a board.
         */
        boolean keyMayHaveChangedToAfn(IRedstoneLinkable actor) {
            Couple<RedstoneLinkNetworkHandler.Frequency> previous = sourceKeys.get(actor);
            Couple<RedstoneLinkNetworkHandler.Frequency> current = actor.getNetworkKey();
            return previous != null && !previous.equals(current) && containsBoard(current);
        }

        /**
         * An untracked actor counts as changed.
         */
        boolean sourceKeyChanged(IRedstoneLinkable actor) {
            Couple<RedstoneLinkNetworkHandler.Frequency> previous = sourceKeys.get(actor);
            return previous == null || !previous.equals(actor.getNetworkKey());
        }

        boolean indexedAsTransmitter(IRedstoneLinkable actor) {
            return transmitters.contains(actor);
        }

        /**
         * Only board keys are filed by role, so board-less actors never report a role change.
         */
        boolean indexedRoleChanged(IRedstoneLinkable actor) {
            AFNKey key = actors.get(actor);
            return key != null && key.containsBoard() && receivers.contains(actor) != actor.isListening();
        }

        /**
         * Re-adds with the stored source and key; addActor sees the role mismatch, removes and
         * reindexes in the new role without refresh. Returns the key now stored, or the old key
         * when nothing changed.
         */
        AFNKey refreshRoleIfChanged(IRedstoneLinkable actor) {
            AFNKey key = actors.get(actor);
            if (key == null || !key.containsBoard() || receivers.contains(actor) == actor.isListening()) {
                return key;
            }
            Couple<RedstoneLinkNetworkHandler.Frequency> source = sourceKeys.get(actor);
            if (source == null) {
                source = actor.getNetworkKey();
            }
            addActor(actor, source, key, false);
            return actors.get(actor);
        }

        /**
         * Tracks each alive, non-slot-only actor in Create's networks once, since one actor can
         * sit in several buckets, and resyncs keys of already tracked actors through currentKey.
         * The raised batch depth suppresses anchor handling during the pass; the transition is
         * judged once at the end against the anchor state from before the batch. New active actors
         * are refreshed only after the whole batch is indexed, so each refresh sees every newly
         * added peer.
         */
        void adoptVanillaActors(Map<Couple<RedstoneLinkNetworkHandler.Frequency>, Set<IRedstoneLinkable>> networks) {
            boolean hadAnchors = hasAnchoredActors();
            Set<IRedstoneLinkable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            List<IRedstoneLinkable> added = new ArrayList<>();
            // Anchor transitions are evaluated once after the whole batch.
            anchorTransitionBatchDepth++;
            // The try restores the batch depth even if a network callback throws.
            try {
                if (networks != null) {
                    for (Set<IRedstoneLinkable> network : networks.values()) {
                        if (network == null) {
                            continue;
                        }
                        for (IRedstoneLinkable actor : network) {
                            if (actor == null || actor instanceof AFNSlotOnlyActor
                                    || !actor.isAlive() || !seen.add(actor)) {
                                continue;
                            }
                            // Existing entries only get their key resynced, not re-added.
                            if (actors.containsKey(actor)) {
                                currentKey(actor);
                                continue;
                            }
                            Couple<RedstoneLinkNetworkHandler.Frequency> source = actor.getNetworkKey();
                            AFNKey key = AFNKey.compile(source);
                            actors.put(actor, key);
                            sourceKeys.put(actor, source);
                            indexActor(actor, key);
                            added.add(actor);
                        }
                    }
                }
                // Dead actors are pruned while the batch depth is still raised.
                pruneDead();
            } finally {
                anchorTransitionBatchDepth--;
            }
            // Actors that died since being added, or whose keys are inactive, are not refreshed.
            for (IRedstoneLinkable actor : added) {
                AFNKey key = actors.get(actor);
                if (key == null || !key.active() || !actor.isAlive()) {
                    continue;
                }
                AFNNetworkRegistry.refreshNormalActorAcrossDomain(this, actor, key);
                if (AFNNetworkRegistry.externalEndpointActors > 0 && !(actor instanceof AFNExternalLinkable)) {
                    if (actor.isListening()) {
                        refreshExternalTransmittersAfterChange(world, actor);
                    } else {
                        refreshExternalReceiversAfterChange(world, actor);
                    }
                }
            }
            notifyLazyAnchorTransition(hadAnchors);
        }

        /**
         * Recompiles and re-adds with refresh when the live source differs; returns the stored key
         * when unchanged and null for untracked actors.
         */
        AFNKey refreshKeyIfChanged(IRedstoneLinkable actor) {
            AFNKey previous = actors.get(actor);
            if (previous == null) {
                return null;
            }
            Couple<RedstoneLinkNetworkHandler.Frequency> currentSource = actor.getNetworkKey();
            Couple<RedstoneLinkNetworkHandler.Frequency> previousSource = sourceKeys.get(actor);
            if (previousSource != null && previousSource.equals(currentSource)) {
                return previous;
            }
            AFNKey current = AFNKey.compile(currentSource);
            addActor(actor, currentSource, current, true);
            return current;
        }

        /**
         * Removes every tracked actor that is no longer alive, collecting them first so actors is
         * not modified while iterated. External endpoints are detached and flagged; native ones
         * are removed and their contributions withdrawn from every state in the domain. Returns
         * whether any removed actor was an anchor; parking endpoints is left to the caller.
         */
        boolean pruneDead() {
            boolean removedAnchor = false;
            List<IRedstoneLinkable> dead = new ArrayList<>();
            for (IRedstoneLinkable actor : actors.keySet()) {
                if (!actor.isAlive()) {
                    dead.add(actor);
                }
            }
            for (IRedstoneLinkable actor : dead) {
                removedAnchor |= isAnchoredActor(actor);
                if (actor instanceof AFNExternalLinkable external) {
                    detachExternalActor(this, external);
                    external.setAfnNetworkAttached(false);
                } else {
                    remove(actor);
                    removeExternalReceiverContributions(world, actor);
                }
            }
            if (!dead.isEmpty()) {
                invalidateExternalMatches();
            }
            return removedAnchor;
        }

        /**
         * Reacts to anchor gain or loss found lazily by currentKey or dead-power cleanup. Skipped
         * inside a batch and for states no longer in WORLDS. With anchors here, pending endpoints
         * of the domain are attached; if anchors existed before and the whole domain now has none,
         * non-anchoring endpoints are parked.
         */
        private void notifyLazyAnchorTransition(boolean hadAnchors) {
            if (anchorTransitionBatchDepth > 0) {
                return;
            }
            // A state already dropped from WORLDS must not park or release endpoints on behalf of
            // its domain.
            if (!AFNNetworkRegistry.WORLDS.containsValue(this)) {
                return;
            }
            boolean hasAnchors = hasAnchoredActors();
            if (hasAnchors) {
                if (AFNNetworkRegistry.hasPendingExternalEndpointsInDomain(world)) {
                    AFNNetworkRegistry.activatePendingExternalEndpoints(world);
                }
            } else if (hadAnchors
                    && !AFNNetworkRegistry.hasAnchoredActorsInDomainRaw(world)) {
                AFNNetworkRegistry.deactivateNonAnchoringExternalEndpoints(world);
            }
        }

        /**
         * Scans poweredTransmitters, dropping entries that died or now transmit zero, and keeps
         * scanning after a match so the cleanup covers the whole set. Dead transmitters are then
         * fully removed, which can remove this state from WORLDS.
         */
        boolean hasAnyLoadedPower(AFNKey receiver) {
            Iterator<IRedstoneLinkable> iterator = poweredTransmitters.iterator();
            List<IRedstoneLinkable> dead = new ArrayList<>();
            boolean matched = false;
            while (iterator.hasNext()) {
                IRedstoneLinkable transmitter = iterator.next();
                if (!transmitter.isAlive()) {
                    iterator.remove();
                    dead.add(transmitter);
                    continue;
                }
                if (transmitter.getTransmittedStrength() <= 0) {
                    iterator.remove();
                    continue;
                }
                AFNKey transmitterKey = actors.get(transmitter);
                if (transmitterKey != null && receiver.accepts(transmitterKey)) {
                    matched = true;
                }
            }
            finishDeadPowerCleanup(dead);
            return matched;
        }

        /**
         * Detaches dead external transmitters, removes dead native ones and withdraws their
         * contributions across the domain, then invalidates matches, handles anchor loss, and
         * drops this state if no board actors remain.
         */
        private void finishDeadPowerCleanup(List<IRedstoneLinkable> dead) {
            if (dead.isEmpty()) {
                return;
            }
            boolean hadAnchors = hasAnchoredActors();
            for (IRedstoneLinkable transmitter : dead) {
                if (transmitter instanceof AFNExternalLinkable external) {
                    detachExternalActor(this, external);
                    external.setAfnNetworkAttached(false);
                    continue;
                }
                remove(transmitter);
                removeExternalReceiverContributions(world, transmitter);
            }
            invalidateExternalMatches();
            notifyLazyAnchorTransition(hadAnchors);
            if (!hasEnhancedActors()) {
                removeState(this);
            }
        }

        /**
         * Recomputes a receiver's inputs from this state's transmitters only: each alive, in-range
         * transmitter of another owner whose stored key the receiver accepts is connected at its
         * current strength, and every earlier input not matched now is disconnected, including
         * inputs from other states. The result is applied with force. Example: accepted T1 at 5
         * and T2 at 12 give maxPower 12.
         */
        void refreshReceiver(IRedstoneLinkable receiver) {
            AFNKey receiverKey = actors.get(receiver);
            ReceiverPower power = receiverPowers.get(receiver);
            if (receiverKey == null || power == null) {
                return;
            }
            Set<IRedstoneLinkable> matches = Collections.newSetFromMap(new IdentityHashMap<>());
            for (IRedstoneLinkable transmitter : transmitters) {
                if (!transmitter.isAlive() || AFNWirelessEndpoint.sameOwner(transmitter, receiver)
                        || !AFNLinkRange.within(world, transmitter, receiver)) {
                    continue;
                }
                AFNKey transmitterKey = actors.get(transmitter);
                if (transmitterKey != null && receiverKey.accepts(transmitterKey)) {
                    matches.add(transmitter);
                    connect(transmitter, receiver, transmitter.getTransmittedStrength());
                }
            }
            // Copied because disconnect edits strengths during the loop.
            for (IRedstoneLinkable transmitter : new ArrayList<>(power.strengths.keySet())) {
                if (!matches.contains(transmitter)) {
                    disconnect(transmitter, receiver);
                }
            }
            applyReceiver(receiver, true);
        }

        /**
         * Same pass as refreshReceiver over transmitters of every state in the domain, using each
         * state's stored keys; all connections are recorded in this state's maps.
         */
        void refreshReceiverAcrossDomain(IRedstoneLinkable receiver, AFNKey receiverKey,
                                         List<WorldState> states) {
            ReceiverPower power = receiverPowers.get(receiver);
            if (receiverKey == null || power == null) {
                return;
            }
            Set<IRedstoneLinkable> matches = Collections.newSetFromMap(new IdentityHashMap<>());
            for (WorldState state : states) {
                if (!AFNNetworkRegistry.sameWorldDomain(world, state.world)) {
                    continue;
                }
                for (IRedstoneLinkable transmitter : new ArrayList<>(state.transmitters)) {
                    if (!transmitter.isAlive() || AFNWirelessEndpoint.sameOwner(transmitter, receiver)
                            || !AFNLinkRange.within(world, transmitter, receiver)) {
                        continue;
                    }
                    AFNKey transmitterKey = state.actors.get(transmitter);
                    if (transmitterKey != null && receiverKey.accepts(transmitterKey)) {
                        matches.add(transmitter);
                        connect(transmitter, receiver, transmitter.getTransmittedStrength());
                    }
                }
            }
            for (IRedstoneLinkable transmitter : new ArrayList<>(power.strengths.keySet())) {
                if (!matches.contains(transmitter)) {
                    disconnect(transmitter, receiver);
                }
            }
            applyReceiver(receiver, true);
        }

        /**
         * Like refreshReceiverAcrossDomain but resyncs each transmitter's key through its state's
         * currentKey, which is why each state's transmitter set is copied before the scan.
         */
        void refreshExternalReceiver(IRedstoneLinkable receiver, AFNKey receiverKey,
                                     List<WorldState> states) {
            ReceiverPower power = receiverPowers.get(receiver);
            if (receiverKey == null || power == null) {
                return;
            }
            Set<IRedstoneLinkable> matches = Collections.newSetFromMap(new IdentityHashMap<>());
            for (WorldState state : states) {
                if (!AFNNetworkRegistry.sameWorldDomain(world, state.world)) {
                    continue;
                }
                for (IRedstoneLinkable transmitter : new ArrayList<>(state.transmitters)) {
                    if (transmitter.isAlive()
                            && !AFNWirelessEndpoint.sameOwner(transmitter, receiver)
                            && AFNLinkRange.within(world, transmitter, receiver)) {
                        // currentKey can rewrite the transmitter's entry in its state while the
                        // copy is walked.
                        AFNKey transmitterKey = state.currentKey(transmitter);
                        if (transmitterKey != null && receiverKey.accepts(transmitterKey)) {
                            matches.add(transmitter);
                            connect(transmitter, receiver, transmitter.getTransmittedStrength());
                        }
                    }
                }
            }
            for (IRedstoneLinkable transmitter : new ArrayList<>(power.strengths.keySet())) {
                if (!matches.contains(transmitter)) {
                    disconnect(transmitter, receiver);
                }
            }
            applyReceiver(receiver, true);
        }

        /**
         * Pushes one transmitter to receivers in this state. Existing targets that died, no longer
         * pass the index and key check, share an owner or are out of range are disconnected first;
         * the powered set is updated; then every valid candidate is connected at the current
         * strength. Only receivers whose tally changed are reapplied, unforced.
         */
        void refreshTransmitter(IRedstoneLinkable transmitter, AFNKey transmitterKey) {
            Set<IRedstoneLinkable> candidates = receiverIndex.candidates(transmitterKey);
            Set<IRedstoneLinkable> current = targetsByTransmitter.computeIfAbsent(
                    transmitter, ignored -> Collections.newSetFromMap(new IdentityHashMap<>()));
            Set<IRedstoneLinkable> affected = Collections.newSetFromMap(new IdentityHashMap<>());
            for (IRedstoneLinkable receiver : new ArrayList<>(current)) {
                if (!receiver.isAlive() || !candidates.contains(receiver)
                        || AFNWirelessEndpoint.sameOwner(transmitter, receiver)
                        || !AFNLinkRange.within(world, transmitter, receiver)) {
                    if (disconnect(transmitter, receiver)) {
                        affected.add(receiver);
                    }
                }
            }
            // Example: strength drops from 9 to 0, so each target's tally entry moves to 0,
            // maxPower can fall, and the transmitter leaves poweredTransmitters.
            int strength = transmitter.getTransmittedStrength();
            if (strength > 0) {
                poweredTransmitters.add(transmitter);
            } else {
                poweredTransmitters.remove(transmitter);
            }
            for (IRedstoneLinkable receiver : candidates) {
                if (receiver.isAlive()
                        && !AFNWirelessEndpoint.sameOwner(transmitter, receiver)
                        && AFNLinkRange.within(world, transmitter, receiver)
                        && connect(transmitter, receiver, strength)) {
                    affected.add(receiver);
                }
            }
            for (IRedstoneLinkable receiver : affected) {
                applyReceiver(receiver, false);
            }
        }

        /**
         * Same as refreshTransmitter for a transmitter owned by another state in the domain,
         * without touching poweredTransmitters; a null or inactive key withdraws it entirely.
         */
        void refreshForeignTransmitter(IRedstoneLinkable transmitter, AFNKey transmitterKey) {
            if (transmitterKey == null || !transmitterKey.active()) {
                removeForeignTransmitter(transmitter);
                return;
            }
            Set<IRedstoneLinkable> candidates = receiverIndex.candidates(transmitterKey);
            Set<IRedstoneLinkable> current = targetsByTransmitter.computeIfAbsent(
                    transmitter, ignored -> Collections.newSetFromMap(new IdentityHashMap<>()));
            Set<IRedstoneLinkable> affected = Collections.newSetFromMap(new IdentityHashMap<>());
            for (IRedstoneLinkable receiver : new ArrayList<>(current)) {
                if (!receiver.isAlive() || !candidates.contains(receiver)
                        || AFNWirelessEndpoint.sameOwner(transmitter, receiver)
                        || !AFNLinkRange.within(world, transmitter, receiver)) {
                    if (disconnect(transmitter, receiver)) {
                        affected.add(receiver);
                    }
                }
            }
            int strength = transmitter.getTransmittedStrength();
            for (IRedstoneLinkable receiver : candidates) {
                if (receiver.isAlive()
                        && !AFNWirelessEndpoint.sameOwner(transmitter, receiver)
                        && AFNLinkRange.within(world, transmitter, receiver)
                        && connect(transmitter, receiver, strength)) {
                    affected.add(receiver);
                }
            }
            for (IRedstoneLinkable receiver : affected) {
                applyReceiver(receiver, false);
            }
        }

        /**
         * Re-matches one native transmitter against this state's external receivers only, through
         * the external index; native receivers among its targets are left untouched. A null or
         * inactive key, or no external index, gives no candidates, so existing external targets
         * are disconnected. Dead external receivers are detached after all affected receivers are
         * reapplied.
         */
        void refreshExternalReceiverContributions(IRedstoneLinkable transmitter,
                                                  AFNKey transmitterKey) {
            Set<IRedstoneLinkable> candidates = transmitterKey == null
                    || !transmitterKey.active()
                    || externalReceiverIndex == null
                            ? Collections.emptySet()
                            : externalReceiverIndex.candidates(transmitterKey);
            Set<IRedstoneLinkable> current = targetsByTransmitter.get(transmitter);
            Set<IRedstoneLinkable> affected = Collections.newSetFromMap(new IdentityHashMap<>());
            Set<AFNExternalLinkable> dead = Collections.newSetFromMap(new IdentityHashMap<>());
            if (current != null) {
                for (IRedstoneLinkable receiver : new ArrayList<>(current)) {
                    if (!(receiver instanceof AFNExternalLinkable)) {
                        continue;
                    }
                    if (!receiver.isAlive() || !candidates.contains(receiver)
                            || AFNWirelessEndpoint.sameOwner(transmitter, receiver)
                            || !AFNLinkRange.within(world, transmitter, receiver)) {
                        if (disconnect(transmitter, receiver)) {
                            affected.add(receiver);
                        }
                        if (!receiver.isAlive()) {
                            dead.add((AFNExternalLinkable) receiver);
                        }
                    }
                }
            }
            for (IRedstoneLinkable receiver : candidates) {
                if (!(receiver instanceof AFNExternalLinkable external)) {
                    continue;
                }
                if (!external.isAlive()) {
                    dead.add(external);
                } else if (!AFNWirelessEndpoint.sameOwner(transmitter, receiver)
                        && AFNLinkRange.within(world, transmitter, receiver)
                        && connect(transmitter, receiver, transmitter.getTransmittedStrength())) {
                    affected.add(receiver);
                }
            }
            for (IRedstoneLinkable receiver : affected) {
                applyReceiver(receiver, false);
            }
            // Detaching happens after reapplying, so applyReceiver still found each dead
            // receiver's tally.
            for (AFNExternalLinkable receiver : dead) {
                detachExternalActor(this, receiver);
                receiver.setAfnNetworkAttached(false);
            }
        }

        /**
         * Withdraws a transmitter from every receiver it feeds here and forgets its target set,
         * without touching transmitters or poweredTransmitters.
         */
        void removeForeignTransmitter(IRedstoneLinkable transmitter) {
            Set<IRedstoneLinkable> targets = targetsByTransmitter.remove(transmitter);
            if (targets == null) {
                return;
            }
            for (IRedstoneLinkable receiver : new ArrayList<>(targets)) {
                ReceiverPower power = receiverPowers.get(receiver);
                if (power != null && power.remove(transmitter)) {
                    applyReceiver(receiver, false);
                }
            }
        }

        /**
         * Connects or disconnects one transmitter-receiver pair depending on liveness, owner,
         * range and key acceptance, and reapplies the receiver only if its tally changed.
         */
        void refreshForeignContribution(IRedstoneLinkable transmitter, AFNKey transmitterKey,
                                        IRedstoneLinkable receiver, AFNKey receiverKey) {
            boolean matches = transmitterKey != null && receiverKey != null
                    && transmitter.isAlive() && receiver.isAlive()
                    && !AFNWirelessEndpoint.sameOwner(transmitter, receiver)
                    && AFNLinkRange.within(world, transmitter, receiver)
                    && receiverKey.accepts(transmitterKey);
            boolean changed = matches
                    ? connect(transmitter, receiver, transmitter.getTransmittedStrength())
                    : disconnect(transmitter, receiver);
            if (changed) {
                applyReceiver(receiver, false);
            }
        }

        /**
         * Cuts one pair and reapplies the receiver only if the tally lost an entry.
         */
        void removeForeignContribution(IRedstoneLinkable transmitter, IRedstoneLinkable receiver) {
            if (disconnect(transmitter, receiver)) {
                applyReceiver(receiver, false);
            }
        }

        /**
         * Reapplies each current target so applyReceiver recomputes the winning payload; strengths
         * are not reconnected here. Dead or same-owner targets are disconnected instead, and
         * diagnostic logging follows each live target.
         */
        void refreshPayload(AFNWirelessPayloadTransmitter transmitter) {
            Set<IRedstoneLinkable> targets = targetsByTransmitter.get(transmitter);
            if (targets == null || targets.isEmpty()) {
                return;
            }
            for (IRedstoneLinkable receiver : new ArrayList<>(targets)) {
                if (!receiver.isAlive() || AFNWirelessEndpoint.sameOwner(transmitter, receiver)) {
                    if (disconnect(transmitter, receiver)) {
                        applyReceiver(receiver, false);
                    }
                    continue;
                }
                applyReceiver(receiver, false);
                diagnosticPayloadFlow(transmitter, receiver, receiverPowers.get(receiver));
            }
        }

        /**
         * Records the pair at the given strength; same-owner pairs are disconnected instead.
         * Receivers without a tally here are refused. Returns true only when the tally changed,
         * which is what callers use to decide on reapplying.
         */
        private boolean connect(IRedstoneLinkable transmitter, IRedstoneLinkable receiver, int strength) {
            if (AFNWirelessEndpoint.sameOwner(transmitter, receiver)) {
                return disconnect(transmitter, receiver);
            }
            ReceiverPower power = receiverPowers.get(receiver);
            if (power == null) {
                return false;
            }
            // The reverse link is added even when set then reports no change.
            targetsByTransmitter.computeIfAbsent(transmitter,
                    ignored -> Collections.newSetFromMap(new IdentityHashMap<>())).add(receiver);
            return power.set(transmitter, strength);
        }

        /**
         * Returns true only if the receiver's tally actually lost the transmitter; the reverse
         * link is cleared either way.
         */
        private boolean disconnect(IRedstoneLinkable transmitter, IRedstoneLinkable receiver) {
            Set<IRedstoneLinkable> targets = targetsByTransmitter.get(transmitter);
            if (targets != null) {
                targets.remove(receiver);
            }
            ReceiverPower power = receiverPowers.get(receiver);
            return power != null && power.remove(transmitter);
        }

        /**
         * Pushes the tally's max strength to the receiver when forced or different from the last
         * pushed value, setting newPosition first for a LinkBehaviour. A payload receiver gets the
         * winning payload after validAtReceivedStrength filters it against that strength, only
         * when it differs from the last delivered snapshot.
         */
        void applyReceiver(IRedstoneLinkable receiver, boolean force) {
            ReceiverPower tracker = receiverPowers.get(receiver);
            if (tracker == null) {
                return;
            }
            int power = tracker.maxPower();
            AFNWirelessPayloadSnapshot snapshot = receiver instanceof AFNWirelessPayloadReceiver
                    ? tracker.payloadWinner() : AFNWirelessPayloadSnapshot.empty();
            // Example: tally with entries at 5 and 12 and lastApplied 5 pushes 12; a second call
            // with no change pushes nothing unless forced.
            if (force || tracker.lastApplied != power) {
                tracker.lastApplied = power;
                if (receiver instanceof LinkBehaviour link) {
                    link.newPosition = true;
                }
                receiver.setReceivedStrength(power);
            }
            if (receiver instanceof AFNWirelessPayloadReceiver payloadReceiver) {
                // The payload is checked even when the strength was not pushed, so a payload
                // change alone still reaches the receiver.
                snapshot = AFNWirelessPayloadArbitration.validAtReceivedStrength(snapshot, power);
                if (!snapshot.equals(tracker.lastPayloadApplied)) {
                    tracker.lastPayloadApplied = snapshot;
                    try {
                        payloadReceiver.acceptAfnWirelessPayload(snapshot);
                    } catch (RuntimeException | LinkageError ignored) {
                    }
                }
            }
        }

        /**
         * Forces a push to every alive receiver here; receivers without a tally are skipped inside
         * applyReceiver.
         */
        void reapplyReceiverPowers() {
            for (IRedstoneLinkable receiver : new ArrayList<>(receivers)) {
                if (receiver.isAlive()) {
                    applyReceiver(receiver, true);
                }
            }
        }
    }

    /**
     * Per-receiver tally of contributing transmitters; strengths and counts change together, so
     * maxPower scans at most 15 buckets instead of every transmitter.
     */
    private static final class ReceiverPower {
        private final IdentityHashMap<IRedstoneLinkable, Integer> strengths = new IdentityHashMap<>();
        // Number of transmitters currently contributing each strength level 0..15.
        private final int[] counts = new int[16];
        /**
         * -1 differs from any clamped strength, so the first apply always pushes.
         */
        private int lastApplied = -1;
        /**
         * Starts empty, so an empty winner is not delivered until something else has been.
         */
        private AFNWirelessPayloadSnapshot lastPayloadApplied = AFNWirelessPayloadSnapshot.empty();

        /**
         * Clamps to 0..15 (20 becomes 15, -3 becomes 0) and moves the entry between count buckets.
         * Returns false when the stored strength is unchanged, so callers skip reapplying.
         */
        boolean set(IRedstoneLinkable transmitter, int rawStrength) {
            int strength = Math.max(0, Math.min(15, rawStrength));
            Integer previous = strengths.put(transmitter, strength);
            if (previous != null && previous == strength) {
                return false;
            }
            if (previous != null) {
                counts[previous]--;
            }
            counts[strength]++;
            return true;
        }

        /**
         * Returns false when the transmitter had no entry, leaving counts untouched.
         */
        boolean remove(IRedstoneLinkable transmitter) {
            Integer previous = strengths.remove(transmitter);
            if (previous == null) {
                return false;
            }
            counts[previous]--;
            return true;
        }

        /**
         * Bucket 0 is never checked, so entries at strength 0 still yield 0.
         */
        int maxPower() {
            for (int power = 15; power > 0; power--) {
                if (counts[power] > 0) {
                    return power;
                }
            }
            return 0;
        }

        /**
         * Chooses among payload transmitters with strength above zero by asking
         * AFNWirelessPayloadArbitration.preferred about each against the best so far, starting
         * from strength 0 and no payload; the snapshot is built from a null payload and strength 0
         * when none qualify.
         */
        AFNWirelessPayloadSnapshot payloadWinner() {
            int bestStrength = 0;
            AFNWirelessPayload best = null;
            for (Map.Entry<IRedstoneLinkable, Integer> entry : strengths.entrySet()) {
                int strength = entry.getValue();
                if (strength <= 0 || !(entry.getKey() instanceof AFNWirelessPayloadTransmitter transmitter)) {
                    continue;
                }
                AFNWirelessPayload payload = transmitter.afnWirelessPayload();
                if (AFNWirelessPayloadArbitration.preferred(strength, payload, bestStrength, best)) {
                    bestStrength = strength;
                    best = payload;
                }
            }
            return AFNWirelessPayloadSnapshot.of(best, bestStrength);
        }

        /**
         * Lists strength:bridge/channel@revision=value for each payload transmitter with a
         * payload, with values flattened to one line and cut to 32 characters, sorted, and capped
         * at 8 entries plus a +more marker.
         */
        String diagnosticPayloadCandidates() {
            List<String> candidates = new ArrayList<>();
            for (Map.Entry<IRedstoneLinkable, Integer> entry : strengths.entrySet()) {
                if (entry.getKey() instanceof AFNWirelessPayloadTransmitter transmitter) {
                    AFNWirelessPayload payload = transmitter.afnWirelessPayload();
                    if (payload == null) {
                        continue;
                    }
                    String value = AFNWirelessValue.asText(payload.value())
                            .replace('\n', ' ').replace('\r', ' ');
                    if (value.length() > 32) {
                        value = value.substring(0, 32);
                    }
                    candidates.add(entry.getValue() + ":" + shortId(payload.originBridgeId()) + "/"
                            + shortId(payload.originChannelId()) + "@" + payload.revision() + "=" + value);
                }
            }
            Collections.sort(candidates);
            if (candidates.size() > 8) {
                candidates = new ArrayList<>(candidates.subList(0, 8));
                candidates.add("+more");
            }
            return candidates.toString();
        }
    }

    /**
     * Lines written by diagnosticPayloadFlow this run; logging stops at 2048, with one notice when
     * the cap is reached.
     */
    private static int diagnosticPayloadFlowLines;

    /**
     * Logs one payload delivery with the incoming payload, its strength, the selected snapshot and
     * all candidates, only with diagnostics enabled, when both ends are panel link endpoints, and
     * while under the line cap.
     */
    private static void diagnosticPayloadFlow(
            AFNWirelessPayloadTransmitter incoming, IRedstoneLinkable receiver, ReceiverPower power) {
        if (!AFNDiagnosticsConfig.enabled() || power == null
                || !isPanelLinkEndpoint(incoming) || !isPanelLinkEndpoint(receiver)
                || diagnosticPayloadFlowLines >= 2048) {
            return;
        }
        AFNWirelessPayload payload = incoming.afnWirelessPayload();
        AFNWirelessPayloadSnapshot selected = power.lastPayloadApplied;
        Create.LOGGER.info(
                "[AFN DP] payload-flow to={} receiver={} incoming={} strength={} selected={} candidates={}",
                receiver.getLocation().toShortString(), receiver.getClass().getSimpleName(),
                payloadSummary(payload),
                power.strengths.getOrDefault(incoming, 0),
                selected.present()
                        ? payloadSummary(selected.payload()) + ":" + selected.sourceStrength() : "none",
                power.diagnosticPayloadCandidates());
        diagnosticPayloadFlowLines++;
        if (diagnosticPayloadFlowLines == 2048) {
            Create.LOGGER.info("[AFN DP] Payload flow log limit reached");
        }
    }

    /**
     * Matches by runtime class name prefix, so the check works without referencing that class.
     */
    private static boolean isPanelLinkEndpoint(IRedstoneLinkable actor) {
        return actor.getClass().getName().startsWith(
                "moth.boxxed.panels.compat.create.panel_link.ModuleLinkEntries$");
    }

    /**
     * Same compact form as the candidate list: short bridge and channel ids, revision, and a value
     * flattened to one line and cut to 32 characters.
     */
    private static String payloadSummary(AFNWirelessPayload payload) {
        if (payload == null) {
            return "none";
        }
        String value = AFNWirelessValue.asText(payload.value()).replace('\n', ' ').replace('\r', ' ');
        if (value.length() > 32) {
            value = value.substring(0, 32);
        }
        return shortId(payload.originBridgeId()) + "/" + shortId(payload.originChannelId())
                + "@" + payload.revision() + "=" + value;
    }

    /**
     * First 8 characters of the UUID's string form; a null id is dereferenced directly.
     */
    private static String shortId(UUID id) {
        return id.toString().substring(0, 8);
    }
}
