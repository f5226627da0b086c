/*
 * Mixin accessor that exposes a depot behaviour's held item and processing output buffer under
 * prefixed names. Code reads these fields by casting a DepotBehaviour to this interface.
 */
package com.daltedex.mixin;

import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;
import com.simibubi.create.content.logistics.depot.DepotBehaviour;

import net.neoforged.neoforge.items.ItemStackHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Typed access to the internals of a depot behaviour.
 */
@Mixin(value = DepotBehaviour.class, remap = false)
public interface TicketDepotAccessor {

    @Accessor("heldItem")
    TransportedItemStack dalteDex$heldPaper();

    @Accessor("processingOutputBuffer")
    ItemStackHandler dalteDex$outputBuffer();
}
