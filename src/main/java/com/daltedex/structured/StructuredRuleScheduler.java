/*
 * Queues StructuredRuleWork per server and drains it after each server tick within budgets from
 * StructuredRulesConfig. register must be called to hook the tick and stop events; otherwise
 * queued work is never evaluated. enqueue moves additions onto the server thread, and the QUEUES
 * map is guarded by its own monitor. Each tick visits every pending item at most once, in FIFO
 * order, charging device, rule and node-visit budgets and re-appending work that reports more. A
 * server's queue is dropped once drained or when the server stops.
 */
package com.daltedex.structured;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Fair, bounded, server-thread scheduling queue shared by all rule hosts.
 */
public final class StructuredRuleScheduler {
    /**
     * Keyed by server identity; every access synchronises on this map.
     */
    private static final Map<MinecraftServer, ServerQueue> QUEUES = new IdentityHashMap<>();
    private static boolean registered;

    private StructuredRuleScheduler() {}

    /**
     * Synchronised on the class, with the registered flag preventing duplicate listeners.
     */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        NeoForge.EVENT_BUS.addListener(StructuredRuleScheduler::afterServerTick);
        NeoForge.EVENT_BUS.addListener(StructuredRuleScheduler::serverStopped);
    }

    public static void enqueue(ServerLevel level, StructuredRuleWork work) {
        // Null inputs and levels without a server are silently ignored.
        if (level == null || work == null || level.getServer() == null) return;
        MinecraftServer server = level.getServer();
        // Calls from other threads are resubmitted to the server executor so that additions happen
        // on the server thread.
        if (!server.isSameThread()) { server.execute(() -> enqueue(level, work)); return; }
        // A second enqueue of the same work is ignored by the membership set.
        synchronized (QUEUES) { QUEUES.computeIfAbsent(server, ignored -> new ServerQueue()).add(work); }
    }

    /** Immediate lifecycle cancellation. */
    public static void remove(ServerLevel level, StructuredRuleWork work) {
        // Unlike enqueue, this does not hop threads; it acts immediately under the QUEUES lock.
        if (level == null || work == null || level.getServer() == null) return;
        synchronized (QUEUES) {
            ServerQueue queue = QUEUES.get(level.getServer());
            if (queue != null) queue.remove(work);
        }
    }

    private static void afterServerTick(ServerTickEvent.Post event) {
        // Only the lookup is done under the lock; tick runs outside it.
        ServerQueue queue; synchronized (QUEUES) { queue = QUEUES.get(event.getServer()); }
        if (queue == null) return;
        queue.tick();
        // remove(key, value) drops the entry only if it still maps to this same queue and the
        // queue was drained.
        synchronized (QUEUES) { if (queue.isEmpty()) QUEUES.remove(event.getServer(), queue); }
    }

    private static void serverStopped(ServerStoppedEvent event) { synchronized (QUEUES) { QUEUES.remove(event.getServer()); } }

    private static final class ServerQueue {
        private final ArrayDeque<StructuredRuleWork> pending = new ArrayDeque<>();
        /**
         * Identity set mirroring pending, giving constant-time duplicate checks; the two
         * collections must be updated together.
         */
        private final Set<StructuredRuleWork> membership = Collections.newSetFromMap(new IdentityHashMap<>());

        private void add(StructuredRuleWork work) {
            if (membership.add(work)) pending.addLast(work);
        }

        private void remove(StructuredRuleWork work) {
            if (!membership.remove(work)) return;
            // Removal compares by identity so it matches membership's identity semantics.
            pending.removeIf(candidate -> candidate == work);
        }

        private boolean isEmpty() { return pending.isEmpty(); }

        private void tick() {
            if (pending.isEmpty()) return;
            StructuredRulesConfig.SchedulerBudget budget = StructuredRulesConfig.schedulerBudget();
            int devices = budget.maxDevicesServerWide();
            int rules = budget.maxRulesServerWide();
            int visits = budget.maxNodeVisitsServerWide();
            int perRuleVisitLimit = Math.max(1, StructuredRulesConfig.maxNodeVisitsPerRule());
            // Snapshot of this tick's work. Example: with pending [A, B], if A has more it is
            // re-appended, giving [B, A]; B runs, then A at the head is not in round, so the loop
            // stops.
            Set<StructuredRuleWork> round = Collections.newSetFromMap(new IdentityHashMap<>());
            round.addAll(pending);

            // Stops unless a full per-rule visit allowance remains, so every granted rule can use
            // its whole limit.
            while (devices > 0 && rules > 0 && visits >= perRuleVisitLimit
                    && !pending.isEmpty() && round.remove(pending.peekFirst())) {
                StructuredRuleWork work = pending.removeFirst();
                membership.remove(work);
                // Invalid work is discarded without spending device budget; it is already out of
                // membership, so it is not requeued.
                if (!work.afn$isStructuredRuleWorkValid()) continue;
                devices--;
                // Example: rules 10, maxRulesPerDevice 4, visits 250 and perRuleVisitLimit 100
                // give min(10, min(4, 2)) = 2 rules.
                int deviceRules = Math.min(rules, Math.min(budget.maxRulesPerDevice(), visits / perRuleVisitLimit));
                int deviceVisits = Math.min(visits, budget.maxNodeVisitsPerDevice());
                StructuredRuleWork.Batch result;
                try { result = work.afn$evaluateStructuredRules(deviceRules, deviceVisits); }
                catch (RuntimeException | LinkageError ignored) { result = StructuredRuleWork.Batch.EMPTY; }
                // min keeps the budgets from going negative when a batch reports more than it was
                // granted.
                rules -= Math.min(rules, result.rules());
                visits -= Math.min(visits, result.nodeVisits());
                // Validity is checked again because evaluation may have invalidated the work;
                // requeued work goes to the tail.
                if (result.hasMore() && work.afn$isStructuredRuleWorkValid()) add(work);
            }
        }
    }
}
