// Stand-in for Create: the schematicannon's block entity (its run state and printer), enough for the mod's code to run.
package com.simibubi.create.content.schematics.cannon;

import java.util.List;

import com.simibubi.create.content.schematics.SchematicPrinter;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SchematicannonBlockEntity extends SmartBlockEntity {
    public enum State {
        STOPPED, PAUSED, RUNNING
    }

    /**
     * No tick reads this here, so RUNNING prints nothing; Create's cannon places schematic blocks
     * each tick while running.
     */
    public State state;
    public boolean sendUpdate;
    public SchematicPrinter printer;
    public String statusMsg;

    public SchematicannonBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        super(type, pos, blockState);
        state = State.STOPPED;
        statusMsg = "idle";
        printer = new SchematicPrinter();
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}
}
