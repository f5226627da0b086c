package com.daltedex.machineconfig;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Machine-config adapter matched by block position and state rather than a block entity. */
public interface MachineConfigBlockAdapter extends MachineConfigFieldHost {
    /**
     * Used for machines without a block entity, matched from world position and block state.
     */
    boolean matches(Level level, BlockPos pos, BlockState state);

    /**
     * Check run before apply; by default every command is accepted.
     */
    default MachineConfigResult validate(
            ServerLevel level, BlockPos pos, BlockState state, MachineConfigCommand command) {
        return MachineConfigResult.accepted(id());
    }

    MachineConfigResult apply(ServerLevel level, BlockPos pos, BlockState state, MachineConfigCommand command);

    /** Hook run after a command has been written. */
    default void afterWrite(ServerLevel level, BlockPos pos, BlockState state) {}

    /**
     * Current field values for reporting; empty by default.
     */
    default Map<String, MachineConfigValue> snapshot(ServerLevel level, BlockPos pos, BlockState state) {
        return Map.of();
    }
}
