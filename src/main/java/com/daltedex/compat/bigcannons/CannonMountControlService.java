/*
 * Tracks which controller source holds control of which cannon mount block entity, and frees
 * leases that a source stops using. A caller opens a scope with beginSource, then calls
 * canAcquire, acquire or touchTarget while it writes, and closes the scope with endSource. If the
 * source's lease is not on the target touched in that scope, endSource closes the lease. Scopes
 * sit on a per-thread stack. LEASES, BY_SOURCE and BY_LEVEL are static maps that acquire fills and
 * close empties together. Level ticks check and maintain live leases, a level unload closes that
 * level's leases, and server stopping clears everything.
 */
package com.daltedex.compat.bigcannons;

import com.daltedex.machineconfig.MachineConfigTarget;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Scope-aware lease registry that automatically frees the last CBC mount written during one source execution.
 */
public final class CannonMountControlService {
    /**
     * Caps the number of leases. canAcquire still lets a source that already holds a lease take a
     * new target past the cap, because acquire first closes that source's old lease.
     */
    private static final int MAX_LEASES = 1024;
    /**
     * A stack, so that scopes can nest. The top scope is the current source, and it is the only
     * one that scope() and source() see.
     */
    private static final ThreadLocal<ArrayDeque<Scope>> SCOPES = new ThreadLocal<>();
    /**
     * Each entry here has a matching source-to-target entry in BY_SOURCE and a place in its
     * level's set in BY_LEVEL. close removes all three, and acquire adds all three.
     */
    private static final Map<Target, Lease> LEASES = new HashMap<>();
    /**
     * Holds at most one target per source. acquire enforces this by closing a source's previous
     * target before it records a new one.
     */
    private static final Map<Source, Target> BY_SOURCE = new HashMap<>();
    /**
     * Uses LinkedHashSet values, so tick visits a level's targets in the order they were acquired.
     */
    private static final Map<ServerLevel, Set<Target>> BY_LEVEL = new HashMap<>();
    private static boolean registered;
    /**
     * Stays true only while clearAll runs. Any canAcquire call during that time, including one
     * made from inside a release callback, returns false.
     */
    private static boolean closingAll;

    private CannonMountControlService() {
    }

    /**
     * Safe to call more than once, because the flag stops the three listeners from being added
     * twice.
     */
    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(CannonMountControlService::tick);
        NeoForge.EVENT_BUS.addListener(CannonMountControlService::unload);
        NeoForge.EVENT_BUS.addListener(CannonMountControlService::stopping);
    }

    /**
     * The controller position is made immutable because it becomes part of a map key. Every call
     * must be paired with endSource.
     */
    public static void beginSource(ServerLevel level, BlockPos controller, Direction back) {
        ArrayDeque<Scope> stack = SCOPES.get();
        if (stack == null) {
            stack = new ArrayDeque<>();
            SCOPES.set(stack);
        }
        stack.push(new Scope(new Source(level, controller.immutable(), back)));
    }

    public static void endSource() {
        ArrayDeque<Scope> stack = SCOPES.get();
        // An unbalanced endSource with no open scope does nothing.
        if (stack == null || stack.isEmpty()) {
            return;
        }
        Scope scope = stack.pop();
        Target active = BY_SOURCE.get(scope.source);
        // Closes the source's lease when this scope touched a different target or touched none,
        // because equals(null) is false. For example, if a source leased A in an earlier run and
        // this run wrote nothing, A is freed here.
        if (active != null && !active.equals(scope.touched)) {
            close(active, LEASES.get(active));
        }
        // Removes the ThreadLocal once the outermost scope ends, so no empty stack stays on the
        // thread.
        if (stack.isEmpty()) {
            SCOPES.remove();
        }
    }

    /**
     * Returns false when there is no open scope or the scope is in another level. A free target is
     * allowed under the cap. A leased target is allowed only to the same source and the same block
     * entity instance, so a replacement block entity at the same position is refused.
     */
    public static boolean canAcquire(ServerLevel level, BlockEntity mount) {
        Source source = source();
        if (closingAll || source == null || source.level != level || mount == null) {
            return false;
        }
        Lease existing = LEASES.get(new Target(level, mount.getBlockPos()));
        return existing == null
            ? LEASES.size() < MAX_LEASES || BY_SOURCE.containsKey(source)
            : existing.source.equals(source) && existing.mount == mount;
    }

    public static boolean canControl(ServerLevel level, BlockEntity mount) {
        Lease lease = LEASES.get(new Target(level, mount.getBlockPos()));
        // Outside a scope source() is null, so a leased target counts as not controllable and only
        // free targets pass.
        return lease == null || lease.mount == mount && lease.source.equals(source());
    }

    /**
     * Ignores which source holds the lease; it only checks that a lease exists for this exact
     * instance.
     */
    public static boolean owned(ServerLevel level, BlockEntity mount) {
        Lease lease = LEASES.get(new Target(level, mount.getBlockPos()));
        return lease != null && lease.mount == mount;
    }

    /**
     * Records the last target written in the current scope, and the last write wins. Outside a
     * scope it does nothing.
     */
    public static void touchTarget(ServerLevel level, BlockEntity mount) {
        Scope scope = scope();
        if (scope != null) {
            scope.touched = new Target(level, mount.getBlockPos().immutable());
        }
    }

    public static void acquire(ServerLevel level, BlockEntity mount, Runnable release, Runnable maintain) {
        if (!canAcquire(level, mount)) {
            // Callers are expected to check canAcquire first; this throw is the fallback.
            throw new IllegalStateException("cannon_control_busy");
        }
        Source source = source();
        Target target = new Target(level, mount.getBlockPos().immutable());

        Target previous = BY_SOURCE.get(source);
        // When a source moves to a new target, its old lease is closed and its release callback
        // runs. If the source acquires the same target again, the lease record is simply replaced,
        // so the new callbacks take over without a close.
        if (previous != null && !previous.equals(target)) {
            close(previous, LEASES.get(previous));
        }
        LEASES.put(target, new Lease(source, mount, release, maintain));
        BY_SOURCE.put(source, target);
        BY_LEVEL.computeIfAbsent(level, ignored -> new LinkedHashSet<>()).add(target);
        // Marks the target as touched, so the endSource of this scope keeps the lease.
        touchTarget(level, mount);
    }

    public static void releaseTarget(ServerLevel level, BlockEntity mount) {
        Target target = new Target(level, mount.getBlockPos());
        Lease lease = LEASES.get(target);
        // Only the current scope's own source can release here; a lease held by another source is
        // left alone.
        if (lease != null && lease.source.equals(source())) {
            close(target, lease);
        }
    }

    /**
     * Looks up the lease by source key, so it works without an open scope.
     */
    public static void releaseSource(ServerLevel level, BlockPos controller, Direction back) {
        Target target = BY_SOURCE.get(new Source(level, controller.immutable(), back));
        if (target != null) {
            close(target, LEASES.get(target));
        }
    }

    public static void clearAll() {
        closingAll = true;
        try {
            // Iterates over a copy, because close removes entries from LEASES while the loop runs.
            for (Map.Entry<Target, Lease> entry : new ArrayList<>(LEASES.entrySet())) {
                close(entry.getKey(), entry.getValue());
            }
            LEASES.clear();
            BY_SOURCE.clear();
            BY_LEVEL.clear();
            // Only the calling thread's scope stack is cleared.
            SCOPES.remove();
        } finally {
            closingAll = false;
        }
    }

    private static void close(Target target, Lease lease) {
        // remove(target, lease) succeeds only while this exact lease is still mapped. A repeated
        // or stale close therefore does nothing and cannot drop a newer lease on the same target.
        if (lease == null || !LEASES.remove(target, lease)) {
            return;
        }
        // All bookkeeping is removed before any callback runs, so a callback that re-enters the
        // service already sees the target as free.
        BY_SOURCE.remove(lease.source, target);
        Set<Target> level = BY_LEVEL.get(target.level);
        if (level != null && level.remove(target) && level.isEmpty()) {
            BY_LEVEL.remove(target.level);
        }
        // Cancelling the pulse and clearing control happen even for a mount that is gone. The
        // release callback and sync need the mount to still be valid in the world.
        CannonFirePulse.cancel(target.level, lease.mount);
        if (lease.mount instanceof CannonMountControl control) {
            control.afn$clearControl();
        }
        if (valid(target, lease)) {
            // The lease is already removed; failures in the release callback or the sync are ignored.
            if (lease.release != null) {
                try {
                    lease.release.run();
                } catch (RuntimeException | LinkageError ignored) {
                }
            }
            try {
                CannonMountAccess.sync(lease.mount);
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
    }

    /**
     * A lease stays valid only while the mount is not removed, its level can be resolved, its
     * position is loaded, and the block entity there is the very same instance.
     */
    private static boolean valid(Target target, Lease lease) {
        ServerLevel currentLevel = MachineConfigTarget.serverLevelAtLocation(lease.mount.getLevel(), target.pos);
        return !lease.mount.isRemoved()
            && currentLevel != null
            && currentLevel.isLoaded(target.pos)
            && currentLevel.getBlockEntity(target.pos) == lease.mount;
    }

    /**
     * Runs after each level tick and only for server levels that have leases.
     */
    private static void tick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Set<Target> targets = BY_LEVEL.get(level);
        if (targets == null || targets.isEmpty()) {
            return;
        }
        // Iterates over a copy, because close edits the set during the loop.
        for (Target target : new ArrayList<>(targets)) {
            Lease lease = LEASES.get(target);
            if (lease == null) {
                continue;
            }
            if (!valid(target, lease)) {
                close(target, lease);
                continue;
            }
            // maintain runs once per tick for every valid lease. If it throws, the lease is
            // closed.
            if (lease.maintain != null) {
                try {
                    lease.maintain.run();
                } catch (RuntimeException | LinkageError ignored) {
                    close(target, lease);
                }
            }
        }
    }

    /**
     * Closes every lease in the unloading level. The last close also removes the level's entry
     * from BY_LEVEL.
     */
    private static void unload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            Set<Target> targets = BY_LEVEL.get(level);
            if (targets != null) {
                for (Target target : new ArrayList<>(targets)) {
                    close(target, LEASES.get(target));
                }
            }
        }
    }

    private static void stopping(ServerStoppingEvent event) {
        clearAll();
    }

    private static Scope scope() {
        ArrayDeque<Scope> stack = SCOPES.get();
        return stack == null ? null : stack.peek();
    }

    private static Source source() {
        Scope scope = scope();
        return scope == null ? null : scope.source;
    }

    private static final class Scope {
        private final Source source;
        /**
         * Holds the last target written in this scope, or null if none was written.
         */
        private Target touched;

        private Scope(Source source) {
            this.source = source;
        }
    }

    /**
     * Identifies a controller by level, position and back direction, so two directions at one
     * controller are separate sources.
     */
    private record Source(ServerLevel level, BlockPos controller, Direction back) {
    }

    private record Target(ServerLevel level, BlockPos pos) {
    }

    /**
     * Keeps the mount by reference, and every check compares it with ==.
     */
    private record Lease(Source source, BlockEntity mount, Runnable release, Runnable maintain) {
    }
}
