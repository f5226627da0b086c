/*
 * Decides which controlling source may drive a radar block entity, using leases keyed by target
 * position. A caller opens a thread-local scope with beginSource, calls acquire, canControl or
 * touchTarget inside it, then closes it with endSource. endSource drops the lease if the source
 * did not touch its leased target during that scope. LEASES, BY_SOURCE and BY_LEVEL index the same
 * leases and are kept in step by removeIndexes, and each source holds at most one lease. Every
 * fifth game tick runs maintain callbacks and drops leases whose block entity is gone; level
 * unload and server stop close the leases.
 */
package com.daltedex.compat.radar.machineconfig;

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

public final class RadarControlService {
  /**
   * Once this many leases exist, a source without a lease cannot take a free target, but a source
   * that already holds one can still switch.
   */
  private static final int MAX_LEASES = 1024;
  /**
   * A stack per thread, so nested beginSource calls work; the innermost scope supplies the current
   * source.
   */
  private static final ThreadLocal<ArrayDeque<Scope>> SCOPES = new ThreadLocal<>();
  private static final Map<Target, Lease> LEASES = new HashMap<>();
  private static final Map<Source, Target> BY_SOURCE = new HashMap<>();
  private static final Map<ServerLevel, Set<Target>> BY_LEVEL = new HashMap<>();
  private static boolean registered;
  /**
   * Makes canAcquire refuse while clearAll runs, so a release callback cannot take a new lease in
   * the middle of the clear.
   */
  private static boolean closingAll;

  private RadarControlService() {}

  public static void register() {
    if (registered) {
      return;
    }
    registered = true;
    NeoForge.EVENT_BUS.addListener(RadarControlService::tick);
    NeoForge.EVENT_BUS.addListener(RadarControlService::unload);
    NeoForge.EVENT_BUS.addListener(RadarControlService::stopping);
  }

  /**
   * Must be paired with endSource on the same thread. The position is made immutable so later
   * changes to a mutable pos cannot alter the key.
   */
  public static void beginSource(ServerLevel level, BlockPos pos, Direction direction) {
    ArrayDeque<Scope> scopes = SCOPES.get();
    if (scopes == null) {
      scopes = new ArrayDeque<>();
      SCOPES.set(scopes);
    }
    scopes.push(new Scope(new Source(level, pos.immutable(), direction)));
  }

  /**
   * Does nothing when no scope is open.
   */
  public static void endSource() {
    ArrayDeque<Scope> scopes = SCOPES.get();
    if (scopes == null || scopes.isEmpty()) {
      return;
    }
    Scope scope = scopes.pop();
    // A source that did not touch its leased target during this scope gives it up.
    Target old = BY_SOURCE.get(scope.source);
    // A null touched also closes the lease; for example, a source leasing A keeps it only if A was
    // touched in this scope.
    if (old != null && !old.equals(scope.touched)) {
      close(old, LEASES.get(old));
    }
    if (scopes.isEmpty()) {
      // Removing the empty stack clears the thread-local rather than leaving an empty deque
      // behind.
      SCOPES.remove();
    }
  }

  /**
   * Outside a scope this does nothing.
   */
  static void touchTarget(ServerLevel level, BlockEntity entity) {
    Scope scope = scope();
    if (scope != null) {
      scope.touched = new Target(level, entity.getBlockPos().immutable());
    }
  }

  /**
   * Works without an open scope, closing whatever lease this exact level, position and direction
   * holds.
   */
  public static void releaseSource(
      ServerLevel level,
      BlockPos pos,
      Direction direction) {
    Source source = new Source(level, pos.immutable(), direction);
    Target target = BY_SOURCE.get(source);
    if (target != null) {
      close(target, LEASES.get(target));
    }
  }

  public static void clearAll() {
    closingAll = true;
    try {
      // Iterates a copy because close removes entries from LEASES.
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

  /**
   * Returns false outside a scope, while clearing, or for a target in another level. A leased
   * target can only be re-acquired by the same source for the same entity instance, so a replaced
   * block entity stays refused until the tick drops the stale lease.
   */
  static boolean canAcquire(ServerLevel level, BlockEntity entity) {
    Source source = source();
    if (closingAll || source == null || source.level != level) {
      return false;
    }
    Lease old = LEASES.get(new Target(level, entity.getBlockPos()));
    // A free target is allowed under the lease cap, or when the source already holds a lease it would hand over.
    return old == null
        ? LEASES.size() < MAX_LEASES || BY_SOURCE.containsKey(source)
        : old.source.equals(source) && old.entity == entity;
  }

  /**
   * A free target may be controlled by anyone, even outside a scope; a leased one only by its
   * source and only for the same entity instance.
   */
  static boolean canControl(ServerLevel level, BlockEntity entity) {
    Lease lease = LEASES.get(new Target(level, entity.getBlockPos()));
    return lease == null || lease.entity == entity && lease.source.equals(source());
  }

  static void acquire(
      ServerLevel level,
      BlockEntity entity,
      Runnable release,
      Runnable maintain) {
    if (!canAcquire(level, entity)) {
      throw new IllegalStateException("radar_control_busy");
    }
    Source source = source();
    Target target = new Target(level, entity.getBlockPos().immutable());
    Target previous = BY_SOURCE.get(source);
    // The source's lease on another target is closed before the new one is stored, keeping one
    // lease per source.
    if (previous != null && !previous.equals(target)) {
      close(previous, LEASES.get(previous));
    }
    // Re-acquiring the same target replaces the lease and its callbacks without running the old
    // release.
    LEASES.put(target, new Lease(source, entity, release, maintain));
    BY_SOURCE.put(source, target);
    BY_LEVEL.computeIfAbsent(level, ignored -> new LinkedHashSet<>()).add(target);
    touchTarget(level, entity);
  }

  /**
   * Returns false when nothing is leased. It throws when another source holds the lease, and also
   * outside a scope, where the current source is null.
   */
  static boolean releaseTarget(ServerLevel level, BlockEntity entity) {
    Target target = new Target(level, entity.getBlockPos());
    Lease lease = LEASES.get(target);
    if (lease == null) {
      return false;
    }
    if (!lease.source.equals(source())) {
      throw new IllegalStateException("radar_control_busy");
    }
    close(target, lease);
    return true;
  }

  private static void close(Target target, Lease lease) {
    // The two-argument remove only succeeds if this exact lease is still mapped, so closing a
    // stale or replaced lease is a no-op.
    if (lease == null || !LEASES.remove(target, lease)) {
      return;
    }
    removeIndexes(target, lease);
    // Release runs only while the entity is still in place, and its failures are swallowed so
    // other closes continue.
    if (valid(target, lease)) {
      try {
        lease.release.run();
      } catch (RuntimeException | LinkageError ignored) {
      }
    }
  }

  private static void removeIndexes(Target target, Lease lease) {
    // Removes the source mapping only if it still points at this target.
    BY_SOURCE.remove(lease.source, target);
    Set<Target> targets = BY_LEVEL.get(target.level);
    if (targets != null && targets.remove(target) && targets.isEmpty()) {
      BY_LEVEL.remove(target.level);
    }
  }

  private static boolean valid(Target target, Lease lease) {
    // Valid means not removed, chunk loaded, and the same entity instance still at the position.
    return !lease.entity.isRemoved()
        && target.level.hasChunkAt(target.pos)
        && target.level.getBlockEntity(target.pos) == lease.entity;
  }

  private static void tick(LevelTickEvent.Post event) {
    // Runs once every five game ticks per server level.
    if (!(event.getLevel() instanceof ServerLevel level) || level.getGameTime() % 5L != 0L) {
      return;
    }
    Set<Target> targets = BY_LEVEL.get(level);
    if (targets == null || targets.isEmpty()) {
      return;
    }
    for (Target target : new ArrayList<>(targets)) {
      Lease lease = LEASES.get(target);
      if (lease == null) {
        continue;
      }
      // Invalid leases are dropped from the maps without running release, since the entity is no
      // longer in place.
      if (!valid(target, lease)) {
        LEASES.remove(target, lease);
        removeIndexes(target, lease);
        continue;
      }
      if (lease.maintain != null) {
        try {
          lease.maintain.run();
        } catch (RuntimeException | LinkageError failure) {
          // A failing maintain ends the lease, and close then runs release if the entity is still
          // valid.
          close(target, lease);
        }
      }
    }
  }

  private static void unload(LevelEvent.Unload event) {
    if (event.getLevel() instanceof ServerLevel level) {
      Set<Target> targets = BY_LEVEL.get(level);
      if (targets != null) {
        // Copies the set because close removes targets from it.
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
    ArrayDeque<Scope> scopes = SCOPES.get();
    return scopes == null ? null : scopes.peek();
  }

  private static Source source() {
    Scope scope = scope();
    return scope == null ? null : scope.source;
  }

  private static final class Scope {
    private final Source source;
    private Target touched;

    private Scope(Source source) {
      this.source = source;
    }
  }

  /**
   * The direction is part of the key, so different faces of one block are separate sources.
   */
  private record Source(ServerLevel level, BlockPos pos, Direction direction) {}

  private record Target(ServerLevel level, BlockPos pos) {}

  /**
   * maintain may be null; tick then skips it.
   */
  private record Lease(
      Source source,
      BlockEntity entity,
      Runnable release,
      Runnable maintain) {}
}
