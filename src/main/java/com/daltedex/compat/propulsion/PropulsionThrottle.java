/*
 * Lets a caller temporarily drive a thruster block entity's digital input through reflection, with
 * at most one lease per source face and per target. A caller opens a thread-local scope with
 * begin, checks canSet, writes with set and may call keep. Then end closes the scope's lease
 * unless keep matched it, and restores the parent scope, so scopes nest. Closing a lease puts the
 * thruster back in normal mode with zero input, but only while it still holds the leased mode and
 * value. Leases also close on a check every 20 game ticks, on level unload and on server stop.
 */
package com.daltedex.compat.propulsion;

import com.daltedex.machineconfig.MachineConfigTarget;
import com.simibubi.create.compat.computercraft.AbstractComputerBehaviour;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class PropulsionThrottle {
    /**
     * Caps how many distinct sources may hold leases: canSet refuses a new source once 1024 are
     * held, while a source that already holds one can still move to another target.
     */
    private static final int MAX_LEASES = 1024;
    /**
     * Both maps hold the same Lease objects, indexed by source and by target, and set and close
     * keep them in step.
     */
    private static final Map<Source, Lease> BY_SOURCE = new HashMap<>();
    /**
     * Keyed by identity, so a replacement block entity at the same position is a different key.
     */
    private static final Map<BlockEntity, Lease> BY_TARGET = new IdentityHashMap<>();
    /**
     * Innermost open scope for the current thread; each Scope links to the scope it replaced.
     */
    private static final ThreadLocal<Scope> SCOPE = new ThreadLocal<>();
    private static boolean registered;

    private PropulsionThrottle() {}

    /**
     * Adds the three listeners at most once, and not at all when the thruster API could not be
     * resolved.
     */
    static void register() {
        if (registered || !isAvailable())
            return;
        registered = true;
        NeoForge.EVENT_BUS.addListener(PropulsionThrottle::tick);
        NeoForge.EVENT_BUS.addListener(PropulsionThrottle::unload);
        NeoForge.EVENT_BUS.addListener(PropulsionThrottle::stopping);
    }

    public static boolean isAvailable() {
        return PropulsionDevice.installed() && Native.API != null;
    }

    public static void begin(ServerLevel level, BlockPos position, Direction face, boolean active) {
        // Pushes a new scope over any open one; the position is made immutable so that a mutable
        // BlockPos the caller reuses cannot alter the source key later.
        SCOPE.set(new Scope(new Source(level, position.immutable(), face), SCOPE.get(), active));
    }

    public static void end() {
        Scope scope = SCOPE.get();
        if (scope == null)
            return;
        // Without keep, the source's lease is released when its scope ends, so a source stays in
        // control only while each scope calls keep.
        if (!scope.keep)
            close(BY_SOURCE.get(scope.source));
        // Pops back to the parent scope, and drops the thread-local entirely at the outermost
        // level.
        if (scope.parent == null)
            SCOPE.remove();
        else
            SCOPE.set(scope.parent);
    }

    public static void release(ServerLevel level, BlockPos position, Direction face) {
        // Source equality compares record fields, so a lookup works without making the position
        // immutable.
        if (!BY_SOURCE.isEmpty())
            close(BY_SOURCE.get(new Source(level, position, face)));
    }

    static boolean canSet(BlockEntity target) throws ReflectiveOperationException {
        Scope scope = SCOPE.get();
        // Refuses outside a scope, without the API, or when a computer is attached to the
        // thruster.
        if (scope == null || Native.API == null || hasComputer(target))
            return false;
        Lease existing = BY_TARGET.get(target);
        // A lease held by a different source blocks this one.
        if (existing != null && !existing.source.equals(scope.source))
            return false;
        // The same source may update a thruster it still holds in peripheral mode at its leased
        // value.
        if (existing != null && stillOwned(existing))
            return true;
        // Otherwise only a thruster in normal mode can be taken, so one that something else
        // switched away from normal is left alone; a new source also needs room under MAX_LEASES.
        return Native.API.mode.get(target) == Native.API.normal
                && (BY_SOURCE.containsKey(scope.source) || BY_SOURCE.size() < MAX_LEASES);
    }

    static boolean active() {
        Scope scope = SCOPE.get();
        return scope != null && scope.active;
    }

    /**
     * Expects an open scope and a prior true from canSet; returns false when no write was needed
     * and true after writing.
     */
    static boolean set(BlockEntity target, float value) throws ReflectiveOperationException {
        Scope scope = SCOPE.get();
        Lease owned = BY_SOURCE.get(scope.source);
        // Skips the reflective writes when this source already holds the same target at the same
        // value, so repeating set(t, 0.5F) returns false after the first call.
        if (owned != null && owned.target == target && owned.value == value && stillOwned(owned))
            return false;
        // A source controls one target at a time, so moving to another thruster first releases the
        // old one.
        if (owned != null && owned.target != target)
            close(owned);
        Native.API.setInput.invoke(target, value);
        Native.API.setMode.invoke(target, Native.API.peripheral);
        // Stores the input read back from the field rather than the argument, so stillOwned
        // compares against what the thruster actually holds.
        Lease lease = new Lease(scope.source, target, Native.API.input.getFloat(target));
        BY_SOURCE.put(scope.source, lease);
        BY_TARGET.put(target, lease);
        return true;
    }

    /**
     * Marks the current scope so that end keeps the lease; this counts only in an active scope
     * whose source's lease is on this target.
     */
    static void keep(BlockEntity target) {
        Scope scope = SCOPE.get();
        if (scope == null || !scope.active) {
            return;
        }
        Lease lease = BY_SOURCE.get(scope.source);
        if (lease != null && lease.target == target) {
            scope.keep = true;
        }
    }

    /**
     * True only when the computer behaviour field holds a Create computer behaviour that has a
     * computer attached.
     */
    static boolean hasComputer(BlockEntity target) throws ReflectiveOperationException {
        if (Native.API == null)
            return false;
        Object behaviour = Native.API.computer.get(target);
        return behaviour instanceof AbstractComputerBehaviour computer && computer.hasAttachedComputer();
    }

    /**
     * A lease counts as owned only while the thruster is in peripheral mode and its input still
     * equals the leased value; any outside change to either ends ownership.
     */
    private static boolean stillOwned(Lease lease) throws ReflectiveOperationException {
        return Native.API.mode.get(lease.target) == Native.API.peripheral
                && Native.API.input.getFloat(lease.target) == lease.value;
    }

    private static void close(Lease lease) {
        // The two-argument remove succeeds only when this exact lease is the source's current one,
        // so closing a stale or already closed lease does nothing.
        if (lease == null || !BY_SOURCE.remove(lease.source, lease))
            return;
        BY_TARGET.remove(lease.target, lease);
        // A removed block entity is only dropped from the maps, with no reflective writes.
        if (lease.target.isRemoved()) {
            return;
        }
        try {
            // If something else changed the mode or input, the thruster is left as it is.
            if (!stillOwned(lease))
                return;
            Native.API.setMode.invoke(lease.target, Native.API.normal);
            Native.API.setInput.invoke(lease.target, 0F);
            BlockPos position = lease.target.getBlockPos();
            ServerLevel level = MachineConfigTarget.serverLevelAtLocation(lease.target.getLevel(), position);
            // Only Create smart block entities in a loaded chunk get notifyUpdate after the reset.
            if (lease.target instanceof SmartBlockEntity smart && level != null && level.isLoaded(position))
                smart.notifyUpdate();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
    }

    private static void tick(LevelTickEvent.Post event) {
        // Runs only on server levels, once every 20 game ticks, and only while leases exist; for
        // example it runs at game time 40 and 60 but not at 41.
        if (BY_SOURCE.isEmpty() || !(event.getLevel() instanceof ServerLevel level) || level.getGameTime() % 20 != 0)
            return;
        // Iterates over a copy because close removes entries from BY_SOURCE.
        for (Lease lease : new ArrayList<>(BY_SOURCE.values())) {
            // Each level's tick checks only the leases whose source lies in that level.
            if (lease.source.level != level)
                continue;
            BlockEntity target = lease.target;
            ServerLevel targetLevel = MachineConfigTarget.serverLevelAtLocation(target.getLevel(), target.getBlockPos());
            try {
                // Releases the lease when the thruster is gone, its chunk is unloaded, something
                // else has taken control, or a computer is attached.
                if (target.isRemoved() || targetLevel == null || !targetLevel.isLoaded(target.getBlockPos())
                        || !stillOwned(lease) || hasComputer(target))
                    close(lease);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                // A reflective or runtime failure during the check also drops the lease.
                close(lease);
            }
        }
    }

    private static void unload(LevelEvent.Unload event) {
        for (Lease lease : new ArrayList<>(BY_SOURCE.values())) {
            // Closes leases whose source or thruster lives in the level being unloaded.
            if (lease.source.level == event.getLevel() || lease.target.getLevel() == event.getLevel())
                close(lease);
        }
    }

    private static void stopping(ServerStoppingEvent event) {
        for (Lease lease : new ArrayList<>(BY_SOURCE.values()))
            close(lease);
    }

    private record Source(ServerLevel level, BlockPos position, Direction face) {}

    private record Lease(Source source, BlockEntity target, float value) {}

    /**
     * Only keep is mutable: keep() sets it and end() reads it.
     */
    private static final class Scope {
        final Source source;
        final Scope parent;
        final boolean active;
        boolean keep;

        Scope(Source source, Scope parent, boolean active) {
            this.source = source;
            this.parent = parent;
            this.active = active;
        }
    }

    private record Native(Method setMode, Method setInput, Field mode, Field input, Field computer, Object normal,
                          Object peripheral) {
        /**
         * Resolved once, when Native is first initialised; null makes isAvailable false and makes
         * canSet refuse.
         */
        private static final Native API = resolve();

        private static Native resolve() {
            Class<? extends BlockEntity> blockEntity = PropulsionDevice.THRUSTER.resolve();
            if (blockEntity == null)
                return null;
            // Walk up the hierarchy to the shared thruster base class that holds the control fields.
            Class<?> type = blockEntity;
            // Walks the superclass chain; if no class has that simple name, the result is null.
            while (type != null) {
                if (!type.getSimpleName().equals("AbstractThrusterBlockEntity")) {
                    type = type.getSuperclass();
                    continue;
                }
                // A missing field, method or enum constant makes the whole API null rather than
                // partly usable.
                try {
                    Field modeField = PropulsionDevice.field(type, "controlMode");
                    Field inputField = PropulsionDevice.field(type, "digitalInput");
                    Field behaviour = type.getField("computerBehaviour");
                    // NORMAL and PERIPHERAL are read as static constants of the controlMode
                    // field's type.
                    Object normal = modeField.getType().getField("NORMAL").get(null);
                    Object peripheral = modeField.getType().getField("PERIPHERAL").get(null);
                    return new Native(
                            PropulsionDevice.method(type, "setControlMode", modeField.getType()),
                            PropulsionDevice.method(type, "setDigitalInput", float.class),
                            modeField, inputField, behaviour, normal, peripheral);
                } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                    return null;
                }
            }
            return null;
        }
    }
}
