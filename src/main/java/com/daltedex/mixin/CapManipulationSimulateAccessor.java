/*
 * Exposes the simulateNext field of Create's CapManipulationBehaviourBase as a getter only, with
 * no matching setter.
 */
package com.daltedex.mixin;

import com.simibubi.create.foundation.blockEntity.behaviour.inventory.CapManipulationBehaviourBase;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CapManipulationBehaviourBase.class)
public interface CapManipulationSimulateAccessor {
	@Accessor("simulateNext")
	boolean daltedex$simulateNext();
}
