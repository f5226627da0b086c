// Stand-in for Create: the checks that decide which blocks a contraption moves together, enough for the mod's code to run.
package com.simibubi.create.api.contraption;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockMovementChecks {
    private static final List<AttachedCheck> ATTACHED_CHECKS = new ArrayList<>();

    private BlockMovementChecks() {}

    public static void registerAttachedCheck(AttachedCheck check) {
        ATTACHED_CHECKS.add(check);
    }

    /** Asks the registered checks in turn; the first that does not pass decides. */
    public static boolean isBlockAttachedTowards(BlockState state, Level level, BlockPos pos, Direction direction) {
        for (AttachedCheck check : ATTACHED_CHECKS) {
            CheckResult result = check.isBlockAttachedTowards(state, level, pos, direction);
            if (result != CheckResult.PASS)
                return result.toBoolean();
        }
        // When every check passes this gives false, whereas Create falls back to its own built-in
        // attachment rules.
        return false;
    }

    public enum CheckResult {
        SUCCESS, FAIL, PASS;

        public boolean toBoolean() {
            if (this == PASS)
                throw new IllegalStateException("PASS does not have a boolean value");
            return this == SUCCESS;
        }

        public static CheckResult of(boolean b) {
            return b ? SUCCESS : FAIL;
        }
    }

    @FunctionalInterface
    public interface AttachedCheck {
        CheckResult isBlockAttachedTowards(BlockState state, Level level, BlockPos pos, Direction direction);
    }
}
