/*
 * Exposes the private contraption field of Create's ContraptionWorld through a generated accessor
 * method.
 */
package com.daltedex.mixin;

import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.ContraptionWorld;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ContraptionWorld.class)
public interface HiddenTerminalContraptionWorldAccessor {
    @Accessor("contraption") Contraption dalteDex$getContraption();
}
