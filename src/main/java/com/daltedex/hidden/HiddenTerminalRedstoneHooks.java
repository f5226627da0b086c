/*
 * Hooks into redstone reads so hidden terminals can raise the signal seen at a block, in ordinary
 * levels and inside contraption worlds. Each hook branches on the getter type: a ContraptionWorld
 * uses the dynamic service methods with its contraption, and a Level uses the positional ones.
 * Client-side worlds and other getters add nothing.
 */
package com.daltedex.hidden;

import com.daltedex.mixin.HiddenTerminalContraptionWorldAccessor;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.ContraptionWorld;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.SignalGetter;

public final class HiddenTerminalRedstoneHooks {
    private HiddenTerminalRedstoneHooks() {}

    /**
     * The result never drops below original, and inputs of 15 or more skip the lookup entirely.
     * For example, an original of 4 with a terminal input of 9 gives 9.
     */
    public static int augmentDirectionalInput(SignalGetter getter, BlockPos source, Direction direction, int original) {
        if (original >= 15 || getter == null || source == null || direction == null) return original;
        int input = 0;
        if (getter instanceof ContraptionWorld world) {
            if (world.isClientSide) return original;
            // The accessor exposes the contraption behind this world. If it is null, no extra
            // input is added.
            Contraption contraption = ((HiddenTerminalContraptionWorldAccessor) world).dalteDex$getContraption();
            if (contraption != null) input = HiddenTerminalService.dynamicDirectionalInputSignal(contraption, source, direction);
        } else if (getter instanceof Level level) {
            if (!level.isClientSide) input = HiddenTerminalService.directionalInputSignal(level, source, direction);
        }
        return Math.max(original, input);
    }

    /**
     * Unlike augmentDirectionalInput, this returns only the terminal's signal: 0 for null
     * arguments, client sides or other getter types.
     */
    public static int hostInputSignal(SignalGetter getter, BlockPos hostPos) {
        if (getter == null || hostPos == null) return 0;
        if (getter instanceof ContraptionWorld world) {
            if (world.isClientSide) return 0;
            Contraption contraption = ((HiddenTerminalContraptionWorldAccessor) world).dalteDex$getContraption();
            return contraption == null ? 0 : HiddenTerminalService.dynamicHostInputSignal(contraption, hostPos);
        }
        if (getter instanceof Level level && !level.isClientSide) return HiddenTerminalService.hostInputSignal(level, hostPos);
        return 0;
    }
}
