/*
 * Wraps vanilla piston moveBlocks so that HiddenTerminalPistonCompat handles hidden terminals
 * around each push or pull. The original move is passed as a supplier, and the compat's boolean
 * becomes the method's result.
 */
package com.daltedex.mixin;

import com.daltedex.compat.simulated.HiddenTerminalPistonCompat;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonBaseBlock;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(PistonBaseBlock.class)
public abstract class HiddenTerminalPistonMixin {
    @WrapMethod(method = "moveBlocks(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/Direction;Z)Z")
    private boolean dalteDex$migrateHiddenTerminals(Level level, BlockPos pistonPos, Direction facing,
                                                     boolean extending, Operation<Boolean> original) {
        return HiddenTerminalPistonCompat.moveBlocks(level, pistonPos, facing, extending,
                () -> original.call(level, pistonPos, facing, extending));
    }
}
