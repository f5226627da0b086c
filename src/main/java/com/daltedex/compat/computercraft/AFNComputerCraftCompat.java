/*
 * Wires bridge and mailbox block entities into the CC:Tweaked peripheral capability. It also hooks
 * server ticks and server stop to drive and reset the bridge peripheral provider. Calling init
 * with an event bus adds the capability listener on that mod bus and the two game-bus listeners.
 * After every server tick, the provider flushes pending events for each active peripheral. When
 * the server stops, the provider discards pending events so none carry over to the next server.
 */
package com.daltedex.compat.computercraft;

import com.daltedex.AFNBlockEntities;
import com.daltedex.block.entity.MailboxBlockEntity;
import com.daltedex.bridge.AdaptiveBridgeBlockEntity;

import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.peripheral.PeripheralCapability;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Registers AFN programmable endpoints with CC:Tweaked's peripheral capability. */
public final class AFNComputerCraftCompat {
    private static final AtomicBoolean REGISTERED = new AtomicBoolean();

    private AFNComputerCraftCompat() {
    }

    /** No-op; registration happens in {@link #init(IEventBus)}. */
    public static void init() {
    }

    public static void init(IEventBus modBus) {
        // A null bus returns before the flag is set, so a later call with a real bus still
        // registers. The compare-and-set makes every later call return without adding listeners
        // again.
        if (modBus == null || !REGISTERED.compareAndSet(false, true)) return;
        modBus.addListener(AFNComputerCraftCompat::registerCapabilities);
        NeoForge.EVENT_BUS.addListener(AFNComputerCraftCompat::onServerTick);
        NeoForge.EVENT_BUS.addListener(AFNComputerCraftCompat::onServerStopped);
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        if (event != null) AFNBridgePeripheralProvider.tickAll(event.getServer());
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        AFNBridgePeripheralProvider.clearActive();
    }

    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // The side argument is ignored, so every face exposes the same cached peripheral. A bridge
        // exposes none until it has a loaded controller.
        event.registerBlockEntity(PeripheralCapability.get(), AFNBlockEntities.BRIDGE.get(), (bridge, ignored) ->
                bridge.loadedController() == null ? null : AFNBridgePeripheralProvider.get(bridge.loadedController()));
        // Mailboxes delegate to their computer behaviour and expose nothing when it is null.
        event.registerBlockEntity(PeripheralCapability.get(), AFNBlockEntities.MAILBOX.get(), (mailbox, ignored) ->
                mailbox.computerBehaviour == null ? null : mailbox.computerBehaviour.getPeripheralCapability());
    }
}
