/*
 * Tracks pending installation tasks, allowing at most one live task per dimension and packed
 * target position, with per-task retry deadlines and attempt counts. Cancellation is signalled by
 * a cancelled flag written into the task compound itself, which current and contains both read.
 */
package com.daltedex.blueprint;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

final class BlueprintPendingInstallations {
    private final Map<Target, CompoundTag> targets = new HashMap<>();
    /**
     * These are identity maps because CompoundTag equality compares contents, and two distinct
     * tasks with equal data must keep separate deadlines and counts.
     */
    private final Map<CompoundTag, Integer> deadlines = new IdentityHashMap<>();
    private final Map<CompoundTag, Integer> attempts = new IdentityHashMap<>();

    void add(CompoundTag task) {
        if (task.getBoolean("cancelled")) {
            return;
        }
        // A new task for an occupied target displaces the old one, which is flagged cancelled and
        // loses its timing state.
        CompoundTag old = targets.put(target(task), task);
        if (old != null && old != task) {
            old.putBoolean("cancelled", true);
            deadlines.remove(old);
            attempts.remove(old);
        }
    }

    boolean cancel(String dimension, long targetPos) {
        CompoundTag task = targets.remove(new Target(dimension, targetPos));
        if (task == null) {
            return false;
        }
        task.putBoolean("cancelled", true);
        deadlines.remove(task);
        attempts.remove(task);
        return true;
    }

    boolean current(CompoundTag task) {
        return !task.getBoolean("cancelled") && targets.get(target(task)) == task;
    }

    boolean contains(String dimension, long targetPos, String token) {
        CompoundTag task = targets.get(new Target(dimension, targetPos));
        return task != null && !task.getBoolean("cancelled") && token.equals(task.getString("token"));
    }

    boolean ready(CompoundTag task, int tick) {
        Integer deadline = deadlines.get(task);
        // Subtracting before comparing keeps the check correct even if tick + ticks overflowed
        // past Integer.MAX_VALUE.
        return deadline == null || tick - deadline >= 0;
    }

    void waitUntil(CompoundTag task, int tick, int ticks) {
        deadlines.put(task, tick + ticks);
    }

    /**
     * Delays the task by 10 ticks and returns the attempt count including this one, so the first
     * retry returns 1.
     */
    int retry(CompoundTag task, int tick) {
        waitUntil(task, tick, 10);
        return attempts.merge(task, 1, Integer::sum);
    }

    void finish(CompoundTag task) {
        Target target = target(task);
        // Clears the target entry only if it still points at this task, so finishing a displaced
        // task leaves its replacement in place.
        if (targets.get(target) == task) {
            targets.remove(target);
        }
        deadlines.remove(task);
        attempts.remove(task);
    }

    private static Target target(CompoundTag task) {
        return new Target(task.getString("dimension"), task.getLong("target"));
    }

    private record Target(String dimension, long pos) {
    }
}
