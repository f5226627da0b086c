/*
 * Caches one bridge peripheral per bridge access object and tracks the peripherals that need their
 * pending events flushed on each server tick. get reuses a live cached peripheral or creates a new
 * one. registerActive and unregisterActive maintain the active set, tickAll flushes it, and
 * clearActive drops all pending events and empties it. Both maps are weak, and every access to
 * them holds the class lock.
 */
package com.daltedex.compat.computercraft;

import com.daltedex.bridge.BridgeComputerAccess;

import dan200.computercraft.api.peripheral.IPeripheral;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

/** Shared peripheral cache and tick dispatcher for AFN bridge endpoints. */
public final class AFNBridgePeripheralProvider {
    /**
     * Values are weak references, so the cache alone never keeps a peripheral alive; get rebuilds
     * a peripheral after it has been collected.
     */
    private static final Map<BridgeComputerAccess, WeakReference<AFNBridgePeripheral>> PERIPHERALS = new WeakHashMap<>();
    private static final Map<AFNBridgePeripheral, Boolean> ACTIVE = new WeakHashMap<>();

    private AFNBridgePeripheralProvider() {
    }

    public static synchronized IPeripheral get(BridgeComputerAccess bridge) {
        Objects.requireNonNull(bridge, "bridge");
        var reference = PERIPHERALS.get(bridge);
        AFNBridgePeripheral peripheral = reference == null ? null : reference.get();
        if (peripheral == null) {
            peripheral = new AFNBridgePeripheral(bridge);
            PERIPHERALS.put(bridge, new WeakReference<>(peripheral));
        }
        return peripheral;
    }

    static synchronized void registerActive(AFNBridgePeripheral peripheral) {
        if (peripheral != null) ACTIVE.put(peripheral, Boolean.TRUE);
    }

    static synchronized void unregisterActive(AFNBridgePeripheral peripheral) {
        if (peripheral != null) ACTIVE.remove(peripheral);
    }

    /**
     * Copies the active set under the lock and flushes outside it, so a flush can register or
     * unregister peripherals without disturbing this iteration.
     */
    static void tickAll(MinecraftServer server) {
        AFNBridgePeripheral[] snapshot;
        synchronized (AFNBridgePeripheralProvider.class) {
            snapshot = ACTIVE.keySet().toArray(AFNBridgePeripheral[]::new);
        }
        for (AFNBridgePeripheral peripheral : snapshot) {
            peripheral.flushPendingEvents(server);
        }
    }

    static synchronized void clearActive() {
        for (AFNBridgePeripheral peripheral : ACTIVE.keySet()) {
            peripheral.clearPendingEvents();
        }
        ACTIVE.clear();
    }
}
