/*
 * Connects CreateImprove labeled redstone links and link routers to the AFN network by giving each
 * relevant frequency an Endpoint that registers with AFNNetworkRegistry. A labeled link keeps one
 * LabeledState, and a router keeps a RouterState with separate endpoint maps for item inputs, item
 * outputs, label inputs and label outputs. Both kinds of state live in weak maps keyed by the
 * block entity. Callers push output strengths through the sync methods and read input power back
 * through the query and merge methods. Each endpoint is stored before register() runs, so detach,
 * clearRouter or clearWorld can later close and unregister it. Every entry point that touches the
 * shared maps synchronizes on the class.
 */
package com.daltedex.compat.createimp;

import com.daltedex.AFNItems;
import com.daltedex.DalteDex;
import com.daltedex.data.BoardData;
import com.daltedex.data.BoardSettings;
import com.daltedex.mixin.compat.createimp.CreateImproveLabeledHandlerInstancesAccessor;
import com.daltedex.network.AFNExternalLinkable;
import com.daltedex.network.AFNKey;
import com.daltedex.network.AFNLinkRange;
import com.daltedex.network.AFNNetworkRegistry;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.IntConsumer;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Stateless facade whose static members own all bridge state; the private constructor prevents
 * instances.
 */
public final class CreateImproveCompatBridge {
    /**
     * Total endpoint budget for one router, counted across all four of its endpoint maps in
     * canAddEndpoint.
     */
    private static final int MAX_ENDPOINTS_PER_ROUTER = 256;
    /**
     * Size cap for LABEL_KEYS; once a put pushes the cache past it, the least recently accessed
     * label is dropped.
     */
    private static final int MAX_CACHED_LABEL_KEYS = 512;
    /**
     * State per labeled link block entity; the weak keys let an entry disappear once its block
     * entity is otherwise unreachable.
     */
    private static final Map<Object, LabeledState> LABELED_STATES = new WeakHashMap<>();
    /**
     * State per router block entity, weakly keyed like LABELED_STATES and closed explicitly by
     * clearRouter, stateFor or clearWorld.
     */
    private static final Map<Object, RouterState> ROUTER_STATES = new WeakHashMap<>();
    // Access-ordered cache that evicts the least recently used label once full.
    private static final Map<String, LabelKey> LABEL_KEYS =
            new LinkedHashMap<>(64, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, LabelKey> eldest) {
                    // Eviction only forgets the global validation result; a RouterState keeps its
                    // own copy of a LabelKey in configuredLabels, so routers are unaffected.
                    return size() > MAX_CACHED_LABEL_KEYS;
                }
            };
    /**
     * These three flags are static and never reset, so each message is logged at most once while
     * the class is loaded, even across clearWorld.
     */
    private static boolean announced;
    private static boolean authRejectionLogged;
    private static boolean capacityLogged;

    private CreateImproveCompatBridge() {
    }

    // Fails fast when the CreateImprove classes or the mixin hooks do not have the expected shape.
    public static void verifySecurityHooks() {
        // Class names are resolved as strings, so a missing class surfaces as a
        // ClassNotFoundException inside the try instead of failing when this class links.
        String routerName =
                "com.molox.createimp.block.redstone_link_router.RedstoneLinkRouterBlockEntity";
        String couplerName =
                "com.molox.createimp.block.redstone_link_router.RedstoneLinkRouterVirtualLinkable";
        String labeledName =
                "com.molox.createimp.block.labeled_redstone_link.LabeledRedstoneLinkBlockEntity";
        String handlerName =
                "com.molox.createimp.block.labeled_redstone_link.LabeledRedstoneLinkNetworkHandler";
        String smartName = "com.simibubi.create.foundation.blockEntity.SmartBlockEntity";
        try {
            // Passing false to Class.forName loads each class without running its static
            // initializers, so verification has no side effects on CreateImprove.
            ClassLoader loader = CreateImproveCompatBridge.class.getClassLoader();
            Class<?> router = Class.forName(routerName, false, loader);
            Class<?> coupler = Class.forName(couplerName, false, loader);
            Class<?> labeled = Class.forName(labeledName, false, loader);
            Class<?> handler = Class.forName(handlerName, false, loader);
            Class<?> smart = Class.forName(smartName, false, loader);
            // getDeclaredMethod matches on the exact parameter types, so a renamed method or a
            // changed signature throws NoSuchMethodException before the return-type checks run.
            Method itemQuery = router.getDeclaredMethod(
                    "queryItemFrequencyStrength", ItemStack.class, ItemStack.class);
            Method redstoneUpdate =
                    router.getDeclaredMethod("reconcileItemLinkables", Map.class);
            Method routerRemove = router.getDeclaredMethod("clearAllVirtualLinkables");
            Method couplerPower = coupler.getDeclaredMethod("getTransmittedStrength");
            Method handlerRemove =
                    handler.getDeclaredMethod("updateAll", String.class);
            Field handlerInstances = handler.getDeclaredField("INSTANCES");
            Field networks = handler.getDeclaredField("networks");
            // Calling the mixin accessor proves it was applied to the handler; a null map counts
            // as a failed check.
            Map<?, ?> accessorTarget =
                    CreateImproveLabeledHandlerInstancesAccessor.dalteDex$getInstances();
            // Besides return types, the marker-interface checks confirm that this mod's mixins
            // were woven into each CreateImprove class and into SmartBlockEntity, and that the
            // coupler still implements Create's IRedstoneLinkable.
            boolean valid = itemQuery.getReturnType() == int.class
                    && redstoneUpdate.getReturnType() == void.class
                    && routerRemove.getReturnType() == void.class
                    && couplerPower.getReturnType() == int.class
                    && handlerRemove.getReturnType() == void.class
                    && Modifier.isStatic(handlerInstances.getModifiers())
                    && Map.class.isAssignableFrom(handlerInstances.getType())
                    && Map.class.isAssignableFrom(networks.getType())
                    && accessorTarget != null
                    && CreateImproveSecurityMarker.class.isAssignableFrom(router)
                    && CreateImproveSecurityMarker.class.isAssignableFrom(coupler)
                    && CreateImproveRouterAccess.class.isAssignableFrom(router)
                    && CreateImproveLabeledAccess.class.isAssignableFrom(labeled)
                    && CreateImproveLabeledHandlerAccess.class.isAssignableFrom(handler)
                    && CreateImproveLifecycleMarker.class.isAssignableFrom(smart)
                    && CreateImproveLifecycleMarker.class.isAssignableFrom(AFNNetworkRegistry.class)
                    && IRedstoneLinkable.class.isAssignableFrom(coupler);
            // A failed shape check is raised as a reflective exception so it goes through the same
            // wrapping path as a missing class or member.
            if (!valid) {
                throw new NoSuchMethodException(
                        "security/lifecycle marker or compatibility signature mismatch");
            }
        } catch (ReflectiveOperationException | LinkageError | AssertionError
                | RuntimeException exception) {
            // Every failure becomes one IllegalStateException with the original cause attached, so
            // the caller cannot continue with a partly verified bridge.
            throw new IllegalStateException(
                    "Unsupported CreateImprove internals: AFN refused to enable a bridge "
                            + "whose authentication or lifecycle cleanup could not be verified",
                    exception);
        }
    }

    /**
     * Full sync: updates the registration and also forwards a sender's current signal.
     */
    public static synchronized void syncLabeled(CreateImproveLabeledAccess access) {
        syncLabeled(access, true);
    }

    /**
     * Role-only sync: updates the endpoint for a changed frequency, position or role but leaves
     * the transmitted strength as it is.
     */
    public static synchronized void syncLabeledRole(CreateImproveLabeledAccess access) {
        syncLabeled(access, false);
    }

    /**
     * Decides whether the existing LabeledState still fits; if so it only forwards power,
     * otherwise it closes the old endpoint and builds a new one.
     */
    private static void syncLabeled(CreateImproveLabeledAccess access,
                                    boolean forwardSenderPower) {
        announceOnce();
        // Objects that are not block entities are ignored and get no state.
        if (!(access instanceof BlockEntity block)) {
            return;
        }
        Level level = block.getLevel();
        // A missing level or a client-side level never gets an endpoint, and any state left from
        // an earlier server-side sync is closed.
        if (level == null || level.isClientSide()) {
            detachLabeled(access);
            return;
        }
        String frequency = access.dalteDex$getFrequencyText();
        boolean receiver = access.dalteDex$isReceiver();
        BlockPos position = block.getBlockPos().immutable();
        LabeledState state = LABELED_STATES.get(access);
        // Fast path: with the same level instance, position, raw text and role, only a sender's
        // signal needs refreshing. The endpoint is null when the label was invalid, which the null
        // check covers.
        if (state != null && state.matches(level, position, frequency, receiver)) {
            if (!receiver && forwardSenderPower && state.endpoint() != null) {
                state.endpoint().setTransmittedStrength(access.dalteDex$getTransmittedSignal());
            }
            return;
        }
        LabelKey key = labelKey(frequency);
        // An invalid label is still recorded with a null endpoint, so the next unchanged call
        // takes the fast path instead of validating again, and the block is told it receives 0.
        if (key == null) {
            if (state != null) {
                state.close();
            }
            access.dalteDex$acceptBridgePower(0);
            LABELED_STATES.put(access,
                    new LabeledState(level, position, frequency, receiver, null));
            return;
        }
        if (state == null || !state.matches(level, position, frequency, receiver)) {
            if (state != null) {
                state.close();
            }
            // Power is reset before the new endpoint exists, so a receiver does not keep the
            // strength it had on its previous frequency.
            access.dalteDex$acceptBridgePower(0);
            // The callback holds the block entity only weakly. A strong capture would make the map
            // key reachable from its own value through state, endpoint and lambda, and the
            // WeakHashMap entry could never be cleared.
            WeakReference<CreateImproveLabeledAccess> accessReference = new WeakReference<>(access);
            // Receivers listen and get a callback; senders transmit and pass no callback. Both act
            // as network anchors.
            Endpoint endpoint = new Endpoint(level, key.key(), position, receiver, true, access,
                    receiver ? signal -> {
                        CreateImproveLabeledAccess current = accessReference.get();
                        if (current != null) {
                            current.dalteDex$acceptBridgePower(signal);
                        }
                    } : null);
            state = new LabeledState(level, position, frequency, receiver, endpoint);
            // The state is stored before register(), so the endpoint can be closed through
            // LABELED_STATES once it is enrolled.
            LABELED_STATES.put(access, state);
            endpoint.register();
        }
        // A new endpoint starts at strength 0, so a sender pushes its current signal here; the
        // registry is only notified once the endpoint is enrolled and attached.
        if (!receiver && forwardSenderPower) {
            state.endpoint().setTransmittedStrength(access.dalteDex$getTransmittedSignal());
        }
    }

    /**
     * Removing first and then closing ensures a closed endpoint is never left reachable from the
     * map.
     */
    public static synchronized void detachLabeled(CreateImproveLabeledAccess access) {
        LabeledState old = LABELED_STATES.remove(access);
        if (old != null) {
            old.close();
        }
    }

    /**
     * Drops every labeled and router state whose level belongs to the same world domain as the
     * event world, closing their endpoints so they leave the registry.
     */
    public static synchronized void clearWorld(LevelAccessor eventWorld) {
        if (eventWorld == null) {
            return;
        }
        LABELED_STATES.entrySet().removeIf(entry -> {
            LabeledState state = entry.getValue();
            if (!sameWorldDomain(eventWorld, state.level())) {
                return false;
            }
            state.close();
            return true;
        });
        ROUTER_STATES.entrySet().removeIf(entry -> {
            RouterState state = entry.getValue();
            if (!sameWorldDomain(eventWorld, state.level)) {
                return false;
            }
            state.close();
            return true;
        });
    }

    /**
     * True when either slot holds any AFN board, auth boards included; used to decide which router
     * frequencies the bridge claims.
     */
    public static boolean containsBoard(ItemStack first, ItemStack second) {
        return AFNItems.isBoard(first) || AFNItems.isBoard(second);
    }

    /**
     * Returns the AFN power a router should report for an item frequency pair, creating a
     * listening endpoint on first use.
     */
    public static synchronized int queryRouterItemPower(Object router,
                                                        ItemStack first,
                                                        ItemStack second) {
        announceOnce();
        // Authentication boards are refused before any lookup, so they never get an endpoint and
        // always read 0.
        if (AFNItems.isAuthBoard(first) || AFNItems.isAuthBoard(second)) {
            logAuthRejectionOnce();
            return 0;
        }
        if (!containsBoard(first, second)) {
            return 0;
        }
        // A null context means a non-block-entity router, or one without a server-side level.
        RouterContext context = routerContext(router);
        if (context == null) {
            return 0;
        }
        RouterState state = stateFor(router, context);
        Endpoint endpoint = state.findItemInput(first, second);
        if (endpoint == null) {
            // The capacity check runs before the pair key is built, so a full router does no
            // copying work for new pairs.
            if (!state.canAddEndpoint()) {
                logCapacityOnce();
                return 0;
            }
            StackPairKey itemPair = new StackPairKey(first, second);
            Couple<RedstoneLinkNetworkHandler.Frequency> key = itemPair.networkKey();
            // An inactive pair returns 0 without being stored, so it is rebuilt and checked again
            // on every query.
            if (!itemPair.active()) {
                return 0;
            }
            endpoint = new Endpoint(context.level(), key, context.position(), true, true, router,
                    null);
            state.putItemInput(first, second, itemPair, endpoint);
            endpoint.register();
        }
        // The value is whatever the registry last delivered through setReceivedStrength; it stays
        // 0 until then.
        return endpoint.receivedStrength();
    }

    /**
     * Combines a router label's native redstone strength with AFN power on the same label and
     * returns the larger value.
     */
    public static synchronized int mergeRouterLabelPower(Object router,
                                                         String frequency,
                                                         int redstoneStrength) {
        announceOnce();
        RouterContext context = routerContext(router);
        if (context == null) {
            // Without a server-side context the native value passes through clamped; for example
            // 20 becomes 15.
            return clamp(redstoneStrength);
        }
        RouterState state = stateFor(router, context);
        LabelKey key = state.labelKey(frequency);
        if (key == null) {
            return clamp(redstoneStrength);
        }
        // Endpoints are keyed by the normalized label, so two raw strings that normalize to the
        // same text share one endpoint.
        Endpoint endpoint = state.labelInputs.get(key.normalized());
        if (endpoint == null) {
            if (!state.canAddEndpoint()) {
                logCapacityOnce();
                return clamp(redstoneStrength);
            }
            endpoint = new Endpoint(context.level(), key.key(), context.position(), true, true,
                    router, null);
            state.labelInputs.put(key.normalized(), endpoint);
            endpoint.register();
        }
        // Example: native 3 and AFN 9 give 9; native 12 and AFN 9 give 12.
        return Math.max(clamp(redstoneStrength), endpoint.receivedStrength());
    }

    /**
     * Reconciles the router's label outputs with the given map: missing labels are set to 0, and
     * present labels are updated or created.
     */
    public static synchronized void syncRouterLabelOutputs(Object router,
                                                           Map<String, Integer> outputs) {
        announceOnce();
        RouterContext context = routerContext(router);
        if (context == null) {
            clearRouter(router);
            return;
        }
        RouterState state = stateFor(router, context);
        Map<String, DesiredLabel> desired = new HashMap<>();
        for (Map.Entry<String, Integer> entry : outputs.entrySet()) {
            LabelKey key = state.labelKey(entry.getKey());
            // Null values count as 0. Labels at strength 0 or below are left out of desired, so
            // their endpoints fall to 0 in the next loop.
            int value = clamp(entry.getValue() == null ? 0 : entry.getValue());
            if (key != null && value > 0) {
                // When two raw labels normalize alike, the stronger one wins; for example 5 and 12
                // on the same normalized label give 12.
                desired.merge(key.normalized(), new DesiredLabel(key, value),
                        (left, right) -> left.strength() >= right.strength() ? left : right);
            }
        }
        // Stale outputs are only silenced, not closed, so their endpoints still count toward the
        // router's limit until the router is cleared.
        for (Map.Entry<String, Endpoint> entry : state.labelOutputs.entrySet()) {
            if (!desired.containsKey(entry.getKey())) {
                entry.getValue().setTransmittedStrength(0);
            }
        }
        for (DesiredLabel target : desired.values()) {
            LabelKey key = target.label();
            int value = target.strength();
            Endpoint endpoint = state.labelOutputs.get(key.normalized());
            if (endpoint == null) {
                if (!state.canAddEndpoint()) {
                    logCapacityOnce();
                    continue;
                }
                endpoint = new Endpoint(context.level(), key.key(), context.position(), false, true,
                        router, null);
                // The strength is set before register() so the first thing the registry sees is
                // the real value, with no separate update call.
                endpoint.setInitialTransmittedStrength(value);
                state.labelOutputs.put(key.normalized(), endpoint);
                endpoint.register();
            } else {
                endpoint.setTransmittedStrength(value);
            }
        }
    }

    /**
     * Takes every board frequency out of the router's native output map, mutating the caller's
     * map, and transmits those frequencies through bridge endpoints instead.
     */
    public static synchronized void syncRouterItemOutputs(Object router,
            Map<Couple<RedstoneLinkNetworkHandler.Frequency>, Integer> outputs) {
        announceOnce();
        RouterContext context = routerContext(router);
        if (context == null) {
            clearRouter(router);
            // Even when the router has no usable context, board entries are removed so the native
            // handler never transmits them.
            outputs.entrySet().removeIf(entry -> containsBoard(entry.getKey()));
            return;
        }
        RouterState state = stateFor(router, context);
        Map<StackPairKey, Integer> desired = new HashMap<>();
        Iterator<Map.Entry<Couple<RedstoneLinkNetworkHandler.Frequency>, Integer>> iterator =
                outputs.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Couple<RedstoneLinkNetworkHandler.Frequency>, Integer> entry = iterator.next();
            Couple<RedstoneLinkNetworkHandler.Frequency> nativeKey = entry.getKey();
            // Entries without any board stay in the map for the native router.
            if (nativeKey == null || !containsBoard(nativeKey)) {
                continue;
            }
            // Board frequencies are handled by the bridge instead of the native router.
            iterator.remove();
            // An auth board has already been removed at this point, so it is transmitted neither
            // natively nor through the bridge.
            if (containsAuthBoard(nativeKey)) {
                logAuthRejectionOnce();
                continue;
            }
            // Keys are memoized by the identity of the Frequency stacks, which avoids copying the
            // stacks on every sync.
            StackPairKey pair = state.itemOutputKey(
                    nativeKey.get(true).getStack(), nativeKey.get(false).getStack());
            if (!pair.active()) {
                continue;
            }
            int value = clamp(entry.getValue() == null ? 0 : entry.getValue());
            // Pairs that are equal by item and components are merged to their highest strength.
            desired.merge(pair, value, Math::max);
        }
        for (Map.Entry<StackPairKey, Endpoint> entry : state.itemOutputs.entrySet()) {
            if (!desired.containsKey(entry.getKey())) {
                entry.getValue().setTransmittedStrength(0);
            }
        }
        for (Map.Entry<StackPairKey, Integer> target : desired.entrySet()) {
            Endpoint endpoint = state.itemOutputs.get(target.getKey());
            if (endpoint == null) {
                if (!state.canAddEndpoint()) {
                    logCapacityOnce();
                    continue;
                }
                Couple<RedstoneLinkNetworkHandler.Frequency> key = target.getKey().networkKey();
                endpoint = new Endpoint(context.level(), key, context.position(), false, true,
                        router, null);
                endpoint.setInitialTransmittedStrength(target.getValue());
                state.itemOutputs.put(target.getKey(), endpoint);
                endpoint.register();
            } else {
                endpoint.setTransmittedStrength(target.getValue());
            }
        }
    }

    /**
     * Strips only authentication-board frequencies from a native output map; other boards are left
     * in place.
     */
    public static void removeUnsafeRouterOutputs(
            Map<Couple<RedstoneLinkNetworkHandler.Frequency>, Integer> outputs) {
        boolean removed = outputs.entrySet().removeIf(
                entry -> containsAuthBoard(entry.getKey()));
        if (removed) {
            logAuthRejectionOnce();
        }
    }

    /**
     * A null couple counts as containing no auth board. Otherwise both the first slot and the
     * second slot are checked.
     */
    public static boolean containsAuthBoard(
            Couple<RedstoneLinkNetworkHandler.Frequency> frequency) {
        if (frequency == null) {
            return false;
        }
        return AFNItems.isAuthBoard(frequency.get(true).getStack())
                || AFNItems.isAuthBoard(frequency.get(false).getStack());
    }

    private static boolean containsBoard(
            Couple<RedstoneLinkNetworkHandler.Frequency> frequency) {
        return frequency != null && (AFNItems.isBoard(frequency.get(true).getStack())
                || AFNItems.isBoard(frequency.get(false).getStack()));
    }

    /**
     * Closing the state unregisters every endpoint the router owns.
     */
    public static synchronized void clearRouter(Object router) {
        RouterState state = ROUTER_STATES.remove(router);
        if (state != null) {
            state.close();
        }
    }

    /**
     * Returns the router's state and rebuilds it when the router's level instance or position
     * changed, closing the old endpoints first.
     */
    private static RouterState stateFor(Object router, RouterContext context) {
        RouterState state = ROUTER_STATES.get(router);
        if (state != null && !state.matches(context)) {
            state.close();
            state = null;
        }
        if (state == null) {
            state = new RouterState(context.level(), context.position());
            ROUTER_STATES.put(router, state);
        }
        return state;
    }

    /**
     * Builds a snapshot of level and immutable position only for server-side block entities;
     * anything else returns null.
     */
    private static RouterContext routerContext(Object router) {
        if (!(router instanceof BlockEntity block)) {
            return null;
        }
        Level level = block.getLevel();
        if (level == null || level.isClientSide()) {
            return null;
        }
        return new RouterContext(level, block.getBlockPos().immutable());
    }

    // Invalid labels are cached as null so they are not validated again.
    private static LabelKey labelKey(String frequency) {
        if (frequency == null) {
            return null;
        }
        // containsKey is needed because null values are cached, and get alone cannot tell a cached
        // invalid label from a miss.
        if (LABEL_KEYS.containsKey(frequency)) {
            return LABEL_KEYS.get(frequency);
        }
        BoardSettings.Validation validation =
                BoardSettings.validate(frequency, false, List.of());
        if (!validation.valid() || validation.settings().frequency().isEmpty()) {
            LABEL_KEYS.put(frequency, null);
            return null;
        }
        // The label becomes a frequency board carrying the validated settings. The key pairs that
        // board with an empty stack, which is the couple a native link would use for the same
        // board in its first slot and nothing in its second.
        ItemStack board = new ItemStack((ItemLike) AFNItems.FREQUENCY_BOARD.get());
        board = BoardData.empty().withSettings(validation.settings()).applyTo(board);
        Couple<RedstoneLinkNetworkHandler.Frequency> key = Couple.create(
                RedstoneLinkNetworkHandler.Frequency.of(board),
                RedstoneLinkNetworkHandler.Frequency.of(ItemStack.EMPTY));
        // The stored normalized text comes from the validated settings, not the raw input string.
        LabelKey result = new LabelKey(validation.settings().frequency(), key);
        LABEL_KEYS.put(frequency, result);
        return result;
    }

    /**
     * Limits a value to the redstone range, for example -3 to 0 and 20 to 15.
     */
    private static int clamp(int signal) {
        return Math.max(0, Math.min(15, signal));
    }

    /**
     * Two accessors share a domain when they are the same object, or when both are Levels whose
     * root levels are identical or share a dimension key. Other accessors match only by identity.
     */
    private static boolean sameWorldDomain(LevelAccessor first, LevelAccessor second) {
        if (first == second) {
            return true;
        }
        if (!(first instanceof Level firstLevel) || !(second instanceof Level secondLevel)) {
            return false;
        }
        Level firstRoot = AFNLinkRange.rootLevel(firstLevel);
        Level secondRoot = AFNLinkRange.rootLevel(secondLevel);
        return firstRoot == secondRoot || firstRoot.dimension().equals(secondRoot.dimension());
    }

    private static void announceOnce() {
        if (!announced) {
            announced = true;
            DalteDex.LOGGER.info(
                    "CreateImprove detected: enabled AFN labeled-link and router compatibility");
        }
    }

    private static void logAuthRejectionOnce() {
        if (!authRejectionLogged) {
            authRejectionLogged = true;
            DalteDex.LOGGER.warn(
                    "Ignored an authentication frequency board in a CreateImprove router; "
                            + "its client-authored ghost rows are not a trusted credential source");
        }
    }

    private static void logCapacityOnce() {
        if (!capacityLogged) {
            capacityLogged = true;
            DalteDex.LOGGER.warn("A CreateImprove router exceeded AFN's {} compatibility "
                            + "endpoint limit; additional bridge nodes were ignored",
                    MAX_ENDPOINTS_PER_ROUTER);
        }
    }

    /**
     * Snapshot of the configuration a labeled link's endpoint was built for; the level is compared
     * by identity.
     */
    private record LabeledState(LevelAccessor level, BlockPos position, String frequency,
                                boolean receiver, Endpoint endpoint) {
        boolean matches(LevelAccessor eventLevel, BlockPos eventPosition, String eventFrequency,
                        boolean eventReceiver) {
            return level == eventLevel
                    && position.equals(eventPosition)
                    && Objects.equals(frequency, eventFrequency)
                    && receiver == eventReceiver;
        }

        void close() {
            if (endpoint != null) {
                endpoint.close();
            }
        }
    }

    /**
     * Per-router bookkeeping: endpoints by direction and kind, plus lookup caches for the stacks
     * the router passes in.
     */
    private static final class RouterState {
        private final LevelAccessor level;
        private final BlockPos position;
        private final Map<StackPairKey, Endpoint> itemInputs = new HashMap<>();
        /**
         * Groups input keys by their hash, so a lookup can scan candidates without first copying
         * the stacks into a new key.
         */
        private final Map<Integer, List<StackPairKey>> itemInputBuckets = new HashMap<>();
        /**
         * Two-level identity cache from the exact first and second stack objects to an endpoint;
         * it is only cleared in close().
         */
        private final IdentityHashMap<ItemStack, IdentityHashMap<ItemStack, Endpoint>>
                itemInputIdentities = new IdentityHashMap<>();
        private final Map<StackPairKey, Endpoint> itemOutputs = new HashMap<>();
        private final IdentityHashMap<ItemStack, IdentityHashMap<ItemStack, StackPairKey>>
                itemOutputIdentities = new IdentityHashMap<>();
        private final Map<String, Endpoint> labelInputs = new HashMap<>();
        private final Map<String, Endpoint> labelOutputs = new HashMap<>();
        /**
         * Per-router cache of label validation, including null results, kept apart from the global
         * LRU.
         */
        private final Map<String, LabelKey> configuredLabels = new HashMap<>();

        private RouterState(LevelAccessor level, BlockPos position) {
            this.level = level;
            this.position = position;
        }

        private boolean matches(RouterContext context) {
            return level == context.level() && position.equals(context.position());
        }

        /**
         * Counts all four maps; for example 100 + 100 + 50 + 5 = 255 still allows one more
         * endpoint, while 256 refuses it.
         */
        private boolean canAddEndpoint() {
            return itemInputs.size() + itemOutputs.size()
                    + labelInputs.size() + labelOutputs.size()
                    < MAX_ENDPOINTS_PER_ROUTER;
        }

        private LabelKey labelKey(String frequency) {
            if (configuredLabels.containsKey(frequency)) {
                return configuredLabels.get(frequency);
            }
            LabelKey key = CreateImproveCompatBridge.labelKey(frequency);
            configuredLabels.put(frequency, key);
            return key;
        }

        // Tries the exact stack instances first, then falls back to comparing item and components.
        private Endpoint findItemInput(ItemStack first, ItemStack second) {
            // Null slots map to ItemStack.EMPTY, so lookups by identity and additions by identity
            // agree on the key.
            ItemStack routerFirst = StackPairKey.emptyIfNull(first);
            ItemStack routerSecond = StackPairKey.emptyIfNull(second);
            IdentityHashMap<ItemStack, Endpoint> seconds =
                    itemInputIdentities.get(routerFirst);
            if (seconds != null) {
                Endpoint identityHit = seconds.get(routerSecond);
                if (identityHit != null) {
                    return identityHit;
                }
            }
            // The bucket index uses StackPairKey.hash, the same formula that backs hashCode, so a
            // bucket lines up with the stored keys.
            List<StackPairKey> bucket =
                    itemInputBuckets.get(StackPairKey.hash(first, second));
            if (bucket == null) {
                return null;
            }
            for (StackPairKey key : bucket) {
                if (key.matches(first, second)) {
                    Endpoint endpoint = itemInputs.get(key);
                    // A match found by comparison is remembered under these stack instances, so
                    // the next query with the same objects hits the identity path.
                    if (endpoint != null) {
                        itemInputIdentities
                                .computeIfAbsent(routerFirst, ignored -> new IdentityHashMap<>())
                                .put(routerSecond, endpoint);
                    }
                    return endpoint;
                }
            }
            return null;
        }

        /**
         * Registers the key in all three input structures, keeping map, bucket and identity cache
         * consistent with one another.
         */
        private void putItemInput(ItemStack first, ItemStack second, StackPairKey key,
                                  Endpoint endpoint) {
            itemInputs.put(key, endpoint);
            itemInputBuckets.computeIfAbsent(key.hashCode(), ignored -> new ArrayList<>()).add(key);
            itemInputIdentities
                    .computeIfAbsent(StackPairKey.emptyIfNull(first), ignored -> new IdentityHashMap<>())
                    .put(StackPairKey.emptyIfNull(second), endpoint);
        }

        /**
         * Returns a cached key for these stack instances or builds and caches one. Equal keys from
         * different instances still collapse in HashMaps through equals.
         */
        private StackPairKey itemOutputKey(ItemStack first, ItemStack second) {
            ItemStack routerFirst = StackPairKey.emptyIfNull(first);
            ItemStack routerSecond = StackPairKey.emptyIfNull(second);
            IdentityHashMap<ItemStack, StackPairKey> seconds = itemOutputIdentities
                    .computeIfAbsent(routerFirst, ignored -> new IdentityHashMap<>());
            StackPairKey cached = seconds.get(routerSecond);
            if (cached != null) {
                return cached;
            }
            StackPairKey key = new StackPairKey(routerFirst, routerSecond);
            seconds.put(routerSecond, key);
            return key;
        }

        /**
         * Every endpoint is closed before the maps are cleared, so none is dropped while still
         * registered.
         */
        private void close() {
            itemInputs.values().forEach(Endpoint::close);
            itemOutputs.values().forEach(Endpoint::close);
            labelInputs.values().forEach(Endpoint::close);
            labelOutputs.values().forEach(Endpoint::close);
            itemInputs.clear();
            itemInputBuckets.clear();
            itemInputIdentities.clear();
            itemOutputs.clear();
            itemOutputIdentities.clear();
            labelInputs.clear();
            labelOutputs.clear();
            configuredLabels.clear();
        }
    }

    /**
     * Immutable snapshot of an item pair that precomputes the hash, Create network key and AFN
     * activity once, at construction.
     */
    private static final class StackPairKey {
        private final ItemStack first;
        private final ItemStack second;
        private final int hash;
        private final Couple<RedstoneLinkNetworkHandler.Frequency> networkKey;
        private final boolean active;

        private StackPairKey(ItemStack first, ItemStack second) {
            this.first = one(first);
            this.second = one(second);
            this.hash = hash(this.first, this.second);
            this.networkKey = Couple.create(RedstoneLinkNetworkHandler.Frequency.of(this.first),
                    RedstoneLinkNetworkHandler.Frequency.of(this.second));
            // Whether AFN treats the pair as an active key is decided once and cached.
            this.active = AFNKey.compile(networkKey).active();
        }

        private Couple<RedstoneLinkNetworkHandler.Frequency> networkKey() {
            return networkKey;
        }

        private boolean active() {
            return active;
        }

        /**
         * Compares against the stored count-1 copies, so a difference in stack size never prevents
         * a match.
         */
        private boolean matches(ItemStack eventFirst, ItemStack eventSecond) {
            return ItemStack.isSameItemSameComponents(first, emptyIfNull(eventFirst))
                    && ItemStack.isSameItemSameComponents(second, emptyIfNull(eventSecond));
        }

        /**
         * Combines the two item-and-component hashes as 31 * first + second, with null slots
         * treated as empty.
         */
        private static int hash(ItemStack first, ItemStack second) {
            return 31 * ItemStack.hashItemAndComponents(emptyIfNull(first))
                    + ItemStack.hashItemAndComponents(emptyIfNull(second));
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            return object instanceof StackPairKey key
                    && ItemStack.isSameItemSameComponents(first, key.first)
                    && ItemStack.isSameItemSameComponents(second, key.second);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        // Single-item copy so the key ignores stack size and later changes to the source stack.
        private static ItemStack one(ItemStack stack) {
            if (stack == null || stack.isEmpty()) {
                return ItemStack.EMPTY;
            }
            ItemStack result = stack.copy();
            result.setCount(1);
            return result;
        }

        private static ItemStack emptyIfNull(ItemStack stack) {
            return stack == null ? ItemStack.EMPTY : stack;
        }
    }

    /**
     * A bridge node in the AFN network. It keeps its level and owner weakly, tracks enrollment,
     * attachment and liveness, and forwards received power to an optional callback.
     */
    private static final class Endpoint implements AFNExternalLinkable, AutoCloseable {
        private final WeakReference<LevelAccessor> level;
        private final Couple<RedstoneLinkNetworkHandler.Frequency> networkKey;
        private final BlockPos location;
        private final boolean listening;
        private final boolean networkAnchor;
        private final WeakReference<Object> owner;
        private final IntConsumer receiver;
        private int transmittedStrength;
        private int receivedStrength;
        private boolean enrolled;
        private boolean attached;
        /**
         * Becomes false on close, or when register finds the level already gone; it never returns
         * to true.
         */
        private boolean alive = true;

        private Endpoint(LevelAccessor level,
                         Couple<RedstoneLinkNetworkHandler.Frequency> networkKey,
                         BlockPos location,
                         boolean listening,
                         boolean networkAnchor,
                         Object owner,
                         IntConsumer receiver) {
            // Required arguments are checked eagerly, so a null level, key, location or owner
            // throws NullPointerException at construction.
            this.level = new WeakReference<>(Objects.requireNonNull(level));
            this.networkKey = Objects.requireNonNull(networkKey);
            this.location = Objects.requireNonNull(location).immutable();
            this.listening = listening;
            this.networkAnchor = networkAnchor;
            this.owner = new WeakReference<>(Objects.requireNonNull(owner));
            this.receiver = receiver;
        }

        /**
         * Enrolls at most once, and never after close, so repeated calls cannot register the same
         * endpoint twice.
         */
        private void register() {
            if (enrolled || !alive) {
                return;
            }
            LevelAccessor candidateLevel = level.get();
            if (candidateLevel == null) {
                alive = false;
                return;
            }
            enrolled = true;
            AFNNetworkRegistry.registerExternal(candidateLevel, this);
        }

        /**
         * Used only before register(); it stores the clamped value without notifying the registry.
         */
        private void setInitialTransmittedStrength(int signal) {
            transmittedStrength = clamp(signal);
        }

        /**
         * The registry is notified only when the clamped value actually changes and the endpoint
         * is enrolled, attached and alive. Otherwise the value is just stored for later reads.
         */
        private void setTransmittedStrength(int signal) {
            int clamped = clamp(signal);
            if (transmittedStrength == clamped) {
                return;
            }
            transmittedStrength = clamped;
            if (enrolled && attached && isAlive()) {
                LevelAccessor candidateLevel = level.get();
                if (candidateLevel != null) {
                    AFNNetworkRegistry.updateExternal(candidateLevel, this);
                }
            }
        }

        private int receivedStrength() {
            return receivedStrength;
        }

        @Override
        public int getTransmittedStrength() {
            // Listening endpoints never transmit, and a transmitting endpoint reports 0 while
            // detached from an AFN network.
            return !listening && attached ? transmittedStrength : 0;
        }

        @Override
        public void setReceivedStrength(int signal) {
            // Non-listening endpoints ignore incoming power. Unchanged values skip the callback,
            // and so does an owner that has been collected.
            if (!listening) {
                return;
            }
            int clamped = clamp(signal);
            if (receivedStrength == clamped) {
                return;
            }
            receivedStrength = clamped;
            if (receiver != null && owner.get() != null) {
                receiver.accept(clamped);
            }
        }

        @Override
        public boolean isListening() {
            return listening;
        }

        @Override
        public boolean isAlive() {
            // Reports false once the owner or level has been collected, even without close(), so
            // the registry can see the node is gone.
            return alive && owner.get() != null && level.get() != null;
        }

        @Override
        public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() {
            return networkKey;
        }

        @Override
        public BlockPos getLocation() {
            return location;
        }

        @Override
        public boolean activatesAfnNetwork() {
            return networkAnchor;
        }

        @Override
        public void setAfnNetworkAttached(boolean attached) {
            // Detaching zeroes any received power and tells the callback, so a receiver never
            // keeps power from a network it left.
            if (this.attached == attached) {
                return;
            }
            this.attached = attached;
            if (!attached && receivedStrength != 0) {
                receivedStrength = 0;
                if (receiver != null && owner.get() != null) {
                    receiver.accept(0);
                }
            }
        }

        @Override
        public void close() {
            // Idempotent: a second close does nothing.
            if (!alive) {
                return;
            }
            alive = false;
            if (enrolled) {
                enrolled = false;
                LevelAccessor candidateLevel = level.get();
                if (candidateLevel != null) {
                    AFNNetworkRegistry.unregisterExternal(candidateLevel, this);
                } else {
                    setAfnNetworkAttached(false);
                }
            }
        }
    }

    private record RouterContext(LevelAccessor level, BlockPos position) {
    }

    /**
     * A validated label: its normalized text and the Create frequency couple built from it.
     */
    private record LabelKey(String normalized,
                            Couple<RedstoneLinkNetworkHandler.Frequency> key) {
    }

    /**
     * The strongest requested output for one normalized label during a sync.
     */
    private record DesiredLabel(LabelKey label, int strength) {
    }
}
