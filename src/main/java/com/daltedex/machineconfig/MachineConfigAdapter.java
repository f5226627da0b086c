package com.daltedex.machineconfig;

import com.daltedex.api.channel.ChannelFrequencyPair;

import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * One machine type, matched by its block entity, that exposes readable and writable configuration fields.
 */
public interface MachineConfigAdapter extends MachineConfigFieldHost {
    @Override
    String id();

    /**
     * Decides whether this adapter handles the given block entity. Other methods may then assume
     * its concrete type.
     */
    boolean matches(BlockEntity blockEntity);

    @Override
    List<MachineConfigField> fields();

    @Override
    default MachineConfigField primaryField() {
        for (MachineConfigField field : fields()) {
            if (field.primary()) {
                return field;
            }
        }
        return null;
    }

    @Override
    default MachineConfigField field(String fieldId) {
        for (MachineConfigField field : fields()) {
            if (field.id().equals(fieldId)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Check run before apply; by default every command is accepted.
     */
    default MachineConfigResult validate(ServerLevel level, BlockEntity blockEntity, MachineConfigCommand command) {
        return MachineConfigResult.accepted(id());
    }

    /** Whether the given frequency pair may configure this machine; any source by default. */
    default boolean permitsSource(BlockEntity blockEntity, ChannelFrequencyPair frequencies) {
        return true;
    }

    /**
     * Writes the command to the machine and reports whether it was accepted, rejected or
     * unchanged.
     */
    MachineConfigResult apply(ServerLevel level, BlockEntity blockEntity, MachineConfigCommand command);

    /** Hook run after a command has been written. */
    default void afterWrite(ServerLevel level, BlockEntity blockEntity) {}

    /**
     * Current field values for reporting; empty by default.
     */
    default Map<String, MachineConfigValue> snapshot(ServerLevel level, BlockEntity blockEntity) {
        return Map.of();
    }

}
