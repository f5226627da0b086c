/*
 * Runs queued cannon shots on the server tick. Callers enqueue a batch of shots for a mount block
 * entity; batches land in a per-server Queue keyed by that block entity. After each server tick,
 * the listener prunes expired or invalid batches and makes at most one firing attempt per mount,
 * dropping the server's queue once it is empty or the server stops. register() must have run for
 * any of this to happen. The static fire helpers change reflected cannon state just for one shot
 * and restore it in finally blocks.
 */
package com.daltedex.compat.bigcannons;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Queues cannon firing requests per mount and fires them on server ticks. */
final class CannonFirePulse {
    /**
     * Per-mount ceiling on queued shots, checked both here and inside Queue, so one batch never
     * exceeds it.
     */
    static final int MAX_SHOTS = 64;
    /**
     * Identity keys keep one queue per server instance; entries are created lazily by enqueue and
     * removed on empty or stop.
     */
    private static final Map<MinecraftServer, Queue<BlockEntity>> QUEUES = new IdentityHashMap<>();
    private static boolean registered;

    private CannonFirePulse() {
    }

    /**
     * Idempotent: the flag ensures the tick and stop listeners are added to the game event bus
     * only once, however many callers invoke it.
     */
    static void register() {
        if (!registered) {
            registered = true;
            NeoForge.EVENT_BUS.addListener(CannonFirePulse::tick);
            NeoForge.EVENT_BUS.addListener(CannonFirePulse::stopped);
        }
    }

    /**
     * Adapts a fixed mount target into a Shot that re-checks validity and fires with the captured
     * aim on every attempt; false if any argument is null or the batch is rejected.
     */
    static boolean enqueue(ServerLevel level, FixedCannonMountAccess access,
            FixedCannonMountAccess.Target target, FixedCannonMountAccess.Aim aim, int shots) {
        if (access == null || target == null || aim == null) {
            return false;
        }
        return enqueue(
                level,
                target.mount(),
                new Shot() {
                    @Override
                    public boolean valid() throws ReflectiveOperationException {
                        return access.validTarget(level, target);
                    }

                    @Override
                    public Attempt fire() throws ReflectiveOperationException {
                        return access.fire(level, target, aim);
                    }
                },
                shots);
    }

    static boolean canEnqueue(
            ServerLevel level, FixedCannonMountAccess.Target target, int shots) {
        return target != null && canEnqueue(level, target.mount(), shots);
    }

    /**
     * The queue is created on first use with 256 targets, MAX_SHOTS per target and an age limit of
     * 20 * 60 = 1200 ticks; each batch waits a first delay of 1 tick.
     */
    static boolean enqueue(ServerLevel level, BlockEntity key, Shot shot, int shots) {
        if (level == null || key == null || shot == null || shots <= 0 || shots > MAX_SHOTS) {
            return false;
        }
        Queue<BlockEntity> queue = QUEUES.computeIfAbsent(
                level.getServer(),
                ignored -> new Queue<>(256, MAX_SHOTS, 20 * 60));
        return queue.enqueue(key, shots, level.getServer().getTickCount(), shot, 1);
    }

    /**
     * With no queue yet for this server, any in-range request is accepted, since a fresh queue
     * would start empty.
     */
    static boolean canEnqueue(ServerLevel level, BlockEntity key, int shots) {
        if (level == null || key == null || shots <= 0 || shots > MAX_SHOTS) {
            return false;
        }
        Queue<BlockEntity> queue = QUEUES.get(level.getServer());
        return queue == null || queue.canEnqueue(key, shots, level.getServer().getTickCount());
    }

    static boolean cancel(ServerLevel level, BlockEntity key) {
        Queue<BlockEntity> queue = QUEUES.get(level.getServer());
        return queue != null && queue.cancel(key);
    }

    /**
     * The caller's fire action only counts as FIRED if it left a positive firing cooldown on the
     * breech; otherwise it is RETRY, and a breech that cannot fire yet gives WAITING.
     */
    static Attempt fireAutocannon(Object breech, Method canFire, Field cooldown, Method getRate,
            Method setRate, Fire fire) throws ReflectiveOperationException {
        int previous = ((Number) getRate.invoke(breech)).intValue();
        try {
            // A breech without a fire rate temporarily gets one so it can fire; restored afterwards.
            if (previous <= 0) {
                setRate.invoke(breech, 15);
            }
            if (!(Boolean) canFire.invoke(breech)) {
                return Attempt.WAITING;
            }
            fire.run();
            return cooldown.getInt(breech) > 0 ? Attempt.FIRED : Attempt.RETRY;
        } finally {
            if (previous <= 0) {
                // Only a rate that was overwritten is put back, even when canFire or fire throws.
                setRate.invoke(breech, previous);
            }
        }
    }

    /**
     * FIRED is decided by whether the fire action set the flag again after it was cleared.
     */
    static Attempt fireBigCannon(Object cannon, Field hasFired, Fire fire)
            throws ReflectiveOperationException {
        boolean previous = hasFired.getBoolean(cannon);
        // Clear the fired flag so the cannon may fire; a previously set flag is restored afterwards.
        hasFired.setBoolean(cannon, false);
        try {
            fire.run();
            return hasFired.getBoolean(cannon) ? Attempt.FIRED : Attempt.RETRY;
        } finally {
            if (previous) {
                hasFired.setBoolean(cannon, true);
            }
        }
    }

    /**
     * Both previous angles are restored in finally, so a throwing fire action still leaves the
     * entity's fields as they were.
     */
    static void withFiringAngles(Object entity, Field prevYaw, Field prevPitch,
            float yaw, float pitch, Fire fire) throws ReflectiveOperationException {
        float previousYaw = prevYaw.getFloat(entity);
        float previousPitch = prevPitch.getFloat(entity);
        try {
            // Fire with the previous angles set to the current aim, then restore them.
            prevYaw.setFloat(entity, yaw);
            prevPitch.setFloat(entity, pitch);
            fire.run();
        } finally {
            prevYaw.setFloat(entity, previousYaw);
            prevPitch.setFloat(entity, previousPitch);
        }
    }

    /**
     * Runs after each server tick using the server's tick count as the clock shared with enqueue.
     */
    private static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        Queue<BlockEntity> queue = QUEUES.get(server);
        if (queue != null) {
            queue.tick(server.getTickCount());
            if (queue.isEmpty()) {
                QUEUES.remove(server);
            }
        }
    }

    private static void stopped(ServerStoppedEvent event) {
        QUEUES.remove(event.getServer());
    }

    enum Attempt { FIRED, WAITING, RETRY }

    /** One queued shot: its validity check and its firing attempt. */
    interface Shot {
        boolean valid() throws ReflectiveOperationException;

        Attempt fire() throws ReflectiveOperationException;
    }

    @FunctionalInterface
    interface Fire {
        void run() throws ReflectiveOperationException;
    }

    /**
     * Bounded FIFO of shot batches per key, iterated in key insertion order; each key's batches
     * fire one attempt at a time, head first.
     */
    static final class Queue<K> {
        private final int maxTargets;
        private final int maxShots;
        private final int maxAge;
        private final Map<K, TargetQueue> pending = new LinkedHashMap<>();

        Queue(int maxTargets, int maxShots, int maxAge) {
            this.maxTargets = maxTargets;
            this.maxShots = maxShots;
            this.maxAge = maxAge;
        }

        boolean enqueue(K key, int shots, long tick, Shot shot) {
            return enqueue(key, shots, tick, shot, 0);
        }

        /**
         * The delay is clamped to 0..20 ticks, so a batch enqueued at tick 100 with delay 1 is
         * first tried at tick 101.
         */
        boolean enqueue(K key, int shots, long tick, Shot shot, int firstDelayTicks) {
            if (key == null || shot == null || shots <= 0 || shots > maxShots) {
                return false;
            }
            TargetQueue queue = current(key, tick);
            if (queue == null) {
                if (pending.size() >= maxTargets) {
                    return false;
                }
                queue = new TargetQueue();
                pending.put(key, queue);
            }
            // Reject the whole batch if it would exceed the per-target limit.
            if (queue.remaining > maxShots - shots) {
                // Written as subtraction to avoid adding first; e.g. 60 queued + 5 shots is
                // rejected (60 > 59), while 60 + 4 is accepted for a full 64.
                return false;
            }
            queue.requests.addLast(new Pending(
                    shot, shots, tick, tick + Math.clamp(firstDelayTicks, 0, 20)));
            queue.remaining += shots;
            return true;
        }

        boolean canEnqueue(K key, int shots, long tick) {
            if (key == null || shots <= 0 || shots > maxShots) {
                return false;
            }
            TargetQueue queue = current(key, tick);
            return queue != null
                    ? queue.remaining <= maxShots - shots
                    : pending.size() < maxTargets;
        }

        boolean cancel(K key) {
            return pending.remove(key) != null;
        }

        /**
         * Pruning first means a key whose batches all expired is removed and no longer counts
         * toward maxTargets.
         */
        private TargetQueue current(K key, long tick) {
            TargetQueue queue = pending.get(key);
            if (queue != null && !queue.prune(tick, maxAge)) {
                pending.remove(key);
                queue = null;
            }
            return queue;
        }

        /**
         * Each key gets at most one attempt per call.
         */
        void tick(long tick) {
            Iterator<TargetQueue> targets = pending.values().iterator();
            while (targets.hasNext()) {
                TargetQueue queue = targets.next();
                if (!queue.prune(tick, maxAge)) {
                    targets.remove();
                    continue;
                }
                Pending request = queue.requests.getFirst();
                // nextAttempt starts at 0, so only readyAt gates a new key's first try.
                if (tick >= queue.nextAttempt && tick >= request.readyAt) {
                    try {
                        Attempt attempt = request.shot.fire();
                        if (attempt == Attempt.FIRED) {
                            request.remaining--;
                            queue.remaining--;
                        }
                        // Retries wait a few ticks; other outcomes try again next tick.
                        queue.nextAttempt = tick + (attempt == Attempt.RETRY ? 5 : 1);
                    } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                        // A throwing attempt drops the whole head batch, not just one shot, and
                        // keeps the running total in step.
                        queue.remaining -= request.remaining;
                        request.remaining = 0;
                        queue.nextAttempt = tick + 1;
                    }
                    if (request.remaining <= 0) {
                        queue.requests.removeFirst();
                    }
                    if (queue.requests.isEmpty()) {
                        targets.remove();
                    }
                }
            }
        }

        boolean isEmpty() {
            return pending.isEmpty();
        }

        private static final class TargetQueue {
            final Deque<Pending> requests = new ArrayDeque<>();
            /**
             * Sum of remaining shots across all batches in requests; every add and removal adjusts
             * it.
             */
            int remaining;
            long nextAttempt;

            /**
             * Only leading batches are checked; pruning stops at the first valid one, and false
             * means the key has nothing left.
             */
            boolean prune(long tick, int maxAge) {
                while (!requests.isEmpty() && !requests.getFirst().valid(tick, maxAge)) {
                    remaining -= requests.removeFirst().remaining;
                }
                return !requests.isEmpty();
            }
        }

        private static final class Pending {
            final Shot shot;
            /**
             * Tick of enqueue; with maxAge 1200, a batch created at tick 100 is valid through tick
             * 1299.
             */
            final long created;
            int remaining;
            final long readyAt;

            Pending(Shot shot, int remaining, long created, long readyAt) {
                this.shot = shot;
                this.remaining = remaining;
                this.created = created;
                this.readyAt = readyAt;
            }

            boolean valid(long tick, int maxAge) {
                try {
                    // The age test short-circuits, so shot.valid() is never called for an expired
                    // batch.
                    return tick - created < maxAge && shot.valid();
                } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                    // A failing check cancels the request rather than crashing the server tick.
                    return false;
                }
            }
        }
    }
}
