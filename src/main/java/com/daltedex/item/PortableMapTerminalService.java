/*
 * Runs the server side of portable map terminals: a runtime per carried terminal per player, and a
 * runtime per block position for terminals hosted by map tables or placards. Event listeners,
 * inventory ticks and block hosts create these runtimes. Every public mutator checks permissions,
 * rewrites the stack's PortableMapTerminalData, and then calls reconcileNow so the runtime takes
 * up the new configuration at once. If long-range registration fails, the mutator switches
 * infiniteRange back off. Each runtime owns ChannelRuntimes that attach receivers and
 * transmitters, sample targets, evaluate output rules, publish payloads, sync with
 * AFNRemoteWakeService and write received values back into the stack. register must run once
 * before anything ticks.
 */
package com.daltedex.item;

import com.daltedex.AFNDataComponents;
import com.daltedex.AFNDiagnosticsConfig;
import com.daltedex.AFNItems;
import com.daltedex.DalteDex;
import com.daltedex.advancement.AFNAdvancements;
import com.daltedex.blueprint.BlueprintRuntime;
import com.daltedex.data.AccessLevel;
import com.daltedex.data.BoardData;
import com.daltedex.data.BoardTitle;
import com.daltedex.menu.PortableMapTerminalMenu;
import com.daltedex.network.AFNKey;
import com.daltedex.network.AFNLinkRange;
import com.daltedex.network.AFNLocationPayload;
import com.daltedex.network.AFNNetworkRegistry;
import com.daltedex.network.AFNWirelessPayload;
import com.daltedex.network.AFNWirelessPayloadArbitration;
import com.daltedex.network.AFNWirelessPayloadSnapshot;
import com.daltedex.network.AFNWirelessValue;
import com.daltedex.network.ManagedAfnReceiver;
import com.daltedex.network.ManagedAfnTransmitter;
import com.daltedex.network.MenuBoardSessions;
import com.daltedex.network.terminal.PortableMapTerminalPackets;
import com.daltedex.remote.AFNPhysicalStructureAdapter;
import com.daltedex.remote.AFNRemoteWakeService;
import com.daltedex.structured.StructuredRuleCompiler;
import com.daltedex.structured.StructuredRulesConfig;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class PortableMapTerminalService {
    /**
     * Spacing of the due sample in tickGroup. Channels are reconciled and targets resampled at
     * most every ten ticks, unless the data changed or forceReconcile is set.
     */
    public static final int TRACK_INTERVAL_TICKS = 10;
    /**
     * A squared distance, so 0.0625 corresponds to a quarter of a block.
     */
    public static final double TRACK_DISTANCE_EPSILON_SQUARED = 0.0625;
    /**
     * Upper bound on the entries addLocation puts into one location list, counting local, remote
     * and screen sources together.
     */
    public static final int MAX_VISIBLE_LOCATIONS = 64;
    public static final int TRANSMITTED_STRENGTH = 15;
    /**
     * keepMapViewer pushes viewerUntilTick to now plus 40. At twenty ticks per second, a viewer
     * that stops renewing keeps the runtime for about two seconds.
     */
    public static final int MAP_VIEWER_LEASE_TICKS = 40;
    /**
     * Runtime.tick recomputes its display fingerprint no more often than every 20 ticks and pushes
     * a snapshot to the player only when the fingerprint changed.
     */
    private static final int HELD_DISPLAY_PUSH_INTERVAL_TICKS = 20;

    /**
     * The all-zero UUID is the sentinel that valid() rejects. It is also written in place of ids
     * and generations stripped from public views.
     */
    private static final UUID NIL = new UUID(0L, 0L);
    /** The authoritative tick thread is the only mutation path. */
    private static final Map<ServerPlayer, Map<UUID, Runtime>> RUNTIMES =
            Collections.synchronizedMap(new IdentityHashMap<>());
    /** Loaded map-table execution also runs on the same authoritative server tick. */
    private static final Map<NavigationHostKey, NavigationRuntime> NAVIGATION_RUNTIMES = new HashMap<>();
    /**
     * Guards register so that a repeated call does not subscribe the listeners twice.
     */
    private static boolean registered;
    /**
     * Process-wide count of diagnostic log lines. diagnostic stops logging once it reaches 512 and
     * never resets it.
     */
    private static int wirelessDiagnosticLines;

    private PortableMapTerminalService() {}

    /**
     * synchronized makes the check and set of registered atomic, so two racing callers still add
     * the six listeners only once.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(PortableMapTerminalService::onServerTick);
        NeoForge.EVENT_BUS.addListener(PortableMapTerminalService::onLogin);
        NeoForge.EVENT_BUS.addListener(PortableMapTerminalService::onLogout);
        NeoForge.EVENT_BUS.addListener(PortableMapTerminalService::onClone);
        NeoForge.EVENT_BUS.addListener(PortableMapTerminalService::onChangedDimension);
        NeoForge.EVENT_BUS.addListener(PortableMapTerminalService::onServerStopping);
    }

    /** Loaded map table receiver/navigation runtime. */
    public static void navigationTableTick(ServerLevel level, BlockPos position, ItemStack stack) {
        // Client-side levels never get a runtime. The key uses an immutable copy of the position,
        // so a mutable BlockPos from the caller cannot change the map key later.
        if (level == null || level.isClientSide || position == null) {
            return;
        }
        NavigationHostKey key = new NavigationHostKey(level, position.immutable());
        NavigationRuntime existing = NAVIGATION_RUNTIMES.get(key);
        // Only a terminal item drives a runtime here. Any other content, including an empty slot,
        // falls through and tears down an existing runtime.
        if (stack != null && !stack.isEmpty()
                && stack.getItem() == AFNItems.PORTABLE_MAP_TERMINAL.get()) {
            // ensureIdentity gives the stack an id if it has none, so the runtime can be keyed by
            // a stable device id.
            PortableMapTerminalData data = PortableMapTerminalData.ensureIdentity(stack);
            // A map-table terminal must be able to receive and needs a valid id and a compilable
            // frequency pair. Otherwise it is handled as removed, which closes the runtime and
            // drops its remote device entry.
            if (!valid(data.id()) || !data.mode().canReceive() || !validKey(data.frequencyKey())) {
                navigationTableItemRemoved(level, position, stack);
                return;
            }
            // A different terminal now sits at this anchor. The old runtime is removed with an
            // EMPTY stack, so only the old runtime's own id is deregistered before a new runtime
            // is created.
            if (existing != null && !existing.deviceId.equals(data.id())) {
                navigationTableItemRemoved(level, position, ItemStack.EMPTY);
                existing = null;
            }
            if (existing == null) {
                existing = new NavigationRuntime(data.id());
                NAVIGATION_RUNTIMES.put(key, existing);
            }
            // tick returns false when the stack no longer matches or no channel survives
            // reconciliation. The entry is dropped, and the next host tick builds a fresh runtime.
            if (!existing.tick(level, key.position, stack, data)) {
                NAVIGATION_RUNTIMES.remove(key);
            }
            return;
        }
        // No terminal is present any more, so the runtime is closed and its remote registration
        // removed.
        if (existing != null) {
            navigationTableItemRemoved(level, position, ItemStack.EMPTY);
        }
    }

    /** Applies the freshly generated installation Owner/ACL to an embedded terminal. */
    public static CompoundTag bindBlueprintCredentials(
            CompoundTag original,
            UUID owner,
            String ownerName,
            Map<UUID, AccessLevel> acl,
            boolean installationLocked
    ) {
        // A blueprint terminal must end up owned, so a null tag or an invalid owner throws
        // IllegalArgumentException instead of producing an unowned copy.
        if (original == null || !valid(owner)) {
            throw new IllegalArgumentException("Invalid blueprint terminal Owner");
        }
        // All edits go to a copy, so the caller's tag stays as it was.
        CompoundTag result = original.copy();
        // A pasted terminal receives a fresh identity.
        result.remove("id");
        // The long-range flag, owner generation and revision are cleared so that none of them
        // carries over from the source terminal. Long range has to be enabled again through
        // enableBlueprintNavigationLongSignal.
        result.remove("infinite");
        result.remove("remote_owner_generation");
        result.remove("revision");
        result.putUUID("owner", owner);
        result.remove("acl");
        // ACL rows skip invalid player ids, null access levels and the new owner. The 64-entry
        // limit applies after this filtering: a map of 65 entries that includes the owner yields
        // 64 rows and passes.
        ListTag assignedAcl = new ListTag();
        if (acl != null) {
            acl.forEach((player, access) -> {
                if (valid(player) && access != null && !owner.equals(player)) {
                    CompoundTag row = new CompoundTag();
                    row.putUUID("player", player);
                    row.putString("access", access.serializedName());
                    assignedAcl.add(row);
                }
            });
        }
        if (assignedAcl.size() > 64) {
            throw new IllegalArgumentException("Too many blueprint terminal ACL entries");
        }
        if (!assignedAcl.isEmpty()) {
            result.put("acl", assignedAcl);
        }
        // Both board slots must parse, or the whole bind fails. Unauthenticated slots are only
        // re-serialized through toTag, while authenticated boards get the new owner, owner name,
        // ACL and lock flag and keep frequency, aliases, match mode and title.
        for (String key : List.of("first", "second")) {
            PortableMapTerminalData.Slot slot =
                    PortableMapTerminalData.Slot.fromTag(result.getCompound(key)).orElseThrow(
                            () -> new IllegalArgumentException("Invalid blueprint terminal frequency")
                    );
            if (!slot.authenticated()) {
                result.put(key, slot.toTag());
                continue;
            }
            BoardData old = slot.board();
            BoardData assigned = new BoardData(
                    old.frequency(), old.crossLayer(), old.aliases(), old.matchMode(), old.customTitle(),
                    Optional.of(owner), ownerName, acl == null ? Map.of() : acl, Map.of(),
                    installationLocked, old.legacyAliasOverflow()
            );
            // The rebuilt slot is marked present and authenticated, because only authenticated
            // slots reach this point.
            result.put(key, new PortableMapTerminalData.Slot(true, true, assigned).toTag());
        }
        // Each channel tag has the same layout as the top-level tag and is bound recursively. Its
        // channel_id is then removed so the pasted channel does not reuse the source channel's id.
        ListTag channels = result.getList("channels", Tag.TAG_COMPOUND);
        for (int index = 0; index < channels.size(); index++) {
            CompoundTag channel = bindBlueprintCredentials(
                    channels.getCompound(index), owner, ownerName, acl, installationLocked
            );
            channel.remove("channel_id");
            channels.set(index, channel);
        }
        // The cached aggregate flags, which inventoryTick and scanInventory read straight from the
        // tag, are removed so the pasted terminal does not look active or long-range from stale
        // values.
        result.remove("any_active");
        result.remove("any_infinite");
        return result;
    }

    /**
     * Removes credentials and live runtime state. User preferences and favorites remain.
     */
    public static CompoundTag stripBlueprintCredentials(CompoundTag original) {
        // A null tag passes through as null. Otherwise the same identity and runtime keys that the
        // bind step replaces are removed here without replacement.
        if (original == null) {
            return null;
        }
        CompoundTag result = original.copy();
        result.remove("id");
        result.remove("owner");
        result.remove("acl");
        result.remove("infinite");
        result.remove("remote_owner_generation");
        result.remove("revision");
        // Only credential fields are stripped from each slot. The board's frequency and other
        // settings stay, so the blueprint keeps the terminal's tuning.
        for (String key : List.of("first", "second")) {
            if (!result.contains(key, Tag.TAG_COMPOUND)) {
                continue;
            }
            CompoundTag slot = result.getCompound(key);
            slot.remove("owner");
            slot.remove("owner_name");
            slot.remove("acl");
            slot.remove("locked");
        }
        // Channel tags are stripped recursively, and their channel_id is removed as in the bind
        // path.
        ListTag channels = result.getList("channels", Tag.TAG_COMPOUND);
        for (int index = 0; index < channels.size(); index++) {
            CompoundTag channel = stripBlueprintCredentials(channels.getCompound(index));
            channel.remove("channel_id");
            channels.set(index, channel);
        }
        result.remove("any_active");
        result.remove("any_infinite");
        return result;
    }

    /**
     * Enables the long signal of a map-table terminal placed by a blueprint.
     *
     * <p>The stack is only changed after the authorization and quota checks have passed; if the
     * remote registration fails, the previous configuration is restored.
     */
    public static boolean enableBlueprintNavigationLongSignal(
            ServerLevel level,
            BlockPos position,
            ItemStack stack,
            BlueprintRuntime.Admission admission
    ) {
        // Only a real terminal stack with an admission can be enabled. Every other input returns
        // false without touching the stack.
        if (level == null || position == null || admission == null
                || stack == null || stack.isEmpty()
                || stack.getItem() != AFNItems.PORTABLE_MAP_TERMINAL.get()) {
            return false;
        }
        // previous is kept unchanged so it can be written back if registration fails.
        PortableMapTerminalData previous = PortableMapTerminalData.ensureIdentity(stack);
        // remoteCredential returns null unless an authentication board is ready, every
        // authenticated slot has an owner and a frequency, and the frequency pair is valid.
        RemoteCredential credential = remoteCredential(previous);
        // The admission must allow the primary owner at this position, and every quota claim must
        // belong to the admission owner. For example, two authenticated boards owned by different
        // players produce a second claim that fails this test.
        if (credential == null || !previous.mode().canReceive()
                || !admission.allows(level, position, credential.primaryOwner())
                || credential.quotaClaims().stream().anyMatch(owner -> !admission.owner().equals(owner))) {
            return false;
        }
        // The quota replacement is validated before the stack is changed, so a rejected claim
        // leaves the terminal untouched.
        if (!AFNRemoteWakeService.validateRegisteredClaimReplacement(
                level.getServer(), previous.id(), credential.quotaClaims()).accepted()) {
            return false;
        }
        // The candidate carries the admission's generation and long range. It is applied and
        // ticked at once so that syncRemote attempts registration right away.
        PortableMapTerminalData candidate = previous.withRemoteOwnerGeneration(admission.generation())
                .withInfiniteRange(true);
        candidate.applyTo(stack);
        navigationTableTick(level, position, stack);
        NavigationRuntime runtime = NAVIGATION_RUNTIMES.get(new NavigationHostKey(level, position));
        // Success needs a runtime for this same device that reports remoteRegistered. The host
        // block entity is then marked changed so the new stack data is saved, and sendBlockUpdated
        // pushes the state to clients.
        if (runtime != null && runtime.deviceId.equals(candidate.id()) && runtime.remoteRegistered) {
            BlockEntity host = level.getBlockEntity(position);
            if (host != null) {
                host.setChanged();
            }
            BlockState state = level.getBlockState(position);
            level.sendBlockUpdated(position, state, state, Block.UPDATE_CLIENTS);
            return true;
        }

        // A runtime that exists without a confirmed registration drops whatever partial
        // registration it holds before the configuration is rolled back.
        if (runtime != null && runtime.deviceId.equals(candidate.id())) {
            runtime.removeRemoteRegistration();
        }
        // Registration failed: restore the previous configuration.
        previous.applyTo(stack);
        // Ticking again with the restored data lets the runtime settle back onto the previous
        // configuration.
        navigationTableTick(level, position, stack);
        return false;
    }

    public static void navigationTableItemRemoved(ServerLevel level, BlockPos position, ItemStack oldStack) {
        if (level == null || level.isClientSide || position == null) {
            return;
        }
        // The runtime is removed from the map before closing, so a re-entrant tick during close
        // cannot find it.
        BlockPos anchor = position.immutable();
        NavigationRuntime runtime = NAVIGATION_RUNTIMES.remove(new NavigationHostKey(level, anchor));
        UUID stackDeviceId = stackId(oldStack);
        if (runtime != null) {
            UUID runtimeDeviceId = runtime.deviceId;
            // close(true) flushes pending receptions into the old stack and removes the remote
            // directory entry. The anchor-based removeDevice then clears the device at this
            // position in the wake service.
            runtime.close(true);
            AFNRemoteWakeService.removeDevice(level, runtimeDeviceId, anchor);
        }
        // The removed stack may carry another identity than the runtime at this anchor.
        if (valid(stackDeviceId) && (runtime == null || !stackDeviceId.equals(runtime.deviceId))) {
            AFNRemoteWakeService.removeDevice(level, stackDeviceId, anchor);
        }
    }

    /** Destination of a currently receiving loaded map-table endpoint, otherwise null. */
    public static Vec3 navigationTableTarget(ServerLevel level, BlockPos position) {
        // The returned target is the position cached by NavigationRuntime.tick from the selected
        // channel's received payload, or null when nothing is received.
        if (level == null || position == null) {
            return null;
        }
        NavigationRuntime runtime = NAVIGATION_RUNTIMES.get(new NavigationHostKey(level, position.immutable()));
        return runtime == null ? null : runtime.target();
    }

    /**
     * Ticks the runtime of a terminal mounted on a placard and returns its visible locations.
     */
    public static List<LocationSample> placardTick(
            ServerLevel level,
            BlockPos position,
            ItemStack stack,
            PortableMapTerminalData data
    ) {
        // Unlike navigationTableTick, nothing here checks for null: level, position and data must
        // be non-null.
        NavigationHostKey key = new NavigationHostKey(level, position.immutable());
        NavigationRuntime runtime = NAVIGATION_RUNTIMES.get(key);
        // A placard needs at least one channel whose frequency pair compiles. Otherwise it is
        // handled as removed and shows no locations.
        if (data.channels().stream().noneMatch(channel -> validKey(Couple.create(channel.first().toFrequency(),
                channel.second().toFrequency())))) {
            navigationTableItemRemoved(level, position, stack);
            return List.of();
        }
        // A different device at the same anchor replaces the old runtime, as in
        // navigationTableTick.
        if (runtime != null && !runtime.deviceId.equals(data.id())) {
            navigationTableItemRemoved(level, position, ItemStack.EMPTY);
            runtime = null;
        }
        if (runtime == null) {
            // Setting placard makes NavigationRuntime.tick pass send=true and navigation=false. A
            // placard therefore transmits and keeps all channels, while a map table only receives
            // on its selected channel.
            runtime = new NavigationRuntime(data.id());
            runtime.placard = true;
            NAVIGATION_RUNTIMES.put(key, runtime);
        }
        // A runtime that stops, for example because no channel has a valid frequency pair, is
        // forgotten and yields an empty list.
        if (!runtime.tick(level, position, stack, data)) {
            NAVIGATION_RUNTIMES.remove(key);
            return List.of();
        }
        return runtime.mountedLocations();
    }

    /**
     * Transfers exclusive runtime ownership from player inventory tick to a placard BlockEntity.
     */
    static void handoffToPlacard(ServerPlayer player, UUID id) {
        // The player's runtime is closed with unregister, so its receivers, transmitters and
        // remote entry are released. The placard's NavigationRuntime then registers again from its
        // own position when the placard ticks.
        closeRuntime(player, id, true);
    }

    public static void navigationTableChunkUnloaded(ServerLevel level, ChunkPos chunk) {
        if (level == null || chunk == null) {
            return;
        }
        // An explicit iterator allows removing entries while walking the map.
        Iterator<Map.Entry<NavigationHostKey, NavigationRuntime>> iterator =
                NAVIGATION_RUNTIMES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<NavigationHostKey, NavigationRuntime> entry = iterator.next();
            NavigationHostKey key = entry.getKey();
            // Levels are compared by reference, and the chunk is derived from the stored anchor
            // position.
            if (key.level == level && new ChunkPos(key.position).equals(chunk)) {
                iterator.remove();
                // close(false) only unregisters the live target in the wake service and keeps the
                // directory entry, so the device stays known while its chunk is unloaded.
                entry.getValue().close(false);
            }
        }
    }

    public static boolean isOwnedInventory(ServerPlayer player, ItemStack stack) {
        if (player == null || stack == null || stack.isEmpty() || stack.getItem() != AFNItems.PORTABLE_MAP_TERMINAL.get()) {
            return false;
        }
        // ensureIdentity may assign an id, so the stack compared below is one whose id is already
        // settled.
        PortableMapTerminalData data = PortableMapTerminalData.ensureIdentity(stack);
        Match match = find(player, data.id());
        // The stack must be the exact instance found and the only one with this id. With two
        // copies, count is 2 and neither copy counts as owned.
        return match.count == 1 && match.stack == stack;
    }

    /** Placard stack takes precedence, then the unique inventory stack; duplicate IDs are never guessed. */
    public static ItemStack resolveInventoryStack(ServerPlayer player, UUID id) {
        // A terminal mounted on a placard the player is viewing takes precedence over any
        // inventory copy.
        ItemStack mounted = PortableMapTerminalPlacard.resolve(player, id);
        if (!mounted.isEmpty()) {
            return mounted;
        }
        Match match = find(player, id);
        // With two or more inventory copies of one id, EMPTY is returned, so no operation picks
        // one of the duplicates arbitrarily.
        if (match.count > 0) {
            return match.count == 1 ? match.stack : ItemStack.EMPTY;
        }
        return ItemStack.EMPTY;
    }

    /**
     * Returns the stack's data with a live value filled into every channel that has a target, or
     * null if the terminal cannot be resolved.
     */
    public static PortableMapTerminalData snapshot(ServerPlayer player, UUID id) {
        ItemStack stack = resolveInventoryStack(player, id);
        if (stack.isEmpty()) {
            return null;
        }
        PortableMapTerminalData data = PortableMapTerminalData.ensureIdentity(stack);
        // For a placard, the runtime lives in NAVIGATION_RUNTIMES under the viewed placard's
        // position. For a carried terminal, it lives in the player's RUNTIMES entry.
        boolean mounted = PortableMapTerminalPlacard.resolve(player, id) == stack;
        BlockPos mountedPosition = mounted ? PortableMapTerminalPlacard.viewerPosition(player) : null;
        Map<UUID, Runtime> held = RUNTIMES.get(player);
        TerminalRuntimeGroup runtime = mountedPosition == null
                ? (held == null ? null : held.get(id))
                : NAVIGATION_RUNTIMES.get(new NavigationHostKey(player.serverLevel(), mountedPosition));
        for (int index = 0; index < data.channels().size(); index++) {
            PortableMapTerminalData.Channel row = data.channels().get(index);
            // Only channels with a target get a live value. Channels driven by raw text keep their
            // stored value.
            if (row.target().kind() != PortableMapTerminalData.Target.Kind.NONE) {
                TerminalRuntimeGroup.ChannelRuntime actor =
                        runtime == null ? null : runtime.channels.get(row.id());
                AFNWirelessValue value;
                // The runtime's sampled input is used only if that runtime still tracks the same
                // target. Otherwise a fresh sample is taken, so a just-changed target never shows
                // the previous target's position.
                if (actor != null && actor.data.target().equals(row.target())) {
                    // Reuse the runtime's last sampled target input.
                    value = actor.targetInput;
                } else {
                    // A placard samples relative to its block position, and a carried terminal
                    // relative to the player.
                    TargetSample sampled = mountedPosition == null
                            ? sampleTarget(player, row.target())
                            : sampleMountedTarget(player.serverLevel(), mountedPosition, row.target());
                    value = sampled == null ? null : AFNLocationPayload.value(sampled.position());
                }
                // channelValueView returns new data for each index. An unsampleable target shows
                // as an empty string rather than the stored text.
                data = data.channelValueView(index, value == null ? "" : AFNWirelessValue.asText(value));
            }
        }
        return data;
    }

    public static Map<UUID, Integer> channelActivity(ServerPlayer player, UUID id) {
        if (player == null || id == null) {
            return Map.of();
        }
        ItemStack stack = resolveInventoryStack(player, id);
        if (stack.isEmpty()) {
            return Map.of();
        }
        // The runtime is resolved in the same way as in snapshot: the placard's navigation runtime
        // when mounted, otherwise the player's runtime.
        BlockPos mountedPosition = PortableMapTerminalPlacard.resolve(player, id) == stack
                ? PortableMapTerminalPlacard.viewerPosition(player) : null;
        Map<UUID, Runtime> held = RUNTIMES.get(player);
        TerminalRuntimeGroup runtime = mountedPosition == null ? held == null ? null : held.get(id)
                : NAVIGATION_RUNTIMES.get(new NavigationHostKey(player.serverLevel(), mountedPosition));
        if (runtime == null) {
            return Map.of();
        }
        LinkedHashMap<UUID, Integer> result = new LinkedHashMap<>();
        // Only channels the runtime tracks appear, so a channel whose frequency pair is invalid
        // has no entry. Each value is the strongest signal clamped to 0..15.
        for (Map.Entry<UUID, TerminalRuntimeGroup.ChannelRuntime> entry : runtime.channels.entrySet()) {
            result.put(entry.getKey(), entry.getValue().actualActivity());
        }
        return Map.copyOf(result);
    }

    public static PortableMapTerminalData publicUseView(PortableMapTerminalData data) {
        // Passing no viewer means every channel's raw value is blanked in the public view.
        return publicUseView(data, null);
    }

    /** Public screen snapshot without board credentials; channel values are shown only to a viewer. */
    public static PortableMapTerminalData publicUseView(PortableMapTerminalData data, UUID viewer) {
        if (data == null) {
            return null;
        }
        // Every channel loses its board slots, owner generation and output rules, and middle-click
        // is reported as enabled. Name, mode, target, range, active flag and signal strength stay
        // visible.
        ArrayList<PortableMapTerminalData.Channel> channels = new ArrayList<>(data.channels().size());
        for (int index = 0; index < data.channels().size(); index++) {
            PortableMapTerminalData.Channel channel = data.channels().get(index);
            channels.add(new PortableMapTerminalData.Channel(
                    channel.id(), channel.name(), PortableMapTerminalData.Slot.empty(),
                    PortableMapTerminalData.Slot.empty(), channel.mode(), channel.infiniteRange(),
                    channel.active(), true, channel.target(), channel.signalStrength(), NIL,
                    viewer == null ? "" : channel.rawValue(), "", channel.externalMouseDisabled()
            ));
        }
        // selectedChannel must be a valid index into the channel list, because get throws
        // otherwise.
        PortableMapTerminalData.Channel selected = channels.get(data.selectedChannel());
        // The top-level view has no owner, an empty ACL, NIL generation and blank output syntax.
        // Its value is the selected channel's value after the viewer blanking above.
        return new PortableMapTerminalData(
                data.id(), data.customName(), PortableMapTerminalData.Slot.empty(),
                PortableMapTerminalData.Slot.empty(), data.mode(), data.infiniteRange(), data.active(),
                true, null, Map.of(), data.target(), data.favorites(), data.revision(),
                data.signalStrength(), data.mapRotation(), data.mapViewportDimension(),
                data.mapCenterX(), data.mapCenterZ(), data.mapWorldSpan(), NIL,
                data.mapEntityMask(), channels, data.selectedChannel(), selected.rawValue(), "",
                data.externalMouseDisabled()
        );
    }

    /** Configuration view with each authenticated board reduced to what the player may see. */
    public static PortableMapTerminalData configurationView(PortableMapTerminalData data, UUID player) {
        // Unlike publicUseView, the boards are kept but each authenticated board is passed through
        // BoardData.configurationView for this player. Owner generations are still replaced by
        // NIL.
        ArrayList<PortableMapTerminalData.Channel> channels = new ArrayList<>(data.channels().size());
        for (PortableMapTerminalData.Channel channel : data.channels()) {
            channels.add(new PortableMapTerminalData.Channel(
                    channel.id(), channel.name(), boardView(channel.first(), player),
                    boardView(channel.second(), player), channel.mode(), channel.infiniteRange(),
                    channel.active(), channel.middleClickEnabled(), channel.target(),
                    channel.signalStrength(), NIL, channel.rawValue(), channel.outputSyntax(),
                    channel.externalMouseDisabled()
            ));
        }
        // The top-level fields mirror the selected row of the rebuilt list, so they already carry
        // the reduced boards. Owner and ACL are left out.
        PortableMapTerminalData.Channel row = channels.get(data.selectedChannel());
        return new PortableMapTerminalData(
                data.id(), row.name(), row.first(), row.second(), row.mode(), row.infiniteRange(),
                row.active(), row.middleClickEnabled(), null, Map.of(), row.target(),
                data.favorites(), data.revision(), row.signalStrength(), data.mapRotation(),
                data.mapViewportDimension(), data.mapCenterX(), data.mapCenterZ(), data.mapWorldSpan(),
                row.remoteOwnerGeneration(), data.mapEntityMask(), channels, data.selectedChannel(),
                row.rawValue(), row.outputSyntax(), row.externalMouseDisabled()
        );
    }

    private static PortableMapTerminalData.Slot boardView(PortableMapTerminalData.Slot slot, UUID player) {
        // An unauthenticated slot is returned unchanged, and only authenticated boards are
        // reduced.
        return !slot.authenticated() ? slot : new PortableMapTerminalData.Slot(true, true,
                slot.board().configurationView(player));
    }

    public static boolean isActive(ServerPlayer player, UUID id) {
        // snapshot returns null when the terminal cannot be resolved, which reads as inactive.
        PortableMapTerminalData data = snapshot(player, id);
        return data != null && data.active();
    }

    /**
     * Keeps the runtime of a terminal alive while its map is being viewed.
     */
    public static boolean keepMapViewer(ServerPlayer player, UUID id) {
        if (player == null || !valid(id)) {
            return false;
        }
        ItemStack stack = resolveInventoryStack(player, id);
        if (stack.isEmpty()) {
            return false;
        }
        PortableMapTerminalData data = PortableMapTerminalData.ensureIdentity(stack);
        // canUse only rejects null arguments and spectators, so any other player who resolves the
        // stack may renew the lease.
        if (!canUse(player, data)) {
            return false;
        }
        // A placard-mounted terminal is kept alive by the placard's own viewed tick, and no player
        // runtime is created for it.
        if (PortableMapTerminalPlacard.resolve(player, id) == stack) {
            PortableMapTerminalPlacard.tickViewed(player);
            return true;
        }
        Map<UUID, Runtime> runtimes = RUNTIMES.computeIfAbsent(player, ignored -> new LinkedHashMap<>());
        Runtime runtime = runtimes.computeIfAbsent(id, Runtime::new);
        // wasViewing is read before the lease is extended, so a viewer that starts after an
        // expired lease forces a full reconcile on the next tick.
        boolean wasViewing = runtime.viewerUntilTick >= player.serverLevel().getGameTime();
        // This only extends the lease; it expires on its own when no longer renewed.
        runtime.viewerUntilTick = Math.max(runtime.viewerUntilTick,
                player.serverLevel().getGameTime() + MAP_VIEWER_LEASE_TICKS);
        if (!wasViewing) {
            runtime.forceReconcile = true;
        }
        return true;
    }

    /** Immediate release when the placard GUI closes; expiry merely handles abnormal disappearance. */
    public static void endPlacardMapViewer(ServerPlayer player, UUID id) {
        if (player == null || !valid(id)) {
            return;
        }
        Map<UUID, Runtime> runtimes = RUNTIMES.get(player);
        Runtime runtime = runtimes == null ? null : runtimes.get(id);
        if (runtime != null) {
            // Zeroing the lease lets Runtime.tick close the runtime on its next pass, unless a
            // channel is active or the terminal is held.
            runtime.viewerUntilTick = 0L;
            runtime.forceReconcile = true;
        }
    }

    /**
     * Called for each stack. This method only creates a Runtime entry, and onServerTick does the
     * actual ticking.
     */
    public static void inventoryTick(ServerPlayer player, ItemStack stack) {
        if (player == null || stack == null || stack.isEmpty() || stack.getItem() != AFNItems.PORTABLE_MAP_TERMINAL.get()) {
            return;
        }
        // Assign an identity lazily.
        CompoundTag tag = stack.get(AFNDataComponents.PORTABLE_TERMINAL_DATA);
        if (tag == null || !tag.hasUUID("id")) {
            PortableMapTerminalData.ensureIdentity(stack);
            tag = stack.get(AFNDataComponents.PORTABLE_TERMINAL_DATA);
            // The new id is broadcast at once so the client copy of the stack carries the same
            // identity.
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
        }
        if (tag == null || !tag.hasUUID("id")) {
            return;
        }
        UUID id = tag.getUUID("id");
        if (!valid(id)) {
            return;
        }
        // A terminal the player holds, or views on a placard, keeps a runtime when any channel can
        // receive, even if no channel is active.
        boolean heldReceiver = isHeldTerminal(player, stack, id) && hasReceivingChannel(tag);
        // The aggregate booleans are read from the tag so idle inventory does not need a full parse.
        boolean optedIn = tag.getBoolean("any_active") || tag.getBoolean("active")
                || (isHeldTerminal(player, stack, id)
                && (tag.getBoolean("any_infinite") || tag.getBoolean("infinite")));
        // Idle terminals return here without a full parse of their data.
        if (!optedIn && !heldReceiver) {
            return;
        }

        // The check runs under the map's lock. A terminal that already has a runtime returns
        // before the more costly parse below.
        synchronized (RUNTIMES) {
            Map<UUID, Runtime> runtimes = RUNTIMES.get(player);
            if (runtimes != null && runtimes.containsKey(id)) {
                return;
            }
        }
        PortableMapTerminalData data = PortableMapTerminalData.from(stack);
        boolean usable = canUse(player, data);
        // Together with the next check, this skips every unusable terminal. An unusable active or
        // long-range terminal that is not a held receiver fails here, and an unusable held
        // receiver fails below.
        if (((tag.getBoolean("active") || tag.getBoolean("infinite")) && !usable) && !heldReceiver) {
            return;
        }
        if (heldReceiver && !usable) {
            return;
        }
        RUNTIMES.computeIfAbsent(player, ignored -> new LinkedHashMap<>())
                .computeIfAbsent(id, Runtime::new);
    }

    /**
     * Returns an empty string on success, or the translation key of the rejection.
     */
    public static String applyConfiguration(
            ServerPlayer player,
            UUID id,
            PortableMapTerminalData requested,
            boolean valueEdited
    ) {
        // The form must name the same terminal that is being resolved, and spectators cannot
        // configure.
        if (player == null || player.isSpectator() || requested == null || !valid(id) || !id.equals(requested.id())) {
            return "message.create_afn.portable_terminal.invalid_target";
        }
        ItemStack stack = resolveInventoryStack(player, id);
        if (stack.isEmpty()) {
            return "message.create_afn.portable_terminal.invalid_target";
        }
        PortableMapTerminalData current = PortableMapTerminalData.ensureIdentity(stack);
        int originalSelection = current.selectedChannel();
        // The form selects its channel by id, not by index. If that channel was removed meanwhile,
        // the lookup gives -1 and the write is rejected as a revision conflict.
        int requestedIndex = current.channelIndex(requested.selectedChannelId());
        if (requestedIndex < 0) {
            return "message.create_afn.portable_terminal.revision_conflict";
        }
        // Selecting the requested channel makes current's top-level fields describe that channel,
        // so the permission checks and edits below apply to it.
        current = current.withSelectedChannel(requestedIndex);
        if (!canOperate(player, current)) {
            return "message.create_afn.no_write_permission";
        }
        if (valueEdited && receivingValue(player, id, current)) {
            return "message.create_afn.portable_terminal.receiving_value";
        }
        // && binds tighter than ||, so this rejects either an edited value longer than the maximum
        // or non-blank output syntax that does not compile. Invalid syntax is rejected even when
        // the value was not edited.
        if (valueEdited
                && requested.rawValue().length() > PortableMapTerminalData.maximumValueLength()
                || !requested.outputSyntax().isBlank()
                && !StructuredRuleCompiler
                .compileMulti(requested.outputSyntax(), StructuredRulesConfig.limits())
                .valid()) {
            return "message.create_afn.portable_terminal.invalid_configuration";
        }

        // Board slots come from the stored data, so the configuration form cannot install or
        // change boards. That goes through setBoardReference.
        PortableMapTerminalData.Slot first = current.first();
        PortableMapTerminalData.Slot second = current.second();
        PortableMapTerminalData.Target nextTarget = current.target();
        String nextValue = current.rawValue();
        if (valueEdited) {
            if (requested.target().kind() == PortableMapTerminalData.Target.Kind.NONE) {
                nextTarget = PortableMapTerminalData.Target.none();
                nextValue = requested.rawValue();
            } else if (!requested.target().equals(current.target())) {
                // The configuration form cannot switch to another target.
                return "message.create_afn.portable_terminal.revision_conflict";
            } else {
                // The value of a target is always sampled on the server.
                TargetSample sample = sampleTarget(player, current.target());
                AFNWirelessValue value = sample == null ? null : AFNLocationPayload.value(sample.position());
                nextValue = value == null ? "" : AFNWirelessValue.asText(value);
            }
        }
        // The form cannot activate a channel. A channel stays active only if it already was and
        // the requested mode can still send.
        boolean nextActive = requested.mode().canSend() && current.active();

        // The change test covers every field the form can affect. An identical resubmission
        // therefore keeps the same revision.
        boolean changed = !Objects.equals(current.customName(), requested.customName())
                || !Objects.equals(current.first(), first)
                || !Objects.equals(current.second(), second) || current.mode() != requested.mode()
                || current.infiniteRange() != requested.infiniteRange()
                || current.middleClickEnabled() != requested.middleClickEnabled()
                || current.externalMouseDisabled() != requested.externalMouseDisabled()
                || current.signalStrength() != requested.signalStrength()
                || !current.rawValue().equals(nextValue) || !current.target().equals(nextTarget)
                || !current.outputSyntax().equals(requested.outputSyntax())
                || current.active() != nextActive;
        // The revision saturates at Long.MAX_VALUE instead of wrapping to a negative value.
        long nextRevision = changed && current.revision() < Long.MAX_VALUE
                ? current.revision() + 1L : current.revision();
        // Owner, ACL, favorites, map view state and channel list are taken from the stored data,
        // and only form-editable fields come from the request.
        PortableMapTerminalData next = new PortableMapTerminalData(
                current.id(), requested.customName(), first, second, requested.mode(),
                requested.infiniteRange(), nextActive, true, current.owner(),
                current.acl(), nextTarget, current.favorites(), nextRevision,
                requested.signalStrength(), current.mapRotation(), current.mapViewportDimension(),
                current.mapCenterX(), current.mapCenterZ(), current.mapWorldSpan(),
                current.remoteOwnerGeneration(), current.mapEntityMask(), current.channels(),
                current.selectedChannel(), nextValue, requested.outputSyntax(),
                requested.externalMouseDisabled()
        );

        Couple<RedstoneLinkNetworkHandler.Frequency> key = next.frequencyKey();
        // Without a valid frequency pair, the channel can neither transmit nor register long
        // range, so both flags are cleared.
        if (!validKey(key)) {
            next = next.withActive(false).withInfiniteRange(false);
        }
        // An active sending channel with no value, no rules and no sampleable target is switched
        // off. With a SELF target it stays active, because the player's own position can always be
        // sampled.
        if (next.active() && next.mode().canSend() && next.rawValue().isBlank()
                && next.outputSyntax().isBlank()
                && (!validTarget(next.target()) || sampleTarget(player, next.target()) == null)) {
            // Nothing to send, so the channel does not stay active.
            next = next.withActive(false);
        }
        if (next.infiniteRange()) {
            RemoteCredential credential = remoteCredential(next);
            if (credential == null) {
                if (current.infiniteRange()) {
                    // An already enabled long range is dropped instead of rejecting the write.
                    next = next.withInfiniteRange(false);
                } else {
                    // Long range cannot be enabled without a complete authentication credential.
                    return "message.create_afn.portable_terminal.remote_auth_required";
                }
            } else {
                // The wake service checks that the combined claims of all long-range channels can
                // replace this device's current registration.
                AFNRemoteWakeService.ReplacementValidation validation =
                        AFNRemoteWakeService.validateRegisteredClaimReplacement(
                                player.getServer(), id, remoteClaims(next));
                if (!validation.accepted()) {
                    return validation.errorKey();
                }
                // The owner generation is captured only when long range is newly enabled. An
                // already enabled channel keeps the generation it registered with.
                if (!current.infiniteRange()) {
                    next = next.withRemoteOwnerGeneration(AFNRemoteWakeService.currentClaimGeneration(
                            player.getServer(), credential.quotaClaims()));
                }
            }
        }
        // At most ten channels of one terminal may have long range at the same time.
        if (next.channels().stream().filter(
                PortableMapTerminalData.Channel::infiniteRange).count() > 10L) {
            return "message.create_afn.portable_terminal.remote_sync_failed";
        }
        // The long-range result is remembered before the selection is restored, because restoring
        // it changes what the top-level fields describe.
        boolean requestedInfinite = next.infiniteRange();
        // Applying the form keeps the previously selected channel.
        next = next.withSelectedChannel(originalSelection);
        if (valueEdited) {
            // An edited value replaces any received value not yet saved.
            discardPendingReception(player, id, requested.selectedChannelId());
        }
        next.applyTo(stack);
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        // If the runtime could not register the requested long range, only the edited channel is
        // written back with long range off, and the original selection stays in place.
        if (!reconcileNow(player, stack, next) && requestedInfinite) {
            next = next.withChannel(requestedIndex, next.withSelectedChannel(requestedIndex)
                    .withInfiniteRange(false));
            next.applyTo(stack);
            reconcileNow(player, stack, next);
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
            return "message.create_afn.portable_terminal.remote_sync_failed";
        }
        return "";
    }

    public static String renameDevice(ServerPlayer player, UUID id, String name) {
        BoardTitle.Validation validated = BoardTitle.validate(name);
        // Besides BoardTitle's rules, names containing the section sign, which Minecraft uses for
        // formatting codes, are rejected.
        if (!validated.valid() || validated.normalized().indexOf('\u00a7') >= 0) {
            return "message.create_afn.portable_terminal.invalid_device_name";
        }
        // find scans inventory only, so a terminal viewed on a placard cannot be renamed here, and
        // neither can an id carried twice.
        Match match = find(player, id);
        if (match.count != 1) {
            return "message.create_afn.portable_terminal.invalid_target";
        }
        ItemStack stack = match.stack;
        // Device rename is not gated by active runtime or channel mode.
        if (!canOperate(player, PortableMapTerminalData.from(stack))) {
            return "message.create_afn.no_write_permission";
        }
        // An empty normalized name removes the custom name, and the item falls back to its default
        // name.
        if (validated.normalized().isEmpty()) {
            stack.remove(DataComponents.CUSTOM_NAME);
        } else {
            // The validated name is stored as plain literal text.
            stack.set(DataComponents.CUSTOM_NAME,
                    Component.literal(validated.normalized()));
        }
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        return "";
    }

    public static String selectChannel(ServerPlayer player, UUID id, int index) {
        ItemStack stack = resolveInventoryStack(player, id);
        if (stack.isEmpty()) {
            return "message.create_afn.portable_terminal.invalid_target";
        }
        PortableMapTerminalData data = PortableMapTerminalData.ensureIdentity(stack);
        // Selecting needs only canUse, not build permission, so a player who may not build can
        // still switch channels.
        if (!canUse(player, data) || index < 0 || index >= data.channels().size()) {
            return "message.create_afn.portable_terminal.invalid_target";
        }
        data = data.withSelectedChannel(index);
        // Close any open board session before switching channels.
        MenuBoardSessions.close(player, 0L);
        data.applyTo(stack);
        player.getInventory().setChanged();
        // An open terminal menu gets the new data at once instead of waiting for the next
        // broadcast.
        if (player.containerMenu instanceof PortableMapTerminalMenu menu) {
            menu.updateSnapshot(data);
        }
        // Reconciling now matters for map-table style navigation, which tracks only the selected
        // channel.
        reconcileNow(player, stack, data);
        // The true flag shows the message on the action bar instead of in chat.
        player.displayClientMessage(Component.translatable(
                "message.create_afn.portable_terminal.current_channel",
                data.channelDisplayName()), true);
        return "";
    }

    public static String addChannel(ServerPlayer player, UUID id) {
        ItemStack stack = resolveInventoryStack(player, id);
        if (stack.isEmpty()) {
            return "message.create_afn.portable_terminal.invalid_target";
        }
        PortableMapTerminalData data = PortableMapTerminalData.ensureIdentity(stack);
        if (!canOperate(player, data)) {
            return "message.create_afn.no_write_permission";
        }
        // A terminal holds at most sixteen channels, the same bound
        // hasReceivingChannel(CompoundTag) scans.
        if (data.channels().size() >= 16) {
            return "message.create_afn.portable_terminal.invalid_configuration";
        }
        MenuBoardSessions.close(player, 0L);
        data.addChannel().applyTo(stack);
        player.getInventory().setChanged();
        // The data is parsed again from the stack, so the runtime sees the list exactly as
        // addChannel serialized it, new channel id included.
        reconcileNow(player, stack, PortableMapTerminalData.from(stack));
        return "";
    }

    public static String removeChannel(ServerPlayer player, UUID id, int index) {
        ItemStack stack = resolveInventoryStack(player, id);
        if (stack.isEmpty()) {
            return "message.create_afn.portable_terminal.invalid_target";
        }
        PortableMapTerminalData data = PortableMapTerminalData.ensureIdentity(stack);
        // The index is checked before the permission check, because channelView needs an existing
        // row.
        if (index < 0 || index >= data.channels().size()) {
            return "message.create_afn.portable_terminal.invalid_target";
        }
        // Permission is judged against the channel being removed, including its boards.
        PortableMapTerminalData selected = data.channelView(index);
        if (!canOperate(player, selected)) {
            return "message.create_afn.no_write_permission";
        }
        // A channel holding an installation-locked board cannot be removed.
        if (selected.slots().stream().anyMatch(slot -> slot.board().installationLocked())) {
            return "message.create_afn.auth_board_fixed";
        }
        MenuBoardSessions.close(player, 0L);
        // The result is parsed again from the stack after writing, as in addChannel.
        data.removeChannel(index).applyTo(stack);
        player.getInventory().setChanged();
        reconcileNow(player, stack, PortableMapTerminalData.from(stack));
        return "";
    }

    /**
     * Sets the selected channel's value directly, optionally activating the channel.
     */
    public static String setChannelValue(
            ServerPlayer player,
            UUID id,
            String value,
            boolean activate
    ) {
        ItemStack stack = resolveInventoryStack(player, id);
        // A null value, an over-long value or an unresolvable terminal all return invalid_target.
        if (stack.isEmpty() || value == null || value.length() > PortableMapTerminalData.maximumValueLength()) {
            return "message.create_afn.portable_terminal.invalid_target";
        }
        PortableMapTerminalData data = PortableMapTerminalData.ensureIdentity(stack);
        if (!canOperate(player, data)) {
            return "message.create_afn.no_write_permission";
        }
        if (receivingValue(player, id, data)) {
            // A channel that is currently receiving cannot be overwritten by direct input.
            return "message.create_afn.portable_terminal.receiving_value";
        }
        // Activation needs a mode that can send and a compilable frequency pair, checked before
        // anything is written.
        if (activate && (!data.mode().canSend() || !validKey(data.frequencyKey()))) {
            return "message.create_afn.portable_terminal.invalid_frequency";
        }
        // Blank text is accepted and clears the value. Non-blank text must parse as a channel
        // value.
        if (parseChannelValue(value) == null && !value.isBlank()) {
            return "message.create_afn.portable_terminal.invalid_configuration";
        }
        // Dropping the pending reception keeps a value received before this write from overwriting
        // the typed value at the next save.
        discardPendingReception(player, id, data.selectedChannelId());
        // A raw value and a target cannot both drive a channel, so setting a value clears the
        // target.
        data = data.withRawValue(value).withTarget(PortableMapTerminalData.Target.none());
        if (activate) {
            // Activation clears the output rules, so output() sends the typed value directly
            // instead of a rule result.
            data = data.withOutputSyntax("").withActive(true);
        }
        data.applyTo(stack);
        player.getInventory().setChanged();
        reconcileNow(player, stack, data);
        return "";
    }

    /**
     * Collects the quota claims of every long-range channel, without duplicates and in first-seen
     * order. Claims [p1] on one channel and [p1, p2] on another give [p1, p2].
     */
    private static List<UUID> remoteClaims(PortableMapTerminalData data) {
        LinkedHashSet<UUID> owners = new LinkedHashSet<>();
        for (int i = 0; i < data.channels().size(); i++) {
            PortableMapTerminalData row = data.channelView(i);
            RemoteCredential credential = remoteCredential(row);
            if (row.infiniteRange() && credential != null) {
                owners.addAll(credential.quotaClaims());
            }
        }
        return List.copyOf(owners);
    }

    public static String installBoard(ServerPlayer player, UUID id, int terminalSlot, int boardInventorySlot) {
        // terminalSlot selects one of the two board slots, and boardInventorySlot must index the
        // main inventory list, not armor or offhand.
        if (player == null || !valid(id) || terminalSlot < 0 || terminalSlot > 1
                || boardInventorySlot < 0 || boardInventorySlot >= player.getInventory().items.size()) {
            return "message.create_afn.portable_terminal.invalid_target";
        }
        ItemStack boardStack = player.getInventory().items.get(boardInventorySlot);
        // Only the board item's data is read and referenced, and the board stack stays in the
        // inventory.
        return setBoardReference(player, id, terminalSlot, boardStack);
    }

    public static String setBoardReference(ServerPlayer player, UUID id, int terminalSlot, ItemStack reference) {
        if (player == null || !valid(id) || terminalSlot < 0 || terminalSlot > 1) {
            return "message.create_afn.portable_terminal.invalid_target";
        }
        ItemStack terminal = resolveInventoryStack(player, id);
        if (terminal.isEmpty()) {
            return "message.create_afn.portable_terminal.invalid_target";
        }
        PortableMapTerminalData current = PortableMapTerminalData.ensureIdentity(terminal);
        if (!canOperate(player, current)) {
            return "message.create_afn.no_write_permission";
        }
        // Index 0 or 1 picks the first or second board slot of the selected channel.
        PortableMapTerminalData.Slot installed = current.slots().get(terminalSlot);
        boolean clearing = reference == null || reference.isEmpty();
        // A non-empty reference must be a frequency board. Any other item gives board_required.
        if (!clearing && !(reference.getItem() instanceof FrequencyBoardItem)) {
            return "message.create_afn.portable_terminal.board_required";
        }
        if (installed.board().installationLocked()) {
            // Only an identical reinsertion is accepted while the locked board is installed.
            PortableMapTerminalData.Slot requested = clearing
                    ? PortableMapTerminalData.Slot.empty() : slotReference(reference);
            if (!installed.equals(requested)) {
                return "message.create_afn.auth_board_fixed";
            }
        }
        // An authenticated board without an owner is rejected below, because it cannot supply
        // credentials for long range.
        BoardData board = clearing ? BoardData.empty() : BoardData.from(reference);
        boolean authenticated = !clearing && reference.getItem() instanceof FrequencyBoardItem frequencyBoard
                && frequencyBoard.isAuthenticated();
        if (authenticated && board.owner().isEmpty()) {
            return "message.create_afn.portable_terminal.auth_board_unbound";
        }
        PortableMapTerminalData.Slot requested = clearing ? PortableMapTerminalData.Slot.empty()
                : new PortableMapTerminalData.Slot(true, authenticated, board);
        // withSlot returns the same instance when nothing changed, so reinserting an identical
        // board writes nothing.
        PortableMapTerminalData next = current.withSlot(terminalSlot, requested);
        if (next == current) {
            return "";
        }
        // Each downgrade below narrows what the channel may do. No authentication board means no
        // long range, and an invalid frequency pair turns off both active and long range.
        if (!next.hasAuthenticationBoard()) {
            next = next.withInfiniteRange(false);
        }
        if (!validKey(next.frequencyKey())) {
            next = next.withActive(false).withInfiniteRange(false);
        } else if (next.infiniteRange() && !next.authenticationReady()) {
            next = next.withInfiniteRange(false);
        }
        // Long range that survives must still pass the wake service's claim validation. Otherwise
        // it is dropped quietly instead of rejecting the board change.
        if (next.infiniteRange()) {
            RemoteCredential credential = remoteCredential(next);
            AFNRemoteWakeService.ReplacementValidation validation =
                    credential == null ? null
                            : AFNRemoteWakeService.validateRegisteredClaimReplacement(
                                    player.getServer(), id, remoteClaims(next));
            if (validation == null || !validation.accepted()) {
                next = next.withInfiniteRange(false);
            }
        }
        next.applyTo(terminal);
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        // If the runtime then fails to register, long range is turned off, the stack is rewritten
        // and the caller gets remote_sync_failed.
        if (!reconcileNow(player, terminal, next) && next.infiniteRange()) {
            next = next.withInfiniteRange(false);
            next.applyTo(terminal);
            reconcileNow(player, terminal, next);
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
            return "message.create_afn.portable_terminal.remote_sync_failed";
        }
        return "";
    }

    private static PortableMapTerminalData.Slot slotReference(ItemStack stack) {
        // A slot is built the same way an installation would build it, so it can be compared with
        // a locked slot for equality.
        if (stack == null || stack.isEmpty() || !AFNItems.isBoard(stack)) {
            return PortableMapTerminalData.Slot.empty();
        }
        return new PortableMapTerminalData.Slot(true, AFNItems.isAuthBoard(stack),
                BoardData.from(stack));
    }

    /**
     * Clears the given board slot of the terminal.
     */
    public static String removeBoard(ServerPlayer player, UUID id, int terminalSlot) {
        // An empty reference clears the slot, and an installation-locked board still refuses
        // removal.
        return setBoardReference(player, id, terminalSlot, ItemStack.EMPTY);
    }

    /** Synchronizes a still-installed board after it was edited. */
    public static boolean updateInstalledBoard(
            ServerPlayer player,
            UUID id,
            int terminalSlot,
            ItemStack updated
    ) {
        // Returns true once the update is written, even if long range had to be dropped
        // afterwards, and false for every rejected case.
        if (player == null || !valid(id) || terminalSlot < 0 || terminalSlot > 1
                || updated == null || updated.isEmpty() || !AFNItems.isBoard(updated)) {
            return false;
        }
        ItemStack terminal = resolveInventoryStack(player, id);
        if (terminal.isEmpty()) {
            return false;
        }
        PortableMapTerminalData current = PortableMapTerminalData.ensureIdentity(terminal);
        if (!canOperate(player, current)) {
            return false;
        }
        PortableMapTerminalData.Slot installed = current.slots().get(terminalSlot);
        // The updated item must be the same kind of board as the installed one: authenticated for
        // authenticated, plain for plain.
        boolean authenticated = AFNItems.isAuthBoard(updated);
        if (!installed.present() || installed.authenticated() != authenticated) {
            return false; // A same-slot substitution is not an update to the installed item.
        }
        // Editing an authenticated board also needs write access in that board's own ACL, not only
        // build permission.
        if (authenticated && !installed.board().canWrite(player.getUUID())) {
            return false;
        }
        BoardData edited = BoardData.from(updated);
        // The lock flag is cleared from the installed board before comparing, so a locked board
        // accepts an update only when nothing else changed.
        if (installed.board().installationLocked()
                && !installed.board().withInstallationLocked(false).equals(edited)) {
            return false; // A locked board may not change.
        }
        PortableMapTerminalData next = current.withSlot(
                terminalSlot, new PortableMapTerminalData.Slot(true, authenticated, edited));
        // The same downgrades as in setBoardReference apply once the edited board changes the
        // frequency pair.
        if (!validKey(next.frequencyKey())) {
            next = next.withActive(false).withInfiniteRange(false);
        } else if (next.infiniteRange() && remoteCredential(next) == null) {
            next = next.withInfiniteRange(false);
        }
        next.applyTo(terminal);
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        // A failed registration turns long range off and rewrites the stack, and the method still
        // returns true.
        if (!reconcileNow(player, terminal, next) && next.infiniteRange()) {
            next = next.withInfiniteRange(false);
            next.applyTo(terminal);
            reconcileNow(player, terminal, next);
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
        }
        return true;
    }

    /**
     * Activates the selected channel of an owned or viewed terminal.
     */
    public static String activate(ServerPlayer player, ItemStack stack) {
        // The stack must be the player's unique inventory copy or the terminal on the placard
        // being viewed.
        if (!isOwnedOrViewedPlacard(player, stack)) {
            return "message.create_afn.portable_terminal.invalid_target";
        }
        PortableMapTerminalData data = PortableMapTerminalData.ensureIdentity(stack);
        if (!canUse(player, data)) {
            return "message.create_afn.no_write_permission";
        }
        if (!data.mode().canSend()) {
            return "message.create_afn.portable_terminal.receive_only";
        }
        // Only an inactive channel is blocked while it receives, so activating an already active
        // channel goes through.
        if (!data.active() && receivingValue(player, data.id(), data)) {
            return "message.create_afn.portable_terminal.receiving_value";
        }
        // Values received but not saved yet are written into the stack first, so activation starts
        // from them. A placard runtime passes a null player, which marks the host block entity as
        // changed instead of the inventory.
        TerminalRuntimeGroup runtime = displayRuntime(player, data.id());
        if (runtime != null && runtime.receptionPending) {
            // Save received values before activation.
            data = runtime.persistReceivedValues(stack, data, runtime instanceof NavigationRuntime ? null : player,
                    player.serverLevel().getGameTime(), false);
        }
        if (!validKey(data.frequencyKey())) {
            return "message.create_afn.portable_terminal.invalid_frequency";
        }
        // A valid target or a value/rule to send is needed for activation.
        if (data.rawValue().isBlank() && data.outputSyntax().isBlank()
                && (!validTarget(data.target()) || sampleTarget(player, data.target()) == null)) {
            return "message.create_afn.portable_terminal.invalid_target";
        }
        // Long range without a complete credential is dropped silently instead of refusing
        // activation.
        if (data.infiniteRange() && remoteCredential(data) == null) {
            data = data.withInfiniteRange(false);
        }
        if (!data.active()) {
            data = data.withActive(true);
        }
        data.applyTo(stack);
        player.getInventory().setChanged();
        // reconcileNow reports false when long range was requested but not registered. The channel
        // then stays active with long range off.
        if (!reconcileNow(player, stack, data) && data.infiniteRange()) {
            data = data.withInfiniteRange(false);
            data.applyTo(stack);
            reconcileNow(player, stack, data);
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
            return "message.create_afn.portable_terminal.remote_sync_failed";
        }
        // Only broadcasting the player's own position grants the advancement.
        if (data.target().kind() == PortableMapTerminalData.Target.Kind.SELF) {
            AFNAdvancements.portableMapBroadcast(player);
        }
        return "";
    }

    public static String deactivate(ServerPlayer player, ItemStack stack, boolean clearTarget) {
        if (player == null || stack == null || stack.isEmpty() || !isOwnedOrViewedPlacard(player, stack)) {
            return "message.create_afn.portable_terminal.invalid_target";
        }
        PortableMapTerminalData data = PortableMapTerminalData.ensureIdentity(stack);
        if (!canUse(player, data)) {
            return "message.create_afn.no_write_permission";
        }
        // Only the selected channel is deactivated, and other channels keep their state.
        PortableMapTerminalData next = data.withActive(false);
        // With clearTarget, the target is removed too. The raw value written when the target was
        // set stays.
        if (clearTarget && next.target().kind() != PortableMapTerminalData.Target.Kind.NONE) {
            next = next.withTarget(PortableMapTerminalData.Target.none());
        }
        next.applyTo(stack);
        player.getInventory().setChanged();
        reconcileNow(player, stack, next);
        return "";
    }

    private static boolean isOwnedOrViewedPlacard(ServerPlayer player, ItemStack stack) {
        // Ownership of a unique inventory copy is checked first, and failing that the placard the
        // player is viewing is accepted.
        if (isOwnedInventory(player, stack)) {
            return true;
        }
        if (player == null || stack == null || stack.isEmpty()) {
            return false;
        }
        UUID id = PortableMapTerminalData.from(stack).id();
        return PortableMapTerminalPlacard.resolve(player, id) == stack;
    }

    /** Changes only the recipient and leaves {@code active} unchanged. */
    public static String setTarget(
            ServerPlayer player,
            UUID id,
            PortableMapTerminalData.Target target
    ) {
        // Passes activate=false, so the active flag of the channel is unchanged.
        return setTarget(player, id, target, false);
    }

    /**
     * Changes the recipient and activates the channel.
     */
    public static String setTargetAndActivate(
            ServerPlayer player,
            UUID id,
            PortableMapTerminalData.Target target
    ) {
        // Passes activate=true, so the channel is switched on after the target is set.
        return setTarget(player, id, target, true);
    }

    private static String setTarget(
            ServerPlayer player,
            UUID id,
            PortableMapTerminalData.Target target,
            boolean activate
    ) {
        ItemStack stack = resolveInventoryStack(player, id);
        if (stack.isEmpty() || target == null) {
            return "message.create_afn.portable_terminal.invalid_target";
        }
        PortableMapTerminalData data = PortableMapTerminalData.ensureIdentity(stack);
        if (!canUse(player, data)) {
            return "message.create_afn.no_write_permission";
        }
        if (receivingValue(player, id, data)) {
            // A channel that is currently receiving cannot be given a target.
            return "message.create_afn.portable_terminal.receiving_value";
        }
        if (activate && !data.mode().canSend()) {
            return "message.create_afn.portable_terminal.receive_only";
        }
        // The target must be sampleable right now, for example in the player's dimension or an
        // alive entity, or it is rejected.
        TargetSample sample = sampleTarget(player, target);
        AFNWirelessValue targetValue = sample == null ? null : AFNLocationPayload.value(sample.position());
        if (!validTarget(target) || targetValue == null) {
            return "message.create_afn.portable_terminal.invalid_target";
        }
        // A frequency pair is needed only when the channel will be active after this call.
        if ((activate || data.active()) && !validKey(data.frequencyKey())) {
            return "message.create_afn.portable_terminal.invalid_frequency";
        }
        discardPendingReception(player, id, data.selectedChannelId());
        // The sampled position is stored as the raw value, so the stack shows a position even
        // before any runtime samples again.
        data = data.withTarget(target).withRawValue(AFNWirelessValue.asText(targetValue));
        if (activate && !data.active()) {
            data = data.withActive(true);
        }
        if (data.infiniteRange() && remoteCredential(data) == null) {
            data = data.withInfiniteRange(false);
        }
        data.applyTo(stack);
        player.getInventory().setChanged();
        // As in activate, a failed long-range registration turns long range off and returns
        // remote_sync_failed.
        if (!reconcileNow(player, stack, data) && data.infiniteRange()) {
            data = data.withInfiniteRange(false);
            data.applyTo(stack);
            reconcileNow(player, stack, data);
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
            return "message.create_afn.portable_terminal.remote_sync_failed";
        }
        return "";
    }

    public static String mutateFavorite(
            ServerPlayer player,
            UUID id,
            PortableMapTerminalData.Favorite favorite,
            boolean remove,
            boolean renameOnly
    ) {
        if (player == null || favorite == null || !valid(id)) {
            return "message.create_afn.portable_terminal.invalid_target";
        }
        ItemStack stack = resolveInventoryStack(player, id);
        if (stack.isEmpty()) {
            return "message.create_afn.portable_terminal.invalid_target";
        }
        PortableMapTerminalData data = PortableMapTerminalData.ensureIdentity(stack);
        if (!canUse(player, data)) {
            return "message.create_afn.no_write_permission";
        }
        // Removal matches by coordinates and dimension. An upsert adds or replaces the favorite
        // for its point.
        PortableMapTerminalData next = remove
                ? data.removeFavorite(favorite.x(), favorite.y(), favorite.z(), favorite.dimension())
                : data.upsertFavorite(favorite);
        // A rename must find an existing favorite with the same point key. Otherwise the upsert
        // would add a new one.
        if (renameOnly && !remove) {
            boolean present = data.favorites().stream().anyMatch(
                    existing -> existing.pointKey().equals(favorite.pointKey()));
            if (!present) {
                return "message.create_afn.portable_terminal.no_favorite";
            }
        }
        // The same instance coming back means nothing changed. For a removal that means no such
        // favorite existed.
        if (next == data) {
            return remove ? "message.create_afn.portable_terminal.no_favorite" : "";
        }
        next.applyTo(stack);
        player.getInventory().setChanged();
        return "";
    }

    public static String setMapRotation(
            ServerPlayer player,
            UUID id,
            int rotation
    ) {
        if (player == null || !valid(id)) {
            return "message.create_afn.portable_terminal.invalid_target";
        }
        ItemStack stack = resolveInventoryStack(player, id);
        if (stack.isEmpty()) {
            return "message.create_afn.portable_terminal.invalid_target";
        }
        PortableMapTerminalData data = PortableMapTerminalData.ensureIdentity(stack);
        if (!canUse(player, data)) {
            return "message.create_afn.no_write_permission";
        }
        PortableMapTerminalData next = data.withMapRotation(rotation);
        // An unchanged rotation skips the write, so the stack is not marked changed.
        if (next == data) {
            return "";
        }
        next.applyTo(stack);
        player.getInventory().setChanged();
        return "";
    }

    public static String setMapEntities(ServerPlayer player, UUID id, int mask) {
        if (player == null || !valid(id)) {
            return "message.create_afn.portable_terminal.invalid_target";
        }
        ItemStack stack = resolveInventoryStack(player, id);
        if (stack.isEmpty()) {
            return "message.create_afn.portable_terminal.invalid_target";
        }
        PortableMapTerminalData data = PortableMapTerminalData.ensureIdentity(stack);
        if (!canUse(player, data)) {
            return "message.create_afn.no_write_permission";
        }
        PortableMapTerminalData next = data.withMapEntities(mask);
        // Written only when the entity mask actually changed.
        if (next != data) { next.applyTo(stack); player.getInventory().setChanged(); }
        return "";
    }

    /** Commits a map viewport only for the player's current dimension. */
    public static String setMapViewport(
            ServerPlayer player,
            UUID id,
            String dimension,
            double centerX,
            double centerZ,
            double worldSpan
    ) {
        if (player == null || !valid(id)) {
            return "message.create_afn.portable_terminal.invalid_target";
        }
        ItemStack stack = resolveInventoryStack(player, id);
        if (stack.isEmpty()) {
            return "message.create_afn.portable_terminal.invalid_target";
        }
        PortableMapTerminalData data = PortableMapTerminalData.ensureIdentity(stack);
        if (!canUse(player, data)) {
            return "message.create_afn.no_write_permission";
        }
        // The client's dimension must match the player's current one. The viewport is stored with
        // the server's dimension string.
        String currentDimension = player.serverLevel().dimension().location().toString();
        if (dimension == null || !currentDimension.equals(dimension)) {
            return "message.create_afn.portable_terminal.invalid_target";
        }
        PortableMapTerminalData next = data.withMapViewport(
                currentDimension, centerX, centerZ, worldSpan);
        if (next == data) {
            return "";
        }
        next.applyTo(stack);
        player.getInventory().setChanged();
        return "";
    }

    public static List<LocationSample> locationSnapshot(ServerPlayer player, UUID id) {
        if (player == null || !valid(id)) {
            return List.of();
        }
        // For a terminal viewed on a placard, the placard supplies the locations.
        if (!PortableMapTerminalPlacard.resolve(player, id).isEmpty()) {
            return PortableMapTerminalPlacard.locations(player);
        }
        Map<UUID, Runtime> runtimes = RUNTIMES.get(player);
        Runtime runtime = runtimes == null ? null : runtimes.get(id);
        // A terminal with no runtime yields no locations, because nothing listens for it.
        return runtime == null ? List.of() : runtime.locationSnapshot(player);
    }

    /** Decodes only a valid world-coordinate payload; display projection belongs to the screen. */
    public static LocationSample decodeLocation(
            AFNWirelessPayload payload,
            String dimension,
            int strength,
            String label
    ) {
        if (payload == null) {
            return null;
        }
        // position returns null when the payload does not encode a location, and such payloads are
        // not shown.
        Vec3 position = AFNLocationPayload.position(payload.value());
        if (position == null) {
            return null;
        }
        return new LocationSample(
                payload.originBridgeId(), payload.originChannelId(), safeDimension(dimension),
                position.x, position.y, position.z, cleanLabel(label),
                Math.max(0, Math.min(15, strength)),
                payload.revision(), false
        );
    }

    public static AFNWirelessPayload locationPayload(
            UUID deviceId,
            UUID channelId,
            long revision,
            Vec3 position
    ) {
        // Nil or null ids and coordinates that are not finite yield no payload.
        if (!valid(deviceId) || !valid(channelId) || position == null
                || !Double.isFinite(position.x) || !Double.isFinite(position.y)
                || !Double.isFinite(position.z)) {
            return null;
        }
        AFNWirelessValue.Real value = AFNLocationPayload.value(position);
        return value == null ? null : new AFNWirelessPayload(
                deviceId, channelId, Math.max(0L, revision), value);
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        List<ServerPlayer> players;
        // The player list is copied under the map's lock, so tickPlayer can add and remove entries
        // while iterating.
        synchronized (RUNTIMES) {
            if (RUNTIMES.isEmpty()) {
                return;
            }
            players = new ArrayList<>(RUNTIMES.keySet());
        }
        for (ServerPlayer player : players) {
            // Only players of the server that fired this event are ticked.
            if (player.getServer() == event.getServer()) {
                tickPlayer(player);
            }
        }
    }

    private static void tickPlayer(ServerPlayer player) {
        Map<UUID, Runtime> runtimes = RUNTIMES.get(player);
        if (runtimes == null) {
            return;
        }
        // One scan gives per-id counts, the first stack of each id, and the first stack of each id
        // whose tag is flagged active.
        InventoryScan scan = scanInventory(player);
        // Duplicate identities disable every copy.
        for (UUID id : new ArrayList<>(scan.active.keySet())) {
            if (scan.counts.getOrDefault(id, 0) > 1) {
                disableDuplicateActives(player, id);
                scan.active.remove(id);
            }
        }
        // This second pass also catches duplicate ids that have a runtime but no active-flagged
        // copy.
        for (UUID id : new ArrayList<>(runtimes.keySet())) {
            if (scan.counts.getOrDefault(id, 0) > 1) {
                disableDuplicateActives(player, id);
                scan.active.remove(id);
            }
        }

        // A runtime whose terminal is no longer in the inventory exactly once is closed with
        // unregister, unless a placard the player views holds it.
        Iterator<Map.Entry<UUID, Runtime>> iterator = runtimes.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Runtime> entry = iterator.next();
            ItemStack mounted = PortableMapTerminalPlacard.resolve(player, entry.getKey());
            boolean placardRuntime = !mounted.isEmpty();
            if (!placardRuntime && (scan.counts.getOrDefault(entry.getKey(), 0) != 1
                    || !scan.first.containsKey(entry.getKey()))) {
                entry.getValue().close(player, true);
                iterator.remove();
            }
        }

        // Active terminals that still lack a runtime get one here, even if inventoryTick never
        // created it.
        for (Map.Entry<UUID, ItemStack> active : scan.active.entrySet()) {
            runtimes.computeIfAbsent(active.getKey(), Runtime::new);
        }
        Iterator<Map.Entry<UUID, Runtime>> iterator2 = runtimes.entrySet().iterator();
        while (iterator2.hasNext()) {
            Map.Entry<UUID, Runtime> entry = iterator2.next();
            // A runtime prefers the inventory stack. A placard-held runtime falls back to the
            // mounted stack.
            ItemStack stack = scan.first.get(entry.getKey());
            if (stack == null) {
                stack = PortableMapTerminalPlacard.resolve(player, entry.getKey());
            }
            if (!entry.getValue().tick(player, stack)) {
                iterator2.remove();
            }
        }
        // A player left without runtimes is removed, so onServerTick can return early when nothing
        // runs.
        if (runtimes.isEmpty()) {
            RUNTIMES.remove(player);
        }
    }

    private static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // A null expected id closes every runtime of the player with unregister.
            closeRuntime(player, null, true);
        }
    }

    /** Starts runtimes for the opted-in terminals in the inventory of a joining player. */
    private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        InventoryScan scan = scanInventory(player);
        for (Map.Entry<UUID, ItemStack> entry : scan.first.entrySet()) {
            // Duplicate ids get no runtime at login.
            if (scan.counts.getOrDefault(entry.getKey(), 0) != 1) {
                continue;
            }
            CompoundTag tag = entry.getValue().get(AFNDataComponents.PORTABLE_TERMINAL_DATA);
            if (tag == null || !tag.hasUUID("id")) {
                continue;
            }
            boolean held = isHeldTerminal(player, entry.getValue(), entry.getKey());
            boolean heldReceiver = held && hasReceivingChannel(tag);
            boolean optedIn = tag.getBoolean("any_active") || tag.getBoolean("active")
                    || (held && (tag.getBoolean("any_infinite") || tag.getBoolean("infinite")));
            if (!heldReceiver && !optedIn) {
                continue;
            }
            // Only opted-in terminals are fully parsed.
            PortableMapTerminalData data = PortableMapTerminalData.ensureIdentity(entry.getValue());
            boolean usable = canUse(player, data);
            // This skips every unusable terminal: a held receiver fails the first term, and an
            // opted-in terminal that is not a held receiver fails the second.
            if (heldReceiver && !usable || optedIn && !usable && !heldReceiver) {
                continue;
            }
            RUNTIMES.computeIfAbsent(player, ignored -> new LinkedHashMap<>())
                    .computeIfAbsent(entry.getKey(), Runtime::new);
        }
    }

    private static void onClone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer original) {
            // Never copy old-instance server runtimes; the new instance reconstructs from inventory.
            closeRuntime(original, null, true);
        }
    }

    private static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Runtimes are tied to one level, so they are closed and unregistered on a dimension
            // change and rebuilt from the inventory afterwards.
            closeRuntime(player, null, true);
        }
    }

    private static void onServerStopping(ServerStoppingEvent event) {
        // Block-hosted runtimes close with close(false), which leaves their remote directory
        // entries. Player runtimes below close with unregister.
        for (NavigationRuntime runtime : new ArrayList<>(NAVIGATION_RUNTIMES.values())) {
            runtime.close(false);
        }
        NAVIGATION_RUNTIMES.clear();
        List<Map.Entry<ServerPlayer, Map<UUID, Runtime>>> entries;
        // The entries are copied and the map cleared under the lock, so closing runs outside it.
        synchronized (RUNTIMES) {
            entries = new ArrayList<>(RUNTIMES.entrySet());
            RUNTIMES.clear();
        }
        for (Map.Entry<ServerPlayer, Map<UUID, Runtime>> entry : entries) {
            for (Runtime runtime : entry.getValue().values()) {
                runtime.close(entry.getKey(), true);
            }
        }
    }

    /**
     * Brings the runtime in line with data at once. Returns false only when long range is wanted
     * but ends up unregistered.
     */
    private static boolean reconcileNow(ServerPlayer player, ItemStack stack, PortableMapTerminalData data) {
        // A placard-viewed terminal is ticked through the placard, and the result depends on the
        // placard runtime's registration.
        if (PortableMapTerminalPlacard.resolve(player, data.id()) == stack) {
            PortableMapTerminalPlacard.tickViewed(player);
            var mounted = NAVIGATION_RUNTIMES.get(new NavigationHostKey(
                    player.serverLevel(), PortableMapTerminalPlacard.viewerPosition(player)));
            return !data.anyInfiniteRange() || mounted != null && mounted.remoteRegistered;
        }
        Map<UUID, Runtime> runtimes = RUNTIMES.get(player);
        Runtime existing = runtimes == null ? null : runtimes.get(data.id());
        boolean viewing = existing != null && existing.viewerUntilTick >= player.serverLevel().getGameTime();
        ItemStack liveStack = stack == null ? ItemStack.EMPTY : stack;
        boolean heldReceiver = isHeldTerminal(player, liveStack, data.id())
                && hasReceivingChannel(data) && canUse(player, data);
        // With no active channel, no long range, no map viewer and no held receiver, the runtime
        // is closed and success is reported.
        if (!data.anyActive() && !data.anyInfiniteRange() && !viewing && !heldReceiver) {
            closeRuntime(player, data.id(), true);
            return true;
        }
        if (runtimes == null) {
            runtimes = new LinkedHashMap<>();
            RUNTIMES.put(player, runtimes);
        }
        if (existing == null) {
            existing = new Runtime(data.id());
            runtimes.put(data.id(), existing);
        }
        // forceReconcile makes the immediate tick reconcile every channel and call syncRemote even
        // if the data looks unchanged.
        existing.forceReconcile = true;
        if (!existing.tick(player, stack)) {
            runtimes.remove(data.id());
            if (runtimes.isEmpty()) {
                RUNTIMES.remove(player);
            }
            // A stopped runtime holds no remote registration.
            return !data.anyInfiniteRange();
        }
        // Success means long range was not requested, or the runtime is now remotely registered.
        return !data.anyInfiniteRange() || existing.remoteRegistered;
    }

    private static void closeRuntime(ServerPlayer player, UUID expected, boolean unregister) {
        Map<UUID, Runtime> runtimes = RUNTIMES.get(player);
        if (runtimes == null) {
            return;
        }
        if (expected == null) {
            // The player's map is detached first, so ticks cannot reach runtimes while they close.
            RUNTIMES.remove(player);
            for (Runtime runtime : runtimes.values()) {
                runtime.close(player, unregister);
            }
            return;
        }
        Runtime runtime = runtimes.remove(expected);
        if (runtime != null) {
            runtime.close(player, unregister);
        }
        if (runtimes.isEmpty()) {
            RUNTIMES.remove(player);
        }
    }

    private static void disableDuplicateActives(ServerPlayer player, UUID id) {
        // Every inventory copy with this id has every channel deactivated and long range turned
        // off. Copies that are already idle are left untouched.
        forEachInventory(player, stack -> {
            if (stack.getItem() != AFNItems.PORTABLE_MAP_TERMINAL.get()) {
                return;
            }
            PortableMapTerminalData data = PortableMapTerminalData.from(stack);
            if (!id.equals(data.id()) || !data.anyActive() && !data.anyInfiniteRange()) {
                return;
            }
            for (int index = 0; index < data.channels().size(); index++) {
                data = data.withChannel(index, data.withSelectedChannel(index).withActive(false)
                        .withInfiniteRange(false));
            }
            data.applyTo(stack);
        });
        // The runtime is closed so neither copy keeps transmitting, and the player gets a notice.
        closeRuntime(player, id, true);
        player.getInventory().setChanged();
        player.displayClientMessage(
                Component.translatable("message.create_afn.portable_terminal.duplicate_identity"), true);
    }

    private static Match find(ServerPlayer player, UUID id) {
        if (player == null || !valid(id)) {
            return new Match(ItemStack.EMPTY, 0);
        }
        // One-element arrays let the lambda update the first match and the count.
        ItemStack[] found = { ItemStack.EMPTY };
        int[] count = { 0 };
        forEachInventory(player, stack -> {
            if (stack.getItem() != AFNItems.PORTABLE_MAP_TERMINAL.get()) {
                return;
            }
            UUID stackId = stackId(stack);
            if (id.equals(stackId)) {
                count[0]++;
                if (count[0] == 1) {
                    found[0] = stack;
                }
            }
        });
        return new Match(found[0], count[0]);
    }

    private static InventoryScan scanInventory(ServerPlayer player) {
        LinkedHashMap<UUID, ItemStack> first = new LinkedHashMap<>();
        LinkedHashMap<UUID, ItemStack> active = new LinkedHashMap<>();
        Map<UUID, Integer> counts = new HashMap<>();
        // Reads only the stored tag, so a stack without an id is not counted and gets no identity
        // here.
        forEachInventory(player, stack -> {
            if (stack.getItem() != AFNItems.PORTABLE_MAP_TERMINAL.get()) {
                return;
            }
            CompoundTag tag = stack.get(AFNDataComponents.PORTABLE_TERMINAL_DATA);
            if (tag == null || !tag.hasUUID("id")) {
                return;
            }
            UUID id = tag.getUUID("id");
            if (!valid(id)) {
                return;
            }
            counts.merge(id, 1, Integer::sum);
            // putIfAbsent keeps the first stack in forEachInventory order: main inventory, then
            // armor, then offhand.
            first.putIfAbsent(id, stack);
            if (tag.getBoolean("any_active") || tag.getBoolean("active")) {
                active.putIfAbsent(id, stack);
            }
        });
        return new InventoryScan(first, active, counts);
    }

    private static UUID stackId(ItemStack stack) {
        if (stack == null || stack.isEmpty() || stack.getItem() != AFNItems.PORTABLE_MAP_TERMINAL.get()) {
            return null;
        }
        CompoundTag tag = stack.get(AFNDataComponents.PORTABLE_TERMINAL_DATA);
        // Reports null for a missing, unreadable or nil id, so callers can use one equality test.
        return tag == null || !tag.hasUUID("id") || !valid(tag.getUUID("id")) ? null : tag.getUUID("id");
    }

    private static boolean hasReceivingChannel(PortableMapTerminalData data) {
        for (PortableMapTerminalData.Channel channel : data.channels()) {
            // True if any channel can receive, whether or not it is selected.
            if (channel.mode().canReceive()) {
                return true;
            }
        }
        return false;
    }

    /** Reads the receive capability straight from the stored tag without a full parse. */
    private static boolean hasReceivingChannel(CompoundTag tag) {
        // A missing tag counts as able to receive.
        if (tag == null) {
            return true;
        }
        ListTag rows = tag.getList("channels", Tag.TAG_COMPOUND);
        // Channel rows are checked first, at most sixteen of them. A tag without channel rows
        // falls back to the top-level mode.
        if (!rows.isEmpty()) {
            for (int i = 0; i < Math.min(rows.size(), 16); i++) {
                if (PortableMapTerminalMode.fromSerializedName(rows.getCompound(i).getString("mode"))
                        .canReceive()) {
                    return true;
                }
            }
            return false;
        }
        return PortableMapTerminalMode.fromSerializedName(tag.getString("mode")).canReceive();
    }

    private static boolean isHeldTerminal(ServerPlayer player, ItemStack stack, UUID id) {
        if (player == null || stack == null || stack.isEmpty() || !valid(id)) {
            return false;
        }
        // The placard the player is viewing counts as held.
        if (PortableMapTerminalPlacard.resolve(player, id) == stack) {
            return true;
        }
        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();
        if (!id.equals(stackId(stack))) {
            return false;
        }
        // Holding this exact instance in either hand is enough.
        if (main == stack || off == stack) {
            return true;
        }
        // Accept the held identity only when no duplicate of it exists in the inventory.
        if (!id.equals(stackId(main)) && !id.equals(stackId(off))) {
            return false;
        }
        int count = 0;
        for (ItemStack candidate : player.getInventory().items) {
            if (id.equals(stackId(candidate))) {
                count++;
            }
        }
        for (ItemStack candidate : player.getInventory().armor) {
            if (id.equals(stackId(candidate))) {
                count++;
            }
        }
        for (ItemStack candidate : player.getInventory().offhand) {
            if (id.equals(stackId(candidate))) {
                count++;
            }
        }
        return count == 1;
    }

    private static void forEachInventory(ServerPlayer player, Consumer<ItemStack> action) {
        // This order, main items, then armor, then offhand, decides which stack counts as first
        // for find and scanInventory.
        for (ItemStack stack : player.getInventory().items) {
            action.accept(stack);
        }
        for (ItemStack stack : player.getInventory().armor) {
            action.accept(stack);
        }
        for (ItemStack stack : player.getInventory().offhand) {
            action.accept(stack);
        }
    }

    private static boolean canOperate(ServerPlayer player, PortableMapTerminalData data) {
        // Writes also need mayBuild, which is false for players not allowed to change the world,
        // such as in adventure mode.
        return canUse(player, data) && player.mayBuild();
    }

    private static boolean canUse(ServerPlayer player, PortableMapTerminalData data) {
        // Use only requires a real, non-spectator player. No ACL check happens here.
        return player != null && data != null
                && !player.isSpectator();
    }

    /** Side-effect-free gate for activation UI and configuration ACK. */
    public static boolean remoteRangeEligible(PortableMapTerminalData data) {
        // Has no side effects, so a screen can ask about eligibility without touching
        // registrations.
        return remoteCredential(data) != null;
    }

    private static RemoteCredential remoteCredential(PortableMapTerminalData data) {
        // A credential exists only when an authentication board is ready and the frequency pair
        // compiles.
        if (data == null || !data.hasAuthenticationBoard() || !data.authenticationReady()
                || !validKey(data.frequencyKey())) {
            return null;
        }
        BoardData primary = null;
        UUID primaryOwner = null;
        ArrayList<UUID> claims = new ArrayList<>(2);
        // One authenticated slot without an owner or a frequency invalidates the whole credential.
        // The first authenticated slot becomes the primary, and claims list each distinct owner
        // once, so two boards of the same owner give one claim.
        for (PortableMapTerminalData.Slot slot : data.slots()) {
            if (!slot.authenticated()) {
                continue;
            }
            Optional<UUID> owner = slot.board().owner();
            if (owner.isEmpty() || !valid(owner.get()) || slot.board().frequency().isEmpty()) {
                return null;
            }
            if (primary == null) {
                primary = slot.board();
                primaryOwner = owner.get();
            }
            if (!claims.contains(owner.get())) {
                claims.add(owner.get());
            }
        }
        return primary == null ? null
                : new RemoteCredential(primaryOwner, primary, List.copyOf(claims));
    }

    private static boolean validKey(Couple<RedstoneLinkNetworkHandler.Frequency> key) {
        // A key that makes compile throw, even with a linkage failure, is treated as invalid
        // instead of reaching the tick loop.
        try {
            return key != null && AFNKey.compile(key).active();
        } catch (RuntimeException | LinkageError exception) {
            return false;
        }
    }

    private static boolean validTarget(PortableMapTerminalData.Target target) {
        if (target == null) {
            return false;
        }
        if (target.kind() == PortableMapTerminalData.Target.Kind.NONE) {
            return false;
        }
        // Each kind except NONE needs a parseable dimension. ENTITY then needs only an entity id,
        // and SELF needs nothing more.
        if (ResourceLocation.tryParse(target.dimension()) == null) {
            return false;
        }
        if (target.kind() == PortableMapTerminalData.Target.Kind.ENTITY) {
            return valid(target.entityId());
        }
        if (target.kind() == PortableMapTerminalData.Target.Kind.PHYSICAL && !valid(target.entityId())) {
            return false;
        }
        if (target.kind() == PortableMapTerminalData.Target.Kind.SELF) {
            return true;
        }
        // BLOCK and PHYSICAL positions must be finite, within 30,000,000 horizontally and within
        // ±20,000,000 vertically.
        return Double.isFinite(target.x()) && Double.isFinite(target.y()) && Double.isFinite(target.z())
                && Math.abs(target.x()) <= 30_000_000.0D && Math.abs(target.z()) <= 30_000_000.0D
                && target.y() >= -20_000_000.0D && target.y() <= 20_000_000.0D;
    }

    /** Stable non-nil owner token derived from the device id. */
    private static UUID wirelessOwnerId(PortableMapTerminalData data) {
        // nameUUIDFromBytes hashes the prefixed device id, so the same terminal always gets the
        // same receiver and transmitter owner, and it differs from the device id itself.
        UUID id = UUID.nameUUIDFromBytes(("create_afn:portable-terminal-actor:" + data.id())
                .getBytes(StandardCharsets.UTF_8));
        return valid(id) ? id : data.id();
    }

    private static boolean valid(UUID id) {
        return id != null && !NIL.equals(id);
    }

    private static String safeDimension(String value) {
        ResourceLocation parsed = value == null ? null : ResourceLocation.tryParse(value);
        // An unparseable or missing dimension falls back to the overworld.
        return parsed == null ? "minecraft:overworld" : parsed.toString();
    }

    /**
     * Immutable location entry, normalized in its constructor so that a screen never receives nil
     * ids, non-finite coordinates or strengths outside 0..15.
     */
    public record LocationSample(
            UUID sourceDeviceId, UUID sourceChannelId, String dimension,
            double x, double y, double z, String label, int strength, long revision, boolean local
    ) {
        public LocationSample {
            // Invalid ids become NIL, unparseable dimensions become the overworld, non-finite
            // coordinates become 0, and the revision is at least 0.
            sourceDeviceId = valid(sourceDeviceId) ? sourceDeviceId : NIL;
            sourceChannelId = valid(sourceChannelId) ? sourceChannelId : NIL;
            dimension = safeDimension(dimension);
            x = Double.isFinite(x) ? x : 0.0D;
            y = Double.isFinite(y) ? y : 0.0D;
            z = Double.isFinite(z) ? z : 0.0D;
            label = cleanLabel(label);
            strength = Math.max(0, Math.min(15, strength));
            revision = Math.max(0L, revision);
        }
    }

    private static String cleanLabel(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        // Control and format characters are dropped, and copying stops once the result reaches 64
        // UTF-16 units. A surrogate pair appended at 63 ends at 65.
        for (int offset = 0; offset < value.length() && result.length() < 64;) {
            int cp = value.codePointAt(offset);
            if (!Character.isISOControl(cp) && Character.getType(cp) != Character.FORMAT) {
                result.appendCodePoint(cp);
            }
            offset += Character.charCount(cp);
        }
        return result.toString();
    }

    /**
     * Shared runtime for one terminal device, used by both the player runtime and the block-hosted
     * runtime. It also serves as the target that AFNRemoteWakeService calls back into.
     */
    private static class TerminalRuntimeGroup implements AFNRemoteWakeService.RemoteWakeTarget {
        final UUID deviceId;
        final LinkedHashMap<UUID, ChannelRuntime> channels = new LinkedHashMap<>();
        /**
         * The data seen on the last tick, with saved receptions applied. It drives display,
         * location and remote generation lookups between ticks.
         */
        PortableMapTerminalData lastData;
        ItemStack liveStack = ItemStack.EMPTY;
        ServerLevel level;
        BlockPos position;
        /**
         * The level and anchor of the current remote registration, which can differ from level and
         * position while the terminal moves within one chunk.
         */
        ServerLevel remoteLevel;
        BlockPos remotePosition;
        boolean remoteRegistered;
        /**
         * nextSampleTick gates channel reconciliation. nextDisplayTick gates Runtime's display
         * pushes.
         */
        long nextSampleTick, nextDisplayTick;
        long displayFingerprint = Long.MIN_VALUE;
        long nextRemoteRetry;
        /**
         * Starts true, so the first tick samples, reconciles and syncs with the wake service.
         */
        boolean forceReconcile = true;
        boolean navigationOnly, receiveEnabled, sendEnabled, remoteDirty,
                receptionPending;
        /**
         * Earliest game time for the next reception save while values are still arriving.
         */
        long nextReceptionSave;
        /**
         * Copy of the raw tag from the last tick. Runtime.tick compares against it to skip
         * parsing.
         */
        CompoundTag lastRaw;
        final PortableMapTerminalRules outputRules = new PortableMapTerminalRules();
        /**
         * Long.MIN_VALUE forces the first rule evaluation to run whatever revision the
         * configuration reports.
         */
        long outputRulesConfigRevision = Long.MIN_VALUE;

        TerminalRuntimeGroup(UUID deviceId) { this.deviceId = deviceId; }

        boolean tickGroup(ServerLevel level, BlockPos position, ItemStack stack,
                          PortableMapTerminalData data, ServerPlayer player,
                          boolean receive, boolean send, boolean navigation) {
            // A stack that no longer carries this device's id ends the group, and its remote
            // registration is removed.
            if (stack == null || stack.isEmpty() || !deviceId.equals(stackId(stack))) {
                closeGroup(true);
                return false;
            }
            boolean changed = lastData == null || !lastData.equals(data)
                    || receiveEnabled != receive || sendEnabled != send
                    || navigationOnly != navigation;
            // Only a change of level or chunk counts as a move, so walking inside one chunk does
            // not trigger syncRemote.
            boolean moved = this.level != level || this.position == null
                    || !new ChunkPos(this.position).equals(new ChunkPos(position));
            this.level = level; this.position = position.immutable(); liveStack = stack;
            receiveEnabled = receive; sendEnabled = send; navigationOnly = navigation;
            long now = level.getGameTime();
            boolean sampleDue = forceReconcile || changed || now >= nextSampleTick;
            if (sampleDue) nextSampleTick = now + TRACK_INTERVAL_TICKS;
            // Channels are only reconciled and resampled when a sample is due.
            if (sampleDue) {
                HashSet<UUID> keep = new HashSet<>();
                for (int index = 0; index < data.channels().size(); index++) {
                    // In navigation mode only the selected channel is kept, and every other
                    // channel runtime is closed below.
                    if (navigation && index != data.selectedChannel()) continue;
                    UUID channelId = data.channels().get(index).id();
                    ChannelRuntime channel = channels.get(channelId);
                    // When nothing changed, the channel keeps its stored row view instead of
                    // rebuilding it from data.
                    PortableMapTerminalData row = !changed && channel != null
                            ? channel.data : data.channelView(index);
                    // A row whose frequency pair does not compile gets no runtime, and an existing
                    // one is closed as stale.
                    if (!PortableMapTerminalService.validKey(row.frequencyKey())) {
                        continue;
                    }
                    keep.add(channelId);
                    if (channel == null) {
                        channel = new ChannelRuntime(channelId);
                        channels.put(channelId, channel);
                    } else if (!row.first().equals(channel.data.first())
                            || !row.second().equals(channel.data.second())) {
                        channel.pendingReception = null;
                        channel.observedReception = null;
                    }
                    channel.data = row;
                    // A receiver is attached only when the group may receive and the row's mode
                    // allows it. A transmitter is attached only when the group may send and the
                    // row is active and can send.
                    channel.reconcile(level, this.position, receive && row.mode().canReceive(),
                            send && row.active() && row.mode().canSend());
                    // A null player means a block host, which samples from its block position.
                    TargetSample target = player == null ? sampleMountedTarget(level, this.position, row.target())
                            : PortableMapTerminalService.sampleTarget(player, row.target());
                    channel.setInput(target == null ? null : AFNLocationPayload.value(target.position()));
                }
                // Channels that were not kept are closed, and remoteDirty makes syncRemote drop
                // their endpoints.
                Iterator<Map.Entry<UUID, ChannelRuntime>> iterator = channels.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<UUID, ChannelRuntime> entry = iterator.next();
                    if (!keep.contains(entry.getKey())) {
                        entry.getValue().close();
                        iterator.remove();
                        remoteDirty = true;
                    }
                }
            }
            // Polling runs on every tick, not only when a sample is due, so new deliveries and
            // strength changes mark inputs dirty at once.
            for (ChannelRuntime channel : channels.values()) channel.poll();
            // When the group cannot receive, pending values are saved without the throttle.
            data = persistReceivedValues(stack, data, player, now, !receive);
            lastData = data;
            // syncRemote runs on any change, move, forced reconcile or dropped channel. It also
            // retries every 20 ticks while long range is wanted and unregistered.
            if (changed || moved || forceReconcile || remoteDirty
                    || !remoteRegistered && now >= nextRemoteRetry && data.anyInfiniteRange()) {
                syncRemote();
                remoteDirty = false;
            }
            // Output rules are only re-evaluated when their inputs or configuration changed.
            refreshOutputRules(changed);
            // Publishing runs every tick. The sampleDue flag only decides whether an unchanged
            // payload is sent to the wake service again.
            for (ChannelRuntime channel : channels.values()) channel.publish(sampleDue || changed);
            forceReconcile = false;
            // A group with no channel left reports false, and its owner then forgets it.
            return !channels.isEmpty();
        }

        private PortableMapTerminalData persistReceivedValues(
                ItemStack stack, PortableMapTerminalData data, ServerPlayer player,
                long now, boolean force) {
            // The pending flag is cleared first and set again for each channel whose save is
            // deferred.
            if (!receptionPending) return data;
            receptionPending = false;
            PortableMapTerminalData result = data;
            for (int index = 0; index < data.channels().size(); index++) {
                ChannelRuntime actor = channels.get(data.channels().get(index).id());
                if (actor == null || actor.pendingReception == null) continue;
                // Within ten ticks of the last save, a channel still receiving is deferred. When
                // its signal stops, the last value is saved at once.
                if (!force && now < nextReceptionSave && actor.receivedPayload() != null) {
                    receptionPending = true; continue;
                }
                PendingReception pending = actor.pendingReception;
                PortableMapTerminalData row = result.channelView(index);
                if (!matchesRetainedReception(row, pending.base())) {
                    // The row changed since the value arrived; the value is dropped.
                    actor.pendingReception = null; actor.observedReception = null; continue;
                }
                actor.pendingReception = null;
                // The saved value replaces the raw text and clears the target, so the channel
                // keeps the value after the signal ends.
                PortableMapTerminalData saved = row.withRawValue(
                        PortableMapTerminalRules.retainedInput(pending.value()))
                        .withTarget(PortableMapTerminalData.Target.none());
                // saved equals row when the value was already stored, and then nothing is
                // rewritten.
                if (saved != row) {
                    result = result.withChannel(index, saved);
                    actor.data = saved; actor.setInput(null);
                }
            }
            // The stack is written once for all channels, and the next save is throttled for ten
            // ticks.
            if (result != data) {
                result.applyTo(stack);
                nextReceptionSave = now + 10L;
                if (player != null) player.getInventory().setChanged();
                else if (this instanceof NavigationRuntime && level != null && position != null) {
                    BlockEntity host = level.getBlockEntity(position);
                    if (host != null) host.setChanged();
                }
            }
            return result;
        }

        private static boolean matchesRetainedReception(
                PortableMapTerminalData row, PortableMapTerminalData base) {
            // The value is kept only if the row still receives, is not active, and has the same
            // boards, target and raw text as when the value arrived.
            return row.mode().canReceive() && !row.active()
                    && row.first().equals(base.first()) && row.second().equals(base.second())
                    && row.target().equals(base.target()) && row.rawValue().equals(base.rawValue());
        }

        void flushReceptionOnClose(ServerPlayer player) {
            // Only a stack still carrying this device's id is written. Values from a stack that
            // changed are dropped.
            if (receptionPending && deviceId.equals(stackId(liveStack))) {
                persistReceivedValues(liveStack, PortableMapTerminalData.from(liveStack), player,
                        level == null ? 0L : level.getGameTime(), true);
            }
        }

        private void refreshOutputRules(boolean changed) {
            boolean configured = false;
            boolean dirty = changed;
            for (ChannelRuntime channel : channels.values()) {
                channel.rawInput(); // Refreshes the cached parse and the dirty flag.
                // Rules run only if some channel has output syntax.
                configured |= !channel.data.outputSyntax().isBlank();
                dirty |= channel.inputDirty;
            }
            if (!configured) return;
            long revision = StructuredRulesConfig.configurationRevision();
            // Evaluation is skipped when no input changed and the rule configuration revision is
            // unchanged.
            if (!dirty && revision == outputRulesConfigRevision) return;
            ArrayList<PortableMapTerminalRules.Input> inputs = new ArrayList<>(channels.size());
            for (ChannelRuntime channel : channels.values()) {
                AFNWirelessValue raw = channel.rawInput();
                // A channel that is active and has its own input feeds that input to the rules.
                // Otherwise the value it receives is offered.
                AFNWirelessPayload received = channel.data.active() && raw != null
                        ? null : channel.receivedPayload();
                inputs.add(new PortableMapTerminalRules.Input(
                        channel.channelId, channel.data.customName(), raw,
                        channel.data.mode().canSend() ? channel.data.outputSyntax() : "",
                        channel.inputStrength(),
                        received == null ? null : received.value()));
                channel.inputDirty = false;
            }
            // All channels are evaluated together as one update.
            outputRules.update(inputs, StructuredRulesConfig.limits());
            outputRulesConfigRevision = revision;
        }

        DisplaySnapshot displaySnapshot() {
            // Shows the selected channel, or an empty snapshot before the first tick or when that
            // channel has no runtime.
            ChannelRuntime selected = lastData == null ? null
                    : channels.get(lastData.selectedChannelId());
            return selected == null ? DisplaySnapshot.EMPTY : selected.screenValue();
        }

        List<LocationSample> locations() {
            if (lastData == null || level == null) {
                return List.of();
            }
            ChannelRuntime selected = channels.get(lastData.selectedChannelId());
            if (selected == null) {
                return List.of();
            }
            // Keyed by source: local receiver first, then remote receptions, then the channel's
            // own value. A later entry from the same source replaces the earlier one but keeps its
            // place.
            LinkedHashMap<SourceKey, LocationSample> values = new LinkedHashMap<>();
            String dimension = level.dimension().location().toString();
            if (selected.receiver != null) {
                AFNWirelessPayloadSnapshot input = selected.receiver.payloadSnapshot();
                addLocation(values, input.payload(), dimension, input.sourceStrength(), "", false);
            }
            for (RemoteReception input : selected.remote.values()) {
                addLocation(values, input.payload(), dimension, input.strength(), "", false);
            }
            AFNWirelessValue screen = selected.rawInput();
            if (screen != null) {
                AFNWirelessPayload screenPayload = new AFNWirelessPayload(
                        deviceId, selected.channelId, selected.payloadRevision, screen);
                // An active channel shows its own value at its configured strength. An inactive
                // one has no transmitter, so outputStrength is zero and addLocation skips it.
                int screenStrength = selected.data.active() ? selected.data.signalStrength()
                        : selected.outputStrength;
                addLocation(values, screenPayload, dimension, screenStrength,
                        selected.data.customName(), true);
            }
            return List.copyOf(values.values());
        }

        private void addLocation(
                Map<SourceKey, LocationSample> result, AFNWirelessPayload payload,
                String dimension, int strength, String name, boolean local) {
            // Once 64 entries exist, further sources are refused, including a replacement for an
            // existing source.
            if (payload == null || strength <= 0 || result.size() >= MAX_VISIBLE_LOCATIONS) {
                return;
            }
            LocationSample sample = decodeLocation(payload, dimension, strength, name);
            if (sample != null) {
                // Entries are keyed by source, so a moving source replaces its own entry.
                result.put(new SourceKey(sample.sourceDeviceId(), sample.sourceChannelId()),
                        new LocationSample(sample.sourceDeviceId(), sample.sourceChannelId(),
                                dimension, sample.x(), sample.y(), sample.z(),
                                name, strength, sample.revision(), local));
            }
        }

        private void syncRemote() {
            if (level == null || position == null) {
                return;
            }
            ArrayList<AFNRemoteWakeService.EndpointSpec> specs = new ArrayList<>();
            AFNPhysicalStructureAdapter.PhysicalDescriptor physical = null;
            boolean physicalSafe = true;
            // Block-hosted runtimes also describe the physical structure they sit on, when it
            // resolves without problems.
            if (navigationOnly || this instanceof NavigationRuntime) {
                AFNPhysicalStructureAdapter.Resolution resolution =
                        AFNPhysicalStructureAdapter.resolve(level, position);
                physical = resolution.resolvedSafely()
                        ? resolution.physical().orElse(null) : null;
                // An unresolved structure that is already registered blocks re-registration.
                ServerLevel root = AFNPhysicalStructureAdapter.rootLevel(level);
                if (!resolution.resolvedSafely() && root != null
                        && AFNRemoteWakeService.registeredPhysicalStructure(root, deviceId).isPresent()) {
                    physicalSafe = false;
                }
            }
            // One endpoint per long-range channel with a credential. Each endpoint lists only the
            // anchor's chunk, receives only when the group and the mode allow it, and carries the
            // structure descriptor when one resolved.
            if (physicalSafe) for (ChannelRuntime channel : channels.values()) {
                PortableMapTerminalData row = channel.data;
                RemoteCredential credential = remoteCredential(row);
                if (!row.infiniteRange() || credential == null) {
                    continue;
                }
                specs.add(new AFNRemoteWakeService.EndpointSpec(
                        channel.channelId, credential.primaryOwner(), row.frequencyKey(),
                        credential.primary(), receiveEnabled && row.mode().canReceive(),
                        List.of(new ChunkPos(position)), physical));
            }
            // A registration on another level is removed before registering on the current one.
            if (remoteLevel != null && remoteLevel != level) {
                removeRemoteRegistration();
            }
            // Without endpoints, the device is deregistered entirely.
            if (specs.isEmpty()) {
                removeRemoteRegistration();
                return;
            }
            // The old anchor is kept while the runtime stays in its chunk. An anchor at (5, 64, 5)
            // remains after a move to (10, 64, 3), because both positions are in chunk (0, 0).
            BlockPos anchor = remotePosition != null && remoteLevel == level
                    && new ChunkPos(remotePosition).equals(new ChunkPos(position))
                    ? remotePosition : position;
            // The result of syncDevice becomes remoteRegistered. Another attempt is allowed after
            // 20 ticks.
            remoteRegistered = AFNRemoteWakeService.syncDevice(
                    level, deviceId, anchor, specs, this);
            remoteLevel = level; remotePosition = anchor.immutable();
            nextRemoteRetry = level.getGameTime() + 20L;
        }

        void removeRemoteRegistration() {
            if (remoteLevel != null && remotePosition != null) {
                for (ChannelRuntime row : channels.values()) {
                    // Silence each endpoint on the old level before removing the device.
                    AFNRemoteWakeService.emit(remoteLevel,
                            new AFNRemoteWakeService.EndpointKey(deviceId, row.channelId), 0, null);
                }
                // Syncing an empty endpoint list removes the device at its registered anchor.
                AFNRemoteWakeService.syncDevice(remoteLevel, deviceId, remotePosition, List.of(), this);
            }
            remoteRegistered = false; remoteLevel = null; remotePosition = null;
            // Remote receptions are cleared, because they came through the registration just
            // removed.
            for (ChannelRuntime row : channels.values()) row.remote.clear();
        }

        void closeGroup(boolean removeDirectory) {
            // true removes the directory entry. false only unregisters the live target so the
            // entry survives, for example on a chunk unload.
            if (removeDirectory) removeRemoteRegistration();
            else if (remoteLevel != null) {
                AFNRemoteWakeService.unregisterLive(remoteLevel, deviceId);
            }
            for (ChannelRuntime row : channels.values()) row.close();
            channels.clear();
            lastData = null; lastRaw = null;
            liveStack = ItemStack.EMPTY; receptionPending = false;
            remoteRegistered = false; remoteLevel = null; remotePosition = null;
        }

        @Override public UUID remoteDeviceId() { return deviceId; }
        @Override public String remoteDeviceNameKey() {
            return "item.create_afn.portable_map_terminal";
        }
        @Override public UUID remoteOwnerGeneration(UUID owner) {
            // The live stack is parsed fresh when one exists, so a generation change made outside
            // this runtime is seen at once.
            PortableMapTerminalData data = liveStack.isEmpty() ? lastData
                    : PortableMapTerminalData.from(liveStack);
            if (data == null || owner == null) return NIL;
            for (int i = 0; i < data.channels().size(); i++) {
                PortableMapTerminalData row = data.channelView(i);
                RemoteCredential credential = remoteCredential(row);
                // Returns the generation of the first long-range channel whose quota claims
                // include the owner, or NIL.
                if (row.infiniteRange() && credential != null && credential.quotaClaims().contains(owner)) {
                    return row.remoteOwnerGeneration();
                }
            }
            return NIL;
        }
        @Override public UUID remoteChannelOwnerGeneration(UUID channelId, UUID owner) {
            PortableMapTerminalData data = liveStack.isEmpty() ? lastData
                    : PortableMapTerminalData.from(liveStack);
            if (data == null || owner == null) return NIL;
            for (int i = 0; i < data.channels().size(); i++) {
                PortableMapTerminalData row = data.channelView(i);
                // The channel is matched by id, and only that channel's primary owner gets its
                // generation.
                if (row.selectedChannelId().equals(channelId)) {
                    RemoteCredential credential = remoteCredential(row);
                    return credential != null && owner.equals(credential.primaryOwner())
                            ? row.remoteOwnerGeneration() : NIL;
                }
            }
            return NIL;
        }
        /**
         * Turns off long range on every channel whose claims include the owner, then forces a
         * reconcile so syncRemote drops those endpoints on the next tick.
         */
        @Override public void clearLongSignalConfiguration(UUID owner) {
            if (liveStack.isEmpty() || owner == null) return;
            PortableMapTerminalData data = PortableMapTerminalData.from(liveStack);
            for (int i = 0; i < data.channels().size(); i++) {
                PortableMapTerminalData row = data.channelView(i);
                RemoteCredential credential = remoteCredential(row);
                if (row.infiniteRange() && credential != null && credential.quotaClaims().contains(owner)) {
                    data = data.withChannel(i, row.withInfiniteRange(false));
                }
            }
            data.applyTo(liveStack);
            lastData = data; forceReconcile = true;
            // A block host is marked changed so the stack is saved, and clients get a block
            // update.
            if (level != null && position != null && this instanceof NavigationRuntime) {
                BlockEntity host = level.getBlockEntity(position);
                if (host != null) host.setChanged();
                BlockState state = level.getBlockState(position);
                level.sendBlockUpdated(position, state, state, Block.UPDATE_CLIENTS);
            }
        }

        @Override public void acceptRemoteWake(
                UUID targetChannelId, UUID sourceDeviceId, UUID sourceChannelId, UUID sourceOwner,
                Couple<RedstoneLinkNetworkHandler.Frequency> sourceKey,
                int strength, AFNWirelessPayload payload
        ) {
            ChannelRuntime channel = channels.get(targetChannelId);
            // A wake is accepted only for a tracked channel that may receive, from a valid source
            // with positive strength and a payload.
            if (channel == null || !receiveEnabled || !channel.data.mode().canReceive()
                    || sourceKey == null || !PortableMapTerminalService.valid(sourceDeviceId)
                    || !PortableMapTerminalService.valid(sourceChannelId) || strength <= 0 || payload == null) {
                return;
            }
            SourceKey key = new SourceKey(sourceDeviceId, sourceChannelId);
            // At most 64 remote sources per channel. A new source evicts the oldest inserted one,
            // and an update for a known source keeps its position.
            if (!channel.remote.containsKey(key) && channel.remote.size() >= 64) {
                channel.remote.remove(channel.remote.keySet().iterator().next());
            }
            // Strength is capped at 15 before it is stored.
            channel.remote.put(key, new RemoteReception(Math.min(15, strength), payload));
            channel.inputDirty = true;
            channel.rememberReceivedValue();
        }

        @Override public void removeRemoteWake(
                UUID targetChannelId, UUID sourceDeviceId, UUID sourceChannelId
        ) {
            ChannelRuntime channel = channels.get(targetChannelId);
            if (channel != null
                    && channel.remote.remove(new SourceKey(sourceDeviceId, sourceChannelId)) != null) {
                channel.inputDirty = true;
                channel.rememberReceivedValue();
            }
        }

        /**
         * Per-channel runtime owning the receiver and transmitter attachments, the remote
         * receptions, and the cached inputs and outputs of one channel id.
         */
        final class ChannelRuntime {
            final UUID channelId;
            PortableMapTerminalData data;
            ManagedAfnReceiver receiver;
            ManagedAfnTransmitter transmitter;
            final LinkedHashMap<SourceKey, RemoteReception> remote = new LinkedHashMap<>();
            /**
             * The payload last handed to the transmitter, compared with the next output to detect
             * changes.
             */
            AFNWirelessPayload localPayload;
            /**
             * targetInput is the sampled target position. rawInput is the parsed raw text, cached
             * against previousRaw.
             */
            AFNWirelessValue targetInput, rawInput;
            /**
             * delivery is the receiver's last seen delivery version. payloadRevision is the
             * revision stamped on outgoing payloads.
             */
            long delivery = -1L, payloadRevision;
            /**
             * previousInputStrength starts at -1, so the first poll always marks the input dirty.
             */
            int previousInputStrength = -1, outputStrength;
            /**
             * reconcilingReceiver suppresses the receiver callback while reconcile rebuilds the
             * attachments.
             */
            boolean inputDirty = true, reconcilingReceiver;
            /**
             * observedReception removes repeated deliveries of one value. pendingReception holds
             * the value waiting to be saved together with the row it arrived on.
             */
            AFNWirelessValue observedReception;
            PendingReception pendingReception;
            String previousRaw;

            ChannelRuntime(UUID channelId) { this.channelId = channelId; }

            void reconcile(ServerLevel level, BlockPos position, boolean receive, boolean send) {
                Couple<RedstoneLinkNetworkHandler.Frequency> key = data.frequencyKey();
                UUID actorOwner = PortableMapTerminalService.wirelessOwnerId(data);
                boolean hadReceiver = receiver != null, hadTransmitter = transmitter != null;
                // The flag is cleared in finally, so a failing attach cannot leave the callback
                // suppressed.
                reconcilingReceiver = true;
                try {
                    if (receive) {
                        if (receiver == null) {
                            receiver = new ManagedAfnReceiver(level, position, key, actorOwner,
                                    this::rememberReceivedValue);
                            receiver.attach();
                        } else {
                            receiver.setKey(key); receiver.moveTo(level, position);
                            if (!receiver.attached()) receiver.attach();
                        }
                    } else if (receiver != null) {
                        // Dropping the receiver also drops remote receptions, because the channel
                        // no longer listens.
                        receiver.close(); receiver = null; remote.clear(); inputDirty = true;
                    }
                } finally {
                    reconcilingReceiver = false;
                }
                // One explicit check after reconciling replaces the callbacks suppressed during
                // it.
                rememberReceivedValue();
                if (send) {
                    if (transmitter == null) {
                        transmitter = new ManagedAfnTransmitter(level, position, key, actorOwner);
                        transmitter.attach();
                    } else {
                        transmitter.moveTo(level, position); transmitter.setKey(key);
                        if (!transmitter.attached()) transmitter.attach();
                    }
                } else if (transmitter != null) {
                    // Closing the transmitter zeroes the local output. With a remote registration,
                    // a zero emission tells remote listeners that this endpoint went silent.
                    transmitter.close(); transmitter = null; localPayload = null; outputStrength = 0;
                    if (remoteRegistered) {
                        AFNRemoteWakeService.emit(level,
                                new AFNRemoteWakeService.EndpointKey(deviceId, channelId), 0, null);
                    }
                }
                // The diagnostic is logged only when an attachment appeared or disappeared.
                if (hadReceiver != (receiver != null) || hadTransmitter != (transmitter != null)) {
                    diagnostic("reconcile");
                }
            }

            void rememberReceivedValue() {
                if (reconcilingReceiver) {
                    return;
                }
                // A value counts as received only on an inactive channel that can receive, with a
                // receiver, outside navigation mode.
                AFNWirelessPayload payload = navigationOnly || !receiveEnabled || receiver == null
                        || data == null || data.active() || !data.mode().canReceive()
                        ? null : receivedPayload();
                // A payload that originated from this device is ignored, so a terminal never saves
                // its own echo.
                AFNWirelessValue incoming = payload == null || deviceId.equals(payload.originBridgeId())
                        ? null : payload.value();
                // The same value seen again does not create a new pending save.
                if (Objects.equals(observedReception, incoming)) return;
                observedReception = incoming;
                // The pending entry records the row as it was, so matchesRetainedReception can
                // detect later edits.
                if (incoming != null) { pendingReception = new PendingReception(data, incoming); receptionPending = true; }
            }

            void setInput(AFNWirelessValue value) {
                // The input is marked dirty only when the sampled value actually changed.
                if (!Objects.equals(targetInput, value)) {
                    targetInput = value; inputDirty = true;
                }
            }

            void poll() {
                int strength = inputStrength();
                // A strength change alone is enough to re-evaluate the rules.
                if (previousInputStrength != strength) {
                    previousInputStrength = strength; inputDirty = true;
                }
                if (receiver == null) {
                    return;
                }
                long next = receiver.payloadDeliveryVersion();
                // A new delivery version marks the input dirty even if the value is the same.
                if (delivery != next) { delivery = next; inputDirty = true; diagnostic("receive"); }
            }

            AFNWirelessPayload receivedPayload() {
                // Picks the preferred payload among the local receiver and remote receptions.
                AFNWirelessPayload best = null; int bestStrength = 0;
                if (receiver != null) {
                    AFNWirelessPayloadSnapshot snapshot = receiver.payloadSnapshot();
                    best = snapshot.payload(); bestStrength = snapshot.sourceStrength();
                }
                for (RemoteReception input : remote.values()) {
                    if (AFNWirelessPayloadArbitration.preferred(
                            input.strength(), input.payload(), bestStrength, best)) {
                        best = input.payload(); bestStrength = input.strength();
                    }
                }
                // A best strength of zero means nothing is being received.
                return bestStrength <= 0 ? null : best;
            }

            /** Strongest current signal on this channel, sent or received. */
            int actualActivity() {
                // Transmitted, locally received and remote strengths are combined by maximum and
                // clamped to 0..15. Sending 10, receiving 12 and a remote 14 give 14.
                int strength = transmitter == null || !transmitter.attached() || !transmitter.isAlive()
                        ? 0 : transmitter.strength();
                if (receiver != null && receiver.attached() && receiver.isAlive()) {
                    strength = Math.max(strength, receiver.receivedStrength());
                }
                if (receiveEnabled && data != null && data.mode().canReceive()) {
                    for (RemoteReception input : remote.values()) strength = Math.max(strength, input.strength());
                }
                return Math.max(0, Math.min(15, strength));
            }

            int inputStrength() {
                int strength = receiver == null ? 0 : receiver.receivedStrength();
                for (RemoteReception input : remote.values()) {
                    strength = Math.max(strength, input.strength());
                }
                // An active channel counts its own configured signal strength as input strength
                // too.
                return Math.max(strength, data.active() ? data.signalStrength() : 0);
            }

            AFNWirelessValue rawInput() {
                // A target overrides raw text.
                if (data.target().kind() != PortableMapTerminalData.Target.Kind.NONE) {
                    return targetInput;
                }
                // The text is parsed again only when it changed. Unparseable text falls back to
                // the sampled target input.
                if (!Objects.equals(previousRaw, data.rawValue())) {
                    previousRaw = data.rawValue(); rawInput = parseChannelValue(previousRaw); inputDirty = true;
                }
                return rawInput != null ? rawInput : targetInput;
            }

            AFNWirelessValue output() {
                // Without output syntax the channel sends its own input. With syntax it sends the
                // rule result, or nothing when the rules produce no value.
                return data.outputSyntax().isBlank() ? rawInput()
                        : outputRules.output(channelId).value().orElse(null);
            }

            DisplaySnapshot screenValue() {
                // A received value takes precedence over the channel's own input on screen, and
                // the flag tells the screen it is receiving.
                AFNWirelessPayload received = receivedPayload();
                AFNWirelessValue source = received == null ? rawInput() : received.value();
                return new DisplaySnapshot(source == null ? "" : AFNWirelessValue.asText(source), received != null);
            }

            void publish(boolean sampleDue) {
                if (transmitter == null) return;
                AFNWirelessValue value = output();
                // A change is either a new value or the value going from present to absent, or the
                // other way around.
                boolean changed = localPayload == null ? value != null
                        : !Objects.equals(value, localPayload.value());
                if (changed) {
                    // The revision is the larger of the data revision and the previous revision
                    // plus one, without overflow. Previous 7 and data 3 give 8, while data 12
                    // gives 12.
                    payloadRevision = Math.max(data.revision(),
                            payloadRevision == Long.MAX_VALUE ? payloadRevision : payloadRevision + 1L);
                    localPayload = value == null ? null
                            : new AFNWirelessPayload(deviceId, channelId, payloadRevision, value);
                }
                // Without a value, the transmitter sends strength 0 instead of the configured
                // strength.
                int strength = value == null ? 0 : data.signalStrength();
                boolean strengthChanged = outputStrength != strength;
                outputStrength = strength;
                // The transmission is set on every tick, so a reattached transmitter always
                // carries the current value.
                transmitter.setTransmission(strength, localPayload);
                if (changed || strengthChanged) {
                    diagnostic("publish");
                }
                // Remote endpoints get an emission on a change and again on each due sample, which
                // refreshes unchanged long-range values every ten ticks.
                if (remoteRegistered && data.infiniteRange() && (changed || sampleDue || strengthChanged)) {
                    AFNRemoteWakeService.emit(level,
                            new AFNRemoteWakeService.EndpointKey(deviceId, channelId), strength, localPayload);
                }
            }

            void diagnostic(String event) {
                // Logs only with diagnostics enabled and only until the shared 512-line budget is
                // used up.
                if (!AFNDiagnosticsConfig.enabled() || wirelessDiagnosticLines >= 512) return;
                wirelessDiagnosticLines++;
                DalteDex.LOGGER.info("[AFN terminal] event={} device={} channel={} position={} mode={} target={} active={} tx={} rx={} remote={} payload={} owner={} frequency={}/{} authOwners={} txState={} rxState={}",
                        event, deviceId, channelId, position, data.mode(), data.target().kind(),
                        data.active(), transmitter == null ? 0 : transmitter.getTransmittedStrength(),
                        receiver == null ? 0 : receiver.receivedStrength(), remote.size(),
                        localPayload == null ? "none" : localPayload.originBridgeId()
                                + "/" + localPayload.originChannelId() + "/"
                                + localPayload.revision() + "/" + localPayload.value().hashCode(),
                        wirelessOwnerId(data), data.first().board().frequency(), data.second().board().frequency(),
                        data.authenticationOwners(), AFNNetworkRegistry.diagnosticState(level, transmitter),
                        AFNNetworkRegistry.diagnosticState(level, receiver));
            }

            void close() {
                if (transmitter != null) transmitter.close();
                if (receiver != null) receiver.close();
                // After closing, the channel holds no attachments and outputs nothing. It can be
                // reconciled again later.
                transmitter = null; receiver = null; localPayload = null; outputStrength = 0;
                remote.clear();
            }
        }
    }

    /**
     * base is the channel row at arrival. The value is saved only if the row still matches base.
     */
    private record PendingReception(PortableMapTerminalData base, AFNWirelessValue value) {}

    /**
     * Player-side runtime. It stays alive while a channel is active, the terminal is held, or a
     * map viewer lease runs.
     */
    private static final class Runtime extends TerminalRuntimeGroup {
        /**
         * Long.MIN_VALUE means no viewer lease.
         */
        long viewerUntilTick = Long.MIN_VALUE;

        Runtime(UUID deviceId) { super(deviceId); }

        boolean tick(ServerPlayer player, ItemStack stack) {
            if (player == null || stack == null || stack.isEmpty()
                    || !deviceId.equals(stackId(stack))) {
                close(player, true); return false;
            }
            CompoundTag raw = stack.get(AFNDataComponents.PORTABLE_TERMINAL_DATA);
            // When the raw tag equals the copy from the last tick, the parsed data is reused
            // without parsing again.
            boolean cached = lastData != null && raw != null && raw.equals(lastRaw);
            PortableMapTerminalData data = cached ? lastData
                    : PortableMapTerminalData.ensureIdentity(stack);
            boolean usable = canUse(player, data);
            boolean held = isHeldTerminal(player, stack, deviceId);
            // With no active channel, no held terminal and an expired lease, the runtime closes
            // and unregisters.
            if (!data.anyActive() && !held && viewerUntilTick < player.serverLevel().getGameTime()) {
                close(player, true);
                return false;
            }
            // The terminal may receive only when held and usable. It may send whenever usable.
            // Player runtimes never run in navigation mode.
            boolean okay = tickGroup(player.serverLevel(), player.blockPosition(), stack, data,
                    player, usable && held, usable, false);
            CompoundTag liveRaw = stack.get(AFNDataComponents.PORTABLE_TERMINAL_DATA);
            // A copy is kept because the stored tag can be replaced or changed while the runtime
            // runs.
            if (!cached || liveRaw != raw) {
                lastRaw = liveRaw == null ? null : liveRaw.copy();
            }
            long now = player.serverLevel().getGameTime();
            if (okay && now >= nextDisplayTick) {
                nextDisplayTick = now + HELD_DISPLAY_PUSH_INTERVAL_TICKS;
                long fingerprint = lastData.revision();
                for (ChannelRuntime channel : channels.values()) {
                    // The fingerprint mixes revision, delivery versions, remote receptions and
                    // local payloads. A display snapshot is pushed only when it differs from the
                    // last one.
                    fingerprint = fingerprint * 31L + channel.delivery + channel.remote.hashCode()
                            + Objects.hashCode(channel.localPayload);
                }
                if (fingerprint != displayFingerprint) {
                    displayFingerprint = fingerprint;
                    PortableMapTerminalPackets.pushDisplaySnapshot(player, deviceId);
                }
            }
            return okay;
        }

        List<LocationSample> locationSnapshot(ServerPlayer player) { return locations(); }

        void close(ServerPlayer player, boolean unregister) {
            // Pending receptions are saved into the stack before the channels close.
            flushReceptionOnClose(player);
            closeGroup(unregister);
        }
    }

    /**
     * Block-hosted runtime for map tables and placards, keyed by level and position in
     * NAVIGATION_RUNTIMES.
     */
    private static final class NavigationRuntime extends TerminalRuntimeGroup {
        boolean placard;
        Vec3 cachedTarget;
        NavigationRuntime(UUID deviceId) { super(deviceId); }
        boolean tick(ServerLevel level, BlockPos position, ItemStack stack,
                     PortableMapTerminalData data) {
            // A block host always receives. Only a placard sends and keeps all channels, and a map
            // table runs in navigation mode on its selected channel.
            boolean running = tickGroup(level, position, stack, data, null, true, placard, !placard);
            ChannelRuntime selected = channels.get(data.selectedChannelId());
            AFNWirelessPayload payload = selected == null ? null : selected.receivedPayload();
            // The navigation target is the received location of the selected channel, or null when
            // nothing is received or the payload is not a location.
            cachedTarget = payload == null ? null : AFNLocationPayload.position(payload.value());
            return running;
        }
        List<LocationSample> mountedLocations() { return locations(); }
        Vec3 target() { return cachedTarget; }
        /**
         * Pending values are saved through the block host, because no player is involved.
         */
        void close(boolean removeDirectory) { flushReceptionOnClose(null);
            cachedTarget = null; closeGroup(removeDirectory); }
    }

    private record RemoteReception(int strength, AFNWirelessPayload payload) {}

    public record DisplaySnapshot(String value, boolean receiving) {
        /**
         * Shown when no runtime or no selected channel exists.
         */
        private static final DisplaySnapshot EMPTY = new DisplaySnapshot("", false);
    }

    public static DisplaySnapshot mountedDisplaySnapshot(ServerLevel level, BlockPos position) {
        // Unlike the other block lookups, the position is used as given. BlockPos equality
        // compares coordinates, so a mutable position still finds the entry.
        NavigationRuntime runtime = NAVIGATION_RUNTIMES.get(new NavigationHostKey(level, position));
        return runtime == null ? DisplaySnapshot.EMPTY : runtime.displaySnapshot();
    }

    public static DisplaySnapshot displaySnapshot(ServerPlayer player, UUID id) {
        TerminalRuntimeGroup runtime = displayRuntime(player, id);
        return runtime == null ? DisplaySnapshot.EMPTY : runtime.displaySnapshot();
    }

    private static boolean receivingValue(
            ServerPlayer player, UUID id, PortableMapTerminalData channel
    ) {
        // A channel that cannot receive never blocks writes.
        if (!channel.mode().canReceive()) {
            return false;
        }
        TerminalRuntimeGroup runtime = displayRuntime(player, id);
        TerminalRuntimeGroup.ChannelRuntime actor = runtime == null ? null
                : runtime.channels.get(channel.selectedChannelId());
        // Only an actually received value blocks writes to the selected channel.
        return actor != null && actor.receivedPayload() != null;
    }

    private static void discardPendingReception(ServerPlayer player, UUID id, UUID channelId) {
        TerminalRuntimeGroup runtime = displayRuntime(player, id);
        TerminalRuntimeGroup.ChannelRuntime actor = runtime == null ? null
                : runtime.channels.get(channelId);
        // Clearing the pending value keeps it from being saved over a write that is about to
        // happen.
        if (actor != null) actor.pendingReception = null;
    }

    private static TerminalRuntimeGroup displayRuntime(ServerPlayer player, UUID id) {
        if (player == null || id == null) {
            return null;
        }
        // A viewed placard wins over a player runtime with the same id, matching
        // resolveInventoryStack.
        if (!PortableMapTerminalPlacard.resolve(player, id).isEmpty()) {
            return NAVIGATION_RUNTIMES.get(new NavigationHostKey(
                    player.serverLevel(), PortableMapTerminalPlacard.viewerPosition(player)));
        }
        Map<UUID, Runtime> runtimes = RUNTIMES.get(player);
        return runtimes == null ? null : runtimes.get(id);
    }

    private static AFNWirelessValue parseChannelValue(String value) {
        // Blank text means no input, with no parse attempted.
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return PortableMapTerminalRules.parseInput(value);
        } catch (IllegalArgumentException ignored) {
            // Invalid text is treated as no input.
            return null;
        }
    }

    private static TargetSample sampleTarget(ServerPlayer player, PortableMapTerminalData.Target target) {
        if (player == null || target == null) {
            return null;
        }
        return switch (target.kind()) {
            case NONE -> null;
            // SELF uses the player's current position and name, in whichever dimension the player
            // is.
            case SELF -> new TargetSample(
                    player.level().dimension().location().toString(), player.position(),
                    player.getGameProfile().getName()
            );
            case BLOCK -> {
                // BLOCK, ENTITY and PHYSICAL targets in another dimension cannot be sampled.
                if (!player.level().dimension().location().toString().equals(target.dimension())) {
                    yield null;
                }
                yield new TargetSample(target.dimension(), new Vec3(target.x(), target.y(), target.z()), "");
            }
            case ENTITY -> {
                if (!player.level().dimension().location().toString().equals(target.dimension())) {
                    yield null;
                }
                Entity entity = player.serverLevel().getEntity(target.entityId());
                // Dead, missing or spectating entities are not tracked. A living entity's position
                // goes through AFNLinkRange.projectedPosition, and a null projection drops the
                // sample.
                if (entity == null || !entity.isAlive() || entity.isSpectator()) {
                    yield null;
                }
                Vec3 projected = AFNLinkRange.projectedPosition(player.serverLevel(), entity.position());
                yield projected == null ? null
                        : new TargetSample(target.dimension(), projected, entity.getName().getString());
            }
            case PHYSICAL -> samplePhysicalTarget(player, target);
        };
    }

    /** Samples a target for a terminal mounted at a block position. */
    private static TargetSample sampleMountedTarget(
            ServerLevel level, BlockPos position, PortableMapTerminalData.Target target
    ) {
        if (target == null) {
            return null;
        }
        String dimension = level.dimension().location().toString();
        // SELF on a block host means the block's centre, projected the same way as entity
        // positions.
        if (target.kind() == PortableMapTerminalData.Target.Kind.SELF) {
            Vec3 projected = AFNLinkRange.projectedPosition(level, position.getCenter());
            return projected == null ? null : new TargetSample(dimension, projected, "");
        }
        // Every other kind must be in the host's own dimension.
        if (!dimension.equals(target.dimension())) {
            return null;
        }
        return switch (target.kind()) {
            case BLOCK -> new TargetSample(
                    dimension, new Vec3(target.x(), target.y(), target.z()), "");
            case ENTITY -> {
                Entity entity = level.getEntity(target.entityId());
                if (entity == null || !entity.isAlive() || entity.isSpectator()) yield null;
                Vec3 projected = AFNLinkRange.projectedPosition(level, entity.position());
                yield projected == null ? null : new TargetSample(
                        dimension, projected, entity.getName().getString());
            }
            case PHYSICAL -> {
                // The structure at the stored position must still carry the target's structure id.
                AFNPhysicalStructureAdapter.Resolution resolution =
                        AFNPhysicalStructureAdapter.resolve(
                                level, BlockPos.containing(target.x(), target.y(), target.z()));
                AFNPhysicalStructureAdapter.PhysicalDescriptor descriptor =
                        resolution.resolvedSafely()
                                ? resolution.physical().orElse(null) : null;
                Vec3 projected = descriptor == null
                        || !target.entityId().equals(descriptor.structureId())
                            ? null
                            : AFNLinkRange.projectedPosition(level, new Vec3(
                                target.x(), target.y(), target.z()));
                yield projected == null ? null : new TargetSample(dimension, projected, "");
            }
            // NONE and every other kind not handled above yield no sample.
            default -> null;
        };
    }

    /** Samples a structure target after checking that the structure id still matches. */
    private static TargetSample samplePhysicalTarget(
            ServerPlayer player, PortableMapTerminalData.Target target
    ) {
        // A physical target needs a valid structure id and the player's dimension.
        if (player == null || target == null || !valid(target.entityId())
                || !player.level().dimension().location().toString().equals(target.dimension())) {
            return null;
        }
        // BlockPos.containing rounds the stored coordinates down to the block being checked.
        BlockPos local = BlockPos.containing(target.x(), target.y(), target.z());
        AFNPhysicalStructureAdapter.Resolution resolution =
                AFNPhysicalStructureAdapter.resolve(player.serverLevel(), local);
        AFNPhysicalStructureAdapter.PhysicalDescriptor descriptor =
                resolution.resolvedSafely()
                        ? resolution.physical().orElse(null) : null;
        if (descriptor == null || !target.entityId().equals(descriptor.structureId())) {
            return null;
        }
        Vec3 projected = AFNLinkRange.projectedPosition(player.serverLevel(), new Vec3(
                target.x(), target.y(), target.z()));
        // A projection with non-finite coordinates is discarded instead of being sent as a
        // location.
        return projected == null || !Double.isFinite(projected.x) || !Double.isFinite(projected.y)
                || !Double.isFinite(projected.z)
                ? null : new TargetSample(target.dimension(), projected, "");
    }

    /**
     * Record equality compares the level with ServerLevel's equals and the position by
     * coordinates, so each block host has one entry.
     */
    private record NavigationHostKey(ServerLevel level, BlockPos position) {}

    /**
     * Identifies one sending channel of one device, for remote reception and location
     * deduplication.
     */
    private record SourceKey(UUID deviceId, UUID channelId) {}

    /**
     * The first stack with the requested id, plus how many stacks carry that id.
     */
    private record Match(ItemStack stack, int count) {}

    /**
     * first and active keep the first stack per id in inventory order, and counts tallies every
     * copy.
     */
    private record InventoryScan(
            LinkedHashMap<UUID, ItemStack> first,
            LinkedHashMap<UUID, ItemStack> active,
            Map<UUID, Integer> counts
    ) {}

    /**
     * A sampled target: its dimension, projected position and display label.
     */
    private record TargetSample(String dimension, Vec3 position, String label) {}

    /**
     * primaryOwner and primary come from the first authenticated slot. quotaClaims lists each
     * distinct owner of an authenticated slot once.
     */
    private record RemoteCredential(
            UUID primaryOwner,
            BoardData primary,
            List<UUID> quotaClaims
    ) {}
}
